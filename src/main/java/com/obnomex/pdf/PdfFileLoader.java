/*
 * Opens a PageMap over the given file and returns null instead of propagating any Throwable from
 * construction.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PageMap;

import java.io.File;

public class PdfFileLoader {

    public PageMap openDocument(File file) {
        try {
            return new PageMap(file);
        } catch (Throwable t) {
        }
        return null;
    }
}
