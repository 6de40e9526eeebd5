/*
 * Drives ClassicMainActivity through the ShellTestSupport helpers. It covers tab switching in the
 * view pager and the links on the More tab, and history cards that open the screen for their type
 * with the record's id. It also covers delete mode entered by long press and left with back, the
 * offer to resume an interrupted compress task, and the image-permission request before the
 * picker. record writes a ClassicHistoryRecord into ClassicHistoryManager before the screen opens.
 * cards measures and lays out the grid at phone size so its child views exist to be clicked.
 */
package com.example.myapplication

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.myapplication.ClassicHistoryRecord.Status
import com.example.myapplication.ClassicHistoryRecord.Type
import com.example.myapplication.ShellTestSupport.app
import com.example.myapplication.ShellTestSupport.click
import com.example.myapplication.ShellTestSupport.idle
import com.example.myapplication.ShellTestSupport.latestDialog
import com.example.myapplication.ShellTestSupport.open
import com.example.myapplication.ShellTestSupport.press
import com.example.myapplication.ShellTestSupport.started
import com.example.myapplication.ShellTestSupport.startedClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The classic home: its tabs, the history grid and the resume offer. */
@RunWith(RobolectricTestRunner::class)
class ShellClassicHomeTest {

    /**
     * Every record has one image Uri and an empty cover; it is stored as soon as it is built.
     */
    private fun record(type: Type, status: Status = Status.COMPLETED) =
        ClassicHistoryRecord(type = type, imageUris = listOf("content://media/external/images/media/1"), coverImageUri = "", status = status)
            .also { ClassicHistoryManager.addRecord(app, it) }

    /** The grid laid out at phone size, so that its cards exist. */
    private fun cards(main: ClassicMainActivity): List<View> {
        val rv = main.findViewById<RecyclerView>(R.id.rv_history)
        // A 1080 px width and a 4000 px height are exact sizes, tall enough that every record in
        // these tests gets a card.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        // Children are sorted by adapter position, because the child order need not match the list
        // order.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { rv.getChildAdapterPosition(it) }
    }

    @Test
    fun tabsSwitchAndTheMoreTabOpensItsScreens() {
        val main = open(ClassicMainActivity::class.java)
        val pager = main.findViewById<ViewPager2>(R.id.view_pager_classic)
        fun tab(container: Int) { main.findViewById<View>(container).performClick(); idle(1000) }

        tab(R.id.tab_tools_container)
        assertEquals(1, pager.currentItem)
        // The selected tab hides its plain icon and shows its indicator, while the other tabs stay
        // visible.
        assertEquals(View.GONE, main.findViewById<View>(R.id.tab_tools).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tab_tools_indicator).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tab_home).visibility)

        tab(R.id.tab_more_container)
        assertEquals(2, pager.currentItem)
        // single() fails unless exactly one ClassicMoreFragment is attached.
        val more = main.supportFragmentManager.fragments.filterIsInstance<ClassicMoreFragment>().single().requireView()
        // Each label is paired with the screen it must start; the tutorial entry opens
        // HistoryActivity.
        listOf(
            R.string.app_settings to SettingsActivity::class.java, R.string.app_details to InfoActivity::class.java,
            R.string.tutorial to HistoryActivity::class.java, R.string.feedback to FeedbackActivity::class.java,
            R.string.privacy_policy to PrivacyPolicyActivity::class.java, R.string.user_agreement to UserAgreementActivity::class.java
        ).forEach { (label, target) ->
            click(more, main.getString(label))
            assertEquals(target.name, startedClass(main))
        }

        tab(R.id.tab_home_container)
        assertEquals(0, pager.currentItem)
        // The more-functions button on the home tab switches to the tools tab at index 1.
        main.findViewById<View>(R.id.btn_more_functions).performClick()
        idle(1000)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun historyCardsOpenTheirScreenByType() {
        // BATCH_RENAME maps to null: its card must start no screen.
        val targets = mapOf(
            Type.COMPRESS to ClassicCompressActivity::class.java, Type.QUALITY_COMPRESS to ClassicQualityCompressActivity::class.java,
            Type.FORMAT_CONVERT to ClassicFormatConvertActivity::class.java, Type.MORE_FORMAT_CONVERT to ClassicMixedFormatConvertActivity::class.java,
            Type.IMAGE_TO_PDF to ClassicImageToPdfActivity::class.java, Type.IMAGE_REMOVE_BG to ClassicImageRemoveBackgroundActivity::class.java,
            Type.IMAGE_FLIP to ClassicImageFlipActivity::class.java, Type.BATCH_RENAME to null
        )
        // Reversing the insertion order lines the records up with the card positions, as the grid
        // shows the newest record first.
        val records = Type.values().map { record(it) }.reversed()
        val main = open(ClassicMainActivity::class.java)
        val cards = cards(main)
        assertEquals(records.size, cards.size)
        cards.zip(records).forEach { (card, rec) ->
            assertEquals(rec.getTypeText(), card.findViewById<TextView>(R.id.tv_type).text.toString())
            card.performClick()
            idle()
            val next = shadowOf(main).nextStartedActivity
            // The type name labels any failure; for BATCH_RENAME both the expected and the started
            // class must be null.
            assertEquals(rec.type.name, targets[rec.type]?.name, next?.component?.className)
            // The history id lets the opened screen pick up that record.
            if (next != null) assertEquals(rec.id, next.getStringExtra("history_id"))
        }
    }

    @Test
    fun deleteModeDeletesACardAndBackLeavesTheMode() {
        val kept = record(Type.COMPRESS)
        val gone = record(Type.IMAGE_TO_PDF)
        val main = open(ClassicMainActivity::class.java)
        val rv = main.findViewById<RecyclerView>(R.id.rv_history)
        val adapter = rv.adapter as ClassicHistoryAdapter

        // A long press on one card switches every card into delete mode.
        cards(main)[0].performLongClick()
        assertTrue(adapter.isInDeleteMode())
        assertTrue(cards(main).all { it.findViewById<View>(R.id.iv_delete).visibility == View.VISIBLE })
        // Back first leaves delete mode, and the activity keeps running.
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(adapter.isInDeleteMode())
        assertFalse(main.isFinishing)
        assertEquals(View.GONE, cards(main)[0].findViewById<View>(R.id.iv_delete).visibility)

        cards(main)[0].performLongClick()
        // The delete icon opens a dialog that press answers; afterwards only the kept record is
        // left in the manager and in the grid.
        cards(main)[0].findViewById<View>(R.id.iv_delete).performClick()
        idle()
        press()
        assertEquals(listOf(kept.id), ClassicHistoryManager.getHistory(app).map { it.id })
        assertEquals(1, cards(main).size)
        assertNull(startedClass(main))
    }

    @Test
    fun anUnfinishedCompressTaskIsOfferedOnStart() {
        // Only the interrupted compress record is expected in the offer; the in-progress PDF
        // record and the completed compress record are there to be passed over.
        val interrupted = record(Type.COMPRESS, Status.INTERRUPTED)
        record(Type.IMAGE_TO_PDF, Status.IN_PROGRESS)
        record(Type.COMPRESS)
        val main = open(ClassicMainActivity::class.java)
        val message = latestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The message carries the count 1 between spaces.
        assertTrue(message, message.contains(" 1 "))
        press()
        val next = started(main)
        assertEquals(ClassicCompressActivity::class.java.name, next.component!!.className)
        // The resumed screen gets the interrupted record's id.
        assertEquals(interrupted.id, next.getStringExtra("history_id"))
    }

    @Test
    fun grantingTheMediaPermissionOpensThePicker() {
        // Minutes as the reward path gives them.
        ClassicTimeManager.addTimeFromAd(app, 1)
        // Counting the watch completes the reward path, as in the time tests.
        ClassicTimeManager.incrementAdWatchCount(app)
        val main = open(ClassicMainActivity::class.java)
        // The select button asks only for READ_MEDIA_IMAGES and starts nothing until the result
        // comes in.
        main.findViewById<View>(R.id.btn_select_image).performClick()
        idle()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), request.requestedPermissions.toList())
        assertNull(startedClass(main))
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // After the grant on the shadow app, the result is delivered by hand, as the system would
        // deliver it, which opens the picker.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(ClassicImagePickerActivity::class.java.name, startedClass(main))
    }
}
