/*
 * Robolectric tests of the widget provider, covering the drawn date and colours, the next-prayer
 * label, the moon, the alarm for the next update, prayer notifications and sounds, and the Friday
 * quiet mode. Before each test, freshProcess resets the providers' statics and the media shadows,
 * and restoreZone puts back the default time zone after each one. zone and at move the clock and
 * the stored place so a chosen prayer falls a given number of minutes from now on a chosen
 * weekday. place binds a widget id, update and send deliver broadcasts the way Android does, and
 * text, background, image, notice and played read the results back. Several checks are static
 * methods taking the provider class, each run here on SimpleWidgetProvider by a test of the same
 * name.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimpleWidgetProviderTest.PartialUpdates.class)
public class SimpleWidgetProviderTest {
    /**
     * Robolectric lacks partial updates. As Android does, one to a widget without views is its whole
     * update; otherwise the shown widget takes the change and a rebuild starts from the last whole update.
     */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // getViewFor is null until the widget has had an update. Otherwise reapply changes the
            // shown view in place and leaves the stored whole update untouched, which is what
            // assertRebuiltWhole rebuilds from.
            if (getViewFor(appWidgetId) == null) updateAppWidget(appWidgetId, views);
            else views.reapply(app(), getViewFor(appWidgetId));
        }
    }

    /**
     * Every media source reports this duration, 180000 ms or 3 minutes, so idling the main looper
     * this long lets an azan finish.
     */
    static final int AZAN_MS = 180000;
    /**
     * Shadows of every MediaPlayer in creation order; played() reads the last one. The list is
     * static and survives across tests, so freshProcess clears it.
     */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Captured when the test instance is made, before any test replaces the default zone.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new app process: the providers' statics at their start values; every sound 3 minutes long. */
    static void freshProcess() {
        // Both providers keep the same statics. Resetting them by reflection acts like a new
        // process, and lAntiBouncing is set to 0 as update() also does.
        for (Class<?> c : new Class<?>[]{SimpleWidgetProvider.class, TabletWidgetProvider.class}) {
            ReflectionHelpers.setStaticField(c, "m_Player", null);
            ReflectionHelpers.setStaticField(c, "mInformasi", null);
            ReflectionHelpers.setStaticField(c, "lAntiBouncing", 0L);
            ReflectionHelpers.setStaticField(c, "m_bDoNotDisturb", false);
        }
        players.clear();
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0); // the ringer is up
        // MediaInfo gives a duration of AZAN_MS with no preparation delay, for any data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AZAN_MS, 0));
        // Records each player as it is created, so played() can find the one the provider started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Before
    public void setUp() {
        freshProcess();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /**
     * The phone's zone: UTC+hours, which Kalender hands to the prayer times, with the clock moved
     * whole days as daylight saving, so that today is the first such weekday from today's UTC date
     * on that is no holiday or collective leave.
     */
    static void zone(final int hours, int weekday) {
        // utcDay is the count of whole UTC days since the epoch.
        long now = System.currentTimeMillis(), utcDay = now / 86400000; // day 0, 1 Jan 1970, was a Thursday
        // behind is how many days the zone's local date lags the UTC date. At 02:00 UTC with hours
        // = -5, local time is 21:00 of the day before, so behind is 1. For positive hours it can
        // be 0 or -1.
        int behind = (int) (utcDay - (now + hours * 3600000L) / 86400000);
        // (utcDay + 4) % 7 is the UTC weekday with Sunday as 0, and weekday - 1 maps Calendar's
        // SUNDAY = 1 onto the same scale. On a UTC Monday with FRIDAY wanted, this gives (6 - 1 -
        // 1 + 7) % 7 = 4 days. Each holiday found adds a week. The loop only ends through the
        // return below.
        for (int days = (weekday - 1 - (int) ((utcDay + 4) % 7) + 7) % 7 + behind; ; days += 7) {
            // The shift is whole days in milliseconds, given to the zone as its daylight saving.
            final int dst = days * 86400000;
            // Always in daylight time, so local time is UTC plus hours plus the shift; the ID
            // reads like "GMT+07:00" for hours = 7.
            TimeZone.setDefault(new TimeZone() {
                { setID(String.format("GMT%+03d:00", hours)); }
                // This overload ignores its date and returns the same total offset as
                // getOffset(0L): raw offset plus DST savings.
                public int getOffset(int era, int y, int m, int d, int dow, int ms) { return getOffset(0L); }
                // Ignored, so the raw offset always stays hours * 3600000.
                public void setRawOffset(int offset) { }
                public int getRawOffset() { return hours * 3600000; }
                public boolean useDaylightTime() { return true; }
                public boolean inDaylightTime(Date date) { return true; }
                public int getDSTSavings() { return dst; }
            });
            // The Kalender is built after the new default zone is set, so its Gregorian and Hijri
            // fields describe the shifted date passed to Liburan.
            Kalender k = new Kalender(app());
            k.masehiToHijriah();
            Liburan l = new Liburan(app());
            // Keeps the zone when the date is neither a holiday nor collective leave; otherwise
            // the next pass tries the same weekday a week later.
            if (!l.liburkah(k.tahun, k.bulan, k.tanggal, k.hDate, k.hMonth) && !l.cutiBersama(k.tahun, k.bulan, k.tanggal)) return;
        }
    }

    /**
     * Puts the phone on the given weekday where prayer time `slot` falls `minutes` from now (before
     * now if negative): a place on Jakarta's latitude, its longitude and zone chosen to fit.
     */
    static void at(int weekday, int slot, double minutes) {
        // The search starts at Jakarta's longitude, with the latitude fixed at -6.17.
        double lng = 106.83;
        // Three rounds of correction. The zone follows the longitude as round(lng / 15), so each
        // move can change the local clock and needs another pass.
        for (int i = 0; i < 3; i++) {
            zone((int) Math.round(lng / 15), weekday);
            Kalender k = new Kalender(app());
            k.lunarCalc(k.mCalendar, -6.17, lng);
            // waktuSolat entries are "HH:MM" strings; in these tests slot 2 gives Lohor or
            // Jumatan, and slot 3 gives Ashar.
            String[] hm = k.waktuSolat[slot].split(":");
            // late is how many minutes the prayer falls after now + minutes, counting seconds as
            // fractions of a minute.
            double late = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) - k.jam * 60 - k.menit - k.detik / 60.0 - minutes;
            // (late % 1440 + 2160) % 1440 / 4 - 180 wraps late into [-720, 720) minutes and turns
            // it into degrees at 4 minutes per degree. A prayer 20 minutes late moves the place 5°
            // east, which makes local solar times earlier. The outer expression wraps the
            // longitude back into [-180, 180).
            lng = ((lng + (late % 1440 + 2160) % 1440 / 4 - 180) % 360 + 540) % 360 - 180;
        }
        zone((int) Math.round(lng / 15), weekday);
        // The found place is stored as floats under the location keys, with the latitude used in
        // the calculation.
        prefs().edit().putFloat(app().getString(R.string.key_loclat), -6.17f)
                .putFloat(app().getString(R.string.key_loclon), (float) lng).commit();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void place(Class<?> provider, int id) {
        // Binding the id to the provider comes before update(), since the shadow only holds views
        // for bound ids.
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, new ComponentName(app(), provider));
    }

    /** Sends the provider's widget an update as the launcher does and returns the widget's view. */
    static View update(Class<?> provider, int id) {
        ReflectionHelpers.setStaticField(provider, "lAntiBouncing", 0L); // the last update was a while ago
        // An explicit update broadcast for just this id, as the launcher sends it.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app(), provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    /** Delivers an explicit broadcast as Android does: to a new instance of the manifest's receiver. */
    static void send(Intent intent) {
        try {
            // Takes the first receiver the package manager resolves for the explicit intent, then
            // calls onReceive on a new reflective instance each time.
            String name = app().getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
            ((BroadcastReceiver) Class.forName(name).newInstance()).onReceive(app(), intent);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
        // Runs anything the receiver posted, such as delayed redraws, before the caller reads the
        // widget.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a notification action's PendingIntent and runs the service it names, as Android does. */
    static void run(PendingIntent action) throws Exception {
        // Sending the PendingIntent only records the service start. buildIntentService then
        // creates that service, and handleIntent runs its work on the test thread.
        action.send();
        Intent started = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class), started)
                .create().handleIntent();
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static int background(View widget, int id) {
        // Returns the resource id the background drawable was created from, so tests compare it
        // with R.drawable ids.
        return shadowOf(widget.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static int image(View widget, int id) {
        ImageView v = widget.findViewById(id);
        // Returns 0 when the view has no drawable, so a test can check that the sound icon is
        // gone.
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static Notification notice() {
        // The prayer notification is looked up by its fixed id. It is null when none is posted or
        // it was cancelled.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(5171);
    }

    /** Checks the prayer notification: title, channel, icons and action labels. */
    static Notification notice(String title, int icon, String... actions) {
        Notification n = notice();
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("widget_hape_id_01", n.getChannelId());
        assertEquals(R.mipmap.ic_icon, n.getSmallIcon().getResId());
        // The large icon's bitmap is traced back through two shadows to the mipmap resource it was
        // decoded from.
        assertEquals(icon, shadowOf(shadowOf(n.getLargeIcon().getBitmap()).getCreatedFromBitmap()).getCreatedFromResId());
        String[] labels = new String[n.actions.length];
        for (int i = 0; i < labels.length; i++) labels[i] = n.actions[i].title.toString();
        // Action labels must match exactly and in order.
        assertArrayEquals(actions, labels);
        return n;
    }

    /** Checks that the last sound started plays the given source and returns its volume. */
    static float played(String source) {
        ShadowMediaPlayer p = players.get(players.size() - 1);
        // The expected source is a resource URI in the app's package; callers pass either
        // "raw/name" or a raw id as text.
        assertEquals(DataSource.toDataSource("android.resource://com.alrevan.tanggalan/" + source), p.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        // Tests read 1 as full volume and 0 as muted.
        return p.getLeftVolume();
    }

    /**
     * An update to a placed widget draws the day (name and pasaran), both dates in the day's colour,
     * the next prayer and the moon, and arms the next update 10 minutes before that prayer.
     */
    static void updateDrawsDateInItsColoursLabelMoonAndArmsNextUpdate(Class<?> provider) {
        place(provider, 7);
        // Each row holds a weekday, the start of its expected top line, and the colour both date
        // lines must take.
        Object[][] days = {{Calendar.SUNDAY, "Minggu ", Color.RED}, {Calendar.SATURDAY, "Sabtu ", Color.rgb(98, 164, 220)},
                {Calendar.FRIDAY, "Jumat ", Color.GREEN}, {Calendar.WEDNESDAY, "Rabu ", Color.WHITE}};
        View w = null;
        for (Object[] day : days) {
            at((int) day[0], 3, 40); // Ashar in 40 minutes
            w = update(provider, 7);
            Calendar today = Calendar.getInstance();
            assertTrue(text(w, R.id.witop).startsWith((String) day[1]));
            // The middle line is the day of the month and the name from Constants.BULAN, indexed
            // by Calendar's zero-based month.
            assertEquals(today.get(Calendar.DAY_OF_MONTH) + " " + Constants.BULAN[today.get(Calendar.MONTH)], text(w, R.id.witengah));
            // The bottom line is the Hijri date, for example a number, a month word, and a year
            // from 1400 to 1499 followed by H.
            assertTrue(text(w, R.id.wibawah).matches("\\d+ \\S+ 14\\d\\dH"));
            assertEquals(day[2], ((TextView) w.findViewById(R.id.witop)).getCurrentTextColor());
            assertEquals(day[2], ((TextView) w.findViewById(R.id.witengah)).getCurrentTextColor());
        }
        // the label shows the next prayer; the moon its age; the next update comes 10 minutes before it
        String[] label = text(w, R.id.wileft).split("[ :]");
        assertEquals("Ashar", label[0]);
        assertEquals(R.drawable.backround, background(w, R.id.wileft));
        // The moon background must be one of the drawables b01 to b29.
        assertTrue(app().getResources().getResourceEntryName(background(w, R.id.wibulan)).matches("b(0[1-9]|1\\d|2\\d)"));
        Calendar ashar = Calendar.getInstance();
        ashar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(label[1]));
        ashar.set(Calendar.MINUTE, Integer.parseInt(label[2]));
        // The expected trigger is second 1 of the prayer's minute, less 10 minutes.
        ashar.set(Calendar.SECOND, 1);
        ashar.set(Calendar.MILLISECOND, 0);
        // Allows 1.1 minutes of slack, since the label only shows whole minutes.
        assertEquals(40, (ashar.getTimeInMillis() - System.currentTimeMillis()) / 60000.0, 1.1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(ashar.getTimeInMillis() - 10 * 60000, alarm.getTriggerAtMs());
        // The alarm's PendingIntent carries the SCHEDULED_UPDATE action addressed to this same
        // provider.
        Intent fires = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.alrevan.tanggalan.SCHEDULED_UPDATE", fires.getAction());
        assertEquals(provider.getName(), fires.getComponent().getClassName());
    }

    @Test
    public void updateDrawsDateInItsColoursLabelMoonAndArmsNextUpdate() {
        updateDrawsDateInItsColoursLabelMoonAndArmsNextUpdate(SimpleWidgetProvider.class);
    }

    /** The Friday lead notice quiets the phone 25 s later; once Jumatan is over it rings again, after a restart too. */
    static void fridayLeadNoticeQuietsThePhoneUntilJumatanIsOver(Class<?> provider) {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // Without policy access the provider cannot change the interruption filter, so access is
        // granted first.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        place(provider, 8);
        at(Calendar.FRIDAY, 2, 30);
        View w = update(provider, 8);
        // Friday's lead notice offers Oke where a weekday's offers Skip.
        notice("Jelang Jumatan", R.mipmap.bedug, "Cek", "Set", "Oke");
        assertTrue(text(w, R.id.wileft).startsWith("Jumatan "));
        assertEquals(R.drawable.backrouna, background(w, R.id.wileft));
        // The quiet mode starts only once 25 seconds of main-looper time have passed.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        // Only alarms may break through while it is quiet.
        assertEquals(NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS, nm.getNotificationPolicy().priorityCategories);

        freshProcess(); // the app's process ends before Jumatan is over
        // Forty minutes after the time, an update with m_bDoNotDisturb reset to false still
        // restores INTERRUPTION_FILTER_ALL.
        at(Calendar.FRIDAY, 2, -40);
        update(provider, 8);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
    }

    @Test
    public void fridayLeadNoticeQuietsThePhoneUntilJumatanIsOver() {
        fridayLeadNoticeQuietsThePhoneUntilJumatanIsOver(SimpleWidgetProvider.class);
    }

    @Test
    public void noticesBeforeAtAndAfterLohorWithTheirActionsAndSounds() throws Exception {
        place(SimpleWidgetProvider.class, 7);
        // Ten minutes before Lohor, a Wednesday update posts the lead notice and plays the bedug.
        at(Calendar.WEDNESDAY, 2, 10);
        update(SimpleWidgetProvider.class, 7);
        notice("Jelang Lohor", R.mipmap.bedug, "Cek", "Set", "Skip");
        played("raw/bedug");

        // One and a half minutes after the time, the azan plays at full volume, the sound icon
        // shows, and the label takes another background.
        at(Calendar.WEDNESDAY, 2, -1.5);
        View w = update(SimpleWidgetProvider.class, 7);
        notice("Saatnya Lohor", R.mipmap.azan, "Cek", "Set", "Mute");
        assertEquals(1f, played("" + R.raw.adzans), 0);
        assertEquals(R.drawable.sound1, image(w, R.id.wibulan));
        assertEquals(R.drawable.backroune, background(w, R.id.wileft));

        ShadowLooper.idleMainLooper(AZAN_MS, TimeUnit.MILLISECONDS); // the azan ends
        // Once the azan has run its 3 minutes, the sound icon is cleared from the shown widget.
        assertEquals(0, image(w, R.id.wibulan));
        // Ten minutes after Lohor, the follow-up notice comes with the kentongan icon and the
        // plain notification sound.
        at(Calendar.WEDNESDAY, 2, -10);
        update(SimpleWidgetProvider.class, 7);
        Notification n = notice("Bakda Lohor", R.mipmap.kentongan, "Cek", "Set", "Oke");
        played("raw/notif");

        // dismissing it reaches NotificationBroadcastReceiver; Oke clears it
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing clears the stored last title and records when the notice was touched.
        assertNull(prefs().getString(app().getString(R.string.key_lastNotifTitle), null));
        assertTrue(prefs().contains(app().getString(R.string.key_lastTouched)));
        // actions[2] is Oke; running its service cancels the notice.
        run(n.actions[2].actionIntent);
        assertNull(notice());
    }

    @Test
    public void skippedPrayerStartsItsAzanMutedAndTheSoundIconTogglesIt() throws Exception {
        place(SimpleWidgetProvider.class, 7);
        at(Calendar.TUESDAY, 3, 10);
        update(SimpleWidgetProvider.class, 7);
        // Skip on the lead notice cancels it at once.
        run(notice("Jelang Ashar", R.mipmap.bedug, "Cek", "Set", "Skip").actions[2].actionIntent);
        assertNull(notice());

        at(Calendar.TUESDAY, 3, -1.5);
        View w = update(SimpleWidgetProvider.class, 7);
        // For the skipped prayer no notice is posted, and the azan starts muted with the muted
        // icon.
        assertNull(notice());
        assertEquals(0f, played("" + R.raw.adzans), 0);
        assertEquals(R.drawable.sound0, image(w, R.id.wibulan));
        // Tapping the icon sends a broadcast, and idling lets the provider toggle the volume and
        // redraw the icon.
        w.findViewById(R.id.wibulan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, played("" + R.raw.adzans), 0);
        assertEquals(R.drawable.sound1, image(w, R.id.wibulan));
        w.findViewById(R.id.wibulan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, played("" + R.raw.adzans), 0);
        assertEquals(R.drawable.sound0, image(w, R.id.wibulan));
        // After the toggles, which change only the shown widget, a rebuild from the last whole
        // update still shows Tuesday.
        assertRebuiltWhole(7, "Selasa ");
    }

    @Test
    public void aNewPlaceRedrawsTheWidget() {
        place(SimpleWidgetProvider.class, 7);
        // at() has already stored the place; setLokasi below passes the same latitude and
        // longitude with a new name.
        at(Calendar.WEDNESDAY, 3, 40);
        ((MyApplication) app()).setLokasi(-6.17f, prefs().getFloat(app().getString(R.string.key_loclon), 0), "Tempat baru, ID");
        shadowOf(Looper.getMainLooper()).idle();
        // No update() is sent, so the Ashar label comes from the redraw that setting the place
        // triggers.
        assertTrue(text(shadowOf(AppWidgetManager.getInstance(app())).getViewFor(7), R.id.wileft).startsWith("Ashar "));
    }

    /** The widget as the launcher rebuilds it (a restart, a rotation) still shows its day. */
    static void assertRebuiltWhole(int id, String day) {
        // Rebuilds from the last whole update; partial changes kept only on the shown view are
        // lost here.
        shadowOf(AppWidgetManager.getInstance(app())).reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertTrue(text(shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id), R.id.witop).startsWith(day));
    }
}
