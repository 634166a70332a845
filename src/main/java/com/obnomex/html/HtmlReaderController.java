package com.obnomex.html;

public abstract class HtmlReaderController {
    private HtmlReaderActivity activity;

    public HtmlReaderActivity getActivity() {
        return activity;
    }

    public abstract boolean load();
    public abstract void release();

    public HtmlReaderController(HtmlReaderActivity activity) {
        this.activity = activity;
    }
    public abstract HtmlPageAdapter createPage();
}
