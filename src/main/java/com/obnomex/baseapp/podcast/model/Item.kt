/*
 * Holds one podcast episode as TikXml maps it from an RSS item, with the audio and image URLs
 * taken from attributes of nested elements. durationText is built once in the constructor from the
 * raw duration string, and getDateText formats pubDate each time it is called.
 */
package com.obnomex.baseapp.podcast.model

import com.tickaroo.tikxml.annotation.Attribute
import com.tickaroo.tikxml.annotation.Path
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@Xml
data class Item(
    @PropertyElement val title: String?,
    @PropertyElement(name = "itunes:subtitle") val subtitle: String?,
    @Attribute(name = "url") @Path("enclosure") val audioUrl: String?,
    @Attribute(name = "href") @Path("itunes:image") val imageUrl: String?,
    @PropertyElement val description: String?,
    @PropertyElement val guid: String?,
    @PropertyElement(name = "itunes:author") val author: String?,
    @PropertyElement(name = "itunes:duration") val duration: String?,
    @PropertyElement val pubDate: Date?,
) {

    /**
     * Computed in the constructor, so it never changes later. Any part of duration that is not a
     * whole number makes toLong throw, and the Item cannot be built.
     */
    val durationText: String = formatDurationText()

    private fun formatDurationText(): String {

        val duration= calculateFullDuration()

        // Minutes are not capped at 60, so hours fold into them: "1:02:03" gives 3,723,000 ms,
        // which is 62 minutes and 3 seconds, shown as "62:03". A null duration gives "00:00".
        val minutes = TimeUnit.MILLISECONDS.toMinutes(duration)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(
            duration - TimeUnit.MINUTES.toMillis(minutes))

        return String.format("%02d:%02d", minutes, seconds)
    }

    // Expects the duration as hours:minutes:seconds, minutes:seconds or plain seconds
    private fun calculateFullDuration():Long{

        var duration = 0L

        this.duration?.let { dur ->

            val split= dur.trim().split(":").map { it.trim() }

            // Parts are counted from the end, so "5:07" gives h=0, m=5, s=7, and "90" gives 90
            // seconds.
            val h= if (split.size > 2) split[split.size - 3].toLong() else 0L
            val m= if (split.size > 1) split[split.size - 2].toLong() else 0L
            val s= split[split.size - 1].toLong()

            duration += TimeUnit.HOURS.toMillis(h);
            duration += TimeUnit.MINUTES.toMillis(m); // Convert minute to milliseconds
            duration += TimeUnit.SECONDS.toMillis(s);
        }

        return duration
    }

    fun getDateText(): String? {

        val date= pubDate
        if(date!= null){

            val pattern = "dd.MM.yyyy"
            // The locale is fixed to US, and the default time zone decides which calendar day is
            // shown.
            val simpleDateFormat = SimpleDateFormat(pattern, Locale.US)
            return simpleDateFormat.format(date)
        }
        return null
    }


}
