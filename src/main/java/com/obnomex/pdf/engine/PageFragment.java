/*
 * Pager fragment for one spread. It reads its position from the "pageFragmentIdx" argument, looks
 * up the matching PdfViewPage through the reader activity, and keeps each result in a field once
 * found. getPositionInList checks that page against a list, and the selection, deselection and
 * scroll hooks are empty here.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

public class PageFragment extends Fragment {
    /**
     * -2 means the index has not been read yet; it stays -2 while the argument is missing, so each
     * call tries again.
     */
    private int index = -2;

    protected PdfViewPage pdfPage;

    public final int getPageIndex() {
        if (index == -2)
            try {
                // Any failure is swallowed and -2 is returned, including absent arguments and the
                // exception thrown just below for a missing key.
                index = getArguments().getInt("pageFragmentIdx", -2);
                if (index == -2)
                    throw new IllegalArgumentException("PageFramgent.mIdx == FragmentStatePagerAdapter.POSITION_NONE");
            } catch (Throwable t) {
            }
        return index;
    }

    public int getPositionInList(List<PdfViewPage> list) {
        if (getPdfPage() == null)
            return -2;
        int i;
        // Compares pages by reference. Example: a page at position 3 with index 3 gives -1; with
        // index 5, or not found at all, it gives -2.
        for (i = 0; i < list.size() && list.get(i) != getPdfPage(); i++) ;
        if (i >= list.size())
            i = -2;
        if (i != index || i == -2)
            i = -2;
        else
            return -1;
        return i;
    }

    public final PdfViewPage getPdfPage() {
        if (pdfPage != null)
            return pdfPage;
        try {
            // A null or failed lookup is not cached, so the next call tries again.
            return pdfPage = PdfReaderActivity.getInstance().getSpreadAt(getPageIndex());
        } catch (Throwable t) {
            return pdfPage = null;
        }
    }

    public PageFragment() {
        setRetainInstance(false);
    }

    public boolean shouldRemainInMemory() {
        return false;
    }

    public void onPageSelected(PageFragment f) {
    }

    public void onPageDeselected(PageFragment f) {
    }

    public void onPageScrolled(int progress) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String toString() {
        return "Fragment: " + getPdfPage();
    }
}
