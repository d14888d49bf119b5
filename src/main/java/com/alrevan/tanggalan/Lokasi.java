/*
 * Finds the device position, keeps it in static fields shared by every instance, saves it to
 * default shared preferences, names the place and passes it to the context the instance was built
 * with. A constructor checks the fine-location permission and, when it is held, asks the fused
 * provider for the last position. trackLocation then seeds from the most accurate last known fix
 * and listens to GPS. Each accepted position goes through updateLokasi, which stores it, ends
 * tracking and, on a worker thread, calls getWilayah to build a name before the callbacks run. The
 * static denial, enablement and tracking flags decide which steps run, so an initializing
 * constructor must come before trackLocation, and trackLocation must be called again after each
 * update to keep listening.
 */
package com.alrevan.tanggalan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class Lokasi {
    /**
     * Identifies this permission request when the grant result reaches the Activity passed to
     * askUserRequest.
     */
    private static final int REQUEST_CODE_PERMISSION=3;
    /**
     * At least 45,000 ms between GPS updates, used together with the 100-metre minimum movement
     * below in requestLocationUpdates.
     */
    private static final long MIN_TIME_UPDATES=45*1000;
    private static final long MIN_DISTANCE_UPDATES=100;
    /**
     * Returned by getWilayah while no real position is known, and used as the fallback when no
     * stored place name exists yet.
     */
    private static final String defNamaLokasi="Masjid Istiqlal, Jakarta, Indonesia";
    /**
     * Static, so every instance shares the latest name; updateLokasi and getWilayah set it and the
     * callbacks read it.
     */
    static String mNamaLokasi=Constants.defNamaLokasi;

    /**
     * Current position in degrees, shared by all instances; isAvailable treats an exact match with
     * the Constants defaults as no position yet.
     */
    static float thisLat=Constants.defLatitude;
    static float thisLng=Constants.defLongitude;

    /**
     * Per instance, unlike the flags: non-null only from the moment trackLocation registers until
     * stop clears them.
     */
    LocationManager locationManager=null;
    LocationListener locationListener=null;
    private String mPermission=Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * getLastLocation sets it when the permission is missing; while it is true, trackLocation and
     * getLastLocation switch tracking off. An initializing constructor and askUserRequest reset
     * it.
     */
    private static boolean bAlreadyDenied=false;
    /**
     * True once the permission is held and, after getLastLocation, location services are on;
     * trackLocation returns early without it.
     */
    private static boolean bIsEnable=false;
    /**
     * Static, so once any instance is listening, trackLocation on every instance returns early
     * until stop clears it.
     */
    private static boolean bIsTracked=false;

    Context mContext=null;

    /**
     * Resets the shared denial flag and, when the permission is held, starts an asynchronous
     * last-location fetch whose result reaches updateLokasi later.
     */
    public Lokasi(Context context) {
        mContext = context;
        bAlreadyDenied=false;

        if (isGranted(mContext)) {
            getLastLocation(mContext);
        }
    }

    public Lokasi(Context context, boolean bOmitInitialize) {
        // With bOmitInitialize true only the context is stored; the static flags and position keep
        // what earlier instances set, so trackLocation here works only after an initializing
        // instance enabled it.
        if(bOmitInitialize){
            mContext = context;
        } else {
            mContext = context;
            bAlreadyDenied=false;

            if (isGranted(mContext)) {
                getLastLocation(mContext);
            }
        }
    }

    public void askUserRequest(final Context context) {
        // The context must be an Activity for this cast. bIsEnable is not changed here, so
        // trackLocation keeps returning early until a new initializing Lokasi runs isGranted.
        ActivityCompat.requestPermissions((Activity) context, new String[]{mPermission}, REQUEST_CODE_PERMISSION);
        bAlreadyDenied=false;
    }

    private boolean isGranted(final Context context){
        // bIsEnable ends true only when the permission is held.
        bIsEnable=false;
        if(ContextCompat.checkSelfPermission(context, mPermission) != PackageManager.PERMISSION_GRANTED){
            return false;
        }
        bIsEnable=true;
        return true;
    }

    public void trackLocation() {
        if(mContext==null){
            return;
        }
        if(bIsTracked==true){
            return;
        }

        // The guards run in order: a missing context, active tracking or unset enablement return
        // with no change, while a recorded denial also clears enablement and tracking.
        if(bIsEnable==false){
            return;
        }
        if(bAlreadyDenied==true){
            bIsEnable=false;
            bIsTracked=false;
            return;
        }
        bAlreadyDenied=false;

        if(ContextCompat.checkSelfPermission(mContext,mPermission)==PackageManager.PERMISSION_GRANTED) {
            if (locationManager==null){
                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

                if(locationManager!=null){
                    Location bestLocation=null;
                    // getProviders(true) lists only enabled providers. Providers with no fix are
                    // skipped and the smallest accuracy radius wins, so a network fix at 30 m and
                    // a GPS fix at 12 m give the GPS fix.
                    List<String> providers= locationManager.getProviders(true);
                    for(String provider: providers){
                        Location loc= locationManager.getLastKnownLocation(provider);
                        if(loc==null){
                            continue;
                        }
                        if(bestLocation==null || loc.getAccuracy()<bestLocation.getAccuracy()){
                            bestLocation=loc;
                        }
                    }
                    if(bestLocation!=null){
                        // This runs before bIsTracked is set, so the stop() inside updateLokasi
                        // returns at once and cannot cancel the listener registered next.
                        updateLokasi((float)bestLocation.getLatitude(),(float)bestLocation.getLongitude());
                    }
                    // Register the listener with the Location Manager to receive location updates
                    locationListener=locationListenerGPS;
                    // Only GPS is listened to. Because registration needs locationManager to be
                    // null, a second call on the same instance before stop does nothing.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, locationListener);
                    bIsTracked=true;

                }
            }
        }
    }

    public boolean isDenied(){
        return bAlreadyDenied;
    }

    public boolean isEnabled(){
        return bIsEnable;
    }

    public boolean isTracked(){
        return bIsTracked;
    }

    public boolean isNonNull() {
        return (locationManager!=null);
    }

    /**
     * Returns true when nothing was tracked or the listener was removed, and false when the shared
     * flag is set but this instance holds no manager, as when another instance started tracking;
     * the flag is cleared in both cases.
     */
    public boolean stop(){
        boolean boRet=true;
        if(bIsTracked==false){
            return true;
        }
        if(isNonNull()) {
            // Remove the listener you previously added
            if(locationListener!=null){
                locationManager.removeUpdates(locationListener);
            }
            locationManager=null;
            locationListener=null;
        }else{
            boRet=false;
        }
        bIsTracked=false;
        return boRet;
    }

    @SuppressLint("MissingPermission")
    private void getLastLocation(final Context context) {
        // Replaces the value isGranted left in bIsEnable with the location-services switch; with
        // services off, tracking is marked off and nothing is fetched.
        boolean bEnabled = isLocationEnabled(context);
        bIsEnable = bEnabled;
        if(bEnabled==true) {
            if (bAlreadyDenied == true) {
                bIsEnable = false;
                bIsTracked = false;
                return;
            }
            // A missing permission records a denial, which blocks later trackLocation calls until
            // a constructor or askUserRequest resets it.
            if (ContextCompat.checkSelfPermission(context,mPermission)!=PackageManager.PERMISSION_GRANTED) {
                bAlreadyDenied = true;
                bIsEnable = false;
                bIsTracked = false;
                return;
            }
            bAlreadyDenied = false;
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            // The fused provider answers asynchronously. A null location, as when no fix exists,
            // leaves the position unchanged, and failures are only printed.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                float lat = (float) location.getLatitude();
                                float lng = (float) location.getLongitude();
                                updateLokasi(lat, lng);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                        }
                    });
        } else {
            bIsTracked = false;
        }
    }

    public static boolean isLocationEnabled(Context context) {
            // Chooses the check by API level: LocationManager.isLocationEnabled from API 28, the
            // LOCATION_MODE secure setting from API 19, and the list of allowed providers before
            // that.
            int locationMode = 0;
            String locationProviders;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 28, Android Pie
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                return (lm != null ? lm.isLocationEnabled() : false);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    //KITKAT, Android 4.4
                    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                // locationMode stays 0 when the setting is missing, and 0 equals
                // LOCATION_MODE_OFF, so that case reports false.
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } else {
                // sebelum KITKAT
                locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                // The allowed-providers setting is a comma-separated list, and an empty list means
                // no provider is on.
                return !locationProviders.isEmpty();
            }
    }

    private void updateLokasi(float latitude,float longitude){
        // Passes zero network coordinates, so the network-location keys are never written through
        // this overload.
        updateLokasi(latitude,longitude,0f, 0f);
    }

    private void updateLokasi(float latitude,float longitude,float netLatitude,float netLongitude) {
        float oldLat = thisLat;
        float oldLng = thisLng;
        // Moves under 0.001 degree on both axes are dropped with no saving, callback or stop. From
        // -6.1699,106.8310 to -6.1705,106.8314 the differences are 0.0006 and 0.0004, so nothing
        // happens; 0.001 degree of latitude is about 111 m.
        if (Math.abs(oldLat - latitude) < 0.001 && Math.abs(oldLng - longitude) < 0.001) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // A pair summing to exactly zero, such as 0,0, counts as no fix: position and name fall
        // back to the Constants defaults and the default name is saved.
        if (latitude + longitude != 0) {
            thisLat = latitude;
            thisLng = longitude;
            if (netLatitude != 0 && netLongitude != 0) {
                //Menyimpan Data latitude dan longitude dari lokasi jaringan (network provider)
                pref.edit().putFloat(mContext.getResources().getString(R.string.key_netlat), netLatitude).apply();
                pref.edit().putFloat(mContext.getResources().getString(R.string.key_netlon), netLongitude).apply();
            }
        } else {
            thisLat = Constants.defLatitude;
            thisLng = Constants.defLongitude;
            mNamaLokasi = Constants.defNamaLokasi;
            pref.edit().putString(mContext.getResources().getString(R.string.key_locname), mNamaLokasi).apply();
        }
        // Both branches save the resulting position, followed by the time of this update in
        // milliseconds since the epoch.
        pref.edit().putFloat(mContext.getResources().getString(R.string.key_loclat), thisLat).apply();
        pref.edit().putFloat(mContext.getResources().getString(R.string.key_loclon), thisLng).apply();
        if (mContext != null) {
            long ct= System.currentTimeMillis();
            pref.edit().putLong(mContext.getResources().getString(R.string.key_loclasttracked),ct).apply();
            final String sInst=mContext.getClass().getSimpleName();
            Log.d("LOKASI", "Update from " + thisLat + "," + thisLng + " into " + latitude + "," + longitude + " base on " + sInst);
            // The place is named, maybe over the network, off the main thread, and the callbacks
            // follow there; the screens redraw on their UI thread. Callbacks are chosen by the
            // context's simple class name, so renaming any of these classes silently stops its
            // callback.
            final boolean bNamed = (latitude + longitude != 0);
            new Thread("lokasi") {
                @Override
                public void run() {
                    // getWilayah runs first so mNamaLokasi holds the new name when the callbacks
                    // read it. When the pair summed to zero it is skipped and the default name set
                    // above goes out, while the callbacks still get the raw coordinates.
                    if (bNamed) getWilayah();
                    if (sInst.equals("FlashActivity")) {
                        ((FlashActivity) mContext).locationHasChanged(latitude, longitude);
                    }
                    if (sInst.equals("Main2Activity")) {
                        ((Main2Activity) mContext).locationHasChanged(mContext, latitude, longitude, mNamaLokasi);
                    }
                    if (sInst.equals("MyApplication")) {
                        ((MyApplication) mContext).setLokasi(latitude, longitude, mNamaLokasi);
                    }
                }
            }.start();
            // Runs on the calling thread right after the worker starts, so an update from the GPS
            // listener removes the listener, and trackLocation must run again for another fix.
            stop();
        }
    }

    private boolean isOnline(){
        // The application context must be MyApplication for this cast.
        return ((MyApplication)mContext.getApplicationContext()).isConnectable();
    }

    public double getDistance(double lat2,double lng2){
        if (isAvailable()==false){
            // -1 signals that only the default position is known.
            return -1f;
        }
        return CalculationByDistance(thisLat,thisLng,lat2,lng2);
    }

    /**
     * Haversine formula on a sphere of radius 6371 km: one degree of latitude along a meridian
     * gives dLat 0.017453 rad, a = 7.615e-5, c = 0.017453, so about 111.19 km.
     */
    public double CalculationByDistance(double lat1, double lon1, double lat2, double lon2) {
        int earthRadiusKm = 6371; // km (Radius of the earth)
        double dLat = toRadians (lat2-lat1);
        double dLon = toRadians (lon2-lon1);
        lat1 = toRadians(lat1);
        lat2 = toRadians(lat2);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return earthRadiusKm * c; // Distance in km
    }

    private double toRadians(final double degree) {
        return degree * (Math.PI / 180);
    }

    public String getNamaLokasi(float latitude,float longitude) {
        // Coordinates in brackets with two decimals, e.g. [-6.17,106.83] in a locale that uses a
        // decimal point; this stays the result when offline, when geocoding throws or when it
        // finds no address.
        String namaLokasi=String.format("[%.02f,%.02f]",latitude,longitude);
        if (!isOnline()) {
            return namaLokasi;
        }
        Address address = null;
        Geocoder gcd = new Geocoder(mContext, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // Asks for at most one address; the Geocoder may go to the network and block the
            // calling thread.
            addresses = gcd.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("LOKASI","Lokasi="+namaLokasi);
        if (addresses != null) {
            if (addresses.size() > 0) {
                address = addresses.get(0);
            }
            if(address!=null){
                String sCC=address.getCountryCode();
                // Indonesian addresses keep the code ID and others use the full country name; if
                // that name is null, sCC becomes null and the no-country branch below runs.
                if(sCC!=null && !sCC.equals("ID")) {
                    //bukan Indonesia
                    sCC=address.getCountryName();
                }
                Log.d("LOKASI", "CC=" + sCC + " state/Admin=" + address.getAdminArea() + " subAdmin=" + address.getSubAdminArea() + " city=" + address.getSubLocality() + " Feature=" + address.getFeatureName() + " AddrLines[0]=" + address.getAddressLine(0));
                if(sCC!=null) {
                    //kode negara ada, Mencoba ambil Nama Wilayah
                    String subAdmin = address.getSubAdminArea();
                    if (subAdmin==null){
                        // Falls back to the admin area when there is no sub-admin area.
                        subAdmin=address.getAdminArea();
                    }
                    if (subAdmin != null) {
                        String info=address.getSubLocality();
                        if(info!=null){
                            // The area is left out when it already contains the smaller name:
                            // locality Bandung with area Kota Bandung gives "Bandung, ID", while
                            // non-matching names join all three parts.
                            if(subAdmin.contains(info)){
                                namaLokasi = info + ", " + sCC;
                            }else{
                                namaLokasi = info + ", " + subAdmin + ", " + sCC;
                            }
                        }else{
                            info=address.getLocality();
                            if (info!=null){
                                if (subAdmin.contains(info)){
                                    namaLokasi=info+", "+sCC;
                                }else{
                                    namaLokasi=info+ ", " + subAdmin + ", " + sCC;
                                }
                            }else{
                                namaLokasi = subAdmin + ", " + sCC;
                            }
                        }
                    }else{
                        String info=address.getFeatureName();
                        // Feature names of 3 characters or fewer give way to the first address
                        // line, which gets the country appended only if it does not already
                        // contain it.
                        if(info!=null && info.length()>3){
                            namaLokasi=info+", "+sCC;
                        }else{
                            info=address.getAddressLine(0);
                            if (info!=null){
                                if(!info.contains(sCC)) {
                                    namaLokasi = info + ", " + sCC;
                                } else {
                                    namaLokasi = info;
                                }
                            }
                            else {
                                namaLokasi=address.getCountryName();
                            }
                        }
                    }
                }else{
                    //kode negara tidak ada
                    namaLokasi=address.getAddressLine(0);
                    // With no country and no address line, the bracketed coordinates come back.
                    if(namaLokasi==null){
                        namaLokasi=String.format("[%.02f,%.02f]",latitude,longitude);
                    }
                }
            }
        }
        return namaLokasi;
    }

    public boolean isAvailable(){
        // Compares floats exactly against the Constants defaults.
        if(thisLat==Constants.defLatitude && thisLng==Constants.defLongitude ){
            return false;
        }
        return true;
    }

    public String getWilayah(){
        // With no known position the default name is set and returned without touching
        // preferences.
        if(isAvailable()==false){
            mNamaLokasi= defNamaLokasi;
            return mNamaLokasi;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        String sOldLoc= sharedPref.getString(mContext.getResources().getString(R.string.key_locname), defNamaLokasi);
        if (thisLat+thisLng==0) {
            return "";
        }
        // Bracketed coordinates serve as the name until a better one is found below.
        mNamaLokasi=String.format("[%.02f,%.02f]",thisLat,thisLng);
        if (!isOnline()) {
            // Offline, a stored name longer than 11 characters that does not start with '[' is
            // kept instead of being overwritten by bracketed coordinates, here and for the callbacks.
            if(sOldLoc.length()>11 && sOldLoc.indexOf('[')!=0){
                mNamaLokasi=sOldLoc;
                return sOldLoc;
            }
            // Otherwise the bracketed coordinates replace the stored name.
            sharedPref.edit().putString(mContext.getResources().getString(R.string.key_locname), mNamaLokasi).apply();
            return mNamaLokasi;
        }
        mNamaLokasi = getNamaLokasi(thisLat, thisLng);
        // The name is written back only when it differs from the stored one.
        if (sOldLoc.compareTo(mNamaLokasi)!=0){
            sharedPref.edit().putString(mContext.getResources().getString(R.string.key_locname),mNamaLokasi).apply();
        }
        return mNamaLokasi;
    }

    /**
     * Each GPS fix marks tracking on and goes through updateLokasi, which ends tracking again if
     * the fix moved past the threshold; the other three callbacks do nothing.
     */
    LocationListener locationListenerGPS = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            bIsTracked=true;
            float lat=(float)location.getLatitude();
            float lng=(float)location.getLongitude();
            updateLokasi(lat,lng);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

}
