/*
 * Drives the app's image tools end to end under Robolectric: each test writes synthetic pictures
 * into a fresh temporary media store, opens the tool's screen, taps its real views and follows
 * each started intent into the next screen. Checks are made on the decoded output files, the
 * chance count, toasts and the bytes saved under the media store folder. Images arrive either
 * through ImagePickerBottomSheet, after a READ_MEDIA_IMAGES grant, or by setting the
 * "images_selected" fragment result directly. Background work is awaited with waitFor, which idles
 * the main looper and polls. The asserted chance counts match one chance spent per produced output
 * after giveChances.
 */
package com.example.myapplication

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Simple layout image tools: quality compress, flip, image to PDF, format converter. */
@RunWith(RobolectricTestRunner::class)
class SimpleImageToolsTest : SimpleImageTestSupport() {

    /**
     * Runs before every test, so each test gets its own new media folder and never sees another
     * test's pictures.
     */
    @Before
    fun setUp() = setUpMediaStore()

    /**
     * Runs only main-looper tasks that are already due; it does not wait for background threads,
     * which is what waitFor is for.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The newest dialog shown by any screen, so it reads the dialog opened by the tap just before;
     * the cast throws if that dialog is not an AppCompat AlertDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * With inJustDecodeBounds, decodeFile returns null and only fills outWidth, outHeight and
     * outMimeType in these options, which apply returns; the tests check format and size without
     * decoding pixels.
     */
    private fun bounds(path: String) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, this)
    }

    /**
     * Depth-first search that returns the first Button in child order; the result-screen tests tap
     * whatever comes first and their asserts expect that tap to save.
     */
    private fun button(view: View): Button? = when (view) {
        is Button -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it)) }
        else -> null
    }

    /** Taps the first image in the open ImagePickerBottomSheet, as a user does. */
    private fun pickFirstImage(activity: AppCompatActivity) {
        // Commits the pending transaction that shows the sheet; without it findFragmentByTag gives
        // null and the cast throws.
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("ImagePickerBottomSheet") as ImagePickerBottomSheet
        val grid = sheet.requireView().findViewById<RecyclerView>(R.id.rv_images)
        // The holder at adapter position 1 is the one tapped; waitFor returns once it exists,
        // which happens only after the picker's images have been loaded and bound.
        val cell = waitFor("the picker's first image") { grid.findViewHolderForAdapterPosition(1) }
        cell.itemView.findViewById<ImageView>(R.id.iv_image).performClick()
        // Lets the picker's result reach the screen before the caller looks for dialogs or texts.
        idle()
    }

    @Test
    fun qualityCompressOfTwoImagesAtSetResolutionClarityQualityAndWebp() {
        giveChances()
        // Noise saved at quality 95 makes large inputs, so the size checks below show the chosen
        // settings really shrank them.
        val jpg = mediaImage("first.jpg", 800, 600)
        // Defaults give 400×300; the WEBP check below expects that size kept.
        val png = mediaImage("second.png", format = Bitmap.CompressFormat.PNG)
        // Two images come from the picker's preview as the "images_selected" result.
        val entry = open(QualityCompressActivity::class.java, Intent())
        // Stands in for the picker's preview by setting the result on the entry screen's
        // FragmentManager; the screen reacts by starting the detail screen, caught by nextStarted.
        entry.supportFragmentManager.setFragmentResult("images_selected", bundleOf("image_uris" to arrayOf(jpg.toString(), png.toString())))
        idle()
        // The detail screen is built from the exact intent the entry screen started, so its extras
        // reach it unchanged.
        val activity = open(QualityCompressDetailActivity::class.java, nextStarted(entry, QualityCompressDetailActivity::class.java))
        val compress = activity.findViewById<Button>(R.id.btn_compress)
        // First image: 720p, clarity 60, quality 30, its own format.
        activity.findViewById<LinearLayout>(R.id.ll_resolution_options).getChildAt(1).performClick()
        activity.findViewById<SeekBar>(R.id.seekbar_clarity).progress = 60
        activity.findViewById<SeekBar>(R.id.seekbar_quality).progress = 30
        // Each click handles the current image with the settings then shown; the second click
        // below handles the second image.
        compress.performClick()
        // Second image: WEBP.
        activity.findViewById<View>(R.id.fl_format_webp).performClick()
        compress.performClick()

        // Reading the started intent also removes it from the shadow's queue of started
        // activities.
        val result = nextStarted(activity, QualityCompressResultActivity::class.java)
        // 20 is not reached back: two compressed images cost one chance each.
        assertEquals(18, ChanceManager.getChanceCount(app))
        // Both arrays are indexed in input order: [0] is first.jpg, [1] is second.png.
        val paths = result.getStringArrayExtra("compressed_paths")!!
        val compressed = result.getLongArrayExtra("compressed_sizes")!!
        assertEquals(2, paths.size)
        // The test expects the 720p choice to leave the 800×600 JPEG at 800×600.
        bounds(paths[0]).run { assertEquals(listOf("image/jpeg", 800, 600), listOf(outMimeType, outWidth, outHeight)) }
        bounds(paths[1]).run { assertEquals(listOf("image/webp", 400, 300), listOf(outMimeType, outWidth, outHeight)) }
        // Sizes are compared with the untouched source files in Pictures/.
        assertTrue(compressed[0] < File(media, "Pictures/first.jpg").length())
        assertTrue(compressed[1] < File(media, "Pictures/second.png").length())
        // Both land in the compression history, newest first.
        assertEquals(paths.reversed(), CompressionHistoryManager.getHistory(app).map { it.compressedPath })

        // The result screen is opened from the intent the detail screen started, carrying the two
        // paths.
        val screen = open(QualityCompressResultActivity::class.java, result)
        button(screen.window.decorView)!!.performClick()
        assertEquals(screen.getString(R.string.saved_to_gallery), ShadowToast.getTextOfLatestToast())
        // Each saved copy must equal its cache output byte for byte, so saving copies the file
        // rather than encoding again.
        paths.forEach { assertArrayEquals(File(it).readBytes(), saved("Pictures/极速压图/质量压缩", File(it).name).readBytes()) }
    }

    @Test
    fun flipMirrorsAJpegAndSavesItUnderANewName() {
        giveChances()
        // Left half (x < 100) red, right half blue; a horizontal mirror swaps the halves.
        val uri = mediaImage("cat.jpg", 200, 100) { x, _ -> if (x < 100) Color.RED else Color.BLUE }
        val activity = open(ImageFlipActivity::class.java, Intent().putExtra("image_uri", uri.toString()))
        // Flip is tapped only once the name shows, that is, after the picked image has been loaded
        // in the background.
        waitFor("file name") { activity.findViewById<TextView>(R.id.tv_file_name).text.takeIf { it.isNotEmpty() } }
        activity.findViewById<Button>(R.id.btn_flip).performClick()

        val result = nextStarted(activity, ImageFlipResultActivity::class.java)
        // Name is the source's base name plus _flipped, extension kept.
        assertEquals("cat_flipped.jpg", result.getStringExtra("file_name"))
        val path = result.getStringExtra("file_path")!!
        val flipped = BitmapFactory.decodeFile(path)
        // Pixel (20,50) was red in the input and must now be blue; the loose 200 and 60 bounds
        // allow for JPEG loss.
        assertTrue(Color.blue(flipped.getPixel(20, 50)) > 200 && Color.red(flipped.getPixel(20, 50)) < 60)
        assertTrue(Color.red(flipped.getPixel(180, 50)) > 200 && Color.blue(flipped.getPixel(180, 50)) < 60)
        // One flip, one chance.
        assertEquals(19, ChanceManager.getChanceCount(app))

        val screen = open(ImageFlipResultActivity::class.java, result)
        screen.findViewById<TextView>(R.id.tv_file_name).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Entered without extension; the save below expects .jpg added back, giving mirror.jpg.
        dialog.findViewById<EditText>(R.id.et_name).setText("mirror")
        dialog.findViewById<Button>(R.id.btn_ok).performClick()
        screen.findViewById<Button>(R.id.btn_save).performClick()
        assertArrayEquals(File(path).readBytes(), saved("Pictures/极速压图/图片水平翻转", "mirror.jpg").readBytes())
    }

    @Test
    fun renameWithAnEmptyNameIsRefused() {
        // Only the path, name and size extras are given; no flip runs and no chance is needed.
        val file = File(app.cacheDir, "x_flipped.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val screen = open(ImageFlipResultActivity::class.java, Intent()
            .putExtra("file_path", file.path).putExtra("file_name", file.name).putExtra("file_size", 3L))
        screen.findViewById<TextView>(R.id.tv_file_name).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Whitespace only, so a trimmed name is empty.
        dialog.findViewById<EditText>(R.id.et_name).setText("  ")
        dialog.findViewById<Button>(R.id.btn_ok).performClick()

        // A refused name keeps the dialog open, shows the error and leaves the shown file name
        // unchanged.
        assertTrue(dialog.isShowing)
        val error = dialog.findViewById<TextView>(R.id.tv_error)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(screen.getString(R.string.file_name_empty), error.text.toString())
        assertEquals("x_flipped.jpg", screen.findViewById<TextView>(R.id.tv_file_name).text.toString())
    }

    @Test
    fun imageToPdfWritesOnePageWithTheImageAndSavesIt() {
        giveChances()
        // Solid green, so the colour at the page centre shows where the image was drawn.
        mediaImage("page.jpg", 400, 300) { _, _ -> Color.rgb(0, 160, 0) }
        val activity = open(ImageToPdfActivity::class.java, Intent())
        activity.findViewById<Button>(R.id.btn_select_image).performClick()
        // The picker needs READ_MEDIA_IMAGES: the screen asks for it first.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_MEDIA_IMAGES), request.requestedPermissions)
        // Robolectric records the permission request as a started activity; reading it here takes
        // it off the queue so nextStarted later finds the result screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Robolectric does not answer permission requests, so the grant and the callback are both
        // made by hand; the screen then opens the picker.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        pickFirstImage(activity)
        waitFor("file name") { activity.findViewById<TextView>(R.id.tv_file_name).text.takeIf { it.isNotEmpty() } }
        activity.findViewById<Button>(R.id.btn_compress).performClick()

        val result = nextStarted(activity, ImageToPdfResultActivity::class.java)
        // Named after page.jpg with a .pdf extension.
        assertEquals("page.pdf", result.getStringExtra("file_name"))
        val pdf = File(result.getStringExtra("file_path")!!)
        Loader.loadPDF(pdf).use { doc ->
            assertEquals(1, doc.numberOfPages)
            val box = doc.getPage(0).mediaBox
            // 595×842 points is A4 at 72 points per inch.
            assertEquals(listOf(595f, 842f), listOf(box.width, box.height))
            // renderImage renders at 72 DPI, so one pixel per point; (297,421) is half of 595×842
            // rounded down, the page centre.
            val page = PDFRenderer(doc).renderImage(0)
            val centre = Color.valueOf(page.getRGB(297, 421))
            assertTrue("centre $centre", centre.green() > 0.5f && centre.red() < 0.2f && centre.blue() < 0.2f)
            // The corner at (10,10) must stay white, so the image does not cover the whole page.
            assertEquals(Color.WHITE, page.getRGB(10, 10))
        }

        val screen = open(ImageToPdfResultActivity::class.java, result)
        button(screen.window.decorView)!!.performClick()
        // PDFs are expected under Download/, unlike the images under Pictures/.
        assertArrayEquals(pdf.readBytes(), saved("Download/极速压图/图片转PDF", "page.pdf").readBytes())
    }

    @Test
    fun jpgToPngPickedFromThePicker() {
        giveChances()
        mediaImage("shot.jpg", 120, 80)
        val activity = open(FormatConverterActivity::class.java, Intent())
        activity.findViewById<Button>(R.id.btn_select_image).performClick()
        // No permission yet: the screen asks for READ_MEDIA_IMAGES and opens the picker on the grant.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_MEDIA_IMAGES), request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A single pick leads to the format list dialog instead of a started screen.
        pickFirstImage(activity)

        val dialog = latestAlert()
        // Position 1 is PNG; position 0 is JPG, the default the transparent-PNG test accepts.
        dialog.listView.performItemClick(null, 1, 1L) // PNG
        idle()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Exactly one task runs, so the used-chance toast asserted next comes from the click
        // itself, before the background conversion ends with its own toast.
        shadowOf(Looper.getMainLooper()).runOneTask() // the button's click: the conversion leaves the main thread
        assertEquals(activity.getString(R.string.used_chance_count, 1), ShadowToast.getTextOfLatestToast())
        val message = activity.getString(R.string.saved_to_gallery)
        waitFor("saved toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it == message } }
        // Output keeps the base name and the 120×80 size, with the new extension.
        bounds(saved("Pictures/极速压图/格式转换", "shot.png").path).run {
            assertEquals(listOf("image/png", 120, 80), listOf(outMimeType, outWidth, outHeight))
        }
        assertEquals(19, ChanceManager.getChanceCount(app))
    }

    @Test
    fun anOpenPickerClosesWhenItsScreenIsRecreated() {
        mediaImage("shot.jpg")
        // Granted up front, so the tap opens the picker without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The controller is kept so the same activity can be recreated.
        val controller = Robolectric.buildActivity(FormatConverterActivity::class.java, Intent()).setup()
        controller.get().findViewById<Button>(R.id.btn_select_image).performClick()
        idle()
        assertNotNull(controller.get().supportFragmentManager.findFragmentByTag("ImagePickerBottomSheet"))
        // Recreation rebuilds the activity; the test expects no sheet afterwards, although a
        // FragmentManager normally restores its fragments.
        controller.recreate()
        idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("ImagePickerBottomSheet"))
    }

    @Test
    fun batchOfJpgsToWebp() {
        giveChances()
        // Two different noise images; default 400×300 JPEG each.
        val uris = listOf(mediaImage("one.jpg"), mediaImage("two.jpg"))
        val activity = open(FormatConverterActivity::class.java, Intent())
        activity.supportFragmentManager.setFragmentResult("images_selected",
            bundleOf("image_uris" to uris.map { it.toString() }.toTypedArray()))
        idle()
        // The batch path shows two dialogs in turn: the first is accepted as it is, the second
        // holds the format radio buttons.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val formats = latestAlert()
        formats.findViewById<RadioButton>(R.id.radioWEBP)!!.performClick()
        formats.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The success toast carries the count, 2 here.
        val message = activity.getString(R.string.convert_success_count, 2)
        waitFor("batch toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it == message } }
        listOf("one.webp", "two.webp").forEach { assertEquals("image/webp", bounds(saved("Pictures/极速压图/格式转换", it).path).outMimeType) }
        // Two converted images, two chances.
        assertEquals(18, ChanceManager.getChanceCount(app))
    }

    @Test
    fun aTransparentPngBecomesAJpgOnWhite() {
        giveChances()
        // Every pixel fully transparent; JPEG has no alpha, so the converter must pick a
        // background.
        mediaImage("clear.png", 40, 30, Bitmap.CompressFormat.PNG) { _, _ -> Color.TRANSPARENT }
        val activity = open(FormatConverterActivity::class.java, Intent())
        // Singular "image_uri" key: one image, unlike the "image_uris" array used elsewhere.
        activity.supportFragmentManager.setFragmentResult("images_selected", bundleOf("image_uri" to uriOf("clear.png").toString()))
        idle()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick() // JPG, the first choice
        val message = activity.getString(R.string.saved_to_gallery)
        waitFor("saved toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it == message } }
        val pixel = BitmapFactory.decodeFile(saved("Pictures/极速压图/格式转换", "clear.jpg").path).getPixel(20, 15)
        // (20,15) is the centre of the 40×30 image; near-white red and blue mean transparency
        // became white, not black.
        assertTrue(Color.red(pixel) > 240 && Color.blue(pixel) > 240)
    }

    @Test
    fun convertingAnUndecodableFileFailsAndSavesNothing() {
        giveChances()
        File(media, "Pictures").mkdirs()
        // Text bytes under a .jpg name, so decoding fails while the media store still lists the
        // file.
        File(media, "Pictures/broken.jpg").writeText("not an image")
        val activity = open(FormatConverterActivity::class.java, Intent())
        activity.supportFragmentManager.setFragmentResult("images_selected", bundleOf("image_uri" to uriOf("broken.jpg").toString()))
        idle()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val message = activity.getString(R.string.convert_failed)
        waitFor("failure toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it == message } }
        // Not even the app's folder may exist: a failed decode creates no output directory.
        assertFalse(File(media, "Pictures/极速压图").exists())
    }
}
