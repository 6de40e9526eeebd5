/*
 * Acts as a launcher: on first creation it asks ClassicTimeChecker whether to proceed, and only
 * its callback opens the system document picker with multi-select. Whatever the user does, the
 * picker's result handler finishes this activity. Picked URIs are gathered from clipData (several
 * files) or data (one file). They go to ClassicBatchRenamePreviewActivity as a string-array extra
 * and also as data or clipData with a read grant.
 */
package com.example.myapplication

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class ClassicBatchRenameExtensionActivity : AppCompatActivity() {
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnSelectFile: TextView
    /**
     * Registration happens at construction, as the Activity Result API requires it before the
     * activity is started.
     */
    private val pickFilesLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // 无论成功还是失败，都退出当前界面
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let { data ->
                val uriList = mutableListOf<Uri>()
                // let returns Unit after the loop, so the single-URI fallback after ?: runs only
                // when clipData is null.
                data.clipData?.let { clipData ->
                    for (i in 0 until clipData.itemCount) {
                        clipData.getItemAt(i)?.uri?.let { uriList.add(it) }
                    }
                } ?: data.data?.let { uriList.add(it) }
                if (uriList.isNotEmpty()) {
                    val intent = Intent(this, ClassicBatchRenamePreviewActivity::class.java)
                    // String extras carry no URI permission. FLAG_GRANT_READ_URI_PERMISSION
                    // applies only to the URIs in data and clipData, which is why they are
                    // attached below as well.
                    intent.putExtra("uris", uriList.map { it.toString() }.toTypedArray())
                    // 添加 FLAG_GRANT_READ_URI_PERMISSION 以获得读取权限
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // 如果有多个文件，使用 ClipData 传递，否则使用 setData
                    if (uriList.size == 1) {
                        intent.data = uriList[0]
                    } else {
                        // 使用 newUri 创建第一个 URI
                        val clipData = ClipData.newUri(contentResolver, "Files", uriList[0])
                        // 添加其余的 URI
                        for (j in 1 until uriList.size) {
                            clipData.addItem(ClipData.Item(uriList[j]))
                        }
                        intent.clipData = clipData
                    }
                    startActivity(intent)
                }
            }
        }
        // 无论用户是选择了文件还是取消选择，都退出当前界面
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the picker opened earlier is still showing, and its result reaches this instance.
        if (savedInstanceState != null) return
        // 检查时间，不通过时显示提示框；通过时直接打开选择文件菜单
        val isWorkingTime = ClassicTimeChecker.checkTimeAndShowDialog(this) {
            // 时间校验通过后的回调：直接打开系统文件选择器
            openSystemFilePicker()
        }
        // A false return finishes the activity at once, and the picker is opened only through the
        // callback.
        if (!isWorkingTime) {
            // 时间校验未通过，退出Activity
            finish()
        }
    }

    /**
     * Colors the status bar and root layout #181818 in dark mode and white otherwise.
     * LIGHT_STATUS_BAR gives dark icons on the white bar.
     */
    private fun setupUI() {
        val isDarkMode = ThemeUtils.isDarkMode(this)
        window.statusBarColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        window.decorView.systemUiVisibility = if (isDarkMode) View.SYSTEM_UI_FLAG_VISIBLE else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        findViewById<View>(R.id.root_layout)?.setBackgroundColor(if (isDarkMode) Color.parseColor("#181818") else Color.WHITE)
    }
    /**
     * The current content view must contain btn_back, tv_title and btn_select_file. The select
     * button reopens the same picker as the time-check callback.
     */
    private fun bindViews() {
        btnBack = findViewById(R.id.btn_back)
        tvTitle = findViewById(R.id.tv_title)
        btnSelectFile = findViewById(R.id.btn_select_file)
        val isDarkMode = ThemeUtils.isDarkMode(this)
        tvTitle.setTextColor(if (isDarkMode) Color.WHITE else Color.BLACK)
        btnSelectFile.setTextColor(if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF"))
        btnBack.setOnClickListener { finish() }
        btnSelectFile.setOnClickListener { openSystemFilePicker() }
    }
    /**
     * Any openable document of any MIME type can be chosen. The result arrives in
     * pickFilesLauncher, which always ends with finish().
     */
    private fun openSystemFilePicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        // 设置为可多选，允许一次选择多个文件
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        pickFilesLauncher.launch(intent)
    }
}
