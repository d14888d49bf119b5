/*
 * Shows a compass-driven pointer toward fixed target coordinates, along with the distance to them
 * and a footer giving the time in a fixed GMT+3 zone plus a fetched temperature. onCreate checks
 * for a compass sensor and stored coordinates. When both are present it sets the target, fills the
 * texts, starts a background weather fetch whose result returns through the main-thread handler,
 * and builds a time-tick receiver that refreshes the footer. The compass starts in onResume and is
 * stopped in onPause, onStop and onDestroy, while the receiver is registered only between onStart
 * and onStop.
 */
package com.alrevan.tanggalan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CompassActivity extends AppCompatActivity {
    private Compass compass;
    TextView header, counter, footer;
    Handler handler;
    private static Lokasi mLokasi;

    private static final double KAKBAH_LAT = 21.4224779;
    private static final double KAKBAH_LNG = 39.8262775;

    /**
     * Temperature from the weather response. The starting value of 999 means none has arrived yet,
     * and any value of 199.9 or more makes the footer show a placeholder instead.
     */
    private float m_locTemp = 999;


    /**
     * Static, so it is shared by every instance of the activity. It stays null when onCreate takes
     * the error branch, which makes onStart and onStop skip it.
     */
    private static BroadcastReceiver tickReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compass);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg5));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.kiriputih);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        header = (TextView) findViewById(R.id.header);
        counter = (TextView) findViewById(R.id.counter);
        footer = (TextView) findViewById(R.id.footer);
        //typefaces
        Typeface face;
        face = Typeface.createFromAsset(getAssets(), "fonts/Inconsolata.ttf");
        counter.setTypeface(face);
        footer.setTypeface(face);

        compass = new Compass(this);

        float lat = ((MyApplication)getApplication()).getLat();
        float lon = ((MyApplication)getApplication()).getLng() ;



        //untuk jarak sampai
        mLokasi = new Lokasi(this);
        String msg= this.getResources().getString(R.string.galat);
        boolean isCompass = compass.isPresent();
        // The compass object gets both image views here, before onResume calls start on it.
        compass.compassView = (ImageView) findViewById( R.id.kompas);
        compass.arrowView =  (ImageView) findViewById( R.id.arrrowhand);

        // Created on the main thread before updateWeatherData runs, so the fetch thread can post
        // its result back to this thread.
        handler = new Handler();

        // A latitude plus longitude sum of exactly zero is treated as no stored location. Both a
        // sensor and a location are needed to enter the working branch.
        if (isCompass && lat + lon != 0f) {
            compass.mylatitude = lat;
            compass.mylongitude = lon;
            tampilin();
            counting();
            updateWeatherData(""+KAKBAH_LAT, ""+KAKBAH_LNG); //update temperature
            tickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                        updateKabah();
                    }
                }

            };
        }
        else {
            counter.setText(getResources().getString(R.string.galatcap));
            if (lat + lon == 0f) {
                compass.arrowView.setVisibility(View.GONE);
                msg = getResources().getString(R.string.gadalokasi);
            }
            // This check comes last, so the missing-sensor message replaces the missing-location
            // message when both apply.
            if (!isCompass) msg = getResources().getString(R.string.gadakompas);
            footer.setText(msg);
        }
    }

    private void tampilin() {
        header.setText(getResources().getString(R.string.judulkompas1));
        footer.setText(getResources().getString(R.string.jarakjudul1));
    }

    private   void updateKabah() {
        //tampil hari, tanggal, jam Mekkah dan suhu
        String jam, hari;
        Calendar cal  = Calendar.getInstance(TimeZone.getTimeZone("GMT+3"));// mencatat jam waktu sekarang
        int hariKe = cal.get(Calendar.DAY_OF_WEEK); // mencatat hari
        int bl = cal.get(Calendar.MONTH);       // mencatat bulan

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Each of these values maps to a label,
        // and any other value gives an empty string.
        hari = ( 2 == hariKe) ? "SENIN" : ( 3 == hariKe) ? "SELASA" : ( 4 == hariKe) ? "RABU" :
                ( 5 == hariKe) ? "KAMIS" : ( 6 == hariKe) ? "JUMAT" : ( 7 == hariKe) ? "SABTU" :
                        ( 1 == hariKe) ? "MINGGU" : "";

        // MONTH is zero-based, hence bl + 1, and the year is reduced mod 100 and zero-padded. For
        // example, day 5, month index 2, a year ending in 09 and 14:07 give "5/3'09 14:07" after
        // the day label.
        jam = String.format("%s %d/%d'%02d %d:%02d", hari,
                cal.get(Calendar.DAY_OF_MONTH), bl + 1, cal.get(Calendar.YEAR) % 100,
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        // Rounds up, so 31.2 becomes " 32°C". The 999 sentinel fails the test and shows " ···°C".
        String temperatur = (m_locTemp < 199.9) ?  String.format(" %d°C", (int)Math.ceil(m_locTemp)) : " ···°C";
        footer.setText( getResources().getString(R.string.jarakjudul1) + " " + jam + temperatur);
    }

    private   void counting() {
        // The target is set before updateKabah and getDistance so the distance is measured to it.
        compass.latWhereToPoint = KAKBAH_LAT; //21.4224779,39.8262775
        compass.lngWhereToPoint = KAKBAH_LNG;
        updateKabah();

        String jarak = "";
        double mJarak=0;
        if (mLokasi != null && mLokasi.isAvailable()) {
            mJarak = mLokasi.getDistance(compass.latWhereToPoint, compass.lngWhereToPoint);
            // The distance is treated as kilometres and formatted with German grouping. For
            // example, 4321.6 rounds to "4.322 km", and 0.75 becomes "750 meter". With no
            // location, the counter is set to an empty string.
            jarak = (mJarak >= 1) ?
                    String.format(Locale.GERMANY,"%,d km", (int) (mJarak + 0.5)) :
                    String.format(Locale.GERMANY, "%,d meter", (int) (mJarak *1000));
        }
        counter.setText(jarak);
    }

    protected void onStart() {
        super.onStart();
        // Registered on every start, since onStop unregisters it.
        if (tickReceiver != null) {
            registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    protected void onResume() {
        super.onResume();
        // Paired with the stop in onPause. The other stop calls in onBackPressed, onStop and
        // onDestroy are guarded against a null compass.
        compass.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (compass != null) compass.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (compass != null) compass.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The receiver is kept for the next onStart; onDestroy, which always follows onStop,
        // only drops it.
        if (tickReceiver != null) {
            unregisterReceiver(tickReceiver);
        }
       if (compass != null) compass.stop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        tickReceiver = null;
        if (compass != null) compass.stop();
    }

    /**
     * Reads main.temp from the response, stores it and redraws the footer. If any step throws, the
     * error is printed and m_locTemp keeps its earlier value.
     */
    private void renderWeather(JSONObject json) {
        try {
            JSONObject details = json.getJSONObject("main");
            if (details != null) {
                m_locTemp = (float) details.getDouble("temp");
                updateKabah();
            }
        } catch (Exception e) {
            System.out.println("Error render weather " + e.toString());
        }
    }



    //update weather data in a background thread
    private void updateWeatherData(final String lat, final String lon) {
        // Returns without fetching when the application reports no connection, leaving the
        // temperature placeholder in place.
        if (! ((MyApplication)getApplication()).isConnectable()) return;
        new Thread() {
            public void run() {
                final JSONObject json = FetchWeather.getJSON(CompassActivity.this.getApplicationContext(), lat, lon);
                // A null result never reaches renderWeather, so m_locTemp stays unchanged and the
                // footer keeps its placeholder.
                if (json == null) {
                    handler.post(new Runnable() {
                        public void run() {
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        public void run() {
                            renderWeather(json);
                        }
                    });
                }
            }
        }.start();
    }


}
