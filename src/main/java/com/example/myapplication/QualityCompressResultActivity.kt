/*
 * Shows one row per compressed file, with a Glide-loaded thumbnail and the original and compressed
 * sizes, above a save button that copies every file into the MediaStore image collection. Row i
 * reads paths[i], original_sizes[i] and compressed_sizes[i], so both size arrays need at least as
 * many entries as paths; a missing path extra becomes an empty array and no rows are built. Saving
 * calls saveImageToGallery once per path, and a single toast reports the overall result.
 */
package com.example.myapplication

import android.content.ContentValues
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import java.io.File

/**
 * 质量压缩结果页：逐张显示压缩结果和前后大小，一键保存到相册。界面用代码构建（无布局资源）。
 * Extras: compressed_paths (String[]), original_sizes and compressed_sizes (long[]), parallel arrays.
 */
class QualityCompressResultActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val paths = intent.getStringArrayExtra("compressed_paths") ?: emptyArray()
        val originalSizes = intent.getLongArrayExtra("original_sizes") ?: LongArray(0)
        val compressedSizes = intent.getLongArrayExtra("compressed_sizes") ?: LongArray(0)

        val density = resources.displayMetrics.density
        val isNightMode = ThemeUtils.isDarkMode(this)
        val bgColor = if (isNightMode) Color.parseColor("#181818") else Color.WHITE
        val textColor = if (isNightMode) Color.WHITE else Color.parseColor("#0A36FF")
        window.statusBarColor = bgColor
        window.decorView.systemUiVisibility = if (isNightMode) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (16 * density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        for (i in paths.indices) {
            val file = File(paths[i])
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
            }
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = LinearLayout.LayoutParams((100 * density).toInt(), (100 * density).toInt())
            }
            // Glide loads the file into the 100 dp square thumbnail, which is centre-cropped.
            Glide.with(this).load(file).into(iv)
            val info = TextView(this).apply {
                setTextColor(textColor)
                textSize = 15f
                setPadding((12 * density).toInt(), 0, 0, 0)
                // Three lines: the file name, then the original and compressed sizes as formatted
                // by ImageFormatConverter.formatFileSize.
                text = "${file.name}\n" +
                    "${getString(R.string.original_size)}: ${ImageFormatConverter.formatFileSize(originalSizes[i])}\n" +
                    "${getString(R.string.compressed_size)}: ${ImageFormatConverter.formatFileSize(compressedSizes[i])}"
            }
            row.addView(iv)
            row.addView(info)
            root.addView(row)
        }
        val btnSave = Button(this).apply {
            text = getString(R.string.save)
            textSize = 18f
            setTextColor(if (isNightMode) Color.BLACK else Color.WHITE)
            backgroundTintList = android.content.res.ColorStateList.valueOf(if (isNightMode) Color.WHITE else Color.parseColor("#0A36FF"))
            layoutParams = LinearLayout.LayoutParams((240 * density).toInt(), (56 * density).toInt()).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = (24 * density).toInt()
            }
            setOnClickListener {
                // Every path is tried even after a failure; with three paths and one failing,
                // failed is 1, so the save_fail toast shows although two images were saved.
                val failed = paths.count { !saveImageToGallery(File(it)) }
                Toast.makeText(
                    this@QualityCompressResultActivity,
                    getString(if (failed == 0) R.string.saved_to_gallery else R.string.save_fail),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        root.addView(btnSave)

        // The ScrollView wraps the whole column so long result lists scroll, and it carries the
        // themed background.
        val scrollView = ScrollView(this).apply { setBackgroundColor(bgColor) }
        scrollView.addView(root)
        setContentView(scrollView)
    }

    // 保存图片到系统相册
    private fun saveImageToGallery(srcFile: File): Boolean {
        return try {
            // The extension check is case-insensitive; anything other than png or webp, including
            // jpg or no extension, is saved as image/jpeg.
            val mimeType = when (srcFile.extension.lowercase()) {
                "png" -> "image/png"
                "webp" -> "image/webp"
                else -> "image/jpeg"
            }
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, srcFile.name)
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                // On Android 10 (Q) and later, IS_PENDING 1 hides the new entry until writing
                // ends, and RELATIVE_PATH puts it in a subfolder of Pictures; older versions get
                // neither and the default location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/极速压图/质量压缩")
                }
            }
            // A null insert result means no gallery entry was created, reported as a failure.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            // A null output stream throws at the !! operator, which the catch below turns into
            // false.
            contentResolver.openOutputStream(uri)!!.use { out -> srcFile.inputStream().use { it.copyTo(out) } }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                // Values are cleared first so the update writes only IS_PENDING 0, which publishes
                // the finished file.
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
