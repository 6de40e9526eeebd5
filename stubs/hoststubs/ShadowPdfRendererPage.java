// Stand-in for the device's PDF page renderer (android.graphics.pdf.PdfRenderer.Page): a Robolectric shadow,
// registered in src/test/resources/robolectric.properties. The page size is in points; render draws the page,
// rendered by Apache PDFBox at the destination's scale, into the app's Bitmap through a Canvas.
package hoststubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import java.awt.image.BufferedImage;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer owner;
    private int index;
    private int width;
    private int height;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        owner = Shadow.extract(renderer);
        this.index = index;
        PDPage page = owner.document.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        width = Math.round(turned ? box.getHeight() : box.getWidth());
        height = Math.round(turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        if (closed || owner.document == null) throw new IllegalStateException("Already closed");
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel format");
        }
        Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        if (clip.left < 0 || clip.top < 0 || clip.right > destination.getWidth() || clip.bottom > destination.getHeight()) {
            throw new IllegalArgumentException("destBounds not in destination");
        }
        if (transform != null && !transform.isAffine()) throw new IllegalArgumentException("transform not affine");
        if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
            throw new IllegalArgumentException("Unsupported render mode");
        }
        if (transform == null) { // the page is stretched over the clip, as on the device
            transform = new Matrix();
            transform.postScale((float) clip.width() / width, (float) clip.height() / height);
            transform.postTranslate(clip.left, clip.top);
        }
        RectF mapped = new RectF(0, 0, width, height);
        transform.mapRect(mapped);
        float scale = Math.max(0.01f, Math.max(mapped.width() / width, mapped.height() / height));
        BufferedImage image;
        try {
            // Unlike the device, which renders the page straight into the destination, this stub
            // rasterizes the whole page with PDFBox once, at the larger of the two axis scales and
            // never below 0.01, then draws that image through the transform with bitmap filtering,
            // so pixels along edges and text can differ slightly from a device rendering.
            image = owner.renderer.renderImage(index, scale, ImageType.ARGB);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot render page " + index, e);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        Bitmap pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        pageBitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        Canvas canvas = new Canvas(destination);
        canvas.clipRect(clip);
        canvas.concat(transform);
        canvas.scale((float) width / w, (float) height / h);
        canvas.drawBitmap(pageBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        pageBitmap.recycle();
    }

    @Implementation
    protected void close() {
        if (closed) throw new IllegalStateException("Already closed");
        closed = true;
        owner.openPage = null;
    }
}
