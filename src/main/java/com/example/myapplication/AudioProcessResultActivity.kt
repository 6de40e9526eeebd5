package com.example.myapplication

import android.content.ContentValues
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Shows the result of MusicFormatConverterActivity: one converted file, or a batch ("is_batch")
 * shown one at a time with the next button. Tapping the cover plays or pauses the file shown;
 * save copies every converted file into Music/极速压图 through MediaStore, as
 * VideoFormatConverterResultActivity saves video.
 */
class AudioProcessResultActivity : AppCompatActivity() {
    private lateinit var ivCover: ImageView
    private lateinit var tvCounter: TextView
    private lateinit var tvFileName: TextView
    private lateinit var tvOriginalFormat: TextView
    private lateinit var tvFileSize: TextView

    /** Each result has the keys of the batch extra: path, name, size, original_name, original_format, target_format, music_uri. */
    private val results = mutableListOf<Map<*, *>>()
    private var index = 0
    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_format_converter_result)

        if (intent.getBooleanExtra("is_batch", false)) {
            @Suppress("DEPRECATION")
            (intent.getSerializableExtra("converted_files") as? Array<*>)?.forEach { (it as? Map<*, *>)?.let(results::add) }
        } else {
            intent.getStringExtra("converted_file_path")?.let { path ->
                results.add(mapOf(
                    "path" to path,
                    "name" to (intent.getStringExtra("converted_file_name") ?: File(path).name),
                    "size" to intent.getIntExtra("converted_file_size", 0),
                    "original_name" to intent.getStringExtra("original_file_name"),
                    "original_format" to intent.getStringExtra("original_format"),
                    "target_format" to intent.getStringExtra("target_format"),
                    "music_uri" to intent.getStringExtra("music_uri")
                ))
            }
        }
        if (results.isEmpty()) {
            finish()
            return
        }

        ivCover = findViewById(R.id.iv_music_cover)
        tvCounter = findViewById(R.id.tv_counter)
        tvFileName = findViewById(R.id.tv_file_name)
        tvOriginalFormat = findViewById(R.id.tv_original_format)
        tvFileSize = findViewById(R.id.tv_file_size)
        val btnNext = findViewById<Button>(R.id.btn_next)
        // A batch may have fewer results than files, when some conversions failed.
        findViewById<TextView>(R.id.tv_title).text = if (intent.getBooleanExtra("is_batch", false)) {
            "转换完成 ${intent.getIntExtra("converted_count", results.size)}/${intent.getIntExtra("total_count", results.size)}"
        } else "转换完成"
        ivCover.setImageResource(if (ThemeUtils.isDarkMode(this)) R.drawable.music_cover_placeholder_dark else R.drawable.music_cover_placeholder_light)
        btnNext.visibility = if (results.size > 1) View.VISIBLE else View.GONE

        ivCover.setOnClickListener { togglePlayback() }
        btnNext.setOnClickListener {
            releasePlayer()
            index = (index + 1) % results.size
            showResult()
        }
        findViewById<Button>(R.id.btn_save).setOnClickListener { saveAll() }
        showResult()
    }

    private fun showResult() {
        val result = results[index]
        tvCounter.text = "${index + 1}/${results.size}"
        tvFileName.text = result["name"] as? String
        tvOriginalFormat.text = "${getString(R.string.original_format_label)}: ${result["original_format"]} → ${(result["target_format"] as? String)?.uppercase()}"
        val size = (result["size"] as? Int ?: 0).toLong()
        tvFileSize.text = "${getString(R.string.converted_size_label)}: " + if (size > 1024 * 1024) {
            String.format("%.1fMB", size / 1024f / 1024f)
        } else {
            String.format("%dKB", size / 1024)
        }
    }

    /** Plays the file shown from the start, or pauses and resumes it. */
    private fun togglePlayback() {
        mediaPlayer?.let { player ->
            if (player.isPlaying) player.pause() else player.start()
            return
        }
        try {
            mediaPlayer = MediaPlayer().apply {
                setDataSource(results[index]["path"] as String)
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.e("AudioProcessResult", "播放失败", e)
            releasePlayer()
            Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun releasePlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Inserts every converted file into MediaStore.Audio under its converted name; on Q and later
     * in Music/极速压图, pending until the copy ends. One toast reports the whole save.
     */
    private fun saveAll() {
        var saved = 0
        for (result in results) {
            try {
                val file = File(result["path"] as String)
                if (!file.exists()) continue
                val name = result["name"] as? String ?: file.name
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "audio/*")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/极速压图")
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                }
                val uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values) ?: continue
                contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(uri, values, null, null)
                }
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                saved++
            } catch (e: Exception) {
                Log.e("AudioProcessResult", "保存失败", e)
            }
        }
        Toast.makeText(this, getString(if (saved == results.size) R.string.saved_to_gallery else R.string.save_fail), Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }
}
