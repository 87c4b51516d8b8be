/*
 * Checks, under Robolectric, that Base52Encoder turns numbers into text and back, and that
 * DateUtils writes and reads instants as UTC text with milliseconds, both in one thread and from
 * four threads at once.
 */
package com.jalvalia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class EncodersTest {

    @Test
    public void base52EncodesAndDecodesBack() {
        // 52 is one of the second digit and none of the first, so it takes two digits, asserted
        // here as the characters 1 and 0.
        assertEquals("10", Base52Encoder.encode(52));
        assertEquals(123456789, Base52Encoder.decode(Base52Encoder.encode(123456789)));
    }

    @Test
    public void datesAreFormattedAndParsedInUtc() throws Exception {
        Date date = new Date(1797402600250L);

        assertEquals("2026-12-16T06:30:00.250Z", DateUtils.format(date));
        assertEquals(date, DateUtils.parseTimestamp("2026-12-16T06:30:00.250Z"));
        // parseDate gives the start of the day in UTC, 23,400,250 ms (6 h 30 min 0.250 s) before
        // the instant above.
        assertEquals(new Date(1797379200000L), DateUtils.parseDate("2026-12-16"));
    }

    @Test
    public void aTimestampThatIsNoDateFallsBackToMillisOrNull() {
        assertEquals(new Date(1797402600250L), DateUtils.checkAndConvert(1797402600250L));
        assertNull(DateUtils.checkAndConvert("next tuesday"));
    }

    @Test
    public void datesAreFormattedAndParsedRightFromSeveralThreads() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> runs = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // 86,400,123 ms is one day and 123 ms, so each thread formats a different day and
            // millisecond field.
            Date date = new Date(1797402600250L + t * 86400123L);
            runs.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    if (!date.equals(DateUtils.parseTimestamp(DateUtils.format(date)))) return false;
                }
                return true;
            }));
        }
        // get waits for each run, and a run that threw fails the test through its
        // ExecutionException.
        for (Future<Boolean> run : runs) assertTrue(run.get());
        pool.shutdown();
    }
}
