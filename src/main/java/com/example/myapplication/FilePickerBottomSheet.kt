/*
 * Shows device files in a bottom sheet grid, leaving out images and audio from the scan, and
 * passes the Uri the user picks to the callback given at construction. When the view is created,
 * loadFiles scans MediaStore on a worker thread, using the Files, Downloads and per-MIME-type
 * passes. On the main thread it stores the result in allFiles and pushes it into FileAdapter,
 * which always keeps an add tile at position 0. The add tile launches the system content picker,
 * and onActivityResult puts the returned Uri at the front of allFiles. The search box filters
 * allFiles by name into the adapter, and an empty result stretches the card to 80% of screen
 * height. A tap on a tile picks the file. A long press opens a full-screen swipeable preview that
 * has its own select button.
 */
package com.example.myapplication

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor. The
 * fragment framework uses it when it recreates the sheet, and such an instance holds only the
 * no-op callback.
 */
class FilePickerBottomSheet(
    private val onFileSelected: (Uri) -> Unit = {}
) : BottomSheetDialogFragment() {

    // Assigned in onCreateView and read by the search watcher, the load callback,
    // updateSheetHeight and the add-file path. Touching it before the view exists throws
    // UninitializedPropertyAccessException.
    private lateinit var adapter: FileAdapter
    // The full unfiltered list: the scan result plus files added through the system picker, with
    // the newest additions first. The adapter may hold a filtered subset, so search always starts
    // again from this list rather than from what is on screen.
    private var allFiles: List<FileItem> = emptyList()
    
    companion object {
        // Tags the ACTION_GET_CONTENT launch so onActivityResult can tell its result apart from
        // other requests that reach this fragment.
        private const val REQUEST_CODE_FILE_MANAGER = 2001
    }

    // Picks the dark style only when the app-wide default night mode is exactly MODE_NIGHT_YES.
    // MODE_NIGHT_FOLLOW_SYSTEM or an unset mode gives the light style even while the device is
    // dark. The adapter repeats the same check, so the tiles and the sheet agree.
    override fun getTheme(): Int {
        val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
        return if (isDarkMode) {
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

    // Builds the dialog with the style from getTheme and makes the window background transparent,
    // so only the inflated layout and the theme paint behind the content.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = BottomSheetDialog(requireContext(), theme)
        bottomSheetDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return bottomSheetDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.image_picker_bottom_sheet, container, false)
        
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_images)
        val searchEditText = view.findViewById<EditText>(R.id.et_search)
        val closeButton = view.findViewById<ImageButton>(R.id.btn_close)
        val titleTextView = view.findViewById<TextView>(R.id.tv_title)
        val emptyTextView = view.findViewById<TextView>(R.id.tv_empty)
        
        // Title and hint are set in code, overriding whatever the inflated layout holds.
        titleTextView.setText(R.string.file_picker_all_files)
        searchEditText.hint = getString(R.string.file_picker_search_hint)
        
        // Three columns. The add tile and each file tile take one cell, and the tiles later square
        // themselves to the measured cell width.
        recyclerView.layoutManager = GridLayoutManager(context, 3)

        // Starts with no files, so the add tile at position 0 is the only item until loadFiles
        // calls back. Tapping a file forwards its Uri to the caller and then closes the sheet.
        adapter = FileAdapter(emptyList(), onClick = { uri ->
            onFileSelected(uri)
            dismiss()
        }, fragment = this)

        recyclerView.adapter = adapter

        closeButton.setOnClickListener { dismiss() }
        
        // Its minimumHeight is the setting that both the search path and the load path use to make
        // the empty state tall.
        val cardView = view.findViewById<androidx.cardview.widget.CardView>(R.id.card_view)

        // Filters on every edit, synchronously, over the in-memory allFiles. MediaStore is not
        // queried again.
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input trims to empty and restores the whole list.
                val query = s?.toString()?.trim() ?: ""
                val filtered = if (query.isEmpty()) {
                    allFiles
                } else {
                    // Case-insensitive substring match on the display name only. A query of " PDF
                    // " trims to "PDF" and matches "Report.pdf"; the MIME type is never searched.
                    allFiles.filter { it.displayName.contains(query, ignoreCase = true) }
                }
                // Typing before the scan ends filters a still-empty allFiles. When the scan
                // finishes, the load callback replaces the adapter data with the full list,
                // whatever the box holds.
                adapter.updateData(filtered)
                
                // 更新空状态显示
                val isEmpty = filtered.isEmpty()
                // The add tile is still drawn when nothing matches, because the adapter always
                // counts it. This label is the only empty-state cue.
                emptyTextView.visibility = if (isEmpty) View.VISIBLE else View.GONE
                
                // 根据搜索结果调整高度
                if (isEmpty) {
                    // 显示空状态时，设置为屏幕高度的80%
                    val screenHeight = resources.displayMetrics.heightPixels
                    // On a 2400-pixel-tall display, 2400 × 0.8 gives 1920, and toInt drops any
                    // fraction. This watcher sets only the card minimum and leaves the sheet
                    // container's layout height as the load callback left it.
                    val targetHeight = (screenHeight * 0.8).toInt()
                    cardView.minimumHeight = targetHeight
                } else {
                    // 有内容时，使用默认行为
                    cardView.minimumHeight = 0
                }
            }
        })

        // Runs on the main thread after loadFiles has set allFiles. Its updateData replaces
        // whatever a search had put into the adapter.
        loadFiles { fileList ->
            adapter.updateData(fileList)
            
            // 更新空状态显示
            val isEmpty = fileList.isEmpty()
            emptyTextView.visibility = if (isEmpty) View.VISIBLE else View.GONE
            
            // 根据文件数量调整高度
            if (isEmpty) {
                // 空状态时，BottomSheet高度设置为屏幕的80%
                val screenHeight = resources.displayMetrics.heightPixels
                val targetHeight = (screenHeight * 0.8).toInt()
                cardView.minimumHeight = targetHeight
            } else {
                // 有内容时，使用默认行为
                cardView.minimumHeight = 0
            }
            // Called last, after updateData, because updateSheetHeight decides from
            // adapter.itemCount, which must already reflect the loaded list.
            updateSheetHeight()
        }

        return view
    }

    // Runs from the load callback, because the list loads on a worker thread and is not known in
    // onStart. Until then the sheet wraps its content.
    private fun updateSheetHeight() {
        // Does nothing when the fragment has no dialog, the dialog is not a BottomSheetDialog, or
        // Material's design_bottom_sheet container cannot be found.
        dialog?.let {
            val bottomSheetDialog = it as? BottomSheetDialog ?: return@let
            val bottomSheet = bottomSheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            // itemCount includes the add tile, so a count of 1 means zero files, and the
            // container's height is then fixed at 80% of the display height.
            bottomSheet?.let { sheet ->
                if (adapter.itemCount <= 1) {
                    // 空状态时，设置高度为屏幕的80%
                    val screenHeight = resources.displayMetrics.heightPixels
                    val targetHeight = (screenHeight * 0.8).toInt()
                    val layoutParams = sheet.layoutParams
                    layoutParams.height = targetHeight
                    sheet.layoutParams = layoutParams
                    sheet.requestLayout()
                } else {
                    // 有内容时，使用默认行为
                    val layoutParams = sheet.layoutParams
                    // As soon as there is at least one file, the container returns to
                    // WRAP_CONTENT, so the sheet takes the height of its content.
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    sheet.layoutParams = layoutParams
                    sheet.requestLayout()
                }
            }
        }
    }



    /**
     * 打开系统文件管理器
     */
    private fun openSystemFileManager() {
        // Asks for any MIME type, limited to openable content so the Uri can be read through
        // ContentResolver. EXTRA_ALLOW_MULTIPLE is false, so a single Uri comes back in data.data.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }

        try {
            // The chooser lets the user pick which app handles the request. The answer arrives in
            // this fragment's onActivityResult, keyed by REQUEST_CODE_FILE_MANAGER.
            startActivityForResult(
                Intent.createChooser(intent, getString(R.string.select_file)),
                REQUEST_CODE_FILE_MANAGER
            )
        } catch (e: Exception) {
            // If no activity handles the intent or the launch throws for another reason, the error
            // is logged and a toast is shown; the sheet stays open.
            Log.e("FilePickerBottomSheet", "无法打开文件管理器", e)
            ToastUtils.showTextOnlyToast(requireContext(), "无法打开文件管理器")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Cancelled picks, other request codes and results without a data Uri are ignored without
        // any message.
        if (requestCode == REQUEST_CODE_FILE_MANAGER && resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            if (uri != null) {
                addFileFromSystemFileManager(uri)
            }
        }
    }

    /**
     * 从系统文件管理器添加文件
     */
    private fun addFileFromSystemFileManager(uri: Uri) {
        // Takes the display name from the provider when it can, otherwise from the Uri path. It
        // then puts the new item at the front of allFiles unless an equal Uri is already listed.
        try {
            // 尝试从Uri获取文件信息
            val cursor = requireContext().contentResolver.query(uri, null, null, null, null)
            // A null cursor goes to the run block below. A cursor with no rows adds nothing and
            // shows no message.
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                    
                    // Without a DISPLAY_NAME column the name is the last path segment, so
                    // "/files/report.pdf" gives "report.pdf". A null column value, or a path with
                    // no slash, gives the fixed fallback name.
                    val displayName = if (nameIndex >= 0) {
                        it.getString(nameIndex) ?: "未知文件"
                    } else {
                        // 从路径中提取文件名
                        val path = uri.path
                        if (path != null && path.contains("/")) {
                            path.substring(path.lastIndexOf('/') + 1)
                        } else {
                            "未知文件"
                        }
                    }
                    
                    // 获取MIME类型
                    val mimeType = requireContext().contentResolver.getType(uri)
                    
                    // The MIME type may be null. bindFile then chooses the tile's look from the
                    // name's extension alone.
                    val fileItem = FileItem(uri, displayName, mimeType)
                    
                    // Duplicates are matched on the Uri alone; name and MIME type play no part.
                    if (allFiles.any { file -> file.uri == uri }) {
                        ToastUtils.showTextOnlyToast(requireContext(), "文件已存在")
                    } else {
                        // New entries go first, so the picked file appears right after the add
                        // tile. The adapter receives the whole new list even while a query is
                        // typed, so the grid shows every file until the next edit.
                        val newList = mutableListOf<FileItem>()
                        newList.add(fileItem)
                        newList.addAll(allFiles)
                        allFiles = newList
                        adapter.updateData(newList)
                        ToastUtils.showTextOnlyToast(requireContext(), "已添加文件到选择器")
                    }
                }
            } ?: run {
                // 如果无法查询信息，尝试从路径获取文件名
                val path = uri.path
                // Same name fallback as above, used when the provider returned no cursor. On this
                // path a duplicate is skipped without a toast.
                val displayName = if (path != null && path.contains("/")) {
                    path.substring(path.lastIndexOf('/') + 1)
                } else {
                    "未知文件"
                }
                val mimeType = requireContext().contentResolver.getType(uri)
                val fileItem = FileItem(uri, displayName, mimeType)
                
                if (allFiles.none { it.uri == uri }) {
                    val newList = mutableListOf<FileItem>()
                    newList.add(fileItem)
                    newList.addAll(allFiles)
                    allFiles = newList
                    adapter.updateData(newList)
                    ToastUtils.showTextOnlyToast(requireContext(), "已添加文件到选择器")
                }
            }
        } catch (e: Exception) {
            // Any exception from the query or the list update is logged and reported with a toast.
            Log.e("FilePickerBottomSheet", "添加文件失败", e)
            ToastUtils.showTextOnlyToast(requireContext(), "添加文件失败")
        }
    }

    /**
     * 已知文件类型映射表
     */
    private val knownFileTypes = mapOf(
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
    
    /**
     * 获取已知文件类型名称
     */
    private fun getKnownFileType(fileName: String): String? {
        // The lookup is exact on the lowercased suffix. "Slides.PPTX" gives "pptx" and the label
        // "PPTX", while "notes.md" and a name with no dot give null.
        val extension = getFileExtension(fileName)
        return knownFileTypes[extension]
    }
    
    /**
     * 判断是否是未知格式
     */
    private fun isUnknownFormat(fileName: String): Boolean {
        // This is exactly the negation of having a known type. In bindFile, the unknown-format
        // branch therefore catches every non-video item that the known-type branch leaves.
        return getKnownFileType(fileName) == null
    }
    
    /**
     * 获取文件扩展名（统一方法）
     */
    private fun getFileExtension(fileName: String): String {
        // Uses the last dot, so "backup.tar.gz" yields "gz".
        val dotIndex = fileName.lastIndexOf('.')
        // A trailing dot ("draft.") or no dot gives an empty string, which matches no map key. A
        // leading dot counts, so ".config" yields "config".
        return if (dotIndex >= 0 && dotIndex < fileName.length - 1) {
            fileName.substring(dotIndex + 1).lowercase()
        } else {
            ""
        }
    }

    /**
     * 加载所有文件（图片和音频除外）
     */
    private fun loadFiles(callback: (List<FileItem>) -> Unit) {
        // Filled only on the worker thread. The same list object becomes allFiles once it is
        // handed to the main thread.
        val files = mutableListOf<FileItem>()

        // A plain thread that is not tied to the fragment lifecycle. requireContext throws if the
        // fragment detaches during the scan, and the catch blocks turn that into a log line.
        Thread {
            try {
                // 使用Files API可以查询所有类型的文件
                val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
                
                // 根据Android版本选择查询字段
                val projection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On API 29 and later, only id, name, MIME type, size and date are read, and
                    // the Uri is built from the id. Older versions also read DATA.
                    arrayOf(
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DATE_ADDED
                    )
                } else {
                    // Android 10以下，额外查询DATA字段用于构建Uri
                    arrayOf(
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DATE_ADDED
                    )
                }

                // No selection: the whole Files collection is read, and rows are filtered in the
                // loop below.
                val selection: String? = null
                val selectionArgs: Array<String>? = null

                // Sorted newest first by DATE_ADDED, so the grid opens with recently added files.
                // A null cursor skips straight to the Downloads and MIME passes.
                requireContext().contentResolver.query(
                    collection,
                    projection,
                    selection,
                    selectionArgs,
                    "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
                )?.use { cursor ->
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                    val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                    val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
                    val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)

                    while (cursor.moveToNext()) {
                        // Each row has its own try, so one unreadable row is logged and skipped
                        // without ending the loop.
                        try {
                            val id = cursor.getLong(idColumn)
                            // A null name becomes empty and is then rejected by the name check
                            // below, as are rows whose size is 0 or less.
                            val name = cursor.getString(nameColumn) ?: ""
                            val mime = cursor.getString(mimeColumn)
                            val size = cursor.getLong(sizeColumn)
                            
                            // 过滤：排除图片和音频
                            val isImage = mime?.startsWith("image/") == true
                            val isAudio = mime?.startsWith("audio/") == true

                            // 只过滤掉图片和音频，其他都显示
                            if (name.isNotEmpty() && size > 0) {
                                // Rows with a null MIME type count as neither image nor audio and
                                // are kept. Video and all other types pass.
                                if (!isImage && !isAudio) {
                                    // 构建Uri
                                    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        // A content Uri of the form collection/id. loadDownloads
                                        // relies on the id being the last path segment when it
                                        // checks for duplicates.
                                        Uri.withAppendedPath(collection, id.toString())
                                    } else {
                                        // Android 10以下，尝试使用DATA字段构建Uri
                                        val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                                        val filePath = cursor.getString(dataColumn)
                                        if (filePath != null && File(filePath).exists()) {
                                            Uri.fromFile(File(filePath))
                                        } else {
                                            Uri.withAppendedPath(collection, id.toString())
                                        }
                                    }
                                    
                                    // Stores the provider's display name and MIME type. The size
                                    // is read only for the filter.
                                    files.add(FileItem(uri, name, mime))
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("FilePickerBottomSheet", "跳过文件记录: ${e.message}")
                        }
                    }
                }

                // 查询下载文件夹（确保能捕获所有下载的文件）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The Downloads collection exists only from API 29, and loadDownloads checks
                    // the version again itself.
                    loadDownloads(files)
                }

                // 如果使用Files API没有找到足够的文件，尝试按MIME类型查询
                if (files.size < 10) {
                    // Runs only when fewer than 10 files were found so far. For example, 7 files
                    // from Files plus Downloads triggers it, and 10 or more skips it.
                    loadDocumentsByMimeType(files)
                }
            } catch (e: Exception) {
                // A failure in the Files query also skips the Downloads and MIME passes, because
                // they sit after it inside the same try.
                Log.e("FilePickerBottomSheet", "加载文件失败", e)
            }

            // allFiles is assigned before the callback runs. The search filter and the duplicate
            // check in addFileFromSystemFileManager read it on the main thread, so they see the
            // full list. This runs even when a pass failed, so partial results are still shown; a
            // sheet closed before the scan ends has no activity left and drops the result.
            activity?.runOnUiThread {
                allFiles = files
                callback(files)
            }
        }.start()
    }

    /**
     * 从下载文件夹加载文件
     */
    private fun loadDownloads(files: MutableList<FileItem>) {
        // Returns at once below API 29, where MediaStore.Downloads is not available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

        try {
            // Reads the same columns as the Files pass on API 29 and later, but from
            // MediaStore.Downloads.
            val projection = arrayOf(
                MediaStore.Downloads._ID,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.MIME_TYPE,
                MediaStore.Downloads.SIZE,
                MediaStore.Downloads.DATE_ADDED
            )

            val selection: String? = null
            val selectionArgs: Array<String>? = null

            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            requireContext().contentResolver.query(
                collection,
                projection,
                selection,
                selectionArgs,
                "${MediaStore.Downloads.DATE_ADDED} DESC"
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.MIME_TYPE)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)

                while (cursor.moveToNext()) {
                    try {
                        val id = cursor.getLong(idColumn)
                        val name = cursor.getString(nameColumn) ?: ""
                        val mime = cursor.getString(mimeColumn)
                        val size = cursor.getLong(sizeColumn)
                        
                        // 过滤图片和音频
                        val isImage = mime?.startsWith("image/") == true
                        val isAudio = mime?.startsWith("audio/") == true
                        
                        // Applies the same name, size, image and audio rules as the Files pass.
                        if (name.isNotEmpty() && size > 0 && !isImage && !isAudio) {
                            // Built on the Downloads collection, so it differs from a Files Uri
                            // that ends in the same id.
                            val uri = Uri.withAppendedPath(collection, id.toString())
                            // 避免重复添加
                            if (files.none { it.uri.lastPathSegment == id.toString() }) {
                                // The check before this compares ids, not whole Uris. A download
                                // whose id equals the last segment of any Uri already listed is
                                // skipped, so an item found by both queries appears once, with its
                                // Files Uri.
                                files.add(FileItem(uri, name, mime))
                            }
                        }
                    } catch (e: Exception) {
                        Log.w("FilePickerBottomSheet", "跳过下载文件记录: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            // A failed Downloads query keeps whatever the Files pass found and lets loadFiles go
            // on to the MIME pass.
            Log.w("FilePickerBottomSheet", "加载下载文件失败: ${e.message}")
        }
    }

    /**
     * 按MIME类型加载文档文件
     */
    private fun loadDocumentsByMimeType(files: MutableList<FileItem>) {
        // 支持的MIME类型分组（用于查询）
        val mimeTypes = listOf(
            // PDF文档
            "application/pdf",
            // Word文档
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            // Excel表格
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            // PowerPoint演示文稿
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            // OpenDocument格式
            "application/vnd.oasis.opendocument.text",
            "application/vnd.oasis.opendocument.spreadsheet",
            "application/vnd.oasis.opendocument.presentation",
            // 文本文件
            "text/plain",
            "text/rtf",
            // 压缩文件
            "application/zip",
            "application/x-rar-compressed",
            "application/x-7z-compressed",
            "application/vnd.android.package-archive" // APK
        )
        // DATE_ADDED is not read here, though each query still sorts by it.
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE
        )

        // One query per MIME type, in list order. Results are grouped by type, with PDFs first,
        // and are newest first within each group.
        for (mimeType in mimeTypes) {
            try {
                // Exact equality on MIME_TYPE, with the value bound as an argument. A stored type
                // spelled any other way, for example with a parameter suffix, does not match.
                val selection = "${MediaStore.Files.FileColumns.MIME_TYPE} = ?"
                val selectionArgs = arrayOf(mimeType)
                
                val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
                
                requireContext().contentResolver.query(
                    collection,
                    projection,
                    selection,
                    selectionArgs,
                    "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
                )?.use { cursor ->
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                    val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                    val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
                    val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)

                    while (cursor.moveToNext()) {
                        try {
                            val id = cursor.getLong(idColumn)
                            val name = cursor.getString(nameColumn) ?: ""
                            val mime = cursor.getString(mimeColumn)
                            val size = cursor.getLong(sizeColumn)
                            
                            // No image or audio filter here, because the list above names neither.
                            // The name and size rules match the other passes.
                            if (name.isNotEmpty() && size > 0) {
                                val uri = Uri.withAppendedPath(collection, id.toString())
                                // 避免重复添加
                                if (files.none { it.uri == uri }) {
                                    // The check before this compares the full Uri. It matches
                                    // entries the Files pass built the same way on API 29 and
                                    // later.
                                    files.add(FileItem(uri, name, mime))
                                }
                            }
                        } catch (e: Exception) {
                            // 忽略单个文件错误
                        }
                    }
                }
            } catch (e: Exception) {
                // 忽略查询错误
            }
        }
    }

    // Equality covers Uri, name and MIME type, but every duplicate check in this class looks only
    // at the Uri.
    data class FileItem(
        val uri: Uri,
        val displayName: String,
        val mimeType: String?
    )

    // Nested rather than inner, so it reaches the sheet through the fragment parameter. Kotlin
    // lets it call the sheet's private helpers for type labels and for opening the system picker.
    class FileAdapter(
        private var data: List<FileItem>,
        private val onClick: (Uri) -> Unit,
        private val fragment: FilePickerBottomSheet
    ) : RecyclerView.Adapter<FileAdapter.FileViewHolder>() {

        /**
         * Position 0 alone gets the add-button type; every other position is a file.
         */
        companion object {
            private const val VIEW_TYPE_ADD_BUTTON = 0
            private const val VIEW_TYPE_FILE = 1
        }

        /**
         * Replaces the list reference and redraws every item, including the add tile.
         */
        fun updateData(newData: List<FileItem>) {
            data = newData
            notifyDataSetChanged()
        }

        /**
         * The add-button holder skips the lookups, so its imageView and checkBox stay null, and
         * bindFile returns early when imageView is null.
         */
        class FileViewHolder(itemView: View, isAddButton: Boolean) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView? = if (!isAddButton) itemView.findViewById(R.id.iv_image) else null
            val checkBox: CheckBox? = if (!isAddButton) itemView.findViewById(R.id.cb_select) else null
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                VIEW_TYPE_ADD_BUTTON
            } else {
                VIEW_TYPE_FILE
            }
        }

        /**
         * Two layouts, one per view type. RecyclerView keeps a separate recycle pool for each view
         * type, so an add-tile view is never rebound as a file.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            if (viewType == VIEW_TYPE_ADD_BUTTON) {
                val addView = LayoutInflater.from(parent.context).inflate(R.layout.item_add_image_button, parent, false)
                return FileViewHolder(addView, isAddButton = true)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_image_grid, parent, false)
                return FileViewHolder(view, isAddButton = false)
            }
        }

        /**
         * The extra 1 is the add tile: 3 files give 4 items, and the count never drops below 1.
         */
        override fun getItemCount() = data.size + 1

        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            if (position == 0) {
                bindAddButton(holder)
            } else {
                // Shifts past the add tile, so position 2 reads data[1].
                val filePosition = position - 1
                val item = data[filePosition]
                bindFile(holder, item)
            }
        }

        /**
         * Runs on every bind of position 0, so the theme drawable, text colour and click target
         * are applied again each time.
         */
        private fun bindAddButton(holder: FileViewHolder) {
            val addButtonContainer = holder.itemView.findViewById<View>(R.id.add_button_container)
            val addIcon = holder.itemView.findViewById<TextView>(R.id.add_icon)
            
            // 根据主题设置按钮样式 - 使用背景drawable而不是直接设置颜色
            val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
            // Only MODE_NIGHT_YES selects the dark drawable and white icon. The light colour is a
            // fixed literal.
            if (isDarkMode) {
                addButtonContainer.setBackgroundResource(R.drawable.add_button_dark)
                addIcon.setTextColor(Color.WHITE)
            } else {
                addButtonContainer.setBackgroundResource(R.drawable.add_button_light)
                addIcon.setTextColor(Color.parseColor("#0A36FF"))
            }
            
            // 添加按钮也保持正方形
            addButtonContainer.post {
                // Posted so the width is read after layout. Before layout it is 0 and the height
                // is left alone. A 320 px wide cell gets a 320 px tall container.
                val width = addButtonContainer.width
                if (width > 0) {
                    val layoutParams = addButtonContainer.layoutParams
                    layoutParams.height = width
                    addButtonContainer.layoutParams = layoutParams
                }
            }
            
            // Calls the sheet's private openSystemFileManager, whose result comes back through
            // onActivityResult.
            addButtonContainer.setOnClickListener {
                // 打开系统文件管理器
                fragment.openSystemFileManager()
            }
        }

        /**
         * Works on recycled views, so it first removes any label an earlier bind added. It then
         * chooses one of three looks: video placeholder, bold extension label, or generic
         * placeholder.
         */
        private fun bindFile(holder: FileViewHolder, item: FileItem) {
            val uri = item.uri
            
            // 设置正方形
            val imageView = holder.imageView ?: return
            // A tile whose root is not a FrameLayout is left unbound, click handlers included.
            val frameLayout = holder.itemView as? FrameLayout ?: return
            
            // Deferred like the add tile so that the measured width is known. At density 2.75, the
            // 16 dp radius is 44 px.
            imageView.post {
                val width = imageView.width
                if (width > 0) {
                    val layoutParams = imageView.layoutParams
                    layoutParams.height = width
                    imageView.layoutParams = layoutParams
                    
                    val radius = 16f * imageView.context.resources.displayMetrics.density
                    imageView.outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            outline.setRoundRect(0, 0, view.width, view.height, radius)
                        }
                    }
                    imageView.clipToOutline = true
                }
            }
            
            // 获取文件类型信息
            val displayName = item.displayName
            val knownFileType = fragment.getKnownFileType(displayName)
            val isUnknownFormat = fragment.isUnknownFormat(displayName)
            val mimeType = item.mimeType
            
            // 检查是否是视频文件
            val isVideo = mimeType?.startsWith("video/") == true
            
            // 移除旧的文字标签（如果存在）
            frameLayout.findViewWithTag<TextView>("file_type_text")?.let {
                // Without this removal, a recycled tile would keep an old label when rebound to a
                // video or unknown file, and a second bind of a known type would stack two labels.
                frameLayout.removeView(it)
            }
            
            // Set at once, not only in the posted block, so a rebound holder is clipped before
            // layout finishes. The provider reads view.width and view.height at outline time, so
            // later size changes are still rounded.
            val radius = 16f * imageView.context.resources.displayMetrics.density
            imageView.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            imageView.clipToOutline = true
            
            // 检查是否是视频文件（无论是否有扩展名）
            if (isVideo) {
                // 显示视频占位图
                imageView.visibility = View.VISIBLE
                // The placeholder follows the global night mode, like the sheet theme.
                val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                val placeholderRes = if (isDarkMode) {
                    R.drawable.file_video_placeholder_dark
                } else {
                    R.drawable.file_video_placeholder_light
                }
                imageView.setImageResource(placeholderRes)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            } else if (knownFileType != null) {
                // 已知文件类型，显示类型文字
                val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                // Clears the drawable and paints a flat background behind the label, using a fixed
                // colour literal for each mode.
                val bgColor = if (isDarkMode) android.graphics.Color.parseColor("#2A2A2A") else android.graphics.Color.parseColor("#F5F5F5")
                imageView.setImageDrawable(null)
                imageView.setBackgroundColor(bgColor)
                imageView.visibility = View.VISIBLE
                
                val textView = TextView(imageView.context)
                // The next bind finds and removes this label by its tag.
                textView.tag = "file_type_text"
                textView.text = knownFileType
                textView.textSize = 20f
                textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                textView.gravity = android.view.Gravity.CENTER
                textView.typeface = android.graphics.Typeface.DEFAULT_BOLD
                
                val textColor = if (isDarkMode) android.graphics.Color.WHITE else android.graphics.Color.BLACK
                textView.setTextColor(textColor)
                textView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                
                // 插入到索引2（不超过子视图数量）
                val insertIndex = minOf(2, frameLayout.childCount)
                // FrameLayout draws later children above earlier ones, so the index decides which
                // existing children cover the label. With one child, minOf gives 1 and the label
                // is appended.
                frameLayout.addView(textView, insertIndex, 
                    android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                    ))
            } else if (isUnknownFormat) {
                // 未知格式，显示占位图
                imageView.visibility = View.VISIBLE
                val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                val placeholderRes = if (isDarkMode) {
                    R.drawable.video_placeholder_dark
                } else {
                    R.drawable.video_placeholder_light
                }
                imageView.setImageResource(placeholderRes)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            }
            
            // 隐藏复选框（文档选择器不需要多选）
            holder.checkBox?.visibility = View.GONE
            
            // 点击直接选择并关闭
            frameLayout.setOnClickListener {
                // Invokes the callback from onCreateView, which forwards the Uri and dismisses the
                // sheet.
                onClick(uri)
            }
            
            // 长按显示大图预览（支持多文件切换）
            frameLayout.setOnLongClickListener {
                // adapterPosition counts the add tile, so tile 3 maps to data[2]. A holder no
                // longer in the adapter reports -1, which gives -2, and the preview clamps that to
                // 0.
                val currentIndex = holder.adapterPosition - 1 // 减去添加按钮的位置
                showFullScreenFilePreview(item, currentIndex)
                true
            }
        }

        /**
         * 显示文件预览（使用简单的全屏Dialog，支持左右滑动）
         */
        private fun showFullScreenFilePreview(item: FileItem, currentIndex: Int) {
            // Opens a full-screen dialog with one swipeable page per file, starting at the
            // long-pressed one. Its select button picks through the same onClick as a tap.
            val context = fragment.requireContext()
            
            // 保存当前数据快照
            val currentData = data
            
            // 处理边界情况：如果列表为空，直接返回
            if (currentData.isEmpty()) {
                // The snapshot taken above fixes the pages. Later updateData calls from search or
                // additions do not change the pager while the preview is open.
                return
            }
            
            // 确保索引有效
            val validIndex = currentIndex.coerceIn(0, currentData.size - 1)
            
            // 创建自定义布局用于多页预览
            val previewView = LayoutInflater.from(context).inflate(R.layout.dialog_image_preview_pager, null)
            // Inflated with a null parent because the Dialog supplies the window. The count,
            // checkbox and progress views are hidden, leaving the name line, the pager and the
            // select button.
            val viewPager = previewView.findViewById<ViewPager2>(R.id.view_pager)
            val tvInfo = previewView.findViewById<TextView>(R.id.tv_info)
            val tvSelectedCount = previewView.findViewById<TextView>(R.id.tv_selected_count)
            val btnSelect = previewView.findViewById<Button>(R.id.btn_select)
            val checkboxSelect = previewView.findViewById<CheckBox>(R.id.checkbox_select)
            val progressContainer = previewView.findViewById<FrameLayout>(R.id.progress_container)
            
            // 文档选择器中隐藏选择器相关UI
            tvSelectedCount.visibility = View.GONE
            checkboxSelect.visibility = View.GONE
            progressContainer.visibility = View.GONE
            
            // 适配深浅模式
            val isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
            // In dark mode only the name label gets a shadow. The button's text colour switches
            // with the mode.
            if (isDarkMode) {
                tvInfo.setShadowLayer(4f, 0f, 0f, Color.BLACK)
                btnSelect.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                btnSelect.setTextColor(Color.BLACK)
            } else {
                tvInfo.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                btnSelect.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                btnSelect.setTextColor(Color.parseColor("#0A36FF"))
            }
            
            // 更新文件信息显示
            fun updateFileInfo(index: Int) {
                // The bounds check covers both the initial index and positions passed from
                // onPageSelected.
                if (index >= 0 && index < currentData.size) {
                    val currentItem = currentData[index]
                    tvInfo.text = currentItem.displayName
                }
            }
            
            // 设置初始文件
            updateFileInfo(validIndex)
            // The button label is set once; only the name line changes while swiping.
            btnSelect.text = context.getString(R.string.select)
            
            // 创建ViewPager2适配器
            val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                // Each page is a bare TextView that fills the pager. No file content is rendered,
                // only a label.
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    val pageView = TextView(context)
                    pageView.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    pageView.gravity = Gravity.CENTER
                    pageView.textSize = 32f
                    pageView.typeface = Typeface.DEFAULT_BOLD
                    pageView.setTextColor(Color.WHITE)
                    return object : RecyclerView.ViewHolder(pageView) {}
                }

                // The page count follows the snapshot, not the adapter's live data.
                override fun getItemCount() = currentData.size

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    // Shows the type label when the extension is known, otherwise the full name.
                    // "memo.docx" shows "Word", and "notes.md" shows "notes.md".
                    val pageItem = currentData[position]
                    val pageView = holder.itemView as TextView
                    // 显示文件类型，未知类型显示文件名
                    pageView.text = fragment.getKnownFileType(pageItem.displayName) ?: pageItem.displayName
                }
            }
            viewPager.adapter = adapter
            // Jumps to the long-pressed file without a scroll animation. The name line was already
            // set for this index above.
            viewPager.setCurrentItem(validIndex, false) // 不使用动画，直接跳转
            
            // 监听页面切换
            viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Keeps the name line in step with the page the user swipes to.
                override fun onPageSelected(position: Int) {
                    updateFileInfo(position)
                }
            })
            
            // 添加点击关闭功能
            val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            // Uses a fullscreen black theme with no title bar, and the window is also stretched to
            // match its parent below.
            dialog.setContentView(previewView)
            
            // 全屏显示
            dialog.window?.setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT
            )
            
            // 监听返回键事件
            dialog.setOnKeyListener { _, keyCode, event ->
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK && 
                    event.action == android.view.KeyEvent.ACTION_UP) {
                    // 直接关闭Dialog
                    dialog.dismiss()
                    // Consumes the back release after dismissing, so the dialog's own back
                    // handling does not run for that release.
                    true // 消费掉事件，防止其他处理
                } else {
                    false // 其他按键不处理
                }
            }
            
            // 点击ViewPager2关闭
            viewPager.setOnClickListener {
                // Taps on the pager or on the preview root close only the preview and leave the
                // sheet open.
                dialog.dismiss()
            }
            
            previewView.setOnClickListener {
                dialog.dismiss()
            }
            
            // 确定按钮点击事件
            btnSelect.setOnClickListener {
                // Reads the page on screen now, so swiping before the tap selects the file shown
                // rather than the one long-pressed.
                val currentPage = viewPager.currentItem
                if (currentPage >= 0 && currentPage < currentData.size) {
                    val currentItem = currentData[currentPage]
                    // Hands the Uri to the grid's click callback, then closes the preview and the
                    // sheet.
                    onClick(currentItem.uri) // 选择文件并关闭主弹窗
                    dialog.dismiss()
                    fragment.dismiss()
                }
            }
            
            // Shown above the sheet. Closing the preview alone returns the user to the grid.
            dialog.show()
        }
    }
}
