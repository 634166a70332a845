/*
 * Holds one RSS `<item>` read from a DOM node, and provides display helpers for it. The
 * constructor copies the known child elements and parses `pubDate` with a chain of fallbacks.
 * `buildHtml` puts a viewport tag, caller CSS and a font-size rule into the item's HTML content.
 * `getDateLabel` and `getLink` format the date and link for display.
 */
package com.obnomex.baseapp.news;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewsItem {
    /**
     * The three formats share one pattern and differ only in locale, so month names can be read in
     * German, English or the device language.
     */
    private static SimpleDateFormat FORMAT_GERMAN = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.GERMAN);
    private static SimpleDateFormat FORMAT_ENGLISH = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static SimpleDateFormat FORMAT_DEFAULT = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.getDefault());

    /**
     * `getDateLabel` uses these two formats: time of day for today's items, day and month
     * otherwise.
     */
    public static final SimpleDateFormat TIME_FORMAT   = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat DAY_MONTH_FORMAT= new SimpleDateFormat("dd.MM");

    private String guid;
    private String content;
    private String link;
    private String title;
    private String category;
    private String description;
    private Date date;
    private String pubDateText;
    private boolean featured = false;

    /**
     * Only direct children are read, and unknown element names are ignored. If an element repeats,
     * the last one wins.
     */
    public NewsItem(Node node) {
        NodeList nodeList = node.getChildNodes();

        for (int i=0; i<nodeList.getLength(); i++) {
            Node n = nodeList.item(i);

            if (n.getNodeName() == null) {
                // nodes without a name are skipped
            } else if (n.getNodeName().equals("guid")) {
                guid = n.getTextContent();
            } else if (n.getNodeName().equals("title")) {
                title = n.getTextContent();
            } else if (n.getNodeName().equals("description")) {
                description = n.getTextContent();
            } else if (n.getNodeName().equals("category")) {
                category = n.getTextContent();
            } else if (n.getNodeName().equals("link")) {
                // The query suffix is appended before getLink adds "&timestamp=" as a further
                // parameter.
                link = n.getTextContent()+"?mobile=1";
            } else if (n.getNodeName().equals("content:encoded")) {
                content = n.getTextContent();
            } else if (n.getNodeName().equals("pubDate")) {
                // The raw text is kept even when parsing fails. The last fallback is the lenient
                // deprecated `Date(String)` parser; if that also throws, `date` stays null, and
                // `NewsFeed` later fills in a time of its own.
                pubDateText = n.getTextContent();
                try {
                    this.date = FORMAT_GERMAN.parse(pubDateText);
                } catch (Throwable e) {
                    try {
                        this.date = FORMAT_ENGLISH.parse(pubDateText);
                    } catch (Throwable e1) {
                        try {
                            this.date = FORMAT_DEFAULT.parse(pubDateText);
                        } catch (Throwable e2) {
                            try {
                                this.date = new Date(pubDateText);
                            } catch (Throwable e3) {
                                date = null;
                            }
                        }
                    }
                }
            }
        }
    }

    public String getContent() {
        return content;
    }

    public String buildHtml(String css) {
        // Items without `content:encoded` render as an empty page.
        if (content==null) return "";

        String mainStyle = css;
        int level = BaseApp.getInstance().getFontLevel();
        String textSizePercent = "85";
        // Font level 0 gives 70%, 1 gives 85%, 2 gives 100% and 3 gives 230%; any other level
        // keeps the 85% default.
        switch (level) {
            case 0: {
                textSizePercent = "70";
                break;
            }
            case 1:  {
                textSizePercent = "85";
                break;
            }
            case 2:  {
                textSizePercent = "100";
                break;
            }
            case 3:  {
                textSizePercent = "230";
                break;
            }
        }

        // `String.replace` changes every match. The first `</head>` replacement yields
        // `<style>css</style></head>`, and the second then matches that new `</head>`, giving
        // `<style>css</style><style>body {font-size:N%;}</style></head>`. The font-size rule
        // therefore comes after the caller's CSS and wins over a body font size set there. Content
        // with no `<head>` is returned unchanged.
        String result = content.replace( "<head>" ,
                "<head>\n" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n"
        ).replace( "</head>" ,
                "<style>"+mainStyle+"</style></head>"
        ).replace( "</head>" ,
                "<style>body {font-size:"+textSizePercent+"%;}</style></head>"
        );

        return result;
    }

    public String getDateLabel() {
        Date now = new Date();
        SimpleDateFormat format = null;
        // Compares the item date with the current day; `TIME_FORMAT` gives "HH:mm", and
        // `DAY_MONTH_FORMAT` gives "dd.MM".
        if (DateUtils.isSameDayOfDates(now, date)) {
            format = TIME_FORMAT;
        } else {
            format = DAY_MONTH_FORMAT;
        }
        return format.format(date);
    }

    public String getGuid() {
        return guid;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        // A fresh timestamp is added on every call, giving `<link>?mobile=1&timestamp=<current
        // millis>`.
        final String d = "&timestamp="+System.currentTimeMillis();
        return link.trim()+d;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public void setDate(Date date) {
        this.date = date;
    }

}
