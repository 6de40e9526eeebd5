/*
 * Robolectric tests drive the simple home's two popups, the quick-action switch and the
 * minimized-window service, and assert which activity each tap starts. pick clicks a home button
 * and takes the app's latest popup window. It then taps one item and checks that the popup closed,
 * and reads the next started intent. The quick-action test toggles one switch and checks the
 * stored flag and the dynamic shortcuts. It then replays each shortcut's intent through
 * ShortcutHandlerActivity. The overlay test sends show and hide commands to the service and finds
 * its overlay among the views added to the window manager shadow.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerImpl
import android.widget.ImageView
import android.widget.Switch
import androidx.core.content.pm.ShortcutManagerCompat
import com.example.myapplication.ShellTestSupport.app
import com.example.myapplication.ShellTestSupport.click
import com.example.myapplication.ShellTestSupport.content
import com.example.myapplication.ShellTestSupport.idle
import com.example.myapplication.ShellTestSupport.open
import com.example.myapplication.ShellTestSupport.started
import com.example.myapplication.ShellTestSupport.startedClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The simple home's two popups, the quick actions and the minimized window. */
@RunWith(RobolectricTestRunner::class)
class ShellMenusTest {

    /** Opens a popup from [button] of [main], taps [item] in it and returns what that started. */
    private fun pick(main: MainActivity, button: Int, item: Int): String? {
        // Half a second of main-looper time lets the popup show before the application shadow is
        // asked for its latest popup window.
        main.findViewById<View>(button).performClick()
        idle(500)
        // The application shadow keeps only the latest popup, so each pick call reads the popup
        // its own click opened.
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(item).performClick()
        idle(500)
        assertFalse(popup.isShowing)
        // startedClass takes the intent off the queue, so the next pick call sees only what its
        // own item started; it returns null if nothing started.
        return startedClass(main)
    }

    @Test
    fun settingsPopupOpensItsScreens() {
        val main = open(MainActivity::class.java)
        // All entries reuse one MainActivity, which works because each pick reopens the popup that
        // the previous item closed.
        mapOf(
            R.id.tv_settings to SettingsActivity::class.java, R.id.tv_info to InfoActivity::class.java,
            R.id.tv_history to HistoryActivity::class.java, R.id.tv_feedback to FeedbackActivity::class.java,
            R.id.tv_privacy to PrivacyPolicyActivity::class.java, R.id.tv_user_agreement to UserAgreementActivity::class.java
        ).forEach { (item, target) -> assertEquals(target.name, pick(main, R.id.btn_settings, item)) }
    }

    @Test
    fun leftMenuOpensItsToolsAndMoreFunctionsTheRest() {
        val main = open(MainActivity::class.java)
        // The last entry is a row rather than a text item; pick clicks it by id just the same.
        mapOf(
            R.id.tv_format_converter to FormatConverterActivity::class.java,
            R.id.tv_batch_rename_extension to BatchRenameExtensionActivity::class.java,
            R.id.tv_quality_compress to QualityCompressActivity::class.java,
            R.id.tv_more_format_converter to MoreFormatConverterActivity::class.java,
            R.id.tv_image_to_pdf to ImageToPdfActivity::class.java,
            R.id.ll_more_functions_option to MoreFunctionsActivity::class.java
        ).forEach { (item, target) -> assertEquals(target.name, pick(main, R.id.btn_left_menu, item)) }

        // click looks the row up by its shown text and climbs to the nearest ancestor with a click
        // listener.
        val more = open(MoreFunctionsActivity::class.java)
        click(content(more), app.getString(R.string.image_flip_horizontal))
        assertEquals(ImageFlipActivity::class.java.name, startedClass(more))
    }

    @Test
    fun quickActionSwitchPublishesAndRemovesShortcutsThatRouteToTheirScreens() {
        val screen = open(QuickActionSettingsActivity::class.java)
        // A depth-first search that returns the first Switch in child order, or null if the tree
        // has none.
        fun find(v: View): Switch? = v as? Switch ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val switch = find(content(screen))!!
        val prefs = app.getSharedPreferences("quick_action_prefs", Context.MODE_PRIVATE)
        // With fresh preferences the switch starts on.
        assertTrue(switch.isChecked)

        switch.performClick()
        // The default passed is true, so this passes only if the click wrote false under the key.
        assertFalse(prefs.getBoolean("quick_action_enabled", true))
        // Turning the switch back on must publish the shortcuts again.
        switch.performClick()
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app)
        val routes = mapOf(
            "shortcut_tutorial" to (R.string.shortcut_tutorial_label to HistoryActivity::class.java),
            "shortcut_clear_cache" to (R.string.shortcut_clear_cache_label to InfoActivity::class.java),
            "shortcut_settings" to (R.string.shortcut_settings_label to SettingsActivity::class.java)
        )
        // Comparing sets requires exactly these three ids, with none missing and none extra.
        assertEquals(routes.keys, shortcuts.map { it.id }.toSet())
        shortcuts.forEach { s ->
            val (label, target) = routes.getValue(s.id)
            assertEquals(app.getString(label), s.shortLabel.toString())
            // Building the handler with the shortcut's own intent runs it the way a launcher tap
            // would.
            val handler = Robolectric.buildActivity(ShortcutHandlerActivity::class.java, s.intent).setup().get()
            val next = started(handler)
            assertEquals(target.name, next.component!!.className)
            // Only the clear-cache shortcut must carry the auto-clear extra; for the other two the
            // extra is absent or false.
            assertEquals(s.id == "shortcut_clear_cache", next.getBooleanExtra(InfoActivity.EXTRA_AUTO_CLEAR_CACHE, false))
            assertTrue(handler.isFinishing)
        }
        // Without a known action the handler opens the home of the current layout.
        val plain = Robolectric.buildActivity(ShortcutHandlerActivity::class.java).setup().get()
        // No layout was chosen in this test, so the handler must fall back to the classic home.
        assertEquals(ClassicMainActivity::class.java.name, startedClass(plain))

        // A third click turns the feature off again and must remove every dynamic shortcut.
        switch.performClick()
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(app).isEmpty())
    }

    @Test
    fun minimizedWindowServiceShowsAndHidesItsOverlay() {
        fun intent(action: String) = Intent(app, MinimizedWindowService::class.java).setAction(action)
        // create() runs only onCreate, and the foreground notification must already be posted
        // then; the show intent is delivered later by startCommand.
        val controller = Robolectric.buildService(MinimizedWindowService::class.java, intent(MinimizedWindowService.ACTION_SHOW_MINIMIZED)).create()
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The window manager shadow records the views added to it, which is how the overlay is
        // found.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE) as WindowManagerImpl)
        // Only added views that contain the minimized container count as overlays.
        fun overlays() = windows.views.mapNotNull { it.findViewById<ViewGroup>(R.id.minimized_container) }

        // Delivering the show command must add one overlay that holds one icon.
        controller.startCommand(0, 1)
        assertEquals(1, overlays().size)
        assertEquals(1, overlays()[0].childCount)
        // A long press shows two icons.
        overlays()[0].getChildAt(0).performLongClick()
        assertEquals(2, overlays()[0].childCount)

        // withIntent swaps the intent for the next command, and the start ids 2 and 3 keep each
        // command distinct.
        controller.withIntent(intent(MinimizedWindowService.ACTION_HIDE_MINIMIZED)).startCommand(0, 2)
        assertTrue(overlays().isEmpty())

        // A tap on the shown icon brings the app back and hides the overlay.
        controller.withIntent(intent(MinimizedWindowService.ACTION_SHOW_MINIMIZED)).startCommand(0, 3)
        (overlays().single().getChildAt(0) as ImageView).performClick()
        // The tap must start the classic home and remove the overlay.
        assertEquals(ClassicMainActivity::class.java.name, shadowOf(service).nextStartedActivity.component!!.className)
        assertTrue(overlays().isEmpty())
    }
}
