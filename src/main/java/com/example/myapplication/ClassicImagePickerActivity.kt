/*
 * Lets the user pick one or more gallery images and passes their URIs to a follow-up image tool
 * screen. Once read permission is confirmed, loadImages queries MediaStore on an IO coroutine and
 * keeps only PNG, JPEG and WEBP rows. When filtering is enabled it also groups those rows by
 * decoded format. Back on the main thread it resets paging so the grid shows the first PAGE_SIZE
 * items. Scrolling near the end calls loadMoreImages, which appends the next slice of the list
 * that getCurrentSourceList picks, and loadGeneration lets a reset discard a page still in flight.
 */
package com.example.myapplication

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.io.use

class ClassicImagePickerActivity : AppCompatActivity() {

    private lateinit var rvImages: RecyclerView
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var btnConfirm: TextView
    private lateinit var llEmptyImages: LinearLayout
    private lateinit var tvEmptyImagesText: TextView

    // 格式筛选相关
    var enableFormatFilter = false // 是否启用格式筛选
    /**
     * Holds the format buttons built by setupFormatFilter; it is set to GONE when the launching
     * intent does not enable filtering.
     */
    private lateinit var hsvFormatFilter: HorizontalScrollView
    private lateinit var llFormatButtons: LinearLayout

    /**
     * Keeps the order in which images were tapped; the toggle callback in updateAdapter refuses to
     * add the same Uri twice, and the confirm handler forwards this list in this order.
     */
    val selectedImages = mutableListOf<Uri>()
    /**
     * Holds every matching image found by the last loadImages run, newest first. It is assigned on
     * the main thread and is the source list whenever no format is chosen.
     */
    var allImages = listOf<Uri>()

    // 格式筛选相关
    private val imagesByFormat = mutableMapOf<String, MutableList<Uri>>() // 按格式分组图片
    /**
     * Null means show everything; otherwise it holds one of "JPG", "PNG" or "WEBP" and is used as
     * a key into imagesByFormat.
     */
    var currentFormatFilter: String? = null // 当前选中的格式筛选条件
    /**
     * The first entry is the no-filter button and maps to a null currentFormatFilter; the others
     * must equal the labels detectImageFormat returns, or the lookup in imagesByFormat finds
     * nothing.
     */
    private val supportedFormats = listOf("全部", "JPG", "PNG", "WEBP") // 支持的格式

    // 分页加载相关
    var isLoadingMore = false
    /**
     * Example: with 120 images the first page holds 50, one scroll-triggered load adds 50 more,
     * and a second adds the last 20, after which hasMoreData turns false.
     */
    private val PAGE_SIZE = 50 // 每页加载50张图片
    /**
     * Always a prefix of the current source list, which is why loadMoreImages can use its size as
     * the offset of the next page.
     */
    val displayedImages = mutableListOf<Uri>() // 当前显示的图片列表
    /**
     * Together with isLoadingMore this gates the scroll listener and loadMoreImages, so no new
     * page is requested while one is marked as loading or once the source is used up.
     */
    var hasMoreData = true // 是否还有更多数据
    
    // 适配器
    var adapter: ClassicImagePickerAdapter? = null

    /**
     * Parent of each coroutine this screen launches, so cancelling it in onDestroy stops both the
     * MediaStore scan and pending page loads.
     */
    private val loadJob = Job()
    /**
     * Incremented by every loadInitialImages call. loadMoreImages records it before going to the
     * IO thread and drops its result if it changed, for example when the user switched format
     * while a page was loading.
     */
    private var loadGeneration = 0

    /**
     * The layout is set before setupUI looks up views, and the permission check comes last so the
     * views exist before any load can start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_image_picker)

        setupUI()
        checkPermissions()
    }

    override fun onDestroy() {
        // Cancels the shared parent job so pending loads stop delivering results to this activity
        // once it is destroyed.
        loadJob.cancel()
        super.onDestroy()
    }

    private fun setupUI() {
        // 根据主题设置状态栏颜色和图标颜色
        val isDarkMode = ThemeUtils.isDarkMode(this)
        // Dark mode gets a near-black bar with the flags cleared to 0, so the icons draw light.
        // Light mode gets a white bar with LIGHT_STATUS_BAR, so the icons draw dark. The root
        // background uses the same two colors.
        if (isDarkMode) {
            // 深色模式：状态栏深色，图标白色
            window.statusBarColor = Color.parseColor("#181818")
            window.decorView.systemUiVisibility = 0 // 清除状态栏图标变黑的标志，图标为白色
        } else {
            // 浅色模式：状态栏浅色/白色，图标黑色
            window.statusBarColor = Color.WHITE
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // 设置根布局背景色
        val backgroundColor = if (isDarkMode) Color.parseColor("#181818") else Color.WHITE
        val rootView = findViewById<android.view.View>(R.id.root_layout)
        rootView.setBackgroundColor(backgroundColor)

        rvImages = findViewById(R.id.rv_images)
        btnBack = findViewById(R.id.btn_back)
        tvTitle = findViewById(R.id.tv_title)
        btnConfirm = findViewById(R.id.btn_confirm)
        hsvFormatFilter = findViewById(R.id.hsv_format_filter)
        llFormatButtons = findViewById(R.id.ll_format_buttons)
        llEmptyImages = findViewById(R.id.ll_empty_images)
        tvEmptyImagesText = findViewById(R.id.tv_empty_images_text)
        
        // 设置空状态提示文字颜色
        val emptyTextColor = if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF")
        tvEmptyImagesText.setTextColor(emptyTextColor)
        
        // 检查是否启用格式筛选
        enableFormatFilter = intent.getBooleanExtra("enable_format_filter", false)

        // 设置标题和按钮文字颜色
        tvTitle.setTextColor(if (isDarkMode) Color.WHITE else Color.BLACK)
        btnConfirm.setTextColor(if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF"))

        // 设置RecyclerView布局 - 九宫格
        val layoutManager = GridLayoutManager(this, 3)
        rvImages.layoutManager = layoutManager
        
        // 添加滚动监听器实现分页加载
        rvImages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                
                // Example: with 50 items loaded, first visible position 36 and 9 children on
                // screen, 36 + 9 = 45 reaches 50 - 5, so the next page is requested while five
                // items are still below.
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                
                // Checked here as well as in loadMoreImages so rapid scroll callbacks do not call
                // into it needlessly.
                if (!isLoadingMore && hasMoreData) {
                    // 滑到倒数第5个时开始加载下一页
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 5) {
                        loadMoreImages()
                    }
                }
            }
        })

        // 根据是否启用格式筛选来显示或隐藏格式筛选区域
        if (enableFormatFilter) {
            hsvFormatFilter.visibility = android.view.View.VISIBLE
            // The format buttons are built only here; when the bar is hidden, currentFormatFilter
            // stays null and imagesByFormat is never filled.
            setupFormatFilter(isDarkMode)
        } else {
            hsvFormatFilter.visibility = android.view.View.GONE
        }

        // 返回按钮
        btnBack.setOnClickListener {
            finish()
        }

        // 确定按钮
        btnConfirm.setOnClickListener {
            // Taps are ignored while nothing is selected.
            if (selectedImages.isNotEmpty()) {
                // 检查使用时间限制
                ClassicTimeChecker.checkTimeAndShowDialog(this) {
                    // 根据来源行为决定跳转Activity
                    val targetAction = intent.getStringExtra("target_action") ?: "compress"
                    // A missing or unknown target_action falls back to "compress" and opens
                    // ClassicCompressActivity. The chosen screen receives the selection as an
                    // array of URI strings under "image_uris".
                    val nextActivity = when (targetAction) {
                        "format_convert" -> ClassicFormatConvertActivity::class.java
                        "quality_compress" -> ClassicQualityCompressActivity::class.java
                        "flip_horizontal" -> ClassicImageFlipActivity::class.java
                        "remove_background" -> ClassicImageRemoveBackgroundActivity::class.java
                        "image_to_pdf" -> ClassicImageToPdfActivity::class.java
                        else -> ClassicCompressActivity::class.java // 默认是压缩
                    }
                    
                    // Inside this lambda `intent` names the new Intent, which shadows the
                    // launching intent read just above.
                    val intent = Intent(this, nextActivity)
                    val imageUris = selectedImages.map { it.toString() }.toTypedArray()
                    intent.putExtra("image_uris", imageUris)
                    startActivity(intent)
                    // Finishing takes the picker off the back stack after handing the selection
                    // on.
                    finish()
                }
            }
        }
    }

    private fun checkPermissions() {
        // At most one permission is ever requested: READ_MEDIA_IMAGES from Android 13 (TIRAMISU)
        // on, READ_EXTERNAL_STORAGE below that.
        val permissions = mutableListOf<String>()
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) 
                != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        if (permissions.isNotEmpty()) {
            // Request code 100 is matched in onRequestPermissionsResult; if the permission is
            // already held, loading starts at once.
            requestPermissions(permissions.toTypedArray(), 100)
        } else {
            loadImages()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because the request holds a single permission. A
        // denial, or an empty result array, closes the picker.
        if (requestCode == 100 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages()
        } else {
            finish()
        }
    }

    private fun loadImages() {
        // Runs on the IO dispatcher under loadJob so the cursor scan and optional header decoding
        // stay off the main thread.
        CoroutineScope(Dispatchers.IO + loadJob).launch {
            val imageUris = mutableListOf<Uri>()
            
            // 检测OPPO设备
            val isOPPO = isOPPODevice()
            // 检测荣耀设备
            val isHonor = isHonorDevice()
            
            // From Android 10 (Q) the DATA column is left out of the projection; the loaders build
            // each URI from _ID instead of reading that column.
            val projection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                arrayOf(
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE
                )
            } else {
                arrayOf(
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATA
                )
            }
            
            // Sorting newest first by DATE_ADDED puts the most recent images on the first page.
            val sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC"
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            
            // 根据设备类型使用不同的加载策略
            when {
                // OPPO is tested before Honor, so a device that matches both takes the OPPO path;
                // every loader appends into the same imageUris list.
                isOPPO -> loadImagesForOPPO(uri, projection, sortOrder, imageUris)
                isHonor -> loadImagesForHonor(uri, projection, sortOrder, imageUris)
                else -> loadImagesStandard(uri, projection, sortOrder, imageUris)
            }
            
            // 如果启用格式筛选，按格式分组图片
            if (enableFormatFilter) {
                // Groups are rebuilt from scratch. An image whose header cannot be read or whose
                // format is not recognised joins no group but stays in allImages, so it appears
                // only under the first button.
                imagesByFormat.clear()
                
                // 按格式分组图片
                imageUris.forEach { imageUri ->
                    val format = detectImageFormat(imageUri)
                    if (format != null) {
                        if (!imagesByFormat.containsKey(format)) {
                            imagesByFormat[format] = mutableListOf()
                        }
                        imagesByFormat[format]?.add(imageUri)
                    }
                }
            }
            
            // The state the grid and paging read is replaced here on the main thread.
            withContext(Dispatchers.Main) {
                allImages = imageUris
                
                // 初始化分页状态
                displayedImages.clear()
                isLoadingMore = false
                hasMoreData = imageUris.isNotEmpty()
                
                if (enableFormatFilter) {
                    // 启用格式筛选时，重置筛选条件并显示第一页（全部图片）
                    currentFormatFilter = null
                    // With a null filter, filterImagesByFormat pages through allImages, so both
                    // branches start from the same first page.
                    filterImagesByFormat()
                } else {
                    // 不启用格式筛选时，直接加载第一页分页数据
                    loadInitialImages(imageUris)
                }
            }
        }
    }
    
    /**
     * 检测是否为OPPO设备
     */
    private fun isOPPODevice(): Boolean {
        // Each Build field is lowercased before the substring tests, and a single match in any of
        // them returns true.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        val model = Build.MODEL.lowercase()
        val product = Build.PRODUCT.lowercase()
        
        return manufacturer.contains("oppo") ||
               brand.contains("oppo") ||
               model.contains("oppo") ||
               model.contains("find") ||
               model.contains("reno") ||
               model.contains("a") ||
               product.contains("oppo")
    }
    
    /**
     * 检测是否为荣耀设备
     */
    private fun isHonorDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        val model = Build.MODEL.lowercase()
        val product = Build.PRODUCT.lowercase()
        
        // A match on any one of the listed substrings in manufacturer, brand, model or product
        // marks the device; the result only chooses which loader runs.
        val isHonor = manufacturer.contains("honor") ||
                     brand.contains("honor") ||
                     model.contains("honor") ||
                     model.contains("x50") ||
                     model.contains("play") ||
                     model.contains("magic") ||
                     product.contains("honor") ||
                     product.contains("x50")
        
        return isHonor
    }
    
    /**
     * OPPO设备专用图片加载策略
     */
    private fun loadImagesForOPPO(uri: Uri, projection: Array<String>, sortOrder: String, imageUris: MutableList<Uri>) {
        // Unlike the other two loaders, this one keeps rows whose SIZE is zero or negative; the
        // MIME check alone decides.
        try {
            // 不带selection条件查询
            val selection = null
            val selectionArgs = null
            
            // If query returns null, nothing is added and no fallback runs; use closes the cursor
            // even when a read throws.
            contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val mimeType = cursor.getString(mimeTypeColumn)
                    val name = cursor.getString(nameColumn)
                    val size = cursor.getLong(sizeColumn)
                    
                    // 不限制size > 0
                    if (mimeType != null && 
                        (mimeType.lowercase() in setOf("image/png", "image/jpeg", "image/webp", "image/jpg"))) {
                        
                        // The content URI is EXTERNAL_CONTENT_URI with the row's _ID appended as
                        // its last path segment.
                        val imageUri = Uri.withAppendedPath(uri, id.toString())
                        imageUris.add(imageUri)
                    }
                }
            }
        } catch (e: Exception) {
            // 如果OPPO特殊策略失败，回退到标准策略
            loadImagesStandard(uri, projection, sortOrder, imageUris)
        }
    }
    
    /**
     * 荣耀设备专用图片加载策略
     */
    private fun loadImagesForHonor(uri: Uri, projection: Array<String>, sortOrder: String, imageUris: MutableList<Uri>) {
        // Runs the same query as the OPPO loader but requires SIZE > 0; any exception hands the
        // same list to loadImagesStandard.
        try {
            // 不带selection条件查询
            val selection = null
            val selectionArgs = null
            
            contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val mimeType = cursor.getString(mimeTypeColumn)
                    val name = cursor.getString(nameColumn)
                    val size = cursor.getLong(sizeColumn)
                    
                    if (mimeType != null && 
                        (mimeType.lowercase() in setOf("image/png", "image/jpeg", "image/webp", "image/jpg")) &&
                        size > 0) { // 荣耀需要size > 0的限制
                        
                        val imageUri = Uri.withAppendedPath(uri, id.toString())
                        imageUris.add(imageUri)
                    }
                }
            }
        } catch (e: Exception) {
            // 如果荣耀特殊策略失败，回退到标准策略
            loadImagesStandard(uri, projection, sortOrder, imageUris)
        }
    }
    
    /**
     * 标准图片加载策略
     */
    private fun loadImagesStandard(uri: Uri, projection: Array<String>, sortOrder: String, imageUris: MutableList<Uri>) {
        // The MIME type is lowercased and checked against a fixed set, and a row also needs a
        // positive SIZE to be kept; this loader has no try/catch of its own.
        contentResolver.query(uri, projection, null, null, sortOrder)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val mimeType = cursor.getString(mimeTypeColumn)
                val name = cursor.getString(nameColumn)
                val size = cursor.getLong(sizeColumn)
                
                if (mimeType != null && 
                    (mimeType.lowercase() in setOf("image/png", "image/jpeg", "image/webp", "image/jpg")) &&
                    size > 0) {
                    
                    val imageUri = Uri.withAppendedPath(uri, id.toString())
                    imageUris.add(imageUri)
                }
            }
        }
    }
    
    private fun updateConfirmButton() {
        // Shows the count in brackets, e.g. three picks give "确定(3)", and disables the button
        // while nothing is selected.
        btnConfirm.text = if (selectedImages.isEmpty()) {
            "确定"
        } else {
            "确定(${selectedImages.size})"
        }
        btnConfirm.isEnabled = selectedImages.isNotEmpty()
    }
    
    /**
     * 设置格式筛选
     */
    private fun setupFormatFilter(isDarkMode: Boolean) {
        // 创建格式按钮
        llFormatButtons.removeAllViews()
        // Buttons are added in supportedFormats order, so a child's index in llFormatButtons
        // equals its format's index in that list. The click handler relies on this when it
        // recolors.
        supportedFormats.forEach { format ->
            val button = Button(this).apply {
                text = format
                textSize = 14f
                setPadding(32, 16, 32, 16)
                // Highlights the button whose mapped value (null for the first entry) equals
                // currentFormatFilter; at startup that is the first button.
                setTextColor(if ((if (format == "全部") null else format) == currentFormatFilter) {
                    if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF")
                } else {
                    Color.parseColor("#808080")
                })
                background = android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT)
                
                setOnClickListener {
                    // 更新当前筛选条件
                    currentFormatFilter = if (format == "全部") null else format
                    
                    // 重新筛选图片
                    filterImagesByFormat()
                    
                    // 更新按钮样式
                    for (i in 0 until llFormatButtons.childCount) {
                        // Recolors every child, highlighting only the one at the clicked format's
                        // index and greying the rest.
                        val btn = llFormatButtons.getChildAt(i) as? Button
                        btn?.setTextColor(if (i == supportedFormats.indexOf(format)) {
                            if (isDarkMode) Color.WHITE else Color.parseColor("#0A36FF")
                        } else {
                            Color.parseColor("#808080")
                        })
                    }
                }
            }
            llFormatButtons.addView(button)
        }
    }
    
    /**
     * 检测图片格式
     */
    private fun detectImageFormat(uri: Uri): String? {
        try {
            val inputStream = contentResolver.openInputStream(uri)
            // inJustDecodeBounds makes BitmapFactory read only the header and fill outMimeType
            // without allocating pixels, which keeps grouping a large gallery affordable.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream?.close()
            
            // Both "image/jpeg" and "image/jpg" map to JPG. Other types and read failures give
            // null, which leaves the image out of every group.
            return when (options.outMimeType) {
                "image/jpeg" -> "JPG"
                "image/png" -> "PNG"
                "image/webp" -> "WEBP"
                "image/jpg" -> "JPG"
                else -> null
            }
        } catch (e: Exception) {
            return null
        }
    }
    
    /**
     * 重置分页状态并显示传入图片列表的第一页
     */
    fun loadInitialImages(allImagesList: List<Uri>) {
        // Incrementing loadGeneration here invalidates any loadMoreImages result still pending for
        // the previous list.
        displayedImages.clear()
        isLoadingMore = false
        loadGeneration++
        hasMoreData = allImagesList.size > PAGE_SIZE
        
        // 加载第一页数据
        val startIndex = 0
        // Example: a list of 30 gives endIndex 30 and hasMoreData false. An empty list gives an
        // empty page, which updateAdapter shows as the empty state.
        val endIndex = minOf(PAGE_SIZE, allImagesList.size)
        val firstPageImages = allImagesList.subList(startIndex, endIndex)
        
        displayedImages.addAll(firstPageImages)
        // A fresh adapter is built on every reset, whereas loadMoreImages only notifies the
        // current one about appended rows.
        updateAdapter()
    }
    
    /**
     * 加载更多图片
     */
    fun loadMoreImages() {
        // Repeats the scroll listener's guard so that a direct caller cannot start a second load
        // or run past the end.
        if (isLoadingMore || !hasMoreData) return
        
        isLoadingMore = true
        // Captured before leaving the main thread. Both withContext blocks compare it with
        // loadGeneration and return without touching state if a reset happened in the meantime.
        val generation = loadGeneration
        
        CoroutineScope(Dispatchers.IO + loadJob).launch {
            val currentSize = displayedImages.size
            val sourceList = getCurrentSourceList()
            
            if (currentSize >= sourceList.size) {
                // 没有更多数据了
                withContext(Dispatchers.Main) {
                    if (generation != loadGeneration) return@withContext
                    hasMoreData = false
                    isLoadingMore = false
                }
                return@launch
            }
            
            // 加载下一页数据
            val nextPageImages = sourceList.drop(currentSize).take(PAGE_SIZE)
            
            withContext(Dispatchers.Main) {
                if (generation != loadGeneration) return@withContext
                if (nextPageImages.isNotEmpty()) {
                    val startPosition = displayedImages.size
                    displayedImages.addAll(nextPageImages)
                    // Only the appended range is announced to the current adapter, so rows already
                    // on screen keep their place.
                    adapter?.notifyItemRangeInserted(startPosition, nextPageImages.size)
                }
                
                // Stays true only while the source still holds items beyond those displayed; for
                // the 120-image example it turns false once 120 are shown.
                hasMoreData = displayedImages.size < sourceList.size
                isLoadingMore = false
            }
        }
    }
    
    /**
     * 获取当前格式筛选条件下的图片列表
     */
    private fun getCurrentSourceList(): List<Uri> {
        // Must pick the same list that filterImagesByFormat passed to loadInitialImages; otherwise
        // the offset taken from displayedImages.size would index into a different list. A format
        // with no group yields an empty list instead of all images.
        return if (enableFormatFilter) {
            currentFormatFilter?.let { format ->
                imagesByFormat[format] ?: emptyList()
            } ?: allImages
        } else {
            allImages
        }
    }
    
    /**
     * 根据格式筛选图片
     */
    fun filterImagesByFormat() {
        // A chosen format with no matching images yields an empty list, not allImages, so the grid
        // switches to the empty-state view.
        val filteredImages = currentFormatFilter?.let { format ->
            imagesByFormat[format] ?: emptyList()
        } ?: allImages
        
        // 重置分页状态并加载第一页
        displayedImages.clear()
        isLoadingMore = false
        hasMoreData = filteredImages.isNotEmpty()
        loadInitialImages(filteredImages)
    }

    private fun updateAdapter() {
        // The adapter gets the displayed and selected lists plus two callbacks. Toggling a cell
        // adds or removes its Uri and then refreshes the confirm button.
        adapter = ClassicImagePickerAdapter(
            displayedImages,
            selectedImages,
            onImageToggle = { uri, isSelected ->
                if (isSelected) {
                    // The contains check keeps a Uri from being added twice when a cell reports
                    // selected more than once.
                    if (!selectedImages.contains(uri)) {
                        selectedImages.add(uri)
                    }
                } else {
                    selectedImages.remove(uri)
                }
                updateConfirmButton()
            },
            onImagePreview = { uri ->
                // 点击图片预览
                showImagePreviewDialog(uri)
            }
        )
        rvImages.adapter = adapter
        
        // 显示/隐藏空状态提示
        if (displayedImages.isEmpty()) {
            llEmptyImages.visibility = android.view.View.VISIBLE
            rvImages.visibility = android.view.View.GONE
        } else {
            llEmptyImages.visibility = android.view.View.GONE
            rvImages.visibility = android.view.View.VISIBLE
        }
    }

    private fun showImagePreviewDialog(uri: Uri) {
        // Shows the image in a full-screen black dialog holding one fit-centered ImageView. Glide
        // loads the Uri tied to this activity's lifecycle, and tapping the image dismisses the
        // dialog.
        val dialog = android.app.Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        
        // 创建ImageView用于显示图片
        val imageView = android.widget.ImageView(this).apply {
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.BLACK)
        }
        
        dialog.setContentView(imageView)
        
        // 使用Glide加载图片
        com.bumptech.glide.Glide.with(this)
            .load(uri)
            .into(imageView)
        
        // 点击图片关闭弹窗
        imageView.setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.show()
    }
}
