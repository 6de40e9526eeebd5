/*
 * Shows a bottom sheet grid of device images read from the media store, with a leading add tile
 * that opens the system picker, a name search box, and a long-press full-screen preview where one
 * or several images can be chosen. onCreateView builds the grid adapter and checks the media read
 * permission. It then loads rows synchronously through one of three loaders, each of which fills
 * allImages and hands the list to the adapter. The search watcher and the gallery-return path both
 * rebuild the adapter's list from allImages. A tap on a grid image, or a confirm in the preview,
 * delivers through the constructor callbacks before closing the sheet, and the multi-select path
 * also posts a fragment result.
 */
package com.example.myapplication

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Locale

/**
 * The constructor callbacks are held as plain properties, so they live only as long as this
 * instance. maxSelection and filterPdf are passed into the adapter, and the preview also reads
 * maxSelection back through its fragment reference; a maxSelection of exactly 1 switches the
 * preview to single-select.
 */
class ImagePickerBottomSheet(
    private val onImageSelected: (Uri) -> Unit = {},
    private val onImagesSelected: ((List<Uri>) -> Unit)? = null,
    val maxSelection: Int = 3,
    val filterPdf: Boolean = false // 为 true 时只保留扩展名为图片且非 PDF 的文件
) : BottomSheetDialogFragment() {

    // Assigned in onCreateView before the permission check, so onStart can read its count even
    // when the sheet is closing for lack of permission.
    private lateinit var adapter: ImageAdapter
    // The unfiltered source list: search filters from it and gallery picks are prepended to it,
    // while the adapter holds whatever subset is currently shown.
    private var allImages: List<ImageItem> = emptyList() // 保存所有图片

    // The dark style is used only when the app-wide default night mode is explicitly
    // MODE_NIGHT_YES; follow-system or unset modes get the light style. The same test picks the
    // placeholder, add-tile and preview colours further down.
    override fun getTheme(): Int {
        return if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            R.style.CustomBottomSheetDialog_Dark
        } else {
            R.style.CustomBottomSheetDialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (rotation, process restore): the caller's callback stayed with the
        // old screen, so the sheet closes rather than take a pick that goes nowhere.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Passing theme makes the dialog use the style chosen by getTheme.
        val dlg = BottomSheetDialog(requireContext(), theme)
        // A transparent window background leaves only the layout's own card background visible.
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dlg
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.image_picker_bottom_sheet, container, false)
        val rv = view.findViewById<RecyclerView>(R.id.rv_images)
        val etSearch = view.findViewById<EditText>(R.id.et_search)
        val btnClose = view.findViewById<ImageButton>(R.id.btn_close)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvEmpty = view.findViewById<TextView>(R.id.tv_empty)

        tvTitle.setText(R.string.image_picker_all_images)
        // Three columns; every cell is later squared by setting its height equal to its measured
        // width.
        rv.layoutManager = GridLayoutManager(context, 3)

        // A single tap on a grid image goes straight to onImageSelected and closes the sheet;
        // choosing several images happens only in the long-press preview.
        adapter = ImageAdapter(emptyList(), onClick = { uri ->
            onImageSelected(uri)
            dismiss()
        }, fragment = this, maxSelection = maxSelection, filterPdf = filterPdf)

        rv.adapter = adapter
        btnClose.setOnClickListener { dismiss() }

        // 检查媒体图片权限
        val hasMediaPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and above check READ_MEDIA_IMAGES, older levels check READ_EXTERNAL_STORAGE;
            // this only checks and never requests the permission.
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
        if (!hasMediaPermission) {
            ToastUtils.showTextOnlyToast(requireContext(), "未获得相册权限，无法加载图片")
            dismiss()
            // Returning the view still lets the fragment finish creating, but the search listener
            // and loading are skipped, so allImages stays empty.
            return view
        }

        val cardView = view.findViewById<CardView>(R.id.card_view)
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Null text and whitespace-only text both count as no keyword and restore the full
                // list.
                val keyword = s?.toString()?.trim() ?: ""
                if (keyword.isEmpty()) {
                    adapter.updateData(allImages)
                } else {
                    // Case-insensitive substring match on the display name only, e.g. the keyword
                    // "ig" matches "IMG_01.jpg".
                    val filtered = allImages.filter { it.displayName.contains(keyword, ignoreCase = true) }
                    adapter.updateData(filtered)
                }
                // itemCount includes the add tile, so a value of 1 means no image matched.
                tvEmpty.visibility = if (adapter.itemCount <= 1) View.VISIBLE else View.GONE
                // 无数据时将弹窗高度设为屏幕的80%
                if (adapter.itemCount <= 1) {
                    // 80% of screen height, e.g. a 2400 px screen gives a 1920 px minimum, so the
                    // sheet stays tall around the empty message.
                    cardView.minimumHeight = (resources.displayMetrics.heightPixels * 0.8).toInt()
                } else {
                    cardView.minimumHeight = 0
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // 加载图片
        loadImages { images ->
            adapter.updateData(images)
            // The loaders call back synchronously, so this runs before onCreateView returns.
            tvEmpty.visibility = if (images.isEmpty()) View.VISIBLE else View.GONE
            // 无数据时将弹窗高度设为屏幕的80%
            if (images.isEmpty()) {
                cardView.minimumHeight = (resources.displayMetrics.heightPixels * 0.8).toInt()
            } else {
                cardView.minimumHeight = 0
            }
        }

        return view
    }

    // Runs after onCreateView, and because loading is synchronous the adapter count is already
    // final here.
    override fun onStart() {
        super.onStart()
        // 无数据时强制弹窗大高度
        val dialog = dialog as? BottomSheetDialog ?: return
        // design_bottom_sheet is the Material container inside BottomSheetDialog; resizing it, not
        // the card, sets the sheet's actual height.
        val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        bottomSheet?.let { sheet ->
            if (adapter.itemCount <= 1) {
                val height = (resources.displayMetrics.heightPixels * 0.8).toInt()
                val params = sheet.layoutParams
                params.height = height
                sheet.layoutParams = params
                sheet.requestLayout()
            } else {
                val params = sheet.layoutParams
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                sheet.layoutParams = params
                sheet.requestLayout()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1001 matches the request code used by the add tile, which calls startActivityForResult
        // on this fragment so the result arrives here. Cancelled picks and results without a data
        // URI are ignored.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri ->
                // 处理从系统相册返回的图片
                addImageFromSystemGallery(uri)
            }
        }
    }

    // Prepends one image returned by the system picker after reading its display name; it is not
    // run through the loaders' MIME, size or extension checks.
    private fun addImageFromSystemGallery(uri: Uri) {
        try {
            // 验证URI并获取图片信息
            requireContext().contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when the provider lacks DISPLAY_NAME; that case
                    // and a null name both fall back to the same placeholder text.
                    val nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
                    val displayName = if (nameIndex >= 0) {
                        cursor.getString(nameIndex) ?: "未知图片"
                    } else {
                        "未知图片"
                    }

                    // 添加到图片列表顶部
                    val newImage = ImageItem(uri, displayName)
                    // Prepending puts the picked image first, ahead of the newest-first query
                    // order; a URI already in the list is added again, not merged.
                    val updatedList = mutableListOf(newImage).apply {
                        addAll(allImages)
                    }
                    // allImages is updated as well so a later search still finds the picked image.
                    allImages = updatedList

                    // 更新适配器
                    adapter.updateData(updatedList)

                    ToastUtils.showTextOnlyToast(requireContext(), "已添加图片到选择器")
                }
            }
        } catch (e: Exception) {
            // Any exception from the query or cursor ends in this toast, and both lists stay
            // unchanged.
            ToastUtils.showTextOnlyToast(requireContext(), "添加图片失败")
        }
    }

    // Builds the projection and sort order, then hands them to exactly one loader chosen by the
    // two device checks, with the first check taking precedence when both match. Every loader
    // fills the given list, stores it in allImages and calls callback on the calling thread.
    private fun loadImages(callback: (List<ImageItem>) -> Unit) {
        val images = mutableListOf<ImageItem>()

        // 检测设备类型
        val isOPPODevice = isOPPODevice()
        val isHonorDevice = isHonorDevice()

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
                MediaStore.Images.Media.DATA // 兼容旧版本
            )
        }

        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Newest added first. No selection clause is passed, so every row is read and all
        // filtering happens in code.
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

        // 根据设备类型使用不同的查询策略
        if (isOPPODevice) {
            loadImagesForOPPO(collection, projection, sortOrder, images, callback)
        } else if (isHonorDevice) {
            loadImagesForHonor(collection, projection, sortOrder, images, callback)
        } else {
            loadImagesStandard(collection, projection, sortOrder, images, callback)
        }
    }

    // 检测是否为OPPO设备
    private fun isOPPODevice(): Boolean {
        // Substring tests on the lowercased manufacturer, brand, model and product strings; any
        // single hit returns true.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        return manufacturer.contains("oppo") || brand.contains("oppo") ||
                Build.MODEL.lowercase().contains("oppo") || Build.MODEL.lowercase().contains("find") ||
                Build.MODEL.lowercase().contains("reno") || Build.MODEL.lowercase().contains("a") ||
                Build.PRODUCT.lowercase().contains("oppo")
    }
    
    // 检测是否为HONOR设备
    private fun isHonorDevice(): Boolean {
        // Uses the same substring scheme with its own terms, and only matters when the previous
        // check returned false.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        return manufacturer.contains("honor") || brand.contains("honor") ||
                Build.MODEL.lowercase().contains("honor") || Build.MODEL.lowercase().contains("x50") ||
                Build.MODEL.lowercase().contains("play") || Build.MODEL.lowercase().contains("magic") ||
                Build.PRODUCT.lowercase().contains("honor") || Build.PRODUCT.lowercase().contains("x50")
    }

    // OPPO 设备专用的图片加载方法
    private fun loadImagesForOPPO(
        collection: Uri,
        projection: Array<String>,
        sortOrder: String,
        images: MutableList<ImageItem>,
        callback: (List<ImageItem>) -> Unit
    ) {
        // Same query and filter as the standard loader, except that rows whose size is zero are
        // kept.
        try {
            val cursor: Cursor? = requireContext().contentResolver.query(
                collection, projection, null, null, sortOrder
            )

            // Exact lowercased MIME match, so image/gif and image/bmp rows fail here even though
            // their extensions pass the name test below.
            val imageTypes = setOf("image/png", "image/jpeg", "image/webp", "image/jpg")

            // A null cursor skips the loop and yields an empty list, which still goes through the
            // callback.
            cursor?.use {
                // getColumnIndexOrThrow throws if a column is missing, which lands in the catch
                // and triggers the fallback.
                val idColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val typeColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
                val nameColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val sizeColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)

                while (it.moveToNext()) {
                    val id = it.getLong(idColumn)
                    val mimeType = it.getString(typeColumn)
                    // Null names become empty, so when filterPdf is on such rows fail the
                    // extension test and are dropped.
                    val displayName = it.getString(nameColumn) ?: ""
                    val size = it.getLong(sizeColumn)

                    // OPPO设备不要求 size > 0
                    val isImageType = mimeType != null && imageTypes.contains(mimeType.lowercase(Locale.ROOT))
                    // With filterPdf on, both the MIME type and the extension must pass. For
                    // example, "a.png" as image/png is kept, "scan.pdf" as image/jpeg is dropped,
                    // and "b.gif" as image/gif is dropped by the MIME set.
                    val canImport = if (filterPdf) {
                        isImageType && displayName.lowercase().let { name ->
                            (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || 
                             name.endsWith(".webp") || name.endsWith(".gif") || name.endsWith(".bmp"))
                        } && !displayName.lowercase(Locale.ROOT).endsWith(".pdf")
                    } else {
                        isImageType
                    }

                    if (canImport) {
                        // The content URI is the collection URI with the row id appended.
                        val contentUri: Uri = Uri.withAppendedPath(collection, id.toString())
                        images.add(ImageItem(contentUri, displayName))
                    }
                }
            }
        } catch (e: Exception) {
            // 如果OPPO特殊方法失败，回退到标准方法
            images.clear()
            // Rows gathered before the failure are cleared so the standard loader starts from an
            // empty list, and return skips a second callback here.
            loadImagesStandard(collection, projection, sortOrder, images, callback)
            return
        }

        // allImages and the callback receive the same list instance.
        allImages = images
        callback(images)
    }

    // HONOR 设备专用的图片加载方法
    private fun loadImagesForHonor(
        collection: Uri,
        projection: Array<String>,
        sortOrder: String,
        images: MutableList<ImageItem>,
        callback: (List<ImageItem>) -> Unit
    ) {
        // Same as the previous device-specific loader, except that rows with a size of 0 or less
        // are dropped, as in the standard loader.
        try {
            // HONOR设备使用标准查询
            val cursor: Cursor? = requireContext().contentResolver.query(
                collection, projection, null, null, sortOrder
            )

            val imageTypes = setOf("image/png", "image/jpeg", "image/webp", "image/jpg")

            cursor?.use {
                val idColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val typeColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
                val nameColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val sizeColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)

                while (it.moveToNext()) {
                    val id = it.getLong(idColumn)
                    val mimeType = it.getString(typeColumn)
                    val displayName = it.getString(nameColumn) ?: ""
                    val size = it.getLong(sizeColumn)

                    // 过滤条件：只显示图片但不是PDF的文件
                    val isImageType = mimeType != null && imageTypes.contains(mimeType.lowercase(Locale.ROOT))
                    val canImport = if (filterPdf) {
                        isImageType && displayName.lowercase().let { name ->
                            (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || 
                             name.endsWith(".webp") || name.endsWith(".gif") || name.endsWith(".bmp"))
                        } && !displayName.lowercase(Locale.ROOT).endsWith(".pdf")
                    } else {
                        isImageType
                    }
                    if (canImport && size > 0) {
                        val contentUri: Uri = Uri.withAppendedPath(collection, id.toString())
                        images.add(ImageItem(contentUri, displayName))
                    }
                }
            }
        } catch (e: Exception) {
            // 如果HONOR特殊方法失败，回退到标准方法
            images.clear()
            // Same fallback as above: partial rows are cleared and the standard loader delivers
            // the result instead.
            loadImagesStandard(collection, projection, sortOrder, images, callback)
            return
        }

        allImages = images
        callback(images)
    }

    // 标准设备的图片加载方法
    private fun loadImagesStandard(
        collection: Uri,
        projection: Array<String>,
        sortOrder: String,
        images: MutableList<ImageItem>,
        callback: (List<ImageItem>) -> Unit
    ) {
        // This loader has no try block, so a failed query or missing column throws to its caller,
        // including when it is reached as a fallback.
        val cursor: Cursor? = requireContext().contentResolver.query(
            collection, projection, null, null, sortOrder
        )
        val imageTypes = setOf("image/png", "image/jpeg", "image/webp", "image/jpg")
        cursor?.use {
            val idColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val typeColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
            val nameColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val sizeColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)

            while (it.moveToNext()) {
                val id = it.getLong(idColumn)
                val mimeType = it.getString(typeColumn)
                val displayName = it.getString(nameColumn) ?: ""
                val size = it.getLong(sizeColumn)

                // 过滤条件：只显示图片但不是PDF的文件
                val isImageType = mimeType != null && imageTypes.contains(mimeType.lowercase(Locale.ROOT))
                val canImport = if (filterPdf) {
                    isImageType && displayName.lowercase().let { name ->
                        (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || 
                         name.endsWith(".webp") || name.endsWith(".gif") || name.endsWith(".bmp"))
                    } && !displayName.lowercase(Locale.ROOT).endsWith(".pdf")
                } else {
                    isImageType
                }
                // For example, a 0-byte image/png row is skipped here, although the first
                // device-specific loader would keep it.
                if (canImport && size > 0) {
                    val contentUri: Uri = Uri.withAppendedPath(collection, id.toString())
                    images.add(ImageItem(contentUri, displayName))
                }
            }
        }

        allImages = images
        callback(images)
    }

    /**
     * 图片适配器，用于显示正方形封面图片。
     */
    class ImageAdapter(
        private var data: List<ImageItem>,
        private val onClick: (Uri) -> Unit,
        private val fragment: ImagePickerBottomSheet,
        private val maxSelection: Int = 3,
        private val filterPdf: Boolean = false // 为 true 时限定系统相册可选的图片类型
    ) : RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {
        /**
         * Position 0 is always the add tile, and every other position maps to data[position - 1].
         */
        companion object {
            private const val VIEW_TYPE_ADD_BUTTON = 0
            private const val VIEW_TYPE_IMAGE = 1
        }

        /**
         * Replaces the reference rather than copying it and redraws the whole grid; the list
         * passed in may be allImages itself.
         */
        fun updateData(newData: List<ImageItem>) {
            data = newData
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            return if (viewType == VIEW_TYPE_ADD_BUTTON) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_add_image_button, parent, false)
                ImageViewHolder(view, isAddButton = true)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_image_grid, parent, false)
                ImageViewHolder(view, isAddButton = false)
            }
        }

        /**
         * Never 0: with no images the grid still shows the add tile, which is why callers test
         * itemCount <= 1 for emptiness.
         */
        override fun getItemCount() = data.size + 1 // +1 for add button

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            if (position == 0) {
                // 绑定加号按钮
                bindAddButton(holder)
            } else {
                // 绑定图片
                val imageItem = data[position - 1] // 减去加号按钮的位置
                // For example, adapter position 4 shows data[3].
                bindImage(holder, imageItem)
            }
        }

        /**
         * Views are looked up on every bind, so the add-tile layout must contain
         * add_button_container and add_icon.
         */
        private fun bindAddButton(holder: ImageViewHolder) {
            val container = holder.itemView.findViewById<View>(R.id.add_button_container)
            val text = holder.itemView.findViewById<TextView>(R.id.add_icon)
            
            // 根据主题设置背景和文字颜色
            if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                container.setBackgroundResource(R.drawable.add_button_dark)
                text.setTextColor(Color.WHITE)
            } else {
                container.setBackgroundResource(R.drawable.add_button_light)
                text.setTextColor(Color.parseColor("#0A36FF"))
            }
            // Posted so it runs after layout, when the width is known; a width of 0 leaves the
            // height unchanged.
            container.post {
                val width = container.width
                if (width > 0) {
                    val params = container.layoutParams
                    params.height = width
                    container.layoutParams = params
                }
            }
            container.setOnClickListener {
                // 启动系统相册选择图片
                val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                
                if (filterPdf) {
                    galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                    // With filterPdf on, the picker is also given a MIME allow-list through
                    // EXTRA_MIME_TYPES.
                    galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/jpg", "image/png", "image/webp", "image/gif", "image/bmp"))
                } else {
                    galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                }
                
                // 启动相册
                fragment.startActivityForResult(galleryIntent, 1001)
            }
        }

        /**
         * Binds one grid cell as a square rounded image with hidden selection widgets, where a tap
         * picks the image and a long press opens the preview.
         */
        private fun bindImage(holder: ImageViewHolder, item: ImageItem) {
            val uri = item.uri
            // Add-tile holders have no imageView, so binding returns early for them.
            val imageView = holder.imageView ?: return
            val checkBox = holder.checkBox
            
            // ====== 强制设置 ImageView 的布局参数和裁剪 ======
            imageView.post {
                // Posted measurement as in the add tile: the height is set to the width to square
                // the cell, and the outline is set again once the size is known.
                val width = imageView.width
                if (width > 0) {
                    val params = imageView.layoutParams
                    params.height = width
                    imageView.layoutParams = params
                    // A 16 dp corner radius, e.g. a density of 3.0 gives 48 px.
                    val cornerRadius = imageView.context.resources.displayMetrics.density * 16f
                    imageView.outlineProvider = object : android.view.ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: android.graphics.Outline) {
                            outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
                        }
                    }
                    imageView.clipToOutline = true
                }
            }

            // 根据主题设置正确的占位符图片
            val placeholderRes = if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                R.drawable.image_placeholder_dark
            } else {
                R.drawable.image_placeholder_light
            }

            // The same 16 dp outline is applied right away so the first frame is already clipped;
            // the outline reads the view's current size each time it is computed.
            val radius = (16 * imageView.context.resources.displayMetrics.density)
            // 圆角裁剪
            imageView.outlineProvider = object : android.view.ViewOutlineProvider() {
                override fun getOutline(view: View, outline: android.graphics.Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            imageView.clipToOutline = true
            // The placeholder chosen by night mode also serves as the error image, and override
            // passes the view's current pixel width and height.
            Glide.with(imageView)
                .load(uri)
                .centerCrop()
                .dontTransform()
                .override(imageView.width, imageView.height) // 关键：直接传像素
                .placeholder(placeholderRes)
                .error(placeholderRes)
                .into(imageView)

            // 预览模式下隐藏复选框和选中标记
            val selectedMark = holder.selectedMark
            // Grid cells never show selection state; choosing happens by tap or in the preview.
            checkBox?.visibility = View.GONE
            selectedMark?.visibility = View.GONE

            // 点击选择图片，长按查看大图
            imageView.setOnClickListener { onClick(uri) }
            // Opens a full-screen pager over the adapter's current list, which is the
            // search-filtered list when a search is active. Returning false leaves the long press
            // unconsumed.
            imageView.setOnLongClickListener { view ->
                try {
                    val context = imageView.context
                    val dialogView = LayoutInflater.from(context)
                        .inflate(R.layout.dialog_image_preview_pager, null)
                    val viewPager = dialogView.findViewById<ViewPager2>(R.id.view_pager)
                    val tvInfo = dialogView.findViewById<TextView>(R.id.tv_info)
                    val tvSelectedCount = dialogView.findViewById<TextView>(R.id.tv_selected_count)
                    val btnSelect = dialogView.findViewById<Button>(R.id.btn_select)
                    val checkboxSelect = dialogView.findViewById<CheckBox>(R.id.checkbox_select)
                    val progressContainer = dialogView.findViewById<android.widget.FrameLayout>(R.id.progress_container)

                    // 安全检查：确保所有必要的视图都已找到
                    if (viewPager == null || tvInfo == null || tvSelectedCount == null || 
                        btnSelect == null || checkboxSelect == null) {
                        // If any of these five views is missing, the preview aborts before a
                        // dialog is built; progressContainer is optional.
                        Log.e("ImagePickerBottomSheet", "Some required views are null in full-screen preview")
                        return@setOnLongClickListener false
                    }

                    // 隐藏进度容器
                    progressContainer?.visibility = View.GONE

                    // 设置主题相关的样式
                    val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                    // The light theme removes text shadows and uses blue button text, while the
                    // dark theme shadows the two labels for contrast over images.
                    if (!isDarkMode) {
                        // 浅色主题：蓝色按钮，无发光效果
                        tvInfo.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                        tvSelectedCount.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                        btnSelect.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                        btnSelect.setTextColor(Color.parseColor("#0A36FF"))
                    } else {
                        // 深色主题：文字加黑色阴影，按钮文字为黑色
                        tvInfo.setShadowLayer(4f, 0f, 0f, Color.BLACK)
                        tvSelectedCount.setShadowLayer(4f, 0f, 0f, Color.BLACK)
                        btnSelect.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                        btnSelect.setTextColor(Color.BLACK)
                    }
                    
                    // 确保按钮文本正确设置
                    btnSelect.text = context.getString(R.string.select)

                    // Uses a full-screen black theme, and the window layout is forced to match the
                    // parent on both axes.
                    val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                    dialog.setContentView(dialogView)
                    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                    // 确保图片列表不为空
                    val imageList = data
                    // This is checked after the dialog is built, and a dialog abandoned here is
                    // never shown.
                    if (imageList.isEmpty()) {
                        Log.e("ImagePickerBottomSheet", "No items to display in full-screen preview")
                        return@setOnLongClickListener false
                    }

                    // 确保起始索引有效，减1因为数据位置比适配器位置少1
                    val adapterPosition = holder.adapterPosition
                    // adapterPosition is -1 when the holder has no position, and that case starts
                    // at page 0. Otherwise, e.g. position 5 gives page 4, clamped to the list
                    // range.
                    val startIndex = when {
                        adapterPosition < 0 -> 0
                        else -> (adapterPosition - 1).coerceIn(0, imageList.size - 1)
                    }
                    // Multi-select state, held as page indexes into imageList. Kotlin's
                    // mutableSetOf keeps insertion order, so results later come out in tap order.
                    val selectedIndexes = mutableSetOf<Int>()
                    val isSingleSelect = fragment.maxSelection == 1
                    // -1 means nothing is chosen yet; this value is captured and changed by the
                    // listeners below.
                    var selectedIndex = -1 // 单选模式下记录选中的索引

                    // 单选模式下显示选择控件
                    if (isSingleSelect) {
                        // In single-select mode the controls are forced visible; in multi-select
                        // mode their visibility is left as the layout defines it.
                        checkboxSelect.visibility = View.VISIBLE
                        btnSelect.visibility = View.VISIBLE
                        tvSelectedCount.visibility = View.VISIBLE
                        tvSelectedCount.text = if (selectedIndex >= 0) "1/1" else "0/1"
                    }

                    // 显示文件名和文件大小
                    fun updateInfo(items: List<ImageItem>, context: Context, tvInfo: TextView, position: Int) {
                        // Queries the provider for SIZE each time a page is shown, on the calling
                        // thread.
                        val current = items[position]
                        val name = current.displayName
                        var size = 0L
                        // A missing SIZE column or an empty cursor leaves size at 0, which shows
                        // as "0KB".
                        context.contentResolver.query(current.uri, null, null, null, null)?.use { c ->
                            if (c.moveToFirst()) {
                                val sizeIndex = c.getColumnIndex(MediaStore.Images.Media.SIZE)
                                if (sizeIndex >= 0) {
                                    size = c.getLong(sizeIndex)
                                }
                            }
                        }
                        // Sizes above 1 MiB show one decimal, e.g. 1,572,864 bytes gives "1.5MB".
                        // Smaller sizes show whole KiB rounded down, e.g. 500,000 gives "488KB",
                        // and exactly 1,048,576 gives "1024KB".
                        val sizeText = if (size > 1024 * 1024) {
                            String.format("%.1fMB", size / 1024f / 1024f)
                        } else {
                            String.format("%dKB", size / 1024)
                        }
                        tvInfo.text = "$name  $sizeText"
                    }

                    // The tick is derived from the selection state each time and is never stored
                    // per page.
                    fun updateCheckbox(isSingle: Boolean, box: CheckBox, selected: Int, selectedSet: Set<Int>, position: Int) {
                        if (isSingle) {
                            box.isChecked = selected == position
                        } else {
                            box.isChecked = selectedSet.contains(position)
                        }
                    }

                    fun updateSelectedCount(isSingle: Boolean, countView: TextView, selected: Int, selectedSet: Set<Int>, owner: ImageAdapter) {
                        if (isSingle) {
                            countView.text = if (selected >= 0) "1/1" else "0/1"
                        } else {
                            // For example, two picks with maxSelection 3 show "2/3".
                            countView.text = "${selectedSet.size}/${owner.fragment.maxSelection}"
                        }
                    }

                    // 创建图片预览适配器
                    val previewAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                        // Each page is a bare full-size ImageView that fits the whole image
                        // without cropping.
                        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                            val pageView = ImageView(parent.context)
                            pageView.layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            pageView.scaleType = ImageView.ScaleType.FIT_CENTER
                            return object : RecyclerView.ViewHolder(pageView) {}
                        }

                        // Pages mirror imageList one to one, so the pager position equals the list
                        // index.
                        override fun getItemCount() = imageList.size

                        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                            val pageView = holder.itemView as ImageView
                            Glide.with(pageView).load(imageList[position].uri).into(pageView)
                        }
                    }
                    viewPager.adapter = previewAdapter

                    // 初始化ViewPager页面切换回调
                    viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                        // Each page change refreshes the name, size and tick; the selected count
                        // does not depend on the page, so it is not updated here.
                        override fun onPageSelected(position: Int) {
                            updateInfo(imageList, context, tvInfo, position)
                            updateCheckbox(isSingleSelect, checkboxSelect, selectedIndex, selectedIndexes, position)
                        }
                    })
                    viewPager.setCurrentItem(startIndex, false)

                    // 更新初始信息
                    updateInfo(imageList, context, tvInfo, startIndex)
                    // Explicit updates for the start page, so its info and tick are set without
                    // relying on the page callback.
                    updateCheckbox(isSingleSelect, checkboxSelect, selectedIndex, selectedIndexes, startIndex)
                    updateSelectedCount(isSingleSelect, tvSelectedCount, selectedIndex, selectedIndexes, this@ImageAdapter)

                    // 设置复选框点击监听，确保总是显示"已选择数量/最大允许数量"
                    checkboxSelect.setOnClickListener {
                        // The CheckBox has already flipped itself before this listener runs, so
                        // every branch sets isChecked explicitly to the real state.
                        val pos = viewPager.currentItem
                        if (isSingleSelect) {
                            // Tapping the already chosen page clears it, and any other page is
                            // refused while one is chosen.
                            if (selectedIndex == pos) {
                                selectedIndex = -1
                                checkboxSelect.isChecked = false
                            } else if (selectedIndex >= 0 && selectedIndex != pos) {
                                checkboxSelect.isChecked = false
                                Toast.makeText(context, "最多只能选择一个", Toast.LENGTH_SHORT).show()
                            } else {
                                selectedIndex = pos
                                checkboxSelect.isChecked = true
                            }
                            updateSelectedCount(isSingleSelect, tvSelectedCount, selectedIndex, selectedIndexes, this@ImageAdapter)
                        } else {
                            // For example, with maxSelection 3 and {0, 2, 5} chosen, ticking page
                            // 7 is refused with the toast, while tapping page 2 removes it.
                            if (!selectedIndexes.contains(pos)) {
                                if (selectedIndexes.size >= fragment.maxSelection) {
                                    checkboxSelect.isChecked = false
                                    Toast.makeText(context, context.getString(R.string.select_max_3), Toast.LENGTH_SHORT).show()
                                } else {
                                    selectedIndexes.add(pos)
                                    checkboxSelect.isChecked = true
                                }
                            } else {
                                selectedIndexes.remove(pos)
                                checkboxSelect.isChecked = false
                            }
                            updateSelectedCount(isSingleSelect, tvSelectedCount, selectedIndex, selectedIndexes, this@ImageAdapter)
                        }
                    }

                    btnSelect.setOnClickListener {
                        if (isSingleSelect) {
                            // With nothing ticked, confirming picks the page currently on screen.
                            val finalIndex = if (selectedIndex >= 0) selectedIndex else viewPager.currentItem
                            val selectedUri = imageList[finalIndex].uri
                            fragment.onImageSelected(selectedUri)
                            dialog.dismiss()
                            // Closes the preview and then the sheet, after the callback has
                            // returned.
                            fragment.dismiss()
                        } else {
                            if (selectedIndexes.isEmpty()) {
                                Toast.makeText(context, context.getString(R.string.select_at_least_one), Toast.LENGTH_SHORT).show()
                            } else {
                                // Follows the insertion order of selectedIndexes, not page order.
                                val selectedUris = selectedIndexes.map { imageList[it].uri }
                                
                                // 通过FragmentResult传递选中的图片列表
                                val resultBundle = Bundle()
                                // One pick is stored under "image_uri" as a single string, and two
                                // or more under "image_uris" as an array, so a listener must check
                                // both keys.
                                if (selectedUris.size == 1) {
                                    // 单个图片用原有方式处理
                                    resultBundle.putString("image_uri", selectedUris[0].toString())
                                } else {
                                    // 多个图片传递URI字符串数组
                                    val uriStrings = selectedUris.map { it.toString() }.toTypedArray()
                                    resultBundle.putStringArray("image_uris", uriStrings)
                                }
                                // The result is posted on the sheet's parent fragment manager
                                // under "images_selected", and onImagesSelected is also invoked if
                                // set; onImageSelected is not called on this path.
                                fragment.parentFragmentManager.setFragmentResult("images_selected", resultBundle)
                                fragment.onImagesSelected?.invoke(selectedUris)
                                
                                dialog.dismiss()
                                fragment.dismiss()
                            }
                        }
                    }

                    // 单选时点击图片直接返回
                    if (isSingleSelect) {
                        // A tap on the pager confirms the current page directly, unless a
                        // different page is already ticked.
                        viewPager.setOnClickListener {
                            val pos = viewPager.currentItem
                            if (selectedIndex >= 0 && selectedIndex != pos) {
                                Toast.makeText(context, "最多只能选择一个", Toast.LENGTH_SHORT).show()
                            } else {
                                selectedIndex = pos
                                val selectedUri = imageList[selectedIndex].uri
                                fragment.onImageSelected(selectedUri)
                                dialog.dismiss()
                                fragment.dismiss()
                            }
                        }
                    }

                    // Back on key release closes only the preview and leaves the sheet open.
                    dialog.setOnKeyListener { _, keyCode, event ->
                        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.action == android.view.KeyEvent.ACTION_UP) {
                            dialog.dismiss()
                            true
                        } else {
                            false
                        }
                    }

                    dialog.show()
                } catch (e: Exception) {
                    // Any exception while building the preview is logged, and the long press is
                    // reported as unconsumed.
                    Log.e("ImagePickerBottomSheet", "Error showing full-screen preview", e)
                    return@setOnLongClickListener false
                }
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) VIEW_TYPE_ADD_BUTTON else VIEW_TYPE_IMAGE
        }

        /**
         * Add-tile holders leave all three views null, while image holders look them up in the
         * grid layout.
         */
        class ImageViewHolder(view: View, val isAddButton: Boolean) : 
            androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
            val imageView: android.widget.ImageView? = if (!isAddButton) view.findViewById(R.id.iv_image) else null
            val checkBox: android.widget.CheckBox? = if (!isAddButton) view.findViewById(R.id.cb_select) else null
            val selectedMark: android.widget.ImageView? = if (!isAddButton) view.findViewById(R.id.iv_selected_mark) else null
        }
    }

    // Search matches on displayName, and uri is the content URI that gets loaded and returned to
    // callers.
    data class ImageItem(val uri: Uri, val displayName: String)
}
