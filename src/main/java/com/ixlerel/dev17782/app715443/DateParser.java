/*
 * Parses feed date strings by trying a fixed list of date formats in order and taking the first
 * one that accepts the whole text.
 */
package com.ixlerel.dev17782.app715443;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of podcast feeds: RFC 822 (RSS pubDate, with or without the day name and the
 * seconds, zone as "GMT"/"EST" or "+0100") and ISO 8601 (Atom and iTunes dates, with or without
 * fractions and zone, or a bare date).
 */
public final class DateParser {
    /**
     * Order matters: the forms with more fields come first. For example, a text with seconds but
     * no zone fails the three zoned ISO forms and the fractional form, then matches
     * "yyyy-MM-dd'T'HH:mm:ss".
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date, or null when the text is in none of the forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // Surrounding whitespace is removed before the full-length check. An empty or blank text
        // matches no pattern and gives null.
        text = text.trim();
        for (String pattern : PATTERNS) {
            // A new format for each attempt keeps parse free of shared state, because
            // SimpleDateFormat instances are not thread-safe. Locale.US makes the English day and
            // month names parse on any device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Without strict mode, out-of-range values such as a month of 13 would roll over into
            // a different date instead of failing.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // The ParsePosition check rejects partial matches. For example, "yyyy-MM-dd" would
            // otherwise accept the date part of a full timestamp and silently drop the time.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
