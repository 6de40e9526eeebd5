package com.example.myapplication

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import hoststubs.MediaStoreProvider
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.Random

/** Shared setup of the simple-layout image tests: a fresh media store, input images in it, waiting. */
open class SimpleImageTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var media: File

    fun setUpMediaStore() {
        media = Files.createTempDirectory("simple-image-media").toFile()
        MediaStoreProvider.setFolder(media)
        MediaStoreProvider.install(app)
    }

    /** The reward path's own call: 20 chances, as one watched ad gives. */
    fun giveChances() = ChanceManager.addChanceFromAd(app)

    /** A noisy picture (hard to compress) written into Pictures/ of the media store; returns its content Uri. */
    fun mediaImage(name: String, width: Int = 400, height: Int = 300,
                   format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, paint: (Int, Int) -> Int = noise()): Uri {
        val pixels = IntArray(width * height) { paint(it % width, it / width) }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        File(media, "Pictures").mkdirs()
        File(media, "Pictures/$name").outputStream().use { bitmap.compress(format, 95, it) }
        return uriOf(name)
    }

    fun noise(): (Int, Int) -> Int {
        val random = Random(7)
        return { _, _ -> Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)) }
    }

    /** The image collection's Uri of a file in the media store, as the pickers hand it on. */
    fun uriOf(name: String): Uri {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        app.contentResolver.query(collection, arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.DISPLAY_NAME}=?", arrayOf(name), null)!!.use {
            check(it.moveToFirst()) { "$name not in the media store" }
            return Uri.withAppendedPath(collection, it.getLong(0).toString())
        }
    }

    /** Runs the main looper and waits for background work until [done] holds (at most 30 s). */
    fun <T> waitFor(what: String, done: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            done()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun nextStarted(activity: Activity, cls: Class<*>): Intent = waitFor("${cls.simpleName} to start") {
        shadowOf(activity).nextStartedActivity?.also { check(it.component?.className == cls.name) { "started $it" } }
    }

    fun <A : Activity> open(cls: Class<A>, intent: Intent): A = Robolectric.buildActivity(cls, intent).setup().get()

    /** A file the app saved into the media store's folder. */
    fun saved(relativePath: String, name: String): File =
        File(media, "$relativePath/$name").also { assertNotNull("saved $relativePath/$name", it.takeIf(File::isFile)) }
}
