/*
 * Converts RSS-style date strings to Date and back for TikXml, passing null through as null.
 */
package com.obnomex.baseapp.podcast.parse;

import com.tickaroo.tikxml.TypeConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateConverter implements TypeConverter<Date> {

    /**
     * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
     * Locale.US keeps day and month names in English.
     */
    private final SimpleDateFormat createFormat() {
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    }


    @Override
    public Date read(String value) throws ParseException {
        // Throws ParseException when the text does not match the pattern.
        return value != null ? this.createFormat().parse(value) : null;

    }

    @Override
    public String write(Date data) {
        return data != null ? this.createFormat().format(data) : null;

    }


}
