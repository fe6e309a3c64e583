/*
 * Converts between Date and text. format writes the stored UTC form. parse tries each pattern of
 * FORMATS in turn, strictly and in UTC, and takes the first one that consumes the whole trimmed
 * text. getDisplayDate turns a parsed date into relative text for the rows.
 */
package com.mivorio.dev137436.app344417;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the app stores them ("yyyy-MM-dd HH:mm:ss" in UTC, which sorts as text in time
 * order), and the dates feeds carry (RFC 822 in RSS, RFC 3339 in Atom).
 */
public final class DateParser {
    private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The first pattern that reads all of the text wins, so a text with only year, month and day
     * fails every earlier pattern and falls through to the last.
     */
    private static final String[] FORMATS = {
            STORED_FORMAT,
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    private static SimpleDateFormat format(String pattern) {
        // Locale.US keeps English day and month names such as "Mon" and "Jan" readable whatever
        // the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Patterns without a zone field use this zone, so their dates count as UTC; patterns with
        // Z, zzz or XXX take the zone from the text.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects out-of-range fields, such as a 13th month, instead of rolling
        // them over.
        format.setLenient(false);
        return format;
    }

    /** The date as the provider stores it. */
    public static String format(Date date) {
        return format(STORED_FORMAT).format(date);
    }

    /** The current time in the stored format. */
    public static String getCurrentDateString() {
        return format(new Date());
    }

    /**
     * Reads a stored, RFC 822 or RFC 3339 date; a date without a zone counts as UTC. Returns null
     * when no format reads the whole text.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        for (String pattern : FORMATS) {
            // A new formatter is made for each try because SimpleDateFormat keeps mutable state
            // and is not thread-safe, while this method is static.
            SimpleDateFormat format = format(pattern);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // parse with a ParsePosition returns null instead of throwing and may stop early, so
            // requiring the index to reach the end rejects a pattern that reads only a prefix of
            // the text.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    /** The publication date relative to now, e.g. "5 min. ago" or "Yesterday". */
    public static String getDisplayDate(Date pubDate, Date now) {
        // A minimum resolution of one minute shows spans shorter than a minute in minutes, not
        // seconds.
        return DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString();
    }
}
