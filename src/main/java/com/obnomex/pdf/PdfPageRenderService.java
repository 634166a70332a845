/*
 * Renders one PDF page into an image file on request and broadcasts whether it worked. Each
 * request is an intent with the render action and a bundle. onHandleIntent hands the bundle to
 * renderPage, which checks the paths, page index and target size, then asks openDocument for a
 * ready PdfDocument. It then scales the page part, renders it into an ARGB_8888 bitmap and
 * compresses that bitmap into the cover file. The pdfDocument field is kept across requests, so
 * back-to-back renders from the same path reuse one open document. A request with that action and
 * a bundle ends in one RENDER_SUCCESS or RENDER_FAILED broadcast carrying the cover file path.
 */
package com.obnomex.pdf;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.obnomex.events.EventPoster;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PagePart;
import com.obnomex.pdf.engine.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;

public class PdfPageRenderService extends IntentService
{
    public static final String TAG = PdfPageRenderService.class.getSimpleName();

    /**
     * The document opened by the last request. It is replaced only when a request names a
     * different absolute path.
     */
    protected PdfDocument pdfDocument = null;

    /**
     * Output format and quality passed to Bitmap.compress. Quality is on its 0–100 scale, and
     * subclasses may change either value.
     */
    protected Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    protected int compressQuality = 80;

    //--------------------------------------------------------------------------
    public PdfPageRenderService()
    {
        super("PageRenderService");
    }

    //--------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // A document still held when the service is destroyed is switched back to cache-enabled,
        // and any failure doing so is ignored.
        if ( pdfDocument != null )
        {
            try
            {
                pdfDocument.setCacheEnabled(true);
            }
            catch (Throwable t)
            {
            }
        }
        System.exit(0);
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();

        if ( action.equals("com.obnomex.pdfPageRenderService.RENDER_PAGE") &&
                bundle != null )
        {
            // Read here as well as in renderPage so the broadcast can name the target file even
            // when rendering fails early.
            String coverFilePath = bundle.getString("coverFile", "");

            boolean res = false;

            try
            {
                // Any Throwable from rendering, including an out-of-memory error from the bitmap,
                // leaves res false, so a failure broadcast is still sent.
                res = renderPage(bundle);
            }
            catch (Throwable t)
            {
            }

            if ( res )
            {

                EventPoster.postBroadcast("com.obnomex.pdfPageRenderService.RENDER_SUCCESS", coverFilePath);
            }
            else
            {
                EventPoster.postBroadcast("com.obnomex.pdfPageRenderService.RENDER_FAILED", coverFilePath);
            }
        }
    }

    //--------------------------------------------------------------------------
    private boolean openDocument(File file)
    {
        if ( !file.exists() )
        {
            return false;
        }

        // The same absolute path as the open document means it is reused without reopening.
        if ( pdfDocument != null && pdfDocument.getPath().equals(file.getAbsolutePath()) )
        {
            return true;
        }

        if ( pdfDocument != null )
        {
            pdfDocument.getPath();
            try
            {
                // Caching is turned off on the outgoing document before it is replaced; a failure
                // here must not block opening the new one.
                pdfDocument.setCacheEnabled(false);
            }
            catch (Throwable t)
            {
            }
        }

        try
        {
            pdfDocument = new PDFCore(file.getAbsolutePath(),
                    PdfReader.thumbWidth);

            // Only an instance that reports ready counts as opened; an exception while
            // constructing also gives false.
            if ( pdfDocument.isReady() )
            {
                return true;
            }
        }
        catch (Throwable t)
        {

        }

        return false;
    }

    //--------------------------------------------------------------------------
    private boolean renderPage(Bundle bundle)
    {
        String pdfDirPath = bundle.getString("dirPath", "");
        String coverFilePath = bundle.getString("coverFile", "");

        File pdfDirectory = null;
        File coverFile = null;

        if ( !pdfDirPath.isEmpty() )
        {
            pdfDirectory = new File(pdfDirPath);
        }

        if ( !coverFilePath.isEmpty() )
        {
            coverFile = new File(coverFilePath);
        }

        // Both paths are required and the PDF directory must exist, but the cover file need not
        // exist yet because it is created below.
        if ( pdfDirectory == null || !pdfDirectory.exists() || coverFile == null )
        {
            return false;
        }

        int rawPageIdx = bundle.getInt("rawPageIndex", -1);

        if ( rawPageIdx < 0 )
        {
            return false;
        }

        int imageWidth = bundle.getInt("imageWidth", -1);
        int imageHeight = bundle.getInt("imageHeight", -1);

        // At least one of imageWidth and imageHeight must be given; for example width -1 with
        // height 300 passes and fits to height.
        if ( imageWidth < 0 && imageHeight < 0 )
        {
            return false;
        }

        if ( !openDocument(pdfDirectory) )
        {
            return false;
        }

        if ( rawPageIdx >= pdfDocument.getPageCount() )
        {
            return false;
        }

        PagePart pagePart = pdfDocument.getPart(rawPageIdx);

        Rect rect = new Rect();

        if ( imageWidth < 0 && imageHeight > 0 )
        {
            pagePart.fitToHeight(imageHeight);
        }
        else
        if ( imageWidth > 0 && imageHeight < 0 )
        {
            pagePart.fitToWidth(imageWidth);
        }
        else
        if ( imageWidth > 0 && imageHeight > 0 )
        {
            pagePart.fitToHeight(imageHeight);

            // With both bounds given, height is fitted first and width only wins when it
            // overflows. For a 200×400 box, a page fitted to height 400 that comes out 283 wide is
            // refitted to width 200.
            if ( pagePart.getWidth() > imageWidth )
            {
                pagePart.fitToWidth(imageWidth);
            }
        }

        // The rect covers the whole scaled page from the origin, and the bitmap is sized to match
        // it exactly.
        rect.set(0, 0, pagePart.getWidth(), pagePart.getHeight());

        Bitmap bmp = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);

        if ( bmp == null )
        {
            return false;
        }

        FileOutputStream fos = null;

        try
        {
            // The rect's origin and size are passed, with the size repeated as the second pair, so
            // the whole scaled page is drawn into bmp in one call.
            pagePart.getDocument().renderTile(rawPageIdx,
                    bmp, rect.left, rect.top,
                    rect.width(), rect.height(), rect.width(), rect.height());

            // The cover file is created or truncated here, after rendering has succeeded.
            fos = new FileOutputStream(coverFile);

            // The compress result is the method's result; the finally block closes the stream on
            // both the success and the exception path.
            boolean result = bmp.compress(compressFormat, compressQuality, fos);

            return result;
        }
        catch (Throwable t)
        {
        }
        finally
        {
            try
            {
                fos.close();
            }
            catch (Throwable t)
            {
            }
        }

        return false;
    }
}
