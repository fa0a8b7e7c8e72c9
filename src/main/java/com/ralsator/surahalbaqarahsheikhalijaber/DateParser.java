/*
 * Tries each RFC 822 date form in turn with a strict US-locale formatter and returns the first
 * that parses, or null.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of an RSS feed (RFC 822, as in pubDate), with or without day name and seconds. */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
    };

    private DateParser() {
    }

    /** The date, or null when the text is in none of the RSS forms. */
    public static Date parse(String text) {
        // text must not be null; whitespace around it, as feed XML often has, is removed first.
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new formatter for each attempt, since SimpleDateFormat is not thread-safe and
            // parse is static.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as 32 Jan instead of rolling them
            // into the next month.
            format.setLenient(false);
            try {
                return format.parse(trimmed);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
