/*
 * Tests the card the widget opens. Each test puts the device in a whole-hour zone whose clock
 * reads a chosen hour and stores a location near the equator on that zone's meridian. It then
 * checks which event the card picks, with its time and distance text. Further tests cover the map
 * link, a redraw after a location report from another thread, and the icon opening the day page.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {

    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /**
     * The card as the phone widget opens it, on the equator at the meridian of a whole-hour zone
     * whose clock now reads hour:xx, so the sun rises near 06:00 and sets near 18:00 there.
     */
    private static FlashActivity cardAt(int hour, boolean prayers) {
        // k is the zone offset that makes local time read hour:xx, folded into -11..12. For
        // example, UTC hour 20 with hour 3 gives floorMod(-17, 24) = 7, while UTC hour 1 with hour
        // 21 gives 20, folded to -4.
        int k = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        if (k > 12) k -= 24;
        // Etc/GMT zone names carry the reversed sign, so offset +7 is Etc/GMT-7; the longitude 15
        // * k then sits on that zone's meridian.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("Etc/GMT%+d", -k)));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putFloat("key_loclat", 0.5f).putFloat("key_loclon", 15f * k)
                .putString("key_locname", "Pulau Lima, Kepulauan Seribu, ID")
                .putBoolean("key_aktif_solat", prayers).commit();
        Intent widget = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), FlashActivity.class))
                .putExtra("show_harian", 456);
        return Robolectric.buildActivity(FlashActivity.class, widget).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The three views are joined with single spaces and matched as one regex, and a failure
     * message shows the whole text.
     */
    private static void assertCard(FlashActivity card, String name, String time, String distance) {
        String shown = text(card, R.id.ls0) + " " + text(card, R.id.jam) + " " + text(card, R.id.durasi);
        assertTrue(shown, shown.matches(name + " " + time + " " + distance));
        assertEquals("Pulau Lima, Kepulauan Seribu, ID", text(card, R.id.wilayah));
    }

    @Test
    public void nearestPrayerAndTheRegionOnAMap() {
        FlashActivity card = cardAt(3, true);
        assertCard(card, "Subuh", "0[4-5]:\\d\\d", "(1 jam)?( ?\\d+ menit)? yang akan datang");

        card.findViewById(R.id.wilayah).performClick();
        Intent map = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map query takes only the part of the stored name before the first comma.
        assertTrue(map.getDataString(), map.getDataString().matches("geo:0\\.500000,-?\\d+\\.000000\\?q=Mosque near Pulau Lima"));
        assertTrue(card.isFinishing());
    }

    @Test
    public void aPrayerBeforeTheMidpointToTheNextIsShownAsPast() {
        assertCard(cardAt(7, true), "Terbit", "0[5-6]:\\d\\d", "(\\d jam)?( ?\\d+ menit)? yang lalu");
    }

    @Test
    public void withThePrayersOffSunriseOrSunsetWhicheverHalfOfTheDay() {
        // At 03:xx sunrise is still ahead, and at 21:xx sunset is behind, hours away in both
        // cases.
        assertCard(cardAt(3, false), "Terbit", "0[5-6]:\\d\\d", "\\d jam \\d+ menit yang akan datang");
        assertCard(cardAt(21, false), "Terbenam", "1[7-8]:\\d\\d", "\\d jam \\d+ menit yang lalu");
    }

    @Test
    public void aFixReportedFromAnotherThreadRedrawsTheCard() throws Exception {
        FlashActivity card = cardAt(3, true);
        PreferenceManager.getDefaultSharedPreferences(card).edit().putString("key_locname", "Pulau Tidung, Kepulauan Seribu, ID").commit();
        // An error on another thread would not fail the test by itself, so it is caught into this
        // array and checked after join.
        Throwable[] failed = new Throwable[1];
        Thread tracker = new Thread(() -> {
            try {
                card.locationHasChanged(0.5f, 15f);
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        tracker.start();
        tracker.join();
        // Runs whatever the report posted to the main thread before the card is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(failed[0]);
        assertEquals("Pulau Tidung, Kepulauan Seribu, ID", text(card, R.id.wilayah));
    }

    @Test
    public void theIconOpensTheDayPage() {
        FlashActivity card = cardAt(10, true);
        View icon = card.findViewById(R.id.ikon);
        long t = SystemClock.uptimeMillis();
        // A raw down and up pair, 50 ms apart, goes through the view's touch handling instead of
        // performClick.
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent day = shadowOf(card).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), day.getComponent().getClassName());
        assertTrue(card.isFinishing());
    }
}
