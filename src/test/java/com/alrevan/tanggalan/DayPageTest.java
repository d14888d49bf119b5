/*
 * Checks the day page's date lines in three cases. At launch it shows today, and with a day and
 * month held in MyApplication it shows that day. Opened for moon phase 5 from the month page, it
 * shows the day and time Kalender gives for that phase. A separate test checks that the menu's
 * about item opens AboutActivity with the app name and version.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DayPageTest {

    @Test
    public void launcherShowsTodayThenATappedDay() {
        Main2Activity page = Robolectric.buildActivity(Main2Activity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        LocalDate today = LocalDate.now();
        assertDate(page, today);
        assertTrue(text(page, R.id.waktu).matches("(?s)Subuh \\d\\d:\\d\\d\n.*"));

        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Only the day and month change; the year stays the one the first launch stored in
        // MyApplication.
        app.setTanggal(17);   // as ViewPagerPin does for a tapped day
        app.setBulan(8);
        // The second page is a new activity, so its onCreate reads the held date afresh.
        page = Robolectric.buildActivity(Main2Activity.class,
                new Intent(app, Main2Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)).setup().get();
        assertDate(page, LocalDate.of(today.getYear(), 8, 17));
    }

    @Test
    public void coverMoonPhaseOpensTheDayOfThatPhase() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.goMoonPhase(5);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Main2Activity page = Robolectric.buildActivity(Main2Activity.class, intent).setup().get();

        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The expected phase is worked out from the same inputs the page uses: the current time
        // and the app's stored location.
        String full = new Kalender(app).getMoonPhase(Calendar.getInstance(), app.getLat(), app.getLng(), 5);
        SimpleDateFormat ut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        ut.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar at = Calendar.getInstance();
        at.setTime(ut.parse(full));
        LocalDate day = LocalDate.of(at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH));
        assertTrue(!day.isBefore(LocalDate.now()) && day.isBefore(LocalDate.now().plusDays(30)));   // the next full moon
        assertDate(page, day);
        // The time is formatted from the Calendar, so it shows in the default zone, not GMT.
        assertTrue(text(page, R.id.rembulan).startsWith(String.format(Locale.US, "Fase 5: %tH:%tM\n", at, at)));
    }

    @Test
    public void menuOpensAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // AboutActivity's only view is the first child of the content frame.
        TextView shown = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Tanggalan\nVersi 1.0", shown.getText().toString());
    }

    private static void assertDate(Activity page, LocalDate day) {
        // Epoch day 0 is Julian day 2440588, which gives indices 2440588 % 7 = 3 and 2440588 % 5 =
        // 3, the same arithmetic as the page's jd % 7 and jd % 5.
        long jd = day.toEpochDay() + 2440588;   // Julian day number
        assertEquals(Constants.HARI[(int) (jd % 7)] + " " + Constants.PASARAN[(int) (jd % 5)], text(page, R.id.hari));
        assertEquals(day.getDayOfMonth() + " " + Constants.BULAN[day.getMonthValue() - 1] + " " + day.getYear(), text(page, R.id.masehi));
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
