/*
 * Lets the user choose one image, shows its name and size, allows renaming it, then mirrors it
 * horizontally off the main thread and passes the saved copy to ImageFlipResultActivity. onCreate
 * picks the start screen from the "image_uri" extra. On the picker screen, the select button goes
 * through the permission check to ImagePickerBottomSheet. Its callback posts an "image_selected"
 * fragment result, which the listener registered in showMainView turns into imageUri before
 * switching to the convert screen. imageUri and originalFileName are shared state: the convert
 * screen fills the name from the content resolver, the rename dialog overwrites it, and the flip
 * reads it to build the output name and format.
 */
package com.example.myapplication

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageFlipActivity : BaseActivity() {

    /**
     * These views are only assigned in showMainView, so updateCounterUI and anything else touching
     * them must run after that layout is set.
     */
    private lateinit var btnSettings: ImageButton
    private lateinit var btnLeftMenu: Button
    private lateinit var btnSelectImage: Button
    private lateinit var tvCounter: TextView

    private val PERMISSION_REQUEST_CODE = 100
    private var isInConvertView = false  // 是否在转换页面
    /**
     * Set from the intent extra or the picker result, and read with !! in background work; the
     * null checks before each launch are what keep that from throwing.
     */
    var imageUri: Uri? = null  // 保存图片URI
    /**
     * Empty until the query in showConvertView returns. A flip started before then gets extension
     * "png" and output name "_flipped.png".
     */
    var originalFileName: String = ""  // 保存原始文件名

    override fun onCreate(savedInstanceState: Bundle?) {
        getSharedPreferences("theme_prefs", Context.MODE_PRIVATE)

        super.onCreate(savedInstanceState)

        // 获取图片URI
        val uriString = intent.getStringExtra("image_uri")
        // A missing extra leaves imageUri null, which selects the picker screen below.
        imageUri = uriString?.let { Uri.parse(it) }

        // 根据是否有图片URI决定初始视图
        if (imageUri != null) {
            isInConvertView = true
            showConvertView()
        } else {
            showMainView()
        }
    }

    /**
     * Inflates the picker layout, styles the status bar and button, and wires settings, counter,
     * close and selection; it is the only place the lateinit views get values.
     */
    private fun showMainView() {
        setContentView(R.layout.activity_image_flip)

        // 状态栏黑字/白字 自动适配
        window.statusBarColor = ContextCompat.getColor(this, R.color.backgroundColor)
        // Night is taken from the current configuration's uiMode bits, so it follows whatever
        // night setting the system applied.
        val isNight = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (isNight) {
            0
        } else {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        btnSettings = findViewById(R.id.btn_settings)

        btnLeftMenu = findViewById(R.id.btn_left_menu)
        btnSelectImage = findViewById(R.id.btn_select_image)
        tvCounter = findViewById(R.id.tv_counter)

        // Checks AppCompatDelegate's default mode rather than the configuration tested above, so
        // the two can disagree when night mode follows the system.
        btnSelectImage.setTextColor(
            if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                Color.BLACK
            } else {
                ContextCompat.getColor(this, R.color.buttonTextColor)
            }
        )

        updateCounterUI()
        tvCounter.setOnClickListener {
            startActivity(Intent(this, ChanceAcquisitionActivity::class.java))
        }
        btnSelectImage.text = getString(R.string.select_image)


        val tvBatchHint = findViewById<TextView>(R.id.tv_batch_hint)
        tvBatchHint?.setTextColor(if (isNight) Color.WHITE else Color.parseColor("#0A36FF"))


        btnSettings.setOnClickListener { anchor ->
            val menu = SettingsMenuPopupWindow(this, anchor)
            menu.showAsDropDown(anchor, 0, 0)
        }

        btnSelectImage.setOnClickListener {
            checkAndRequestPermissions()
        }

        btnLeftMenu.setOnClickListener {
            finish()
        }

        // Receives the Uri posted by openImagePicker's callback. Registering again under the same
        // key replaces the earlier listener, and showConvertView then replaces the whole content
        // view.
        supportFragmentManager.setFragmentResultListener("image_selected", this) { _, bundle ->
            val uri = bundle.getParcelable<Uri>("selected_image_uri")
            uri?.let {
                imageUri = it
                showConvertView()
            }
        }
    }

    // 显示转换页面
    private fun showConvertView() {
        // Inflates the convert layout, loads the file's name and size in the background, and wires
        // the rename dialog and the flip button.
        setContentView(R.layout.activity_image_flip_convert)

        // 状态栏黑字/白字 自动适配
        val isNight = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        window.statusBarColor = if (isNight) {
            Color.parseColor("#181818")
        } else {
            Color.WHITE
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (isNight) {
            0
        } else {
            // In light mode the existing flags are kept and the light-status-bar flag is added; at
            // night all flags are cleared.
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }


        val tvFileName = findViewById<TextView>(R.id.tv_file_name)
        val tvFileSize = findViewById<TextView>(R.id.tv_file_size)
        val ivImage = findViewById<ImageView>(R.id.iv_image)
        val btnFlip = findViewById<Button>(R.id.btn_flip)

        // 加载图片和文件信息
        if (imageUri != null) {
            // 在后台线程加载文件信息
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    // 获取文件信息
                    val cursor = contentResolver.query(imageUri!!, null, null, null, null)
                    var fileName = ""
                    var fileSize = 0L
                    // use closes the cursor. A missing row or column leaves the defaults, an empty
                    // name and size 0.
                    cursor?.use {
                        if (it.moveToFirst()) {
                            val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                            if (nameIndex >= 0) fileName = it.getString(nameIndex) ?: ""
                            if (sizeIndex >= 0) fileSize = it.getLong(sizeIndex)
                        }
                    }

                    // Written from the IO thread, then read on the main thread in the block below.
                    originalFileName = fileName

                    // 在主线程更新UI
                    withContext(Dispatchers.Main) {
                        // 使用 Glide 加载图片
                        Glide.with(this@ImageFlipActivity)
                            .load(imageUri)
                            .into(ivImage)

                        // 显示文件名（过长时截断）
                        val displayName = if (originalFileName.length > 12) {
                            originalFileName.substring(0, 5) + "..." + originalFileName.substring(originalFileName.length - 5)
                        } else {
                            originalFileName
                        }
                        tvFileName.text = displayName
                        tvFileSize.text = formatFileSize(fileSize)
                    }
                }
            }
        }

        // 点击文件名弹出重命名对话框
        tvFileName.setOnClickListener {
            // Builds the rename dialog from dialog_rename. Confirming only changes
            // originalFileName; no file is renamed, but the new name drives the flipped file's
            // name and format.
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rename, null)
            val etName = dialogView.findViewById<EditText>(R.id.et_name)
            val etExt = dialogView.findViewById<EditText>(R.id.et_ext)
            val tvError = dialogView.findViewById<TextView>(R.id.tv_error)
            val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
            val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)

            val rawName = originalFileName
            val lastDotIndex = rawName.lastIndexOf('.')
            // Requiring the dot past index 0 keeps a leading-dot name such as ".nomedia" entirely
            // in the name field. "cat.PNG" splits into "cat" and ".PNG".
            if (lastDotIndex > 0) {
                val fileNameWithoutExt = rawName.substring(0, lastDotIndex)
                etName.setText(fileNameWithoutExt)
                etExt.setText("." + rawName.substring(lastDotIndex + 1))
            } else {
                etName.setText(rawName)
                etExt.setText("")
            }

            etExt.isEnabled = true

            val dialog = Dialog(this)
            dialog.setContentView(dialogView)
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            btnCancel.setOnClickListener { dialog.dismiss() }
            btnOk.setOnClickListener {
                val newName = etName.text.toString().trim()
                // The extension is lowercased but not checked. Typing "png" without a dot gives
                // "catpng", which the flip then treats as having no extension.
                val extInput = etExt.text.toString().trim().lowercase(Locale.ROOT)
                // An empty name shows the error and leaves the dialog open for another try.
                if (newName.isEmpty()) {
                    tvError.text = getString(R.string.file_name_empty)
                    tvError.visibility = View.VISIBLE
                    return@setOnClickListener
                }
                originalFileName = newName + extInput
                val displayName = if (originalFileName.length > 12) {
                    originalFileName.substring(0, 5) + "..." + originalFileName.substring(originalFileName.length - 5)
                } else {
                    originalFileName
                }
                tvFileName.text = displayName
                tvError.visibility = View.GONE
                dialog.dismiss()
            }
            dialog.show()
        }

        // 开始翻转按钮
        btnFlip.setOnClickListener {
            if (imageUri == null) {
                Toast.makeText(this, "请先选择图片", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The chance is consumed before any decoding, so it is spent whether or not the flip
            // later succeeds.
            if (!ChanceManager.consumeChance(this, "image_flip", 1)) {
                showNoChanceDialog()
                return@setOnClickListener
            }

            Toast.makeText(this, "已使用 1 次机会", Toast.LENGTH_SHORT).show()

            // 显示加载状态
            btnFlip.isEnabled = false
            btnFlip.text = "翻转中..."

            // 在后台线程进行图片翻转
            lifecycleScope.launch {
                // The work returns a map instead of throwing: "success" plus either "error" or the
                // path, display name and size the result screen needs.
                val result = withContext(Dispatchers.IO) {
                    try {
                        // 读取原图
                        val inputStream = contentResolver.openInputStream(imageUri!!)
                        // decodeStream returns null for data it cannot decode, which the check
                        // below turns into an error result.
                        val originalBitmap = BitmapFactory.decodeStream(inputStream)
                        inputStream?.close()

                        if (originalBitmap == null) {
                            return@withContext mapOf(
                                "success" to false,
                                "error" to "图片解码失败"
                            )
                        }

                        // 翻转图片
                        val flippedBitmap = flipImageHorizontally(originalBitmap)
                        // The original is released once the mirrored copy exists, so only one
                        // full-size bitmap stays alive for the encode step.
                        originalBitmap.recycle()

                        // 保存翻转后的图片
                        val fileName = originalFileName.substringBeforeLast('.', originalFileName)
                        val extension = originalFileName.substringAfterLast('.', "png")
                        val newFileName = "${fileName}_flipped.$extension"
                        // The file on disk gets a timestamp name in cacheDir. newFileName is only
                        // a display name handed to the result screen.
                        val outputFile = File(cacheDir, "flipped_${System.currentTimeMillis()}.$extension")
                        val outputStream = FileOutputStream(outputFile)

                        // 确定图片格式
                        val format = when (extension.lowercase()) {
                            "jpg", "jpeg" -> Bitmap.CompressFormat.JPEG
                            "png" -> Bitmap.CompressFormat.PNG
                            "webp" -> Bitmap.CompressFormat.WEBP
                            else -> Bitmap.CompressFormat.PNG
                        }

                        // Quality 90 applies to JPEG and WEBP; PNG is lossless and ignores it.
                        flippedBitmap.compress(format, 90, outputStream)
                        outputStream.close()
                        flippedBitmap.recycle()

                        mapOf(
                            "success" to true,
                            "file_path" to outputFile.absolutePath,
                            "file_name" to newFileName,
                            "file_size" to outputFile.length()
                        )
                    } catch (e: Exception) {
                        // Any exception becomes a failure map with its message, so the UI step
                        // below always gets a result.
                        Log.e("ImageFlipActivity", "翻转失败", e)
                        mapOf(
                            "success" to false,
                            "error" to (e.message ?: "翻转失败")
                        )
                    }
                }

                // 在主线程更新UI
                withContext(Dispatchers.Main) {
                    btnFlip.isEnabled = true
                    btnFlip.text = "开始翻转"

                    // The casts rely on the keys set above: a true "success" always comes with the
                    // path, name and size, and a false one always with "error".
                    if (result["success"] as Boolean) {
                        // 跳转到结果页面
                        val intent = Intent(this@ImageFlipActivity, ImageFlipResultActivity::class.java)
                        intent.putExtra("file_path", result["file_path"] as String)
                        intent.putExtra("file_name", result["file_name"] as String)
                        intent.putExtra("file_size", result["file_size"] as Long)
                        startActivity(intent)
                    } else {
                        // 显示错误信息
                        Toast.makeText(this@ImageFlipActivity, result["error"] as String, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        ivImage.setOnClickListener {
            // 不需要作任何事情
        }
    }

    /**
     * At most one permission is requested: READ_MEDIA_IMAGES on Android 13 and later,
     * READ_EXTERNAL_STORAGE before that. If it is already granted, the picker opens directly.
     */
    private fun checkAndRequestPermissions() {
        val permissions = mutableListOf<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), PERMISSION_REQUEST_CODE)
        } else {
            openImagePicker()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Since the request holds at most one permission, the first grant result decides it.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker()
            } else {
                Toast.makeText(this, "需要存储权限才能选择图片", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The picker callback posts a fragment result rather than touching views, so the Uri reaches
     * the listener registered in showMainView.
     */
    private fun openImagePicker() {
        val imagePickerSheet = ImagePickerBottomSheet(
            { uri: Uri ->
                val bundle = Bundle().apply {
                    putParcelable("selected_image_uri", uri)
                }
                supportFragmentManager.setFragmentResult("image_selected", bundle)
            },
            null,
            1,
            false
        )
        imagePickerSheet.show(supportFragmentManager, "ImagePickerBottomSheet")
    }

    // 水平镜像翻转图片
    fun flipImageHorizontally(bitmap: Bitmap): Bitmap {
        val matrix = Matrix().apply {
            // 使用 postScale 实现水平镜像：
            // 第一个参数 sx = -1 表示水平翻转，第二个参数 sy = 1 表示垂直方向不变
            // 第三个和第四个参数是翻转中心点（图片中心）
            postScale(-1f, 1f, bitmap.width / 2f, bitmap.height / 2f)
        }

        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )
    }

    // 格式化文件大小
    fun formatFileSize(size: Long): String {
        return when {
            size > 1024 * 1024 -> String.format("%.1fMB", size / (1024f * 1024f))
            size > 1024 -> String.format("%dKB", size / 1024)
            else -> String.format("%dB", size)
        }
    }

    /**
     * Shown when consumeChance refuses. The positive button opens ChanceAcquisitionActivity, and
     * cancel just closes the dialog.
     */
    private fun showNoChanceDialog() {
        AlertDialog.Builder(this)
            .setTitle("机会不足")
            .setMessage("您的机会次数不足，请先获取机会")
            .setPositiveButton("去获取") { _, _ ->
                startActivity(Intent(this, ChanceAcquisitionActivity::class.java))
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Reads the count once per showMainView call, and any value of 0 or below shows as "0".
     */
    private fun updateCounterUI() {
        val count = ChanceManager.getChanceCount(this)
        tvCounter.text = if (count > 0) "$count" else "0"
    }
}
