package com.example.myapplication

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import hoststubs.MediaStoreProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files

/** Shared setup of the classic image job tests: media store folder, minutes, input images, waiting. */
object ClassicImageTestSupport {
    lateinit var folder: File
    val app get() = RuntimeEnvironment.getApplication()

    /** A fresh media store whose folder is also the public directory that the File API saves use. */
    fun setUp(minutes: Boolean = true) {
        folder = Files.createTempDirectory("classic-image-media").toFile()
        MediaStoreProvider.setFolder(folder)
        MediaStoreProvider.install(app)
        ShadowEnvironment.setExternalStoragePublicDirectory(folder.toPath())
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Minutes come as the reward path gives them (ClassicTimeAcquisitionActivity).
        if (minutes) {
            ClassicTimeManager.addTimeFromAd(app, 1)
            ClassicTimeManager.incrementAdWatchCount(app)
        }
    }

    /** Writes an image into the media store's Pictures folder, its format taken from the name. */
    fun image(name: String, w: Int = 320, h: Int = 240, draw: (Canvas) -> Unit = ::photo): File {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        draw(Canvas(bmp))
        val format = when (name.substringAfterLast('.')) {
            "png" -> Bitmap.CompressFormat.PNG
            "webp" -> Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.JPEG
        }
        val file = File(folder, "Pictures/$name").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bmp.compress(format, 95, it) }
        return file
    }

    /** A busy picture (gradients and circles), so that compressing it has something to lose. */
    fun photo(c: Canvas) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        for (y in 0 until c.height step 4) for (x in 0 until c.width step 4) {
            p.color = Color.rgb((x * 7 + y * 3) % 256, (x * y / 5) % 256, (y * 11) % 256)
            c.drawRect(x.toFloat(), y.toFloat(), x + 4f, y + 4f, p)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(what: String, cond: () -> Boolean) {
        repeat(600) {
            idle()
            if (cond()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    /** Waits for the next activity that [activity] starts. */
    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        waitUntil("an activity started by ${activity.javaClass.simpleName}") {
            next = shadowOf(activity).nextStartedActivity
            next != null
        }
        return next!!
    }

    /** Opens the activity an intent names, as the system would. */
    fun open(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    /** Lays a RecyclerView out at phone size so that its rows exist. */
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Opens the picker as ClassicToolsFragment does for [action] (the format converter's row asks
     * for the format filter), shows only [filter] when given, ticks every listed image and
     * confirms; returns what the picker started.
     */
    fun pick(action: String?, filter: String? = null): Pair<ClassicImagePickerActivity, Intent?> {
        val intent = Intent(app, ClassicImagePickerActivity::class.java)
        action?.let { intent.putExtra("target_action", it) }
        if (filter != null) intent.putExtra("enable_format_filter", true)
        val picker = Robolectric.buildActivity(ClassicImagePickerActivity::class.java, intent).setup().get()
        waitUntil("the picker's list") { picker.displayedImages.isNotEmpty() }
        if (filter != null) {
            val buttons = picker.findViewById<ViewGroup>(R.id.ll_format_buttons)
            (0 until buttons.childCount).map { buttons.getChildAt(it) as android.widget.Button }
                .first { it.text == filter }.performClick()
        }
        rows(picker.findViewById(R.id.rv_images)).forEach { it.findViewById<View>(R.id.iv_check).performClick() }
        click(picker, R.id.btn_confirm)
        return picker to shadowOf(picker).nextStartedActivity
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Waits for the app's text-only toast that starts with [prefix] and returns its text. */
    fun toast(prefix: String): String {
        var text: String? = null
        waitUntil("a toast \"$prefix…\"") {
            text = org.robolectric.shadows.ShadowToast.getLatestToast()?.view
                ?.findViewById<android.widget.TextView>(R.id.toast_text)?.text?.toString()
            text?.startsWith(prefix) == true
        }
        return text!!
    }

    fun decode(file: File): Bitmap = BitmapFactory.decodeFile(file.path)

    /** Files under the media store folder below [dir], e.g. "Pictures/极速压图". */
    fun saved(dir: String): List<File> =
        File(folder, dir).walk().filter { it.isFile }.sortedBy { it.name }.toList()

    fun allText(v: View): String = when (v) {
        is android.widget.TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString(" ") { allText(v.getChildAt(it)) }
        else -> ""
    }
}
