/*
 * Loads a document folder's PagesMap.json, whose top-level keys "1" to "n" each hold one page's
 * record, into an array of PageEntry objects and a matching array of ready flags. Each entry
 * derives its per-page PDF and PNG paths, raw page numbers and box from its record.
 * commitThumbnail moves the PNG into the cache folder and writes the outcome back into the shared
 * pageReady and readyIndex.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import com.obnomex.util.TextUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PageMap {
    protected File dir;
    protected File cacheDir;
    protected int pageCount = 0;
    protected int readyIndex;
    protected PageEntry[] pages;
    protected boolean[] pageReady;

    public PageMap(File dir) throws JSONException {
        this.dir = dir;
        cacheDir = new File(this.dir, "cache/");
        if (!cacheDir.exists())
            cacheDir.mkdir();

        String docName = dir.getName();
        String json = TextUtil.readText(new File(dir, "PagesMap.json"));
        JSONObject root = new JSONObject(json);
        // The key count sets the page count, so the keys must run from "1" with no gaps; a gap
        // makes getJSONObject throw.
        pageCount = root.length();
        pageReady = new boolean[pageCount];
        pages = new PageEntry[pageCount];
        for (int i = 0; i < pageCount; i++)
            pages[i] = new PageEntry(i, docName, root.getJSONObject(Integer.toString(i + 1)));
    }

    public PageEntry findPageByNumber(int number) {
        for (int i = 0; i < pages.length; i++)
            if (pages[i].pageNumber == number)
                return pages[i];
        return null;
    }

    public PageEntry getPage(int idx) {
        return pages[idx];
    }

    public int getPageCount() {
        return pageCount;
    }

    public boolean[] getPageReady() {
        return pageReady;
    }

    public class PageEntry {
        protected File pdfFile;
        protected File pngFile;
        protected int pageNumber;
        protected boolean doublePage;
        protected boolean rendered = false;
        protected Rect box;
        protected int[] rawPages;
        protected int index;
        protected String docName;

        public PageEntry(int index, String docName, JSONObject page) throws JSONException {
            this.docName = docName;
            this.index = index;
            pageNumber = page.getInt("PageNumber");
            // Example: folder "mag" and page 7 give "mag.7.pdf" and "Page_7.png" inside the
            // folder.
            pdfFile = new File(dir, String.format("%1$s.%2$s.pdf", this.docName, pageNumber));
            pngFile = new File(dir, String.format("Page_%1$s.png", pageNumber));
            int realPage = page.getInt("RealPageNumber");
            doublePage = page.getBoolean("DoublePage");
            // A double page spans two raw pages, so RealPageNumber 10 gives {10, 11}.
            if (doublePage) {
                rawPages = new int[2];
                rawPages[0] = realPage;
                rawPages[1] = realPage + 1;
            } else {
                rawPages = new int[1];
                rawPages[0] = realPage;
            }
            // Example: "{0, 0, 600, 800}" becomes "0,0,600,800" and then Rect(left 0, top 0, right
            // 600, bottom 800); fewer than four numbers throws.
            String[] chunks = page.getString("Box").replace(" ", "").replace("{", "").replace("}", "").split(",");
            box = new Rect(Integer.parseInt(chunks[0]), Integer.parseInt(chunks[1]), Integer.parseInt(chunks[2]), Integer.parseInt(chunks[3]));
        }

        public Rect getBox() {
            return box;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public int getNumber() {
            return pageNumber;
        }

        public boolean isRendered() {
            return rendered;
        }

        /**
         * Without the PDF, rendered keeps its previous value. With the PDF, an existing PNG is
         * renamed into the cache under the zero-based page, e.g. page 7 becomes "6.thumb", and a
         * failed rename gives false. If there is no PNG, the page counts as rendered.
         */
        public boolean commitThumbnail() {
            if (pdfFile.exists()) {
                if (pngFile.exists()) {
                    rendered = pngFile.renameTo(new File(cacheDir, String.format("%1$s.thumb", pageNumber - 1)));
                } else {
                    rendered = true;
                }
            }
            pageReady[index] = rendered;
            // readyIndex records the last index that committed successfully.
            if (rendered)
                readyIndex = index;
            return rendered;
        }
    }
}
