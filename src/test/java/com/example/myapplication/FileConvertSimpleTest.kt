/*
 * Drives the simple-layout converter end to end under Robolectric. Each test stores a source file
 * in a temporary media store, opens FileFormatConverterActivity on its content Uri, taps a
 * target-format button and the convert text, and reads the intent the activity starts for
 * FileFormatConverterResultActivity. That intent carries converted_file_name and
 * converted_file_path. The tests decode that file with BitmapFactory or PDFBox, or the result
 * screen copies it into Pictures or Download, under the folder named by
 * format_converter_folder_path, when its save text is clicked. Conversions cost chances from
 * ChanceManager: after one rewarded ad a started conversion leaves 18, and a cancel or failure
 * brings the balance back to 20.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.example.myapplication.FileConvertTestSupport as S
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.poi.openxml4j.opc.PackagingURIHelper
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import java.awt.geom.Rectangle2D
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.CRC32
import java.util.zip.ZipInputStream

/** Simple layout: FileFormatConverterActivity converts one file, FileFormatConverterResultActivity saves it. */
@RunWith(RobolectricTestRunner::class)
class FileConvertSimpleTest {
    /**
     * Root of the media store, rebuilt before each test; saved files are looked up under it by
     * relative path, such as Pictures/<folder>/renamed.jpg.
     */
    private lateinit var media: File
    /**
     * Subfolder name read from resources on each access; both the gallery and the Download
     * destinations place it directly under their collection folder.
     */
    private val folder get() = S.app.getString(R.string.format_converter_folder_path)

    @Before
    fun setUp() {
        // A new temporary folder per test keeps files saved by other tests from matching the paths
        // asserted here.
        media = S.installMediaStore()
    }

    /**
     * The converter reads its source from the file_uri extra as a string, so the content Uri goes
     * through toString(); setup() brings the activity to resumed so its buttons exist.
     */
    private fun openConverter(uri: Uri): FileFormatConverterActivity =
        Robolectric.buildActivity(FileFormatConverterActivity::class.java, Intent().putExtra("file_uri", uri.toString())).setup().get()

    private fun chooseAndConvert(activity: FileFormatConverterActivity, target: String) {
        // Target buttons carry the format label as their tag, e.g. JPG or PDF, so the match is on
        // tag rather than visible text; the convert button is then found by its label.
        S.views(activity.window.decorView).first { it is Button && it.tag == target }.performClick()
        S.clickText(activity.window.decorView, activity.getString(R.string.convert_now))
    }

    /** Converts with the balance of one rewarded ad and returns the result screen's intent. */
    private fun convert(uri: Uri, target: String): Intent {
        // Without this balance the converter shows its no-chance dialog instead of starting the
        // result screen, as the refusal test checks.
        ChanceManager.addChanceFromAd(S.app)
        val activity = openConverter(uri)
        chooseAndConvert(activity, target)
        // Conversion finishes off the main thread, so this waits, up to 30 s, for the started
        // intent rather than reading it at once.
        val next = S.nextStarted(activity)
        assertEquals(FileFormatConverterResultActivity::class.java.name, next.component?.className)
        // The balance one ad leaves after the conversion took its chances; a cancel or failure
        // refund brings it back to 20 in the tests below.
        assertEquals(18, ChanceManager.getChanceCount(S.app))
        return next
    }

    private fun save(result: Intent): FileFormatConverterResultActivity {
        // Building the result screen from the converter's own intent gives it the same
        // converted_file_path; clicking the save label copies that file to its public destination.
        val screen = Robolectric.buildActivity(FileFormatConverterResultActivity::class.java, result).setup().get()
        S.clickText(screen.window.decorView, screen.getString(R.string.save))
        return screen
    }

    @Test
    fun pngToJpgIsRenamedAndSavedToTheGallery() {
        val uri = S.putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures", "red.png", "image/png",
            S.imageBytes(Color.RED, Bitmap.CompressFormat.PNG))
        val result = convert(uri, "JPG")
        // The name keeps the source's base name and takes the target's lowercase extension.
        assertEquals("red.jpg", result.getStringExtra("converted_file_name"))

        val screen = Robolectric.buildActivity(FileFormatConverterResultActivity::class.java, result).setup().get()
        // Tapping the shown file name opens a rename dialog with one text field; the name is typed
        // without an extension and the saved file still ends in .jpg.
        S.clickText(screen.window.decorView, "red.jpg")
        val dialog = S.latestDialog()
        S.views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("renamed")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs pending main-looper work so the new name is applied before save reads it.
        S.idle()
        S.clickText(screen.window.decorView, screen.getString(R.string.save))

        val saved = File(media, "Pictures/$folder/renamed.jpg")
        // Saving copies the converted bytes as they are, without encoding the image again.
        assertArrayEquals(File(result.getStringExtra("converted_file_path")!!).readBytes(), saved.readBytes())
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), saved.readBytes().take(2)) // JPEG
        val bitmap = BitmapFactory.decodeFile(saved.path)
        // The 64 px source width survives conversion; (32, 24) is the centre of the 64 x 48 image.
        assertEquals(64, bitmap.width)
        assertTrue(Color.red(bitmap.getPixel(32, 24)) > 240 && Color.green(bitmap.getPixel(32, 24)) < 20)
        assertEquals(screen.getString(R.string.saved_to_gallery), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun transparentPngToJpgIsWhiteWhereItWasClear() {
        val uri = S.putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures", "clear.png", "image/png",
            S.imageBytes(Color.TRANSPARENT, Bitmap.CompressFormat.PNG))
        // JPEG has no alpha, so a fully transparent source must come out white rather than black:
        // red and blue both near 255 at the centre pixel.
        val image = BitmapFactory.decodeFile(convert(uri, "JPG").getStringExtra("converted_file_path"))
        assertTrue(Color.red(image.getPixel(32, 24)) > 240 && Color.blue(image.getPixel(32, 24)) > 240)
    }

    @Test
    fun jpgToPdfIsSavedToDownloads() {
        val uri = S.putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures", "photo.jpg", "image/jpeg",
            S.imageBytes(Color.BLUE, Bitmap.CompressFormat.JPEG))
        val result = convert(uri, "PDF")
        assertEquals("photo.pdf", result.getStringExtra("converted_file_name"))

        // PDFs go to the Download collection, not Pictures, and their toast is save_success rather
        // than saved_to_gallery.
        val screen = save(result)
        Loader.loadPDF(File(media, "Download/$folder/photo.pdf")).use { pdf ->
            assertEquals(1, pdf.numberOfPages)
            // A4 width, height shrunk to the 64 x 48 image's aspect ratio
            assertEquals(595f, pdf.getPage(0).mediaBox.width, 0.5f)
            // Worked: 595 x 48 / 64 = 446.25 points, within the 0.5 tolerance of 446.
            assertEquals(446f, pdf.getPage(0).mediaBox.height, 0.5f)
        }
        assertEquals(screen.getString(R.string.save_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pdfToPngStacksRenderedPagesAndIsSavedToTheGallery() {
        // Builds a two-page source with Android's PdfDocument: 200 x 100 pages filled red and then
        // blue, numbered 1 and 2.
        val document = PdfDocument()
        listOf(Color.RED, Color.BLUE).forEachIndexed { i, color ->
            val page = document.startPage(PdfDocument.PageInfo.Builder(200, 100, i + 1).create())
            page.canvas.drawColor(color)
            document.finishPage(page)
        }
        // The document is written to memory before close(), since its content can only be written
        // while it is open.
        val pdfBytes = ByteArrayOutputStream().also { document.writeTo(it) }.toByteArray()
        document.close()
        val uri = S.putMedia(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download", "two.pdf", "application/pdf", pdfBytes)

        val result = convert(uri, "PNG")
        save(result)
        val saved = File(media, "Pictures/$folder/two.png")
        val image = BitmapFactory.decodeFile(saved.path)
        // pages rendered at 2x (400 x 200) and stacked with a 20 px white gap
        assertEquals(400, image.width)
        // Worked: two 200 px tall renders plus the 20 px gap give 200 + 20 + 200 = 420; rows 0 to
        // 199 are page one, 200 to 219 the gap and 220 to 419 page two, so rows 100, 210 and 320
        // sample each band.
        assertEquals(420, image.height)
        assertEquals(Color.RED, image.getPixel(200, 100))
        assertEquals(Color.WHITE, image.getPixel(200, 210))
        assertEquals(Color.BLUE, image.getPixel(200, 320))
    }

    /**
     * Builds a deck with one slide per text, each holding a single 500 x 80 text box at (60, 60),
     * lets the caller alter the show, and stores the bytes as deck.pptx in Download.
     */
    private fun pptx(vararg texts: String, extra: (XMLSlideShow) -> Unit = {}): Uri {
        val bytes = XMLSlideShow().use { show ->
            texts.forEach { text ->
                show.createSlide().createTextBox().apply {
                    anchor = Rectangle2D.Double(60.0, 60.0, 500.0, 80.0)
                    setText(text)
                }
            }
            // extra runs after the slides exist and before write, so any part it adds is in the
            // saved package.
            extra(show)
            ByteArrayOutputStream().also { show.write(it) }.toByteArray()
        }
        return S.putMedia(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download", "deck.pptx",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation", bytes)
    }

    @Test
    fun twoSlidePptxBecomesTwoPagePdf() {
        val uri = pptx("First slide title", "Second slide title")
        val result = convert(uri, "PDF")
        assertEquals("deck.pdf", result.getStringExtra("converted_file_name"))
        Loader.loadPDF(File(result.getStringExtra("converted_file_path")!!)).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            val renderer = PDFRenderer(pdf)
            for (i in 0 until 2) {
                val page = renderer.renderImage(i)
                // Drops the alpha byte and counts a pixel as ink when its RGB value is below
                // 0x404040; more than 20 such pixels means the page shows text rather than a blank
                // background.
                val dark = (0 until page.width).sumOf { x ->
                    (0 until page.height).count { y -> page.getRGB(x, y) and 0xFFFFFF < 0x404040 }
                }
                assertTrue("page ${i + 1} shows its slide's text", dark > 20)
            }
        }
    }

    @Test
    fun slideTextWithoutSpacesWrapsOnThePage() {
        // 120 repetitions of one CJK character form a run with no spaces, far wider than the
        // 500-point text box, so the converter has to break it inside the run.
        val result = convert(pptx("长".repeat(120)), "PDF")
        Loader.loadPDF(File(result.getStringExtra("converted_file_path")!!)).use { pdf ->
            val page = PDFRenderer(pdf).renderImage(0)
            // Rows holding at least one dark pixel, in increasing order.
            val inked = (0 until page.height).filter { y -> (0 until page.width).any { x -> page.getRGB(x, y) and 0xFFFFFF < 0x404040 } }
            // A jump of more than one between consecutive inked rows means a blank row separates
            // two bands of ink, so the run spans at least two lines.
            assertTrue("the run fills more than one line", inked.zipWithNext().count { (a, b) -> b - a > 1 } >= 1)
        }
    }

    /** The deck's zip rewritten as some office suites write it: stored entries whose sizes follow their data. */
    private fun withDataDescriptors(zip: ByteArray): ByteArray {
        // Each entry goes to out as a local header, its raw data and a data descriptor, while its
        // central directory record collects in central with the offset it points to; the directory
        // and end record are appended after all entries.
        val out = ByteArrayOutputStream()
        val central = ByteArrayOutputStream()
        // Writes the low bytes of value in little-endian order, as ZIP requires; le(0x04034b50, 4)
        // writes 50 4B 03 04.
        fun ByteArrayOutputStream.le(value: Long, bytes: Int) = repeat(bytes) { write((value shr (8 * it)).toInt() and 0xFF) }
        var count = 0L
        ZipInputStream(ByteArrayInputStream(zip)).use { zin ->
            generateSequence { zin.nextEntry }.forEach { entry ->
                val data = zin.readBytes()
                val crc = CRC32().apply { update(data) }.value
                val name = entry.name.toByteArray()
                // Start of this entry's local header, which the central record must give for
                // readers that follow the directory.
                val offset = out.size().toLong()
                // Local header: signature, version 20, flag value 8 (bit 3, data descriptor
                // present), method 0, then a zero time and date.
                out.le(0x04034b50, 4); out.le(20, 2); out.le(8, 2); out.le(0, 2); out.le(0, 4) // flag 3: sizes follow
                // CRC and both sizes stay zero in the header, so a streaming reader learns them
                // only from the descriptor after the data.
                out.le(0, 12); out.le(name.size.toLong(), 2); out.le(0, 2); out.write(name); out.write(data)
                // Data descriptor: its signature, the real CRC and equal compressed and
                // uncompressed sizes, since the data is stored.
                out.le(0x08074b50, 4); out.le(crc, 4); out.le(data.size.toLong(), 4); out.le(data.size.toLong(), 4)
                // Central record: signature, versions made by and needed, the same flag and
                // method, zero time and date.
                central.le(0x02014b50, 4); central.le(20, 2); central.le(20, 2); central.le(8, 2); central.le(0, 2); central.le(0, 4)
                central.le(crc, 4); central.le(data.size.toLong(), 4); central.le(data.size.toLong(), 4); central.le(name.size.toLong(), 2)
                // Extra length, comment length, disk number and both attribute fields are zero,
                // followed by the local header's offset and the name.
                central.le(0, 12); central.le(offset, 4); central.write(name)
                count++
            }
        }
        // The directory starts right after the last descriptor; the end record must give this
        // offset.
        val centralOffset = out.size().toLong()
        central.writeTo(out)
        // End of central directory: signature, zero disk numbers, the entry count on this disk and
        // in total, and the directory's byte size.
        out.le(0x06054b50, 4); out.le(0, 4); out.le(count, 2); out.le(count, 2); out.le(central.size().toLong(), 4)
        out.le(centralOffset, 4); out.le(0, 2)
        return out.toByteArray()
    }

    @Test
    fun pptxWithStoredEntriesAndDataDescriptorsIsReadInCompatibilityMode() {
        // Reads back the bytes pptx stored, so the rewritten file holds the same parts in a
        // different zip layout.
        val deck = S.app.contentResolver.openInputStream(pptx("Only slide"))!!.use { it.readBytes() }
        val uri = S.putMedia(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download", "described.pptx",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation", withDataDescriptors(deck))
        Loader.loadPDF(File(convert(uri, "PDF").getStringExtra("converted_file_path")!!)).use {
            assertEquals(1, it.numberOfPages)
        }
    }

    @Test
    fun docxToTxtSendsItsTextToTheConverterOnceThePageIsReady() {
        val bytes = XWPFDocument().use { doc ->
            listOf("第一段", "second").forEach { doc.createParagraph().createRun().setText(it) }
            ByteArrayOutputStream().also { doc.write(it) }.toByteArray()
        }
        val uri = S.putMedia(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download", "notes.docx",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", bytes)
        ChanceManager.addChanceFromAd(S.app)
        val activity = openConverter(uri)
        chooseAndConvert(activity, "TXT")
        // The TXT target is converted inside a WebView; its shadow records the last script passed
        // to evaluateJavascript.
        val page = shadowOf(S.views(activity.window.decorView).filterIsInstance<WebView>().single())
        // About 2 s of real time and 6 s of looper time pass without the page reporting ready.
        repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }
        assertNull(page.lastEvaluatedJavascript) // the page has not loaded its library yet
        // Calls onReady by reflection on the object registered under the name Android, as the
        // page's script would once its library has loaded.
        page.getJavascriptInterface("Android").let { it.javaClass.getMethod("onReady").invoke(it) }
        S.waitFor { page.lastEvaluatedJavascript != null }
        // Each paragraph ends with a newline, and the text is Base64 without line wrapping so it
        // fits in one single-quoted JavaScript argument.
        val text = Base64.encodeToString("第一段\nsecond\n".toByteArray(), Base64.NO_WRAP)
        assertEquals("doConvert('$text','txt','txt')", page.lastEvaluatedJavascript)
    }

    @Test
    fun wpsPptxAsksFirstAndCancelGivesTheChancesBack() {
        val uri = pptx("Only slide") { show -> // a part whose name marks a file made by WPS
            show.getPackage().createPart(PackagingURIHelper.createPartName("/docProps/wps.xml"), "application/xml")
                .outputStream.use { it.write("<wps/>".toByteArray()) }
        }
        ChanceManager.addChanceFromAd(S.app)
        val activity = openConverter(uri)
        // Remembers the dialog shown before and waits for a different one that is showing, because
        // the compatibility check ends asynchronously after the convert tap; it then checks the
        // dialog's title text and presses the given button.
        fun answerCompatibilityDialog(button: Int) {
            val shown = ShadowDialog.getLatestDialog()
            S.waitFor { ShadowDialog.getLatestDialog().let { it !== shown && it.isShowing } }
            assertTrue(S.texts(S.latestDialog().window!!.decorView).contains("文件兼容性提示"))
            S.latestDialog().getButton(button).performClick()
            S.idle()
        }
        chooseAndConvert(activity, "PDF")
        answerCompatibilityDialog(AlertDialog.BUTTON_NEGATIVE)
        // Cancelling is reported by a toast once the dialog closes, hence the wait.
        S.waitFor { ShadowToast.getTextOfLatestToast() == "转换已取消" }
        // Cancel refunded the chances the convert tap took, back to the one-ad balance.
        assertEquals(20, ChanceManager.getChanceCount(S.app))

        // The same activity can convert again; with the refunded balance this attempt is confirmed
        // and yields a one-page PDF.
        chooseAndConvert(activity, "PDF")
        answerCompatibilityDialog(AlertDialog.BUTTON_POSITIVE)
        Loader.loadPDF(File(S.nextStarted(activity).getStringExtra("converted_file_path")!!)).use {
            assertEquals(1, it.numberOfPages)
        }
    }

    @Test
    fun convertIsRefusedWithoutTargetOrChanceAndFailureRefunds() {
        val uri = S.putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures", "a.png", "image/png",
            S.imageBytes(Color.GREEN, Bitmap.CompressFormat.PNG))
        val activity = openConverter(uri)
        // the source format is never offered, so a same-format conversion cannot be chosen
        assertEquals(listOf("JPG", "WEBP", "PDF"), S.views(activity.window.decorView).mapNotNull { (it as? Button)?.tag })

        // Convert with no target selected only toasts.
        S.clickText(activity.window.decorView, activity.getString(R.string.convert_now))
        assertEquals(activity.getString(R.string.please_select_format), ShadowToast.getTextOfLatestToast())

        chooseAndConvert(activity, "WEBP") // no chance held
        // The no-chance dialog appears in place of a conversion, and after idling no activity has
        // been started.
        assertTrue(S.texts(S.latestDialog().window!!.decorView).contains(activity.getString(R.string.no_chance_dialog_title)))
        S.idle()
        assertNull(shadowOf(activity).nextStartedActivity)

        // a file that does not decode fails after the chances were taken, and they come back
        val broken = S.putMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures", "broken.png", "image/png", ByteArray(100))
        ChanceManager.addChanceFromAd(S.app)
        val other = openConverter(broken)
        chooseAndConvert(other, "JPG")
        // Read straight after the tap: the chances are taken before decoding runs in the
        // background.
        assertEquals(18, ChanceManager.getChanceCount(S.app))
        // Decoding fails off the main thread and the refund brings the balance back to 20.
        S.waitFor { ChanceManager.getChanceCount(S.app) == 20 }
        // The failure toast puts the decoder's message into the convert_failed_with_message
        // format.
        assertEquals(other.getString(R.string.convert_failed_with_message, "无法解码图片"), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(other).nextStartedActivity)
    }
}
