/*
 * Checks how lines of a served info text become notifications. cekInfo fetches and records its
 * check time, then updateInfo posts after 3 s of looper time and keeps the posted line's stamp so
 * the same stamp is not shown twice. The tests cover the big-picture, inbox and big-text styles,
 * the window a stamp is shown in, notifications switched off, and a picture that is late to
 * arrive. Before each check the text is rewritten and the last-information and last-check keys are
 * cleared, so every check is a fresh fetch.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.HostsServer;

/** Info lines are stamp (yyyyMMdd + days shown)|title|body|action|attachment|subtitle. */
@RunWith(RobolectricTestRunner.class)
public class InformasiTest {
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private HostsServer hosts;
    private MyApplication app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notes;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));   // stamps are dates of the phone's own zone
        hosts = HostsServer.start(data.getRoot());
        app = (MyApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));   // no do-not-disturb access
    }

    @After
    public void tearDown() throws Exception {
        // Restores the JVM-wide default so the Jakarta zone does not reach later tests.
        TimeZone.setDefault(zone);
        hosts.stop();
    }

    @Test
    public void monthPagesPostTheInfoWithItsDownloadedPicture() throws Exception {
        new File(data.getRoot(), "www.kalender-info.example/dta").mkdirs();
        // A 40-pixel-wide picture, so the width found on the notification proves this file was
        // downloaded and attached.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(data.getRoot(), "www.kalender-info.example/dta/foto.jpg"));
        // A blank line before the entry does not stop it from being read.
        serve("\n" + stamp(0) + "07|Kabar|Ada foto baru|Info|foto.jpg|Redaksi|\n");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        awaitFetch();
        main.pause();   // updateInfo: apdetInfo 3 s later, then the attachment's download
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        NetworkJobsTest.await(() -> notes.size() > 0);
        Notification n = notes.getAllNotifications().get(0);
        assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(40, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertEquals("Kabar", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The stored ID is the line's leading stamp plus its two-digit days field.
        assertEquals(stamp(0) + "07", prefs.getString(app.getString(R.string.key_lastNotifInfoID), ""));
    }

    @Test
    public void eachStyleOncePerStamp() throws Exception {
        // A stamp from seven days back with 07 days is still inside its window. The second line
        // repeats the stamp and posts nothing, the ~ splits the body into two inbox lines, and
        // #versimu becomes the version, 1.0.
        show(stamp(-7) + "07|Jadwal|Subuh lebih awal~Isya lebih lambat|PlayStore|-|Pengumuman|");
        show(stamp(-7) + "07|Jadwal|Stamp yang sama tidak tampil lagi|PlayStore|-|Pengumuman|");
        show(stamp(-1) + "03|Versi|Versi #versimu kini memuat kalender bulanan dengan foto dari pembaca.|Info|-|Info|");
        List<Notification> all = notes.getAllNotifications();
        assertEquals(2, all.size());
        assertEquals("android.app.Notification$InboxStyle", all.get(0).extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(2, all.get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals("android.app.Notification$BigTextStyle", all.get(1).extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Versi 1.0 kini memuat kalender bulanan dengan foto dari pembaca.",
                all.get(1).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void outsideItsWindowOrWithNotificationsOffNothingIsPostedAndTheLineWaits() throws Exception {
        // Eight days back with 07 days is past its window, tomorrow has not started, and 0x is not
        // a number, so none of these posts. A stamp of today with 00 days is due, but it waits
        // while notifications are off.
        show(stamp(-8) + "07|Lama|Sudah lewat|Info|-|-|");
        show(stamp(1) + "07|Besok|Belum waktunya|Info|-|-|");
        show(stamp(0) + "0x|Rusak|Lama tampil bukan angka|Info|-|-|");
        notes.setNotificationsEnabled(false);
        show(stamp(0) + "00|Hari ini|Tunggu izin|Info|-|-|");
        assertEquals(0, notes.size());
        notes.setNotificationsEnabled(true);
        show(stamp(0) + "00|Hari ini|Tunggu izin|Info|-|-|");   // its stamp was not kept
        assertEquals(1, notes.size());
    }

    @Test
    public void aPictureThatFailsToComeIsFetchedAgainOnlyAtTheNextCheck() throws Exception {
        // While the picture is missing nothing is posted. Three seconds of running do not fetch it
        // again, even after the file appears; only the next check does.
        show(stamp(0) + "07|Kabar|Fotonya menyusul|Info|nanti.jpg|Redaksi|");   // not on the server yet
        second();
        second();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(data.getRoot(), "www.kalender-info.example/dta/nanti.jpg"));
        second();
        assertEquals(0, notes.size());
        show(stamp(0) + "07|Kabar|Fotonya menyusul|Info|nanti.jpg|Redaksi|");
        NetworkJobsTest.await(() -> notes.size() > 0);
        assertEquals(40, ((Bitmap) notes.getAllNotifications().get(0).extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
    }

    /** A second of the app running: background downloads finish and what they post runs. */
    private static void second() throws InterruptedException {
        // Twenty steps of 50 ms sleep, about 1 s of wall time; idleMainLooper() without a duration
        // runs only what is already due and does not move the clock.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String stamp(int days) {
        // yyyyMMdd of now plus days × 86400000 ms in the default zone, Jakarta since setUp; the L
        // keeps the product in long.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    private void serve(String text) throws Exception {
        new File(data.getRoot(), "www.kalender-info.example/dta").mkdirs();
        Files.write(new File(data.getRoot(), "www.kalender-info.example/dta/info.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Without these two keys the app treats the next check as a fresh fetch.
        prefs.edit().remove(app.getString(R.string.key_lastInformation)).remove(app.getString(R.string.key_lastCekInfoTime)).commit();
    }

    private void awaitFetch() throws InterruptedException {
        // Polls up to 100 × 50 ms, 5 s, for the check time the fetch writes; on timeout it returns
        // quietly and the later assertions fail.
        for (int i = 0; i < 100 && !prefs.contains(app.getString(R.string.key_lastCekInfoTime)); i++) Thread.sleep(50);
    }

    /** A fresh fetch (as if the last was over a minute ago), then the app's delayed update. */
    private void show(String line) throws Exception {
        serve(line);
        app.cekInfo();
        awaitFetch();
        app.updateInfo();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }
}
