/*
 * Lets the user pick music, videos and other files from the device's media store, or one file
 * through the system chooser, and hands the choice on to a conversion screen. onCreate, gated by
 * ClassicTimeChecker, builds the views, draws four category tabs and starts a load. A tab click
 * sets currentCategory, checks the matching read permission and then calls loadItemsForCategory,
 * which queries MediaStore on an IO coroutine and installs a fresh adapter on the main thread.
 * Picks live in selectedItems and selectedItemsInfo, which survive tab switches, and confirm sends
 * them as four parallel string lists to ClassicMixedFormatConvertActivity. The chooser path
 * instead routes a single file by MIME type and name to a video, music or file conversion screen.
 */
package com.example.myapplication

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 经典版更多格式选择器Activity
 * 支持选择视频、音乐、文件，选择后交给混合格式转换界面
 */
class ClassicMoreFormatPickerActivity : AppCompatActivity() {
    
    /**
     * These views are lateinit and are only assigned in setupUI, so nothing may touch them before
     * the block given to ClassicTimeChecker in onCreate has run.
     */
    private lateinit var rvItems: RecyclerView
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnConfirm: TextView
    private lateinit var llCategoryButtons: LinearLayout
    private lateinit var llEmptyItems: LinearLayout
    private lateinit var tvEmptyItemsText: TextView
    
    /**
     * Selected URIs in the order they were picked; that order becomes the order of every list sent
     * on confirm. The same list instance is handed to each new adapter, so picks made under one
     * tab stay selected after switching to another.
     */
    private val selectedItems = mutableListOf<Uri>()
    /**
     * Filled only when a picked URI is found in allItems at the moment of selection. Confirm skips
     * any URI that has no entry here, so a URI without info is never sent.
     */
    private val selectedItemsInfo = mutableMapOf<Uri, ClassicMoreFormatItem>() // 存储选中项的完整信息
    /**
     * The item list from the most recent load that was accepted for the current tab; the selection
     * callback searches it to fill selectedItemsInfo.
     */
    private var allItems: List<ClassicMoreFormatItem> = emptyList()
    /**
     * Replaced by a new adapter on every accepted load and never reused across loads.
     */
    private var adapter: ClassicMoreFormatPickerAdapter? = null
    /**
     * Only 0, 1 and 2 are ever assigned here; the "其他" tab opens the system chooser without
     * changing this value.
     */
    private var currentCategory: Int = 0 // 当前选中的分类（0=音乐, 1=视频, 2=文件, 3=其他）
    
    companion object {
        /**
         * Storage requests use the literal 1003 instead of a constant, so checkStoragePermissions
         * and onRequestPermissionsResult must change together if that code changes.
         */
        private const val PERMISSION_REQUEST_CODE_AUDIO = 1001
        private const val PERMISSION_REQUEST_CODE_VIDEO = 1002
        private const val REQUEST_CODE_FILE_MANAGER = 2001 // 系统文件管理器请求码
    }
    
    /**
     * One row of the grid. format is set only by loadFiles; music and video rows leave it null,
     * and confirm then derives a format from the file name.
     */
    data class ClassicMoreFormatItem(
        val uri: Uri,
        val displayName: String,
        val mimeType: String?,
        val fileSize: Long,
        val category: Int, // 0=音乐, 1=视频, 2=文件
        val format: String? = null // 文件格式（用于显示）
    )
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        /**
         * The layout, setupUI and the permission check run only inside the block given to
         * ClassicTimeChecker; when the call returns false the activity closes at once.
         */
        val canContinue = ClassicTimeChecker.checkTimeAndShowDialog(this) {
            setContentView(R.layout.activity_classic_more_format_picker)
            setupUI()
            checkPermissions()
        }
        
        if (!canContinue) {
            finish()
        }
    }
    
    private fun setupUI() {
        val isDarkMode = ThemeUtils.isDarkMode(this)
        
        // 设置状态栏颜色和文字颜色
        window.statusBarColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        // Assigning replaces the whole flag set, so 0 clears the light status bar flag together
        // with any other system UI flags set on the decor view.
        window.decorView.systemUiVisibility = if (isDarkMode) {
            // 深色模式：清除浅色状态栏标志，使用白色文字
            0
        } else {
            // 浅色模式：设置浅色状态栏标志，使用黑色文字
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        
        // 设置根布局背景跟随深浅色模式
        findViewById<View>(R.id.root_layout).setBackgroundColor(
            if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        )
        
        // These lookups must come before the colouring and listener setup below, which use every
        // one of these fields.
        rvItems = findViewById(R.id.rv_items)
        btnBack = findViewById(R.id.btn_back)
        tvTitle = findViewById(R.id.tv_title)
        btnConfirm = findViewById(R.id.btn_confirm)
        llCategoryButtons = findViewById(R.id.ll_category_buttons)
        llEmptyItems = findViewById(R.id.ll_empty_items)
        tvEmptyItemsText = findViewById(R.id.tv_empty_items_text)
        
        // 设置空状态文字颜色
        tvEmptyItemsText.setTextColor(
            if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")
        )
        
        // 设置标题文字颜色：深色模式白色，浅色模式黑色
        tvTitle.setTextColor(
            if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.BLACK
        )
        
        // 设置确定按钮文字颜色：深色模式白色，浅色模式蓝色
        btnConfirm.setTextColor(
            if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")
        )
        
        // 设置网格布局，每行3个
        rvItems.layoutManager = GridLayoutManager(this, 3)
        
        // 设置分类按钮
        setupCategoryButtons(isDarkMode)
        
        // Back closes the picker without sending anything, and the current selection is discarded.
        btnBack.setOnClickListener {
            finish()
        }
        
        btnConfirm.setOnClickListener {
            // The button is also disabled when nothing is picked, so this check is a second guard
            // against an empty hand-off.
            if (selectedItems.isNotEmpty()) {
                // The time check runs again on confirm; the intent is built and sent only from
                // inside its block.
                ClassicTimeChecker.checkTimeAndShowDialog(this) {
                    // 将选中信息传递给统一转换界面
                    val intent = Intent(this@ClassicMoreFormatPickerActivity, ClassicMixedFormatConvertActivity::class.java)
                    
                    // 准备文件URI和类型信息
                    val uris = ArrayList<String>()
                    // The four lists grow together and only for URIs that have info, so index i in
                    // every list describes the same file. For example, two picks give four lists
                    // of two entries each.
                    val types = ArrayList<String>() // "music", "video", "file"
                    val formats = ArrayList<String>() // 文件格式
                    val displayNames = ArrayList<String>() // 显示名称
                    
                    // Iterating selectedItems rather than the map keeps the lists in pick order,
                    // across every tab the user visited.
                    selectedItems.forEach { uri ->
                        val info = selectedItemsInfo[uri]
                        if (info != null) {
                            uris.add(uri.toString())
                            // 根据分类确定类型
                            val type = when (info.category) {
                                0 -> "music"
                                1 -> "video"
                                2 -> "file"
                                else -> "file"
                            }
                            // Category 0 maps to "music", 1 to "video", and 2 or any other value
                            // to "file".
                            types.add(type)
                            // Music and video rows have no format, so the name's extension is
                            // used: "song.mp3" gives "MP3", and a name without a dot gives an
                            // empty string. File rows keep their label, such as "Word".
                            formats.add(info.format ?: info.displayName.substringAfterLast('.', "").uppercase())
                            displayNames.add(info.displayName)
                        }
                    }
                    
                    // These four keys are the contract with ClassicMixedFormatConvertActivity,
                    // which has to read the same names.
                    intent.putStringArrayListExtra("selected_uris", uris)
                    intent.putStringArrayListExtra("selected_types", types)
                    intent.putStringArrayListExtra("selected_formats", formats)
                    intent.putStringArrayListExtra("selected_display_names", displayNames)
                    startActivity(intent)
                    // The picker closes after the hand-off, so going back from the conversion
                    // screen skips it.
                    finish()
                }
            }
        }
        
        // 默认选中音乐，只加载音乐
        currentCategory = 0
        // This starts a music load directly. onCreate then calls checkPermissions, which with
        // currentCategory 0 either requests the audio permission or loads music again; every
        // accepted load replaces the adapter.
        updateCategorySelection(0, isDarkMode)
        loadItemsForCategory(0)
    }
    
    /**
     * Builds one TextView per category so that the child position equals the category number (0
     * music, 1 video, 2 file, 3 other); updateCategorySelection relies on that order.
     * removeAllViews keeps repeated calls from adding duplicate tabs.
     */
    private fun setupCategoryButtons(isDarkMode: Boolean) {
        llCategoryButtons.removeAllViews()
        val density = resources.displayMetrics.density
        
        val selectedColor = if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")
        val unselectedColor = android.graphics.Color.parseColor("#808080")
        
        val categories = listOf("音乐" to 0, "视频" to 1, "文件" to 2, "其他" to 3)
        
        categories.forEachIndexed { index, (name, categoryIndex) ->
            val tv = TextView(this)
            tv.text = name
            tv.textSize = 14f
            // Sizes are given in dp and scaled by density: at density 2.0 the padding is 32 px
            // across and 16 px up and down, and the gap set below is 48 px.
            val padding = (16 * density).toInt()
            val paddingV = (8 * density).toInt()
            tv.setPadding(padding, paddingV, padding, paddingV)
            // This runs before setupUI sets currentCategory, but the field starts at 0, so the
            // music tab is drawn as selected from the start.
            tv.setTextColor(if (categoryIndex == currentCategory) selectedColor else unselectedColor)
            tv.isClickable = true
            tv.isFocusable = true
            tv.background = null
            
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            
            // 除了第一个，其他都需要与前一个按钮分开一些
            if (index > 0) {
                // The margin goes on the left of each tab after the first, so there is no gap
                // before the first tab.
                params.leftMargin = (24 * density).toInt()
            }
            tv.layoutParams = params
            
            tv.setOnClickListener {
                // Tapping "其他" leaves currentCategory and the tab colours unchanged, so the
                // previously shown tab stays highlighted while the chooser is open.
                if (categoryIndex == 3) {
                    // 点击"其他"按钮，打开系统文件管理器
                    openSystemFileManager()
                } else {
                    // Switching categories checks that category's permission before loading. If a
                    // query fails, the loader logs it and the list falls back to the empty state.
                    currentCategory = categoryIndex
                    updateCategorySelection(categoryIndex, isDarkMode)
                    // The load for the new tab is started by the permission check, either right
                    // away or from onRequestPermissionsResult once the user answers.
                    checkPermissions()
                }
            }
            llCategoryButtons.addView(tv)
        }
    }
    
    /**
     * Recolours the tabs by child position, giving the selected colour only where the position's
     * category equals selectedIndex. Children that are not TextViews are skipped, and any position
     * past 3 maps to -1 and is never highlighted.
     */
    private fun updateCategorySelection(selectedIndex: Int, isDarkMode: Boolean) {
        val selectedColor = if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#0A36FF")
        val unselectedColor = android.graphics.Color.parseColor("#808080")
        
        for (i in 0 until llCategoryButtons.childCount) {
            val child = llCategoryButtons.getChildAt(i)
            if (child is TextView) {
                val categoryIndex = when (i) {
                    0 -> 0 // 音乐
                    1 -> 1 // 视频
                    2 -> 2 // 文件
                    3 -> 3 // 其他
                    else -> -1
                }
                child.setTextColor(if (categoryIndex == selectedIndex) selectedColor else unselectedColor)
            }
        }
    }
    
    /**
     * Routes by currentCategory to the permission check for that tab. Each check loads that tab at
     * once when nothing needs requesting; a category without its own branch loads directly.
     */
    private fun checkPermissions() {
        // 根据当前分类检查对应权限
        when (currentCategory) {
            0 -> checkAudioPermissions()
            1 -> checkVideoPermissions()
            2 -> checkStoragePermissions()
            else -> {
                // 其他分类不需要特殊权限
                loadItemsForCategory(currentCategory)
            }
        }
    }
    
    /**
     * On API 33 and above audio needs READ_MEDIA_AUDIO, and below that READ_EXTERNAL_STORAGE, so
     * the request list holds at most one entry. If the permission is missing, loading waits for
     * onRequestPermissionsResult.
     */
    private fun checkAudioPermissions() {
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_AUDIO)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), PERMISSION_REQUEST_CODE_AUDIO)
        } else {
            loadItemsForCategory(0)
        }
    }
    
    /**
     * Same pattern as the audio check, using READ_MEDIA_VIDEO on API 33 and above, with its own
     * request code so the result handler knows to load videos.
     */
    private fun checkVideoPermissions() {
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_VIDEO)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), PERMISSION_REQUEST_CODE_VIDEO)
        } else {
            loadItemsForCategory(1)
        }
    }
    
    /**
     * On API 33 and above nothing is requested for the files tab, so the list stays empty and the
     * files load immediately.
     */
    private fun checkStoragePermissions() {
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 1003)
        } else {
            loadItemsForCategory(2)
        }
    }
    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each request asks for at most one permission, so only the first result is checked. A
        // denial of the audio request made on opening closes the activity; a denial on switching
        // to videos or files leaves that category empty.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The category to load comes from the request code, not from currentCategory. If the
            // user has switched tabs since the request, loadItemsForCategory drops the result for
            // the other tab.
            when (requestCode) {
                PERMISSION_REQUEST_CODE_AUDIO -> loadItemsForCategory(0)
                PERMISSION_REQUEST_CODE_VIDEO -> loadItemsForCategory(1)
                1003 -> loadItemsForCategory(2)
            }
        } else {
            when (requestCode) {
                PERMISSION_REQUEST_CODE_AUDIO -> finish()
                PERMISSION_REQUEST_CODE_VIDEO -> loadItemsForCategory(1)
                1003 -> loadItemsForCategory(2)
            }
        }
    }
    
    private fun loadItemsForCategory(category: Int) {
        // Each call builds a new list and a new adapter. If loads overlap, only a result for the
        // current category is shown. Views are only touched in the Main block.
        CoroutineScope(Dispatchers.IO).launch {
            // Each loader catches its own exceptions and logs them, so a failed query leaves this
            // list partly filled or empty instead of ending the coroutine.
            val items = mutableListOf<ClassicMoreFormatItem>()
            when (category) {
                0 -> loadMusics(items)
                1 -> loadVideos(items)
                2 -> loadFiles(items)
            }
            
            withContext(Dispatchers.Main) {
                // A load that finishes after the user has moved to another tab is discarded here,
                // so a slow query cannot overwrite the list now shown.
                if (category != currentCategory) return@withContext
                allItems = items
                // The adapter gets this load's items, the shared selectedItems list, the category,
                // a selection callback and a preview callback.
                adapter = ClassicMoreFormatPickerAdapter(
                    items,
                    selectedItems,
                    category,
                    { uri, isSelected ->
                        if (isSelected) {
                            // Re-selecting a URI that is already picked changes nothing, so no
                            // duplicate reaches the confirm lists.
                            if (!selectedItems.contains(uri)) {
                                selectedItems.add(uri)
                                // 保存选中项的信息
                                val item = allItems.find { it.uri == uri }
                                if (item != null) {
                                    selectedItemsInfo[uri] = item
                                }
                            }
                        } else {
                            // Deselecting removes the URI from both collections, keeping the list
                            // and the map in step.
                            selectedItems.remove(uri)
                            selectedItemsInfo.remove(uri)
                        }
                        updateConfirmButton()
                    },
                    { item ->
                        // 预览功能
                        showItemPreviewDialog(item)
                    }
                )
                rvItems.adapter = adapter
                // Picks from earlier tabs are still counted, so the button is refreshed right
                // after the adapter is swapped.
                updateConfirmButton()
                
                // 如果没有项目，显示空状态
                if (items.isEmpty()) {
                    // When a tab has no items the grid is hidden and the message names the tab;
                    // the files tab and any other category share the "文件" text.
                    llEmptyItems.visibility = View.VISIBLE
                    rvItems.visibility = View.GONE
                    tvEmptyItemsText.text = when (category) {
                        0 -> "暂时没有音乐"
                        1 -> "暂时没有视频"
                        else -> "暂时没有文件"
                    }
                } else {
                    llEmptyItems.visibility = View.GONE
                    rvItems.visibility = View.VISIBLE
                }
            }
        }
    }
    
    /**
     * Queries external audio and appends matching rows to items. Any exception is logged, and rows
     * added before it stay in the list.
     */
    private fun loadMusics(items: MutableList<ClassicMoreFormatItem>) {
        try {
            val projection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.MIME_TYPE,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.SIZE
                )
            } else {
                arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.MIME_TYPE,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATA
                )
            }
            
            val audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            // Newest first, ordered by the time each item was added to the media store.
            val sortOrder = "${MediaStore.Audio.Media.DATE_ADDED} DESC"
            
            // A null cursor adds nothing; use closes the cursor even when a read throws inside the
            // loop.
            contentResolver.query(audioUri, projection, null, null, sortOrder)?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                
                // 支持的音乐格式
                val supportedFormats = setOf(
                    "audio/mpeg", "audio/mp3", "audio/wav", "audio/flac", "audio/aac",
                    "audio/ogg", "audio/m4a", "audio/x-m4a"
                )
                
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val mimeType = cursor.getString(mimeTypeColumn)
                    // A missing display name becomes an empty string instead of stopping the row.
                    val name = cursor.getString(nameColumn) ?: ""
                    val size = cursor.getLong(sizeColumn)
                    
                    // Keeps rows whose MIME type starts with "audio/". The set check lowercases
                    // the type first, so upper-case spellings of the listed types also pass. Rows
                    // with a null type are skipped.
                    if (mimeType != null && (mimeType.startsWith("audio/") || supportedFormats.contains(mimeType.lowercase()))) {
                        // Rows with a size of zero or less are left out.
                        if (size > 0) {
                            // The item URI is the collection URI plus the row id; for id 42 the
                            // path ends in "/42".
                            val contentUri = Uri.withAppendedPath(audioUri, id.toString())
                            items.add(ClassicMoreFormatItem(contentUri, name, mimeType, size, 0))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ClassicMoreFormatPicker", "加载音乐失败", e)
        }
    }
    
    /**
     * Same flow as loadMusics, over the external video collection, with category 1 on every item.
     */
    private fun loadVideos(items: MutableList<ClassicMoreFormatItem>) {
        try {
            val projection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                arrayOf(
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE
                )
            } else {
                arrayOf(
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATA
                )
            }
            
            val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"
            
            contentResolver.query(videoUri, projection, null, null, sortOrder)?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                
                // 支持的视频格式
                val supportedFormats = setOf(
                    "video/mp4", "video/avi", "video/mkv", "video/3gp", "video/mov",
                    "video/wmv", "video/flv", "video/webm"
                )
                
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val mimeType = cursor.getString(mimeTypeColumn)
                    val name = cursor.getString(nameColumn) ?: ""
                    val size = cursor.getLong(sizeColumn)
                    
                    // Accepts types starting with "video/", plus upper-case spellings of the
                    // listed types through the lowercased set check; rows with a null type are
                    // skipped.
                    if (mimeType != null && (mimeType.startsWith("video/") || supportedFormats.contains(mimeType.lowercase()))) {
                        if (size > 0) {
                            val contentUri = Uri.withAppendedPath(videoUri, id.toString())
                            items.add(ClassicMoreFormatItem(contentUri, name, mimeType, size, 1))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ClassicMoreFormatPicker", "加载视频失败", e)
        }
    }
    
    private fun loadFiles(items: MutableList<ClassicMoreFormatItem>) {
        try {
            // 文件格式显示名称映射
            val supportedFileFormats = mapOf(
                "ppt" to "PPT",
                "pptx" to "PPTX",
                "doc" to "Word",
                "docx" to "Word",
                "xls" to "Excel",
                "xlsx" to "Excel",
                "txt" to "TXT",
                "rtf" to "RTF",
                "pdf" to "PDF",
                "jpg" to "JPG",
                "jpeg" to "JPG",
                "png" to "PNG",
                "webp" to "WEBP",
                "zip" to "ZIP",
                "rar" to "RAR",
                "7z" to "7Z",
                "apk" to "APK"
            )
            
            val projection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                arrayOf(
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.DATE_ADDED
                )
            } else {
                arrayOf(
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.DATE_ADDED
                )
            }
            
            // The files collection of the "external" volume covers every indexed file, so media
            // rows are filtered out inside the loop.
            val filesUri = MediaStore.Files.getContentUri("external")
            val sortOrder = "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
            
            // 获取所有文件，然后过滤掉媒体文件
            contentResolver.query(filesUri, projection, null, null, sortOrder)?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
                
                // Each row has its own try, so one unreadable row is logged and skipped while the
                // rest keep loading.
                while (cursor.moveToNext()) {
                    try {
                        val id = cursor.getLong(idColumn)
                        val name = cursor.getString(nameColumn) ?: ""
                        val mimeType = cursor.getString(mimeTypeColumn)
                        val size = cursor.getLong(sizeColumn)
                        
                        // 过滤掉图片、音频、视频文件
                        val isMedia = mimeType != null && (
                            mimeType.startsWith("image/") ||
                            mimeType.startsWith("audio/") ||
                            mimeType.startsWith("video/")
                        )
                        
                        // 只加载有名称、非空的非媒体文件
                        if (name.isNotEmpty() && size > 0 && !isMedia) {
                            // From API 29 on, the item gets a content URI built from the row id.
                            // Below that, a file URI is used when the stored path exists, and the
                            // content URI otherwise.
                            val contentUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                Uri.withAppendedPath(filesUri, id.toString())
                            } else {
                                val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                                val filePath = cursor.getString(dataColumn)
                                if (filePath != null && File(filePath).exists()) {
                                    Uri.fromFile(File(filePath))
                                } else {
                                    Uri.withAppendedPath(filesUri, id.toString())
                                }
                            }
                            
                            // 获取文件格式
                            val extension = name.substringAfterLast('.', "").lowercase()
                            // "report.docx" gives "Word", "data.csv" gives "CSV", and a name
                            // without an extension, such as "README", gives "?".
                            val format = supportedFileFormats[extension] ?: extension.uppercase().takeIf { it.isNotEmpty() } ?: "?"
                            
                            // Category 2 with its format label; the label is what confirm later
                            // sends for this file.
                            items.add(ClassicMoreFormatItem(contentUri, name, mimeType, size, 2, format))
                        }
                    } catch (e: Exception) {
                        Log.w("ClassicMoreFormatPicker", "跳过文件记录: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ClassicMoreFormatPicker", "加载文件失败", e)
        }
    }
    
    /**
     * With 3 picks the button reads "确定(3)" at full opacity; with none it is disabled, half
     * transparent and shows "确定".
     */
    private fun updateConfirmButton() {
        val count = selectedItems.size
        btnConfirm.isEnabled = count > 0
        btnConfirm.alpha = if (count > 0) 1.0f else 0.5f
        btnConfirm.text = if (count > 0) "确定($count)" else "确定"
    }
    
    /**
     * Picks the preview by item category; a category outside 0 to 2 does nothing.
     */
    private fun showItemPreviewDialog(item: ClassicMoreFormatItem) {
        when (item.category) {
            0 -> showMusicPreviewDialog(item.uri)
            1 -> showVideoPreviewDialog(item.uri)
            2 -> showFilePreviewDialog(item)
        }
    }
    
    private fun showMusicPreviewDialog(uri: Uri) {
        // 音乐预览尚未实现，仅提示
        Toast.makeText(this, "音乐预览功能待实现", Toast.LENGTH_SHORT).show()
    }
    
    private fun showVideoPreviewDialog(uri: Uri) {
        // 视频预览尚未实现，仅提示
        Toast.makeText(this, "视频预览功能待实现", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * For a non-image file the dialog shows the name, the format label or "未知" when there is none,
     * and the size text from formatFileSize.
     */
    private fun showFilePreviewDialog(item: ClassicMoreFormatItem) {
        // 文件预览：图片提示待实现，其他文件显示文件信息
        if (item.mimeType?.startsWith("image/") == true) {
            // 图片预览
            Toast.makeText(this, "图片预览功能待实现", Toast.LENGTH_SHORT).show()
        } else {
            // 文件信息
            AlertDialog.Builder(this)
                .setTitle("文件信息")
                .setMessage("文件名：${item.displayName}\n格式：${item.format ?: "未知"}\n大小：${formatFileSize(item.fileSize)}")
                .setPositiveButton("确定", null)
                .show()
        }
    }
    
    /**
     * 格式化文件大小
     */
    private fun formatFileSize(size: Long): String {
        // Uses whole-number division with 1024 steps: 900 gives "900 B", 1536 gives "1 KB", and
        // 5,000,000 gives "4 MB", since 4.77 is cut down to 4.
        return when {
            size < 1024 -> "$size B"
            size < 1024 * 1024 -> "${size / 1024} KB"
            else -> "${size / (1024 * 1024)} MB"
        }
    }
    
    /**
     * 打开系统文件管理器
     */
    private fun openSystemFileManager() {
        // Asks for any openable content, wrapped in a chooser. The single picked URI comes back in
        // onActivityResult under REQUEST_CODE_FILE_MANAGER; if no app can handle the intent, a
        // toast is shown instead.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        
        try {
            startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_CODE_FILE_MANAGER)
        } catch (e: Exception) {
            Toast.makeText(this, "无法打开文件管理器", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * startActivityForResult and this callback are the deprecated activity result API, so the
     * warning is silenced here.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // A cancelled pick, another request code or missing data is ignored, and the picker stays
        // open.
        if (requestCode == REQUEST_CODE_FILE_MANAGER && resultCode == RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                // 获取文件信息并判断文件类型
                handleFileSelection(uri)
            }
        }
    }
    
    /**
     * 处理从系统文件管理器选择的文件
     * 判断文件类型并跳转到对应的页面
     */
    private fun handleFileSelection(uri: Uri) {
        // Routes by MIME type first: "video/" goes to the video screen, then "audio/" to the music
        // screen, and only then does the name and type check send the file to the file screen. So
        // a "video/mp4" file named "x.pdf" still goes to the video screen.
        try {
            // 获取文件的 MIME 类型
            val mimeType = contentResolver.getType(uri)
            
            // 获取文件名（通过查询）
            var fileName = ""
            // A null projection returns all columns; only the first row is read, and a missing
            // cursor leaves fileName empty.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                    // getColumnIndex returns -1 when the provider has no display name column, and
                    // fileName then stays empty.
                    if (nameIndex >= 0) {
                        fileName = cursor.getString(nameIndex) ?: ""
                    }
                }
            }
            
            // 根据 MIME 类型和文件扩展名判断文件类型
            when {
                // 视频格式
                mimeType?.startsWith("video/") == true -> {
                    // 跳转到经典版视频格式转换页面
                    val intent = Intent(this, ClassicVideoFormatConvertActivity::class.java).apply {
                        // Each target screen reads its own extra key, here "video_uris", given as
                        // a string array with one entry.
                        putExtra("video_uris", arrayOf(uri.toString()))
                    }
                    startActivity(intent)
                    finish()
                }
                
                // 音乐格式
                mimeType?.startsWith("audio/") == true -> {
                    // 跳转到经典版音乐格式转换页面
                    val intent = Intent(this, ClassicMusicFormatConvertActivity::class.java).apply {
                        // The music screen reads "music_uris", also as a one-entry string array.
                        putExtra("music_uris", arrayOf(uri.toString()))
                    }
                    startActivity(intent)
                    finish()
                }
                
                // 文件格式（PPT、Word、Excel、TXT、PDF、图片、压缩包等）
                isSupportedFileFormat(fileName, mimeType) -> {
                    // 跳转到经典版文件格式转换页面
                    val intent = Intent(this, ClassicFileFormatConvertActivity::class.java).apply {
                        // The file screen reads "file_uris" in the same one-entry form.
                        putExtra("file_uris", arrayOf(uri.toString()))
                    }
                    startActivity(intent)
                    finish()
                }
                
                // 不支持的格式
                else -> {
                    // For an unsupported file only a dialog is shown, and the picker stays open so
                    // the user can pick again.
                    AlertDialog.Builder(this)
                        .setTitle("暂不支持此类文件")
                        .setMessage("该文件格式暂不支持转换")
                        .setPositiveButton("确定", null)
                        .show()
                }
            }
        } catch (e: Exception) {
            // Errors from getType, the query or starting the next screen land here; they are
            // logged and shown as a toast with the exception message.
            Log.e("ClassicMoreFormatPicker", "处理文件选择失败", e)
            Toast.makeText(this, "无法处理文件: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 判断是否为支持的文件格式
     * 根据文件名扩展名和 MIME 类型共同判断
     */
    private fun isSupportedFileFormat(fileName: String, mimeType: String?): Boolean {
        // 获取文件扩展名（转换为小写）
        val extension = fileName.substringAfterLast('.', "").lowercase()
        
        // 支持的文件格式扩展名
        val supportedExtensions = setOf(
            "ppt", "pptx",  // PPT
            "doc", "docx",  // Word
            "xls", "xlsx",  // Excel
            "txt",          // TXT
            "pdf",          // PDF
            "zip", "rar",   // 压缩包
            "7z", "apk",    // 压缩包和安装包
            "png",          // PNG 图片
            "jpg", "jpeg",  // JPG 图片
            "webp"          // WEBP 图片
        )
        
        // 根据扩展名判断
        if (extension in supportedExtensions) {
            // A supported extension decides on its own, and matching is case-insensitive:
            // "Notes.TXT" gives "txt" and passes.
            return true
        }
        
        // 根据 MIME 类型判断（作为备用）
        if (mimeType != null) {
            // The MIME type is checked only when the extension did not match, for example when no
            // display name was found. Matching is by prefix, so "text/csv" and any Office Open XML
            // type pass.
            when {
                mimeType.startsWith("application/pdf") -> return true
                mimeType.startsWith("application/msword") -> return true
                mimeType.startsWith("application/vnd.openxmlformats-officedocument") -> return true
                mimeType.startsWith("text/") -> return true
                mimeType.startsWith("application/zip") -> return true
                mimeType.startsWith("application/x-rar-compressed") -> return true
                mimeType.startsWith("application/x-7z-compressed") -> return true
                mimeType.startsWith("application/vnd.android.package-archive") -> return true  // APK
                mimeType.startsWith("image/") -> return true  // 图片文件（PNG、JPG、WEBP 等）
            }
        }
        
        // Neither the extension nor the MIME type matched, so handleFileSelection shows the
        // unsupported-format dialog.
        return false
    }
}
