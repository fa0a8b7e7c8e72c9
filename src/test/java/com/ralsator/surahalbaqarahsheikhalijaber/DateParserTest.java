/*
 * Checks that DateParser.parse reads the date forms that RSS feeds use and returns null for any
 * text it cannot read; it runs under Robolectric.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateParserTest {

    @Test
    public void readsTheRssDateFormsAndRejectsOtherText() {
        long expected = 1704700800000L; // Mon, 08 Jan 2024 08:00:00 GMT
        assertEquals(expected, DateParser.parse("Mon, 08 Jan 2024 08:00:00 GMT").getTime());
        // Surrounding spaces, a one-digit day and a +0100 offset all give the same instant,
        // because 09:00 at +0100 is 08:00 GMT.
        assertEquals(expected, DateParser.parse(" Mon, 8 Jan 2024 09:00:00 +0100 ").getTime());
        assertEquals(expected, DateParser.parse("Mon, 08 Jan 2024 08:00 GMT").getTime());
        assertEquals(expected, DateParser.parse("08 Jan 2024 08:00:00 GMT").getTime());
        assertNull(DateParser.parse("2024-01-08"));
        // A day outside the month's range is rejected and gives null.
        assertNull(DateParser.parse("Mon, 32 Jan 2024 08:00:00 GMT"));
    }
}
