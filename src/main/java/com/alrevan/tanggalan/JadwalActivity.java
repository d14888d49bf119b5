/*
 * Shows today's date in the Gregorian and Hijri forms produced by Kalender, and six timetable rows
 * computed for the known location, then closes itself as soon as it is paused. onCreate formats
 * the dates with the Constants name tables, picks coordinates through getLocation and starts
 * Lokasi tracking. It then either fills rows b1 to b6 or shows a location warning in b3 alone. It
 * also cancels every notification of the app and calls DuoWidgets cancel, while onPause calls
 * DuoWidgets update and then finish, which stops tracking.
 */
package com.alrevan.tanggalan;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class JadwalActivity extends AppCompatActivity {

    /**
     * These fields are static, so they outlive the activity and are shared with any later
     * instance; onCreate overwrites the coordinates before using them.
     */
    private static Lokasi mLokasi;
    private static float  thisLat;
    private static float  thisLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jadwal);

        Typeface tf1 = Typeface.createFromAsset(this.getAssets(), "fonts/Inconsolata.ttf");
        Typeface tf2 = Typeface.createFromAsset(this.getAssets(), "fonts/Robgraves-lKYV.ttf");

        Kalender kal = new Kalender(this);
        // kal.bulan is used 1-based, hence the -1 when indexing Constants.BULAN; hMonth below is
        // handled the same way with Constants.HIJRIAH.
        String sekarang = Constants.HARI[kal.hari] + " " + Constants.PASARAN[kal.pasaran]+ ", "
                + kal.tanggal + " " + Constants.BULAN[(kal.bulan -1)] + " " + kal.tahun;
        sekarang = sekarang + "        " + sekarang;    // marquee hack biar pisah ama spasi

        kal.masehiToHijriah();
        String hari = "" + kal.hDate + " ";
        String bulan = Constants.HIJRIAH[kal.hMonth - 1];
        String tahun = "" + kal.hYear + "H";

        String sinfoHijriah = hari + bulan + " " + tahun;

        TextView tanggal_masehi = (TextView) findViewById(R.id.jadwal_masehi);
        TextView tanggal_hijriah= (TextView) findViewById(R.id.jadwal_hijriah);
        TextView b1  = (TextView) findViewById(R.id.b1);
        TextView b2  = (TextView) findViewById(R.id.b2);
        TextView b3  = (TextView) findViewById(R.id.b3);
        TextView b4  = (TextView) findViewById(R.id.b4);
        TextView b5  = (TextView) findViewById(R.id.b5);
        TextView b6  = (TextView) findViewById(R.id.b6);

        tanggal_masehi.setTypeface(tf1);
        b1.setTypeface(tf2);
        b2.setTypeface(tf2);
        b3.setTypeface(tf2);
        b4.setTypeface(tf2);
        b5.setTypeface(tf2);
        b6.setTypeface(tf2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setLetterSpacing needs API 21. The Hijri line gets extra spacing only when it is
            // shorter than 18 characters.
            if (sinfoHijriah.length() < 18 )  tanggal_hijriah.setLetterSpacing(0.1f);
            b1.setLetterSpacing(0.2f);
            b2.setLetterSpacing(0.2f);
            b3.setLetterSpacing(0.2f);
            b4.setLetterSpacing(0.2f);
            b5.setLetterSpacing(0.2f);
            b6.setLetterSpacing(0.2f);
        }

        tanggal_masehi.setText(sekarang);
        tanggal_hijriah.setText(sinfoHijriah);

        Context c1 = getApplicationContext();
        // Coordinates are read before tracking starts, and a fix found by the tracking is not read
        // again on this screen.
        getLocation(c1);    // get saved location or last track location as backup
        mLokasi = new Lokasi(c1);
        mLokasi.trackLocation(); // track location

        // lokasi kosong atau masih lokasi bawaan
        boolean gagal =( (thisLat==0.0f || thisLng==0.0f) ||
                         (thisLat==Constants.defLatitude && thisLng==Constants.defLongitude));
        if (gagal) {
            String info = "\r\nOops!.. Lokasinya belum terdeteksi.\nSilahkan cek lokasi jadwal solat berlaku untuk wilayah mana?\r\n";
            b3.setText(info);
            b1.setVisibility(View.GONE);
            b2.setVisibility(View.GONE);
            b4.setVisibility(View.GONE);
            b5.setVisibility(View.GONE);
            b6.setVisibility(View.GONE);
        }
        else {
            // Only entries 0, 2, 3, 5 and 6 of waktuSolat, plus waktuDuha, are shown, one per row
            // from b1 to b6.
            kal.lunarCalc(kal.mCalendar, thisLat, thisLng);
            b1.setText(getResources().getString(R.string.s_subuh) + " ―> " + kal.waktuSolat[0]);
            b2.setText(getResources().getString(R.string.s_duha) + " ―> " + kal.waktuDuha);
            b3.setText(getResources().getString(R.string.s_lohor) + " ―> " + kal.waktuSolat[2]);
            b4.setText(getResources().getString(R.string.s_ashar) + " ―> " + kal.waktuSolat[3]);
            b5.setText(getResources().getString(R.string.s_maghrib) + " ―> " + kal.waktuSolat[5]);
            b6.setText(getResources().getString(R.string.s_isya) + " ―> " + kal.waktuSolat[6]);
        }

        final ImageView tombolTutup = (ImageView) findViewById(R.id.xclose);
        tombolTutup.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                finish();
            }
        });

        NotificationManager nMgr = (NotificationManager) c1.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, the info notices included.
        nMgr.cancelAll();
        tanggal_masehi.setSelected(true);    // biar marquee asli

        cancelWidget();
    }

    @Override
    public void finish() {
        // Stops location tracking before closing. From API 21, finishAndRemoveTask also drops the
        // task from the recents list.
        if (mLokasi != null) mLokasi.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) super.finishAndRemoveTask();
        else super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The widget is refreshed and the screen closed on every pause, so coming back to it runs
        // a fresh onCreate.
        updateWidget();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each stop call is guarded only against a null mLokasi, so stop can run more than once
        // for one activity, through finish, onStop and onDestroy.
        if (mLokasi != null) mLokasi.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLokasi != null) mLokasi.stop();
    }

    // --------------------------------------
    private void getLocation(Context c) {
        // get saved location or last track location as backup
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Priority is the saved location pair, then the network pair, then the values held by
        // MyApplication. A pair counts as present only when latitude plus longitude is non-zero.
        String s1 = c.getResources().getString(R.string.key_loclat);
        float dLat = prefs.getFloat(s1, 0.0f);
        String s2 = c.getResources().getString(R.string.key_loclon);
        float dLng = prefs.getFloat(s2, 0.0f);
        if ((dLat+dLng) != 0f) {   // ini preferensi lokasi
            thisLat = dLat;
            thisLng = dLng;
            return;
        }
        String s3 = c.getResources().getString(R.string.key_netlat);
        dLat = prefs.getFloat(s3, 0.0f);
        String s4 = c.getResources().getString(R.string.key_netlon);
        dLng = prefs.getFloat(s4, 0.0f);
        if ((dLat+dLng) != 0f) {   // ini lokasi dari network
            thisLat = dLat;
            thisLng = dLng;
            return;
        }
        // Last fallback. If these values are zero or the defaults, onCreate reports the location
        // as unknown.
        thisLat = ((MyApplication) getApplication()).getLat();
        thisLng = ((MyApplication) getApplication()).getLng();
    }

    private void updateWidget() {
        DuoWidgets duo = new DuoWidgets(this);
        duo.update();
    }

    private void cancelWidget() {
        DuoWidgets duo = new DuoWidgets(this);
        duo.cancel();
    }



} // end of class
