package com.example.myapplication

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import hoststubs.MediaStoreProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

/** Shared setup of the file conversion and batch rename tests. */
object FileConvertTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A fresh media store over a new folder; returns the folder. */
    fun installMediaStore(): File {
        val dir = Files.createTempDirectory("media").toFile()
        MediaStoreProvider.setFolder(dir)
        MediaStoreProvider.install(app)
        return dir
    }

    /** Puts a file into the media store as another app would and returns its content Uri. */
    fun putMedia(collection: Uri, relativePath: String, name: String, mime: String, bytes: ByteArray): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        }
        val uri = app.contentResolver.insert(collection, values)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    fun imageBytes(color: Int, format: Bitmap.CompressFormat, width: Int = 64, height: Int = 48): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()
    }

    /** Runs the main looper until the condition holds (background threads get up to 30 s). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out; last toast: " + ShadowToast.getTextOfLatestToast() }
            Thread.sleep(50)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun nextStarted(activity: Activity): Intent {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** Answers the activity's latest request for a result (a system picker) and returns the request. */
    fun answerRequest(activity: Activity, data: Intent): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).clearNextStartedActivities()
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data)
        return request
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    fun clickText(root: View, text: String) = views(root).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Picks an entry of the latest item-list dialog by its text. */
    fun pickItem(text: String) {
        val list = latestDialog().listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(null, index, index.toLong())
        idle()
    }

    /** The files under a folder, at any depth. */
    fun filesUnder(dir: File): List<File> = dir.walk().filter { it.isFile }.toList()
}
