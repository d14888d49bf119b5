/*
 * Checks the holiday lookup against Gregorian dates paired with their Hijri day and month.
 * liburkah takes year, month, day, then Hijri day and Hijri month, and answers for public
 * holidays. cutiBersama answers only for the collective leave days listed for a year.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiburanTest {
    private final Liburan liburan = new Liburan(RuntimeEnvironment.getApplication());

    @Test
    public void fixedAndTableHolidays() {
        // 17 Aug 2026 = 4 Rabiulawal 1448; 31 May 2026 = 14 Zulhijah 1447
        assertTrue(liburan.liburkah(2026, 8, 17, 4, 3));
        assertTrue(liburan.liburkah(2026, 5, 31, 14, 12));
        assertFalse(liburan.cutiBersama(2026, 5, 31));
    }

    @Test
    public void collectiveLeave() {
        // 16 Feb 2026 = 28 Sya'ban 1447
        assertTrue(liburan.cutiBersama(2026, 2, 16));
        // A collective leave day is not a holiday for liburkah, so the two lookups stay separate.
        assertFalse(liburan.liburkah(2026, 2, 16, 28, 8));
    }

    @Test
    public void hijriHolidayInAnyYear() {
        // 10 Zulhijah 1448, Idul Adha, falls outside the table's year
        assertTrue(liburan.liburkah(2027, 5, 27, 10, 12));
    }

    @Test
    public void ordinaryDay() {
        // 18 Feb 2026 = 1 Ramadhan 1447; the table's 16 Feb leave is not repeated in 2027
        assertFalse(liburan.liburkah(2026, 2, 18, 1, 9));
        assertFalse(liburan.cutiBersama(2026, 2, 18));
        assertFalse(liburan.cutiBersama(2027, 2, 16));
    }
}
