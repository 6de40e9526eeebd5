package com.example.myapplication

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import hoststubs.MediaStoreProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Shared setup of the music and video tests: a fresh media store, inputs made with ffmpeg, waiting, probing. */
object MediaTestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    /** Makes folder the media store's, registered for content://media. */
    fun freshMediaStore(folder: File): File {
        MediaStoreProvider.setFolder(folder)
        MediaStoreProvider.install(app)
        return folder
    }

    /** Runs ffmpeg with the given arguments (quietly, overwriting), failing the test if it fails. */
    fun ffmpeg(vararg args: String) {
        val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "ffmpeg failed: $out" }
    }

    /** A one-second tone as <folder>/Music/<name> (the format follows the extension). */
    fun tone(folder: File, name: String): File =
        File(folder, "Music/$name").also { it.parentFile.mkdirs(); ffmpeg("-f", "lavfi", "-i", "sine=duration=1", it.path) }

    /** Five frames of a test picture with a tone as <folder>/Movies/<name>. */
    fun clip(folder: File, name: String): File = File(folder, "Movies/$name").also {
        it.parentFile.mkdirs()
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=128x96:rate=5", "-f", "lavfi", "-i", "sine=duration=1",
            "-frames:v", "5", "-shortest", it.path)
    }

    /** The media-store Uri of a file the stand-in lists under that collection and display name. */
    fun mediaUri(collection: Uri, name: String): Uri =
        app.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns._ID), "_display_name=?", arrayOf(name), null)!!.use {
            check(it.moveToFirst()) { "$name not in $collection" }
            Uri.withAppendedPath(collection, it.getLong(0).toString())
        }

    /** "<format_name>|<codec>,<codec>" as ffprobe reads the file. */
    fun probe(file: File): String {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=format_name:stream=codec_name",
            "-of", "default=nw=1:nk=1", file.path).redirectErrorStream(true).start()
        val lines = p.inputStream.bufferedReader().readLines().filter { it.isNotBlank() }
        p.waitFor()
        return if (lines.isEmpty()) "" else lines.last() + "|" + lines.dropLast(1).joinToString(",")
    }

    /** Runs the main looper (and lets worker threads run) until cond holds; 60 s at most. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** Waits for the activity to start another one of the given class, and returns its intent. */
    fun waitForStart(activity: Activity, cls: Class<*>): Intent {
        waitFor("start of ${cls.simpleName}") { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        check(next.component?.className == cls.name) { "started ${next.component}" }
        return next
    }

    fun <T : View> views(root: View, type: Class<T>): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)) else emptyList()) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())

    /** The view under root (visible or not) whose text is exactly text. */
    fun byText(root: View, text: String): TextView = views(root, TextView::class.java).first { it.text.toString() == text }

    /** The latest dialog, which must be showing. */
    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog().also { check(it.isShowing) { "no dialog showing" } }

    /** Clicks the positive button of the latest showing AlertDialog (AndroidX or framework). */
    fun confirm() {
        when (val d = latestDialog()) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            is android.app.AlertDialog -> d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            else -> error("not an AlertDialog: $d")
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the item with this text in the list of the latest showing dialog (AlertDialog.setItems). */
    fun pickItem(text: String) {
        val list = views(latestDialog().window!!.decorView, ListView::class.java).first()
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(null, pos, pos.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
