/*
 * Lets the user rename a set of shared documents, optionally change their extension, preview the
 * results, and then write renamed copies into a folder. onCreate gathers the incoming URIs and
 * builds `fileItems` and `uriStrings` as two index-aligned lists. The rename and extension dialogs
 * set `renameBase` and `extOverride`, then refresh both the RecyclerView and the two-item capsule
 * preview. "Next" swaps `bottomPanel` for `folderPanel`, where a SAF tree can be picked. Saving
 * runs on an IO coroutine in heap-sized batches and reports progress through the overlay views.
 * Each file is either converted between image formats or copied byte for byte into a per-minute
 * subfolder, under the picked tree or under a fixed Downloads path.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassicBatchRenamePreviewActivity : AppCompatActivity() {

    // 两阶段 UI 引用
    private lateinit var recycler: RecyclerView
    /**
     * First-stage panel, holding the name and extension buttons and "Next". onBackPressed and
     * animateToFolderPanel keep it and folderPanel alternating, so only one of them is visible
     * once an animation finishes.
     */
    private lateinit var bottomPanel: LinearLayout
    private lateinit var folderPanel: LinearLayout
    private lateinit var tvTargetDir: TextView
    private lateinit var tvHeaderCount: TextView
    private lateinit var llPreviewTwo: LinearLayout
    private lateinit var btnViewMore: TextView
    private lateinit var btnSaveAll: Button

    /**
     * These may be detached placeholder views when the layout lacks the ids (see onCreate). Calls
     * on them then change nothing on screen.
     */
    private lateinit var overlay: View
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayText: TextView

    // SAF 保存相关
    private var pickedTreeUri: Uri? = null

    // 数据
    data class FileItem(val name: String, val ext: String)

    /**
     * fileItems[i] and uriStrings[i] describe the same document. saveAllWithBatches relies on this
     * when it indexes uriStrings with globalIndex, so both must be built from the same `uris` list
     * in the same order.
     */
    private lateinit var fileItems: List<FileItem>
    private lateinit var uriStrings: Array<String>

    // 批量改名配置
    private var renameBase: String? = null
    /**
     * A null extOverride keeps each file's own extension, and a null renameBase keeps each file's
     * own base name. Blank dialog input resets them to null.
     */
    private var extOverride: String? = null

    /**
     * Intent sources are tried in priority order, and a later source is used only when the earlier
     * ones produced no URIs. Missing input leaves an empty list and an empty screen rather than an
     * error.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_rename_preview)

        // 适配夜间模式的状态栏
        val isDark = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
        window.statusBarColor = if (isDark) Color.parseColor("") else Color.WHITE
        // Light mode adds the light-status-bar flag so icons turn dark. Dark mode replaces all
        // systemUiVisibility flags with 0, not just that one.
        window.decorView.systemUiVisibility = if (isDark) 0 else
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        recycler = findViewById(R.id.rv_files)
        recycler.layoutManager = LinearLayoutManager(this)

        // 兼容三种 Intent 形式：单个 data 或 多个 clipData 或 字符串数组 extra
        val uris = mutableListOf<Uri>()

        // 1) 尝试从 ClipData 获取（多个文件）
        intent.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) {
                // ClipData items without a URI, such as text-only items, are skipped.
                clip.getItemAt(i)?.uri?.let { uris.add(it) }
            }
        }

        // 2) 兼容 data（单个文件）
        if (uris.isEmpty()) {
            intent.data?.let { uris.add(it) }
        }

        // 3) 兼容字符串数组 extra
        if (uris.isEmpty()) {
            // This path also gives uriStrings a value early. A missing "uris" extra yields an
            // empty array, so the map adds nothing.
            uriStrings = intent.getStringArrayExtra("uris") ?: arrayOf()
            uris.addAll(uriStrings.map { Uri.parse(it) })
        }

        // 验证并尝试获取持久化URI权限
        verifyUriPermissions(uris)

        // 保存 uriStrings 以供批量保存时使用，顺序与 fileItems 一致
        uriStrings = uris.map { it.toString() }.toTypedArray()

        // 构建文件展示数据：使用 queryDisplayName
        fileItems = uris.map { uri ->
            val name = queryDisplayName(uri) ?: uri.lastPathSegment ?: getString(R.string.unknown_file)
            // Takes the text after the last dot, or "" when there is none: "photo.JPG" gives
            // "JPG", "archive.tar.gz" gives "gz", "README" gives "".
            val ext = name.substringAfterLast('.', "")
            FileItem(name, ext)
        }

        // 设置适配器
        recycler.adapter = FileItemAdapter(fileItems)

        // 绑定顶部面板元素
        bottomPanel = findViewById(R.id.bottom_panel)
        folderPanel = findViewById(R.id.folder_panel)
        tvTargetDir = findViewById(R.id.tv_target_dir)
        tvHeaderCount = findViewById(R.id.tv_header_count)
        llPreviewTwo = findViewById(R.id.ll_preview_two)
        btnViewMore = findViewById(R.id.btn_view_more)
        btnSaveAll = findViewById(R.id.btn_save_all)

        // 安全地绑定overlay相关元素，如果不存在则创建占位符
        overlay = findViewById(R.id.view_overlay) ?: View(this).apply { visibility = View.GONE }
        overlayProgress =
            findViewById(R.id.progress_overlay) ?: ProgressBar(this).apply { visibility = View.GONE }
        overlayText = findViewById(R.id.tv_overlay_text) ?: TextView(this).apply { visibility = View.GONE }

        // 按钮回调
        findViewById<TextView>(R.id.btn_edit_name).setOnClickListener { showRenameDialog() }
        findViewById<TextView>(R.id.btn_edit_ext).setOnClickListener { showExtDialog() }
        findViewById<Button>(R.id.btn_next).setOnClickListener { animateToFolderPanel() }
        findViewById<View>(R.id.btn_pick_folder).setOnClickListener { openFolderPicker() }
        // Saving does not require a picked folder. With pickedTreeUri null, files go to the
        // Downloads-based path shown by updateFolderPanelInfo.
        btnSaveAll.setOnClickListener { saveAllWithBatches(fileItems) }
        btnViewMore.setOnClickListener { showAllDialog() }
    }

    /**
     * Opens and immediately closes each stream to test read access. On failure it only tries to
     * persist a read grant, and errors from both steps are just logged. URIs are never removed
     * from the list, so unreadable files surface later as per-file save failures.
     */
    private fun verifyUriPermissions(uris: List<Uri>) {
        for (uri in uris) {
            try {
                contentResolver.openInputStream(uri)?.use { }
                Log.d("ClassicBatchRename", "URI 权限验证成功: $uri")
            } catch (e: Exception) {
                Log.e("ClassicBatchRename", "$uri", e)
                // 尝试获取持久化权限
                try {
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (e2: Exception) {
                    Log.d("ClassicBatchRename", "无法获取持久化权限（这是正常的）: $uri")
                }
            }
        }
    }

    /**
     * Returns DISPLAY_NAME from the first row. It returns null on a null cursor, an empty cursor,
     * a missing column or any exception. The caller then falls back to lastPathSegment and finally
     * to a string resource.
     */
    private fun queryDisplayName(uri: Uri): String? {
        return try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (index >= 0) cursor.getString(index) else null
                    } else null
                }
        } catch (e: Exception) {
            null
        }
    }

    // ===== 对话框逻辑 =====
    private fun showRenameDialog() {
        val input = EditText(this).apply {
            hint = this@ClassicBatchRenamePreviewActivity.getString(R.string.input_unified_rename)
        }
        AlertDialog.Builder(this)
            .setTitle(this.getString(R.string.batch_rename_title))
            .setMessage(this.getString(R.string.batch_rename_message))
            .setView(input)
            .setPositiveButton(this.getString(R.string.ok)) { _, _ ->
                val name = input.text?.toString()?.trim()
                // Trimmed blank input clears the base name, which restores the original names in
                // the preview.
                renameBase = if (name.isNullOrEmpty()) null else name
                // A full refresh is needed because every row's displayed name depends on
                // renameBase and on the row position.
                recycler.adapter?.notifyDataSetChanged()
                // Also refreshes the capsule preview so the folder panel matches the list.
                renderPreviewTwo()
            }
            .setNegativeButton(this.getString(R.string.cancel), null)
            .show()
    }

    /**
     * Builds a custom dialog from a layout. Confirm stores the trimmed, lowercased extension in
     * extOverride and refreshes both previews, and the link row opens ExtensionManualActivity.
     */
    private fun showExtDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_edit_extension, null)
        val edt = view.findViewById<EditText>(R.id.et_extension)
        val tvManualLink = view.findViewById<TextView>(R.id.tv_manual_link)
        val tv = view.findViewById<TextView>(R.id.tv_title)
        val tvMessage = view.findViewById<TextView>(R.id.tv_message)
        val yes = view.findViewById<Button>(R.id.btn_confirm)
        val no = view.findViewById<Button>(R.id.btn_cancel)

        // 适配夜间模式
        val isDark = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
        val bgColor = if (isDark) Color.parseColor("") else Color.WHITE
        val textColor = if (isDark) Color.WHITE else Color.parseColor("")

        view.setBackgroundColor(bgColor)
        tv.setTextColor(textColor)
        tvMessage.setTextColor(textColor)
        edt.setTextColor(textColor)
        edt.setHintTextColor(ColorStateList.valueOf(Color.parseColor("")))
        no.setTextColor(textColor)

        val confirmColor = Color.parseColor("")
        yes.setTextColor(confirmColor)

        // 输入框：圆角边框背景
        val strokeWidth = (1f * resources.displayMetrics.density).toInt()
        val fillColor = if (isDark) Color.parseColor("") else Color.WHITE
        val strokeColor = if (isDark) Color.WHITE else Color.parseColor("")
        edt.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 8f * resources.displayMetrics.density
            setStroke(strokeWidth, strokeColor)
            setColor(fillColor)
        }

        // 底部文案 TextView 与确认按钮同色
        tvManualLink.setTextColor(confirmColor)

        tvManualLink.setOnClickListener {
            // 跳转到使用手册页面
            val intent = Intent(this, ExtensionManualActivity::class.java)
            startActivity(intent)
        }

        val dialog = AlertDialog.Builder(this).setView(view).create()
        // The transparent window background lets the inflated view's own background and colors
        // show instead of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        yes.setOnClickListener {
            // Lowercasing lets "PNG" and "png" behave alike later, including the format lookup in
            // extToImageFormat.
            val t = edt.text?.toString()?.trim()?.trimStart(*charArrayOf())?.lowercase()
            extOverride = if (t.isNullOrEmpty()) null else t
            recycler.adapter?.notifyDataSetChanged()
            renderPreviewTwo()
            dialog.dismiss()
        }
        no.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // ===== 面板动画切换（缩小式） =====
    private fun animateToFolderPanel() {
        // Moves the panel up by its own height plus 200 px, so a 600 px panel ends at -800.
        val endY = -(bottomPanel.height + 200).toFloat()
        // The swap happens in the end action, so the folder panel only appears after the bottom
        // panel has faded out and been set GONE.
        bottomPanel.animate().translationY(endY).alpha(0f).setDuration(250).withEndAction {
            bottomPanel.visibility = View.GONE
            // 适配夜间模式的文件夹面板背景色
            val isDark = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
            val bgColor = Color.parseColor(if (isDark) "" else "")
            folderPanel.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left,
                // so only the two top corners are rounded, by 24 px.
                cornerRadii = floatArrayOf(24f, 24f, 24f, 24f, 0f, 0f, 0f, 0f)
                setColor(bgColor)
            }
            // 从上方缩小淡入
            folderPanel.translationY = -folderPanel.height.toFloat()
            folderPanel.alpha = 0f
            folderPanel.visibility = View.VISIBLE
            folderPanel.animate().translationY(0f).alpha(1f).setDuration(250).start()
            // Recomputed every time the panel opens, so the count and target path reflect the
            // current state.
            updateFolderPanelInfo()
            renderPreviewTwo()
        }
        // Starts the already configured bottom-panel animation right away instead of waiting for
        // the next frame.
        bottomPanel.animate().start()
    }

    private fun updateFolderPanelInfo() {
        tvHeaderCount.text = getString(R.string.prepare_save_count, fileItems.size)
        // Without a picked tree, this shows the Downloads base path used by saveAllWithBatches.
        // The per-minute subfolder is not shown because its name is only computed at save time.
        if (pickedTreeUri == null) {
            tvTargetDir.text = "${
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
            }/极速压图/经典级布局/批量改后缀"
        } else {
            tvTargetDir.text = "${getReadablePathForTreeUri(pickedTreeUri!!)}"
        }
    }

    // 将SAF树URI转换为可读路径
    private fun getReadablePathForTreeUri(treeUri: Uri): String {
        // Turns a tree document id into a display path, and the result is used for display only.
        // "primary:Pictures/Out" becomes "/storage/emulated/0/Pictures/Out", and "SD01:DCIM"
        // becomes "/storage/SD01/DCIM". An id without a colon falls back to the DocumentFile name
        // or the raw URI, and any exception also yields the URI string.
        return try {
            // 尝试从URI中提取路径信息
            val docId = DocumentsContract.getTreeDocumentId(treeUri)
            if (docId.startsWith("primary:")) {
                // 主存储路径
                val relativePath = docId.removePrefix("primary:")
                "/storage/emulated/0" + if (relativePath.isNotEmpty()) "/$relativePath" else ""
            } else if (docId.contains(":")) {
                // 其他存储路径
                val parts = docId.split(":", limit = 2)
                // split with limit 2 keeps later colons inside the relative path.
                val storageId = parts[0]
                val relativePath = parts[1]
                "/storage/$storageId" + if (relativePath.isNotEmpty()) "/$relativePath" else ""
            } else {
                // 无法解析时使用 DocumentFile 名称
                DocumentFile.fromTreeUri(this, treeUri)?.name ?: treeUri.toString()
            }
        } catch (e: Exception) {
            // 解析失败时返回 URI 字符串
            treeUri.toString()
        }
    }

    /**
     * Rebuilds the first two capsules from scratch on each call, using the same naming rule as
     * FileItemVH.bind. "View more" appears only when there are three or more files.
     */
    private fun renderPreviewTwo() {
        llPreviewTwo.removeAllViews()
        val toShow = fileItems.take(2)
        btnViewMore.visibility = if (fileItems.size >= 3) View.VISIBLE else View.GONE
        toShow.forEachIndexed { idx, item ->
            val view = layoutInflater.inflate(R.layout.item_batch_file_capsule, llPreviewTwo, false)
            val tvName = view.findViewById<TextView>(R.id.tv_name)
            val tvExt = view.findViewById<TextView>(R.id.tv_ext)
            val total = fileItems.size
            val finalName = run {
                val base = renameBase
                // Takes the name before the last dot, or the whole name when there is no dot:
                // "a.b.jpg" gives "a.b".
                val namePart = item.name.substringBeforeLast('.', item.name)
                // Without a base name, only the stem is shown, and the effective extension appears
                // separately in tvExt.
                if (base.isNullOrEmpty()) namePart else {
                    // Numbering starts at 1 and is added only for multiple files: base "trip" with
                    // 3 files and idx 1 gives "trip_2" plus the extension.
                    val suffix = if (total > 1) "_${idx + 1}" else ""
                    val ext = (extOverride ?: item.ext).trim(*charArrayOf())
                    val extPart = if (ext.isEmpty()) "" else ".$ext"
                    "$base$suffix$extPart"
                }
            }
            tvName.text = finalName
            val effectiveExt = (extOverride ?: item.ext).trim(*charArrayOf())
            tvExt.text = if (effectiveExt.isEmpty()) getString(R.string.no_extension) else effectiveExt

            // 适配夜间模式的胶囊样式
            val isDark = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
            val borderColor = if (isDark) Color.WHITE else Color.parseColor("")

            view.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 14f * view.resources.displayMetrics.density
                val strokeW = (2f * view.resources.displayMetrics.density).toInt()
                setStroke(strokeW, borderColor)
                setColor(Color.TRANSPARENT)
            }
            llPreviewTwo.addView(view)
        }
    }

    /**
     * Creates a fresh adapter over the same fileItems. Rows read renameBase and extOverride when
     * bound, so the dialog shows current settings.
     */
    private fun showAllDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_full_file_list, null)
        val list = view.findViewById<RecyclerView>(R.id.rv_all)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = FileItemAdapter(fileItems)
        val dlg = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<Button>(R.id.btn_close).setOnClickListener { dlg.dismiss() }
        dlg.show()
    }

    // ===== RecyclerView.Adapter =====
    inner class FileItemAdapter(private val data: List<FileItem>) :
        RecyclerView.Adapter<FileItemVH>() {
        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): FileItemVH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_batch_file_capsule, parent, false)
            // The capsule layout's root must be a ViewGroup, or this cast throws.
            return FileItemVH(view as ViewGroup)
        }

        override fun onBindViewHolder(holder: FileItemVH, position: Int) {
            holder.bind(data[position])
        }

        override fun getItemCount(): Int = data.size
    }

    // ===== RecyclerView.ViewHolder =====
    inner class FileItemVH(private val root: android.view.ViewGroup) :
        RecyclerView.ViewHolder(root) {
        private val tvName: TextView = root.findViewById(R.id.tv_name)
        private val tvExt: TextView = root.findViewById(R.id.tv_ext)
        fun bind(item: FileItem) {
            // Uses the activity-wide count rather than `data.size`, and both adapters are
            // constructed with fileItems.
            val total = fileItems.size

            val base = renameBase

            val namePart = item.name.substringBeforeLast('.', item.name)

            val finalName = if (base.isNullOrEmpty()) namePart else {
                // Uses the row position for numbering, so position 0 of 5 gives "_1". This matches
                // the save, where globalIndex follows the same order.
                val suffix = if (total > 1) "_${adapterPosition + 1}" else ""

                val ext = (extOverride ?: item.ext).trim(*charArrayOf())

                val extPart = if (ext.isEmpty()) "" else ".$ext"

                "$base$suffix$extPart"
            }

            tvName.text = finalName

            val effectiveExt = (extOverride ?: item.ext).trim(*charArrayOf())

            tvExt.text = if (effectiveExt.isEmpty()) getString(R.string.no_extension) else effectiveExt

            // 适配夜间模式的胶囊样式
            val isDark = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
            val borderColor = if (isDark) Color.WHITE else Color.parseColor("")

            root.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE

                cornerRadius = 14f * root.resources.displayMetrics.density

                val strokeW = (2f * root.resources.displayMetrics.density).toInt()
                setStroke(strokeW, borderColor)

                setColor(Color.TRANSPARENT)
            }

            // The listener is reassigned on every bind so that a recycled holder shows the current
            // item. The dialog shows the original name, not the renamed one.
            tvName.setOnClickListener {
                // 点击文件名：显示完整文件名
                AlertDialog.Builder(this@ClassicBatchRenamePreviewActivity)
                    .setTitle(getString(R.string.file_name))
                    .setMessage(item.name)
                    .setPositiveButton(getString(R.string.ok), null)
                    .show()
            }
        }
    }

    /**
     * While the folder panel is visible, Back returns to the first stage instead of finishing the
     * activity.
     */
    override fun onBackPressed() {
        if (folderPanel.visibility == View.VISIBLE) {
            // 从文件夹面板返回正常面板
            folderPanel.animate().translationY(-folderPanel.height.toFloat()).alpha(0f)
                .setDuration(200).withEndAction {
                    folderPanel.visibility = View.GONE
                    // Resets the offset left by animateToFolderPanel so the bottom panel fades in
                    // at its normal position.
                    bottomPanel.translationY = 0f
                    bottomPanel.alpha = 0f
                    bottomPanel.visibility = View.VISIBLE
                    bottomPanel.animate().alpha(1f).setDuration(200).start()
                }.start()
        } else {
            super.onBackPressed()
        }
    }

    private fun openFolderPicker() {
        val flags =
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(flags)
        }
        pickFolderLauncher.launch(i)
    }

    /**
     * Registered in a property initializer so registration happens while the activity is
     * constructed, before it starts, as the Activity Result API requires.
     */
    private val pickFolderLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == Activity.RESULT_OK) {
                // A cancelled picker or a result without data keeps the previous pickedTreeUri.
                val uri = res.data?.data ?: return@registerForActivityResult
                pickedTreeUri = uri
                // Persisting read/write access keeps the tree usable for later saves, including
                // after a restart.
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                tvTargetDir.text = "${getReadablePathForTreeUri(uri)}"
            }
        }

    // ===== 图片处理辅助函数 =====
    private fun isImageFormat(ext: String): Boolean {
        val imageExts = setOf("jpg", "jpeg", "png", "", "gif", "bmp")
        return imageExts.contains(ext.lowercase())
    }

    /**
     * Relies on the resolver's MIME type and returns false when it is null or the lookup throws.
     */
    private fun isImageFile(uri: Uri): Boolean {
        return try {
            val mimeType = contentResolver.getType(uri)
            mimeType?.startsWith("image/") == true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Only JPG, PNG and WEBP map to converter formats. Any other extension gives null, which
     * disables conversion in saveAllWithBatches.
     */
    private fun extToImageFormat(ext: String): ImageFormatConverter.ImageFormat? {
        return when (ext.lowercase()) {
            "jpg", "jpeg" -> ImageFormatConverter.ImageFormat.JPG
            "png" -> ImageFormatConverter.ImageFormat.PNG
            "webp" -> ImageFormatConverter.ImageFormat.WEBP
            else -> null
        }
    }

    // ===== 批量保存功能 =====

    /**
     * 根据最大堆内存返回合适的批次大小
     */
    private fun detectBatchSize(): Int {
        // Reads the heap limit in megabytes, so 512 MB selects a base of 5.
        val maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024 // MB
        val batchSize = when {
            maxMemory < 1024 -> 5
            maxMemory < 2048 -> 10
            maxMemory < 4096 -> 15
            else -> 20
        }
        // Scales the base by 0.8 and truncates, with a floor of 3: 5 gives 4, 10 gives 8, 15 gives
        // 12, 20 gives 16.
        return (batchSize * 0.8).toInt().coerceAtLeast(3)
    }

    /**
     * 在目标目录下解析文件，文件必须直接位于该目录中
     */
    private fun resolveTargetFile(dir: File, name: String): File {
        val target = File(dir, name)
        // Comparing canonical parents rejects names that leave the directory or contain subpaths.
        // "../x.jpg" or "sub/x.jpg" throws, and that file is counted as a failure.
        if (target.canonicalFile.parentFile != dir.canonicalFile) {
            throw RuntimeException("invalid target name: $name")
        }
        return target
    }

    /**
     * 获取当前分钟格式的文件夹名
     */
    private fun currentMinuteFolderName(): String {
        return SimpleDateFormat("", Locale.getDefault()).format(Date())
    }

    /**
     * 批量保存所有文件
     */
    private fun saveAllWithBatches(items: List<FileItem>) {
        // 显示进度覆盖层
        showOverlay()

        // File work runs on IO, and UI updates switch back to Main through withContext. The
        // overlay was already shown on the calling thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val batchSize = detectBatchSize()
                // chunked keeps the order and leaves only the last chunk short: 10 items with a
                // batch size of 4 give 4, 4 and 2.
                val batches = items.chunked(batchSize)
                val totalBatches = batches.size
                
                Log.d("ClassicBatchRename", "开始保存，共 ${items.size} 个文件，批次大小: $batchSize" + "" + totalBatches)
                
                var successCount = 0
                var failCount = 0
                // Computed once per save, so every file from one run lands in the same subfolder.
                val minuteFolder = currentMinuteFolderName()
                
                // 未选择 SAF 文件夹时，创建目标目录
                val treeDoc = if (pickedTreeUri == null) {
                    // In non-SAF mode, treeDoc is a plain File directory. It is null when a tree
                    // is picked, and each `!!` below sits only on the non-SAF branch.
                    val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    File(downloads, "极速压图/经典级布局/批量改后缀/$minuteFolder")
                } else null
                
                if (treeDoc != null && !treeDoc.exists()) {
                    treeDoc.mkdirs()
                    Log.d("ClassicBatchRename", "创建目标文件夹: ${treeDoc.absolutePath}")
                }
                
                batches.forEachIndexed { batchIndex, batch ->
                    Log.d("ClassicBatchRename", "" + (batchIndex + 1) + "/" + totalBatches + "" + batch.size + "")
                    
                    batch.forEachIndexed { itemIndex, item ->
                        val globalIndex = batchIndex * batchSize + itemIndex
                        
                        try {
                            // globalIndex recovers the position in items. It is valid because
                            // every chunk except the last is full: with a batch size of 4, batch 2
                            // item 1 is index 9.
                            val uri = Uri.parse(uriStrings[globalIndex])

                            // 计算重命名后的文件名
                            val newName = run {
                                // Falls back to the original stem when no base name is set.
                                val base = renameBase ?: item.name.substringBeforeLast('.', item.name)
                                var candidate = base
                                // The suffix is added whenever there is more than one file, even
                                // without renameBase: "a.jpg" and "b.jpg" become "a_1.jpg" and
                                // "b_2.jpg".
                                if (items.size > 1) candidate += "_${globalIndex + 1}"
                                val ext = (extOverride ?: item.ext).trim(*charArrayOf()).lowercase()
                                if (ext.isNotEmpty()) candidate += ".$ext"
                                candidate
                            }
                            
                            // 源与目标均为不同的图片格式时，转换格式
                            val ext = (extOverride ?: item.ext).trim(*charArrayOf()).lowercase()
                            // Conversion happens only when both extensions map to known formats
                            // that differ. jpg to png converts, while jpg to jpeg maps to JPG both
                            // times and is copied.
                            val sourceFormat = extToImageFormat(item.ext.trim(*charArrayOf()))
                            val targetFormat = extToImageFormat(ext)

                            if (isImageFile(uri) && isImageFormat(ext) &&
                                sourceFormat != null && targetFormat != null && sourceFormat != targetFormat) {
                                // 需要转换格式
                                val converted = ImageFormatConverter.convertImage(
                                    this@ClassicBatchRenamePreviewActivity, 
                                    uri, 
                                    targetFormat, 
                                    90
                                )
                                if (converted != null) {
                                    if (pickedTreeUri != null) {
                                        // SAF 模式
                                        val tree = DocumentFile.fromTreeUri(this@ClassicBatchRenamePreviewActivity, pickedTreeUri!!)
                                        // The minute folder is looked up again for every file and
                                        // created on first use, so later files reuse it.
                                        val dir = tree?.findFile(minuteFolder) ?: tree?.createDirectory(minuteFolder)
                                        val doc = dir?.createFile(targetFormat.mimeType, newName)
                                            ?: throw RuntimeException("create doc fail")
                                        val out = contentResolver.openOutputStream(doc.uri)
                                            ?: throw RuntimeException("open out fail")
                                        FileInputStream(converted).use { input ->
                                            out.use { output -> input.copyTo(output) }
                                        }
                                    } else {
                                        // 传统文件模式
                                        val target = resolveTargetFile(treeDoc!!, newName)
                                        FileInputStream(converted).use { input ->
                                            FileOutputStream(target).use { output -> input.copyTo(output) }
                                        }
                                    }
                                    // The temp file is deleted only after a successful write. If
                                    // the write throws, the catch below counts a failure.
                                    converted.delete() // 清理临时文件
                                    successCount++
                                    Log.d("ClassicBatchRename", "" + newName)
                                } else {
                                    failCount++
                                    Log.w("ClassicBatchRename", "" + newName)
                                }
                            } else {
                                // 直接复制文件，不进行格式转换
                                val pfd = try {
                                    // The descriptor is opened on the main thread. Both exception
                                    // types are rethrown as RuntimeException and counted as
                                    // per-file failures.
                                    withContext(Dispatchers.Main) {
                                        contentResolver.openFileDescriptor(uri, "r")
                                    }
                                } catch (e: SecurityException) {
                                    Log.e("ClassicBatchRename", "打开文件描述符失败（权限问题）: $uri", e)
                                    throw RuntimeException("open file descriptor fail (permission denied): $uri", e)
                                } catch (e: Exception) {
                                    Log.e("ClassicBatchRename", "打开文件描述符异常: $uri", e)
                                    throw RuntimeException("open file descriptor fail: $uri", e)
                                }
                                if (pfd == null) throw RuntimeException("open file descriptor fail (null): $uri")
                                // Closing this stream through `use` also closes the descriptor.
                                val input = ParcelFileDescriptor.AutoCloseInputStream(pfd)
                                if (pickedTreeUri != null) {
                                    // SAF 模式
                                    val tree = DocumentFile.fromTreeUri(this@ClassicBatchRenamePreviewActivity, pickedTreeUri!!)
                                    val dir = tree?.findFile(minuteFolder) ?: tree?.createDirectory(minuteFolder)
                                    // The MIME type comes from the effective extension first, then
                                    // the source's type, then a generic binary type.
                                    val absoluteMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                                        ?: contentResolver.getType(uri) ?: "application/octet-stream"
                                    val doc = dir?.createFile(absoluteMime, newName)
                                        ?: throw RuntimeException("create doc fail")
                                    val out = contentResolver.openOutputStream(doc.uri)
                                        ?: throw RuntimeException("open out fail")
                                    input.use { stream ->
                                        out.use { output -> stream.copyTo(output) }
                                    }
                                } else {
                                    // 传统文件模式
                                    val target = resolveTargetFile(treeDoc!!, newName)
                                    input.use { stream ->
                                        FileOutputStream(target).use { output -> stream.copyTo(output) }
                                    }
                                }
                                successCount++
                                Log.d("ClassicBatchRename", "" + newName)
                            }

                        } catch (e: Exception) {
                            // Per-file errors are counted and the loop continues with the next
                            // file.
                            failCount++
                            Log.e("ClassicBatchRename", "${item.name}", e)
                        }
                    }
                    
                    // 更新进度
                    val progress = ((batchIndex + 1) * 100 / totalBatches)
                    // Progress is measured in batches, not files: 3 batches report 33, 66 and 100.
                    withContext(Dispatchers.Main) {
                        updateProgress(progress)
                    }
                    
                    // 批次之间稍作停顿
                    if (batchIndex < totalBatches - 1) {
                        // The pause is skipped after the last batch so the summary appears without
                        // delay.
                        delay(100)
                    }
                }
                
                // The summary always reports both counts. Per-file errors never reach the outer
                // catch.
                withContext(Dispatchers.Main) {
                    hideOverlay()
                    Toast.makeText(
                        this@ClassicBatchRenamePreviewActivity,
                        "保存完成：成功 $successCount 个，失败 $failCount 个",
                        Toast.LENGTH_LONG
                    ).show()
                }

            } catch (e: Exception) {
                // Catches errors outside the per-file try, such as in batch sizing, directory
                // setup or the Main-thread hops.
                Log.e("ClassicBatchRename", "保存过程异常", e)
                withContext(Dispatchers.Main) {
                    hideOverlay()
                    Toast.makeText(
                        this@ClassicBatchRenamePreviewActivity,
                        "保存失败: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    // ===== 进度条相关方法 =====
    private fun showOverlay() {
        // If updating the views throws, a toast shows the same warning instead.
        try {
            overlay.visibility = View.VISIBLE
            overlayProgress.visibility = View.VISIBLE
            overlayText.visibility = View.VISIBLE
            overlayText.text = "保存中，请勿退出\n保存可能需要较长时间，请耐心等待"
            overlayProgress.progress = 0
        } catch (e: Exception) {
            Toast.makeText(this, "保存中，请勿退出", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called on Main from saveAllWithBatches after success or after the outer failure.
     */
    fun hideOverlay() {
        try {
            overlay.visibility = View.GONE
            overlayProgress.visibility = View.GONE
            overlayText.visibility = View.GONE
        } catch (e: Exception) {
            // 忽略错误
        }
    }

    /**
     * Receives a percentage from 0 to 100 and updates both the bar and the text.
     */
    fun updateProgress(progress: Int) {
        try {
            overlayProgress.progress = progress
            overlayText.text = "保存中，请勿退出\n进度: $progress%"
        } catch (e: Exception) {
            // 忽略错误
        }
    }
}
