/*
 * Opens JadwalActivity with the launcher intent the widget uses, in the Jakarta zone, and compares
 * its Gregorian and Hijri date lines and six time rows with a Kalender computed for the same
 * place. The place is key_loclat and key_loclon, or else key_netlat and key_netlon. With neither,
 * or with a latitude of 0, only a location message shows.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class JadwalActivityTest {

    /**
     * Captured at construction and restored after each test, because setDefault changes the whole
     * JVM.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private SharedPreferences prefs;

    @Before
    public void jakarta() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** The schedule as the phone widget's left side opens it. */
    private static JadwalActivity open() {
        Intent widget = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), JadwalActivity.class));
        return Robolectric.buildActivity(JadwalActivity.class, widget).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertTimesAt(JadwalActivity jadwal, float lat, float lng) {
        // A new Kalender takes the current time, so it matches the activity only while both run
        // within the same minute's rounding. Rows b1 to b6 are waktuSolat 0, waktuDuha, then
        // waktuSolat 2, 3, 5 and 6; indexes 1 and 4 have no row.
        Kalender kal = new Kalender(jadwal);
        kal.lunarCalc(kal.mCalendar, lat, lng);
        assertEquals("Subuh ―> " + kal.waktuSolat[0], text(jadwal, R.id.b1));
        assertEquals("Duha ―> " + kal.waktuDuha, text(jadwal, R.id.b2));
        assertEquals("Lohor ―> " + kal.waktuSolat[2], text(jadwal, R.id.b3));
        assertEquals("Ashar ―> " + kal.waktuSolat[3], text(jadwal, R.id.b4));
        assertEquals("Maghrib ―> " + kal.waktuSolat[5], text(jadwal, R.id.b5));
        assertEquals("Isya ―> " + kal.waktuSolat[6], text(jadwal, R.id.b6));
    }

    @Test
    public void bothDatesAndSixTimesAtTheStoredPlace() {
        prefs.edit().putFloat("key_loclat", -7.80f).putFloat("key_loclon", 110.36f).putInt("key_cunmaghrib", 3).commit();
        JadwalActivity jadwal = open();
        Calendar now = Calendar.getInstance();
        String masehi = text(jadwal, R.id.jadwal_masehi);
        // (DAY_OF_WEEK + 5) % 7 maps Monday (2) to 0 and Sunday (1) to 6, so HARI begins with
        // Monday.
        assertTrue(masehi, masehi.startsWith(Constants.HARI[(now.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " "));
        assertTrue(masehi, masehi.contains(", " + now.get(Calendar.DAY_OF_MONTH) + " "
                + Constants.BULAN[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR)));
        // The day number, a name from HIJRIAH, then a year from 1400 to 1499 followed by H.
        assertTrue(text(jadwal, R.id.jadwal_hijriah).matches("\\d+ (" + String.join("|", Constants.HIJRIAH) + ") 14\\d\\dH"));
        assertTimesAt(jadwal, -7.80f, 110.36f);
    }

    @Test
    public void aNetworkFixServesWhenNoPlaceIsStored() {
        prefs.edit().putFloat("key_netlat", 3.59f).putFloat("key_netlon", 98.67f).commit();
        assertTimesAt(open(), 3.59f, 98.67f);
    }

    @Test
    public void withoutALocationOnlyTheMessageShows() {
        JadwalActivity jadwal = open(); // nothing stored: the application's default place
        assertTrue(text(jadwal, R.id.b3).contains("Lokasinya belum terdeteksi"));
        assertEquals(View.GONE, jadwal.findViewById(R.id.b1).getVisibility());
        assertEquals(View.GONE, jadwal.findViewById(R.id.b6).getVisibility());

        // A stored latitude of exactly 0 counts as no place, even with a longitude set.
        prefs.edit().putFloat("key_loclat", 0f).putFloat("key_loclon", 110.36f).commit();
        assertTrue(text(open(), R.id.b3).contains("Lokasinya belum terdeteksi"));
    }
}
