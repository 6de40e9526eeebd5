/*
 * Shows a screen for turning a single picked image into a PDF. It has two layouts: a start view
 * with a chance counter and a select button, and a convert view with a preview, an editable PDF
 * name and a convert button. `onCreate` picks the view from an optional `image_uri` extra.
 * Otherwise the select button checks the media-read permission, opens the picker, and the picker
 * callback switches to the convert view. Converting spends one `image_to_pdf` chance from
 * `ChanceManager` and writes the PDF into `cacheDir` through `ImageToPdfConverter` on the IO
 * dispatcher. On success it opens `ImageToPdfResultActivity` with the file's path, name and size.
 */
package com.example.myapplication

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch
import java.io.File

/**
 * 图片转PDF页面
 */
class ImageToPdfActivity : BaseActivity() {

    private lateinit var btnSettings: ImageButton
    private lateinit var btnLeftMenu: Button
    private lateinit var btnSelectImage: Button
    private lateinit var tvCounter: TextView

    /**
     * Set to true only when the activity is launched with an `image_uri` extra.
     */
    private var isInConvertView = false
    /**
     * The image being converted, shared by both views; every preview, name lookup and conversion
     * reads it.
     */
    private var imageUri: Uri? = null
    /**
     * Display name reported by the content provider, filled in by the background metadata load in
     * `showConvertView` or by `loadImage`.
     */
    private var originalFileName: String = ""
    /**
     * Output name for the PDF, derived from `originalFileName` and then replaceable through the
     * rename dialog; the convert button reads it at click time.
     */
    private var pdfFileName: String = ""
    /**
     * Must match the check in `onRequestPermissionsResult` so the permission answer is routed back
     * to `openImagePicker`.
     */
    private val PERMISSION_REQUEST_CODE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        getSharedPreferences("theme_prefs", MODE_PRIVATE)

        super.onCreate(savedInstanceState)

        // 检查是否有传入图片URI
        val imageUriString = intent.getStringExtra("image_uri")
        // A string URI passed in the intent skips the start view and goes straight to conversion.
        if (imageUriString != null) {
            imageUri = imageUriString.toUri()
            isInConvertView = true
            showConvertView()
        } else {
            // Without an extra the start view is shown, and `tvCounter` and the other `lateinit`
            // fields are initialised only on this path.
            showMainView()
        }
    }

    /**
     * 显示主界面
     */
    private fun showMainView() {
        // Replaces the whole content view, so every `findViewById` below must run after this call.
        setContentView(R.layout.activity_image_to_pdf)

        // 设置状态栏背景色
        window.statusBarColor = ContextCompat.getColor(this, R.color.backgroundColor)

        // 根据日间/夜间模式设置状态栏图标颜色
        val isDarkMode = androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() ==
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
        // Assigning the flag outright, rather than OR-ing it, also clears any other system UI
        // flags set earlier.
        if (isDarkMode) {
            // 夜间模式：清除浅色状态栏标志，使用白色图标
            window.decorView.systemUiVisibility = 0
        } else {
            // 日间模式：设置浅色状态栏，使用黑色图标
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // 初始化控件
        btnSettings = findViewById(R.id.btn_settings)
        btnLeftMenu = findViewById(R.id.btn_left_menu)
        btnSelectImage = findViewById(R.id.btn_select_image)
        tvCounter = findViewById(R.id.tv_counter)

        // 设置按钮文字颜色
        val isNight = androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() ==
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
        // In night mode the select button text is forced to black; otherwise the `buttonTextColor`
        // resource is used.
        btnSelectImage.setTextColor(
            if (isNight) android.graphics.Color.BLACK
            else ContextCompat.getColor(this, R.color.buttonTextColor)
        )

        // 设置Banner数字和文字
        updateCounterUI()
        // Tapping the chance counter opens the screen where more chances can be obtained.
        tvCounter.setOnClickListener {
            startActivity(Intent(this, ChanceAcquisitionActivity::class.java))
        }

        // 设置选择图片按钮文字
        btnSelectImage.text = getString(R.string.select_image)

        // 设置批量处理说明文字颜色
        val tvBatchHint = findViewById<TextView>(R.id.tv_batch_hint)
        // Safe-call because the hint view is looked up by id and may not exist in the layout.
        tvBatchHint?.setTextColor(
            if (isNight) android.graphics.Color.WHITE
            else android.graphics.Color.parseColor("#0A36FF")
        )

        // 设置点击事件
        btnSettings.setOnClickListener { view ->
            val popup = SettingsMenuPopupWindow(this, view)
            popup.showAsDropDown(view, 0, 0)
        }

        // The picker opens only once the read permission is granted, either here or later in
        // `onRequestPermissionsResult`.
        btnSelectImage.setOnClickListener {
            checkAndRequestPermissions()
        }

        // 左上角按钮点击返回上一页
        btnLeftMenu.setOnClickListener {
            finish()
        }

        // 注册图片选择结果监听
        supportFragmentManager.setFragmentResultListener("image_selected", this) { _, bundle ->
            val selectedUri = bundle.getParcelable<Uri>("selected_image_uri")
            // Results posted under the `image_selected` key with a `selected_image_uri` parcelable
            // also switch to the convert view; a missing URI is ignored.
            selectedUri?.let {
                imageUri = it
                showConvertView()
            }
        }
    }

    /**
     * 显示转换界面
     */
    private fun showConvertView() {
        // Replaces the start layout, so views fetched in `showMainView` no longer belong to the
        // screen after this.
        setContentView(R.layout.activity_image_to_pdf_convert)

        // 设置状态栏：日间白色背景+黑色图标，夜间深色背景+白色图标
        val isDarkMode = androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() ==
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES

        // Unlike the start view, day mode here ORs the light-status-bar flag into the existing
        // flags instead of replacing them.
        if (isDarkMode) {
            window.statusBarColor = android.graphics.Color.parseColor("#181818")
            window.decorView.systemUiVisibility = 0
        } else {
            window.statusBarColor = android.graphics.Color.WHITE
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // 初始化控件
        val tvFileName = findViewById<TextView>(R.id.tv_file_name)
        val tvFileSize = findViewById<TextView>(R.id.tv_file_size)
        val ivImage = findViewById<ImageView>(R.id.iv_image)
        val btnConvert = findViewById<Button>(R.id.btn_compress)

        // 加载图片信息
        imageUri?.let { uri ->
            lifecycleScope.launch {
                // The content-provider query runs on IO; it also writes `originalFileName` and
                // `pdfFileName` from this background thread before the Main block reads them.
                val fileInfo = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    var displayName = ""
                    var fileSize = 0L
                    // Missing columns (index -1) or an empty cursor leave the defaults: an empty
                    // name and size 0.
                    contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                            if (nameIndex >= 0) displayName = cursor.getString(nameIndex) ?: ""
                            if (sizeIndex >= 0) fileSize = cursor.getLong(sizeIndex)
                        }
                    }

                    // PDF name rule: "IMG_01.jpeg" has its last dot at index 6, giving
                    // "IMG_01.pdf"; "scan" has no dot and becomes "scan.pdf"; ".nomedia" has its
                    // dot at index 0, so nothing is stripped and it becomes ".nomedia.pdf".
                    originalFileName = displayName
                    // 生成PDF文件名
                    val lastDotIndex = displayName.lastIndexOf('.')
                    pdfFileName = if (lastDotIndex > 0) {
                        displayName.substring(0, lastDotIndex) + ".pdf"
                    } else {
                        "$displayName.pdf"
                    }

                    Pair(displayName, fileSize)
                }

                // Back on the main thread to touch views; the size comes from the returned pair,
                // while the name is re-read from the field.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    // 加载图片
                    Glide.with(this@ImageToPdfActivity)
                        .load(imageUri)
                        .into(ivImage)

                    // 设置文件名：超过12位显示前5位+...+后5位
                    val fileName = originalFileName
                    // Names longer than 12 characters keep 5 characters at each end; for example
                    // "holiday_photo.jpg" (17 characters) shows as "holid...o.jpg".
                    val displayName = if (fileName.length > 12) {
                        val front = fileName.substring(0, 5)
                        val back = fileName.substring(fileName.length - 5)
                        "$front...$back"
                    } else {
                        fileName
                    }
                    tvFileName.text = displayName

                    // 设置文件大小
                    tvFileSize.text = formatFileSize(fileInfo.second)
                }
            }
        }

        // 文件名点击可编辑
        tvFileName.setOnClickListener {
            // The rename dialog is inflated fresh on every tap, so it always starts from the
            // current `pdfFileName`.
            val dialogView = android.view.LayoutInflater.from(this).inflate(R.layout.dialog_rename, null)

            val etName = dialogView.findViewById<android.widget.EditText>(R.id.et_name)
            val etExt = dialogView.findViewById<android.widget.EditText>(R.id.et_ext)
            val tvError = dialogView.findViewById<TextView>(R.id.tv_error)
            val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
            val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)

            // 分离主文件名与扩展名
            val lastDotIndex = pdfFileName.lastIndexOf('.')
            // The name field gets the part before the last dot, and the extension field is always
            // filled with ".pdf" whatever the current suffix is.
            if (lastDotIndex > 0) {
                etName.setText(pdfFileName.substring(0, lastDotIndex))
                etExt.setText(".pdf")
            } else {
                etName.setText(pdfFileName)
                etExt.setText(".pdf")
            }

            // 扩展名输入框禁用编辑
            etExt.isEnabled = false

            // A plain `Dialog` stretched to full width, with the layout's own buttons handling
            // confirm and cancel.
            val dialogWithInput = Dialog(this)
            dialogWithInput.setContentView(dialogView)
            dialogWithInput.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            btnCancel.setOnClickListener { dialogWithInput.dismiss() }

            // The name is trimmed and the extension is trimmed and lower-cased before validation,
            // so " .PDF " would pass; the dialog stays open while an error is shown.
            btnOk.setOnClickListener {
                val inputName = etName.text.toString().trim()
                val inputExt = etExt.text.toString().trim().lowercase()

                // Empty name is checked first; only when both checks pass is `pdfFileName`
                // replaced and the dialog closed.
                when {
                    inputName.isEmpty() -> {
                        tvError.text = getString(R.string.file_name_empty)
                        tvError.visibility = View.VISIBLE
                    }
                    inputExt != ".pdf" -> {
                        tvError.text = getString(R.string.ext_invalid_pdf)
                        tvError.visibility = View.VISIBLE
                    }
                    else -> {
                        pdfFileName = inputName + inputExt
                        tvError.visibility = View.GONE
                        dialogWithInput.dismiss()
                    }
                }
            }

            dialogWithInput.show()
        }

        // 转换按钮点击
        btnConvert.setOnClickListener {
            // Guard before spending a chance, so no chance is used when there is no image.
            if (imageUri == null) {
                Toast.makeText(this, getString(R.string.select_at_least_one), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Consumes one chance under the `image_to_pdf` key; if that fails, the dialog offering
            // more chances is shown and nothing else happens.
            if (!ChanceManager.consumeChance(this, "image_to_pdf", 1)) {
                showNoChanceDialog()
                return@setOnClickListener
            }
            Toast.makeText(this, getString(R.string.used_chance_count, 1), Toast.LENGTH_SHORT).show()

            // 转换中状态（锁定+按钮文字变化）
            btnConvert.isEnabled = false
            // The button is disabled for the whole conversion, preventing a second tap from
            // spending another chance; it is restored on the main thread afterwards in both
            // outcomes.
            btnConvert.text = getString(R.string.converting_to_pdf)

            lifecycleScope.launch {
                // Taking `File(...).name` keeps only the last path segment ("a/b.pdf" becomes
                // "b.pdf"), so the output lands directly in `cacheDir`, and later renames do not
                // affect this run.
                val pdfFileNameSnapshot = File(pdfFileName).name  // 先捕获外部变量

                // Every outcome becomes a map: success carries path, name and size, while failure
                // carries an error message taken from the exception or a fixed text.
                val result = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    try {
                        val outputPdfFile = File(cacheDir, pdfFileNameSnapshot)

                        val success = ImageToPdfConverter.convertImageToPdf(
                            context = this@ImageToPdfActivity,
                            imageUri = imageUri!!,
                            outputPdfFile = outputPdfFile,
                            pageSize = ImageToPdfConverter.PageSize.A4,
                            fitToPage = true
                        )

                        // Success requires both the converter's return value and an existing
                        // output file.
                        if (success && outputPdfFile.exists()) {
                            mapOf(
                                "success" to true,
                                "file_path" to outputPdfFile.absolutePath,
                                "file_name" to pdfFileNameSnapshot,  // 使用捕获的值
                                "file_size" to outputPdfFile.length()
                            )
                        } else {
                            mapOf("success" to false, "error" to "转换失败")
                        }
                    } catch (e: Exception) {
                        Log.e("ImageToPdfActivity", "转换失败", e)
                        mapOf("success" to false, "error" to (e.message ?: "转换失败"))
                    }
                }

                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    btnConvert.text = getString(R.string.start_convert_to_pdf)
                    btnConvert.isEnabled = true

                    // The casts depend on the keys each branch puts in the map: `file_path`,
                    // `file_name` and `file_size` only on success, and `error` only on failure.
                    if (result["success"] as Boolean) {
                        val intent = Intent(this@ImageToPdfActivity, ImageToPdfResultActivity::class.java)
                        intent.putExtra("file_path", result["file_path"] as String)
                        intent.putExtra("file_name", result["file_name"] as String)
                        intent.putExtra("file_size", result["file_size"] as Long)
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@ImageToPdfActivity, result["error"] as String, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        // 全屏预览
        val fullscreenDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        // 创建根布局FrameLayout（用于叠加全屏图片和文字）
        val rootLayout = android.widget.FrameLayout(this)
        // A black full-screen overlay is built once per `showConvertView` and only shown when the
        // preview image is tapped.
        rootLayout.setBackgroundColor(android.graphics.Color.BLACK)

        val fullImageView = ImageView(this)
        fullImageView.layoutParams = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT
        )
        fullImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // Initial load of the image into the overlay; the tap handler loads it again before each
        // show.
        imageUri?.let {
            Glide.with(this)
                .load(it)
                .into(fullImageView)
        }

        // 全屏文字（显示文件名和大小，左下角）
        val fullText = TextView(this)
        val isNightMode = androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() ==
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES

        // 获取文件大小并显示（包含文件名和大小）
        imageUri?.let { uri ->
            var fileSize = 0L
            // Synchronous size lookup; here `originalFileName` may still be empty because the
            // background load above may not have finished.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0) {
                        fileSize = cursor.getLong(sizeIndex)
                    }
                }
            }
            fullText.text = getString(R.string.image_info_format, originalFileName, formatFileSize(fileSize))
        }

        fullText.setTextColor(ContextCompat.getColor(this, R.color.buttonColor))
        fullText.textSize = 16f
        fullText.setPadding(24, 0, 0, 24)

        // The text shadow is added in night mode only.
        if (isNightMode) {
            fullText.setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
        }

        val textParams = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Anchors the file info text to the bottom-start corner over the image.
        textParams.gravity = android.view.Gravity.BOTTOM or android.view.Gravity.START

        // 添加到布局
        rootLayout.addView(fullImageView)
        rootLayout.addView(fullText, textParams)

        fullscreenDialog.setContentView(rootLayout)
        // Sizes the overlay's window to fill the screen.
        fullscreenDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // 点击任意位置关闭
        rootLayout.setOnClickListener { fullscreenDialog.dismiss() }

        // 返回键关闭
        fullscreenDialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK &&
                event.action == android.view.KeyEvent.ACTION_UP) {
                // Only the release of the back key dismisses and consumes the event; every other
                // key returns false so default handling continues.
                fullscreenDialog.dismiss()
                true
            } else {
                false
            }
        }

        // Each tap reloads the image and rebuilds the caption, so it reflects the name filled in
        // by the background load and the current size.
        ivImage.setOnClickListener {
            imageUri?.let {
                Glide.with(this)
                    .load(it)
                    .into(fullImageView)

                // 更新全屏文字
                var fileSize = 0L
                // A cursor without a size column, or one that is empty, leaves the size at 0,
                // which `formatFileSize` shows as "0B".
                contentResolver.query(it, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        if (sizeIndex >= 0) {
                            fileSize = cursor.getLong(sizeIndex)
                        }
                    }
                }
                fullText.text = getString(R.string.image_info_format, originalFileName, formatFileSize(fileSize))

                fullscreenDialog.show()
            }
        }
    }

    /**
     * 加载图片
     */
    private fun loadImage(uri: Uri, fileNameView: TextView, fileSizeView: TextView, imageView: ImageView) {
        // Synchronous version of the metadata load: it queries the name and size on the calling
        // thread and updates `originalFileName`, `pdfFileName` and the two text views.
        Glide.with(this)
            .load(uri)
            .into(imageView)

        // 获取图片信息
        var fileSize = 0L
        // The cursor is closed by `use` even if reading a column throws.
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)

                if (nameIndex >= 0) {
                    originalFileName = cursor.getString(nameIndex) ?: ""
                    // 生成PDF文件名
                    val lastDotIndex = originalFileName.lastIndexOf('.')
                    // Same naming rule as in `showConvertView`: the text after the last dot is
                    // replaced with ".pdf" only when that dot is not the first character.
                    pdfFileName = if (lastDotIndex > 0) {
                        originalFileName.substring(0, lastDotIndex) + ".pdf"
                    } else {
                        "$originalFileName.pdf"
                    }
                }
                if (sizeIndex >= 0) {
                    fileSize = cursor.getLong(sizeIndex)
                }
            }
        }

        // 设置文件名：超过12位显示前5位+...+后5位
        val fileName = originalFileName
        // Same 12-character truncation as the convert view, keeping the first and last 5
        // characters.
        val displayName = if (fileName.length > 12) {
            val front = fileName.substring(0, 5)
            val back = fileName.substring(fileName.length - 5)
            "$front...$back"
        } else {
            fileName
        }
        fileNameView.text = displayName
        fileSizeView.text = formatFileSize(fileSize)
    }

    /**
     * 打开图片选择器
     */
    private fun openImagePicker() {
        // The callback stores the picked URI and rebuilds the screen as the convert view.
        val bottomSheet = ImagePickerBottomSheet(
            { uri ->
                imageUri = uri
                showConvertView()
            },
            null,
            1,
            true
        )
        bottomSheet.show(supportFragmentManager, "ImagePickerBottomSheet")
    }

    /**
     * 检查并请求权限
     */
    private fun checkAndRequestPermissions() {
        // From Android 13 (TIRAMISU) on, the picker needs READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later check `READ_MEDIA_IMAGES`, while older versions check
            // `READ_EXTERNAL_STORAGE`; in both cases an already granted permission opens the
            // picker at once.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), PERMISSION_REQUEST_CODE)
            } else {
                openImagePicker()
            }
        } else {
            // Before Android 13, the legacy storage read permission is checked instead.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    PERMISSION_REQUEST_CODE
                )
            } else {
                openImagePicker()
            }
        }
    }

    /**
     * The answer to the request made in `checkAndRequestPermissions`; other request codes only
     * reach `super`.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // A single permission is requested, so only the first result is checked; an empty
            // result array, as when the request is interrupted, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker()
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.permission_denied_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * 格式化文件大小
     */
    fun formatFileSize(size: Long): String {
        // Thresholds use strict greater-than: 1024 bytes shows "1024B", 2048 shows "2KB" (integer
        // division), exactly 1048576 shows "1024KB", and 1572864 shows "1.5MB".
        return when {
            size > 1024 * 1024 -> String.format("%.1fMB", size / (1024f * 1024))
            size > 1024 -> String.format("%dKB", size / 1024)
            else -> String.format("%dB", size)
        }
    }

    /**
     * 更新计数器UI
     */
    private fun updateCounterUI() {
        // Counts of zero or less are shown as "0"; positive counts are shown as they are.
        val chanceCount = ChanceManager.getChanceCount(this)
        val tvCounterText = if (chanceCount > 0) {
            chanceCount.toString()
        } else {
            "0"
        }
        tvCounter.text = tvCounterText
    }

    /**
     * `tvCounter` is assigned only in `showMainView`, so the check skips the refresh when the
     * activity opened straight into the convert view.
     */
    override fun onResume() {
        super.onResume()
        if (::tvCounter.isInitialized) {
            updateCounterUI()
        }
    }

    /**
     * Shown when `consumeChance` fails; the positive button opens `ChanceAcquisitionActivity`, and
     * cancel just closes the dialog.
     */
    private fun showNoChanceDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.no_chance_dialog_title))
            .setMessage(getString(R.string.no_chance_dialog_message))
            .setPositiveButton(getString(R.string.go_to_get_chance)) { _, _ ->
                startActivity(Intent(this, ChanceAcquisitionActivity::class.java))
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
}
