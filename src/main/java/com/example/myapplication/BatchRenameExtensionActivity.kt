/*
 * Lets the user pick up to MAX_FILES files through the system document picker and opens
 * ClassicBatchRenamePreviewActivity with their URIs as strings. onCreate colors the status bar
 * from the app's default night mode, binds the views and registers a receiver that refreshes the
 * chance counter. The counter is read from ChanceManager in onCreate, in onResume and on each
 * CHANCE_CHANGED broadcast. The picker launcher is a property initializer, so it is registered
 * before the activity starts, as AndroidX requires.
 */
package com.example.myapplication

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class BatchRenameExtensionActivity : AppCompatActivity() {

    private lateinit var btnLeftMenu: Button
    private lateinit var btnSettings: ImageButton
    private lateinit var btnSelectFile: Button
    private lateinit var tvCounter: TextView

    private val MAX_FILES = 30

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 载入批量改后缀专用布局
        setContentView(R.layout.activity_batch_rename_extension)

        // 动态状态栏黑白适配
        val nightMode = AppCompatDelegate.getDefaultNightMode()
        // Only an explicit MODE_NIGHT_YES counts as dark, so follow-system or unspecified modes
        // get the light status bar.
        val isDarkTheme = (nightMode == AppCompatDelegate.MODE_NIGHT_YES)

        window.statusBarColor = if (isDarkTheme) android.graphics.Color.parseColor("#181818") else android.graphics.Color.WHITE
        // The dark branch sets visibility to 0, clearing every flag, while the light branch ORs in
        // the light-status-bar flag and keeps the others.
        window.decorView.systemUiVisibility = if (isDarkTheme) {
            0
        } else {
            window.decorView.systemUiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // 绑定控件
        btnLeftMenu = findViewById(R.id.btn_left_menu)
        btnSettings = findViewById(R.id.btn_settings)
        btnSelectFile = findViewById(R.id.btn_select_image)
        tvCounter = findViewById(R.id.tv_counter)
        // 绑定引导提示文字
        val tvBatchHint = findViewById<TextView>(R.id.tv_batch_hint)

        // The safe call skips coloring when the layout has no hint view.
        tvBatchHint?.setTextColor(if (isDarkTheme) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF"))

        // 初始化赠送次数显示
        updateCounterUI()

        // 注册赠送次数广播监听
        val refreshChanceReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                updateCounterUI()
            }
        }
        val intentFilter = IntentFilter("com.example.myapplication.CHANCE_CHANGED")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
            // app; older versions use the overload without flags.
            registerReceiver(refreshChanceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(refreshChanceReceiver, intentFilter)
        }
        // 页面销毁时注销广播接收器
        lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) unregisterReceiver(refreshChanceReceiver) })

        // 返回上一页
        btnLeftMenu.setOnClickListener { finish() }

        // 设置页菜单弹出
        btnSettings.setOnClickListener { anchorView ->
            val popup = SettingsMenuPopupWindow(this, anchorView)
            popup.showAsDropDown(anchorView, 0, 0)
        }

        // 调起底层文件浏览器
        btnSelectFile.setOnClickListener {
            openSystemFilePicker()
        }
    }

    override fun onResume() {
        super.onResume()
        updateCounterUI()
    }

    private fun updateCounterUI() {
        val currentChances = ChanceManager.getChanceCount(this)
        // Zero and negative counts both display as "0".
        tvCounter.text = if (currentChances > 0) currentChances.toString() else "0"
    }

    /**
     * A multi-select result arrives in clipData, and a single pick arrives only in data.data;
     * items without a URI are skipped.
     */
    private val pickFilesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data
            if (data != null) {
                val uriList = ArrayList<Uri>()
                val clipData = data.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        clipData.getItemAt(i)?.uri?.let { uriList.add(it) }
                    }
                } else {
                    data.data?.let { uriList.add(it) }
                }

                // 设定最大 30 个文件的校验
                if (uriList.size > MAX_FILES) {
                    AlertDialog.Builder(this)
                        .setTitle("选择数量超限")
                        .setMessage("最多只能选择 $MAX_FILES 个文件，请重新选择。")
                        .setPositiveButton("确定", null)
                        .show()
                    return@registerForActivityResult // 停止后续跳转
                }

                // A list that is empty because no URI came back does nothing.
                if (uriList.isNotEmpty()) {
                    // 跳转到批量重命名预览页
                    val intent = Intent(this, ClassicBatchRenamePreviewActivity::class.java)
                    // The URIs travel as a String array under the "uris" extra.
                    val stringUris = uriList.map { it.toString() }.toTypedArray()
                    intent.putExtra("uris", stringUris)
                    startActivity(intent)
                }
            }
        }
    }

    private fun openSystemFilePicker() {
        // Any openable file type is allowed and multiple selection is enabled, and the result
        // returns through pickFilesLauncher.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        pickFilesLauncher.launch(intent)
    }
}
