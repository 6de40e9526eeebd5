/*
 * Lets the user convert a set of images, passed in as URI strings, to another format, then hands
 * the results to a save screen. On creation it binds views, themes the window and reads the URIs.
 * It then sniffs each image's real format on an IO coroutine and builds a source-to-target format
 * map, which the user edits through either the single-format row or the mixed-format dialog.
 * Starting a conversion runs every image through ImageFormatConverter off the main thread behind a
 * blocking overlay, and packs each successful file into indexed intent extras. isConverting is set
 * on start and cleared on finish or failure, which keeps a second run and the back button out
 * while work is in progress.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClassicFormatConvertActivity : AppCompatActivity() {

    private lateinit var rvSelected: RecyclerView
    private lateinit var llSingleFormat: LinearLayout
    private lateinit var llMixedFormat: LinearLayout
    private lateinit var tvSourceFormat: TextView
    private lateinit var tvMixedFormatPreview: TextView
    private lateinit var tvMoreFormats: TextView
    private lateinit var btnStart: Button
    private lateinit var overlay: View
    private lateinit var overlayProgress: ProgressBar
    private lateinit var overlayText: TextView

    lateinit var tvTargetFormat: TextView

    private val imageUris = mutableListOf<Uri>()
    /**
     * Holds only images whose header decoded to a known type; images missing here are skipped at
     * conversion time.
     */
    private val imageFormats = mutableMapOf<Uri, String>()
    /**
     * Maps a source format label to the chosen target label, e.g. "PNG" to "JPG"; it is the only
     * place the conversion loop looks up targets.
     */
    internal val formatMappings = mutableMapOf<String, String>()
    /**
     * Set and cleared on the main thread around a run; the start button and back handling read it
     * so a second run cannot overlap the first.
     */
    @Volatile
    var isConverting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_format_convert)
        bindViews()
        setupUI()
        initDataFromIntent()
    }

    private fun bindViews() {
        rvSelected = findViewById(R.id.rv_selected_images)
        llSingleFormat = findViewById(R.id.ll_single_format)
        llMixedFormat = findViewById(R.id.ll_mixed_format)
        tvSourceFormat = findViewById(R.id.tv_source_format)
        tvTargetFormat = findViewById(R.id.tv_target_format)
        tvMixedFormatPreview = findViewById(R.id.tv_mixed_format_preview)
        tvMoreFormats = findViewById(R.id.tv_more_formats)
        btnStart = findViewById(R.id.btn_start_convert)
        overlay = findViewById(R.id.view_overlay)
        overlayProgress = findViewById(R.id.progress_overlay)
        overlayText = findViewById(R.id.tv_overlay_text)
    }

    private fun setupUI() {
        val isDark = ThemeUtils.isDarkMode(this)

        window.statusBarColor = if (isDark)
            Color.parseColor("#181818")
        else
            Color.WHITE

        // 0 clears the light-status-bar flag so the status bar icons stay light on the dark bar.
        window.decorView.systemUiVisibility = if (isDark)
            0
        else
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        findViewById<View>(R.id.root_layout).setBackgroundColor(
            if (isDark) Color.parseColor("#181818") else Color.WHITE
        )

        // Selected images are shown in a three-column grid.
        rvSelected.layoutManager = GridLayoutManager(this, 3)

        btnStart.setOnClickListener {
            // Taps are ignored while a run is active or when there is nothing to convert.
            if (imageUris.isNotEmpty() && !isConverting) {
                startConvertWithBatches()
            }
        }

        showOverlay(false)
    }

    private fun initDataFromIntent() {
        val uriStr = intent.getStringArrayExtra("image_uris")
        // Without URIs there is nothing to show, so the screen closes.
        if (uriStr == null || uriStr.isEmpty()) {
            finish()
            return
        }

        imageUris.clear()
        uriStr.forEach { imageUris.add(Uri.parse(it)) }

        // detectAllFormats returns at once, so the setupFormatSettings call below runs first with
        // whatever formats are known, and runs again on Main once detection finishes.
        detectAllFormats()
        bindSelectedImages()
        setupFormatSettings()
    }

    private fun detectAllFormats() {
        lifecycleScope.launch(Dispatchers.IO) {
            val detected = mutableMapOf<Uri, String>()
            imageUris.forEach { uri ->
                val format = detectImageFormat(uri)
                // Unrecognized or unreadable images get no entry rather than a null one.
                format?.let { detected[uri] = it }
            }
            withContext(Dispatchers.Main) {
                imageFormats.putAll(detected)
                setupFormatSettings()
            }
        }
    }

    private fun detectImageFormat(uri: Uri): String? {
        return try {
            val inputStream = contentResolver.openInputStream(uri)
            val options = BitmapFactory.Options().apply {
                // Only the header is parsed, so outMimeType is filled without allocating pixels;
                // decodeStream returns null here as expected.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream?.close()

            // Both JPEG mime spellings map to one label so they share a single mapping entry.
            when (options.outMimeType) {
                "image/jpeg", "image/jpg" -> "JPG"
                "image/png" -> "PNG"
                "image/webp" -> "WEBP"
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    internal fun setupFormatSettings() {
        // Counts labels, not images: ten PNGs and two JPGs give two entries.
        val distinctFormats = imageFormats.values.distinct()

        // Exactly one format shows the single row; zero or several go to the mixed branch, so
        // before detection finishes the mixed layout appears with an empty preview.
        if (distinctFormats.size == 1) {
            llSingleFormat.visibility = View.VISIBLE
            llMixedFormat.visibility = View.GONE
            val sourceFormat = distinctFormats[0]
            tvSourceFormat.text = sourceFormat
            // The default target is PNG for JPG sources and JPG otherwise, and this line
            // overwrites any earlier choice each time the method runs.
            formatMappings[sourceFormat] = if (sourceFormat == "JPG") "PNG" else "JPG"

            tvTargetFormat.text = formatMappings[sourceFormat]

            tvTargetFormat.setOnClickListener {
                showFormatSelector(sourceFormat) { newFormat ->
                    formatMappings[sourceFormat] = newFormat
                    tvTargetFormat.text = newFormat
                }
            }
        } else {
            llSingleFormat.visibility = View.GONE
            llMixedFormat.visibility = View.VISIBLE
            distinctFormats.forEach { format ->
                if (!formatMappings.containsKey(format)) {
                    formatMappings[format] = if (format == "JPG") "PNG" else "JPG"
                }
            }
            updateMixedFormatPreview()

            tvMoreFormats.setOnClickListener {
                showMixedFormatDialog(distinctFormats)
            }
        }
    }

    private fun updateMixedFormatPreview() {
        // Shows only the first mapping in insertion order, e.g. "PNG → JPG" even when a WEBP
        // mapping also exists.
        val preview = formatMappings.entries.take(1).joinToString("、") { "${it.key} → ${it.value}" }
        tvMixedFormatPreview.text = preview
    }

    private fun showFormatSelector(sourceFormat: String, onFormatSelected: (String) -> Unit) {
        val allFormats = arrayOf("JPG", "PNG", "WEBP")
        // The source format is dropped, so `which` indexes this filtered array rather than
        // allFormats; for a PNG source, index 1 is WEBP.
        val availableFormats = allFormats.filter { it != sourceFormat }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("选择目标格式")
            .setItems(availableFormats) { _, which ->
                onFormatSelected(availableFormats[which])
            }
            .show()
    }

    private fun showMixedFormatDialog(sourceFormats: List<String>) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_format_convert_settings, null)

        val rv = dialogView.findViewById<RecyclerView>(R.id.rv_format_settings)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)

        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btn_confirm)

        val isDark = ThemeUtils.isDarkMode(this)
        tvTitle.setTextColor(if (isDark) Color.WHITE else Color.BLACK)
        dialogView.setBackgroundColor(
            if (isDark) Color.parseColor("#2A2A2A") else Color.WHITE
        )

        // Each change made in the list writes straight into formatMappings through this callback.
        val adapter = FormatConvertSettingAdapter(
            sourceFormats,
            null,
            { sourceFormat, targetFormat ->
                formatMappings[sourceFormat] = targetFormat
            }
        )
        adapter.formatMappings = formatMappings

        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // Applied after create and before show, so the dialog spans 90% of the screen width.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        // Cancel only dismisses the dialog.
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            val chosen = adapter.formatMappings.toMap()
            formatMappings.clear()
            formatMappings.putAll(chosen)
            updateMixedFormatPreview()
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun bindSelectedImages() {
        rvSelected.adapter = ClassicSelectedImagesAdapter(imageUris)
    }

    private fun startConvertWithBatches() {
        isConverting = true
        showOverlay(true)

        // Batch size scales with the available heap
        val maxMemoryMB = Runtime.getRuntime().maxMemory()/1024/1024
        // For example, a 512 MB heap gives 20; coerceAtMost(25) caps the top tier.
        val batchSize = when{
            maxMemoryMB>=1024 ->25
            maxMemoryMB>=512 ->20
            maxMemoryMB>=256 ->15
            else ->10
        }.coerceAtMost(25)

        val formatsSnapshot = imageFormats.toMap()
        val mappingsSnapshot = formatMappings.toMap()

        lifecycleScope.launch(Dispatchers.IO) {
            val successList = mutableListOf<Map<String, Any>>()

            try {
                // The chunk size is 80% of batchSize, so 20 becomes 16 and 10 becomes 8. Chunks,
                // and the images inside them, run one after another on this coroutine, so chunking
                // only groups the work.
                imageUris.chunked((batchSize * 0.8).toInt().coerceAtLeast(5)).forEach { batch ->
                    batch.forEach { uri ->
                        val sourceFormat = formatsSnapshot[uri] ?: return@forEach
                        val targetFormat = mappingsSnapshot[sourceFormat] ?: return@forEach

                        val result = convertSingleImage(uri, sourceFormat, targetFormat)
                        // Failed conversions return null and are dropped, so successList can be
                        // shorter than imageUris.
                        result?.let { successList.add(it) }
                    }
                }

                withContext(Dispatchers.Main) {
                    val intent = Intent(this@ClassicFormatConvertActivity, ClassicFormatConvertSaveActivity::class.java)

                    // The save screen receives parallel extras keyed by index from 0 to count-1.
                    // The casts hold because convertSingleImage puts only strings into the map.
                    successList.forEachIndexed { index, data ->
                        intent.putExtra("converted_path_$index", data["converted_path"] as String)
                        intent.putExtra("converted_name_$index", data["converted_name"] as String)
                        intent.putExtra("source_format_$index", data["source_format"] as String)
                        intent.putExtra("target_format_$index", data["target_format"] as String)
                    }
                    intent.putExtra("count", successList.size)
                    startActivity(intent)

                    showOverlay(false)
                    isConverting = false
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showOverlay(false)
                    isConverting = false
                    ToastUtils.showTextOnlyToast(this@ClassicFormatConvertActivity, "转换失败，请重试")
                }
            }
        }
    }

    private fun convertSingleImage(
        uri: Uri,
        sourceFormat: String,
        targetFormat: String
    ): Map<String, Any>? {
        return try {
            // Any unknown label falls back to JPG.
            val format = when (targetFormat) {
                "JPG" -> ImageFormatConverter.ImageFormat.JPG
                "PNG" -> ImageFormatConverter.ImageFormat.PNG
                "WEBP" -> ImageFormatConverter.ImageFormat.WEBP
                else -> ImageFormatConverter.ImageFormat.JPG
            }

            val convertedFile = ImageFormatConverter.convertImage(
                context = this,
                sourceUri = uri,
                targetFormat = format,
                quality = 90
            )

            // A returned file that does not exist on disk counts as a failure and yields null.
            convertedFile?.takeIf { it.exists() }?.let { file ->
                mapOf(
                    "converted_path" to file.absolutePath,
                    "converted_name" to file.name,
                    "source_format" to sourceFormat,
                    "target_format" to targetFormat
                )
            }
        } catch (e: Exception) {
            Log.e("ClassicFormatConvert", "转换失败", e)
            null
        }
    }

    fun showOverlay(show: Boolean) {
        overlay.visibility = if (show) View.VISIBLE else View.GONE
        // The message is set only when showing; hiding leaves the text as it is.
        if (show) overlayText.text = "转换中，请勿退出\n转换时间可能会较长，请耐心等待…"
    }

    override fun onBackPressed() {
        // While a conversion runs, back shows a notice and the screen stays open.
        if (isConverting) {
            AlertDialog.Builder(this)
                .setMessage("当前正在转换中，为避免出错，请稍候转换完成。")
                .setPositiveButton("知道了", null)
                .show()
            return
        }
        super.onBackPressed()
    }
}
