/*
 * Shows a small window with one time of day, its label, an Indonesian phrase for time until or
 * since it, and the place name, then closes on almost any interaction. getLocation fills the
 * static coordinates, the name and the azan flag from default preferences or MyApplication.
 * konfigur must run after it because it reads those fields, and it returns early while both
 * coordinates sum to zero. When the key_aktif_solat preference is false, konfigur shows the nearer
 * of the two times at index 1 and 4 of Kalender.waktuSolat; otherwise it shows Kalender's previous
 * or next prayer. A Lokasi tracker runs while the window is open and is stopped by whichever of
 * finish, onStop or onDestroy comes first.
 */
package com.alrevan.tanggalan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Every click or release on the wired views ends in finish, and onPause finishes too, so an
 * instance lives only while it stays in the foreground.
 */
public class FlashActivity extends AppCompatActivity implements View.OnClickListener,View.OnTouchListener {

    Context mContext = null;
    /**
     * Static, so it is shared by all instances; each stop site sets it to null so later stop sites
     * skip it.
     */
    private static  Lokasi mLokasi;

    /**
     * Written only by getLocation; konfigur treats a latitude plus longitude of zero as having no
     * position.
     */
    private static float thisLat = 0;
    private static float thisLng = 0;
    /**
     * Replaced by getLocation in onCreate before any click can read it; onClick uses its text
     * before the first comma as a map query.
     */
    String m_namaLokasi = "Penindaian lokasi belum diijinkan";
    /**
     * Read from preferences in getLocation; while set, konfigur shows the show_sedangAzan text
     * during the first five minutes after the previous prayer.
     */
    private static boolean isSedangAzan = false;


    /**
     * Only results carrying this code make onRequestPermissionsResult reread the position and
     * redraw.
     */
    private static final int REQUEST_CODE_PERMISSION = 25;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash);

        mContext = this;

        Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/Inconsolata.ttf");

        TextView jam = (TextView)findViewById(R.id.jam);
        jam.setTypeface(myFont);

        ImageView ikon = (ImageView) findViewById(R.id.ikon);

        ikon.setOnTouchListener(this);
        ikon.setOnClickListener(this);

        ((TextView)findViewById(R.id.wilayah)).setOnClickListener(this);
        ((TextView)findViewById(R.id.durasi)).setOnClickListener(this);
        ((TextView)findViewById(R.id.jam)).setOnClickListener(this);

        ((TextView)findViewById(R.id.ls0)).setOnClickListener(this);
        ((TextView)findViewById(R.id.ls)).setOnClickListener(this);
        // A touch outside the window's bounds also finishes the activity.
        setFinishOnTouchOutside(true);
        // Must come before konfigur, which reads the coordinates, name and azan flag set here.
        getLocation(mContext);
        konfigur();

        // Started after the first draw; its stop is repeated in finish, onStop and onDestroy, and
        // nulling the field makes it happen once.
        mLokasi = new Lokasi(mContext);
        mLokasi.trackLocation();

        ImageView tombolTutup = (ImageView)findViewById(R.id.yclose);

        tombolTutup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // DuoWidgets.cancel runs on every creation, and onPause calls DuoWidgets.update when the
        // window leaves.
        cancelWidget();
    }

    /**
     * Rereads the position from preferences through getLocation instead of using the arguments.
     * The labels are redrawn on the UI thread because this may be called from another thread.
     */
    public void locationHasChanged(final float latitude, final float longitude) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.wilayah)).setText("-----");
                getLocation(mContext);
                konfigur();
            }
        });
    }



    /**
     * Stops the tracker before closing; on API 21 and above finishAndRemoveTask also drops the
     * task from the recent-apps list, while older versions use a plain finish.
     */
    @Override
    public void finish() {
        if(mLokasi!=null){
            mLokasi.stop();
            mLokasi=null;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
            super.finishAndRemoveTask();
        }else{
            super.finish();
        }

    }

    @Override

    public boolean onTouch(View v, MotionEvent event) {
        // Only the release is handled; down and move return false. On release over the icon the
        // main screen opens first, then the window closes. Returning true consumes the release, so
        // the view's own click handling does not run for it even though the icon also has this
        // click listener.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if(v.getId() == R.id.ikon){
                if(mContext!=null){
                    bukaTanggalan(mContext);
                }
            }

            finish();

            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {

        // Only the place label opens a map; every other click target just closes the window. For
        // example, "Masjid Istiqlal, Jakarta" is searched by name at the coordinates, while
        // "Bandung, Jawa Barat" becomes the query "Mosque near Bandung". Locale.US keeps a dot as
        // the decimal separator in the %f values.
        if(v.getId() ==R.id.wilayah){
            String lokasi = m_namaLokasi.split(",")[0];
            String uri;

            if(lokasi.contains("Masjid Istiqlal")){
                uri = String.format(Locale.US, "geo:%f,%f?q=%s", thisLat,thisLng,lokasi);
            }else{
                uri = String.format( Locale.US, "geo:%f,%f?q=Mosque near %s", thisLat,thisLng,lokasi);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        }

       finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The widget update runs before finish, so it happens on every exit from the foreground,
        // including when a click opens the map or the main screen.
        updateWidget();
        finish();

    }
    @Override
    protected void onStop() {
        super.onStop();

        if(mLokasi!=null){
            mLokasi.stop();
            mLokasi=null;
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mLokasi!=null){
            mLokasi.stop();
            mLokasi=null;
        }
    }

    private void konfigur(){
        // Leaves the labels as laid out when there is no usable position, such as 0 and 0.
        if((thisLat+thisLng)==0){
            return;
        }

        String namaLokasi =m_namaLokasi;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String key_aktifSolat = mContext.getResources().getString(R.string.key_aktif_solat);
        // Defaults to true, so prayer times are shown unless this preference was turned off.
        boolean aktifSolat = pref.getBoolean(key_aktifSolat,true);

        Kalender kalender = new Kalender(mContext);
        // The branches below read waktuSolat, iMostSolat, iNextSolat, the prev/next name and time
        // fields, and lDuration, all filled by this call for the stored coordinates.
        kalender.lunarCalc( kalender.mCalendar,thisLat, thisLng );

        if(!aktifSolat){
            String sTerbit = kalender.waktuSolat[1];
            String sTerbenam = kalender.waktuSolat[4];
            String[] split1 = sTerbit.split(":");
            String[] split2 = sTerbenam.split(":");
            // Each time is expected as "HH:mm"; trim tolerates spaces around either part.
            int jamTerbit = Integer.parseInt(split1[0].trim());
            int mnTerbit = Integer.parseInt(split1[1].trim());
            int jamTerbenam = Integer.parseInt(split2[0].trim());
            int mnTerbenam = Integer.parseInt(split2[1].trim());

            Calendar instance = Calendar.getInstance();
            long current = instance.getTimeInMillis();

            // Only hour and minute change, so both times fall on today's date.
            instance.set(Calendar.HOUR_OF_DAY,jamTerbit);
            instance.set(Calendar.MINUTE,mnTerbit);
            Calendar instance2 = Calendar.getInstance();
            instance2.set(Calendar.HOUR_OF_DAY,jamTerbenam);
            instance2.set(Calendar.MINUTE,mnTerbenam);
            long time1 = instance.getTimeInMillis();
            long time2 = instance2.getTimeInMillis();

            // The midpoint picks the nearer time. Example: 05:40 and 17:50 give a midpoint of
            // 11:45. At 14:00 the later time is chosen with a gap of 3 h 50 min, shown as "3 jam
            // 50 menit yang akan datang". At 19:00 it reads "1 jam 10 menit yang lalu".
            long ditengah = time1+(time2-time1)/2;

            long diff = 0;
            String namaSolat = "Terbit";
            String sWaktuSolat = "";
            String show2;
            if(current>ditengah ){
                sWaktuSolat = String.format("%02d:%02d", jamTerbenam, mnTerbenam);
                namaSolat="Terbenam";
                if (current < time2) {
                    diff = time2 - current;
                    show2 = "yang akan datang";
                } else {
                    diff =current-time2;
                    show2="yang lalu";
                }
            }else{
                sWaktuSolat = String.format("%02d:%02d", jamTerbit, mnTerbit);
                if (current < time1) {
                    diff = time1 - current;
                    show2 = "yang akan datang";
                } else {
                    diff =current-time1;
                    show2="yang lalu";
                }
            }

            // Hours wrap at 24. Gaps under a minute show seconds only above ten, so 45 s gives "45
            // detik …" and 8 s gives "Beberapa saat …".
            long secs = diff/1000;
            long hours = (secs / 3600)%24;
            long minutes = (secs / 60)%60;
            long second = (secs %60);
            String show="";

            if (hours > 0) {
                show = String.format("%d jam %d menit %s", hours, minutes,show2);
            } else {
                if (minutes > 0) {
                    show = String.format("%d menit %s", minutes,show2);
                } else if(second>10) {
                    show = String.format("%d detik %s", second,show2);
                }else{
                    show = String.format("Beberapa saat %s", show2);
                }
            }

            Log.d("FLASH","Milis="+diff+"-ms = Hour="+hours+" minute="+minutes+" second="+second);


            ((TextView)findViewById(R.id.ls0)).setText(namaSolat);
            ((TextView)findViewById(R.id.jam)).setText(sWaktuSolat);
            ((TextView)findViewById(R.id.durasi)).setText(show);
            ((TextView)findViewById(R.id.wilayah)).setText(namaLokasi);

            return;
        }

        boolean isHariJumat = kalender.isHariJumat(kalender.mCalendar);

        String sWaktuSolat;
        String namaSolat;
        int durasiPrev=0;
        // When the most recent index equals the next index, the upcoming prayer is shown and
        // durasiPrev is 1, counting down. Otherwise the previous prayer is shown and durasiPrev is
        // 0, counting time since.
        if(kalender.iMostSolat==kalender.iNextSolat){
            durasiPrev=1;
            sWaktuSolat = kalender.tNextSolat;
            namaSolat = kalender.sNextSolat;
        }else{
            durasiPrev=0;
            sWaktuSolat = kalender.tPrevSolat;
            namaSolat = kalender.sPrevSolat;
        }

        // On a Friday, the prayer at index 2 is labelled Jumatan instead of Kalender's name.
        if(isHariJumat && kalender.iMostSolat == 2){
            namaSolat = "Jumatan";
        }

        // lDuration is in milliseconds. For example, 5,400,000 ms is 90 minutes, giving hours 1
        // and minutes 30, shown as "1 jam 30 menit yang lalu" or "… yang akan datang".
        long selisih = kalender.lDuration / 1000;
        long minutes = selisih / 60;
        long hours = (minutes / 60)%24;
        minutes = (minutes % 60);

        long days = hours/24;
        String durasi = "";

        if(days >0){
            days=0;
        }

        if (days> 0){
            durasi = "Telah terjadi galat";
        }else{
            // Under an hour, fewer than 3 minutes reads as now or "Sesaat lagi". At 3 or 4 minutes
            // after the previous prayer, the azan text still shows while the flag is set.
            // Otherwise whole minutes are printed, e.g. "20 menit yang lalu".
            if (hours == 0){
                if(minutes<3){
                    if(durasiPrev==0){
                        if(isSedangAzan) {
                            durasi = mContext.getResources().getString(R.string.show_sedangAzan);
                        }else {
                            durasi = "Sekarang";
                        }
                    }else{
                        durasi = "Sesaat lagi";
                    }
                }else if(minutes<5 && durasiPrev==0 && isSedangAzan){
                    durasi = mContext.getResources().getString(R.string.show_sedangAzan);
                }else{

                    if (durasiPrev==0){
                        durasi = minutes+" menit yang lalu";
                    }else{
                        durasi =minutes+" menit yang akan datang";
                    }
                }
            }else{
                // With an hour or more, zero minutes are left out, e.g. "2 jam yang akan datang".
                durasi = hours+" jam";
                if (minutes>0){
                    durasi += " "+minutes+" menit";
                }

                if (durasiPrev==0){
                    durasi += " yang lalu";
                }else{
                    durasi += " yang akan datang";
                }
            }
        }

        ((TextView)findViewById(R.id.ls0)).setText(namaSolat);
        ((TextView)findViewById(R.id.jam)).setText(sWaktuSolat);
        ((TextView)findViewById(R.id.durasi)).setText(durasi);
        ((TextView)findViewById(R.id.wilayah)).setText(namaLokasi);
    }

    /**
     * Coordinates come from the stored location pair first, then the network pair, then
     * MyApplication; a pair counts as missing when its values sum to zero. An empty name falls
     * back to MyApplication, and the chosen values are pushed back through setLokasi.
     */
    private void getLocation(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        float lat = pref.getFloat(context.getResources().getString(R.string.key_loclat),0);
        float lng = pref.getFloat(context.getResources().getString(R.string.key_loclon),0);

        float nlat = pref.getFloat(context.getResources().getString(R.string.key_netlat),0);
        float nlng = pref.getFloat(context.getResources().getString(R.string.key_netlon),0);

        m_namaLokasi = pref.getString(context.getResources().getString(R.string.key_locname),"");


        if(lat+lng != 0){
            thisLat = lat;
            thisLng = lng;
        }else if((nlat+nlng) != 0){
            thisLat = nlat;
            thisLng = nlng;
        }else{
            thisLat = ((MyApplication)getApplication()).getLat();
            thisLng = ((MyApplication)getApplication()).getLng();

        }

        if(m_namaLokasi.length()==0){
            m_namaLokasi = ((MyApplication)getApplication()).getNamaLokasi();
        }

        ((MyApplication)getApplication()).setLokasi(thisLat,thisLng,m_namaLokasi);
        isSedangAzan = pref.getBoolean(context.getResources().getString(R.string.key_azanBerkumandang),false);

    }
    /**
     * Targets Main2Activity in this package by explicit component. CLEAR_TOP with SINGLE_TOP
     * brings an existing instance to the top of its task and hands it the intent, instead of
     * stacking a new one.
     */
    private void bukaTanggalan(Context context){

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        final ComponentName cn = new ComponentName(context.getPackageName(), context.getPackageName()+".Main2Activity");
        intent.setComponent(cn);
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked. The application context reads the same default
        // preferences as the activity.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocation(getApplicationContext());
                konfigur();
            }
        }
    }

    /**
     * Called from onPause just before finish.
     */
    private void updateWidget() {
        DuoWidgets dw = new DuoWidgets(FlashActivity.this);
        dw.update();
    }

    private void cancelWidget() {
        DuoWidgets dw = new DuoWidgets(FlashActivity.this);
        dw.cancel();
    }


}
