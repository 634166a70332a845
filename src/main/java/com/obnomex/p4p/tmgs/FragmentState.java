package com.obnomex.p4p.tmgs;

/**
 * One entry of a result list: an article found by the search or the topic monitor, or a bookmark.
 * Title and text stay null until the article has been loaded.
 */
public class FragmentState {
    protected long id;
    protected final int documentId;
    protected int groupId;
    protected final int page;
    protected final String articleId;
    protected String title;
    protected String text;

    public FragmentState(long id, int documentId, int groupId, int page, String articleId) {
        this.id = id;
        this.documentId = documentId;
        this.groupId = groupId;
        this.page = page;
        this.articleId = articleId;
    }

    public long getId() {
        return id;
    }

    public int getDocumentId() {
        return documentId;
    }

    public int getGroupId() {
        return groupId;
    }

    /** 1-based page number. */
    public int getPage() {
        return page;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public boolean isLoaded() {
        return title != null;
    }

    protected void setContent(String title, String text) {
        this.title = title;
        this.text = text;
    }
}
