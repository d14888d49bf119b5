/*
 * Hosts a swipeable set of fourteen pages, one fragment per item of getSampleContent, with pages 1
 * to 12 standing for months and pages 0 and 13 at the two ends. The selected day and month live in
 * static fields and are mirrored through MyApplication's getters and setters, so other screens and
 * later resumes see the same values. Photos opened or shared from other apps are turned into a
 * local file path and sent to PreviewActivity with request 8084; that result is stored in the
 * default SharedPreferences under a year-and-month key, and the pager is rebuilt so the page picks
 * it up. onCreate must run before anything else here, because it sets calendarPage, MyClass and
 * the today fields that the other methods read. Two worker threads fetch a version line and a list
 * of data lines over HTTP and copy them into preferences.
 */
package com.alrevan.tanggalan;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrevan.tanggalan.content.ContentItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Only one instance is expected at a time: most state is static and is shared with whatever
 * instance ran onCreate last.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Holds one of the CONFIRM_ values. onCreate loads it from CONFIRM_PREF, the DND dialog
     * buttons change and save it, and onDestroy removes the saved copy, so a "don't ask again"
     * choice lasts only until the activity is destroyed.
     */
    static int konfirmasi;
    private final static int CONFIRM_ASKME = 0;
    private final static int CONFIRM_IGNORE = 1;
    private final static int CONFIRM_DOIT = 2;
    public final static String CONFIRM_PREF = "MyDNDConfirmation";
    /**
     * Request codes for startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult dispatch on these values.
     */
    private final static int REQUEST_DND_POLICY = 181;
    private final static int REQUEST_CODE_PREFERENCE = 234;
    private final static int REQUEST_CODE_PERMISSION = 3;
    /**
     * goTanggalan sets this to true so that onPause keeps the month it just stored instead of
     * replacing it with the pager position; onResume clears it again.
     */
    private static boolean b_DirectNoPause;
    /**
     * Today's day, 1-based month and year, taken from Calendar in onCreate; todayMonth stays -1
     * until then.
     */
    private static int todayDate = 0;
    private static int todayMonth = -1;
    private static int todayYear = 0;
    /**
     * Date of the photo shown in the info panel; zero means no date is known. bacaData fills it,
     * and onResume and gantiHalaman reset it, so the date link only jumps while the panel's data
     * is current.
     */
    private static int exifDate = 0;
    private static int exifMonth = 0;
    private static int exifYear = 0;
    private ViewPager calendarPage;
    private static final int REQUEST_EXTERNAL_STORAGE = 21;
    /**
     * Requested together by askForMedia; a grant of the first entry triggers setupFolders.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Prefix letter for the yearly keys and file names: together with a four-digit year it gives a
     * five-character prefix, and a two-digit month completes keys such as "K<year>03".
     */
    private static String m_annualLetter = "K";
    /**
     * First non-blank line of the version fetch. Once it is non-null, readLatestVersion returns at
     * once for the rest of the process.
     */
    private static String m_latestInfo;
    /**
     * Lines from the data fetch. It is null when nothing has been fetched yet or the last fetch
     * produced no lines.
     */
    private static ArrayList<String> m_listData;
    /**
     * Location tracker created on demand by updateLokasi. Every place that stops it drops the
     * reference only when stop() returns true.
     */
    private static Lokasi mLokasi;
    /**
     * Static reference to the instance that ran onCreate most recently.
     */
    public static MainActivity MyClass;
    /**
     * Selected day of the month. It is shown in the lovelyDate view and handed to each page
     * fragment when the fragment is built.
     */
    public static int thisDate;
    /**
     * Absolute path of the calendar folder. It stays empty until setupFolders finds or creates
     * that folder, and each new page fragment receives it.
     */
    private static String m_folderKalender = "";
    /**
     * Selected month as a pager index from 1 to 12, or -1 before MyApplication has given a month.
     */
    private static int thisMonth = -1;

    /**
     * Built during construction, before onCreate, so the year used in the page file names is the
     * year at the moment the activity object was created.
     */
    private final ArrayList<ContentItem> mItems = getSampleContent();
    /**
     * Checkbox inside the askYou2 dialog; both dialog buttons read it to decide whether the choice
     * is remembered.
     */
    public CheckBox dontShowAgain;
    String mPermission = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Sets up the action bar and the pager, settles the selected date and the location, asks for
     * location permission, prepares folders, schedules the network fetches and wires the photo
     * info panel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //noinspection deprecation
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg5));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher36);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The adapter is attached after the page listener, so the first page selection also
        // updates the icon and the date view.
        PagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        calendarPage = (ViewPager) findViewById(R.id.pager);
        calendarPage.addOnPageChangeListener(mOnPageChangeListener);
        calendarPage.setAdapter(pagerAdapter);

        MyClass = this;
        // MyApplication's month is negative when nothing has been chosen yet in this process; the
        // block below then falls back to today.
        thisMonth = ((MyApplication) getApplication()).getBulan();
        thisDate = ((MyApplication) getApplication()).getTanggal();
        Calendar calendar = Calendar.getInstance();
        todayDate = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so adding 1 makes January 1 and lines months up with pager
        // pages 1 to 12.
        todayMonth = 1 + calendar.get(Calendar.MONTH);
        // The annual prefix is built from the letter and this year, e.g. "K" followed by four
        // digits, and every month key and file name here starts with it.
        todayYear = calendar.get(Calendar.YEAR);

        ((MyApplication) getApplication()).setAnnualPrefix(m_annualLetter + todayYear);

        if (thisMonth < 0) {
            thisDate = todayDate;
            thisMonth = todayMonth;
            ((MyApplication) getApplication()).setBulan(thisMonth);
            ((MyApplication) getApplication()).setTanggal(thisDate);
            ((MyApplication) getApplication()).setTahun(calendar.get(Calendar.YEAR));
        }

        TextView lovelyDate = (TextView) findViewById(R.id.lovelyDate);
        lovelyDate.setText("" + thisDate);

        // MyApplication's current location values are kept in case preferences hold no usable
        // position; they are then written back below.
        float cur_lon = ((MyApplication) getApplication()).getLng();
        float cur_lat = ((MyApplication) getApplication()).getLat();
        String cur_nama = ((MyApplication) getApplication()).getNamaLokasi();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        float kini_lat = sharedPrefs.getFloat(getResources().getString(R.string.key_loclat), 0.0f);
        float kini_lon = sharedPrefs.getFloat(getResources().getString(R.string.key_loclon), 0.0f);
        float tracked_lat = sharedPrefs.getFloat(getResources().getString(R.string.key_netlat), 0.0f);
        float tracked_lon = sharedPrefs.getFloat(getResources().getString(R.string.key_netlon), 0.0f);
        String tracked_name = sharedPrefs.getString(getResources().getString(R.string.key_locname), "");
        // A coordinate of exactly 0.0f counts as not set. When the saved position is unset but a
        // tracked one exists, the tracked one is adopted, and its name comes from mLokasi only
        // while a tracker object is alive.
        if ((kini_lat == 0.0f || kini_lon == 0.0f) && (tracked_lat != 0.0f && tracked_lon != 0.0f)) {
            Lokasi.thisLat = tracked_lat;
            Lokasi.thisLng = tracked_lon;
            if (mLokasi != null)
                tracked_name = mLokasi.getWilayah();
            kini_lat = tracked_lat;
            kini_lon = tracked_lon;
        }
        // With a usable position, MyApplication is updated from it; otherwise MyApplication's own
        // values seed the three preference keys.
        if (kini_lat != 0.0f && kini_lon != 0.0f) {
            ((MyApplication) getApplication()).setLng(kini_lon);
            ((MyApplication) getApplication()).setLat(kini_lat);
            ((MyApplication) getApplication()).setNamaLokasi(tracked_name);
        } else {
            // Each apply() commits everything put on this editor so far, so after the third call
            // all three keys are saved.
            SharedPreferences.Editor shareEditor = sharedPrefs.edit();
            shareEditor.putFloat(getResources().getString(R.string.key_loclon), cur_lon).apply();
            shareEditor.putFloat(getResources().getString(R.string.key_loclat), cur_lat).apply();
            shareEditor.putString(getResources().getString(R.string.key_locname), cur_nama).apply();
        }
        // The permission request is made only when the permission is missing and the Lokasi object
        // does not report an earlier denial.
        Lokasi lokasi = new Lokasi(getApplicationContext(), true);
        if (ActivityCompat.checkSelfPermission(this, mPermission) != PackageManager.PERMISSION_GRANTED && !lokasi.isDenied())
            lokasi.askUserRequest(this);

        // Without a saved choice the user is asked again (CONFIRM_ASKME).
        konfirmasi = sharedPrefs.getInt(CONFIRM_PREF, CONFIRM_ASKME);
        long now = System.currentTimeMillis();
        ((MyApplication) getApplication()).cekInfo();
        // Time in milliseconds of the last successful version fetch, written by readLatestVersion.
        long lastInfoVersion = sharedPrefs.getLong(getString(R.string.key_lastTimeVersion), 0);
        if (((MyApplication) getApplication()).isWriteable())
            setupFolders();

        // A fetch is due when none has happened yet or at least 1000 ms have passed since the last
        // one; e.g. a fetch stored 400 ms ago skips both fetches.
        boolean ada_versi_baru = (lastInfoVersion == 0) || ((now - lastInfoVersion) >= 1000);
        if (ada_versi_baru) {
            // The handler posts on the main thread after 1 s and then starts a worker thread,
            // because Android forbids network access on the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Thread ambil_versi = new Thread(new Runnable() {
                        public void run() {
                            readLatestVersion();
                        }
                    });
                    ambil_versi.start();
                }
            }, 1000);
            // The data fetch starts a second later than the version fetch, so the two downloads
            // are staggered.
            Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Thread ambil_data = new Thread(new Runnable() {
                        public void run() {
                            readLatestData();
                        }
                    });
                    ambil_data.start();
                }
            }, 2000);
        }

        // The close icon only hides the info panel; the underlined date text also opens that date,
        // but only when bacaData found a full photo date.
        final ImageView tutup = (ImageView) findViewById(R.id.fclose);
        final TextView buka = (TextView) findViewById(R.id.ctaken);
        buka.setPaintFlags(buka.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tutup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enyahkanInfo();
            }
        });
        buka.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enyahkanInfo();
                if (exifDate > 0 && exifMonth > 0 && exifYear > 0)
                    goTanggalan(exifDate, exifMonth, exifYear);
            }
        });
    }

    /**
     * Hides the photo info panel without clearing the stored photo date.
     */
    public void enyahkanInfo() {
        View infoFoto = findViewById(R.id.infofoto);
        infoFoto.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Replacing the stored intent lets the delayed block in onResume see the action of the newest
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Removes the InfoFoto data kept for the given month; defaultkanHalaman calls this after
     * deleting that month's picture.
     */
    public void hapusData(int monthIndex) {
        new InfoFoto(this.getApplicationContext(), monthIndex).delete();
    }

    /**
     * Works as a toggle: if the panel is already showing it is hidden and nothing is loaded.
     * Otherwise the month's InfoFoto data fills every field of the panel, which is shown only at
     * the end.
     */
    public void bacaData(int monthIndex) {
        if (findViewById(R.id.infofoto).getVisibility() == View.VISIBLE) {
            findViewById(R.id.infofoto).setVisibility(View.GONE);
            return;
        }
        InfoFoto Foto = new InfoFoto(this.getApplicationContext(), monthIndex);
        // A load result of 0 or less leaves the panel hidden and the old field texts unchanged.
        if (Foto.load() <= 0) return;

        String waktu = "";
        // The datestamp is in epoch milliseconds; it also sets the exif date that the underlined
        // date text jumps to.
        if (Foto.datestamp > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Foto.datestamp);
            exifDate = cal.get(Calendar.DAY_OF_MONTH);
            exifMonth = cal.get(Calendar.MONTH) + 1;
            exifYear = cal.get(Calendar.YEAR);
            // For example day 5, month 3, year Y at 9:07 gives " 5- 3-Y  9:07", since %2d pads
            // with a space and %02d with a zero.
            waktu = String.format("%2d-%2d-%d %2d:%02d", exifDate, exifMonth, exifYear, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }
        ((TextView) findViewById(R.id.ctaken)).setText(waktu);

        String keterangan = Foto.ratio;
        // An empty or "None" unit skips the resolution text entirely; any other value must parse
        // as an integer.
        if (!Foto.res_unit.isEmpty() && !Foto.res_unit.equals("None")) {
            int satuan = Integer.parseInt(Foto.res_unit);
            String besaran = Foto.resUnit(satuan);
            // Resolutions come as "numerator/denominator", e.g. "72/1" gives 72.0; a value without
            // exactly two parts stays 0.0.
            String[] res_xy = Foto.res_x.split("/");
            float res = 0.0f;
            if (res_xy.length == 2) {
                res = Integer.parseInt(res_xy[0]) / (float) Integer.parseInt(res_xy[1]);
            }
            String ukuran;
            float res_y = 0.0f;
            res_xy = Foto.res_y.split("/");
            if (res_xy.length == 2) {
                res_y = Integer.parseInt(res_xy[0]) / (float) Integer.parseInt(res_xy[1]);
            }
            // Equal x and y values give one dpi figure. Unit 3, which the EXIF standard uses for
            // centimetres, is multiplied by 2.54, so 118.11 per cm becomes 300.0 and shows as
            // "300dpi" after the +0.5 rounding. Unequal values are shown as "x by y" with the unit
            // name from resUnit.
            if (res == res_y) {
                if (satuan == 3)
                    res = res * 2.54f;
                ukuran = String.format("%ddpi", (int) (res + 0.5));
            } else
                ukuran = String.format("%.1fx%.1f%s", res, res_y, besaran);
            keterangan += " " + ukuran;
        }
        ((TextView) findViewById(R.id.cratio)).setText(keterangan);
        String camera = "";
        if (!Foto.maker.isEmpty()) {
            camera = Foto.maker;
            if (!Foto.model.isEmpty())
                camera += " " + Foto.model;
        }
        keterangan = "";
        ((TextView) findViewById(R.id.cgear)).setText(camera);
        ((TextView) findViewById(R.id.csoftware)).setText(Foto.software);
        // The ISO text may be null, empty or the literal "null"; any of these leaves the settings
        // line blank.
        if (Foto.iso != null && !Foto.iso.isEmpty() && !Foto.iso.equals("null")) {
            int iso = Integer.parseInt(Foto.iso);
            double fstop = Foto.f;
            double shutter_speed_sec = Foto.ss;
            String ts = "";
            // Exposures longer than one second print as a double, e.g. 2.0 gives "2.0s". Anything
            // else prints as a truncated reciprocal: 0.5 gives "1/2", 0.3 gives "1/3", and exactly
            // 1.0 gives "1/1".
            if (shutter_speed_sec > 1) ts += shutter_speed_sec;
            else ts += "1/" + ((int) (1 / shutter_speed_sec));
            keterangan = "ISO" + iso + " f/" + fstop + " SS=" + ts + "s";
        } else
            keterangan = "";
        ((TextView) findViewById(R.id.csettings)).setText(keterangan);
        keterangan = "";
        // The focal length appears only when positive, with the 35 mm equivalent added when that
        // is positive too, e.g. "4.2mm (26mm/35mm)".
        if (Foto.fl > 0) {
            keterangan = Foto.fl + "mm";
            if (Foto.fl35 > 0)
                keterangan += " (" + Foto.fl35 + "mm/35mm)";
        }
        ((TextView) findViewById(R.id.cfocal)).setText(keterangan);
        keterangan = "";
        // Negative flash, exposure and metering values mean unknown and leave the field blank.
        if (Foto.flash >= 0) {
            keterangan = Foto.flashType(Foto.flash);
        }
        ((TextView) findViewById(R.id.cflash)).setText(keterangan);
        keterangan = "";
        if (Foto.expos >= 0) {
            keterangan = Foto.exposureType(Foto.expos);
        }
        ((TextView) findViewById(R.id.cexposure)).setText(keterangan);
        keterangan = "";
        if (Foto.meter >= 0) {
            keterangan = Foto.meteringMode(Foto.meter);
        }
        ((TextView) findViewById(R.id.cmetering)).setText(keterangan);
        keterangan = "";
        // A white balance of 0 reads "Auto" and any other non-negative value reads "Manual",
        // unless a positive light source is set, whose name then wins. A value of -1 shows "-",
        // and other negatives show nothing.
        if (Foto.wb >= 0) {
            keterangan = (Foto.wb == 0) ? "Auto" : "Manual";
            if (Foto.source > 0)
                keterangan = Foto.lightSource(Foto.source);
        } else {
            if (Foto.wb == -1) keterangan = "-";
        }
        ((TextView) findViewById(R.id.cwb)).setText(keterangan);

        keterangan = "";
        // The scene value is kept as text and parsed only after the same null, empty and "null"
        // checks as the ISO value.
        if (Foto.scene != null && !Foto.scene.isEmpty() && !Foto.scene.equals("null"))
            keterangan = Foto.sceneCaptureType(Integer.parseInt(Foto.scene));
        ((TextView) findViewById(R.id.cscene)).setText(keterangan);
        ((TextView) findViewById(R.id.cowner)).setText(Foto.artis);
        ((TextView) findViewById(R.id.ccopy)).setText(Foto.copyright);
        // The panel becomes visible only after every field has been filled, so a parse failure
        // above leaves it hidden.
        findViewById(R.id.infofoto).setVisibility(View.VISIBLE);
    }

    /**
     * Resets the shown month to its default picture. Page 0 stands for today's month; otherwise
     * the page index is the month, e.g. page 4 gives key "<prefix>04" and file "<prefix>04.jpg" in
     * the calendar folder. The preference key is always removed, but the InfoFoto data and the
     * pager are touched only when the file really was deleted.
     */
    private void defaultkanHalaman() {
        //mari kita balik semua ....
        Log.d("BULANAN", "Defaultkan foto bulan ini");
        Calendar calendar = Calendar.getInstance();
        int bln_ini = 1 + calendar.get(Calendar.MONTH);
        int bln_ini0 = calendarPage.getCurrentItem();
        if (bln_ini0 != 0) bln_ini = bln_ini0;
        String annMonth = String.format("%s%02d", ((MyApplication) getApplication()).getAnnualPrefix(), bln_ini);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.remove(annMonth).apply();
        boolean ok_delete = false;
        String catalog = ((MyApplication) getApplication()).getfolderKalender();
        if (!catalog.isEmpty()) {
            String fileName = annMonth + ".jpg";
            File file = new File(catalog, fileName);
            if (file.exists()) {
                ok_delete = file.delete();
            }
        } else
            Log.d("BULANAN", "Folder kalender=" + catalog + " is empty");
        if (ok_delete) {
            hapusData(bln_ini);
            calendarPage.setVisibility(View.INVISIBLE);
            PagerAdapter adapter = calendarPage.getAdapter();
            // Detaching and reattaching the same adapter makes the pager drop and rebuild its
            // fragments, so the page loads its picture again.
            calendarPage.setAdapter(null);
            calendarPage = (ViewPager) findViewById(R.id.pager);
            calendarPage.addOnPageChangeListener(mOnPageChangeListener);
            calendarPage.setAdapter(adapter);
            // Returns to the month that was reset, because reattaching the adapter resets the
            // position.
            calendarPage.setCurrentItem(bln_ini);
            calendarPage.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            calendarPage.startAnimation(anim);
        }
    }

    /**
     * Takes the string returned with request 8084 and ignores it unless it starts with this year's
     * prefix. It reopens PreviewActivity for the current month, with request 3636 when called with
     * 8480 and 6363 otherwise, and both codes end in a fade-in in onActivityResult.
     */
    public void gantiHalaman(String savedPicture, int requestCode) {
        exifDate = 0;
        exifMonth = 0;
        exifYear = 0;
        Log.d("BULANAN", "Ganti foto bulan " + thisMonth + " ini=" + savedPicture + " reqCode=" + requestCode);
        String annPrefix = ((MyApplication) getApplication()).getAnnualPrefix();
        if (!savedPicture.startsWith(annPrefix))
            return;

        Intent i = new Intent(MainActivity.this, PreviewActivity.class);
        i.putExtra("rojer", 8370);
        i.putExtra("bulannya", thisMonth);
        if (requestCode == 8480)
            startActivityForResult(i, 3636);
        else
            startActivityForResult(i, 6363);

        // The key is the text before the first '|', and substring(8) skips the first eight
        // characters. With a five-character prefix and two month digits, "K<year>03|rest" yields
        // key "K<year>03" and saved value "rest".
        String[] arrSave = savedPicture.split("\\|");
        String key = arrSave[0];
        String save = savedPicture.substring(8);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString(key, save).apply();
        Log.d("BULANAN", "Ganti Halaman key=" + key + " save=" + save + " annualPrefix=" + annPrefix);
        // Rebuilding the adapter makes the page read the newly saved value; the pager then returns
        // to thisMonth, which is stored as the selected month.
        PagerAdapter adapter = calendarPage.getAdapter();
        calendarPage.setAdapter(null);
        calendarPage = (ViewPager) findViewById(R.id.pager);
        calendarPage.addOnPageChangeListener(mOnPageChangeListener);
        calendarPage.setAdapter(adapter);
        calendarPage.setCurrentItem(thisMonth);
        ((MyApplication) getApplication()).setBulan(thisMonth);
        // Only a result that came in on request 8084 also starts MainActivity again with
        // FLAG_ACTIVITY_CLEAR_TOP.
        if (requestCode == 8084) {
            Log.d("BULANAN", "Ganti Halaman for renew intent?");
            Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Dispatches on the request code; several codes can never match together, and each block
     * handles only its own code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent act) {
        super.onActivityResult(requestCode, resultCode, act);
        Log.d("BULANAN", "onActivityResult with requestCode=" + requestCode + " resultCode=" + resultCode);
        // Request code 133037 is only logged.
        if (requestCode == 133037) {
            Log.d("BULANAN", "Turn BACK Crime for resultCode=" + resultCode);
        }
        // Request 8084 is the one sent by proposeFoto. The returned data Uri, read as text, goes
        // to gantiHalaman; a missing intent is ignored silently.
        if (requestCode == 8084) {
            if (act != null) {
                Uri myUri = act.getData(); // memanggil data File Path Picture melalui Intent act = result
                if (myUri != null) {
                    String savedPicture = myUri.toString();
                    Log.d("BULANAN", "Data savedPicture=" + savedPicture);
                    gantiHalaman(savedPicture, requestCode);
                } else
                    Log.d("BULANAN", "Oops!.. Activity act is null");
            }
        }
        // Both follow-up codes of gantiHalaman fade the pager back in.
        if (requestCode == 3636 || requestCode == 6363) {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            calendarPage.startAnimation(anim);
            if (requestCode == 6363)
                Log.d("BULANAN", "Ending requestCode=" + requestCode);
        }
        // After the settings screen, DND access is needed only when the key_pref_pasjumatan
        // setting is on (default true), on API 23 or later, and while access is not yet granted.
        // CONFIRM_ASKME shows the dialog, CONFIRM_DOIT opens the settings page directly, and
        // CONFIRM_IGNORE does nothing.
        if (requestCode == REQUEST_CODE_PREFERENCE) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean masjid = sharedPrefs.getBoolean(getResources().getString(R.string.key_pref_pasjumatan), true);
            if (masjid) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (!notificationManager.isNotificationPolicyAccessGranted()) {
                        if (konfirmasi == CONFIRM_ASKME)
                            askYou2();
                        else if (konfirmasi == CONFIRM_DOIT) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            startActivityForResult(intent, REQUEST_DND_POLICY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the widgets, stores the month and stops location tracking whenever the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        updateWidget();
        // Pages 1 to 12 are stored as the month unless goTanggalan has just stored its own month.
        // The edge pages are clamped: page 0 stores 1 and page 13 stores 12.
        int bln_now = calendarPage.getCurrentItem();
        if (bln_now>0 && bln_now<13) {
            if (!b_DirectNoPause) {
                thisMonth = bln_now;
                ((MyApplication) getApplication()).setBulan(bln_now);
            }
        }else if(bln_now==0){
            ((MyApplication) getApplication()).setBulan(1);
        }else
            ((MyApplication) getApplication()).setBulan(12);
        ((MyApplication) getApplication()).updateInfo();
        // The tracker reference is dropped only when stop() reports success, so a later pause or
        // updateLokasi can retry.
        if(mLokasi!=null){
            if(mLokasi.stop())
                mLokasi = null;
        }
    }

    /**
     * Stores the smaller screen side in pixels, so the value is the same in either orientation;
     * e.g. 1080 by 1920 and 1920 by 1080 both store 1080.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            int width = 0, height = 0;
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            try {
                // API 17 and later report the full display size, system bars included; older
                // versions go through the raw size methods by reflection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealMetrics(metrics);
                    width = metrics.widthPixels;
                    height = metrics.heightPixels;
                } else {
                    // If reflection fails, width and height stay 0, so 0 is stored as the screen
                    // width.
                    Method mGetHeight = Display.class.getMethod("getRawHeight");
                    Method mGetWidth = Display.class.getMethod("getRawWidth");
                    try {
                        width = (Integer) mGetWidth.invoke(display);
                        height = (Integer) mGetHeight.invoke(display);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            width = Math.min(width, height);
            ((MyApplication) getApplication()).setScreenWidthInPixel(width);
        }
    }

    /**
     * Clears the goTanggalan flag and the photo date, refreshes location when it is stale, then
     * restores the selected date and month from MyApplication and handles the intent that started
     * or renewed the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        b_DirectNoPause = false;
        exifDate = 0;
        exifMonth = 0;
        exifYear = 0;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        // The preference named by R.string.outdated is removed on every resume.
        prefsEditor.remove(getResources().getString(R.string.outdated)).apply();
        long lastTimeTracked = sharedPrefs.getLong(getResources().getString(R.string.key_loclasttracked), 0);
        // Elapsed time since the last location fix, counted in units of Constants.SEMENIT. A
        // missing timestamp of 0 gives a very large value, so location is always refreshed when it
        // has never been tracked.
        int livingTime = (int) ((System.currentTimeMillis() - lastTimeTracked) / Constants.SEMENIT);
        if (livingTime > 3) updateLokasi(); // Start tracking if location shall be updated
        // Widgets are cancelled while the activity is in front and updated again in onPause.
        cancelWidget();

        // These are read again because another screen may have changed the values in MyApplication
        // while this one was paused.
        thisDate = ((MyApplication) getApplication()).getTanggal();
        thisMonth = ((MyApplication) getApplication()).getBulan();
        if (calendarPage != null) {
            // The page switch and the intent handling run 100 ms later on the pager's queue, after
            // the current resume pass has finished.
            calendarPage.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            calendarPage.setCurrentItem(thisMonth);
                            Intent intent = getIntent();
                            if (intent != null) {
                                String action = intent.getAction();
                                Log.d("BULANAN", "onResume getIntent not null action=" + action);
                                if (action != null) {
                                    intent.setAction(null);   // handled once: a later resume does not import it again
                                    // View and pick style actions carry the photo in the intent
                                    // data and go to importFoto; ACTION_SEND carries it in
                                    // EXTRA_STREAM and goes to terimaFoto.
                                    if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_PICK.equals(action) || Intent.ACTION_PICK_ACTIVITY.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
                                        importFoto(intent);
                                    } else if (Intent.ACTION_SEND.equals(action))
                                        terimaFoto(intent);
                                }
                            }
                        }
                    },
                    100);
        }
        ((MyApplication) getApplication()).cekInfo();
        // An int extra "notif" of 123 opens the settings screen on top of this one.
        Intent intent = getIntent();
        if(intent!=null){
            int notif = intent.getIntExtra("notif", 0);
            if(notif==123){
                startActivity(new Intent(this,PrefsActivity.class));
            }
        }
    }

    /**
     * Handles a shared photo. Only content Uris are processed: it tries to read the file path from
     * the MediaStore data column and otherwise copies the content into the cache folder, then
     * hands the path to proposeFoto.
     */
    private void terimaFoto(Intent intent){
        Bundle extras = intent.getExtras();
        if(extras.containsKey(Intent.EXTRA_STREAM)){
            Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
            if(uri!=null){
                String scheme = uri.getScheme();
                String mime = intent.getType();
                Log.d("BULANAN", "Terima foto=" + scheme+" mime="+mime+" uri="+ uri.toString());
                if(scheme.equals("content")){
                    int dataColumn = -1;
                    String file = "";
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex;
                        try {
                            // getColumnIndexOrThrow throws IllegalArgumentException when the
                            // provider has no data column; the catch below turns that into an
                            // empty path.
                            columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                            dataColumn = columnIndex;
                            if(columnIndex>=0) {
                                file = cursor.getString(columnIndex);
                            }
                        }catch(Exception ex){
                            // no _data column: the file is copied from the uri below
                        }
                        cursor.close();
                    }
                    // An empty path from the provider means the content is copied instead.
                    if (file.isEmpty()) {
                        file = getFilePathFromURI(this.getApplicationContext(), uri, mime);
                    }
                    Log.d("BULANAN", "Terima foto=" + dataColumn +" file="+file);
                    proposeFoto(file);
                }
            }
        }
    }

    /**
     * Copies the content behind the Uri into the app's cache folder and returns the copy's path,
     * or null when the Uri has no usable file name. The returned path does not depend on whether
     * copyFile managed to write anything, since copy errors are only printed.
     */
    public String getFilePathFromURI(Context context, Uri contentUri, String mime) {
        //copy file and send new file path
        String fileName = getFileName(contentUri);
        if (!TextUtils.isEmpty(fileName)) {
            File cacheDir = context.getCacheDir();
            // The extension is "txt" only for a mime type that does not end in "jpeg" but starts
            // with "text". "image/png", "image/jpeg" and the string "null" all get "jpg".
            String ext = "jpg";
            if(!mime.endsWith("jpeg"))
                if(mime.startsWith("text"))
                    ext="txt";
            File copy = new File(cacheDir + File.separator + fileName+"."+ext);
            copyFile(context, contentUri, copy);
            return copy.getAbsolutePath();
        }
        return null;
    }

    /**
     * Returns the last segment of the Uri path, e.g. "/external/images/media/42" gives "42". A
     * null Uri, or a path without any '/', gives null.
     */
    private String getFileName(Uri uri) {
        if (uri == null) return null;
        String fileName = null;
        String path = uri.getPath();
        int cut = path.lastIndexOf('/');
        if (cut != -1) {
            fileName = path.substring(cut + 1);
        }
        return fileName;
    }

    /**
     * Opens the source through the content resolver and the target as a new file. A null input
     * stream returns before any file is created, and I/O errors are printed rather than passed on.
     */
    private void copyFile(Context context, Uri srcUri, File dstFile) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(srcUri)) {
            if (inputStream == null) {
                return;
            }

            try (OutputStream outputStream = new FileOutputStream(dstFile)) {
                copyStream(inputStream, outputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 4 KiB chunks until read() returns -1, then closes both streams itself, so callers
     * must not use either stream afterwards.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4 * 1024];
        int read;

        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }

        close(input);
        close(output);
    }

    /**
     * Flushes and then closes the stream, ignoring an IOException from either step so that a
     * failed flush still leads to close(); null is ignored.
     */
    public static void close(OutputStream os) {
        if (os != null) {
            try {
                os.flush();
            } catch (IOException e) {
            }
            try {
                os.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Closes quietly: null is ignored and an IOException from close() is swallowed.
     */
    public static void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Handles a photo passed in the intent data. It reads the MediaStore data column when there is
     * one, falls back to a cache copy, and hands the result to proposeFoto, which may receive null
     * when neither gives a path.
     */
    private void importFoto(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) return;
        final String[] column = { MediaStore.Images.Media.DATA };
        String imagePath = null;
        Cursor cursor = this.getContentResolver().query(uri, column, null, null, null);
        if (cursor != null) {
            // The column index is checked before reading, because providers may omit the data
            // column even when asked for it.
            if (cursor.moveToFirst() && cursor.getColumnIndex(column[0]) >= 0)
                imagePath = cursor.getString(cursor.getColumnIndex(column[0]));
            cursor.close();
        }
        // no _data column: the file is copied from the uri, as for a shared photo
        if (imagePath == null || imagePath.isEmpty())
            imagePath = getFilePathFromURI(this.getApplicationContext(), uri, String.valueOf(intent.resolveType(this)));
        proposeFoto(imagePath);
    }

    /**
     * Opens PreviewActivity for a picked file, with today's key and the current month as extras;
     * its result comes back in onActivityResult under request 8084.
     */
    private void proposeFoto(String preFile){
        // The key uses two digits each for day, month and year mod 100; e.g. day 5, month 3 and a
        // year ending in 07 give "FP-05.03.07".
        String key = String.format("FP-%02d.%02d.%02d", todayDate, todayMonth, todayYear % 100);
        Intent i = new Intent(this,PreviewActivity.class);
        i.putExtra("asalnya", 1);
        i.putExtra("filenya", preFile);
        i.putExtra("bulannya", thisMonth);
        i.putExtra("kodenya", key);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(i, 8084);
    }

    /**
     * The answer arrives in onRequestPermissionsResult under REQUEST_EXTERNAL_STORAGE.
     */
    public void askForMedia() {
        ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }

    /**
     * Explains why DND access is needed and offers to open its settings page. The checkbox decides
     * whether the button pressed is remembered in CONFIRM_PREF: DOIT for the settings button,
     * IGNORE for the other, and ASKME when unchecked.
     */
    public void askYou2(){
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View checkboxLayout = inflater.inflate(R.layout.checkbox, null);
        dontShowAgain = (CheckBox) checkboxLayout.findViewById(R.id.skip);
        // this is set the view from XML inside AlertDialog
        alertDialog.setView(checkboxLayout);
        // The message is HTML so that it can carry colors and arrows, and the app's own name is
        // inserted as the entry to switch on.
        String message = ("Setelan Widget<br><b><font color=\"#008800\">Nonaktifkan Saat Jumatan</font></b><br>") +
                ("membutuhkan setingan <font color=\"#3333ff\">Do Not Disturb access</font> pada hape ON (Allow).");
        message += "<p>Silahkan MASUK SETINGAN <font color=\"#3333ff\">Do Not Disturb access</font> &#8594; pilih " + getResources().getString(R.string.app_name) + " &#8594; ON-kan";
        message += " &#8594; pilih <font color=\"#3333ff\">Allow</font> &#8594; tekan tombol Back pada hape.";
        alertDialog.setTitle("[RIKUES] Akses DND");
        alertDialog.setMessage(Html.fromHtml(message));
        alertDialog.setPositiveButton("Masuk Setingan...", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The choice is reset to ASKME first, so leaving the checkbox clear keeps asking
                // every time.
                konfirmasi = CONFIRM_ASKME;
                if (dontShowAgain.isChecked()) {
                    konfirmasi = CONFIRM_DOIT;
                }
                Context mainContext = getApplicationContext();
                NotificationManager notificationManager = (NotificationManager) mainContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification policy access API exists only from API 23 on; on older versions
                // the button only saves the choice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!notificationManager.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        try {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, REQUEST_DND_POLICY);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                PreferenceManager.getDefaultSharedPreferences(mainContext).edit().putInt(CONFIRM_PREF, konfirmasi).apply();
            }
        });
        alertDialog.setNegativeButton("Abaikan", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                konfirmasi = CONFIRM_ASKME;
                if (dontShowAgain.isChecked()) {
                    konfirmasi = CONFIRM_IGNORE;
                }
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(CONFIRM_PREF, konfirmasi).apply();
            }
        });
        // The dialog is shown from onActivityResult after the settings screen returns, and only
        // when konfirmasi is ASKME.
        alertDialog.show();
    }

    /**
     * On the first page Back sends the whole task to the background without finishing the
     * activity; on any other page it moves one page left.
     */
    @Override
    public void onBackPressed() {
        if(calendarPage.getCurrentItem()==0) {
            moveTaskToBack(true);
        }
        else
            calendarPage.setCurrentItem(calendarPage.getCurrentItem()-1);
    }

    /**
     * Stops tracking and removes the saved DND choice, so the next onCreate starts from ASKME
     * again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mLokasi!=null){
            if(mLokasi.stop())
                mLokasi = null;
        }
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove(CONFIRM_PREF).apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Enables "reset to default" only when preferences hold a saved picture for the shown month
     * (page 0 counts as today's month, as in defaultkanHalaman). Enables "now" whenever the page
     * differs from today's month; e.g. with today in month 3, page 3 disables it while pages 0 and
     * 4 enable it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Calendar calendar = Calendar.getInstance();
        int bln_ini = 1 + calendar.get(Calendar.MONTH);
        int bln_ini0 = calendarPage.getCurrentItem();
        int bln_key = (bln_ini0 != 0) ? bln_ini0 : bln_ini;
        String keyMonth = String.format("%s%02d",((MyApplication) getApplication()).getAnnualPrefix(), bln_key);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String saveMonth = sharedPrefs.getString(keyMonth, "");
        MenuItem itemReset = menu.findItem(R.id.action_default);
        itemReset.setEnabled(!saveMonth.isEmpty());
        final MenuItem itemNow = menu.findItem(R.id.action_sekarang);
        itemNow.setEnabled(bln_ini0 != bln_ini);
        return true;
    }

    //  Menu item click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true except quit, which calls finish() and then reaches the
        // home check and the super call.
        int id = item.getItemId();

        // A date of 0 makes gotoAnotherPage only switch the page, without touching the selected
        // day or rebuilding the pages.
        if (id == R.id.action_sekarang) {
            Calendar calendar = Calendar.getInstance();
            int bulan = 1 + calendar.get(Calendar.MONTH);
            gotoAnotherPage(0, bulan);
            return true;
        }
        if (id == R.id.action_default) {
            defaultkanHalaman();
            return true;
        }
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, PrefsActivity.class);
            startActivityForResult(i, REQUEST_CODE_PREFERENCE);
            return true;
        }
        if (id == R.id.action_cekstatus) {
            startActivity(new Intent(this, CekStatus.class));
            return true;
        }
        if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        if (id == R.id.action_quit) {
            finish();
        }
        // The home icon opens Main2Activity only from a month page (1 to 12), after storing that
        // month and setting the first-time flag in MyApplication; on the edge pages it does
        // nothing but still consumes the click.
        if (id == android.R.id.home) {
            int currentPos = calendarPage.getCurrentItem();
            if(currentPos>0 && currentPos<13){
                ((MyApplication) getApplication()).setBulan(currentPos);
                ((MyApplication) getApplication()).setFirstTime(true);
                Intent intent = new Intent(this,Main2Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only page selection matters: the home icon and the visibility of the date view are updated
     * each time the page changes.
     */
    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            boolean showDate = false;
            // Month pages get the normal icon. Pages 0 and 13 get the alternate icon, and only
            // page 0 shows the large date.
            if (position != 0 && position <= 12) {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher36);
            } else {
                if (getSupportActionBar() != null)
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher36d);
                if (position == 0)
                    showDate = true;
            }
            showLovelyDate(showDate);
        }
    };

    private void showLovelyDate(boolean toShow) {
        TextView lovelyDate = (TextView) findViewById(R.id.lovelyDate);
        if (toShow)
            lovelyDate.setVisibility(View.VISIBLE);
        else
            lovelyDate.setVisibility(View.GONE);
    }

    /**
     * Assumes the date view holds an integer; onCreate and setLovelyDate only ever put the
     * selected day there.
     */
    public int getLovelyDate() {
        TextView lovelyDate = (TextView) findViewById(R.id.lovelyDate);
        return Integer.parseInt(lovelyDate.getText().toString());
    }

    /**
     * A value of 0 means today's day of the month. The day is stored in MyApplication as well as
     * in the view.
     */
    public void setLovelyDate(int lovelyDate) {
        if (lovelyDate == 0) {
            Calendar calendar = Calendar.getInstance();
            thisDate = calendar.get(Calendar.DAY_OF_MONTH);
        } else
            thisDate = lovelyDate;
        ((MyApplication) getApplication()).setTanggal(thisDate);
        TextView lovelyDateView = (TextView) findViewById(R.id.lovelyDate);
        lovelyDateView.setText("" + thisDate);
    }

    /**
     * A positive date also rebuilds the pages, because each fragment reads thisDate only when
     * getItem creates it; with 0 only the page changes.
     */
    public void gotoAnotherPage(int _thisDate, int page_number) {
        ViewPager calendarPage = (ViewPager) findViewById(R.id.pager);
        if (_thisDate > 0) {
            setLovelyDate(_thisDate);
            PagerAdapter adapter = calendarPage.getAdapter();
            calendarPage.setAdapter(null);
            calendarPage.setAdapter(adapter);
        }
        calendarPage.setCurrentItem(page_number);
    }

    /**
     * Stores the full date in MyApplication before opening Main2Activity. The flag stops the
     * following onPause from overwriting the stored month with the pager position.
     */
    public void goTanggalan(int tanggal, int bulan, int tahun){
        b_DirectNoPause = true;
        ((MyApplication) getApplication()).setTanggal(tanggal);
        ((MyApplication) getApplication()).setBulan(bulan);
        ((MyApplication) getApplication()).setTahun(tahun);
        startActivity(new Intent(MainActivity.this, Main2Activity.class));
    }

    /**
     * Passes the phase as the int extra "lunarPhase".
     */
    public void goMoonPhase(int lunarPhase){
        Intent intent = new Intent(this, Main2Activity.class);
        intent.putExtra("lunarPhase", lunarPhase);
        startActivity(intent);
    }

    /**
     * From API 21 on, finishing also removes the task from the recent-apps list.
     */
    @Override
    public void finish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    /**
     * Builds fourteen items, m from 0 to 13, named "<prefix><two-digit m>.jpg", e.g.
     * "<prefix>00.jpg" up to "<prefix>13.jpg". The list index equals the pager position, so pages
     * 1 to 12 carry the months.
     */
    static ArrayList<ContentItem> getSampleContent() {
        ArrayList<ContentItem> items = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int tahun = calendar.get(Calendar.YEAR);
        String prefix = m_annualLetter + tahun;
        int max = 13;
        for (int m = 0; m <= max; m++) {
            String fn = String.format("%s%02d.jpg", prefix, m);
            items.add(new ContentItem(0, fn));
        }
        return items;
    }

    /**
     * Finds or creates the app folder and its backup, calendar and notes subfolders. Each path is
     * recorded only when the folder exists or mkdir succeeds, otherwise it stays empty. The paths
     * reach MyApplication only when the app folder exists. Called from onCreate when MyApplication
     * reports storage as writeable, and again after storage permission is granted.
     */
    public void setupFolders() {
        String folder_app = getString(R.string.app_name);
        File mediaStorageDir = null;

        // Without mounted external storage the folder is placed under the app's private data
        // directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + folder_app);
        }else {
            mediaStorageDir = new File("/data/data/" + getPackageName() + File.separator + folder_app);
        }
        Log.d("BULANAN", "Media Storage Dir=" + mediaStorageDir);
        String appFolder = "";
        // mkdir creates only the last level, so every subfolder depends on this folder existing.
        if(mediaStorageDir.exists()) {
            appFolder = mediaStorageDir.getAbsolutePath();
        } else if(mediaStorageDir.mkdir()){
            appFolder = mediaStorageDir.getAbsolutePath();
        }
        String backupFolder = "";
        String catatanFolder = "";
        if(mediaStorageDir.exists()) {
            File storageDir = new File(mediaStorageDir, getResources().getString(R.string.folder_backup));
            if(storageDir.exists()) {
                backupFolder = storageDir.getAbsolutePath();
            }else if(storageDir.mkdir()){
                backupFolder = storageDir.getAbsolutePath();
            }
            // The calendar path is also kept in the static field, because the pager adapter passes
            // it to every new page.
            File foddir = new File(mediaStorageDir, getResources().getString(R.string.folder_kalender));
            if(foddir.exists()) {
                m_folderKalender = foddir.getAbsolutePath();
            } else {
                if(foddir.mkdir())m_folderKalender = foddir.getAbsolutePath();
            }
            foddir = new File(mediaStorageDir, getResources().getString(R.string.folder_catatan));
            if(foddir.exists()) {
                catatanFolder = foddir.getAbsolutePath();
            } else {
                if(foddir.mkdir()) catatanFolder = foddir.getAbsolutePath();
                }
            ((MyApplication) getApplication()).setAppFolder(appFolder);
            ((MyApplication) getApplication()).setFolderKalender(m_folderKalender);
            ((MyApplication) getApplication()).setFolderBackup(backupFolder);
            ((MyApplication) getApplication()).setFolderCatatan(catatanFolder);
            // The permission flags and the media scan apply only to the backup folder.
            storageDir.setReadable(true);
            storageDir.setWritable(true);
            storageDir.setExecutable(true);
            // Tell the media scanner about the new folder so that it is immediately available to the user.
            String[] arrFile = new String[1];
            arrFile[0] = storageDir.toString();
            MediaScannerConnection.scanFile(this, arrFile, null, null);
        }
    }

    /**
     * Storage permission triggers folder setup. REQUEST_CODE_PERMISSION with a first result of
     * granted starts a location update. An empty result array counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean accepted = false;
        if(requestCode==REQUEST_EXTERNAL_STORAGE)
            accepted = (grantResults.length>0 &&  grantResults[0]==PackageManager.PERMISSION_GRANTED);
        if(accepted)
            setupFolders();

        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                updateLokasi();
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys pages that are off screen and calls getItem again when
     * they return, so every page gets the values of the static fields at the moment it is created.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ViewPagerPin viewPagerPin = new ViewPagerPin();
            Uri uri = mItems.get(position).getContentUri();
            // Takes the text after the last separator of the Uri's string form, e.g. a Uri ending
            // in "<prefix>05.jpg" gives "<prefix>05.jpg".
            String asset = new File("" + uri).getName();
            viewPagerPin.setAsset(asset);
            // Today's day and month are passed as well, so the page can tell today's date apart
            // from the selected one.
            viewPagerPin.setTanggalBulanan(thisDate);
            viewPagerPin.setTanggalHariIni(todayDate, todayMonth);
            viewPagerPin.setFolderBulanan(m_folderKalender);
            return viewPagerPin;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }
    }

    /**
     * Starts tracking with one shared Lokasi object. When tracking is under way, it is stopped
     * again after 3 seconds, and the reference is kept if stop() does not succeed.
     */
    private void updateLokasi() {
        final Context context = getApplicationContext();
        if(mLokasi==null)
            mLokasi = new Lokasi(context);

        mLokasi.trackLocation();
        if(mLokasi.isTracked()){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(mLokasi!=null){
                        if(mLokasi.stop())
                            mLokasi = null;
                    }
                }
            }, 3000);
        }
    }

    /**
     * Called from onPause; cancelWidget is its counterpart in onResume.
     */
    public void updateWidget(){
        new DuoWidgets(this).update();
    }

    private void cancelWidget(){
        new DuoWidgets(this).cancel();
    }

    /**
     * Runs on a worker thread started from onCreate. Each non-blank line is trimmed and loses a
     * leading quote and a trailing quote-comma, e.g. `  "abc",` becomes `abc`. Lines are stored
     * under key_foto_prefix followed by their index 0, 1, 2 and so on.
     */
    private void readLatestData() {
        // The list is created before the download, so a second call during a fetch that is still
        // running also returns here.
        if (m_listData != null)
            return;
        m_listData = new ArrayList<>();
        boolean ada_data = false;
        try {
            URL url = new URL("https://data.kalender.example/dta/latest_datafoto.dat");
            URLConnection connection = url.openConnection();
            InputStream is = connection.getInputStream();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    if (!inputLine.trim().isEmpty()) {
                        String data = inputLine.trim();
                        data = data.replaceAll("^\\s*\"", "");
                        data = data.replaceAll("\",\\s*$", "");
                        m_listData.add(data);
                        ada_data = true;
                    }
                }
            }
        } catch (MalformedURLException e) {
            System.out.println("Malformed URL: " + e.getMessage());
        } catch (IOException e) {
            System.out.println("I/O Error: " + e.getMessage());
        }
        // Lines read before an I/O error are still stored, because ada_data is already true for
        // them.
        if (ada_data) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            for (int i = 0; i < m_listData.size(); i++) {
                String key = getResources().getString(R.string.key_foto_prefix) + i;
                sharedPrefs.edit().putString(key, m_listData.get(i)).apply();
            }
        } else m_listData = null;   // nothing came: a later call tries again
    }

    /**
     * Keeps the first non-blank line, untrimmed, as the latest info and stores it together with
     * the current time; onCreate compares that time with its 1000 ms interval.
     */
    private void readLatestVersion() {
        if (m_latestInfo != null)
            return;
        boolean adaVersi = false;

        try {
            URL url = new URL("https://data.kalender.example/dta/latest_tanggalan.dat");
            URLConnection connection = url.openConnection();
            InputStream is = connection.getInputStream();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    if (!inputLine.trim().isEmpty()) {
                        // Reading stops at the first non-blank line, so later lines of the
                        // response are never read.
                        m_latestInfo = inputLine;
                        adaVersi = true;
                        break;
                    }
                }
            }
        } catch (MalformedURLException e) {
            System.out.println("Malformed URL: " + e.getMessage());
        } catch (IOException e) {
            System.out.println("I/O Error: " + e.getMessage());
        }

        // Nothing is stored when no line came back, so m_latestInfo stays null and a later call
        // fetches again.
        if (adaVersi) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            sharedPrefs.edit().putString(getResources().getString(R.string.key_lastInfoVersion), m_latestInfo).apply();
            long curTime = System.currentTimeMillis();
            sharedPrefs.edit().putLong(getResources().getString(R.string.key_lastTimeVersion), curTime).apply();
        }
    }
}
