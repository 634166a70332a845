/*
 * Holds one bookmark list with its name, keywords and change dates. It is built from server JSON
 * or from a stored binary record, and it is written back in that binary form. Its article list is
 * kept sorted and free of duplicates, and a second list holds the articles whose issue is
 * downloaded. update() compares this freshly loaded copy with the stored one that has the same id,
 * takes over its articles and sets the pending and updated flags.
 */
package com.obnomex.baseapp.xmlfeatures;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Bookmark {
    private int id;
    private String name;
    private String keywords;
    private Date lastModified;
    private Date lastDeleted;

    private List<Article> articles;
    private List<Article> cachedArticles;
    private boolean pending;
    private boolean highlighted;
    private boolean updated;

    private static SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);

    /**
     * Starts out pending; a malformed last_modified or last_deleted string throws ParseException
     * out of the constructor.
     */
    public Bookmark(JSONObject info) throws ParseException {
        this.id = -1;
        this.name = null;
        this.keywords = null;
        this.lastModified = null;
        this.lastDeleted = null;
        this.articles = new ArrayList<>();
        this.cachedArticles = new ArrayList<>();
        pending = true;
        updated = false;
        highlighted = false;

        id = info.optInt("id", -1);
        name = info.optString("name", "");
        keywords = info.optString("keywords", "");

        String dateStr = info.optString("last_modified", null);
        if (null != dateStr) lastModified = dateFormat.parse(dateStr);

        dateStr = info.optString("last_deleted", null);
        if (null != dateStr) lastDeleted = dateFormat.parse(dateStr);
    }

    public Bookmark(DataInputStream i) throws IOException {
        this.id = -1;
        this.name = null;
        this.keywords = null;
        this.lastModified = null;
        this.lastDeleted = null;
        this.articles = new ArrayList<>();
        this.cachedArticles = new ArrayList<>();
        pending = true;
        updated = false;
        highlighted = false;


        // The leading version selects the layout: version 1 has no lastDeleted field. A stored 0
        // comes back as Date(0), not null.
        int version = i.readInt();

        this.id = i.readInt();
        this.name = i.readUTF();
        this.keywords = i.readUTF();
        long l = i.readLong();
        this.lastModified = new Date(l);

        if (version > 1) {
            l = i.readLong();
            this.lastDeleted = new Date(l);
        }
    }

    /**
     * Changed when either date is null, the dates differ, or the new date is not positive; e.g.
     * two equal dates of 0 still count as changed, while two equal positive dates do not.
     */
    private boolean isDateChanged(Date lastD, Date newD) {
        if (null == lastD || null == newD || !lastD.equals(newD) || newD.getTime() <= 0) return true;
        return false;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getFormattedLastModified() {
        Date date = ArticleCache.getInstance().getThemeUpdateDate(this);
        // Uses the cache's date for this bookmark rather than lastModified, and returns null while
        // there are no articles.
        if (null == date || date.getTime() <= 0 || articles.size() <= 0) return null;
        return dateFormat.format(date);
    }

    public int getId() {
        return id;
    }

    public boolean isPending() {
        return pending;
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) return false;

        if (o instanceof Bookmark) {
            Bookmark m = (Bookmark) o;

            // Identity is the id alone, which update() relies on when indexOf looks up the stored
            // copy.
            return m.getId() == getId();
        }
        return false;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setArticles(List<Article> l) {

        // Sorts the caller's list in place. Duplicates by Article.equals are dropped, and an empty
        // list leaves pending unchanged.
        Collections.sort(l);
        articles.clear();
        for (Article a : l) {
            if (!articles.contains(a)) {
                articles.add(a);
            }
        }
        updateCachedArticles();

        if (articles.size() > 0) pending = false;
    }

    public void mergeArticles(List<Article> l) {
        List<Article> list = new ArrayList<>();
        // Replaces articles with l first, then rebuilds the list with downloaded articles followed
        // by the rest of l; articles whose getIssue() is null are dropped.
        setArticles(l);
        list.addAll(cachedArticles);
        for (Article a : articles) {
            if (!list.contains(a) && null != a.getIssue()) {
                list.add(a);
            }
        }

        articles.clear();
        articles.addAll(list);
    }

    public void updateCachedArticles() {

        cachedArticles.clear();
        for (Article a : articles) {
            Issue issue = a.getIssue();
            if (issue != null && App.getInstance().getDatabase().isDownloaded(issue)) {
                cachedArticles.add(a);
            }
        }
    }

    public boolean removeArticles(List<Article> l) {
        boolean changed = false;
        // Reports a change for any non-empty list, even when none of its articles were present;
        // updated is cleared either way.
        if (null != l && l.size() > 0) {
            articles.removeAll(l);
            cachedArticles.removeAll(l);

            changed = true;
        }

        updated = false;
        return changed;
    }

    public void write(DataOutputStream o) throws IOException {
        // Always writes the version 2 layout, storing a null date as 0.
        o.writeInt(2);

        o.writeInt(id);
        o.writeUTF(name);
        o.writeUTF(keywords);

        if (lastModified != null) o.writeLong(lastModified.getTime());
        else o.writeLong(0);

        if (lastDeleted != null) o.writeLong(lastDeleted.getTime());
        else o.writeLong(0);
    }

    public void setHighlighted(boolean highlight) {
        this.highlighted = highlight;
    }

    public void update(List<Bookmark> bookmarks) {
        // Nothing changes when no bookmark with this id is in the list.
        int i = bookmarks.indexOf(this);
        if (i != -1) {
            Bookmark oldB = bookmarks.get(i);

            if ((null != lastDeleted && lastDeleted.getTime() > 0 && isDateChanged(oldB.lastDeleted, lastDeleted)) || oldB.updated) {
                // If an article was removed from the bookmark, it is essential to update it
                updated = true;
            } else {
                updated = false;
            }

            // This bookmark's articles are replaced by the stored copy's articles, with the
            // downloaded ones first.
            mergeArticles(oldB.articles);

            boolean pendingChanged = false;
            if (isDateChanged(oldB.lastModified, lastModified)) pendingChanged = true;

            // Even with an unchanged lastModified, a missing, different or non-positive cache date
            // keeps the bookmark pending; e.g. stored T, new T and cache T give pending false.
            if (!pendingChanged) {
                Date servDate = ArticleCache.getInstance().getThemeUpdateDate(this);
                if (isDateChanged(servDate, lastModified)) {
                    pendingChanged = true;
                }
            }

            if (pendingChanged) {
                pending = true;
            } else {
                pending = false;
            }
        }
    }
}
