/*
 * Each of up to five rounds advances the main looper's clock, takes the intent the current
 * activity started and builds that activity from it. A round with no new intent changes nothing,
 * so the loop ends on the last screen reached. The final window, with any showing dialog centred
 * over it, is drawn into one bitmap before the texts are walked.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import hoststubs.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts the app in its host here, Robolectric, as a launcher would: SplashActivity first, then each
 * activity the app starts, running the main looper past the splash delays. Writes a PNG of the last
 * window to target/start.png and prints its visible texts. Not a test: `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        MediaStoreProvider.install(RuntimeEnvironment.getApplication())
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        repeat(5) {
            // idleFor moves the paused looper's clock 3 s ahead, running delayed posts such as
            // timed screen changes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // Skips only this round; later rounds still advance the clock, so a start posted later
            // is still caught.
            val next: Intent = shadowOf(activity).nextStartedActivity ?: return@repeat
            // Needs an explicit component; an implicit intent makes the !! throw.
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root = activity.window.decorView
        // A window never laid out has width or height 0, which createBitmap rejects, hence at
        // least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.window?.decorView?.let { d ->
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.simpleName}" + (dialog?.let { " + dialog" } ?: ""))
        listOfNotNull(root, dialog?.window?.decorView).forEach { printTexts(it) }
        println("Window image: target/start.png")
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is hidden, so the whole hidden subtree is
        // skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
