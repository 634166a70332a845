/*
 * Cache entry for one bookmarked article. The file's name carries the article id and its contents
 * hold the serialized Article. The constructor decodes the id from the name, then reads the
 * Article from the file. It falls back to a bare Article built from the name's ids when reading
 * fails or when the stored id, page or issue id disagrees with the entry.
 */
package com.obnomex.baseapp.xmlfeatures;

import com.obnomex.p4p.cache.CacheEntry;
import com.obnomex.p4p.cache.PageCache;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class ArticleBookmark extends CacheEntry {

    Article article = null;
    String articleId;

    ArticleBookmark(File file, PageCache cache)
    {
        super(file, cache);

        // The first character of the name is dropped before splitting on underscores.
        String key[] = file.getName().substring(1).split("_");

        // the fifth name part holds the article id, either base 36 or encoded text
        try {
            // For example, the part "1z" parses in base 36 as 71 and is stored as "71".
            articleId = Integer.toString(Integer.parseInt(key[4], 36));
        } catch (Throwable th) {
            articleId =  BookmarkSyncManager.urlDecode(key[4]);
        }

        article = loadArticle();
    }

    /**
     * Any read or parse error leaves result null. A close failure is ignored, including the case
     * where the stream never opened.
     */
    private Article loadArticle()
    {
        Article result = null;
        FileInputStream fis = null;
        DataInputStream dis = null;

        try {
            fis = new FileInputStream(file);
            dis = new DataInputStream(fis);
            result = new Article(dis);
        } catch (Throwable th) {
        } finally {
            try {
                fis.close();
                dis.close();
            } catch (Throwable th) {}
        }

        // if invalid article or invalid member, recreate
        return (result == null || !result.getArticleId().equals(articleId) || result.getPage() != variant || result.getIssueId() != groupId) ? new Article(articleId, groupId, variant) : result;
    }

    @Override
    protected int getPlainPartCount()
    {
        return 5;
    }

    public Article getArticle()
    {
        return article;
    }


    public String getArticleId() 
    {
        return articleId;
    }

    public String toString()
    {
        return "[ArticleBookmark "+groupId+" "+variant+" "+bookId+" "+articleId+"]";
    }


}
