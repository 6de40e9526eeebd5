/*
 * Home page fragment that shows the remaining-time counter, a three-column grid of history records
 * and two entry buttons. The select button runs the time check, then the storage-permission check,
 * then opens the image picker activity. The more-functions button moves the host ViewPager2 to its
 * second page. onResume registers a broadcast receiver that reloads the counter, rebuilds the
 * history list and installs a back-press callback, and onPause undoes the receiver and the
 * callback. Each history refresh builds a new adapter whose clicks open the matching activity by
 * record type, and whose deletes go through a confirmation dialog and then trigger another
 * refresh.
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.util.Locale

/**
 * 极简风格主页Fragment
 * 显示一键选择图片按钮、次数计数器、更多功能按钮
 */
class ClassicHomeFragment : Fragment() {
    
    /**
     * The view properties are assigned only in onCreateView; reading any of them before that
     * throws because they are lateinit.
     */
    private lateinit var btnSelectImage: FrameLayout
    private lateinit var btnMoreFunctions: FrameLayout
    private lateinit var tvCounter: TextView
    private lateinit var rvHistory: RecyclerView
    private lateinit var llEmptyHistory: LinearLayout
    private lateinit var ivEmptyHistory: ImageView
    private lateinit var tvEmptyHistoryText: TextView
    /**
     * Non-null only between registerChanceReceiver and unregisterChanceReceiver;
     * registerChanceReceiver returns early while it is set, so the receiver is never registered
     * twice.
     */
    private var chanceReceiver: BroadcastReceiver? = null
    /**
     * A new callback is created in every onResume and removed and cleared in onPause, so at most
     * one is active while the fragment is resumed.
     */
    private var backPressedCallback: OnBackPressedCallback? = null // 返回键回调
    
    // 权限请求码
    private val PERMISSION_REQUEST_CODE = 100
    
    // 图片选择结果处理
    private val pickImageLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A cancelled result never reaches this check, and a missing data Uri skips
            // navigation.
            val imageUri = result.data?.data
            if (imageUri != null) {
                // 直接跳转到压缩页面
                val intent = Intent(requireContext(), ClassicCompressActivity::class.java).apply {
                    // The Uri is sent as a string under "image_uri", so the receiving activity has
                    // to parse it back.
                    putExtra("image_uri", imageUri.toString())
                }
                startActivity(intent)
            }
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_classic_home, container, false)
        
        // Each id must exist in fragment_classic_home, since these properties are non-null.
        btnSelectImage = view.findViewById(R.id.btn_select_image)
        btnMoreFunctions = view.findViewById(R.id.btn_more_functions)
        tvCounter = view.findViewById(R.id.tv_counter)
        rvHistory = view.findViewById(R.id.rv_history)
        llEmptyHistory = view.findViewById(R.id.ll_empty_history)
        ivEmptyHistory = view.findViewById(R.id.iv_empty_history)
        tvEmptyHistoryText = view.findViewById(R.id.tv_empty_history_text)
        
        // 设置TextView的颜色（暗黑模式下显示白色，明亮模式下显示#0A36FF）
        val isDarkMode = ThemeUtils.isDarkMode(requireContext())
        // The color is chosen only here, so a later theme change shows only after the view is
        // created again.
        tvEmptyHistoryText.setTextColor(if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF"))
        
        // 更新计数器显示
        updateCounterUI()
        
        // 设置历史记录RecyclerView
        setupHistoryRecyclerView()
        
        // 一键选择图片按钮点击事件
        btnSelectImage.setOnClickListener {
            // checkAndRequestPermissions is passed as a callback, so it runs only when
            // ClassicTimeChecker invokes it.
            ClassicTimeChecker.checkTimeAndShowDialog(requireContext()) {
                // 检查权限
                checkAndRequestPermissions()
            }
        }
        
        // 更多功能按钮点击事件
        btnMoreFunctions.setOnClickListener {
            // The safe cast and the nullable findViewById make the click do nothing if the host is
            // another activity or has no view_pager_classic.
            val mainActivity = requireActivity() as? com.example.myapplication.ClassicMainActivity
            mainActivity?.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.view_pager_classic)?.let { viewPager ->
                viewPager.setCurrentItem(1)
            }
        }
        
        return view
    }
    
    override fun onResume() {
        // The counter and list are reloaded on each resume because changes made in other
        // activities have no other path back to this page.
        super.onResume()
        // 更新计数器显示（进入页面时更新一次）
        updateCounterUI()
        // 注册广播接收器
        registerChanceReceiver()
        // 刷新历史记录列表
        refreshHistory()
        
        // 注册返回键处理
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // 如果处于删除模式，退出删除模式
                val adapter = rvHistory.adapter as? ClassicHistoryAdapter
                // In delete mode, the first back press only leaves delete mode and goes no
                // further.
                if (adapter?.isInDeleteMode() == true) {
                    adapter.exitDeleteMode()
                } else {
                    // 临时禁用此回调，让上层处理
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }
            }
        }
        // Tying the callback to viewLifecycleOwner also removes it when the view is destroyed,
        // even though onPause normally removes it first.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            backPressedCallback!!
        )
    }
    
    override fun onPause() {
        super.onPause()
        // 注销广播接收器
        unregisterChanceReceiver()
        // 移除返回键回调
        backPressedCallback?.remove()
        // Clearing the field lets the next onResume start from a fresh, enabled callback.
        backPressedCallback = null
    }
    
    /**
     * 更新计数器UI
     */
    private fun updateCounterUI() {
        // The receiver calls this method as well, so the text follows every CHANCE_CHANGED or
        // TIME_CHANGED broadcast while the page is resumed.
        val remainingMinutes = ClassicTimeManager.getRemainingMinutes(requireContext())
        val remainingTimeText = ClassicTimeManager.formatRemainingTime(remainingMinutes)
        tvCounter.text = remainingTimeText
    }
    
    /**
     * 测试方法：返回ic_launcher图片的Uri
     * 如果ic_launcher不存在，返回null
     */
    private fun getTestImageUri(): Uri? {
        return try {
            // getIdentifier returns 0 when no mipmap named ic_launcher exists, which the next
            // check turns into null.
            val resId = resources.getIdentifier("ic_launcher", "mipmap", requireContext().packageName)
            if (resId != 0) {
                // Builds an android.resource URI in the form package/resource-id, which a content
                // resolver can open like any other image Uri.
                Uri.parse("android.resource://${requireContext().packageName}/$resId")
            } else {
                null
            }
        } catch (e: Exception) {
            // Any failure while looking up the resource also yields null, so callers only need to
            // handle the null case.
            null
        }
    }
    
    /**
     * 检查并请求权限
     */
    private fun checkAndRequestPermissions() {
        // At most one permission is ever added: the one that matches the running API level.
        val permissionsToRequest = mutableListOf<String>()
        
        // On API 33 (TIRAMISU) and above, images are covered by READ_MEDIA_IMAGES; below that,
        // READ_EXTERNAL_STORAGE is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_IMAGES) 
                != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else {
            // Android 12及以下
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        
        if (permissionsToRequest.isNotEmpty()) {
            // The request goes through the activity, so the result with code 100 reaches the
            // activity's onRequestPermissionsResult and not this fragment; the picker is not
            // opened from here on this path.
            ActivityCompat.requestPermissions(
                requireActivity(),
                permissionsToRequest.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
        } else {
            // 已有权限，直接打开图片选择器
            openImagePicker()
        }
    }
    
    /**
     * 打开图片选择窗口
     */
    private fun openImagePicker() {
        // Started with plain startActivity, so no result returns to this fragment from the picker.
        val intent = Intent(requireContext(), ClassicImagePickerActivity::class.java)
        startActivity(intent)
    }
    
    // 选中的图片Uri
    private var selectedImageUri: Uri? = null
    
    /**
     * 设置历史记录RecyclerView
     */
    private fun setupHistoryRecyclerView() {
        // Three columns, so for example seven records fill two full rows and one item on a third
        // row.
        rvHistory.layoutManager = GridLayoutManager(requireContext(), 3)
        refreshHistory()
    }
    
    /**
     * 刷新历史记录列表
     */
    private fun refreshHistory() {
        val history = ClassicHistoryManager.getHistory(requireContext())
        // A new adapter is built on each refresh, so any delete-mode state held by the previous
        // adapter is dropped.
        val adapter = ClassicHistoryAdapter(
            records = history,
            onItemClick = { record ->
                when (record.type) {
                    /**
                     * Each resumable type passes only the record id under "history_id"; the target
                     * activity loads the rest of the record.
                     */
                    ClassicHistoryRecord.Type.COMPRESS -> {
                        // 跳转到压缩页面
                        val intent = Intent(requireContext(), ClassicCompressActivity::class.java).apply {
                            putExtra("history_id", record.id)
                        }
                        startActivity(intent)
                    }
                    /**
                     * Batch-rename records cannot be resumed, so a click only shows a toast.
                     */
                    ClassicHistoryRecord.Type.BATCH_RENAME -> {
                        // 批量改后缀不支持查看记录
                        ToastUtils.showTextOnlyToast(requireContext(), "批量改后缀不支持从历史记录继续")
                    }

                    ClassicHistoryRecord.Type.QUALITY_COMPRESS -> {
                        // 质量压缩从历史记录继续
                        val intent = Intent(requireContext(), ClassicQualityCompressActivity::class.java).apply {
                            putExtra("history_id", record.id)
                        }
                        startActivity(intent)
                    }
                    ClassicHistoryRecord.Type.FORMAT_CONVERT -> {
                        // 单个格式转换从历史记录继续
                        val intent = Intent(requireContext(), ClassicFormatConvertActivity::class.java).apply {
                            putExtra("history_id", record.id)
                        }
                        startActivity(intent)
                    }
                    ClassicHistoryRecord.Type.MORE_FORMAT_CONVERT -> {
                        // 更多格式转换从历史记录继续
                        val intent = Intent(requireContext(), ClassicMixedFormatConvertActivity::class.java).apply {
                            putExtra("history_id", record.id)
                        }
                        startActivity(intent)
                    }
                    ClassicHistoryRecord.Type.IMAGE_TO_PDF -> {
                        // 图片转PDF从历史记录继续
                        val intent = Intent(requireContext(), ClassicImageToPdfActivity::class.java).apply {
                            putExtra("history_id", record.id)
                        }
                        startActivity(intent)
                    }
                    ClassicHistoryRecord.Type.IMAGE_REMOVE_BG -> {
                        // 图片去除底色从历史记录继续
                        val intent = Intent(requireContext(), ClassicImageRemoveBackgroundActivity::class.java).apply {
                            putExtra("history_id", record.id)
                        }
                        startActivity(intent)
                    }
                    ClassicHistoryRecord.Type.IMAGE_FLIP -> {
                        // 图片翻转从历史记录继续
                        val intent = Intent(requireContext(), ClassicImageFlipActivity::class.java).apply {
                            putExtra("history_id", record.id)
                        }
                        startActivity(intent)
                    }
                }
            },
            onItemDelete = { record ->
                // 删除记录
                showDeleteConfirmDialog(record)
            },
            onCancelDeleteMode = { }
        )
        rvHistory.adapter = adapter
        
        // 显示/隐藏空状态
        if (history.isEmpty()) {
            // With no records, the placeholder takes the space and the grid is hidden; otherwise
            // the reverse.
            llEmptyHistory.visibility = View.VISIBLE
            rvHistory.visibility = View.GONE
        } else {
            llEmptyHistory.visibility = View.GONE
            rvHistory.visibility = View.VISIBLE
        }
        
        // 设置RecyclerView触摸事件监听，点击空白区域退出删除模式
        rvHistory.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_UP) {
                // The adapter is read at touch time, so the listener always checks the adapter
                // currently set and not the one from when it was attached.
                val adapter = rvHistory.adapter as? ClassicHistoryAdapter
                if (adapter != null && adapter.isInDeleteMode()) {
                    // 检查是否点击在空白区域（不在任何子项上）
                    val x = event.x.toInt()
                    val y = event.y.toInt()
                    // findChildViewUnder returns null when the touch is not over any item, for
                    // example a tap below the last row.
                    val childView = rvHistory.findChildViewUnder(x.toFloat(), y.toFloat())
                    if (childView == null) {
                        // 点击在空白区域，退出删除模式
                        adapter.exitDeleteMode()
                        // Consuming the ACTION_UP stops the blank-area tap going further;
                        // returning false in every other case leaves normal RecyclerView handling
                        // in place.
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
    }
    
    /**
     * 显示删除确认对话框
     */
    private fun showDeleteConfirmDialog(record: ClassicHistoryRecord) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除历史记录")
            .setMessage("确定要删除这条历史记录吗？")
            .setPositiveButton("确定") { _, _ ->
                ClassicHistoryManager.deleteRecord(requireContext(), record.id)
                // Refreshing after the delete rebuilds the grid and updates the empty placeholder.
                // With the last record removed, the placeholder appears.
                refreshHistory()
                ToastUtils.showTextOnlyToast(requireContext(), "已删除")
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    
    /**
     * 文件类型枚举
     */
    private enum class FileType {
        /**
         * Decides which MIME type openFile uses for the view intent.
         */
        MUSIC, VIDEO, PDF, IMAGE, OTHER
    }
    
    /**
     * 文件项数据类
     */
    private data class FileItem(
        val uri: Uri,
        val displayName: String,
        val format: String,
        val fileType: FileType
    )
    
    /**
     * 显示文件列表对话框
     */
    private fun showFileListDialog(record: ClassicHistoryRecord) {
        val isDarkMode = ThemeUtils.isDarkMode(requireContext())
        
        /**
         * Each stored URI string becomes a FileItem. "photo.jpeg" gives format "JPEG", while a
         * name with no dot, including the "未知文件" fallback, gives an empty format and therefore
         * OTHER.
         */
        val fileItems = record.imageUris.map { uriStr ->
            val uri = Uri.parse(uriStr)
            val fileName = queryDisplayName(uri) ?: "未知文件"
            val format = fileName.substringAfterLast('.', "").uppercase()
            val fileType = detectFileType(format, uri)
            FileItem(uri, fileName, format, fileType)
        }
        
        /**
         * Names are listed in the same order as fileItems, so the dialog's position indexes
         * fileItems directly.
         */
        val fileNames = fileItems.map { "${it.displayName}" }
        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_list_item_1,
            fileNames
        )
        
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("选择要打开的文件")
            .setAdapter(adapter) { _, which ->
                // 点击文件，尝试打开
                val fileItem = fileItems[which]
                // which is the tapped row's position in fileNames, matching the index in
                // fileItems.
                openFile(fileItem.uri, fileItem.fileType)
            }
            .setNegativeButton("取消", null)
            .create()
        
        dialog.show()
    }
    
    /**
     * 根据格式检测文件类型
     */
    private fun detectFileType(format: String, uri: Uri): FileType {
        // 根据格式判断
        when (format.uppercase()) {
            // 图片
            "JPG", "JPEG", "PNG", "WEBP", "BMP", "HEIC", "HEIF", "GIF" -> return FileType.IMAGE
            // PDF
            "PDF" -> return FileType.PDF
            // 视频
            "MP4", "AVI", "MOV", "MKV", "WEBM", "3GP", "FLV", "WMV" -> return FileType.VIDEO
            // 音乐
            "MP3", "WAV", "AAC", "FLAC", "OGG", "M4A", "WMA" -> return FileType.MUSIC
            else -> {
            }
        }
        
        // Any format not in the lists above, including an empty one, ends here. The match is done
        // in upper case, so "mp3" and "MP3" both map to MUSIC.
        return FileType.OTHER
    }
    
    /**
     * 查询文件显示名称
     */
    private fun queryDisplayName(uri: Uri): String? {
        return try {
            // A null projection asks for all columns; the provider may return a null cursor, and
            // then the method returns null.
            val cursor = requireContext().contentResolver.query(uri, null, null, null, null)
            // use closes the cursor even if reading the column throws.
            cursor?.use {
                val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                // getColumnIndex returns -1 when the provider has no DISPLAY_NAME column, and
                // moveToFirst is false for an empty cursor; both cases give null.
                if (nameIndex >= 0 && it.moveToFirst()) {
                    it.getString(nameIndex)
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            // Provider errors, such as a SecurityException for a Uri that is no longer readable,
            // also give null, so the caller uses its fallback name.
            null
        }
    }
    
    /**
     * 根据文件类型打开文件
     */
    private fun openFile(uri: Uri, fileType: FileType) {
        val context = requireContext()
        
        try {
            // Every type builds an ACTION_VIEW intent with a matching MIME type and grants read
            // access on the Uri to the app that opens it.
            val intent = when (fileType) {
                FileType.MUSIC -> {
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "audio/*")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                }
                FileType.VIDEO -> {
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "video/*")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                }
                FileType.PDF -> {
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/pdf")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                }
                FileType.IMAGE -> {
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "image/*")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                }
                FileType.OTHER -> {
                    // 对于其他类型，使用ACTION_VIEW让系统选择应用
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "*/*")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                }
            }
            
            // OTHER goes through a chooser with its own catch and a generic message. For the other
            // types, a failure such as no matching app is caught by the outer catch, which shows
            // the exception message.
            if (fileType == FileType.OTHER) {
                // 对于其他类型，使用Intent.createChooser让用户选择应用
                try {
                    startActivity(Intent.createChooser(intent, "选择应用打开文件"))
                } catch (e: Exception) {
                    Toast.makeText(context, "无法打开该文件", Toast.LENGTH_SHORT).show()
                }
            } else {
                startActivity(intent)
            }
        } catch (e: Exception) {
            Toast.makeText(context, "打开文件失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 注册广播接收器，用于接收次数变化通知
     */
    private fun registerChanceReceiver() {
        // Returning early keeps a second onResume from registering another receiver.
        if (chanceReceiver != null) return
        
        chanceReceiver = object : BroadcastReceiver() {
            // The intent's contents are ignored; any matching broadcast simply reloads the counter
            // from ClassicTimeManager.
            override fun onReceive(context: Context?, intent: Intent?) {
                updateCounterUI()
            }
        }
        
        val filter = IntentFilter().apply {
            // Either action refreshes the same counter text.
            addAction("com.example.myapplication.CHANCE_CHANGED")
            addAction("com.example.myapplication.TIME_CHANGED")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED on API 33+ keeps broadcasts from other apps out; older
            // versions have no flag overload.
            requireContext().registerReceiver(chanceReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            requireContext().registerReceiver(chanceReceiver, filter)
        }
    }
    
    /**
     * 注销广播接收器
     */
    private fun unregisterChanceReceiver() {
        chanceReceiver?.let {
            try {
                // unregisterReceiver throws if the receiver is not registered; that exception is
                // ignored and the field is cleared anyway.
                requireContext().unregisterReceiver(it)
            } catch (e: Exception) {
                // 忽略异常
            }
            chanceReceiver = null
        }
    }
    
    /**
     * 显示权限设置对话框（当用户永久拒绝权限时）
     */
    fun showPermissionSettingDialog() {
        // Public, so it can be called from outside the fragment; the positive button opens this
        // app's system settings page.
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.permission_request_title))
            .setMessage(getString(R.string.permission_denied_permanently_message))
            .setPositiveButton(getString(R.string.go_to_settings)) { _, _ ->
                // 跳转到设置页面
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // The "package:" scheme with this app's package name selects its own details
                    // page in system settings.
                    data = Uri.parse("package:${requireContext().packageName}")
                }
                startActivity(intent)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
}
