/*
 * Holds one shared English-locale formatter for day, date and time strings that carry no zone
 * field.
 */
package com.obnomex.baseapp.podcast.model;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class AudioFeedKt {
    static final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
}
