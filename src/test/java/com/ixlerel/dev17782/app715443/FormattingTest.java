/*
 * Checks DateParser against the date forms found in feeds, and TimeFormatter's time, size and
 * progress text that the screens show. Every accepted form must give the same instant, and input
 * that cannot be parsed must give null instead of throwing.
 */
package com.ixlerel.dev17782.app715443;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.text.format.Formatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dates of the feeds and the times and sizes the screens show. */
@RunWith(RobolectricTestRunner.class)
public class FormattingTest {

    @Test
    public void feedDatesInRfc822AndIso8601() {
        // Date.UTC counts years from 1900 and months from 0, so 11 is the twelfth month; the time
        // is 10:00 UTC.
        long instant = Date.UTC(126, 11, 9, 10, 0, 0);
        // Each form is the same instant: +0100 writes it as 11:00, EST as 05:00, one form has no
        // seconds, one has surrounding spaces, and the ISO forms use Z, +02:00 or milliseconds.
        String[] forms = {
                "Wed, 09 Dec 2026 10:00:00 GMT",
                "Wed, 9 Dec 2026 11:00:00 +0100",
                " 09 Dec 2026 05:00:00 EST ",
                "Wed, 09 Dec 2026 10:00 GMT",
                "2026-12-09T10:00:00Z",
                "2026-12-09T12:00:00+02:00",
                "2026-12-09T10:00:00.000Z",
        };
        for (String form : forms) {
            assertEquals(form, instant, DateParser.parse(form).getTime());
        }
        Calendar day = new GregorianCalendar(2026, Calendar.DECEMBER, 9);
        day.setTimeZone(TimeZone.getDefault());
        // A date without a time is read as midnight in the default time zone, not UTC.
        assertEquals(day.getTimeInMillis(), DateParser.parse("2026-12-09").getTime());

        assertNull(DateParser.parse("next Wednesday"));
        // Text after a valid date makes the whole string fail.
        assertNull(DateParser.parse("Wed, 09 Dec 2026 10:00:00 GMT trailing"));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void timesAndSizes() {
        assertEquals("0:00", TimeFormatter.formatTime(-1));
        // formatTime takes milliseconds and truncates, so 5999 shows as 5 seconds.
        assertEquals("0:05", TimeFormatter.formatTime(5999));
        assertEquals("4:05", TimeFormatter.formatTime(245000));
        // 3723000 ms is 1 h 2 min 3 s; hours appear only when there is at least one.
        assertEquals("1:02:03", TimeFormatter.formatTime(3723000));
        // formatDuration takes seconds: 90 is 1:30.
        assertEquals("1:30", TimeFormatter.formatDuration(90));
        assertEquals("10:00", TimeFormatter.formatDuration(600));

        // Divides bytes by 1024: 2097152 / 1024 = 2048.
        assertEquals(2048, TimeFormatter.toKilobytes(2097152L));
        // 3 GiB is passed as a long, beyond int range, and gives 3 * 1024 * 1024 KiB.
        assertEquals(3 * 1024 * 1024, TimeFormatter.toKilobytes(3L * 1024 * 1024 * 1024));
        Context app = RuntimeEnvironment.getApplication();
        // Sizes come from the platform Formatter, whose output depends on locale, so the expected
        // text is built the same way.
        assertEquals("Downloading " + Formatter.formatFileSize(app, 1000) + " of "
                        + Formatter.formatFileSize(app, 2000000),
                TimeFormatter.formatProgress(app, 1000, 2000000, "Downloading %1$s of %2$s"));
        assertEquals("Downloading " + Formatter.formatFileSize(app, 500),
                TimeFormatter.formatBytes(app, 500, "Downloading %s"));
    }
}
