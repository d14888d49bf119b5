/*
 * Drives location tracking end to end under Robolectric. A shadowed LocationManager delivers
 * fixes, and PlaceGeocoder answers every reverse lookup with the addresses a test sets. The
 * outcome is checked in the default shared preferences (key_loclat, key_loclon, key_locname), on
 * MyApplication and on the screens that show the place. Fixes are named off the main thread, so
 * every simulated location goes through settle, which waits for that work and then runs what it
 * posts. The last test calls getNamaLokasi directly to pin down how address fields become a place
 * name.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LokasiTest.PlaceGeocoder.class)
public class LokasiTest {

    /** Stands in for the platform geocoder: every Geocoder answers with the test's addresses. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static so the test and the shadow share it; it is reset to empty before every test, so a
         * test that sets no addresses gets none.
         */
        static List<Address> places = Collections.emptyList();
        /**
         * Records the thread that ran the latest lookup, so a test can check that it was not the
         * main thread.
         */
        static Thread asked;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asked = Thread.currentThread();
            return places;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ShadowLocationManager gps;

    @Before
    public void phoneWithLocationOn() {
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PlaceGeocoder.places = Collections.emptyList();
    }

    /**
     * Builds one geocoder result for sparse answers: fields passed as null stay unset, and the
     * address line is set only when one is given.
     */
    private static Address address(String cc, String country, String admin, String subAdmin, String sub, String locality,
                                   String feature, String line) {
        Address a = new Address(Locale.US);
        a.setCountryCode(cc);
        a.setCountryName(country);
        a.setAdminArea(admin);
        a.setSubAdminArea(subAdmin);
        a.setSubLocality(sub);
        a.setLocality(locality);
        a.setFeatureName(feature);
        if (line != null) a.setAddressLine(0, line);
        return a;
    }

    private void fix(String provider, double lat, double lng) throws InterruptedException {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20);
        // The first settle runs anything still pending from earlier steps; the second waits for
        // this fix to be named and for its results to be posted.
        settle();
        gps.simulateLocation(location);
        settle();
    }

    /** Lets the naming of a fix (off the main thread) finish and runs what it posts. */
    private static void settle() throws InterruptedException {
        // Runs posted work first, then polls up to 200 times at 10 ms, about two seconds, while a
        // thread named lokasi is alive, then idles again to deliver what that thread posted.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("lokasi")); i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void aFixIsStoredNamedAndShownOnTheDayPage() throws Exception {
        grant();
        PlaceGeocoder.places = Arrays.asList(address("ID", "Indonesia", "Jawa Barat", "Kota Bandung", "Coblong", null, null, null));
        // The coordinates are stored before the screen opens, so the application reports them
        // before any fix arrives.
        prefs.edit().putFloat("key_loclat", -7.25f).putFloat("key_loclon", 112.75f).putString("key_locname", "Surabaya, ID").commit();
        Main2Activity day = Robolectric.buildActivity(Main2Activity.class).setup().get();
        MyApplication application = (MyApplication) day.getApplication();   // the compass reads it
        assertEquals(-7.25f, application.getLat(), 1e-6);
        assertEquals(112.75f, application.getLng(), 1e-6);
        // The geocoder answer has a sub-locality, a sub-admin area and a country code, which
        // become the three parts of the expected name.
        fix(LocationManager.GPS_PROVIDER, -6.8915, 107.6107);
        assertEquals(-6.8915f, prefs.getFloat("key_loclat", 0), 1e-6);
        assertEquals(107.6107f, prefs.getFloat("key_loclon", 0), 1e-6);
        assertEquals("Coblong, Kota Bandung, ID", prefs.getString("key_locname", ""));
        assertEquals("Coblong, Kota Bandung, ID", ((TextView) day.findViewById(R.id.lokasi)).getText().toString());
        assertEquals(107.6107f, application.getLng(), 1e-6);
        assertEquals("Coblong, Kota Bandung, ID", application.getNamaLokasi());
        assertNotSame(Looper.getMainLooper().getThread(), PlaceGeocoder.asked);   // the network lookup keeps off the screen's thread
    }

    @Test
    public void thePrayerCardRedrawsForANewFix() throws Exception {
        grant();
        PlaceGeocoder.places = Arrays.asList(address("ID", "Indonesia", "Jawa Tengah", "Kota Semarang", "Tembalang", null, null, null));
        prefs.edit().putFloat("key_loclat", -6.2f).putFloat("key_loclon", 106.8f).putString("key_locname", "Tebet, Jakarta, ID").commit();
        FlashActivity card = Robolectric.buildActivity(FlashActivity.class).setup().get();
        assertEquals("Tebet, Jakarta, ID", ((TextView) card.findViewById(R.id.wilayah)).getText().toString());
        // The prayer card first shows the stored name and must switch to the new one without being
        // rebuilt.
        fix(LocationManager.GPS_PROVIDER, -7.05, 110.44);
        assertEquals("Tembalang, Kota Semarang, ID", ((TextView) card.findViewById(R.id.wilayah)).getText().toString());
    }

    @Test
    public void theMonthPagesAskForTheLocationAndAGrantTracksItForTheApplication() throws Exception {
        PlaceGeocoder.places = Arrays.asList(address("ID", "Indonesia", "Bali", "Kota Denpasar", null, "Denpasar", null, null));
        // No permission is granted here, so opening the month pages requests fine location with
        // request code 3.
        ActivityController<MainActivity> pages = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest ask = shadowOf(pages.get()).getLastRequestedPermission();
        assertEquals(3, ask.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ask.requestedPermissions);

        grant();
        pages.pause(); // the system's question covers the pages
        // The result is delivered between pause and resume, the order a real permission dialog
        // produces.
        pages.get().onRequestPermissionsResult(3, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        pages.resume();
        // This address has only a locality and a sub-admin area that repeats it, so the expected
        // name is the locality plus the country code.
        fix(LocationManager.GPS_PROVIDER, -8.65, 115.22);
        MyApplication application = (MyApplication) pages.get().getApplication();
        assertEquals(-8.65f, application.getLat(), 1e-6);
        assertEquals("Denpasar, ID", application.getNamaLokasi());

        // once granted, nothing is asked
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
    }

    @Test
    public void theTightestLastKnownFixSeedsAndNoFixAtAllFallsBackToTheDefaultPlace() throws Exception {
        grant();
        // Two providers have last-known fixes: GPS at 50 m accuracy and network at 5 m. The
        // tighter network fix, at latitude -0.95, must seed the stored place.
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location coarse = new Location(LocationManager.GPS_PROVIDER), fine = new Location(LocationManager.NETWORK_PROVIDER);
        coarse.setLatitude(0.51); coarse.setLongitude(101.45); coarse.setAccuracy(50);
        fine.setLatitude(-0.95); fine.setLongitude(100.35); fine.setAccuracy(5);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, coarse);
        gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fine);
        // The seed is read straight after trackLocation, with no settle, so storing the best
        // last-known fix happens within that call.
        new Lokasi(app).trackLocation();
        assertEquals(-0.95f, prefs.getFloat("key_loclat", 0), 1e-6);

        // A fix at exactly 0,0 counts as no fix: the stored place falls back to the default
        // coordinates and name.
        fix(LocationManager.GPS_PROVIDER, 0, 0);
        assertEquals(-6.169866f, prefs.getFloat("key_loclat", 0), 1e-6);
        assertEquals("Masjid Istiqlal, DKI Jakarta Raya, ID", prefs.getString("key_locname", ""));
    }

    @Test
    public void offlineALongStoredNameStaysAndOtherwiseTheCoordinatesNameThePlace() throws Exception {
        grant();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prefs.edit().putString("key_locname", "Kaliurang, Sleman, ID").commit();
        new Lokasi(app).trackLocation();
        fix(LocationManager.GPS_PROVIDER, -7.60, 110.42);
        // A stored name that is a real place is kept while offline, even though the coordinates
        // moved.
        assertEquals("Kaliurang, Sleman, ID", prefs.getString("key_locname", ""));

        // A stored name in the bracketed coordinate form is replaced offline by the new
        // coordinates at two decimals each: -7.78 and 110.37 give [-7.78,110.37].
        prefs.edit().putString("key_locname", "[-7.60,110.42]").commit();
        new Lokasi(app).trackLocation();
        fix(LocationManager.GPS_PROVIDER, -7.78, 110.37);
        assertEquals("[-7.78,110.37]", prefs.getString("key_locname", ""));
    }

    @Test
    public void placeNamesFromTheGeocoder() {
        Lokasi lokasi = new Lokasi(app, true);
        PlaceGeocoder.places = Arrays.asList(address("ID", "Indonesia", "Jawa Barat", "Kota Bandung", "Bandung", null, null, null));
        // The sub-admin area Kota Bandung repeats the sub-locality Bandung, so it is dropped.
        assertEquals("Bandung, ID", lokasi.getNamaLokasi(-6.9f, 107.6f));
        PlaceGeocoder.places = Arrays.asList(address("SA", "Saudi Arabia", "Makkah Province", null, null, "Mecca", null, null));
        // Outside ID the name is the locality, then the admin area, then the full country name
        // instead of the code.
        assertEquals("Mecca, Makkah Province, Saudi Arabia", lokasi.getNamaLokasi(21.42f, 39.83f));
        PlaceGeocoder.places = Arrays.asList(address("ID", "Indonesia", null, null, null, null, "12", "Jl. Merdeka 12, ID"));
        // With only a feature name and an address line, the address line becomes the name.
        assertEquals("Jl. Merdeka 12, ID", lokasi.getNamaLokasi(-6.2f, 106.8f));
        PlaceGeocoder.places = Arrays.asList(address(null, null, null, null, null, null, null, null));
        // An address with no usable field, or no address at all, gives the coordinates in brackets
        // at two decimals.
        assertEquals("[-6.20,106.80]", lokasi.getNamaLokasi(-6.2f, 106.8f));
        PlaceGeocoder.places = Collections.emptyList();
        assertEquals("[-6.20,106.80]", lokasi.getNamaLokasi(-6.2f, 106.8f));
    }
}
