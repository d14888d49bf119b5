/*
 * All drawing goes through tampilkan, which runs on create, on a new intent, after a successful
 * tuning result and on each location report. It fixes the held date, reloads the location from
 * preferences, builds a fresh Kalender and refills the text views. The tuning button reuses that
 * Kalender to send the base prayer times.
 */
package com.alrevan.tanggalan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Day page and launcher: the date MyApplication holds (today at first) with its day name, pasaran,
 * Hijri date, prayer times and moon at the stored location. Started with the extra "lunarPhase"
 * (1 to 8) it shows the date of that moon phase. It leads to the month pages, the compass and the
 * prayer time tuning.
 */
public class Main2Activity extends AppCompatActivity implements View.OnClickListener {

    private static final int REQUEST_CUNING = 2828;
    /**
     * Static, so each onCreate replaces the tracker held here, and onDestroy stops whichever one
     * was stored last.
     */
    private static Lokasi mLokasi;
    /**
     * Set by every tampilkan, and onCreate draws before any click can happen, so the tuning button
     * finds it filled.
     */
    private Kalender kal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        findViewById(R.id.bulanan).setOnClickListener(this);
        findViewById(R.id.kompas).setOnClickListener(this);
        findViewById(R.id.cuning).setOnClickListener(this);
        // The page is drawn from the stored location first; the tracker started next redraws later
        // through locationHasChanged.
        tampilkan();
        mLokasi = new Lokasi(this);
        mLokasi.trackLocation();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the first intent and a new lunarPhase
        // extra would be ignored.
        setIntent(intent);
        tampilkan();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bulanan) {
            startActivity(new Intent(this, MainActivity.class));
        } else if (v.getId() == R.id.kompas) {
            startActivity(new Intent(this, CompassActivity.class));
        } else if (v.getId() == R.id.cuning) {
            // Only the five lines labelled with the prayer strings are sent, indices 0, 2, 3, 5
            // and 6, each keyed by its display name.
            Intent intent = new Intent(this, CuningActivity.class);
            // the base times, without the saved shifts that Kalender added
            intent.putExtra(getString(R.string.s_subuh), Kalender.addMinutes(kal.waktuSolat[0], -Kalender.m_nShiftSubuh));
            intent.putExtra(getString(R.string.s_lohor), Kalender.addMinutes(kal.waktuSolat[2], -Kalender.m_nShiftLohor));
            intent.putExtra(getString(R.string.s_ashar), Kalender.addMinutes(kal.waktuSolat[3], -Kalender.m_nShiftAshar));
            intent.putExtra(getString(R.string.s_maghrib), Kalender.addMinutes(kal.waktuSolat[5], -Kalender.m_nShiftMaghrib));
            intent.putExtra(getString(R.string.s_isya), Kalender.addMinutes(kal.waktuSolat[6], -Kalender.m_nShiftIsya));
            startActivityForResult(intent, REQUEST_CUNING);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled tuning leaves the page as it is.
        if (requestCode == REQUEST_CUNING && resultCode == RESULT_OK) tampilkan();
    }

    /**
     * May be called on another thread. The arguments are not read, because tampilkan reloads the
     * location from preferences.
     */
    public void locationHasChanged(Context context, float latitude, float longitude, String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tampilkan();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLokasi != null) mLokasi.stop();
    }

    private void tampilkan() {
        MyApplication app = (MyApplication) getApplication();
        Calendar cal = Calendar.getInstance();
        // A negative month means no day is held yet: today is stored, and later draws show that
        // same day.
        if (app.getBulan() < 0) {
            app.setTanggal(cal.get(Calendar.DAY_OF_MONTH));
            app.setBulan(cal.get(Calendar.MONTH) + 1);
            app.setTahun(cal.get(Calendar.YEAR));
        } else {
            // The held month is 1-based and Calendar's is 0-based; the time of day stays the
            // current one.
            cal.set(app.getTahun(), app.getBulan() - 1, app.getTanggal());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored preferences take priority, MyApplication's values serve only as defaults, and the
        // result is written back to MyApplication.
        float lat = prefs.getFloat(getString(R.string.key_loclat), app.getLat());
        float lng = prefs.getFloat(getString(R.string.key_loclon), app.getLng());
        app.setLokasi(lat, lng, prefs.getString(getString(R.string.key_locname), app.getNamaLokasi()));

        // Built anew on each draw, so shifts saved since the last draw take effect.
        kal = new Kalender(this);
        String fase = "";
        int lunarPhase = getIntent().getIntExtra("lunarPhase", 0);
        // getMoonPhase gives a GMT yyyy-MM-dd HH:mm:ss text. Parsing it moves cal to that moment,
        // so the page shows the phase's day, and its hour and minute in the device zone. If
        // parsing fails, fase keeps the raw text and cal keeps the held day.
        if (lunarPhase > 0) {
            fase = kal.getMoonPhase(Calendar.getInstance(), lat, lng, lunarPhase);
            SimpleDateFormat ut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            ut.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                cal.setTime(ut.parse(fase));
                fase = String.format(Locale.US, "Fase %d: %tH:%tM", lunarPhase, cal, cal);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Read after the phase step, which may have moved cal.
        int tahun = cal.get(Calendar.YEAR), bulan = cal.get(Calendar.MONTH) + 1, tanggal = cal.get(Calendar.DAY_OF_MONTH);
        // One Julian day number drives both the seven-day and the five-day cycle, so the next day
        // moves each name on by one.
        int jd = kal.julianDay(tahun, bulan, tanggal);
        kal.mCalendar = cal;
        // Fills hDate, hMonth and hYear; hMonth is 1-based, since the HIJRIAH lookup below
        // subtracts 1.
        kal.masehiToHijriah(tahun, bulan, tanggal);
        // Fills the prayer times and the moon figures read below; illuMination is a fraction, so
        // 0.42 shows as 42%.
        kal.lunarCalc(cal, lat, lng);

        ((TextView) findViewById(R.id.hari)).setText(Constants.HARI[jd % 7] + " " + Constants.PASARAN[jd % 5]);
        ((TextView) findViewById(R.id.masehi)).setText(tanggal + " " + Constants.BULAN[bulan - 1] + " " + tahun);
        ((TextView) findViewById(R.id.hijriah)).setText(kal.hDate + " " + Constants.HIJRIAH[kal.hMonth - 1] + " " + kal.hYear + "H");
        ((TextView) findViewById(R.id.waktu)).setText(getString(R.string.s_subuh) + " " + kal.waktuSolat[0]
                + "\n" + kal.namaSolat[1] + " " + kal.waktuSolat[1]
                + "\n" + getString(R.string.s_lohor) + " " + kal.waktuSolat[2]
                + "\n" + getString(R.string.s_ashar) + " " + kal.waktuSolat[3]
                + "\n" + getString(R.string.s_maghrib) + " " + kal.waktuSolat[5]
                + "\n" + getString(R.string.s_isya) + " " + kal.waktuSolat[6]);
        ((TextView) findViewById(R.id.rembulan)).setText(fase + "\n" + String.format(Locale.US, "%.0f%%", kal.illuMination * 100)
                + kal.smAge + "\n" + kal.smAzimuth + "\n" + kal.smAltitude);
        ((TextView) findViewById(R.id.lokasi)).setText(app.getNamaLokasi());
    }
}
