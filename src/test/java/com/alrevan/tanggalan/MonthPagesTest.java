/*
 * Exercises the month pager as a user would. open reaches it through the day page's Bulanan
 * button, and page waits for the visible PinView to load. tap and swipe send real touch events;
 * taps are given in image pixels and mapped to view coordinates, so they hold at any scale. Pager
 * index 0 is the cover, 1 to 12 are the months and 13 is the back page, so the current month
 * number is also its index. The photo page tests statically import these helpers and the shared
 * controller mc.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Job 2: the month pages, entered from the day page's "Bulanan" button, and every tap on them in image pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonthPagesTest {
    /**
     * Controller of the month pages opened last, shared so other test classes can restart, pause
     * and resume that same activity.
     */
    static ActivityController<MainActivity> mc;
    /**
     * Calendar months count from 0, so 1 is added to match the pager indices.
     */
    static final int TODAY = Calendar.getInstance().get(Calendar.DAY_OF_MONTH), MONTH = Calendar.getInstance().get(Calendar.MONTH) + 1;

    /** A phone with a mounted card, storage granted unless told otherwise: the day page, then "Bulanan". */
    static MainActivity open(boolean storage) throws Exception {
        phone(storage);
        Main2Activity day = Robolectric.buildActivity(Main2Activity.class).setup().get();
        day.findViewById(R.id.bulanan).performClick();
        // The Bulanan click only records the intent, so the month pages are built from it here.
        return open(shadowOf(day).getNextStartedActivity());
    }

    static void phone(boolean storage) {
        if (storage) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is mounted in every case; only the permission depends on the flag.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowView.setUseRealDrawTraversals(true); // frames are drawn: scrolls, animations and pages run
    }

    @After
    public void end() {
        // The draw-traversal flag is static, so it is reset after each test to keep it from
        // reaching the next one.
        ShadowView.setUseRealDrawTraversals(false);
    }

    static MainActivity open() throws Exception {
        return open(true);
    }

    static MainActivity open(Intent intent) throws Exception {
        mc = Robolectric.buildActivity(MainActivity.class, intent).setup();
        show(mc.get());
        return mc.get();
    }

    /** Lets the screen run frame by frame as a phone does (scrolls settle, pages load), half a second. */
    static void show(Activity activity) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            // Each of the ten rounds also sleeps 10 ms of real time, so background loading can
            // make progress between looper steps.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The page on screen, once loaded. */
    static PinView page(MainActivity main) throws Exception {
        show(main);
        PinView pin = null;
        // The visible fragment is the one whose user-visible hint is set and whose view exists; if
        // several match, the last one wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getUserVisibleHint() && f.getView() != null) pin = f.getView().findViewById(R.id.imageView);
        // Waits up to 50 more half-second rounds for the image to be ready before the assertion
        // fails.
        for (int i = 0; i < 50 && !pin.isReady(); i++) show(main);
        assertTrue(pin.isReady());
        return pin;
    }

    static int pager(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
    }

    /** A finger tap at image pixel (x, y) of the page. */
    static void tap(PinView pin, float x, float y) {
        // Maps image pixels to view coordinates, so tap targets do not depend on screen size or
        // zoom.
        PointF v = pin.sourceToViewCoord(x, y);
        long t = SystemClock.uptimeMillis();
        pin.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.x, v.y, 0));
        pin.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.x, v.y, 0));
        // Advances the looper 400 ms so what the tap triggers has run before the caller asserts.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    static void tap(MainActivity main, float x, float y) throws Exception {
        tap(page(main), x, y);
    }

    /** A finger drag across the pager, right to left for the next page. */
    static void swipe(MainActivity main) throws Exception {
        View pager = main.findViewById(R.id.pager);
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.08f * i), y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        show(main);
    }

    static void toCover(MainActivity main) throws Exception {
        while (pager(main) > 0) main.onBackPressed();
        show(main);
    }

    /** The screen of that class started since the last look. */
    static Intent started(Activity activity, Class<?> cls) {
        // Drains the started intents in order. Intents for other classes are consumed and skipped,
        // so a later look finds only later starts.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void monthPagesOpenOnTodayWithPinAndHouse() throws Exception {
        MainActivity main = open();
        // Fourteen pages: the cover, twelve months and the back page.
        assertEquals(14, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(MONTH, pager(main));
        PinView pin = page(main);
        PointF house = ReflectionHelpers.getField(pin, "sToday");
        // When the pages open, the pin sits on the house that marks today.
        assertEquals(house, ReflectionHelpers.getField(pin, "sPin"));
        tap(pin, house.x, house.y); // the cell under the house is today's
        started(main, Main2Activity.class);
        assertEquals(TODAY, app().getTanggal());
        assertEquals(MONTH, app().getBulan());
    }

    @Test
    public void swipeBackAndTheCover() throws Exception {
        MainActivity main = open();
        swipe(main);
        // A right-to-left swipe goes one page forward, and back returns one page.
        assertEquals(MONTH + 1, pager(main));
        main.onBackPressed();
        show(main);
        assertEquals(MONTH, pager(main));
        toCover(main);
        tap(main, 810, 470); // date grid: 9
        // A tap on the cover's date grid sets the lovely date and leaves the pager on the cover.
        assertEquals("9", ((TextView) main.findViewById(R.id.lovelyDate)).getText().toString());
        tap(main, 1150, 1337); // month grid: January, with the pin on the 9th
        assertEquals(1, pager(main));
        // A month chosen from the cover carries the picked day, so January's pin lands on the 9,
        // at image pixel 1099,1484.
        assertEquals(new PointF(1099, 1484), ReflectionHelpers.getField(page(main), "sPin"));
        toCover(main);
        tap(main, 945, 1597); // month grid: this month
        assertEquals(MONTH, pager(main));
        toCover(main);
        tap(main, 1035, 947); // moon phase 1
        assertEquals(1, started(main, Main2Activity.class).getIntExtra("lunarPhase", 0));
        tap(main, 700, 1900); // the web page of the photos, no app for it here
        assertEquals("http://instagram.com/examplecalendar", shadowOf(main).getNextStartedActivity().getDataString());
        tap(main, 1260, 1800); // help us: the back page
        assertEquals(13, pager(main));
        tap(main, 1185, 92); // store link
        assertEquals("market://details?id=com.alrevan.tanggalan", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void tapsOnAMonthPage() throws Exception {
        MainActivity main = open();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        tap(main, 723, 1635); // 15 April: its day page
        started(main, Main2Activity.class);
        assertEquals(15, app().getTanggal());
        assertEquals(4, app().getBulan());
        // A cell from a neighbouring month moves the pager to that month and makes its day the
        // lovely date.
        tap(main, 1287, 1915); // trailing cell: 2 May
        assertEquals(5, pager(main));
        assertEquals(2, main.getLovelyDate());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        tap(main, 159, 1355); // leading cell: 29 March
        assertEquals(3, pager(main));
        assertEquals(29, main.getLovelyDate());
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        // A handler for geo intents is registered so the map tap's geo: intent resolves.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(maps, geo);
        tap(main, 300, 1030); // March's place on the map
        assertEquals("geo:-7.0372114181518555,110.34761810302734?q=-7.0372114181518555,110.34761810302734&z=17",
                shadowOf(main).getNextStartedActivity().getDataString());
        tap(main, 1300, 1030); // March's code KK-30.10.18 opens 30 October 2018
        started(main, Main2Activity.class);
        assertEquals(30, app().getTanggal());
        assertEquals(10, app().getBulan());
        assertEquals(2018, app().getTahun());
    }

    @Test
    public void uploadAndGalleryButtonsAskFirst() throws Exception {
        // Storage is not granted, so the upload button must ask for it first.
        MainActivity main = open(false);
        tap(main, 840, 1030); // upload without storage: the permission request, then the app's folders once granted
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // phone(true) grants storage before the result arrives, as a real grant would.
        phone(true);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once storage is granted, the calendar folder is set under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Tanggalan/Kalender"), new File(app().getfolderKalender()));
        // With no active network, the gallery button shows an alert carrying the offline message.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(main, 720, 1030); // gallery offline
        assertEquals("Gagal daring", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void menu() throws Exception {
        MainActivity main = open();
        Menu menu = shadowOf(main).getOptionsMenu();
        // onPrepareOptionsMenu is called again after each page change, so the enabled states are
        // recomputed before they are read.
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_sekarang).isEnabled()); // on today's month already
        assertFalse(menu.findItem(R.id.action_default).isEnabled()); // no own photo here
        // One page back leaves today's month, which enables the item that returns to it.
        main.onBackPressed();
        show(main);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_sekarang).isEnabled());
        shadowOf(main).clickMenuItem(R.id.action_sekarang);
        show(main);
        assertEquals(MONTH, pager(main));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Settings is started for a result, so it is found among the for-result starts and not
        // among plain ones.
        assertEquals(PrefsActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_cekstatus);
        started(main, CekStatus.class);
        shadowOf(main).clickMenuItem(R.id.action_about);
        started(main, AboutActivity.class);
        shadowOf(main).clickMenuItem(android.R.id.home);
        // Home opens the day page for the current month.
        started(main, Main2Activity.class);
        assertEquals(MONTH, app().getBulan());
        shadowOf(main).clickMenuItem(R.id.action_quit);
        assertTrue(main.isFinishing());
    }
}
