// Stand-in for the device's PDF reader (android.graphics.pdf.PdfRenderer, whose native part the Robolectric host
// lacks): a Robolectric shadow, registered in src/test/resources/robolectric.properties, that opens the document
// with Apache PDFBox. Its pages are ShadowPdfRendererPage.
package hoststubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric shadow of PdfRenderer that loads the whole document into memory with PDFBox when
 * constructed, instead of rendering natively as the device does; getPageCount, openPage and close
 * refuse to run once closed, and openPage and close also refuse while a page is open.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    PDDocument document;
    PDFRenderer renderer;
    PdfRenderer.Page openPage;
    private ParcelFileDescriptor input;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        // Read from the start, as the device does; the descriptor stays open until close().
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        try {
            document = Loader.loadPDF(in.readAllBytes());
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password");
        } catch (IOException e) {
            throw new IOException("file not in PDF format or corrupted", e);
        }
        renderer = new PDFRenderer(document);
        this.input = input;
    }

    private void throwIfClosed() {
        if (document == null) throw new IllegalStateException("Already closed");
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (openPage != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        openPage = Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {realRenderer, index});
        return openPage;
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (openPage != null) throw new IllegalStateException("Current page not closed");
        try {
            document.close();
            input.close();
        } catch (IOException ignored) {
            // closing what was read already loses nothing
        }
        document = null;
    }
}
