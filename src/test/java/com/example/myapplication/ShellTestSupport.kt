package com.example.myapplication

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Shared steps of the shell tests: looper, finding views by their text, dialogs, started screens. */
object ShellTestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun waitUntil(what: String, cond: () -> Boolean) {
        repeat(600) {
            idle()
            if (cond()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /** Every TextView under [root], depth first. */
    fun textViews(root: View): List<TextView> = when (root) {
        is TextView -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { textViews(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(root: View) = textViews(root).map { it.text.toString() }

    fun view(root: View, text: String): TextView =
        textViews(root).firstOrNull { it.text.toString() == text } ?: throw AssertionError("no view shows \"$text\" in ${texts(root)}")

    /** Clicks the view showing [text], or the clickable row holding it. */
    fun click(root: View, text: String) {
        var v: View = view(root, text)
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        idle()
    }

    /**
     * Robolectric leaves the activities of earlier tests alive in AppCompat's process-wide list, and a
     * night-mode change would recreate them under stale controllers; a real process has none of them.
     */
    fun forgetEarlierActivities() {
        val field = androidx.appcompat.app.AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
        (field.apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
    }

    fun content(activity: Activity): View = activity.findViewById(android.R.id.content)

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog().also { assertNotNull("no dialog", it) }

    /** Presses the given button of the latest AppCompat alert dialog. */
    fun press(button: Int = AlertDialog.BUTTON_POSITIVE) {
        (latestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    fun started(activity: Activity): Intent =
        shadowOf(activity).nextStartedActivity ?: throw AssertionError("${activity.javaClass.simpleName} started nothing")

    fun startedClass(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className
}
