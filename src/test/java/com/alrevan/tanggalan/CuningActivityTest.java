/*
 * Tests the prayer-time tuning screen with the default zone pinned to Asia/Jakarta. The first test
 * goes from the day page to the tuning screen and back. It checks that one shared shift moves
 * every time and that a reopened screen starts from the unshifted times. The second test opens the
 * screen straight from an intent and checks how per-prayer shifts replace the shared one, what is
 * saved, and how a fresh Kalender applies each saved shift.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CuningActivityTest {

    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void jakarta() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Turns h:mm into minutes past midnight, wrapping at 1440, so 23:50 gives 1430 and 00:05 gives
     * 5.
     */
    private static int min(String time) {
        String[] hm = time.split(":");
        return (Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim())) % 1440;
    }

    /** Typing into a field: it takes the focus (Robolectric's getCurrentFocus only reports what is set). */
    private static void type(EditText field, String value) {
        field.requestFocus();
        shadowOf((Activity) field.getContext()).setCurrentFocus(field);
        field.setText(value);
    }

    /** The day page's line for a prayer, e.g. "Subuh 4:31" gives the minutes of 4:31. */
    private static int shown(Main2Activity day, int name) {
        for (String line : text(day, R.id.waktu).split("\n"))
            if (line.startsWith(day.getString(name) + " ")) return min(line.substring(line.indexOf(' ') + 1));
        // Fails with the whole block of prayer lines when no line starts with the prayer's name
        // and a space.
        throw new AssertionError(text(day, R.id.waktu));
    }

    @Test
    public void oneShiftForAllFromTheDayPage() {
        Main2Activity day = Robolectric.buildActivity(Main2Activity.class).setup().get();
        int subuh = shown(day, R.string.s_subuh), isya = shown(day, R.string.s_isya);
        day.findViewById(R.id.cuning).performClick();
        Intent tuning = shadowOf(day).getNextStartedActivity();
        CuningActivity cun = Robolectric.buildActivity(CuningActivity.class, tuning).setup().get();
        // Nothing is saved yet, so the base sent to the tuning screen equals the shown time, and
        // with no shift typed the result matches the base.
        assertEquals(subuh, min(text(cun, R.id.vSubuh)));
        assertEquals(text(cun, R.id.vIsya), text(cun, R.id.rIsya));

        type(cun.etAll, "7");
        assertEquals("7", cun.etMaghrib.getText().toString());
        // Typing 7 in the shared field copies it into each prayer field and moves each result by 7
        // minutes.
        assertEquals(subuh + 7, min(text(cun, R.id.rSubuh)));
        cun.findViewById(R.id.butCuning).performClick();
        assertTrue(cun.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cun).getResultCode());
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(cun).getInt(cun.getString(R.string.key_cunall), 0));

        // Delivers the result for the same intent the day page started, so its onActivityResult
        // matches the request and redraws.
        shadowOf(day).receiveResult(tuning, Activity.RESULT_OK, null);
        assertEquals(subuh + 7, shown(day, R.string.s_subuh));
        assertEquals(isya + 7, shown(day, R.string.s_isya));
        // reopened, the base leaves the saved shift out and the result is the day page's time
        day.findViewById(R.id.cuning).performClick();
        CuningActivity again = Robolectric.buildActivity(CuningActivity.class, shadowOf(day).getNextStartedActivity()).setup().get();
        assertEquals(subuh, min(text(again, R.id.vSubuh)));
        type(again.etAll, "7");
        assertEquals(subuh + 7, min(text(again, R.id.rSubuh)));
    }

    @Test
    public void onePerPrayerReplacesTheSharedShiftAndKalenderMovesEachByItsOwn() {
        Kalender before = new Kalender(RuntimeEnvironment.getApplication());
        before.lunarCalc(before.mCalendar, -6.17f, 106.83f);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A shared shift of 4 is saved before the screen opens, so the shared field starts at 4.
        prefs.edit().putInt("key_cunall", 4).commit();
        Intent tuning = new Intent(RuntimeEnvironment.getApplication(), CuningActivity.class)
                .putExtra("Lohor", "11:58").putExtra("Isya", "23:50");
        CuningActivity cun = Robolectric.buildActivity(CuningActivity.class, tuning).setup().get();
        assertEquals("4", cun.etAll.getText().toString());
        // its copy into the five fields rests on the focus, which Robolectric reports only when set
        type(cun.etAll, "4");
        type(cun.etLohor, "-3");
        assertEquals("", cun.etAll.getText().toString());
        assertEquals("11:55", text(cun, R.id.rLohor));
        type(cun.etIsya, "15");
        // 23:50 plus 15 minutes passes midnight and shows as 00:05.
        assertEquals("00:05", text(cun, R.id.rIsya));
        cun.findViewById(R.id.butCuning).performClick();
        // Saving with a per-prayer value removes the shared key and keeps each field's own shift,
        // so Ashar keeps the 4 copied from the shared field.
        assertFalse(prefs.contains("key_cunall"));
        assertEquals(-3, prefs.getInt("key_cunlohor", 0));
        assertEquals(4, prefs.getInt("key_cunashar", 0));

        Kalender after = new Kalender(RuntimeEnvironment.getApplication());
        after.lunarCalc(after.mCalendar, -6.17f, 106.83f);
        // A Kalender built after saving moves Lohor by -3, Ashar and Subuh by 4, and Isya by 15,
        // while index 1 is left unshifted.
        assertEquals(min(before.waktuSolat[2]) - 3, min(after.waktuSolat[2]));
        assertEquals(min(before.waktuSolat[3]) + 4, min(after.waktuSolat[3]));
        assertEquals(min(before.waktuSolat[0]) + 4, min(after.waktuSolat[0]));
        assertEquals(min(before.waktuSolat[6]) + 15, min(after.waktuSolat[6]));
        assertEquals(before.waktuSolat[1], after.waktuSolat[1]);

        // reopened, the five fields show their own saved shifts
        CuningActivity again = Robolectric.buildActivity(CuningActivity.class, tuning).setup().get();
        assertEquals("-3", again.etLohor.getText().toString());
        assertEquals("", again.etAll.getText().toString());
    }
}
