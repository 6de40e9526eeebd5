/*
 * Offers four categories (music, video, file, other) and makes its one select button open a
 * different picker for whichever category was tapped last. The chosen content URIs are passed as
 * string extras to the music, video or file converter activity. For music and video, the picker
 * opens straight away only if the read permission is already held; otherwise it opens later from
 * onRequestPermissionsResult. The file and other routes both end in handleFileSelection, which
 * picks a target by MIME type and file extension. A counter is re-read from ChanceManager on
 * create, on resume and on each CHANCE_CHANGED broadcast.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class MoreFormatConverterActivity : AppCompatActivity() {

    private lateinit var btnSelectImage: Button
    private lateinit var btnSettings: ImageButton
    private lateinit var btnLeftMenu: Button
    private lateinit var tvCounter: TextView

    private lateinit var tvOptionMusic: TextView
    private lateinit var tvOptionVideo: TextView
    private lateinit var tvOptionFile: TextView
    private lateinit var tvOptionOther: TextView

    /**
     * Only the four option listeners write this field, and the select button and updateButtonText
     * read it. It is not saved, so it starts at 0 (music) on every onCreate; any value outside
     * 0..3 falls back to the music picker while the button shows the select_image label.
     */
    private var selectedCategory = 0 // 0: 音乐, 1: 视频, 2: 文件, 3: 其它

    companion object {
        /**
         * These request codes tell onRequestPermissionsResult which flow to resume after a grant;
         * REQUEST_CODE_FILE_MANAGER is matched the same way in onActivityResult.
         */
        private const val PERMISSION_REQUEST_CODE_VIDEO = 1001
        private const val PERMISSION_REQUEST_CODE_MUSIC = 1002
        private const val REQUEST_CODE_FILE_MANAGER = 2001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_format_converter)

        // 统一设置状态栏颜色并适配日间模式
        val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // Dark mode gets a dark status bar and light mode gets white; the light-status-bar flag is
        // OR-ed in only for light mode so the icons stay readable on white.
        window.statusBarColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        window.decorView.systemUiVisibility = if (!isDarkMode) {
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Assigning 0 clears every system UI flag on the decor view, not just the
            // light-status-bar bit.
            0
        }

        // 初始化视图
        initViews()

        // 设置点击事件
        setupClickListeners()

        // 更新计数器显示
        updateCounterUI()
        // 初始化按钮文字
        updateButtonText()

        // 注册广播接收器
        val chanceChangedReceiver = object : android.content.BroadcastReceiver() {
            // The receiver ignores the intent's contents and simply re-reads the count. The
            // observer registered below holds the same local instance, so the unregister at
            // ON_DESTROY matches this registration.
            override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
                updateCounterUI()
            }
        }

        // RECEIVER_NOT_EXPORTED only exists from API 33 and stops other apps from delivering this
        // action; older releases use the two-argument overload.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                chanceChangedReceiver,
                android.content.IntentFilter("com.example.myapplication.CHANCE_CHANGED"),
                android.content.Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                chanceChangedReceiver,
                android.content.IntentFilter("com.example.myapplication.CHANCE_CHANGED")
            )
        }
        // 页面销毁时注销广播接收器
        lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) unregisterReceiver(chanceChangedReceiver) })

        // 注册音乐选择结果监听器
        supportFragmentManager.setFragmentResultListener("musics_selected", this) { _, bundle ->
            val musicUri = bundle.getString("music_uri")
            // A single "music_uri" takes precedence; the array is consulted only when that key is
            // absent.
            val musicUris = bundle.getStringArray("music_uris")

            if (musicUri != null) {
                // 单个音乐，跳转到音乐处理页面
                val intent = Intent(this, MusicFormatConverterActivity::class.java)
                intent.putExtra("music_uri", musicUri)
                startActivity(intent)
            } else if (musicUris != null && musicUris.isNotEmpty()) {
                // One element is sent as the single extra and two or three as "music_uris"; an
                // array of four or more starts no activity at all here.
                if (musicUris.size == 1) {
                    // 单个音乐
                    val intent = Intent(this, MusicFormatConverterActivity::class.java)
                    intent.putExtra("music_uri", musicUris[0])
                    startActivity(intent)
                } else if (musicUris.size in 2..3) {
                    // 多个音乐（2-3个），传递数组到音乐处理页面
                    val intent = Intent(this, MusicFormatConverterActivity::class.java)
                    intent.putExtra("music_uris", musicUris)
                    startActivity(intent)
                }
            }
        }

        // 注册视频选择结果监听器
        supportFragmentManager.setFragmentResultListener("videos_selected", this) { _, bundle ->
            val videoUri = bundle.getString("video_uri")
            val videoUris = bundle.getStringArray("video_uris")
            // The single URI wins, otherwise the first array element is used, so a three-item
            // array forwards only its first URI as "video_uri".
            val selected = videoUri ?: videoUris?.firstOrNull()

            if (selected != null) {
                val intent = Intent(this, VideoFormatConverterActivity::class.java)
                intent.putExtra("video_uri", selected)
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 每次页面显示时都重新获取次数，确保显示最新值
        updateCounterUI()
    }

    private fun updateCounterUI() {
        val count = ChanceManager.getChanceCount(this)
        // Any count that is zero or negative is shown as "0"; for example, -2 displays as 0.
        tvCounter.text = if (count > 0) "$count" else "0"
    }

    private fun initViews() {
        btnSelectImage = findViewById(R.id.btn_select_image)
        btnSettings = findViewById(R.id.btn_settings)
        btnLeftMenu = findViewById(R.id.btn_left_menu)
        tvCounter = findViewById(R.id.tv_counter)

        // 初始化选项视图
        tvOptionMusic = findViewById(R.id.tv_option_music)
        tvOptionVideo = findViewById(R.id.tv_option_video)
        tvOptionFile = findViewById(R.id.tv_option_file)
        tvOptionOther = findViewById(R.id.tv_option_other)

        // 批量处理提示文本样式
        findViewById<TextView?>(R.id.tv_batch_hint)?.setTextColor(if (ThemeUtils.isDarkMode(this)) Color.WHITE else Color.parseColor("#0A36FF"))
    }

    private fun setupClickListeners() {
        // 左侧菜单按钮 - 关闭当前页面
        btnLeftMenu.setOnClickListener {
            finish()
        }

        // 设置按钮
        btnSettings.setOnClickListener {
            // The popup is anchored under the settings button that was tapped.
            SettingsMenuPopupWindow(this, it).showAsDropDown(it, 0, 0)
        }

        // 选择按钮 - 根据选中的类别打开相应的选择器
        btnSelectImage.setOnClickListener {
            // Tapping an option only changes state and the label; no picker opens until this
            // button is pressed.
            when (selectedCategory) {
                0 -> openMusicPicker()   // 音乐
                1 -> openVideoPicker()   // 视频
                2 -> openFilePicker()    // 文件
                3 -> openSystemFileManager()  // 其它
                else -> openMusicPicker()
            }
        }

        // 选项点击事件
        tvOptionMusic.setOnClickListener {
            selectedCategory = 0
            updateButtonText()
        }

        tvOptionVideo.setOnClickListener {
            selectedCategory = 1
            updateButtonText()
        }

        tvOptionFile.setOnClickListener {
            selectedCategory = 2
            updateButtonText()
        }

        tvOptionOther.setOnClickListener {
            selectedCategory = 3
            updateButtonText()
        }
    }

    private fun updateButtonText() {
        // This must stay in step with the when in the select button listener so that the label
        // matches the picker that opens.
        val text = when (selectedCategory) {
            0 -> getString(R.string.select_music)
            1 -> getString(R.string.select_video)
            2 -> getString(R.string.select_file)
            3 -> getString(R.string.select_other_file)
            else -> getString(R.string.select_image)
        }
        btnSelectImage.text = text
    }

    // 打开音乐选择器
    private fun openMusicPicker() {
        // This shows the picker immediately when permission is held; otherwise it waits for the
        // permission callback.
        checkAndRequestMusicPermissions()
    }

    private fun checkAndRequestMusicPermissions() {
        val permissionsNeeded = mutableListOf<String>()
        // API 33 and later use the granular audio permission and older releases use
        // READ_EXTERNAL_STORAGE, so the list never holds more than one entry.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.READ_MEDIA_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsNeeded.add(android.Manifest.permission.READ_MEDIA_AUDIO)
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        if (permissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsNeeded.toTypedArray(),
                PERMISSION_REQUEST_CODE_MUSIC
            )
        } else {
            showMusicPicker()
        }
    }

    private fun showMusicPicker() {
        // onMusicSelected always sends a single "music_uri". onMusicsSelected sends one URI as
        // "music_uri", two or three as an array, and trims longer lists to the first three (five
        // picks forward items 0 to 2). An empty list starts nothing.
        val musicPicker = MusicPickerBottomSheet(
            onMusicSelected = { uri ->
                val intent =
                    Intent(this@MoreFormatConverterActivity, MusicFormatConverterActivity::class.java)
                intent.putExtra("music_uri", uri.toString())
                startActivity(intent)
            },
            onMusicsSelected = { uris ->
                if (uris.isNotEmpty()) {
                    val intent =
                        Intent(this@MoreFormatConverterActivity, MusicFormatConverterActivity::class.java)
                    if (uris.size == 1) {
                        intent.putExtra("music_uri", uris[0].toString())
                    } else if (uris.size in 2..3) {
                        intent.putExtra("music_uris", uris.map { it.toString() }.toTypedArray())
                    } else {
                        intent.putExtra(
                            "music_uris",
                            uris.take(3).map { it.toString() }.toTypedArray()
                        )
                    }
                    startActivity(intent)
                }
            }
        )
        musicPicker.show(supportFragmentManager, "MusicPickerBottomSheet")
    }

    // 打开视频选择器
    private fun openVideoPicker() {
        checkAndRequestVideoPermissions()
    }

    /**
     * This mirrors the music check but requests READ_MEDIA_VIDEO and resumes through
     * PERMISSION_REQUEST_CODE_VIDEO.
     */
    private fun checkAndRequestVideoPermissions() {
        val permissionsNeeded = mutableListOf<String>()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.READ_MEDIA_VIDEO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsNeeded.add(android.Manifest.permission.READ_MEDIA_VIDEO)
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        if (permissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsNeeded.toTypedArray(),
                PERMISSION_REQUEST_CODE_VIDEO
            )
        } else {
            showVideoPicker()
        }
    }

    private fun showVideoPicker() {
        // The same one / two-to-three / trim-to-three rule as the music picker applies, under the
        // "video_uri" and "video_uris" keys.
        val videoPicker = VideoPickerBottomSheet(
            onVideoSelected = { uri ->
                val intent = Intent(this, VideoFormatConverterActivity::class.java)
                intent.putExtra("video_uri", uri.toString())
                startActivity(intent)
            },
            onVideosSelected = { uris ->
                if (uris.isNotEmpty()) {
                    val intent = Intent(this, VideoFormatConverterActivity::class.java)
                    if (uris.size == 1) {
                        intent.putExtra("video_uri", uris[0].toString())
                    } else if (uris.size in 2..3) {
                        intent.putExtra("video_uris", uris.map { it.toString() }.toTypedArray())
                    } else {
                        intent.putExtra(
                            "video_uris",
                            uris.take(3).map { it.toString() }.toTypedArray()
                        )
                    }
                    startActivity(intent)
                }
            }
        )
        videoPicker.show(supportFragmentManager, "VideoPickerBottomSheet")
    }

    // 打开文件选择器
    private fun openFilePicker() {
        // No permission check is made here; the bottom sheet hands back one URI, which goes
        // through the same routing as the system file manager result.
        val filePicker = FilePickerBottomSheet(
            onFileSelected = { uri: Uri ->
                // 处理文件选择结果
                handleFileSelection(uri)
            }
        )
        filePicker.show(supportFragmentManager, "FilePickerBottomSheet")
    }

    // 处理文件选择
    private fun handleFileSelection(uri: Uri) {
        // The MIME type comes from the ContentResolver and the name from the OpenableColumns
        // display name. The branches are tested in order: video, audio, image, then the
        // document/archive check, with the unsupported dialog as the last resort.
        try {
            // 使用ContentResolver获取MIME类型和文件名
            val mimeType = contentResolver.getType(uri)
            // fileName stays empty when the query returns null, has no rows or lacks a display
            // name. An empty name yields an empty extension, so such images always reach the
            // unsupported dialog.
            var fileName = ""

            // 获取文件名
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameColumn = if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when the column is missing, which the check below
                    // treats the same as an empty cursor.
                    cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                } else {
                    -1
                }
                if (nameColumn >= 0) {
                    fileName = cursor.getString(nameColumn) ?: ""
                }
            }

            // 根据MIME类型判断文件类型
            when {
                // 视频文件
                mimeType?.startsWith("video/") == true -> {
                    // Video and audio are routed by MIME type alone, whatever the file name says.
                    val intent = Intent(this, VideoFormatConverterActivity::class.java)
                    intent.putExtra("video_uri", uri.toString())
                    startActivity(intent)
                }
                // 音频文件
                mimeType?.startsWith("audio/") == true -> {
                    val intent = Intent(this, MusicFormatConverterActivity::class.java)
                    intent.putExtra("music_uri", uri.toString())
                    startActivity(intent)
                }
                // 图片文件
                mimeType?.startsWith("image/") == true -> {
                    // 检查是否为支持的图片格式（png/jpg/jpeg/webp）
                    val fileExtension = fileName.substringAfterLast('.', "").lowercase()
                    val supportedImageFormats = setOf("png", "jpg", "jpeg", "webp")
                    
                    if (supportedImageFormats.contains(fileExtension)) {
                        val intent = Intent(this, FileFormatConverterActivity::class.java)
                        intent.putExtra("file_uri", uri.toString())
                        startActivity(intent)
                    } else {
                        // 提示格式不支持
                        showUnsupportedFormatDialog()
                    }
                }
                // 支持的文件格式
                isSupportedFileFormat(fileName, mimeType) -> {
                    // This branch is reached only for non-video, non-audio, non-image types that
                    // isSupportedFileFormat accepts.
                    val intent = Intent(this, FileFormatConverterActivity::class.java)
                    intent.putExtra("file_uri", uri.toString())
                    startActivity(intent)
                }
                else -> {
                    showUnsupportedFormatDialog()
                }
            }
        } catch (e: Exception) {
            // Any exception from resolving or launching is logged and shown as a short toast; the
            // user stays on this screen.
            android.util.Log.e("MoreFormatConverter", "处理文件选择失败", e)
            Toast.makeText(this, "无法处理文件: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // 检查文件格式是否支持
    private fun isSupportedFileFormat(fileName: String, mimeType: String?): Boolean {
        // The extension is checked first, and the MIME prefixes are tried only if the extension
        // misses. For example, "notes" with type "text/plain" passes on the "text/" prefix, while
        // a null MIME with an unlisted extension returns false.
        val supportedFormats = setOf(
            // 文档格式
            "ppt", "pptx", "doc", "docx", "xls", "xlsx", "txt", "pdf",
            // 其他常用格式
            "zip", "rar", "7z", "apk"
        )

        // Without a '.', substringAfterLast returns the "" default, which is not in the set.
        val extension = fileName.substringAfterLast('.', "").lowercase()
        if (supportedFormats.contains(extension)) {
            return true
        }

        // 根据MIME类型判断
        return mimeType?.let {
            it.startsWith("application/pdf") ||
            it.startsWith("application/msword") ||
            it.startsWith("application/vnd.openxmlformats-officedocument") ||
            it.startsWith("text/") ||
            it.startsWith("application/zip") ||
            it.startsWith("application/x-rar-compressed") ||
            it.startsWith("application/x-7z-compressed") ||
            it.startsWith("application/vnd.android.package-archive")
        } ?: false
    }

    // 显示不支持的格式对话框
    private fun showUnsupportedFormatDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.unsupported_format_title))
            .setMessage(getString(R.string.unsupported_format_message))
            .setPositiveButton(getString(R.string.ok), null)
            .show()
    }

    // 打开系统级文件管理器
    private fun openSystemFileManager() {
        // CATEGORY_OPENABLE limits results to URIs that can be opened as streams, which the query
        // and the converter activities depend on.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        try {
            // The result comes back through onActivityResult under REQUEST_CODE_FILE_MANAGER; the
            // chooser wrapper lets the user pick which app handles the request.
            startActivityForResult(
                Intent.createChooser(intent, getString(R.string.select_file)),
                REQUEST_CODE_FILE_MANAGER
            )
        } catch (e: Exception) {
            // This catch covers failures to launch the chooser, such as no matching activity being
            // found.
            Toast.makeText(this, "无法打开文件管理器", Toast.LENGTH_SHORT).show()
        }
    }

    // 处理系统文件管理器返回结果
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, another request code, or a result with no data URI is ignored without
        // feedback.
        if (requestCode == REQUEST_CODE_FILE_MANAGER && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri ->
                handleFileSelection(uri)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            PERMISSION_REQUEST_CODE_VIDEO -> {
                // all() on an empty grantResults array returns true, so an empty result is treated
                // as granted.
                val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (allGranted) {
                    showVideoPicker()
                } else {
                    // 被拒绝且不再提示的权限需要去设置中开启
                    val permanentlyDenied = permissions.indices.any { i ->
                        grantResults[i] != PackageManager.PERMISSION_GRANTED &&
                            !shouldShowRequestPermissionRationale(permissions[i])
                    }
                    // A denial for which shouldShowRequestPermissionRationale is false is treated
                    // as no longer askable, so the user is sent to the settings dialog instead of
                    // shown the toast.
                    if (permanentlyDenied) {
                        showPermissionSettingDialog()
                    } else {
                        Toast.makeText(this, "需要视频权限才能使用视频功能", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            PERMISSION_REQUEST_CODE_MUSIC -> {
                val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (allGranted) {
                    showMusicPicker()
                } else {
                    // 被拒绝且不再提示的权限需要去设置中开启
                    val permanentlyDenied = permissions.indices.any { i ->
                        grantResults[i] != PackageManager.PERMISSION_GRANTED &&
                            !shouldShowRequestPermissionRationale(permissions[i])
                    }
                    // The music branch follows the same decision as the video branch but uses its
                    // own dialog and toast text.
                    if (permanentlyDenied) {
                        showMusicPermissionSettingDialog()
                    } else {
                        Toast.makeText(this, "需要音乐权限才能使用音乐功能", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun showPermissionSettingDialog() {
        // The positive button opens this app's system details page through a "package:" URI, where
        // the permission can be granted by hand. Nothing re-checks the permission on return, so
        // the user must tap the select button again.
        AlertDialog.Builder(this)
            .setTitle("需要视频权限")
            .setMessage("请在设置中允许访问视频权限")
            .setPositiveButton("去设置") { _, _ ->
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = android.net.Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showMusicPermissionSettingDialog() {
        // This dialog is identical to the video one except for the text shown.
        AlertDialog.Builder(this)
            .setTitle("需要音乐权限")
            .setMessage("请在设置中允许访问音乐权限")
            .setPositiveButton("去设置") { _, _ ->
                val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = android.net.Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
            .setNegativeButton("取消", null)
            .show()
    }

}
