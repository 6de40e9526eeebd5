package com.example.myapplication

import android.app.Dialog
import android.content.ContentValues
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.bumptech.glide.Glide
import java.io.File

/**
 * 图片翻转结果页：显示翻转后的图片，可改名（后缀不可改），保存到相册。
 * Extras: file_path (String), file_name (String), file_size (Long).
 */
class ImageFlipResultActivity : AppCompatActivity() {

    private var filePath = ""
    private var fileName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_flip_result)

        val isNight = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        window.statusBarColor = if (isNight) Color.parseColor("#181818") else Color.WHITE
        window.decorView.systemUiVisibility = if (isNight) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        filePath = intent.getStringExtra("file_path") ?: ""
        fileName = intent.getStringExtra("file_name") ?: ""
        val fileSize = intent.getLongExtra("file_size", 0L)

        val ivImage = findViewById<ImageView>(R.id.iv_image)
        val tvFileName = findViewById<TextView>(R.id.tv_file_name)
        val tvFileSize = findViewById<TextView>(R.id.tv_file_size)
        val btnSave = findViewById<Button>(R.id.btn_save)

        Glide.with(this).load(File(filePath)).into(ivImage)
        tvFileName.text = fileName
        tvFileSize.text = ImageFormatConverter.formatFileSize(fileSize)

        tvFileName.setOnClickListener { showRenameDialog(tvFileName) }
        btnSave.setOnClickListener {
            val ok = saveImageToGallery(File(filePath), fileName)
            Toast.makeText(this, getString(if (ok) R.string.saved_to_gallery else R.string.save_fail), Toast.LENGTH_SHORT).show()
        }
    }

    // 重命名：只改文件名，后缀跟随翻转时的编码格式
    private fun showRenameDialog(tvFileName: TextView) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_rename, null)
        val etName = dialogView.findViewById<EditText>(R.id.et_name)
        val etExt = dialogView.findViewById<EditText>(R.id.et_ext)
        val tvError = dialogView.findViewById<TextView>(R.id.tv_error)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
        val btnOk = dialogView.findViewById<Button>(R.id.btn_ok)

        val dotIdx = fileName.lastIndexOf('.')
        val ext = if (dotIdx > 0) fileName.substring(dotIdx) else ""
        etName.setText(if (dotIdx > 0) fileName.substring(0, dotIdx) else fileName)
        etExt.setText(ext)
        etExt.isEnabled = false

        val dialog = Dialog(this)
        dialog.setContentView(dialogView)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnOk.setOnClickListener {
            val newName = etName.text.toString().trim()
            if (newName.isEmpty()) {
                tvError.text = getString(R.string.file_name_empty)
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            fileName = newName + ext
            tvFileName.text = fileName
            dialog.dismiss()
        }
        dialog.show()
    }

    // 保存图片到系统相册
    private fun saveImageToGallery(srcFile: File, displayName: String): Boolean {
        return try {
            val mimeType = when {
                displayName.endsWith(".png", ignoreCase = true) -> "image/png"
                displayName.endsWith(".webp", ignoreCase = true) -> "image/webp"
                else -> "image/jpeg"
            }
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/极速压图/图片水平翻转")
                }
            }
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            contentResolver.openOutputStream(uri)!!.use { out -> srcFile.inputStream().use { it.copyTo(out) } }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
