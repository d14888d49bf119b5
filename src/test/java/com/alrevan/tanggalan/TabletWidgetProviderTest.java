/*
 * Runs the widget scenarios against TabletWidgetProvider, using the helpers, shared fields and
 * some whole test bodies statically imported from SimpleWidgetProviderTest, together with its
 * PartialUpdates shadow. Each test begins with freshProcess() and ends by putting back the default
 * time zone. The test that needs the network starts a HostsServer on a temporary data folder and
 * stops it in finally.
 */
package com.alrevan.tanggalan;

import static com.alrevan.tanggalan.SimpleWidgetProviderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import standin.HostsServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimpleWidgetProviderTest.PartialUpdates.class)
public class TabletWidgetProviderTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit builds a new instance for each test, so this holds the zone from before that test
     * changed anything.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        freshProcess();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void updateDrawsDateInItsColoursLabelMoonAndArmsNextUpdate() {
        // Runs the shared scenario body with the tablet provider class, so both providers are held
        // to the same assertions.
        SimpleWidgetProviderTest.updateDrawsDateInItsColoursLabelMoonAndArmsNextUpdate(TabletWidgetProvider.class);
    }

    @Test
    public void subuhPlaysItsAzanAndTheNoticeMutesIt() throws Exception {
        place(TabletWidgetProvider.class, 8);
        at(Calendar.THURSDAY, 0, -1.5);
        View w = update(TabletWidgetProvider.class, 8);
        // The actions are listed as Cek, Set and Mute in that order, which is why actions[2] below
        // is the mute action.
        Notification n = notice("Saatnya Subuh", R.mipmap.azan, "Cek", "Set", "Mute");
        assertEquals(1f, played("" + R.raw.subuh), 0);
        assertEquals(R.drawable.sound1, image(w, R.id.wibulan));
        // After Mute fires, the checks that follow cover every place it must act: the player, the
        // wibulan icon, the notice and a full rebuild of widget 8.
        run(n.actions[2].actionIntent);
        assertEquals(0f, played("" + R.raw.subuh), 0);
        assertEquals(R.drawable.sound0, image(w, R.id.wibulan));
        assertNull(notice());
        assertRebuiltWhole(8, "Kamis ");
    }

    @Test
    public void withTheAzanOffSubuhIsNoticedWithoutIt() {
        // commit() writes synchronously, so the switch is stored before the update below reads it.
        prefs().edit().putBoolean(app.getString(R.string.key_pref_azan), false).commit();
        place(TabletWidgetProvider.class, 8);
        at(Calendar.THURSDAY, 0, -1.5);
        update(TabletWidgetProvider.class, 8);
        assertEquals("Saatnya Subuh", notice().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(players.isEmpty());
    }

    @Test
    public void afterSunriseTheLabelShowsSunriseThenDuha() {
        place(TabletWidgetProvider.class, 8);
        at(Calendar.WEDNESDAY, 1, -10);
        // The same placed widget is updated at two different times, and its label must change from
        // the sunrise label to Duha.
        assertTrue(text(update(TabletWidgetProvider.class, 8), R.id.wileft).startsWith("Terbit "));
        at(Calendar.WEDNESDAY, 1, -40);
        assertTrue(text(update(TabletWidgetProvider.class, 8), R.id.wileft).startsWith("Duha "));
    }

    @Test
    public void fridayLeadNoticeQuietsThePhoneUntilJumatanIsOver() {
        SimpleWidgetProviderTest.fridayLeadNoticeQuietsThePhoneUntilJumatanIsOver(TabletWidgetProvider.class);
    }

    @Test
    public void scheduledUpdateFetchesTheInfoAndShowsItWhenNoPrayerLabelIs() throws Exception {
        // Yesterday's date in the default zone as yyyyMMdd, with 30 appended; 86,400,000 ms is 24
        // hours before now.
        String stamp = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L)) + "30";
        // The folder follows HostsServer's <dataDir>/<host>/dta/... layout, so the server returns
        // this file for /dta/info.txt on that host.
        File info = new File(folder.getRoot(), "www.kalender-info.example/dta/info.txt");
        info.getParentFile().mkdirs();
        Files.write(info.toPath(), (stamp + "|Judul|Isi pesan|Info||Sub\n").getBytes(StandardCharsets.UTF_8));
        HostsServer hosts = HostsServer.start(folder.getRoot());
        try {
            shadowOf(nm).setNotificationPolicyAccessGranted(true);
            // Turning this preference off hides the prayer label, as the GONE check below requires
            // before the info can be shown.
            prefs().edit().putBoolean(app.getString(R.string.key_aktif_solat), false).commit();
            place(TabletWidgetProvider.class, 8);
            at(Calendar.WEDNESDAY, 2, 60);
            View w = update(TabletWidgetProvider.class, 8);
            assertEquals(View.GONE, w.findViewById(R.id.wileft).getVisibility());
            fireScheduledUpdate(); // fetches the info
            // The fetch finishes off the main thread, so this loop checks every 50 ms, for at most
            // 200 rounds (about 10 seconds), until the stored key appears. If the key never
            // appears, the loop just ends and the assertions below fail.
            for (int i = 0; i < 200 && !prefs().contains(app.getString(R.string.key_lastInformation)); i++) Thread.sleep(50);
            fireScheduledUpdate(); // shows it
            Notification shown = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("notif_info_id_01", shown.getChannelId());
            assertEquals("Judul", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        } finally {
            hosts.stop();
        }
    }

    /**
     * Triggers the next scheduled update the way its alarm would. It sets lAntiBouncing to 0,
     * fires the earliest alarm the shadow holds, and runs the main looper until idle so the work
     * is done before the caller checks.
     */
    private void fireScheduledUpdate() {
        ReflectionHelpers.setStaticField(TabletWidgetProvider.class, "lAntiBouncing", 0L); // it comes minutes later
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pausingAnActivityRedrawsThePlacedWidgets() {
        at(Calendar.WEDNESDAY, 3, 40);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = 7;
        // id++ gives SimpleWidgetProvider widget 7 and TabletWidgetProvider widget 8; each is
        // placed and then enabled by its own broadcast.
        for (Class<?> provider : new Class<?>[]{SimpleWidgetProvider.class, TabletWidgetProvider.class}) {
            place(provider, id++);
            send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(app, provider)));
        }
        // Enabling alone must not draw widget 7 yet; only pausing the activity below fills both
        // widgets with the Wednesday label Rabu.
        assertNull(shadowOf(widgets).getViewFor(7));
        Robolectric.buildActivity(JadwalActivity.class).setup().pause();
        assertTrue(text(shadowOf(widgets).getViewFor(7), R.id.witop).startsWith("Rabu "));
        assertTrue(text(shadowOf(widgets).getViewFor(8), R.id.witop).startsWith("Rabu "));
    }
}
