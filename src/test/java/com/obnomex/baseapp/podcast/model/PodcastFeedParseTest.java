package com.obnomex.baseapp.podcast.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.baseapp.podcast.parse.DateConverter;
import com.obnomex.p4p.TestApp;
import com.tickaroo.tikxml.TikXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.TimeZone;

import okio.Buffer;

/** The podcast feed (RSS) is read with TikXml and the project's type adapters. */
@RunWith(RobolectricTestRunner.class)
public class PodcastFeedParseTest {

    static final TikXml TIK_XML = new TikXml.Builder().exceptionOnUnreadXml(false)
            .addTypeConverter(Date.class, new DateConverter()).build();

    @Test
    @Config(application = TestApp.class)
    public void readsThePodcastFeed() throws Exception {
        String rss = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Morning podcast</title><description>Daily news</description>"
                + "<image><url>http://127.0.0.1/cover.jpg</url></image>"
                + "<pubDate>Wed, 06 Mar 2019 06:00:00 +0100</pubDate>"
                + "<item><title>Tuesday</title><itunes:duration>0:05:10</itunes:duration>"
                + "<pubDate>Tue, 05 Mar 2019 06:00:00 +0100</pubDate></item>"
                + "<item><title>Wednesday</title><itunes:duration>0:04:00</itunes:duration>"
                + "<pubDate>Wed, 06 Mar 2019 06:00:00 +0100</pubDate></item>"
                + "</channel></rss>";

        AudioFeed feed = TIK_XML.read(new Buffer().writeUtf8(rss), AudioFeed.class);

        assertEquals("Morning podcast", feed.getTitle());
        assertEquals("http://127.0.0.1/cover.jpg", feed.getImageUrl());
        // newest episode first
        assertEquals("Wednesday", feed.getItems().get(0).getTitle());
        assertEquals("05:10", feed.getItems().get(1).getDurationText());
        assertTrue(feed.getPlaceholderImageUrl().startsWith("android.resource://"));
    }

    @Test
    public void readsAnEpisodeOfTheFeed() throws Exception {
        String xml = "<item>"
                + "<title>Morning news</title>"
                + "<itunes:subtitle>Today in five minutes</itunes:subtitle>"
                + "<enclosure url=\"http://127.0.0.1/audio/1.mp3\" length=\"100\" type=\"audio/mpeg\"/>"
                + "<itunes:image href=\"http://127.0.0.1/audio/1.jpg\"/>"
                + "<guid>episode-1</guid>"
                + "<itunes:author>Newsroom</itunes:author>"
                + "<itunes:duration>1:02:03</itunes:duration>"
                + "<pubDate>Tue, 05 Mar 2019 10:00:00 +0100</pubDate>"
                + "<link>http://127.0.0.1/1</link>"
                + "</item>";

        Item item = TIK_XML.read(new Buffer().writeUtf8(xml), Item.class);

        assertEquals("Morning news", item.getTitle());
        assertEquals("Today in five minutes", item.getSubtitle());
        assertEquals("http://127.0.0.1/audio/1.mp3", item.getAudioUrl());
        assertEquals("http://127.0.0.1/audio/1.jpg", item.getImageUrl());
        assertEquals("Newsroom", item.getAuthor());
        // hours fold into minutes
        assertEquals("62:03", item.getDurationText());
        assertEquals(1551776400000L, item.getPubDate().getTime());
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            assertEquals("05.03.2019", item.getDateText());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    @Config(application = TestApp.class)
    public void aFeedWithoutEpisodesReadsAsEmpty() throws Exception {
        String rss = "<rss version=\"2.0\"><channel><title>New podcast</title></channel></rss>";
        AudioFeed feed = TIK_XML.read(new Buffer().writeUtf8(rss), AudioFeed.class);
        assertEquals("New podcast", feed.getTitle());
        assertTrue(feed.getItems().isEmpty());
    }

    @Test
    public void anEpisodeDurationInMinutesAndSecondsReads() throws Exception {
        Item item = TIK_XML.read(new Buffer().writeUtf8("<item><title>Short</title><itunes:duration>5:10</itunes:duration></item>"), Item.class);
        assertEquals("05:10", item.getDurationText());
    }

    @Test
    public void anEpisodeWithoutDateOrDurationStillReads() throws Exception {
        Item item = TIK_XML.read(new Buffer().writeUtf8("<item><title>Extra</title></item>"), Item.class);
        assertEquals("Extra", item.getTitle());
        assertEquals("00:00", item.getDurationText());
        assertNull(item.getDateText());
    }
}
