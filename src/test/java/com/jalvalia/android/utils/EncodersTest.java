package com.jalvalia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EncodersTest {

    @Test
    public void base52EncodesAndDecodesBack() {
        assertEquals("10", Base52Encoder.encode(52));
        assertEquals(123456789, Base52Encoder.decode(Base52Encoder.encode(123456789)));
    }

    @Test
    public void datesAreFormattedAndParsedInUtc() throws Exception {
        Date date = new Date(1797402600250L);

        assertEquals("2026-12-16T06:30:00.250Z", DateUtils.format(date));
        assertEquals(date, DateUtils.parseTimestamp("2026-12-16T06:30:00.250Z"));
        assertEquals(new Date(1797379200000L), DateUtils.parseDate("2026-12-16"));
    }

    @Test
    public void aTimestampThatIsNoDateFallsBackToMillisOrNull() {
        assertEquals(new Date(1797402600250L), DateUtils.checkAndConvert(1797402600250L));
        assertNull(DateUtils.checkAndConvert("next tuesday"));
    }
}
