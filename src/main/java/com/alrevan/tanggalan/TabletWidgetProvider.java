/*
 * Runs a home-screen widget that shows the weekday and pasaran, the Gregorian and Hijri dates, a
 * moon-age image and a label for one of Kalender's named time slots. The widget rearms itself with
 * an exact AlarmManager broadcast. Each ACTION_SCHEDULED_UPDATE broadcast passes through onReceive
 * to onUpdate. onUpdate redraws each widget, calls cekWaktuAndNotify to pick a window state and
 * maybe post through notifyUser, then calls _scheduleNextUpdate to set the next alarm. Playback
 * state lives in static fields that widget taps, SkipActionService actions and the player's
 * completion listener all share. readPreferences must run before cekWaktuAndNotify, because the
 * notification windows read the static settings it fills.
 */
package com.alrevan.tanggalan;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class TabletWidgetProvider extends AppWidgetProvider {
    /**
     * Log tag for every Log.d call in this class.
     */
    private final static String CEKLOG="CEKIT2";
    /**
     * Used for ComponentName lookups and for explicit intents, so tap and alarm broadcasts come
     * back to this same provider.
     */
    private final static Class theClass = TabletWidgetProvider.class;
    private final static int layoutID = R.layout.tablet_widget;
    /**
     * Text sizes in sp for the Gregorian date view, chosen by the length of that string in
     * onUpdate.
     */
    private final static int textSizeLarge = 24;
    private final static int textSizeMedium = 20;
    private final static int textSizeSmall = 16;
    /**
     * A Gregorian date string shorter than 8 characters gets the large size and one longer than 10
     * gets the small size. For example, a 12-character string is drawn at 16 sp.
     */
    private final static int minTglLength = 8;
    private final static int maxTglLength = 10;
    /**
     * One minute in milliseconds. Dividing a millisecond difference by it gives whole minutes,
     * truncated toward zero, so 89.9 minutes counts as 89.
     */
    private static final int SEMENIT = 60000; // dalam ms

    /**
     * Defaults only; readPreferences overwrites both from SharedPreferences before each widget is
     * coloured.
     */
    private int m_prefWarna = Color.WHITE;
    private int m_prefLabel = Color.argb( 255, 255, 96, 46 );
    /**
     * Created lazily on the first scheduled broadcast. onUpdate calls apdetInfo only when this is
     * non-null.
     */
    private static Informasi mInformasi;
    /**
     * These flags are instance fields, not statics, so they keep these defaults until
     * readPreferences runs on the same provider object. cekWaktuAndNotify and notifyUser read them
     * after that call.
     */
    private boolean m_bSenyap = false;
    private boolean m_bAktifSolat = true;
    private boolean m_bAzan=true;
    private boolean m_bIsnotify=true;
    private boolean m_bBergetar=true;

    /**
     * Window lengths in minutes around the sunset-type slot used when the solat label is off, and
     * around slot index 1.
     */
    private static int m_nPrePostTerbenam = 20;
    private static int m_nPreTerbit = 20;
    private static int m_nPostTerbit = 29;
    /**
     * The same 29 minutes as m_nPostTerbit, kept in milliseconds for comparisons against lPostNow.
     */
    private static long m_lPostTerbit = 29 * SEMENIT; // 29 menit

    /**
     * Preference indexes, not minutes. The pre window is 5*(n+1) minutes and the post window is
     * 10*(n+1) minutes, so 0 gives 5 and 10 minutes.
     */
    private static int m_nPraSolat = 0;
    private static int m_nPostSolat = 0;

    /**
     * Friday indexes, scaled as 15*(n+1) minutes; the default 1 gives 30 minutes.
     */
    private static int m_nPraJumatan = 1;
    private static int m_nPostJumatan = 1;

    /**
     * Sound selectors read by notifyUser's switch: 0 picks the bedug sound and 1 picks the notif
     * sound.
     */
    private static int m_nPraSound = 0;
    private static int m_nPostSound = 1;
    private static boolean m_bDisablePasJumatan=true;
    private static boolean m_bNotifSun=true;

    /**
     * The iState value of the last label drawn by onUpdate, or -1 when no label was shown.
     * onUpdate only calls apdetInfo when it is still -1.
     */
    private static int m_currentState = -1;

    /**
     * Last non-empty key_locname seen by getLocation. When set, it replaces the default summary
     * text in notifications.
     */
    private static String m_namaLokasi = "";

    /**
     * Static so that a later broadcast, SkipActionService and the completion listener all reach
     * the same player and ringtone.
     */
    private static MediaPlayer m_Player;
    private static Ringtone m_Ringtone;

    /**
     * Fallback coordinates that onUpdate substitutes when getLocation leaves a coordinate at zero.
     */
    private static final float defLatitude = -6.169866F; // monas
    private static final float defLongitude = 106.830956F;
    /**
     * True while the player is at zero volume. It decides which speaker icon updateDisplay and
     * onUpdate draw and which way a tap toggles.
     */
    private static boolean m_bMuted=false;
    /**
     * Once true, _scheduleNextUpdate stops writing ACTIVE_WIDGET=true. It is set after the first
     * write in the process, including the false written by onDisabled.
     */
    private static boolean m_bActiveFlagSaved=false;
    /**
     * Filled by getLocation and, when still zero, by the defaults in onUpdate. _scheduleNextUpdate
     * reads them when called without coordinates.
     */
    private static float thisLat;
    private static float thisLng;
    /**
     * Rebuilt by both onUpdate and _scheduleNextUpdate. cekWaktuAndNotify and notifyUser read
     * whichever instance was built last, so call order decides which slot data they see.
     */
    private static Kalender kalender;
    private static Lokasi mLokasi;

    /**
     * Action of the broadcast sent by tapping the moon and speaker view.
     */
    private static final String USER_ACTION = "YouJustDidIt";
    private static final String ACTION_SCHEDULED_UPDATE = "com.alrevan.tanggalan.SCHEDULED_UPDATE";
    /**
     * A single id, so each new notification replaces the previous one and one cancel call removes
     * it.
     */
    private static final int NOTIFICATION_ID = 5171;

    private static final String NOTIFICATION_TITLE = "Notifikasi widget Tablet";
    private static final String NOTIFICATION_BRIEF = "Berlaku jika widget hape dipasang";
    private static final String NOTIFICATION_CHANNEL_ID = "widget_hape_id_01";
    /**
     * Preference keys used as literal strings rather than string resources.
     */
    private static final String ACTIVE_WIDGET = "Widget_tablet_active";
    private static final String DO_NOT_DISTURB = "Widget_tablet_dnd";
    /**
     * Distinct request codes keep the two activity PendingIntents from replacing each other under
     * FLAG_UPDATE_CURRENT.
     */
    private static final int MY_LOKASI_ID = 12345;
    private static final int MY_JADWAL_ID = 16789;
    /**
     * Slot index whose next notification is treated as skipped. The Skip action saves it to
     * key_nextSkip, and cekWaktuAndNotify reloads it from there. -1 means none.
     */
    private static int m_iNextSkip=-1;
    /**
     * Time of the previous onUpdate call, used to drop calls that arrive within a second of each
     * other.
     */
    private static long lAntiBouncing =0;

    /**
     * Set while the Friday do-not-disturb policy is active. The two volumes remember non-zero
     * ringer and music levels so nonAktifkanHape can restore them.
     */
    private static boolean m_bDoNotDisturb=false;
    private static int m_vRingerVolume=0;
    private static int m_vMusicVolume=0;
    private static boolean m_bRembulan=true;

    /**
     * Cancels the shared notification and stamps key_lastTouched with the current time. notifyUser
     * later reads that stamp to start playback muted and to hold back short sounds. The last-title
     * and last-time keys are removed.
     */
    private static void disableNextNotif(Context context) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
        long lTimeNow = System.currentTimeMillis();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putLong( context.getResources().getString(R.string.key_lastTouched), lTimeNow ).apply();
        sharedPrefs.edit().remove( context.getResources().getString(R.string.key_lastNotifTitle) ).apply();
        sharedPrefs.edit().remove( context.getResources().getString(R.string.key_lastNotifTime) ).apply();
    }

    // trigger scheduled update
    @Override
    public void onReceive(Context context, Intent intent) {
        // This super call dispatches the standard widget broadcasts.
        super.onReceive(context, intent);
        // The application context is passed to Lokasi so the object can outlive this broadcast's
        // context.
        Context appContext = context.getApplicationContext();
        if( mLokasi == null ) mLokasi = new Lokasi( appContext );
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, theClass);
        // All widget instances of this provider. They are redrawn together, and the array may be
        // empty if none is placed.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        String sAction = intent.getAction();

        // A tap toggles a playing player between full and zero volume. A player that exists but
        // has stopped is marked muted. Both cases then redraw the icon and cancel the
        // notification.
        if( sAction.equals(USER_ACTION) ) {				// pada waktu widget di klik
            if( m_Player != null ) {
                if( m_Player.isPlaying() ) {
                    if( m_bMuted ) {
                        m_Player.setVolume( 1.0F, 1.0F ); // volume full
                        m_bMuted=false;
                    } else {
                        m_Player.setVolume( 0.0F, 0.0F ); // mute jika di-tap lagi...
                        m_bMuted=true;
                    }
                } else {
                    m_bMuted=true;
                }
            }
            updateDisplay( context, appWidgetManager, appWidgetIds );
            disableNextNotif( context );
        } else if(sAction.equals(ACTION_SCHEDULED_UPDATE)) {	// handle schedule action untuk cek waktu
            if( mInformasi == null ) mInformasi = new Informasi( context );
            mInformasi.cekInfo();
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
    // ketika widget ini pertama dipasang pada launcher
    @Override
    public void onEnabled(Context context) {
        // No coordinates are passed, so scheduling falls back to the stored location. If none is
        // stored, no alarm is set until a later update.
        super.onEnabled(context);
        setWidgetActive( context, true );
        _scheduleNextUpdate( context );
    }

    /**
     * Records the inactive state before the framework tears the widget down.
     */
    @Override
    public void onDisabled(Context context) {
        setWidgetActive( context, false );
        super.onDisabled(context);
    }

    /**
     * Set whether or not the widget is currently active on the home screen.
     *
     * @param context
     *            The context
     * @param active
     *            true if the widget is active, otherwise false
     */
    private void setWidgetActive(Context context, boolean active) {
        // Writes ACTIVE_WIDGET and sets the static flag, so _scheduleNextUpdate will not later
        // overwrite this value in the same process.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ACTIVE_WIDGET, active).apply();
        m_bActiveFlagSaved=true;
    }

    /**
     * Redraws only the moon and speaker view with a partial update, so the dates and label from
     * the last full update stay. With no player the image and its click are cleared. With a player
     * the icon is sound1 only while it plays audibly, otherwise sound0.
     */
    private static void updateDisplay(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {
        for (int appWidgetId : appWidgetIds) {			// apdet widget yang diaktifkan (normalnya cuman satu ini)
            RemoteViews remoteViews = new RemoteViews( context.getPackageName(), layoutID );
            if( m_Player == null ) {
                remoteViews.setImageViewResource( R.id.wibulan, 0 );
                remoteViews.setOnClickPendingIntent(R.id.wibulan, null);
            } else {
                if( m_bRembulan ) {
                    if (m_Player.isPlaying()) {
                        if( m_bMuted ) {
                            remoteViews.setImageViewResource(R.id.wibulan, R.drawable.sound0);
                        } else {
                            remoteViews.setImageViewResource( R.id.wibulan, R.drawable.sound1 );
                        }
                    } else {
                        remoteViews.setImageViewResource( R.id.wibulan, R.drawable.sound0 );
                    }
                }
                if( m_bRembulan ) {
                    Intent active = new Intent(context, theClass);
                    active.setAction( USER_ACTION );//sets an action to be order in the receiver
                    remoteViews.setOnClickPendingIntent(R.id.wibulan, PendingIntent.getBroadcast(context, 0, active, 0));
                }
            }

            // partiallyUpdateAppWidget merges into the current RemoteViews instead of replacing
            // the whole layout.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Builds a new Liburan on every call and returns its cutiBersama answer for the Gregorian
     * date.
     */
    private static boolean cuberkah( Context context, int cYear, int cMonth, int cDate ) {
        Liburan liburan = new Liburan( context );
        return liburan.cutiBersama( cYear, cMonth, cDate );
    }
    /**
     * Same pattern as cuberkah, passing both the Gregorian date and the Hijri day and month.
     */
    private static boolean liburkah( Context context, int cYear, int cMonth, int cDate, int hDate, int hMonth ) {
        Liburan liburan = new Liburan( context );
        return liburan.liburkah( cYear, cMonth, cDate, hDate, hMonth );
    }

    @Override
    public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int cDate, cMonth, cYear, hDate, hMonth, iHari, iPasaran, hYear, iJulian;

        long lPostNow;
        long lTimeNow;

        long millis = System.currentTimeMillis();
        // The first call stores the time and compares against the whole epoch value, so it passes.
        // Later calls measure the gap to the previous call. The stored time moves on even for
        // dropped calls, so calls at 0, 500 and 1200 ms pass, drop and drop, while a call at 2500
        // ms passes.
        long bounced = (lAntiBouncing == 0) ? (lAntiBouncing=millis) : millis-lAntiBouncing;
        lAntiBouncing = millis;
        if( bounced < 999L ) { // abaikan semua request yang bounce dalam satu detik
            Log.d(CEKLOG, String.format("Bouncing in "+bounced+"ms"));
            return;
        }
        Log.d(CEKLOG, String.format("onUpdate is begin from here...."));
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean sound = sharedPrefs.getBoolean(context.getResources().getString(R.string.key_azanBerkumandang),false);
        long lastAlarm = sharedPrefs.getLong(context.getResources().getString(R.string.key_lastResume),0L);
        // When playback started under a second ago (key_lastResume) and the player is still
        // running, this update is turned into a tap. m_bMuted is forced false first, so the toggle
        // in onReceive mutes the player. The normal redraw is skipped.
        if( sound && (millis - lastAlarm) < 999L ) {
            if( m_Player != null ) {
                if( m_Player.isPlaying() ) {
                    Intent active = new Intent(context, theClass);
                    active.setAction( USER_ACTION );//sets an action to be order in the receiver
                    m_bMuted=false;
                    onReceive( context, active );
                    return;
                }
            }
        }
        getLocation(context);
        // Either coordinate being zero counts as having no location, and both are replaced by the
        // default pair.
        if( (thisLat == 0 ) || (thisLng == 0) ) {
            thisLat=defLatitude; // default latitude
            thisLng=defLongitude;
        }
        // A fresh Kalender for the current moment; every later field read in this method comes
        // from it.
        kalender = new Kalender(context);
        cDate = kalender.tanggal; // 1 - 31
        cMonth = kalender.bulan; // 1-12
        cYear = kalender.tahun;
        kalender.masehiToHijriah();
        hDate = kalender.hDate;
        hMonth = kalender.hMonth;
        hYear = kalender.hYear;
        iJulian = kalender.julianDay();
        // Both indexes come from the same Julian day number, so the weekday and pasaran advance
        // together by one each day.
        iHari = iJulian % 7;    // 0 - 6
        iPasaran = iJulian % 5; // 0 - 4

        kalender.lunarCalc( kalender.mCalendar, thisLat, thisLng );
        lTimeNow = millis;
        // lPostNow becomes the absolute distance in ms from the previous slot. lPreNow keeps its
        // sign, so it goes negative once the next slot has passed.
        lPostNow = lTimeNow-kalender.lPrevSolat;
        long lPreNow = kalender.lNextSolat-lTimeNow;
        lPostNow = (lPostNow < 0) ? 0-lPostNow : lPostNow;

        String scHari = Constants.HARI[iHari];
        String scPasaran = Constants.PASARAN[iPasaran];
        // Months are 1-based in Kalender, hence the -1 when indexing the name arrays.
        String scMasehi = cDate + " " + Constants.BULAN[cMonth-1];
        String scHijriah = hDate + " " + Constants.HIJRIAH[hMonth-1] + " " + hYear + "H";
        // Reset before the loop so that, if no widget shows a label, apdetInfo runs at the end.
        m_currentState = -1; // reset nilai ini
        for (int appWidgetId : appWidgetIds) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), layoutID);

            rv.setTextViewText( R.id.witop, scHari+" "+scPasaran);
            rv.setTextViewText(R.id.witengah, scMasehi );
            rv.setTextViewText( R.id.wibawah, scHijriah );

            //----------------------------------------------------------------------------------------
            readPreferences( context );
            //----------------------------------------------------------------------------------------
            int prefFont = m_prefWarna;
            // The Hijri line always keeps the preference colour. Only the top two lines get the
            // day colour chosen below.
            int prefLabel = m_prefLabel;
            rv.setTextColor(R.id.wibawah, prefFont); // atur warna font dasar di tgl hijriah
            // Checks run in order and the first match wins. iHari 6 or a holiday gives red, cuti
            // bersama or iHari 5 gives light blue, iHari 4 gives green, and anything else keeps
            // the preference colour.
            if( iHari == 6 ) {
                prefFont = Color.rgb( 0xFF, 0x00, 0x00 );
            } else if( liburkah( context, cYear, cMonth, cDate, hDate,hMonth ) ) {
                prefFont = Color.rgb( 0xFF, 0x00, 0x00 );
            } else if( cuberkah( context, cYear, cMonth, cDate ) ) {
                prefFont = Color.rgb( 0x62, 0xA4, 0xDC );
            } else if( iHari == 5 ) {
                prefFont = Color.rgb( 0x62, 0xA4, 0xDC );
            } else if( iHari == 4 ) {
                prefFont = Color.rgb( 0x00, 0xFF, 0x00 );
            }

            rv.setTextColor(R.id.witop, prefFont); // atur warna font hari dan pasaran
            rv.setTextColor(R.id.witengah, prefFont); // atur warna font tgl masehi
            rv.setTextColor(R.id.wileft, prefLabel );	// atur warna font label

            //----------------------------------------------------------------------------------------
            if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                if (scMasehi.length() > maxTglLength) {
                    rv.setTextViewTextSize(R.id.witengah, TypedValue.COMPLEX_UNIT_SP, textSizeSmall);
                } else if (scMasehi.length() < minTglLength) {
                    rv.setTextViewTextSize(R.id.witengah, TypedValue.COMPLEX_UNIT_SP, textSizeLarge);
                } else {
                    rv.setTextViewTextSize(R.id.witengah, TypedValue.COMPLEX_UNIT_SP, textSizeMedium);
                }
            } else {
                if (scMasehi.length() > maxTglLength) {
                    rv.setFloat(R.id.witengah, "setTextSize", textSizeSmall );
                } else if (scMasehi.length() < minTglLength) {
                    rv.setFloat(R.id.witengah, "setTextSize", textSizeLarge);
                } else {
                    rv.setFloat(R.id.witengah, "setTextSize", textSizeMedium );
                }
            }

            //----------------------------------------------------------------------------------------
            if( m_bRembulan ) {		// jika setelan aktif rembulan maka asigmen-lah
                int moon=0;
                float fMoonAge = 0;
                // Label and moon age are only computed when the coordinates do not sum to zero.
                if( (thisLat+thisLng) != 0 ) { // hanya untuk lokasi yang sudah di-set lokasi...
                    fMoonAge = kalender.moonAge;
                    int currentState=-1;
                    String nama="";
                    String scWaktu="";
                    // currentState 0 covers the first minute after the previous slot when the next
                    // index is 2. State 1 is when index 1 is next and at most m_nPreTerbit whole
                    // minutes away. State 2 is within one minute either side of 29 minutes after
                    // the previous slot. For example, 29.5 minutes after falls in 28–30 and gives
                    // state 2.
                    if( (lPostNow < SEMENIT) && (kalender.iNextSolat == 2) ) { // setelah waktu subuh...
                        currentState = 0;
                    } else if( (kalender.iNextSolat == 1) && (lPreNow / SEMENIT) <= m_nPreTerbit ) { // menjelang terbit
                        currentState = 1;
                    } else if( (kalender.iNextSolat == 2) && (lPostNow >= (m_lPostTerbit-SEMENIT)) && (lPostNow <= (m_lPostTerbit+SEMENIT)) ) { // duha
                        currentState = 2;
                    }
                    // With the solat label on, the default label is the next slot. The branches
                    // below replace it for the special states and for the stretch before index 2.
                    if( m_bAktifSolat ) {
                        nama = kalender.sNextSolat;
                        scWaktu = kalender.tNextSolat;
                        if( currentState >= 0 ) {
                            if( currentState == 1 ) {
                                nama = kalender.sNextSolat;
                                scWaktu = kalender.tNextSolat;
                            } else if( currentState == 2 ) {
                                nama = context.getResources().getString(R.string.s_duha); // "DUHA";
                                scWaktu = kalender.waktuDuha;
                            } else {
                                nama = kalender.sPrevSolat;
                                scWaktu = kalender.tPrevSolat;
                            }
                        } else {
                            // When both iMostSolat and iNextSolat are 1, the label shows the
                            // previous slot instead of the next.
                            if ((kalender.iMostSolat == 1) && (kalender.iNextSolat == 1)) {
                                nama = kalender.sPrevSolat;
                                scWaktu = kalender.tPrevSolat;
                            } else if( (lPostNow > 0) &&
                                    (lPostNow > (m_lPostTerbit - SEMENIT)) &&
                                    (kalender.iNextSolat == 2) ) { // antara terbit dan dzuhur

                                // Builds today's time at tNextSolat, 1 hour 29 minutes earlier.
                                // For a next slot of "11:58" that is 10:29. Before it the label is
                                // DUHA; after it on a Friday with the flag set it is Jumatan.
                                // tNextSolat must parse as "H:M", or parseInt throws.
                                String array[] = kalender.tNextSolat.split(":");
                                int hour = Integer.parseInt(array[0].trim());
                                int min = Integer.parseInt(array[1].trim());
                                Calendar cBarunya = Calendar.getInstance();
                                long lTimeA = cBarunya.getTimeInMillis();
                                cBarunya.set(Calendar.HOUR_OF_DAY, hour);
                                cBarunya.set(Calendar.MINUTE, min);
                                cBarunya.add(Calendar.MINUTE, -29);
                                cBarunya.add(Calendar.HOUR, -1);
                                long lTimeB = cBarunya.getTimeInMillis();
                                if ((lTimeA < lTimeB)) {
                                    nama = context.getResources().getString(R.string.s_duha); // "DUHA";
                                    scWaktu = kalender.waktuDuha;
                                } else if (kalender.isHariJumat() && m_bDisablePasJumatan) {
                                    nama = context.getResources().getString(R.string.s_jumatan); // "Jumatan";
                                    scWaktu = kalender.tNextSolat;
                                }
                            } else if (kalender.iMostSolat == kalender.iPrevSolat) {
                                nama = kalender.sPrevSolat;
                                scWaktu = kalender.tPrevSolat;
                                if (kalender.isHariJumat()) {
                                    if( (kalender.iPrevSolat == 2) ){
                                        if( m_bDisablePasJumatan ) {
                                            nama = context.getResources().getString(R.string.s_jumatan); // "Jumatan";
                                            scWaktu = kalender.tPrevSolat;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if( currentState >= 0 ) {
                            if( currentState == 1 ) {
                                nama = kalender.sNextSolat;
                                scWaktu = kalender.tNextSolat;
                            } else {
                                nama = kalender.sPrevSolat;
                                scWaktu = kalender.tPrevSolat;
                            }
                        } else if( (kalender.iPrevSolat == 3) && (lTimeNow > kalender.lMidSolat) ) {
                            nama = kalender.namaSolat[4]; // maghrib
                            scWaktu = kalender.waktuSolat[4];
                        } else if( (kalender.iPrevSolat == 5) && (lTimeNow < kalender.lMidSolat) ) {
                            nama = kalender.namaSolat[4]; // maghrib
                            scWaktu = kalender.waktuSolat[4];
                        } else if( (kalender.iPrevSolat == 6) && (lPostNow < SEMENIT) ) {
                            nama = "";
                            scWaktu = "";
                            disableNextNotif(context);
                        } else {
                            nama = "";
                            scWaktu = "";
                        }
                    }
                    // cekWaktuAndNotify runs only when a label is shown, so no notification fires
                    // for states that leave the label empty.
                    if( nama.length() > 0 ) {
                        String scLabel = nama + " " + scWaktu;
                        rv.setTextViewText(R.id.wileft, scLabel); // label text
                        rv.setViewVisibility(R.id.wileft, View.VISIBLE);
                        int iState = cekWaktuAndNotify( context );
                        // iState above 2 (the sun events) gets one background, 0 (slot start) gets
                        // gold text, and 1 with a Jumatan label gets the yellow background. Any
                        // other value uses the primary style, or hides the label when the solat
                        // label is off.
                        if( iState > 2 ) {
                            rv.setInt( R.id.wileft, "setBackgroundResource", R.drawable.backrount);
                            rv.setTextColor(R.id.wileft, context.getResources().getColor(R.color.def_frontcolor));
                        } else if( iState == 0 ) {
                            rv.setInt( R.id.wileft, "setBackgroundResource", R.drawable.backroune);
                            rv.setTextColor(R.id.wileft, context.getResources().getColor(R.color.cGold));
                        } else if( (iState == 1) && scLabel.startsWith(context.getResources().getString(R.string.s_jumatan)) ) {
                            rv.setInt( R.id.wileft, "setBackgroundResource", R.drawable.backrouna); // kuning
                            rv.setTextColor(R.id.wileft, context.getResources().getColor(R.color.def_frontcolor));
                        } else {
                            if( !m_bAktifSolat ) {
                                rv.setViewVisibility(R.id.wileft, View.GONE);
                            } else {
                                rv.setInt(R.id.wileft, "setBackgroundResource", R.drawable.backround);
                                rv.setTextColor(R.id.wileft, context.getResources().getColor(R.color.colorPrimary));
                            }
                        }
                        m_currentState=iState;
                    } else {
                        rv.setViewVisibility(R.id.wileft, View.GONE);
                    }
                }
                // Moon age is rounded and clamped to 1..29 to pick drawable "bNN". Age 14.6 gives
                // b15 and 0.3 gives b01. An age of exactly 0 clears the background. A missing
                // drawable resolves to id 0, which also clears it.
                if( m_bRembulan ) {
                    if (fMoonAge != 0) {
                        int b = Math.round(fMoonAge);		// 0 ~ 30
                        if (b < 1) b = 1;
                        if (b > 29) b = 29;
                        String fname = String.format("b%02d", b);
                        moon = context.getResources().getIdentifier(fname, "drawable", context.getPackageName());
                        rv.setInt(R.id.wibulan, "setBackgroundResource", moon);
                    } else {
                        rv.setInt(R.id.wibulan, "setBackgroundResource", 0);
                    }
                }
            } else {		// rembulan tidak aktif
                rv.setInt(R.id.wibulan, "setBackgroundResource", 0);
            }
            //----------------------------------------------------------------------------------------
            // setup button
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            Intent j = new Intent(Intent.ACTION_MAIN, null);

            i.addCategory(Intent.CATEGORY_LAUNCHER);
            j.addCategory(Intent.CATEGORY_LAUNCHER);
            String pkg = context.getPackageName();
            String pktCls = pkg+".FlashActivity";
            ComponentName cls = new ComponentName( pkg, pktCls );

            i.setComponent(cls);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(context.getResources().getString(R.string.show_harian), 456);
            PendingIntent pinHarian = PendingIntent.getActivity(context, MY_LOKASI_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);

            pktCls = pkg+".JadwalActivity";
            cls = new ComponentName( pkg, pktCls );
            j.setComponent(cls);
            j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pinHalaman = PendingIntent.getActivity(context, MY_JADWAL_ID, j, PendingIntent.FLAG_UPDATE_CURRENT);

            rv.setOnClickPendingIntent( R.id.wileft, pinHalaman );
            rv.setOnClickPendingIntent( R.id.witengah, pinHarian );
            rv.setOnClickPendingIntent( R.id.wibawah, pinHarian );
            rv.setOnClickPendingIntent( R.id.witop, pinHarian );
            //================================================================================================================================
            boolean bStop = sharedPrefs.getBoolean( context.getResources().getString(R.string.key_azanstop), false );
            if( m_Player == null ) {
                rv.setImageViewResource( R.id.wibulan, 0 );
                rv.setOnClickPendingIntent(R.id.wibulan, null);
                if( bStop ) {
                    sharedPrefs.edit().remove(context.getResources().getString(R.string.key_azanBerkumandang)).apply();
                    sharedPrefs.edit().remove(context.getResources().getString(R.string.key_azanstop)).apply();
                }
            } else {
                if( bStop ) {	// barusan dari notifikasi, otomatis stop ....
                    finishSound( context );
                } else {
                    if( m_bRembulan ) {
                        if (m_Player.isPlaying()) {
                            if( m_bMuted ) {
                                rv.setImageViewResource(R.id.wibulan, R.drawable.sound0);
                            } else {
                                rv.setImageViewResource( R.id.wibulan, R.drawable.sound1 );
                            }
                        } else {
                            rv.setImageViewResource( R.id.wibulan, R.drawable.sound0 );
                        }
                    }
                }
                if( m_bRembulan ) {
                    Intent active = new Intent(context, theClass);
                    active.setAction( USER_ACTION );//sets an action to be order in the receiver
                    rv.setOnClickPendingIntent(R.id.wibulan, PendingIntent.getBroadcast(context, 0, active, 0));
                }
            }
            // The full update replaces the whole layout of this widget, including any icon set
            // earlier by updateDisplay.
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
        // Scheduling reuses the coordinates just used for drawing, so it does not read the stored
        // location again.
        _scheduleNextUpdate( context, thisLat, thisLng );
        if( m_currentState == -1 ) {
            if( mInformasi != null ) {
                mInformasi.apdetInfo();
            }
        }
    }

    /**
     * Zero coordinates make the scheduler read the stored location itself.
     */
    private static void _scheduleNextUpdate(Context context) {
        _scheduleNextUpdate( context, 0.0, 0.0 );
    }

    private static void _scheduleNextUpdate( Context context, double dLatitude, double dLongitude ) {
        SharedPreferences prefs;

        // The first schedule in a process marks the widget active, in case onEnabled never ran in
        // this process.
        if( !m_bActiveFlagSaved ) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            prefs.edit().putBoolean(ACTIVE_WIDGET, true).apply();
            m_bActiveFlagSaved=true;
        }
        Calendar cal = Calendar.getInstance();

        // The current time is truncated to the minute. SECOND is later set to 12 as a marker that
        // each branch choosing a target replaces with 1.
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        // waktu sekarang, dibulatkan ke menit
        long currentTimeMillis = cal.getTimeInMillis();

        int nHour = cal.get(Calendar.HOUR_OF_DAY);
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Window lengths from the static indexes. For example, m_nPostSolat 0 gives 10 minutes and
        // m_nPraSolat 1 gives 10 minutes. The values come from the last readPreferences call in
        // this process, or the field defaults.
        long lPostSolat = (m_nPostSolat + 1) * 10L * SEMENIT; // sepuluh menitan
        long lPreSolat = (m_nPraSolat + 1) * 5L * SEMENIT; // lima menitan

        float fThisLatitude, fThisLongitude;
        fThisLatitude = (float) dLatitude;
        fThisLongitude = (float) dLongitude;
        // Either coordinate being zero switches to getLocation. The method returns without arming
        // an alarm when both stored values are still zero.
        if( (dLatitude == 0) || (dLongitude == 0) ) {
            getLocation( context );
            if( (thisLat == 0) && (thisLng == 0) ) {
                return;
            }
            fThisLatitude = thisLat;
            fThisLongitude = thisLng;
        }
        // Replaces the static kalender, so later reads in cekWaktuAndNotify and notifyUser see
        // this instance.
        kalender = new Kalender(context);
        kalender.lunarCalc(kalender.mCalendar,fThisLatitude,fThisLongitude);

        int iNextSolat = kalender.iNextSolat; // 0=subuh,1=terbit,2=dzuhur,3=ashar,4=maghrib,5=isya,6=besok
        String sNextSolat = kalender.sNextSolat;
        boolean bTerbenam=false;
        // Read straight from preferences, because the static field may not be filled yet on this
        // path.
        boolean bAktifSolat = prefs.getBoolean( context.getResources().getString(R.string.key_aktif_solat), true );
        // With the solat label off, only the stretch after index 3 is scheduled, and it aims at
        // index 4. Both windows become m_nPrePostTerbenam minutes. Otherwise bTerbenam stays false
        // and no special target is used.
        if( !bAktifSolat ) {
            if( kalender.iPrevSolat == 3 ) { // sudah ashar
                iNextSolat = 4;
                sNextSolat = kalender.namaSolat[4]; // maghrib
                lPreSolat = lPostSolat = m_nPrePostTerbenam * SEMENIT;
                bTerbenam=true;
            } else {
                bTerbenam=false;
            }
        } else {
            // Friday with the flag, index 2 next and past the midpoint: both windows become
            // 15*(n+1) minutes, 30 with the default index.
            if (kalender.isHariJumat() && m_bDisablePasJumatan && (kalender.iNextSolat == 2) && (kalender.lTimeNow >= kalender.lMidSolat)) {	// hari ini jumat dan berikutnya dzuhur
                lPreSolat = 15L * (m_nPraJumatan + 1) * SEMENIT;
                lPostSolat = 15L * (m_nPostJumatan + 1) * SEMENIT;
            } else if (kalender.isHariJumat() && m_bDisablePasJumatan && (kalender.iPrevSolat == 2) && (kalender.lTimeNow < kalender.lMidSolat)) {	// hari ini jumat dan sebelumnya dzuhur
                lPostSolat = 15L * (m_nPostJumatan + 1) * SEMENIT;
            } else {
                // Around index 1 the fixed 29-minute post window and 20-minute pre window replace
                // the preference-based ones.
                if (kalender.iPrevSolat == 1) { // post solat terbit
                    lPostSolat = m_nPostTerbit * SEMENIT;
                } else if (kalender.iNextSolat == 1) { // pra solat terbit
                    lPreSolat = m_nPreTerbit * SEMENIT;
                }
            }
        }

        // Whole minutes since the previous slot, measured from the minute-rounded now, and whole
        // minutes until the next slot.
        long lTimePrev = (currentTimeMillis-kalender.lPrevSolat) / SEMENIT;
        long lTimeNext = (kalender.lNextSolat-kalender.lTimeNow) / SEMENIT;
        // Hour and minute of the target, taken from the next slot or, with bTerbenam, from
        // waktuSolat at the chosen index.
        String s[] = kalender.tNextSolat.split(":");
        if( bTerbenam ) {
            s = kalender.waktuSolat[iNextSolat].split(":");
        }
        int hors = Integer.parseInt(s[0].trim());
        int menit = Integer.parseInt(s[1].trim());
        cal.set(Calendar.SECOND,12);

        // Sunset case once past the post window. Take a target of 18:00 with a 20-minute window.
        // From 16:00 the alarm goes to 17:40:01. Within a minute of 18:00 it goes to 18:20:01.
        // Anywhere between it stays at 18:00:01.
        if( (currentTimeMillis > (kalender.lPrevSolat+lPostSolat)) && (bTerbenam) ) {
            cal.set( Calendar.HOUR_OF_DAY, hors );
            cal.set( Calendar.MINUTE, menit );
            cal.set( Calendar.SECOND, 1 );
            cal.set( Calendar.MILLISECOND, 0 );
            long lTimeAlarm = cal.getTimeInMillis();
            long lNextRun = (lTimeAlarm - kalender.lTimeNow) / SEMENIT;
            if( (lNextRun > 0) && (lNextRun > m_nPrePostTerbenam) ) { // lebih dari batas notifikasi
                cal.add(Calendar.MINUTE, 0 - (m_nPrePostTerbenam));
            } else if( (lNextRun >= -1) && (lNextRun <= 1) ) { // pada menit-menit notifikasi masuk...
                cal.add(Calendar.MINUTE, m_nPrePostTerbenam );
            }
        } else if( (currentTimeMillis > (kalender.lPrevSolat+lPostSolat)) && (iNextSolat == 2) &&
                (lTimeNext > 89) ) {

            cal.set( Calendar.HOUR_OF_DAY, hors );
            cal.set( Calendar.MINUTE, menit );
            cal.set( Calendar.SECOND, 1 );
            cal.set( Calendar.MILLISECOND, 0 );
            long lTimeAlarm = cal.getTimeInMillis();
            long lNextRun =  (currentTimeMillis + (80 * SEMENIT)) - lTimeAlarm;
            if( lNextRun < 0 ) {
                cal.add(Calendar.MINUTE, -29);
                cal.add(Calendar.HOUR, -1);
            } else if( kalender.isHariJumat() && m_bDisablePasJumatan ) {
                cal.add(Calendar.MINUTE, 0 - 15 * (m_nPraJumatan + 1) );
            } else {
                cal.add(Calendar.MINUTE, 0 - (int)( lPostSolat / SEMENIT ) );
            }
        } else if( (currentTimeMillis > (kalender.lPrevSolat+lPostSolat)) && (nHour > (hors+1)) && (iNextSolat == 0) ) { // untuk besok pagi
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 1);
            cal.set(Calendar.MILLISECOND, 0);
        } else if( (lTimePrev >= 0) && (lTimePrev < lTimeNext) ) {
            long lTimePost = (lPostSolat/SEMENIT);
            if( lTimePrev < (lTimePost-1) ) { // set ke akhir waktu paska solat sebelumnya
                String sPrev = kalender.tPrevSolat;
                String f[] = sPrev.split(":");
                hors = Integer.parseInt(f[0].trim());
                menit = Integer.parseInt(f[1].trim());

                cal.set( Calendar.HOUR_OF_DAY, hors );
                cal.set( Calendar.MINUTE, menit );
                cal.set( Calendar.SECOND, 1 );
                cal.set( Calendar.MILLISECOND, 0 );
                cal.add(Calendar.MINUTE,(int)lTimePost);
            } else {
                // Past the post window, the alarm goes to one minute after the midpoint lMidSolat.
                // If the next time is already nearer than that, it goes to the pre window start.
                // That last branch still holds the next time's hour and minute from the tNextSolat
                // parse above.
                long hTimeMid = (kalender.lMidSolat - kalender.lPrevSolat) / SEMENIT;
                if (lTimeNext > hTimeMid) {
                    String sPrev = kalender.tPrevSolat;
                    String f[] = sPrev.split(":");
                    hors = Integer.parseInt(f[0].trim());
                    menit = Integer.parseInt(f[1].trim());

                    cal.set( Calendar.HOUR_OF_DAY, hors );
                    cal.set( Calendar.MINUTE, menit );
                    cal.set( Calendar.SECOND, 1 );
                    cal.set( Calendar.MILLISECOND, 0 );
                    cal.add(Calendar.MINUTE, (int)hTimeMid + 1);
                } else {
                    cal.set( Calendar.HOUR_OF_DAY, hors );
                    cal.set( Calendar.MINUTE, menit );
                    cal.set( Calendar.SECOND, 1 );
                    cal.set( Calendar.MILLISECOND, 0 );
                    cal.add(Calendar.MINUTE, 0-(int)(lPreSolat/SEMENIT));
                }
            }
        } else if( lTimeNext >= 0 ) {
            long lTimePre = (lPreSolat/SEMENIT);
            if( lTimeNext <= (lTimePre+1) ) {
                cal.set( Calendar.HOUR_OF_DAY, hors );
                cal.set( Calendar.MINUTE, menit );
                cal.set( Calendar.SECOND, 1 );
                cal.set( Calendar.MILLISECOND, 0 );
                if( kalender.isHariJumat() && (kalender.iNextSolat == 2) && m_bDisablePasJumatan ) {
                    cal.add(Calendar.MINUTE, (int)(lPostSolat/SEMENIT));
                }
            } else {
                cal.set(Calendar.HOUR_OF_DAY, hors);
                cal.set(Calendar.MINUTE, menit);
                cal.set(Calendar.SECOND, 1);
                cal.set(Calendar.MILLISECOND, 0);
                cal.add(Calendar.MINUTE, 0-(int)lTimePre);
            }
        }
        long lNextAlarm = cal.getTimeInMillis();
        long lLastAlarm = prefs.getLong(context.getResources().getString(R.string.key_lastAlarm),0);

        // A target within a minute of the one last recorded is armed again without updating
        // key_lastAlarm. Request code 0 and the same action match the existing PendingIntent, so
        // AlarmManager replaces the earlier alarm rather than adding one.
        if( (Math.abs(lNextAlarm-lLastAlarm) < SEMENIT) ) {
            cal.setTimeInMillis(lNextAlarm);
            Log.d(CEKLOG, "NextSchedule_alarm still " + cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + " next="+sNextSolat );
            Intent intentAlarm = new Intent(context, theClass);
            intentAlarm.setAction(ACTION_SCHEDULED_UPDATE);		// still set up with this intent
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Before API 19 set() is exact. From 19 set() may be deferred, so setExact keeps the
            // update on the minute.
            if( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC, lNextAlarm, pi);
            } else {
                alarmManager.setExact(AlarmManager.RTC, lNextAlarm, pi);
            }
        } else if( currentTimeMillis < lNextAlarm ) {
            // Every branch above that picks a target sets the second to 1, while the SECOND=12
            // marker leaves it at 12. A second of 1 therefore means some branch ran. If none matched, no alarm
            // is armed and key_lastAlarm is left unchanged.
            if( cal.get( Calendar.SECOND) == 1 ) { // hanya append pada detik ke satu
                Intent intentAlarm = new Intent(context, theClass);
                intentAlarm.setAction(ACTION_SCHEDULED_UPDATE);		// still set up with this intent
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Log.d(CEKLOG, "NextSchedule_alarm for " + cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + " next="+sNextSolat );
                if( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    alarmManager.set(AlarmManager.RTC, lNextAlarm, pi);
                } else {
                    alarmManager.setExact(AlarmManager.RTC, lNextAlarm, pi);
                }
                // Records the armed time, so a repeat computation of the same target takes the
                // re-arm path above.
                prefs.edit().putLong( context.getResources().getString(R.string.key_lastAlarm), lNextAlarm ).apply();
            }
        } else {
            // A target that is not after the rounded current time arms nothing, so the widget
            // waits for some other broadcast to update.
            Log.d(CEKLOG, "CurrentTime >= nextAlarm "+ cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + " for name="+sNextSolat );
        }
    }

    /**
     * Prefers the key_loclat/key_loclon pair and falls back to the key_netlat/key_netlon pair. If
     * both pairs sum to zero, thisLat and thisLng keep their previous values. Returns true only
     * when key_locname is non-empty and differs from the name already held.
     */
    private static boolean getLocation(Context context) {
        boolean bResult = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        float lat, lng, nlat, nlng;
        lat = pref.getFloat(context.getResources().getString(R.string.key_loclat), 0 );
        lng = pref.getFloat(context.getResources().getString(R.string.key_loclon), 0 );

        nlat = pref.getFloat(context.getResources().getString(R.string.key_netlat), 0 );
        nlng = pref.getFloat(context.getResources().getString(R.string.key_netlon), 0 );
        if( lat + lng != 0.0F ) {
            thisLat = lat;
            thisLng = lng;
        } else if( nlat + nlng != 0.0F ){
            thisLat = nlat;
            thisLng = nlng;
        }
        String scKotaBaru = pref.getString( context.getResources().getString(R.string.key_locname), "");
        if( (m_namaLokasi.compareTo(scKotaBaru) != 0) && !scKotaBaru.isEmpty() ) {
            m_namaLokasi = scKotaBaru;
            bResult = true;
        }
        return( bResult );
    }

    /**
     * Clears both playback flags, stops and releases any player and redraws the speaker icon.
     * notifyUser calls this first, so a new notification ends any audio still playing.
     */
    private void finishSound( Context context ) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().remove(context.getResources().getString(R.string.key_azanBerkumandang)).apply();
        sharedPrefs.edit().remove(context.getResources().getString(R.string.key_azanstop)).apply();

        if( m_Player != null ) {
            if( m_Player.isPlaying() ) {
                m_Player.stop();
            }
            m_Player.reset();
            m_Player.release();
            m_Player = null;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, theClass);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        updateDisplay( context, appWidgetManager, appWidgetIds );

    }

    /**
     * Returns -1 outside every window, 0 at the start of a slot, 1 in the pre window, 2 in the
     * post window and 3 for sun events at their start. Each hit has a tolerance of two minutes
     * either side. It also decides whether to notify, using the keys key_lastPlayed,
     * key_lastNotified and key_nextSkip to fire each case once per slot.
     */
    private int cekWaktuAndNotify( Context context ) {
        boolean bJumat = kalender.isHariJumat();
        int iNextSolat = kalender.iNextSolat; // 0=subuh,1=terbit,2=dzuhur,3=ashar,4=maghrib,5=isya,6=besok
        int iPrevSolat = kalender.iPrevSolat; // sebelumnya
        // Friday flags: the next slot is index 2, or the previous slot is index 1 or 2.
        boolean bNextPas = (bJumat && (iNextSolat == 2));
        boolean bPrevPas = (bJumat && ((iPrevSolat == 1) || (iPrevSolat == 2)));
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The next-slot index of the last pre notification. -1 when none is stored.
        int iLastNotified = sharedPrefs.getInt(context.getResources().getString(R.string.key_lastNotified), -1);
        long millis = System.currentTimeMillis();
        long lLastTouched = sharedPrefs.getLong(context.getResources().getString(R.string.key_lastTouched),0L);
        long lSinceTouched = millis - lLastTouched;
        String sName = kalender.sPrevSolat;
        String tName = kalender.tPrevSolat;
        String sNamaLokasi = context.getResources().getString(R.string.pref_notif_summary); // Lokasi Anda
        // Same condition under which onUpdate shows entry 4 with the solat label off.
        boolean bSun = (!m_bAktifSolat && (((iPrevSolat == 3) && (millis > kalender.lMidSolat)) || ((iPrevSolat == 5) && (millis < kalender.lMidSolat))) );
        String sJumatan = "Jumatan";
        // lPostNow measures from the real time and lPreNow from kalender's lTimeNow. Both are
        // truncated to whole minutes.
        long lPostNow = (millis - kalender.lPrevSolat) / SEMENIT;
        long lPreNow = (kalender.lNextSolat - kalender.lTimeNow) / SEMENIT;
        // Morning cases: index 1 is next within m_nPreTerbit minutes, index 1 passed at most a
        // minute ago, or exactly m_nPostTerbit minutes ago.
        boolean bPagi = ((iNextSolat == 1) && (lPreNow <= m_nPreTerbit)) || ((iPrevSolat == 1) && (lPostNow <= 1));
        bPagi = bPagi || ((iPrevSolat == 1) && (lPostNow == (m_nPostTerbit)));
        if( m_namaLokasi.length() > 0 ) { // pakai nama kota bila ada
            sNamaLokasi = m_namaLokasi;
        }
        int iPreSolat = (m_nPraSolat+1) * 5; // lima menitan
        int iPostSolat = (m_nPostSolat+1) * 10; // sepuluh menitan
        // Only the first matching rule changes a window. The Friday-next rule wins over
        // Friday-previous, which wins over morning.
        if( bNextPas && m_bDisablePasJumatan) {
            iPreSolat = (m_nPraJumatan + 1) * 15;
        } else if( bPrevPas && m_bDisablePasJumatan) {
            iPostSolat = (m_nPostJumatan + 1) * 15;
        } else if( bPagi ) {
            iPreSolat = m_nPreTerbit;
            iPostSolat = (int)(m_lPostTerbit/SEMENIT);
        }
        // For sun events the distances are measured against today's entry 4 time. From 2 to 20
        // minutes before it, lPostNow keeps its distance from the previous slot. For a target of
        // 18:00, at 17:40 lPreNow is 20 and falls in the 18–22 pre band. At 18:00:30 both
        // distances are 0 and the result is 0.
        if( bSun ) {
            sName = kalender.namaSolat[4];
            tName = kalender.waktuSolat[4];
            String s[] = tName.split(":");
            int hors = Integer.parseInt(s[0].trim());
            int menit = Integer.parseInt(s[1].trim());
            Calendar cal = Calendar.getInstance();
            cal.set( Calendar.HOUR_OF_DAY, hors );
            cal.set( Calendar.MINUTE, menit );
            cal.set( Calendar.SECOND, 0 );
            cal.set( Calendar.MILLISECOND, 0 );
            long lTimeA = cal.getTimeInMillis();
            lPreNow = (lTimeA - kalender.lTimeNow) / SEMENIT;
            if( (lPreNow <= 1) || (lPreNow > m_nPrePostTerbenam) ) {
                lPostNow = (millis - lTimeA)/SEMENIT;
                lPreNow = (lPreNow < 0) ? 0-lPreNow : lPreNow;
            }
            iPreSolat = m_nPrePostTerbenam;
            iPostSolat = m_nPrePostTerbenam;
        }
        int iTimer = -1;
        // Both distances must be no more than two minutes negative. lPostNow at most 2 is checked
        // first, so a slot start wins over the pre and post windows.
        if( (lPostNow >= -2) && (lPreNow >= -2) ) {
            if( lPostNow <= 2 ){
                iTimer = 0;
            } else if( (lPostNow <= (iPostSolat+2)) && (lPostNow >= (iPostSolat-2)) ) {
                iTimer = 2;
            } else if( (lPreNow <= (iPreSolat+2)) && (lPreNow >= (iPreSolat-2)) ) {
                iTimer = 1;
            } else if( (lPostNow>(iPostSolat+2)) || (lPreNow>(iPreSolat+2)) ) { // reset Shared Preference!
                sharedPrefs.edit().remove(context.getResources().getString(R.string.key_lastNotified)).apply();
                sharedPrefs.edit().remove(context.getResources().getString(R.string.key_lastPlayed)).apply();
                sharedPrefs.edit().remove(context.getResources().getString(R.string.key_nextSkip)).apply();
            }
        }
        // Reloads the skip index saved by the Skip action, overriding whatever an earlier call
        // left in the static field.
        m_iNextSkip = sharedPrefs.getInt(context.getResources().getString(R.string.key_nextSkip),-1);
        if( iTimer == 0 ) {
            int iLastPlayed = sharedPrefs.getInt(context.getResources().getString(R.string.key_lastPlayed),-1);
            // key_lastPlayed holds the slot index whose start was already handled, so the start
            // case runs once per slot across the whole ±2-minute band.
            if( iLastPlayed != iPrevSolat ) {
                sharedPrefs.edit().putInt(context.getResources().getString(R.string.key_lastPlayed), iPrevSolat).apply();
                if( bSun ) {
                    if( m_bNotifSun ) {
                        if( m_iNextSkip != 4 ) {
                            CharSequence sResult = Html.fromHtml("&#127751; [" + sName + " &#8226; " + tName + "] &#127747;");
                            String sub = sResult.toString();
                            notifyUser(context, context.getResources().getString(R.string.show_pas) + " " + sName, sNamaLokasi, true, sub);
                        }
                    }
                    iTimer = 3;
                } else if( !bPagi ) {
                    if( !(bPrevPas && m_bDisablePasJumatan) ) {
                        if( m_bIsnotify ) {
                            CharSequence sResult = Html.fromHtml("&#9770; [" + sName + " &#8226; " + tName + "] &#128226");
                            String sub = sResult.toString();
                            if( m_iNextSkip == iPrevSolat ) {
                                notifyUser(context, context.getResources().getString(R.string.show_pas) + " " + sName, sNamaLokasi, true, sub);
                            } else {
                                m_iNextSkip = iPrevSolat;
                                notifyUser(context, context.getResources().getString(R.string.show_pas) + " " + sName, sNamaLokasi, false, sub);
                            }
                        }
                    }
                } else {
                    // Morning start: posts unless the skip index already names this slot, and
                    // reports 3 either way.
                    if( m_bNotifSun ) {
                        if( m_iNextSkip != iPrevSolat ) {
                            CharSequence sResult = Html.fromHtml("&#127749; [" + sName + " &#8226; " + tName + "] &#127748;");
                            String sub = sResult.toString();
                            notifyUser(context, context.getResources().getString(R.string.show_pas) + " " + sName, sNamaLokasi, true, sub);
                        }
                    }
                    iTimer = 3;
                }
            }
        } else {
            CharSequence sResult=null;
            String sub = "";
            // Pre window: sun events mark index 4 as skipped. Morning uses the next slot's name.
            // The regular case posts once per next index, clears the touch record and sets the
            // skip index, or -1 on a Friday index 2. With notifications off and index 6 next, the
            // notification is cancelled through an empty title.
            if( iTimer == 1 ) {
                if( bSun ) {
                    if( m_bNotifSun ) {
                        sResult = Html.fromHtml("&#129414;&#128019;&#128036;&#129442; [" + sName + " &#8226; " + tName + "] &#127751;");
                        sub = sResult.toString();
                        notifyUser(context, context.getResources().getString(R.string.show_pra) + " " + sName, sNamaLokasi, true, sub);
                        m_iNextSkip = 4;
                    }
                }else if( bPagi ) {
                    if( m_bNotifSun ) {
                        sName = kalender.sNextSolat;
                        sResult = Html.fromHtml("&#128038; [" + sName + " &#8226; " + kalender.tNextSolat + "] &#127749;");
                        sub = sResult.toString();
                        m_iNextSkip = iNextSolat;
                        notifyUser(context, context.getResources().getString(R.string.show_pra) + " " + sName,sNamaLokasi, true, sub);
                    }
                } else {
                    if( m_bIsnotify ) {
                        sName = kalender.sNextSolat;
                        if( bNextPas && m_bDisablePasJumatan) {
                            sName = sJumatan;
                        }
                        if( iLastNotified != iNextSolat ) {
                            sharedPrefs.edit().putInt(context.getResources().getString(R.string.key_lastNotified), iNextSolat).apply();
                            sharedPrefs.edit().remove(context.getResources().getString(R.string.key_lastTouched)).apply();
                            sResult = Html.fromHtml("&#10145; &#128332; [" + sName + " &#8226; " + kalender.tNextSolat + "]");
                            sub = sResult.toString();
                            m_iNextSkip = iNextSolat;
                            if( bNextPas && m_bDisablePasJumatan) {
                                m_iNextSkip = -1;
                            }
                            notifyUser(context, context.getResources().getString(R.string.show_pra) + " " + sName, sNamaLokasi, true, sub);
                        }
                    } else {
                        if( iNextSolat == 6 ) {
                            notifyUser(context, "", "", false,"" );
                        }
                    }
                }
                // Clearing key_lastPlayed here lets the following slot start run its once-only
                // branch.
                sharedPrefs.edit().remove(context.getResources().getString(R.string.key_lastPlayed)).apply();
            } else if( iTimer == 2 ) {
                if( m_Player == null ) { // belum diputer
                    int iLastPlayed = sharedPrefs.getInt( context.getResources().getString(R.string.key_lastPlayed), -1 );
                    sName = kalender.sPrevSolat;
                    if( bPagi ) {
                        notifyUser( context, "", "", false,"" );
                    } else if( m_bIsnotify ) {
                        if( bPrevPas && m_bDisablePasJumatan) {
                            sName = sJumatan;
                            sResult = Html.fromHtml("[" + sName + " &#8226; " + tName + "] &#9888; &#128308;");
                            sub = sResult.toString();
                            notifyUser(context, context.getResources().getString(R.string.show_paska) + " " + sName, sNamaLokasi, true, sub);
                        } else if( iLastPlayed == iPrevSolat ) {
                            sResult = Html.fromHtml("[" + sName + " &#8226; " + tName + "] &#9888; &#128308;");
                            sub = sResult.toString();
                            if( m_iNextSkip != iPrevSolat ) {
                                if( (lLastTouched > 0) && (lSinceTouched < iPostSolat * (long) SEMENIT) ) { // sudah di touch
                                    m_iNextSkip = -1;
                                } else {
                                    m_iNextSkip = -1;
                                    notifyUser(context, context.getResources().getString(R.string.show_paska) + " " + sName, sNamaLokasi, true, sub);
                                }
                            }
                        }
                    }
                    // Both keys are cleared after the first post-window pass, so later passes
                    // inside the same ±2-minute band do nothing.
                    sharedPrefs.edit().remove(context.getResources().getString(R.string.key_lastTouched)).apply();
                    sharedPrefs.edit().remove(context.getResources().getString(R.string.key_lastPlayed)).apply();
                }
            }
        }
        // A negative skip index removes the saved one instead of storing -1.
        if( m_iNextSkip < 0 ) {
            sharedPrefs.edit().remove(context.getResources().getString(R.string.key_nextSkip)).apply();
        }

        // In the Friday index-2 pre window, nonAktifkanHape(true) runs 25 seconds later on this
        // thread's Looper. Once past index 2 on a Friday, a stored do-not-disturb state is undone.
        if( (iTimer == 1) && (bNextPas && m_bDisablePasJumatan) ) {
            final Handler handler = new Handler();
            final Context kontext = context;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nonAktifkanHape( kontext, true );
                }
            }, 25 * 1000);
        } else if( bJumat && m_bDisablePasJumatan && (iTimer != 0) && (iPrevSolat == 2)
                && (m_bDoNotDisturb || sharedPrefs.getBoolean(DO_NOT_DISTURB, false)) ) { // pada saat sesudah jumatan lewat, juga dari proses sebelumnya
            nonAktifkanHape( context, false );
        }
        return( iTimer );
    }

    /**
     * true records the current non-zero ringer and music levels and, on API 23+ with policy
     * access, sets a priority filter that only lets alarms through. false sets the filter back to
     * ALL, puts the ringer mode back to normal and restores volumes. Both paths persist
     * DO_NOT_DISTURB.
     */
    private void nonAktifkanHape( Context context, boolean bJumatan ) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int vRinger = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        int vMusicVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if( bJumatan ) {
            if (vRinger > 0) {
                m_vRingerVolume = vRinger;
            }
            if (vMusicVol > 0) {
                m_vMusicVolume = vMusicVol;
            }
        }
        if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ){
            int iFilter = NotificationManager.INTERRUPTION_FILTER_ALL;
            NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                if (bJumatan) {
                    iFilter = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                    notificationManager.setNotificationPolicy(new NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS,0,0));
                    m_bDoNotDisturb=true;
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(DO_NOT_DISTURB, true).apply();
                }
                notificationManager.setInterruptionFilter(iFilter);
            }
        }
        if( !bJumatan ) {
            audioManager.setRingerMode( AudioManager.RINGER_MODE_NORMAL ); // set it back
            vRinger = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            vMusicVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // With the ringer at zero and nothing remembered, half the maximum plus one is used,
            // so a maximum of 15 gives 8. Music is restored only when it is also at zero. A
            // non-zero ringer is simply recorded.
            if( vRinger <= 0 ) {
                if( m_vRingerVolume <= 0 ) {
                    m_vRingerVolume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)/2) + 1;
                }
                if( m_vMusicVolume <= 0 ) {
                    m_vMusicVolume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2) + 1;
                }
                if( vMusicVol > 0 ) {
                    m_vMusicVolume = vMusicVol;
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_vMusicVolume, AudioManager.FLAG_PLAY_SOUND );
                }
                audioManager.setStreamVolume(AudioManager.STREAM_RING, m_vRingerVolume, AudioManager.FLAG_ALLOW_RINGER_MODES );
            } else {
                m_vRingerVolume = vRinger; // catat vRinger
                if( vMusicVol > 0 ) {
                    m_vMusicVolume = vMusicVol;
                }
            }
            m_bDoNotDisturb=bJumatan;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(DO_NOT_DISTURB, bJumatan).apply();
        }
    }

    /**
     * Starts with finishSound, so any running player is released before a new post. An empty title
     * only cancels, and returns before the last-title and time keys are written. The title's
     * contents and first letter pick the large icon, the action buttons and, further down, the
     * sound.
     */
    private void notifyUser( Context context, String title, String summary, boolean withSound, String subText ) {
        finishSound( context );
        Intent notificationIntent = new Intent(context, MainActivity.class).setAction("KALENDER");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        if( title.length() == 0 ) { // judul kosong: batalkan notifikasi
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }

        Intent prefsIntent = new Intent( context, PrefsActivity.class );
        prefsIntent.putExtra( "notif", 123 );
        PendingIntent prefPending = PendingIntent.getActivity( context,1,  prefsIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        Intent flashIntent = new Intent( context, FlashActivity.class );
        PendingIntent flashPending = PendingIntent.getActivity( context,0,  flashIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        // The three service PendingIntents share request code 0 but carry different actions, so
        // Android keeps them as separate intents. FLAG_ONE_SHOT lets each fire only once.
        PendingIntent skipPending = PendingIntent.getService(context, 0,
                new Intent(context, SkipActionService.class).setAction("SKIP"),
                PendingIntent.FLAG_ONE_SHOT);
        PendingIntent mutePending = PendingIntent.getService(context, 0,
                new Intent(context, SkipActionService.class).setAction("MUTE"),
                PendingIntent.FLAG_ONE_SHOT);
        PendingIntent okePending = PendingIntent.getService(context, 0,
                new Intent(context, SkipActionService.class).setAction("OKE"),
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Action cekAction = new NotificationCompat.Action.Builder(0, "Cek", flashPending).build();
        NotificationCompat.Action prefsAction = new NotificationCompat.Action.Builder(0, "Set", prefPending).build();
        NotificationCompat.Action skipAction = new NotificationCompat.Action.Builder(0, "Skip", skipPending).build();
        NotificationCompat.Action muteAction = new NotificationCompat.Action.Builder(0, "Mute", mutePending).build();
        NotificationCompat.Action okeAction = new NotificationCompat.Action.Builder(0, "Oke", okePending).build();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID );
        mBuilder.addAction(cekAction);

        Bitmap bm = null;
        // substring(0, 1) cannot fail here, because an empty title has already returned.
        Boolean adaTerbit = title.contains("Terbit");
        Boolean adaTerbenam = title.contains("Terbenam");
        Boolean adaJumatan = title.contains("Jumatan");
        boolean tunggu = false;
        if( adaTerbenam ) {
            if( title.substring(0, 1).equalsIgnoreCase("S") ) {
                bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.sunset);
                mBuilder.addAction(okeAction);
            } else if( title.substring(0, 1).equalsIgnoreCase("J") ) {
                bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ayam);
                mBuilder.addAction(skipAction);
            }
        } else if( adaTerbit ) {
            if (title.substring(0, 1).equalsIgnoreCase("S")) {
                bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.sunrise);
                mBuilder.addAction(okeAction);
            } else if (title.substring(0, 1).equalsIgnoreCase("J")) {
                bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.burung);
                mBuilder.addAction(skipAction);
            }
        } else {
            mBuilder.addAction(prefsAction);
            // A title starting with S, sent with withSound and not about Terbit or Terbenam, sets
            // tunggu. No notification is built then; only the sound handling below runs.
            if (title.substring(0, 1).equalsIgnoreCase("S")) { // Start Azan
                if( withSound ) {
                    tunggu = true;
                } else {
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.azan);
                    mBuilder.addAction(muteAction);
                }
            } else if (title.substring(0, 1).equalsIgnoreCase("J")) {
                bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.bedug);
                if( adaJumatan ) {
                    mBuilder.addAction(okeAction);
                } else {
                    mBuilder.addAction(skipAction);
                }
            } else if (title.substring(0, 1).equalsIgnoreCase("B")) {
                if( !adaJumatan ) {
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.kentongan);
                }
                mBuilder.addAction(okeAction);
            }
        }
        if( !tunggu ) {
            mBuilder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setSound(null)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_icon)
                    .setColor( context.getResources().getColor(R.color.colorPrimary))
                    .setTicker("Notifikasi")
                    .setContentTitle(title)
                    .setContentText(summary)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(getDeletedIntent(context))
                    .setStyle( new NotificationCompat.DecoratedCustomViewStyle() );
            if (bm != null) {
                mBuilder.setLargeIcon(bm);
            }
            if( subText.length() > 0 ) {
                mBuilder.setSubText( subText );
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mBuilder.setPriority( Notification.PRIORITY_MAX );
            }
            if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setCategory(Notification.CATEGORY_ALARM);
            }
            // Terbit and Terbenam notices blink red; all others blink green.
            if( !adaTerbit && !adaTerbenam ) {
                mBuilder.setLights(Color.GREEN, 3000, 1000);
            } else {
                mBuilder.setLights(Color.RED, 3000, 1000);
            }
            Boolean bVibrate = false;
            // The vibration pattern applies only when vibration is enabled and the device has a
            // vibrator. Without withSound an empty pattern is set.
            if( m_bBergetar ) {
                if( withSound ) {
                    bVibrate=true;
                    mBuilder.setVibrate(new long[]{500, 1000, 300, 300, 300, 300, 300, 500, 500, 1000});
                } else {
                    mBuilder.setVibrate(new long[]{});
                }
            }
            // Before API 26 the post needs the app's notifications on. From 26 on it needs
            // do-not-disturb policy access here, or the API 26 block below posts.
            boolean bAllowIt = (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    && NotificationManagerCompat.from(context).areNotificationsEnabled();
            if( (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && notificationManager.isNotificationPolicyAccessGranted() ) {
                if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_TITLE, importance );
                    mChannel.setDescription("Berlaku jika widget hape dipasang");
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.GREEN);
                    mChannel.enableVibration(true);
                    mChannel.setSound( null, null );
                    if( bVibrate ) {
                        mChannel.setVibrationPattern(new long[]{500, 1000, 300, 300, 300, 300, 300, 500, 500, 1000});
                    }

                    notificationManager.createNotificationChannel(mChannel);
                    bAllowIt = mChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
            }
            if( bAllowIt ) {
                notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
            // From API 26 the channel is created again and the post depends on the system's stored
            // channel importance. Re-creating an existing channel keeps a level the user changed,
            // so a channel the user turned off blocks the post. A second notify with the same id
            // replaces the first.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = NOTIFICATION_CHANNEL_ID;
                CharSequence name = NOTIFICATION_TITLE;
                String Description = NOTIFICATION_BRIEF;
                int importance = NotificationManager.IMPORTANCE_HIGH;
                bAllowIt = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? NotificationManagerCompat.from(context).areNotificationsEnabled() : false;
                if (!TextUtils.isEmpty(CHANNEL_ID)) {
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                    mChannel.setDescription(Description);
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.GREEN);
                    mChannel.enableVibration(true);
                    mChannel.setSound( null, null );
                    if (bVibrate) {
                        mChannel.setVibrationPattern(new long[]{500, 1000, 300, 300, 300, 300, 300, 500, 500, 1000});
                    } else {
                        mChannel.setVibrationPattern(new long[]{0});
                    }
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(mChannel);
                        mChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
                        if (mChannel != null) {
                            bAllowIt = mChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                        }
                    }
                }
                if (bAllowIt) {
                    notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                }
            }
        }
        // The title and time are stored even when no notification was actually shown, for example
        // when tunggu is set or posting is blocked.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putString( context.getResources().getString(R.string.key_lastNotifTitle), title ).apply();
        sharedPrefs.edit().putLong( context.getResources().getString(R.string.key_lastNotifTime), System.currentTimeMillis() ).apply();
        long currentTimeMillis = System.currentTimeMillis();
        // If key_lastTouched is absent, lSinceTouched is the whole epoch time and counts as "not
        // touched".
        long lSinceTouched = currentTimeMillis - sharedPrefs.getLong( context.getResources().getString(R.string.key_lastTouched),0L);
        Uri soundUri = null;
        // Pre and post window lengths in ms used to hold back sounds after a recent tap. A Friday
        // with index 2 next widens the pre window to 15*(n+1) minutes.
        long lPreSolat  = (long)(m_nPraSolat + 1) * 5 * SEMENIT; // lima menitan
        long lPostSolat = (long)(m_nPostSolat + 1) * 10 * SEMENIT; // sepuluh menitan
        if( kalender != null ) {
            if( (kalender.isHariJumat() && (kalender.iNextSolat == 2)) ) {
                lPreSolat = (long) (m_nPraJumatan + 1) * 15 * SEMENIT; // lima belas menitan
            }
        }
        long lPerSolat = lPreSolat + lPostSolat;
        String soundName = "";
        boolean bPasca = false;
        // Terbenam and Terbit titles pick a ringtone by first letter, and m_bSenyap silences every
        // sound. With withSound, S starts the azan player muted, J picks the pre sound and B picks
        // the post sound, which is dropped for Jumatan when the flag is set.
        if( adaTerbenam ) {
            if( !m_bSenyap ) {
                if( title.substring(0, 1).equalsIgnoreCase("J") ) {
                        soundName = "ayam";
                } else {
                    soundName = "gong";
                }
            }
        } else if( adaTerbit ) {
            if( !m_bSenyap ) {
                if( title.substring(0, 1).equalsIgnoreCase("J") ) {
                        soundName = "birdsong";
                } else {
                    soundName = "gong";
                }
            }
        } else if( withSound ) {
            if( !m_bSenyap ) {
                if (title.substring(0, 1).equalsIgnoreCase("S")) { // Start Azan
                    if( m_Player == null && m_bAzan ) {
                        if( title.contains("Subuh") ) {
                            m_Player = MediaPlayer.create(context, R.raw.subuh);
                        } else {
                            m_Player = MediaPlayer.create(context, R.raw.adzans);
                        }
                        if( m_Player != null ) {
                            class OtherThanDefaultOnCompletionListener implements MediaPlayer.OnCompletionListener {
                                Context mContext = null;
                                public OtherThanDefaultOnCompletionListener(Context con) {
                                    super();
                                    mContext = con;
                                }

                                public void onCompletion(MediaPlayer mp) {
                                    finishSound( mContext );
                                }
                            }
                            // The player starts at zero volume and the icon shows muted, so the
                            // user unmutes it with a tap on the widget.
                            m_bMuted=true;
                            m_Player.setVolume(0.0F,0.0F); // mulai dalam keadaan mute
                            sharedPrefs.edit().putBoolean(context.getResources().getString(R.string.key_azanBerkumandang), true).apply();
                            m_Player.setOnCompletionListener(new OtherThanDefaultOnCompletionListener( context ) );
                            m_Player.start();
                        }
                    }
                } else if (title.substring(0, 1).equalsIgnoreCase("J")) {
                    switch (m_nPraSound) {
                        case 0: // bedug
                            soundName = "bedug";
                            break;
                        case 1: // notif
                            soundName = "notif";
                            break;
                    }
                } else if (title.substring(0, 1).equalsIgnoreCase("B")) {
                    switch (m_nPostSound) {
                        case 0: // bedug
                            if( !adaJumatan || !m_bDisablePasJumatan ) {
                                soundName = "bedug";
                            }
                            break;
                        case 1: // notif
                            if( !adaJumatan || !m_bDisablePasJumatan )  {
                                soundName = "notif";
                            }
                            break;
                    }
                    bPasca = true;
                }
            }
        } else {
            if( !m_bSenyap ) {
                if (m_Player == null && m_bAzan) {
                    if( title.contains("Subuh") ) {
                        m_Player = MediaPlayer.create(context, R.raw.subuh);
                    } else {
                        m_Player = MediaPlayer.create(context, R.raw.adzans);
                    }
                    if( m_Player != null ) {
                        class OtherThanDefaultOnCompletionListener implements MediaPlayer.OnCompletionListener {
                            Context mContext = null;
                            public OtherThanDefaultOnCompletionListener(Context con) {
                                super();
                                mContext = con;
                            }
                            public void onCompletion(MediaPlayer mp) {
                                finishSound( mContext );
                            }
                        }
                        int iPrevSlt = kalender.iPrevSolat;
                        if( kalender.isHariJumat() && (iPrevSlt == 2) ) {
                            lPreSolat = (long) (m_nPraJumatan + 1) * 15 * SEMENIT;
                        }
                        if (lSinceTouched <= lPreSolat) { // baru saja disentuh, mulai dalam keadaan mute
                            m_bMuted=true;
                            m_Player.setVolume(0.0F,0.0F);
                            sharedPrefs.edit().putLong( context.getResources().getString(R.string.key_lastTouched), currentTimeMillis ).apply();
                        } else {
                            m_bMuted=false;
                            m_Player.setVolume(1.0F, 1.0F); // full vol
                        }
                        sharedPrefs.edit().putBoolean(context.getResources().getString(R.string.key_azanBerkumandang), true).apply();
                        m_Player.setOnCompletionListener(new OtherThanDefaultOnCompletionListener( context ) );
                        m_Player.start();
                    }
                }
            }
        }
        // Post sounds need the last tap to be older than the pre and post windows together; others
        // need it older than the pre window alone. With 10-minute windows and a tap 15 minutes
        // ago, a pre sound plays and a post sound does not.
        if( (soundName.length() > 0) && (bPasca ? (lSinceTouched > lPerSolat) : (lSinceTouched > lPreSolat)) ) {
            // soundName names a raw resource of this package.
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
        }
        try {
            if( soundUri != null ) {
                // Kept in a static field so the Oke and Skip actions can stop it. Any failure
                // while loading or playing is printed and ignored.
                m_Ringtone = RingtoneManager.getRingtone(context, soundUri);
                if( m_Ringtone != null ) {
                    m_Ringtone.play();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * setDeleteIntent sends this broadcast when the user dismisses the notification.
     */
    protected PendingIntent getDeletedIntent(Context context) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("notification_cancelled");
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Fills the instance and static settings that cekWaktuAndNotify, notifyUser and
     * _scheduleNextUpdate read. With the solat label off, azan and notifications are forced off.
     * The list preferences are stored as strings, and a non-numeric value makes parseInt throw.
     */
    private void readPreferences( Context context ) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        m_prefWarna = sharedPrefs.getInt(context.getResources().getString(R.string.key_ambilwarna), ContextCompat.getColor(context, R.color.def_frontcolor));
        m_prefLabel = sharedPrefs.getInt(context.getResources().getString(R.string.key_pref_label), ContextCompat.getColor(context, R.color.colorPrimary));
        m_bRembulan = sharedPrefs.getBoolean(context.getResources().getString(R.string.key_rembulan), true);
        m_bNotifSun = sharedPrefs.getBoolean(context.getResources().getString(R.string.key_notifsun), true );
        m_bSenyap = sharedPrefs.getBoolean(context.getResources().getString(R.string.key_senyap), false);
        m_bAktifSolat = sharedPrefs.getBoolean(context.getResources().getString(R.string.key_aktif_solat), true);
        if( !m_bAktifSolat ) {
            m_bAzan = m_bIsnotify = false;
        } else {
            m_bAzan = sharedPrefs.getBoolean(context.getResources().getString(R.string.key_pref_azan), true);
            m_bIsnotify = sharedPrefs.getBoolean(context.getResources().getString(R.string.key_pref_isnotify), true);
        }
        String sPraRemind = sharedPrefs.getString(context.getResources().getString(R.string.key_pref_notiftimeprasolat), "1");
        String sPostRemind = sharedPrefs.getString(context.getResources().getString(R.string.key_pref_notiftimepostsolat), "0");
        String sPraJumatan = sharedPrefs.getString(context.getResources().getString(R.string.key_pref_notiftimeprajumatan), "1");
        String sWarningBefore = sharedPrefs.getString(context.getResources().getString(R.string.key_pref_notifprasound), "0");
        String sWarningAfter = sharedPrefs.getString(context.getResources().getString(R.string.key_pref_notifpostsound), "1");
        m_bBergetar = sharedPrefs.getBoolean( context.getResources().getString(R.string.key_notifbergetar), false );
        m_bDisablePasJumatan = sharedPrefs.getBoolean( context.getResources().getString(R.string.key_pref_pasjumatan), true );

        m_nPraSolat = Integer.parseInt( sPraRemind );
        m_nPostSolat = Integer.parseInt( sPostRemind );
        m_nPraJumatan = Integer.parseInt( sPraJumatan );
        m_nPraSound = Integer.parseInt( sWarningBefore );
        m_nPostSound = Integer.parseInt( sWarningAfter );

        // Vibration is turned off on devices without a vibrator, whatever the preference says.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if( !v.hasVibrator() ) {
            m_bBergetar=false;
        }
    }

    /**
     * Handles the Skip, Mute and Oke notification buttons on the IntentService worker thread,
     * through the static player, ringtone and skip index of the provider.
     */
    public static class SkipActionService extends IntentService {
        public SkipActionService() {
            super(SkipActionService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();

            Context context = getApplicationContext();
            // Oke and Skip stop the ringtone and cancel the notification while marking it touched.
            // Skip also saves the current skip index, which cekWaktuAndNotify reloads on its next
            // run.
            if( action.equals("OKE") || action.equals("SKIP") ) {
                if( m_Ringtone != null ) {
                    if( m_Ringtone.isPlaying() ) {
                        m_Ringtone.stop();
                    }
                    m_Ringtone = null;
                }
                disableNextNotif(context);
                if( action.equals("SKIP") ) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                    sharedPrefs.edit().putInt(context.getResources().getString(R.string.key_nextSkip), m_iNextSkip).apply();
                }
            } else if( action.equals("MUTE") ) { // mute azan
                // Mute only affects a player that is playing. It sets the volume to zero and
                // redraws the speaker icon, then cancels the notification in every case.
                if( (m_Player != null) ) {
                    if (m_Player.isPlaying()) {
                        m_Player.setVolume( 0.0F, 0.0F );
                        m_bMuted=true;
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        ComponentName thisWidget = new ComponentName(context, theClass);
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                        TabletWidgetProvider.updateDisplay( context, appWidgetManager, appWidgetIds );
                    }
                }
                disableNextNotif(context);
            }
        }
    }

}
