/*
 * The main screen colours its status bar, buttons and hint text for light or dark mode, shows the
 * remaining chance count from ChanceManager, and sends image choices on to CompressActivity.
 * Selecting an image first checks the read permission for the running Android version. A granted
 * result opens ImagePickerBottomSheet; a refusal ends in a toast or in a dialog that leads to the
 * settings page. The fragment results, the picker callback and onImagesSelectedFromPreview pass
 * the choice as an "image_uri" string or an "image_uris" string array. A broadcast receiver
 * registered in onCreate keeps the counter current, and onResume reapplies the colours and the
 * count.
 */
package com.example.myapplication

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * The lateinit views btnSelectImage, btnLeftMenu and tvCounter are assigned in onCreate, so
 * onResume and updateCounterUI rely on onCreate having run first; reading them earlier would throw
 * UninitializedPropertyAccessException.
 */
class MainActivity : BaseActivity() {
    private lateinit var btnSelectImage: Button
    private lateinit var btnSettings: ImageButton
    /**
     * Only onCreate writes this field, from getTestImageUri; the launcher callback below declares
     * its own local with the same name, so it never changes this field.
     */
    private var selectedImageUri: Uri? = null
    private lateinit var tvCounter: TextView
    private lateinit var btnLeftMenu: ImageButton

    // 权限请求码
    private val PERMISSION_REQUEST_CODE = 100

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity starts. A RESULT_OK result that carries a data URI forwards it as a string
     * under "image_uri" to CompressActivity; a cancelled result or a null URI does nothing.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val selectedImageUri = result.data?.data
            selectedImageUri?.let { uri ->
                // 直接跳转到压缩界面，传递图片URI
                val intent = Intent(this, CompressActivity::class.java)
                intent.putExtra("image_uri", uri.toString())
                startActivity(intent)
            }
        }
    }

    // 跳转到外观设置界面
    private val appearanceSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // 返回后，重建界面以应用可能的主题变化
        if (result.resultCode == Activity.RESULT_OK) {
            // recreate() runs onCreate again, so colours read from ThemeUtils and the resources
            // are applied afresh; any result other than RESULT_OK leaves the screen as it is.
            recreate()
        }
    }

    /**
     * Zero or any negative count is shown as "0", so a count of -2 reads "0" and a count of 3
     * reads "3".
     */
    private fun updateCounterUI() {
        val chanceCount = ChanceManager.getChanceCount(this)
        tvCounter.text = if (chanceCount > 0) "$chanceCount" else "0"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout has to be set before any findViewById call below, otherwise every lookup
        // returns null.
        setContentView(R.layout.activity_main)

        // 设置系统状态栏颜色
        window.statusBarColor = ContextCompat.getColor(this, R.color.backgroundColor)

        // 设置状态栏图标颜色（根据主题设置亮色或暗色图标）
        val isDarkMode = ThemeUtils.isDarkMode(this)
        // Assigning systemUiVisibility replaces every flag on the decor view, so 0 also drops the
        // light-status-bar flag and gives light icons on the dark background.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (isDarkMode) {
            // 暗色模式，使用亮色状态栏图标
            0
        } else {
            // 亮色模式，使用暗色状态栏图标
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // 初始化UI组件
        btnSettings = findViewById(R.id.btn_settings)
        btnLeftMenu = findViewById(R.id.btn_left_menu)
        btnSelectImage = findViewById(R.id.btn_select_image)
        
        // 确保菜单按钮可见
        btnSettings.visibility = View.VISIBLE
        btnLeftMenu.visibility = View.VISIBLE
        
        // 调试：检查按钮是否找到
        android.util.Log.d("MainActivity", "btnLeftMenu found: ${btnLeftMenu != null}")

        // 设置根据主题的图标颜色
        if (isDarkMode) {
            // The colour filter tints the whole icon drawable, so the same icon works in both
            // themes.
            btnLeftMenu.setColorFilter(Color.WHITE) // 白色图标
        } else {
            btnLeftMenu.setColorFilter(ContextCompat.getColor(this, R.color.iconColor))
        }
        
        // 调试：确认按钮已找到
        android.util.Log.d("MainActivity", "btnLeftMenu found successfully")

        // 设置按钮文字颜色（根据主题）
        btnSelectImage.setTextColor(
            if (isDarkMode) {
                Color.BLACK // 主色反转成纯黑
            } else {
                ContextCompat.getColor(this, R.color.buttonTextColor)
            }
        )

        // 初始化并设置右上角次数计数
        tvCounter = findViewById(R.id.tv_counter)
        // The count is read once here, then again in onResume and whenever the CHANCE_CHANGED
        // broadcast arrives.
        updateCounterUI()

        // 点击右上角计数跳转到ChanceAcquisitionActivity
        tvCounter.setOnClickListener {
            val intent = Intent(this, ChanceAcquisitionActivity::class.java)
            startActivity(intent)
        }

        // 设置默认文本
        btnSelectImage.text = getString(R.string.select_image)

        // 更新批量文字颜色
        val tvBatch = findViewById<TextView>(R.id.tv_batch_hint)
        // findViewById gives null when the layout has no view with this id, and the check skips
        // the colouring in that case instead of crashing.
        if (tvBatch != null) {
            tvBatch.setTextColor(
                if (isDarkMode) {
                    Color.WHITE // 夜间模式：白色
                } else {
                    Color.parseColor("#0A36FF") // 白天模式：#0A36FF
                }
            )
        }

        // 右上角按钮点击事件 - 弹出设置菜单
        btnSettings.setOnClickListener { view ->
            val popupMenu = SettingsMenuPopupWindow(this, view)
            // The popup is anchored just below the settings button, with no x or y offset.
            popupMenu.showAsDropDown(view, 0, 0)
        }

        // 选择图片按钮点击事件
        btnSelectImage.setOnClickListener {
            // A click never opens the picker directly; it goes through the permission check, which
            // opens the picker at once only when the permission is already held.
            checkAndRequestPermissions()
        }

        // 左侧菜单按钮点击事件
        btnLeftMenu.setOnClickListener { view ->
            android.util.Log.d("MainActivity", "btnLeftMenu clicked!")
            try {
                // The popup is only constructed here. Any exception thrown while building it is
                // logged, and its message is shown in a long toast rather than escaping the click
                // handler.
                val popupMenu = LeftMenuPopupWindow(this, view)
                android.util.Log.d("MainActivity", "LeftMenuPopupWindow created successfully")
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Error creating LeftMenuPopupWindow", e)
                Toast.makeText(this, "创建菜单失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }

        // 加载测试图片
        val testImageUri = getTestImageUri()
        // When no ic_launcher mipmap resolves, the field keeps its null default.
        if (testImageUri != null) {
            selectedImageUri = testImageUri
        }

        // 监听底部弹窗的结果
        supportFragmentManager.setFragmentResultListener("image_selected", this) { _, bundle ->
            val uri = bundle.getParcelable<Uri>("selected_image_uri")

            // 直接传递当前图片URI到CompressActivity
            val intent = Intent(this, CompressActivity::class.java)
            // When the bundle holds no URI, CompressActivity is still started, just without the
            // image_uri extra.
            uri?.let {
                intent.putExtra("image_uri", it.toString())
            }
            startActivity(intent)
        }
        
        // 监听批量图片选择结果
        supportFragmentManager.setFragmentResultListener("images_selected", this) { _, bundle ->
            val imageUri = bundle.getString("image_uri") // 兼容单图模式
            // The single "image_uri" string is checked first, so a bundle holding both keys takes
            // the single-image path. A bundle with no single URI and a missing or empty array
            // starts nothing.
            val imageUris = bundle.getStringArray("image_uris")
            
            if (imageUri != null) {
                // 单图模式（兼容旧逻辑）
                val intent = Intent(this, CompressActivity::class.java)
                intent.putExtra("image_uri", imageUri)
                startActivity(intent)
            } else if (imageUris != null && imageUris.isNotEmpty()) {
                // 批量模式
                val intent = Intent(this, CompressActivity::class.java)
                intent.putExtra("image_uris", imageUris)
                startActivity(intent)
            }
        }
        // 注册广播接收机会变更
        val chanceReceiver = object : BroadcastReceiver() {
            // The intent's contents are ignored; any matching broadcast just rereads the count
            // from ChanceManager.
            override fun onReceive(context: Context?, intent: Intent?) {
                updateCounterUI()
            }
        }
        // RECEIVER_NOT_EXPORTED exists only from API 33, where it keeps broadcasts from other apps
        // out; older versions use the two-argument overload. The lifecycle observer registered
        // next unregisters the receiver on ON_DESTROY, pairing it with this registration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                chanceReceiver,
                IntentFilter("com.example.myapplication.CHANCE_CHANGED"),
                RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                chanceReceiver,
                IntentFilter("com.example.myapplication.CHANCE_CHANGED")
            )
        }
        // 页面销毁时注销广播接收器
        lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) unregisterReceiver(chanceReceiver) })
    }

    /**
     * Repeats the theme colouring from onCreate, apart from the batch hint text, so a theme change
     * made on another screen shows on return. It also rereads the chance count.
     */
    override fun onResume() {
        super.onResume()

        // 每次Activity恢复时重新计算主题相关颜色
        window.statusBarColor = ContextCompat.getColor(this, R.color.backgroundColor)

        val isDarkMode = ThemeUtils.isDarkMode(this)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (isDarkMode) {
            0
        } else {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // 重新设置按钮颜色
        btnSelectImage.setTextColor(
            if (isDarkMode) {
                Color.BLACK
            } else {
                ContextCompat.getColor(this, R.color.buttonTextColor)
            }
        )
        
        // 重新设置图标颜色
        if (isDarkMode) {
            btnLeftMenu.setColorFilter(Color.WHITE) // 白色图标
        } else {
            btnLeftMenu.setColorFilter(ContextCompat.getColor(this, R.color.iconColor))
        }

        updateCounterUI()
    }

    private fun getTestImageUri(): Uri? {
        return try {
            val resourceId = resources.getIdentifier("ic_launcher", "mipmap", packageName)
            if (resourceId != 0) {
                Uri.parse("android.resource://$packageName/$resourceId")
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 显示自定义权限说明弹窗，说明相册权限的用途
     */
    private fun showCustomPermissionDialog(prefs: android.content.SharedPreferences) {
        // The dialog cannot be dismissed by tapping outside it, so one of the two buttons must be
        // chosen. Both buttons store has_shown_permission_dialog = true in the given preferences;
        // only the allow button goes on to checkAndRequestPermissions and the system prompt.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.permission_request_title))
            .setMessage(getString(R.string.permission_request_message))
            .setCancelable(false) // 不允许点击外部取消
            .setPositiveButton(getString(R.string.allow)) { dialog, _ ->
                // 用户同意，标记已弹窗并触发系统授权
                prefs.edit().putBoolean("has_shown_permission_dialog", true).apply()
                checkAndRequestPermissions()
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.deny)) { dialog, _ ->
                // 用户拒绝，标记已弹窗,但不请求系统权限
                prefs.edit().putBoolean("has_shown_permission_dialog", true).apply()
                ToastUtils.showTextOnlyToast(this, getString(R.string.permission_denied_message), Toast.LENGTH_LONG)
                dialog.dismiss()
            }
            .create()
        
        // getButton returns the buttons only after show(), so the colours are set afterwards;
        // before that, the safe calls would find null and skip.
        dialog.show()
        // 按钮颜色：确定用teal_700，取消用红色
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(this, R.color.teal_700))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(this, R.color.design_default_color_error))
    }

    /**
     * The list holds at most one permission: READ_MEDIA_IMAGES on API 33 and above,
     * READ_EXTERNAL_STORAGE below that. An empty list means the permission is already granted and
     * the picker opens now; otherwise the answer arrives in onRequestPermissionsResult with
     * PERMISSION_REQUEST_CODE.
     */
    private fun checkAndRequestPermissions() {
        // 根据Android版本选择需要的权限
        val permissionsToRequest = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            // 直接请求权限，系统会显示系统弹窗
            ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), PERMISSION_REQUEST_CODE)
        } else {
            // 已有权限，直接打开选择器
            openImagePicker()
        }
    }

    private fun openImagePicker() {
        // The bottom sheet calls back with one picked URI, which is forwarded as an "image_uri"
        // string to CompressActivity, the same key the other single-image paths use.
        val bottomSheet = ImagePickerBottomSheet({ uri: Uri ->
            // 直接跳转到压缩界面
            val intent = Intent(this, CompressActivity::class.java)
            intent.putExtra("image_uri", uri.toString())
            startActivity(intent)
        })
        bottomSheet.show(supportFragmentManager, "ImagePickerBottomSheet")
    }

    // 处理权限请求结果
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes pass through to super only.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            var allGranted = true
            var permanentlyDenied = false

            // Each denied entry clears allGranted. When shouldShowRequestPermissionRationale is
            // also false for it, the system will no longer prompt, so permanentlyDenied is set.
            // For example, denying READ_MEDIA_IMAGES with "don't ask again" gives allGranted false
            // and permanentlyDenied true.
            for (i in permissions.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false
                    // 返回 false: 用户选择了"不再询问"，需要引导到设置页
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        permanentlyDenied = true
                    }
                }
            }

            // The checks run in this order: full grant opens the picker, a permanent denial opens
            // the settings dialog, and a plain denial shows a toast.
            if (allGranted) {
                // 用户授予了权限，打开选择器
                openImagePicker()
            } else if (permanentlyDenied) {
                // 用户选择了"不再询问"，显示前往设置的弹窗
                showPermissionSettingDialog()
            } else {
                // 用户拒绝但未选择"不再询问"，显示Toast提示
                ToastUtils.showTextOnlyToast(this, "需要相册权限才能使用图片功能")
            }
        }
    }

    /**
     * The positive button opens this app's system details page through a "package:" URI, where the
     * permission can be granted by hand. The negative button has a null listener, so it only
     * closes the dialog.
     */
    private fun showPermissionSettingDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.permission_request_title))
            .setMessage(getString(R.string.permission_denied_permanently_message))
            .setPositiveButton(getString(R.string.go_to_settings)) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * 显示设置菜单
     */
    private fun showSettingsMenu(anchor: View) {
        // Inflates menu_settings into a PopupMenu anchored to the given view. The theme item
        // consumes the click and does nothing else. The info, history, clear-cache and share items
        // each show the "developing" toast, formatted with that item's name. Returning true marks
        // a click as handled, and unknown ids return false.
        val popupMenu = PopupMenu(this, anchor)
        popupMenu.menuInflater.inflate(R.menu.menu_settings, popupMenu.menu)
        
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.menu_theme -> {
                    true
                }
                R.id.menu_info -> {
                    // APP详情功能开发中
                    ToastUtils.showTextOnlyToast(this, getString(R.string.toast_developing, getString(R.string.app_details)))
                    true
                }
                R.id.menu_history -> {
                    // 教程功能开发中
                    ToastUtils.showTextOnlyToast(this, getString(R.string.toast_developing, getString(R.string.tutorial)))
                    true
                }
                R.id.menu_clear_cache -> {
                    // 清除缓存功能开发中
                    ToastUtils.showTextOnlyToast(this, getString(R.string.toast_developing, getString(R.string.clear_cache)))
                    true
                }
                R.id.menu_share -> {
                    // 分享功能开发中
                    ToastUtils.showTextOnlyToast(this, getString(R.string.toast_developing, getString(R.string.share)))
                    true
                }
                else -> false
            }
        }
        
        popupMenu.show()
    }

    /**
     * 处理选中的图片URI列表
     */
    fun onImagesSelectedFromPreview(selectedUris: List<Uri>) {
        // An empty list starts nothing. URIs are turned into strings because the intent carries
        // them as a String array under "image_uris", the same key the batch fragment-result path
        // uses.
        if (selectedUris.isNotEmpty()) {
            // 跳转到CompressActivity，传递所有选中的图片
            val intent = Intent(this, CompressActivity::class.java)
            // 将URI列表转换为字符串数组
            val urisAsStrings = selectedUris.map { it.toString() }.toTypedArray()
            intent.putExtra("image_uris", urisAsStrings)
            startActivity(intent)
        }
    }
}
