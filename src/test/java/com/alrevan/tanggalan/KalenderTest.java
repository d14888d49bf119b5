/*
 * Checks Kalender's astronomy against known events and the suncalc library. It covers Jakarta
 * prayer times inside set ranges, moon age, illumination and altitude, phase dates, times that
 * follow the local date rather than the UT date, and Subuh and Isya placed inside short summer
 * nights.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.shredzone.commons.suncalc.MoonIllumination;
import org.shredzone.commons.suncalc.MoonPosition;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KalenderTest {

    /**
     * Captured at construction; the helper below changes the JVM-wide default zone.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** A Kalender on a device in the given zone, its day set as the day page sets it. */
    private static Kalender kalender(String zone, int year, int month, int day) {
        // The zone is set before Kalender is built so its mCalendar is made in that zone.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        Kalender kal = new Kalender(RuntimeEnvironment.getApplication());
        // set leaves MILLISECOND untouched, so it keeps the value from construction.
        kal.mCalendar.set(year, month, day, 20, 30, 0);
        return kal;
    }

    /** Minutes after midnight of an "H:mm" time. */
    private static int min(String time) {
        String[] hm = time.split(":");
        // Splits at the colon and trims, so "04:05" gives 4 × 60 + 5 = 245.
        return Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim());
    }

    private static void assertWithin(String from, String to, String time) {
        // Both ends are inclusive, and ranges that cross midnight are not handled.
        assertTrue(time + " outside " + from + "-" + to, min(from) <= min(time) && min(time) <= min(to));
    }

    @Test
    public void jakartaPrayerTimesAndMoon() {
        Kalender kal = kalender("Asia/Jakarta", 2026, Calendar.FEBRUARY, 20);
        // full moon (total lunar eclipse) of 3 March 2026, 11:38 UT
        assertTrue(kal.getMoonPhase(kal.mCalendar, -6.1699f, 106.8310f, 5).startsWith("2026-03-03 11:"));

        kal.lunarCalc(kal.mCalendar, -6.1699f, 106.8310f);
        assertWithin("04:05", "04:50", kal.waktuSolat[0]);
        assertWithin("05:25", "06:10", kal.waktuSolat[1]);
        assertWithin("11:35", "12:10", kal.waktuSolat[2]);
        assertWithin("14:50", "15:30", kal.waktuSolat[3]);
        assertWithin("17:40", "18:25", kal.waktuSolat[4]);
        assertWithin("17:40", "18:25", kal.waktuSolat[5]);
        assertWithin("18:50", "19:35", kal.waktuSolat[6]);
        // Duha is exactly 29 minutes after index 1.
        assertEquals(min(kal.waktuSolat[1]) + 29, min(kal.waktuDuha));
        // the moon is taken at 20:30 in Jakarta, 13:30 UT; the new moon was on 17 February 2026, 12:01 UT
        assertEquals(3.06, kal.moonAge, 0.05);
        // For an age of 3.06 days, (1 − cos(2π·3.06/29.53)) / 2 is about 0.10, and the tolerance
        // is 0.03.
        assertEquals((1 - Math.cos(2 * Math.PI * kal.moonAge / 29.53)) / 2, kal.illuMination, 0.03);
        // smAge has a leading space and a decimal comma: 3.06 rounds to " 3,1".
        assertEquals(" 3,1", kal.smAge);
    }

    @Test
    public void theMoonOfTheInstantAndThePrayerTimesOfTheLocalDay() {
        Kalender kal = kalender("Asia/Jakarta", 2026, Calendar.DECEMBER, 16);
        kal.mCalendar.set(Calendar.HOUR_OF_DAY, 9);
        kal.mCalendar.set(Calendar.MINUTE, 2);
        kal.lunarCalc(kal.mCalendar, -6.1699f, 106.8310f);
        MoonPosition moon = MoonPosition.compute().on(kal.mCalendar.getTime()).at(-6.1699, 106.8310).execute();
        // Only the part before the degree sign is compared, as a whole number against the
        // library's altitude truncated to an int.
        assertEquals((int) moon.getAltitude(), Integer.parseInt(kal.smAltitude.split("°")[0].trim()));
        assertEquals(MoonIllumination.compute().on(kal.mCalendar.getTime()).execute().getFraction(), kal.illuMination, 0.001);

        // Saint Petersburg at the equinox, where sunrise moves 4 minutes a day: 02:00 is 23:00 UT the day before
        kal = kalender("Europe/Moscow", 2026, Calendar.MARCH, 20);
        kal.mCalendar.set(Calendar.HOUR_OF_DAY, 23);
        kal.lunarCalc(kal.mCalendar, 59.94f, 30.31f);
        // A copy, so the first results stay apart from what the second call leaves in waktuSolat.
        String[] late = kal.waktuSolat.clone();
        kal.mCalendar.set(Calendar.HOUR_OF_DAY, 2);
        kal.lunarCalc(kal.mCalendar, 59.94f, 30.31f);
        assertArrayEquals(late, kal.waktuSolat);

        // New Delhi, half an hour off the whole hours: the moon of the instant, Lohor at midday
        kal = kalender("Asia/Kolkata", 2026, Calendar.DECEMBER, 16);
        kal.lunarCalc(kal.mCalendar, 28.61f, 77.21f);
        assertEquals(MoonIllumination.compute().on(kal.mCalendar.getTime()).execute().getFraction(), kal.illuMination, 0.001);
        // Lohor must fall within 6 minutes of the midpoint of indexes 1 and 4.
        assertEquals((min(kal.waktuSolat[1]) + min(kal.waktuSolat[4])) / 2.0, min(kal.waktuSolat[2]), 6);
        kal.mCalendar.set(2026, Calendar.MARCH, 3, 17, 30);   // 12:00 UT, just after the full moon
        // The next date with phase 5 is taken, not the one just passed.
        assertTrue(kal.getMoonPhase(kal.mCalendar, 28.61f, 77.21f, 5).startsWith("2026-04-02 "));
    }

    @Test
    public void phaseOutsideOneToEightGivesNoDate() {
        Kalender kal = kalender("Asia/Jakarta", 2026, Calendar.FEBRUARY, 20);
        assertEquals("", kal.getMoonPhase(kal.mCalendar, -6.1699f, 106.8310f, 9));
    }

    @Test
    public void whiteNightsPutSubuhAndIsyaInsideTheNight() {
        // Saint Petersburg at midsummer: the sun stays above 18 degrees below the horizon
        Kalender kal = kalender("Europe/Moscow", 2026, Calendar.JUNE, 21);
        kal.lunarCalc(kal.mCalendar, 59.94f, 30.31f);
        // Night is the minutes outside indexes 1 to 4. Subuh comes 20/60 of it before index 1 and
        // Isya 18/60 of it after index 4, within 2 minutes. For example, 215 and 1346 give a night
        // of 309, putting Subuh near 112 and Isya near 1438.
        int night = 24 * 60 - (min(kal.waktuSolat[4]) - min(kal.waktuSolat[1]));
        assertEquals(min(kal.waktuSolat[1]) - night * 20 / 60, min(kal.waktuSolat[0]), 2);
        assertEquals(min(kal.waktuSolat[4]) + night * 18 / 60, min(kal.waktuSolat[6]), 2);
    }
}
