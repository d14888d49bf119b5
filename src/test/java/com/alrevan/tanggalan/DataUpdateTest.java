/*
 * Checks the photo-data update from end to end. Files are laid out under a temporary folder by
 * host and path, with HostsServer started on that folder. MainActivity's delayed fetches then
 * write the records and the version to preferences from background threads. GridActivity must list
 * the new records ahead of the built-in ones without storing a built-in record twice.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.HostsServer;

@RunWith(RobolectricTestRunner.class)
public class DataUpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HostsServer hosts;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        // MainActivity fetches once per process (static fields), and Robolectric keeps statics across tests.
        for (String name : new String[] {"m_listData", "m_latestInfo"}) {
            // setAccessible lets the test write these static fields whatever their access.
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        hosts = HostsServer.start(tmp.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        hosts.stop();
    }

    @Test
    public void newRecordsReachTheGalleryAheadOfBuiltInOnesAndTheVersionIsStored() throws Exception {
        File dta = new File(tmp.getRoot(), "data.kalender.example/dta");
        dta.mkdirs();
        // Written as the built-in list is: quoted, a trailing comma. It runs from the newest down into the
        // built-in records, where the gallery stops taking them.
        String lines = "\"175|175|20210110|JP|L|Tema Baru|Judul Baru|Artis|-7.6,111.1|Kata, Kunci\",\n\n"
                + "  \"174|174|20201213|KK|P|Tema|Judul|Artis|-6.2,106.8|Kunci\",\n"
                + "\"" + Constants.dataFoto[0] + "\",\n";
        Files.write(new File(dta, "latest_datafoto.dat").toPath(), lines.getBytes(StandardCharsets.UTF_8));
        // The version file starts with a blank line; the value expected in preferences is its
        // first non-blank line.
        Files.write(new File(dta, "latest_tanggalan.dat").toPath(), "\n2.1 (30)\nlain\n".getBytes(StandardCharsets.UTF_8));
        String key = app.getString(R.string.key_foto_prefix);
        String version = app.getString(R.string.key_lastInfoVersion);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls every 100 ms, for up to about ten seconds, while the fetch threads write
        // preferences.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);   // the delayed fetches start their threads
        for (int i = 0; i < 100 && (prefs.getString(key + 2, null) == null || prefs.getString(version, null) == null); i++)
            Thread.sleep(100);
        assertEquals("2.1 (30)", prefs.getString(version, null));
        // Slot 0 holds the newest record without its quotes and trailing comma.
        assertEquals("175|175|20210110|JP|L|Tema Baru|Judul Baru|Artis|-7.6,111.1|Kata, Kunci", prefs.getString(key + 0, null));

        GridActivity grid = Robolectric.buildActivity(GridActivity.class).setup().get();
        // Twelve rounds of 100 ms looper time plus a 40 ms sleep give the grid's loading time to
        // finish.
        for (int i = 0; i < 12; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(40);
        }
        assertEquals(Constants.dataFoto.length + 2, grid.m_potos.size());
        assertEquals("175", grid.m_potos.get(0).getIndex());
        // The second record's label is its code followed by its yyyymmdd field written as
        // dd.MM.yy.
        assertEquals("KK-13.12.20", grid.m_potos.get(1).getText());
        // The newest built-in record follows the two new ones.
        assertEquals("173", grid.m_potos.get(2).getIndex());
        assertNull(prefs.getString(key + 2, null));   // the built-in record is not kept twice
    }
}
