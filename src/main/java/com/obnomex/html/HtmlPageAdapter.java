package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PdfPPDService;

public interface HtmlPageAdapter extends ViewPager.OnPageChangeListener, PdfPPDService.PageListener {
    boolean isPageLocked(int page);
    boolean hasPageContent(int page);
    void setPageVisible(int page, boolean visible);
    boolean isPageReady(int page);
    void showPageIn(ViewPager pager, int page);
    void detachPager(ViewPager pager);
    boolean canShowPage(int page);
    int getCurrentPage();
    int getPageCount();
    void release();
    boolean hasBookmark(int page);
}
