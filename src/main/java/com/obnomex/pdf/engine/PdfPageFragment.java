package com.obnomex.pdf.engine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.media.MediaManifest.Media;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

/**
 * Pager page of the reader: shows the spread at its position in a PdfView.
 */
public class PdfPageFragment extends PageFragment {

    protected PdfView pdfView;

    /**
     * The key must match the one PageFragment.getPageIndex reads.
     */
    public static PdfPageFragment newInstance(int position) {
        PdfPageFragment f = new PdfPageFragment();
        Bundle args = new Bundle();
        args.putInt("pageFragmentIdx", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pdfView = new PdfView(inflater.getContext());
        pdfView.setPage(getPdfPage());
        return pdfView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pdfView = null;
    }

    /**
     * The spread this fragment shows.
     */
    public PdfViewPage getNextPage() {
        return getPdfPage();
    }

    /**
     * The media of a raw page from the manifest.
     */
    public List<Media> getHighlights(int rawPage) {
        if (pdfView != null)
            return pdfView.getHighlights(rawPage);
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        return reader == null ? null : reader.getContentAt(rawPage);
    }

    /**
     * Redraws the page once scrolling has settled.
     */
    @Override
    public void onPageScrolled(int progress) {
        if (pdfView != null)
            pdfView.invalidate();
    }

    public void pauseRendering() {
        if (pdfView != null)
            pdfView.setPaused(true);
    }

    public void resumeRendering() {
        if (pdfView != null)
            pdfView.setPaused(false);
    }
}
