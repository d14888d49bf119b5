/*
 * Drives the photo gallery under Robolectric. The first test goes from a month page's gallery
 * button through GridActivity and PreviewActivity back to MainActivity, which composes the month's
 * JPEG and stores the photo's code and position under that month's key. The other tests open
 * PreviewActivity and GridActivity directly, covering list stepping, favourites, the sort orders,
 * the filters and search, and filters kept for the next start. Photos are solid-colour JPEGs
 * written under the folder HostsServer is started on, and every wait idles the main looper in
 * small steps while background threads get real time.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import standin.HostsServer;

/**
 * Native graphics mode gives Bitmap real pixel storage, so JPEG encoding, decoding, drawing and
 * getPixel return actual colours for the pixel checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HostsServer hosts;
    private SharedPreferences prefs;
    /**
     * Read when the instance is made, so tearDown can undo the zone change the filter test makes.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        hosts = HostsServer.start(tmp.getRoot());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        System.setProperty("robolectric.useRealSpinnerSelection", "true");   // select, lay out, then notify, as Android does
    }

    @After
    public void tearDown() throws Exception {
        // TimeZone's default is shared by the whole JVM; without this the filter test's shifted
        // zone would reach later tests.
        TimeZone.setDefault(zone);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        hosts.stop();
    }

    /**
     * Writes a solid-colour JPEG at the path under the host folder the gallery downloads from.
     * Paths containing kuku become 120×90 and all others 1200×900, so a test can tell a thumbnail
     * from a full photo by colour alone.
     */
    private void jpeg(String path, int color) throws Exception {
        File file = new File(tmp.getRoot(), "data.kalender.example/dta/" + path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(path.contains("kuku") ? 120 : 1200, path.contains("kuku") ? 90 : 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** Idles the main looper 0.1 s at a time, giving other threads (downloads, Glide) real time. */
    private static void run(int frames) throws InterruptedException {
        // A frame advances the looper clock 100 ms and runs what falls due, then sleeps 40 ms so
        // worker threads progress; run(12) is 1.2 s of looper time and about half a second of wall
        // time.
        for (int i = 0; i < frames; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(40);
        }
    }

    /** Runs until the text view's text ends with the given text (the sign that a photo has arrived). */
    private static void waitFor(Activity activity, int id, String end) throws InterruptedException {
        // Gives up after 100 frames, 10 s of looper time; the assertion below then fails the test
        // rather than letting it hang.
        for (int i = 0; i < 100 && !((TextView) activity.findViewById(id)).getText().toString().endsWith(end); i++)
            run(1);
        assertTrue(((TextView) activity.findViewById(id)).getText().toString().endsWith(end));
    }

    /**
     * Sum of the absolute red, green and blue differences, alpha ignored: 0 for an exact match, at
     * most 765. Pure red against pure blue gives 255 + 0 + 255 = 510, while the tests accept
     * anything under 30.
     */
    private static int pixel(Bitmap bitmap, int x, int y, int color) {
        int p = bitmap.getPixel(x, y);
        return Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color)) + Math.abs(Color.blue(p) - Color.blue(color));
    }

    /**
     * With real spinner selection set in setUp, the change reaches the activity only after layout,
     * so 12 frames pass before the caller reads m_potos.
     */
    private static void select(GridActivity grid, int spinner, int position) throws InterruptedException {
        ((Spinner) grid.findViewById(spinner)).setSelection(position);
        run(12);
    }

    /**
     * Indexes of m_potos in order, comma-joined; an empty list gives the empty string the JAWA POS
     * check expects.
     */
    private static String shown(GridActivity grid) {
        StringBuilder s = new StringBuilder();
        for (Poto p : grid.m_potos) s.append(s.length() > 0 ? "," : "").append(p.getIndex());
        return s.toString();
    }

    /**
     * Robolectric only records the activities MainActivity starts for a result. Each one is
     * therefore built here from its recorded intent, and its result is handed back with
     * receiveResult.
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void onlinePickComposesTheMonthPage() throws Exception {
        // Blue thumbnail and red full photo share index 172, so the cell's colour and the page's
        // colour show which file each screen used.
        jpeg("kuku/t172.jpg", Color.BLUE);
        jpeg("jempol/f172.jpg", Color.RED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        for (int i = 0; i < 10; i++) {   // drawn as a phone does, the page loads
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            run(1);
        }
        PinView pin = null;
        // The page on screen is the fragment with the user-visible hint and a view; if several
        // match, the last one wins, and with none the test cannot go on.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getUserVisibleHint() && f.getView() != null) pin = f.getView().findViewById(R.id.imageView);
        PointF v = pin.sourceToViewCoord(720, 1036);   // the page's gallery button
        // Down and up at one view point, sharing downTime t and 50 ms apart, form a tap; the 400
        // ms idle lets its posted work run before the started intent is read.
        long t = SystemClock.uptimeMillis();
        pin.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.x, v.y, 0));
        pin.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.x, v.y, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);

        IntentForResult toGrid = shadowOf(main).getNextStartedActivityForResult();
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, new Intent(toGrid.intent)).setup().get();
        GridView gridView = grid.findViewById(R.id.gridView);
        assertEquals(3, gridView.getNumColumns());   // the three that the cells are sized for
        // Polls the first cell for up to 50 frames until its ImageView holds a BitmapDrawable,
        // when the loaded thumbnail is in place.
        for (int i = 0; i < 50 && !(((ImageView) gridView.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable); i++)
            run(1);
        Bitmap thumb = ((BitmapDrawable) ((ImageView) gridView.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
        // A blue centre shows the cell used the 120×90 kuku file, not the red full photo.
        assertTrue(pixel(thumb, thumb.getWidth() / 2, thumb.getHeight() / 2, Color.BLUE) < 30);
        // The grid's result data is the full photo's URL in the jempol folder, not the
        // thumbnail's.
        gridView.performItemClick(gridView.getChildAt(0), 0, 0);
        assertEquals("https://data.kalender.example/dta/jempol/f172.jpg", shadowOf(grid).getResultIntent().getData().toString());
        shadowOf(main).receiveResult(toGrid.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());

        IntentForResult toPreview = shadowOf(main).getNextStartedActivityForResult();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, new Intent(toPreview.intent)).setup().get();
        waitFor(preview, R.id.ejudul, "Air Terjun Jumog");   // shown once the photo has arrived
        // The ganti button ends the preview with a result; passing that result to MainActivity is
        // what leads to the composed page read below.
        preview.findViewById(R.id.ganti).performClick();
        assertTrue(preview.isFinishing());
        shadowOf(main).receiveResult(toPreview.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());

        MyApplication app = (MyApplication) main.getApplication();
        String month = String.format("%s%02d", app.getAnnualPrefix(), app.getBulan());   // the page on screen, K<year><mm>
        Bitmap page = BitmapFactory.decodeFile(new File(app.getfolderKalender(), month + ".jpg").getPath());
        assertEquals(1440, page.getWidth());
        assertEquals(2070, page.getHeight());
        assertTrue(pixel(page, 720, 500, Color.RED) < 30);    // the photo, centred in its area
        assertTrue(pixel(page, 60, 20, Color.WHITE) < 30);    // the white band around it
        // The month's key holds the photo's code, a bar, then its latitude and longitude joined by
        // a comma.
        assertEquals("JP-08.11.20|-7.630837917327881,111.12538146972656", prefs.getString(month, null));
        assertEquals(8370, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("rojer", 0));
    }

    /**
     * Starts at 172 in the list 173, 172, 171. Right reaches 171 and greys the right button at the
     * list's end; two lefts reach 173 and grey the left one. The favourite toggle adds and removes
     * 173 without touching the existing 1173, so entries are matched whole, not as substrings.
     */
    @Test
    public void previewGoesLeftAndRightThroughTheListAndTogglesTheFavourite() throws Exception {
        jpeg("jempol/f172.jpg", Color.RED);
        jpeg("jempol/f171.jpg", Color.GREEN);
        jpeg("jempol/f170.jpg", Color.BLUE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("index", "172").putExtra("filenya", "https://data.kalender.example/dta/jempol/f171.jpg")
                .putExtra("bulannya", 3).putExtra("kodenya", "JP-12.07.20").putExtra("judulnya", "Antre Beli Kentang Goreng")
                .putStringArrayListExtra("listfoto", new ArrayList<>(Arrays.asList(Constants.dataFoto)))
                .putStringArrayListExtra("listindex", new ArrayList<>(Arrays.asList("173", "172", "171")));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        waitFor(preview, R.id.checkKode, "JP-12.07.20");
        preview.findViewById(R.id.goright).performClick();
        waitFor(preview, R.id.checkKode, "JP-31.05.20");
        assertEquals("Tunggu Di Luar", ((TextView) preview.findViewById(R.id.ejudul)).getText().toString());
        assertEquals(R.drawable.bprightoff, shadowOf(((ImageView) preview.findViewById(R.id.goright)).getDrawable()).getCreatedFromResId());
        preview.findViewById(R.id.goleft).performClick();
        preview.findViewById(R.id.goleft).performClick();
        waitFor(preview, R.id.checkKode, "JP-08.11.20");
        assertEquals(R.drawable.bpleftoff, shadowOf(((ImageView) preview.findViewById(R.id.goleft)).getDrawable()).getCreatedFromResId());
        String favourites = RuntimeEnvironment.getApplication().getString(R.string.key_favorite);
        prefs.edit().putString(favourites, "1173").commit();   // a photo of a later data update
        preview.findViewById(R.id.gentos).performClick();
        assertEquals("1173|173", prefs.getString(favourites, null));
        preview.findViewById(R.id.gentos).performClick();
        assertEquals("1173", prefs.getString(favourites, null));
    }

    /**
     * With no intent the grid lists photos newest index first with each code as text. Each sort
     * position changes both the order and the text under the cells, and positions 4 and 5 depend
     * on Lokasi's static position.
     */
    @Test
    public void sixSortsOrderThePhotosAndAPickCarriesItsRecord() throws Exception {
        GridActivity grid = Robolectric.buildActivity(GridActivity.class).setup().get();
        run(12);
        assertEquals("173", grid.m_potos.get(0).getIndex());
        assertEquals("JP-08.11.20", grid.m_potos.get(0).getText());
        select(grid, R.id.sortby, 1);
        assertEquals("101", grid.m_potos.get(0).getIndex());
        assertEquals("12 TAHUN LALU", grid.m_potos.get(0).getText());
        select(grid, R.id.sortby, 3);
        assertEquals("173", grid.m_potos.get(0).getIndex());
        assertEquals("AIR TERJUN JUMOG", grid.m_potos.get(0).getText());
        select(grid, R.id.sortby, 4);   // no location yet
        assertEquals("-4", ((TextView) grid.findViewById(R.id.fotocounter)).getText().toString());
        assertNull(((GridView) grid.findViewById(R.id.gridView)).getAdapter());
        // The static position is restored in finally, so a failed assertion cannot leave the fake
        // place for later tests.
        float lat = Lokasi.thisLat, lng = Lokasi.thisLng;
        try {
            Lokasi.thisLat = -6.2f;
            Lokasi.thisLng = 106.8f;
            // With a place set, position 5 puts the farthest photo first at 11.865 km, and
            // position 4 the nearest at 1 km.
            select(grid, R.id.sortby, 5);
            assertEquals("167", grid.m_potos.get(0).getIndex());
            assertEquals("11.865 km", grid.m_potos.get(0).getText());
            select(grid, R.id.sortby, 4);
            assertEquals("161", grid.m_potos.get(0).getIndex());
            assertEquals("1 km", grid.m_potos.get(0).getText());
        } finally {
            Lokasi.thisLat = lat;
            Lokasi.thisLng = lng;
        }
        select(grid, R.id.sortby, 2);
        assertEquals("AIR/BASAH/SEGAR", grid.m_potos.get(0).getText());
        GridView gridView = grid.findViewById(R.id.gridView);
        gridView.performItemClick(gridView.getChildAt(0), 0, 0);
        Intent picked = shadowOf(grid).getResultIntent();
        assertEquals("134", picked.getStringExtra("index"));
        assertEquals("20180306", picked.getStringExtra("tanggal"));
        assertEquals("https://data.kalender.example/dta/jempol/f134.jpg", picked.getData().toString());
    }

    /**
     * Filters combine: each spinner narrows what the others left, position 0 lifts that filter,
     * and search and favourites narrow further. A new GridActivity brings back the last filter,
     * search text and favourites view.
     */
    @Test
    public void filtersSearchAndFavouritesNarrowTheGridAndAreKeptForTheNextStart() throws Exception {
        // the phone's date is not UTC's now, the pasaran is that of the phone's date
        TimeZone.setDefault(TimeZone.getTimeZone(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) >= 10 ? "GMT+14:00" : "GMT-12:00"));
        String favourites = RuntimeEnvironment.getApplication().getString(R.string.key_favorite);
        prefs.edit().putString(favourites, "1661|1711").commit();   // photos of a later data update
        GridActivity grid = Robolectric.buildActivity(GridActivity.class).setup().get();
        run(12);
        select(grid, R.id.fotopilihan, 1);   // KOMPAS
        select(grid, R.id.fotoformat, 3);    // PORTRAIT
        assertEquals("165,163,160,114,112,108,106", shown(grid));
        select(grid, R.id.fotopasaran, 3);   // WAGE
        // WAGE keeps three of the seven KOMPAS portrait photos; with JAWA POS instead, no photo
        // passes all three filters.
        assertEquals("160,108,106", shown(grid));
        select(grid, R.id.fotopilihan, 2);   // JAWA POS
        assertEquals("", shown(grid));
        select(grid, R.id.fotopilihan, 0);
        select(grid, R.id.fotoformat, 1);    // 35MM FILM
        assertEquals("143,104", shown(grid));
        select(grid, R.id.fotoformat, 0);
        select(grid, R.id.fotopasaran, 0);
        select(grid, R.id.fototahun, 2);     // 2020
        assertEquals("173,172,171,170,169", shown(grid));
        select(grid, R.id.fototahun, 0);

        AutoCompleteTextView search = grid.findViewById(R.id.fototext);
        List<Object> words = new ArrayList<>();
        for (int i = 0; i < search.getAdapter().getCount(); i++) words.add(search.getAdapter().getItem(i));
        assertTrue(words.containsAll(Arrays.asList("Air Terjun Jumog", "Kenangan", "Kisah", "Satwa")));   // title, theme parts, keyword
        assertEquals(1, Collections.frequency(words, "Burung"));
        // Mixed case and a double space still match; 25 frames give the search longer to settle
        // than a spinner change gets.
        search.setText("burung  SATWA");
        run(25);
        assertEquals("171,166,163,145,137,132,107", shown(grid));

        GridView gridView = grid.findViewById(R.id.gridView);
        // Cells 0 and 2 of the search result are 171 and 163, appended in click order after the
        // two unknown entries; a second click on 171 removes only that entry.
        gridView.getChildAt(0).findViewById(R.id.fave).performClick();
        gridView.getChildAt(2).findViewById(R.id.fave).performClick();
        assertEquals("1661|1711|171|163", prefs.getString(favourites, null));
        gridView.getChildAt(0).findViewById(R.id.fave).performClick();
        assertEquals("1661|1711|163", prefs.getString(favourites, null));
        // The grid is not yet limited to favourites, so cell 0 is still 171 and this click adds it
        // back before the favourites view is turned on.
        gridView.getChildAt(0).findViewById(R.id.fave).performClick();
        grid.findViewById(R.id.loveit).performClick();
        run(12);
        // Only known photos are shown, in grid order; 1661 and 1711 stay in storage but never
        // appear.
        assertEquals("171,163", shown(grid));
        select(grid, R.id.fotopilihan, 1);
        assertEquals("163", shown(grid));
        grid.finish();

        GridActivity again = Robolectric.buildActivity(GridActivity.class).setup().get();
        run(25);
        assertEquals("163", shown(again));
        assertEquals(1, ((Spinner) again.findViewById(R.id.fotopilihan)).getSelectedItemPosition());
        assertEquals("burung  SATWA", ((TextView) again.findViewById(R.id.fototext)).getText().toString());
    }
}
