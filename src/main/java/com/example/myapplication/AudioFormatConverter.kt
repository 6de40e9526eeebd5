package com.example.myapplication

import android.content.Context
import android.net.Uri
import android.util.Log
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import java.io.File

/**
 * 音频格式转换：与视频格式转换一样经由 FFmpeg 完成。
 * The input is handed to FFmpeg by path (a content Uri is copied to the cache first, as
 * VideoFormatConverterActivity does), and the result is written to a cache file named with the
 * format's extension. Formats FFmpeg has no encoder for (APE, WMA Lossless) fail.
 */
object AudioFormatConverter {

    /**
     * The order matters to callers that look a format up by extension: WMA comes before
     * WMA_LOSSLESS, which shares its extension.
     */
    enum class AudioFormat(val extension: String) {
        MP3("mp3"), WAV("wav"), FLAC("flac"), WMA("wma"), WMA_LOSSLESS("wma"), APE("ape"), AAC("aac"),
        ALAC("alac"), AC3("ac3"), AMR("amr"), AIFF("aiff"), AIF("aif"), OGG("ogg"), M4A("m4a"), PCM("pcm")
    }

    interface ProgressCallback {
        fun onProgress(progress: Int)
    }

    /**
     * Blocks until FFmpeg ends, so it must run off the main thread. Progress is reported as 0 at
     * the start and 100 on success. Returns the converted file, or null on any failure.
     */
    fun convert(context: Context, uri: Uri, format: AudioFormat, callback: ProgressCallback?): File? {
        return try {
            callback?.onProgress(0)
            val inputPath = VideoFormatConverterActivity.getFilePathFromUri(context, uri) ?: return null
            val outFile = File(context.cacheDir, "audio_conv_${System.currentTimeMillis()}.${format.extension}")
            // Codec and container per format; "-vn" drops embedded cover art.
            val codecArgs = when (format) {
                AudioFormat.MP3 -> listOf("-c:a", "libmp3lame", "-b:a", "192k", "-f", "mp3")
                AudioFormat.WAV -> listOf("-c:a", "pcm_s16le", "-f", "wav")
                AudioFormat.FLAC -> listOf("-c:a", "flac", "-f", "flac")
                AudioFormat.WMA -> listOf("-c:a", "wmav2", "-b:a", "192k", "-f", "asf")
                AudioFormat.WMA_LOSSLESS -> listOf("-c:a", "wmalossless", "-f", "asf")
                AudioFormat.APE -> listOf("-c:a", "ape", "-f", "ape")
                AudioFormat.AAC -> listOf("-c:a", "aac", "-b:a", "192k", "-f", "adts")
                AudioFormat.ALAC -> listOf("-c:a", "alac", "-f", "ipod")
                AudioFormat.AC3 -> listOf("-c:a", "ac3", "-b:a", "192k", "-f", "ac3")
                AudioFormat.AMR -> listOf("-c:a", "libopencore_amrnb", "-ar", "8000", "-ac", "1", "-b:a", "12.2k", "-f", "amr")
                AudioFormat.AIFF, AudioFormat.AIF -> listOf("-c:a", "pcm_s16be", "-f", "aiff")
                AudioFormat.OGG -> listOf("-c:a", "libvorbis", "-q:a", "5", "-f", "ogg")
                AudioFormat.M4A -> listOf("-c:a", "aac", "-b:a", "192k", "-f", "ipod")
                AudioFormat.PCM -> listOf("-c:a", "pcm_s16le", "-f", "s16le")
            }
            val cmd = listOf("-i", inputPath, "-vn") + codecArgs + listOf("-y", outFile.absolutePath)
            val rc = FFmpeg.execute(cmd.toTypedArray())
            // 删除复制到缓存目录的临时输入文件
            File(inputPath).let { if (it.parent == context.cacheDir.path && it.name.startsWith("temp_video_")) it.delete() }
            if (rc != 0 || !outFile.exists() || outFile.length() == 0L) {
                Log.e("AudioFormatConverter", "FFmpeg转换失败，返回代码: $rc, 输出: ${Config.getLastCommandOutput()}")
                outFile.delete()
                return null
            }
            callback?.onProgress(100)
            outFile
        } catch (e: Exception) {
            Log.e("AudioFormatConverter", "音频转换失败", e)
            null
        }
    }
}
