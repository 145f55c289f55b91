/*
 * Tries a fixed list of SimpleDateFormat patterns in order on the trimmed text and returns the
 * first one that reads the whole string. Strict parsing and an end-of-input check keep a shorter
 * pattern from matching only a prefix.
 */
package com.mivorio.dev455392.app1067059;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds and tags: RFC 822 pubDates (with or without the day name or seconds,
 * numeric or named zones), ISO 8601 dates (with a numeric zone) and a bare year.
 */
public final class DateParser {

    /**
     * Order matters: the forms with a day name and with seconds come first, and the bare year
     * comes last. Z reads a numeric offset and z reads a zone name.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser() {
    }

    /** The date the text stands for, or null when it is empty or in none of the known forms. */
    public static Date parse(String text) {
        if (text == null)
            return null;
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new format is made on each attempt because SimpleDateFormat keeps parse state and
            // must not be shared between threads. Locale.US makes the day and month names English
            // on any device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects out-of-range fields, such as a 13th month, instead of
            // rolling them into the next unit.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // parse(String, ParsePosition) accepts a matching prefix. Requiring the index to reach
            // the end stops "yyyy" from taking only the year of a full ISO date.
            if (date != null && position.getIndex() == trimmed.length())
                return date;
        }
        return null;
    }
}
