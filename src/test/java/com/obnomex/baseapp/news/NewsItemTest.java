package com.obnomex.baseapp.news;

import org.junit.Test;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertTrue;

/** The link of a news item read from the feed opens its mobile page. */
public class NewsItemTest {

    @Test
    public void linkKeepsTheMobileParameterBesideTheTimestamp() throws Exception {
        String xml = "<item><title>News</title><link>https://example.org/article-1</link></item>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        String link = new NewsItem(doc.getDocumentElement()).getLink();

        assertTrue(link, link.matches("https://example\\.org/article-1\\?mobile=1&timestamp=\\d+"));
    }
}
