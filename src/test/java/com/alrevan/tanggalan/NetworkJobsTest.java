/*
 * Tests the features that reach the network against a local HostsServer: weather on the compass,
 * and the latest store version on the status screen. The server's answers come from property files
 * written into a temporary folder for each test. Requests finish on background threads, so every
 * check waits through await, which polls its condition and runs what those threads post. The last
 * test checks that updating falls back to an https store page when nothing handles the market
 * link.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.HostsServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * A fresh folder for each test; the server started over it answers only from what the test
     * writes there.
     */
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private HostsServer hosts;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        hosts = HostsServer.start(data.getRoot());
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Stopped after every test, so each test starts its own server.
        hosts.stop();
    }

    @Test
    public void compassShowsMeccaTemperature() throws Exception {
        // One entry keyed by latitude and longitude; its 31.5 must appear as 32°C.
        Files.write(new File(data.getRoot(), "weather.properties").toPath(), "21.42,39.83=31.5\n".getBytes(StandardCharsets.UTF_8));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered before the activity is built, so they are present when it
        // starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();
        final TextView footer = compass.findViewById(R.id.footer);
        await(() -> footer.getText().toString().endsWith(" 32°C"));   // rounded up
        // Asserted again because await gives up silently after its 200 tries.
        assertTrue(footer.getText().toString().endsWith(" 32°C"));
    }

    @Test
    public void aCityTheServiceLacksGivesNoWeather() {
        // No weather.properties is written, so the server has no entry for these coordinates.
        assertNull(FetchWeather.getJSON(app, "21.42", "39.83"));   // a 404: the compass keeps its placeholder
    }

    @Test
    public void menuOpensStatusWithLatestVersionAndUpdateOpensStore() throws Exception {
        Files.write(new File(data.getRoot(), "store.properties").toPath(),
                "com.alrevan.tanggalan=2.0\n".getBytes(StandardCharsets.UTF_8));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_cekstatus);
        CekStatus cek = Robolectric.buildActivity(CekStatus.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final TextView status = cek.findViewById(R.id.status);
        await(() -> status.getText().toString().contains("terbaru"));
        // The installed version comes from the app and the latest from the store entry; 2.0
        // differs from 1.0, so the update button is shown.
        assertEquals("Versi terpasang: 1.0 (1)\nVersi terbaru: 2.0", status.getText().toString());

        View update = cek.findViewById(R.id.apdet);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        assertEquals(Uri.parse("market://details?id=com.alrevan.tanggalan"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void sameVersionOffersNoUpdate() throws Exception {
        Files.write(new File(data.getRoot(), "store.properties").toPath(),
                "com.alrevan.tanggalan=1.0\n".getBytes(StandardCharsets.UTF_8));
        CekStatus cek = Robolectric.buildActivity(CekStatus.class).setup().get();
        final TextView status = cek.findViewById(R.id.status);
        await(() -> status.getText().toString().contains("terbaru"));
        assertEquals("Versi terpasang: 1.0 (1)\nVersi terbaru: 1.0", status.getText().toString());
        // Equal versions hide the update button entirely.
        assertEquals(View.GONE, cek.findViewById(R.id.apdet).getVisibility());
    }

    @Test
    public void withoutStoreAppUpdateOpensStorePage() {
        shadowOf(app).checkActivities(true);   // an intent nothing handles throws, as on a device
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addDataScheme("https");
        browser.filter = https;
        // Only the https page has a handler, so the market link throws and the https page is the
        // one started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.alrevan.tanggalan")), browser);
        app.updateNow();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.alrevan.tanggalan"),
                shadowOf(app).getNextStartedActivity().getData());
    }

    /** Lets background threads finish and runs what they post to the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds; the condition is checked before each
        // sleep, so a met condition returns at once.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
