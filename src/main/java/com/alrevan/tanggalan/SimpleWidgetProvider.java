/*
 * Shows on a home-screen widget the day and pasaran names, the day and month, and the
 * masehiToHijriah date, colored by holiday checks, with a label for the nearby Kalender slot and a
 * moon-age picture. Alarms with ACTION_SCHEDULED_UPDATE reach onReceive, which runs onUpdate: it
 * draws every widget, calls cekWaktuAndNotify to place now against the slot windows and maybe
 * notify and play sound through notifyUser, then has _scheduleNextUpdate set the next exact alarm.
 * Moon-icon taps and the notice buttons in SkipActionService mute the MediaPlayer or cancel the
 * notice. Static fields and preference keys such as key_lastTouched and key_nextSkip carry state
 * between these calls.
 */
package com.alrevan.tanggalan;

import android.app.AlarmManager;
import android.app.IntentService;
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

/**
 * Receives the widget broadcasts. Static fields outlive a single broadcast and are shared with
 * SkipActionService in the same process, while the non-static fields start from their initial
 * values on each provider object and are refreshed by readPreferences inside onUpdate.
 */
public class SimpleWidgetProvider extends AppWidgetProvider {
    private static final Class theClass = SimpleWidgetProvider.class;
    private static final int layoutID = R.layout.simple_widget;
    /**
     * Preference key telling whether a widget is placed; written by setWidgetActive and by the
     * first scheduler run in a process.
     */
    private static final String ACTIVE_WIDGET = "Widget_hape_active";
    /**
     * Preference key recording that nonAktifkanHape switched priority mode on, so the restore can
     * still happen after a process restart.
     */
    private static final String DO_NOT_DISTURB = "Widget_hape_dnd";
    /**
     * Action of the alarm broadcast set by _scheduleNextUpdate; onReceive answers it by refreshing
     * mInformasi and running onUpdate.
     */
    private static final String ACTION_SCHEDULED_UPDATE = "com.alrevan.tanggalan.SCHEDULED_UPDATE";
    /**
     * Action sent when the moon icon is tapped; onReceive toggles the player's mute state on it.
     */
    private static final String USER_ACTION = "YouJustDidIt";
    private static final String CEKLOG = "CEKIT1";
    /**
     * Request codes for the PendingIntents behind the date texts and behind the label.
     */
    private static final int MY_LOKASI_ID = 12345;
    private static final int MY_JADWAL_ID = 16789;
    /**
     * Every notice uses this ID, so a new notice replaces the one shown and
     * cancel(NOTIFICATION_ID) clears whichever is up.
     */
    private static final int NOTIFICATION_ID = 5171;
    /**
     * Channel used for the notices from Android 8 on.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "widget_hape_id_01";
    private static final String NOTIFICATION_TITLE = "Notifikasi widget Hape";
    private static final String NOTIFICATION_BRIEF = "Berlaku jika widget hape dipasang";
    /**
     * One minute in milliseconds; every window below is a multiple of it, and minute counts are
     * obtained by dividing by it.
     */
    private static final int SEMENIT = 60000;

    /**
     * tglBulan lengths above maxTglLength get the small size and below minTglLength the large one;
     * lengths 8 to 10 get the medium size.
     */
    private static final int minTglLength = 8;
    private static final int maxTglLength = 10;
    private static final int textSizeSmall = 16;
    private static final int textSizeMedium = 20;
    private static final int textSizeLarge = 24;
    /**
     * Coordinates used by onUpdate when getLocation leaves either coordinate at zero.
     */
    private static final float defLatitude = -6.169866f;
    private static final float defLongitude = 106.830956f;
    /**
     * Colors for the date texts and the label, overwritten by readPreferences before each widget
     * is drawn.
     */
    private int m_prefWarna = Color.WHITE;
    private int m_prefLabel = Color.argb(255, 255, 96, 46);
    private static Kalender kalender;
    private boolean m_bAktifSolat = true;
    private boolean m_bAzan = true;
    private boolean m_bSenyap = false;
    private static boolean m_bNotifSun = true;
    private static boolean m_bRembulan = true;
    private boolean m_bIsnotify = true;
    private boolean m_bBergetar = true;
    /**
     * 29 minutes in milliseconds, the same span as m_nPostTerbit; onUpdate and cekWaktuAndNotify
     * compare elapsed milliseconds against it.
     */
    private static long m_lPostTerbit = 29 * SEMENIT;
    /**
     * Those of these static settings that readPreferences writes keep their last values between
     * broadcasts; _scheduleNextUpdate reads them without reloading, so in a fresh process it uses
     * the initial values shown here until onUpdate has run.
     */
    private static boolean m_bDisablePasJumatan = true;
    /**
     * Friday counts n widen the windows to 15 × (n + 1) minutes; with 1, that is 30 minutes.
     */
    private static int m_nPraJumatan = 1;
    private static int m_nPostJumatan = 1;
    /**
     * Minutes before and after slot 4 used when m_bAktifSolat is off, both for the schedule and
     * for the notice windows.
     */
    private static int m_nPrePostTerbenam = 20;
    private static int m_nPreTerbit = 20;
    private static int m_nPostTerbit = 29;
    /**
     * Counts n that give a lead window of 5 × (n + 1) minutes and a trailing window of 10 × (n +
     * 1) minutes; with the readPreferences defaults of 1 and 0 both come to 10 minutes.
     */
    private static int m_nPraSolat = 0;
    private static int m_nPostSolat = 0;
    /**
     * Sound choices read by notifyUser: 0 plays the "bedug" resource, 1 the "notif" resource, and
     * any other value plays nothing.
     */
    private static int m_nPraSound = 0;
    private static int m_nPostSound = 1;
    /**
     * State returned by the last cekWaktuAndNotify call in onUpdate; it stays -1 when no label was
     * shown, which lets onUpdate run mInformasi.apdetInfo.
     */
    private static int m_currentState = -1;
    /**
     * Ringer and music volumes remembered before priority mode; zero means none was recorded in
     * this process, and nonAktifkanHape then falls back to half the stream maximum plus one.
     */
    private static int m_vRingerVolume = 0;
    private static int m_vMusicVolume = 0;
    /**
     * True while the player runs at zero volume; it picks the sound0 or sound1 icon and is flipped
     * by each moon-icon tap.
     */
    private static boolean m_bMuted = false;
    /**
     * In-process copy of the DO_NOT_DISTURB preference.
     */
    private static boolean m_bDoNotDisturb = false;

    /**
     * Last non-empty location name read by getLocation; when set it becomes the notice text.
     */
    private static String m_namaLokasi = "";
    /**
     * Slot index that the next notice treats as skipped, -1 for none; cekWaktuAndNotify reloads it
     * from key_nextSkip and the SKIP action stores it back.
     */
    private static int m_iNextSkip = -1;
    /**
     * Kept so the OKE and SKIP actions can stop a short sound still playing.
     */
    private static Ringtone m_Ringtone;
    /**
     * Non-null while a MediaPlayer started by notifyUser exists; updateDisplay shows the sound
     * icon only then, and finishSound releases and clears it.
     */
    private static MediaPlayer m_Player;
    /**
     * Time of the previous onUpdate call, used to drop calls closer than 999 ms.
     */
    private static long lAntiBouncing = 0;
    private static Lokasi mLokasi = null;
    private static Informasi mInformasi = null;
    /**
     * Current coordinates; zero means not yet known, and getLocation or the fallback to
     * defLatitude and defLongitude fills them.
     */
    private static float thisLat = 0;
    private static float thisLng = 0;
    private static boolean m_bActiveFlagSaved = false;


    /**
     * Lets the base class dispatch the standard widget broadcasts first, then handles the two
     * custom actions. A moon-icon tap toggles mute and cancels the notice; the alarm action
     * refreshes mInformasi and runs a full onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The application context is passed because mLokasi is static and outlives this broadcast.
        Context appContext = context.getApplicationContext();
        if (null == mLokasi) {
            mLokasi = new Lokasi(appContext);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, theClass);
        // IDs of every widget placed for this provider; both actions redraw all of them.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        if (intent.getAction().equals(USER_ACTION)) {
            // With the player sounding, each tap flips the volume between 0 and 1; when it exists
            // but has stopped, the state is simply marked muted so the icon shows sound0.
            if (null != m_Player) {
                if (m_Player.isPlaying()) {
                    if (m_bMuted) {
                        m_Player.setVolume(1.0f, 1.0f);
                        m_bMuted = false;
                    } else {
                        m_Player.setVolume(0.0f, 0.0f);
                        m_bMuted = true;
                    }
                } else m_bMuted = true;
            }
            updateDisplay(context, appWidgetManager, appWidgetIds);
            // A tap also counts as a touch: the notice is cancelled and key_lastTouched is
            // stamped, which cekWaktuAndNotify and notifyUser use to hold back follow-up notices
            // and sounds.
            disableNextNotif(context);
        } else if (intent.getAction().equals(ACTION_SCHEDULED_UPDATE)) {
            // Created once per process and kept in a static field.
            if (null == mInformasi) mInformasi = new Informasi(context);
            mInformasi.cekInfo();
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * Cancels the current notice, records now under key_lastTouched and forgets the last notice
     * title and time. apply writes to disk later but updates the in-memory preferences at once, so
     * later reads in this process see the values.
     */
    private static void disableNextNotif(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        long current = System.currentTimeMillis();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(context.getResources().getString(R.string.key_lastTouched), current).apply();
        prefs.edit().remove(context.getResources().getString(R.string.key_lastNotifTitle)).apply();
        prefs.edit().remove(context.getResources().getString(R.string.key_lastNotifTime)).apply();
    }

    /**
     * Runs when the first widget of this provider is placed: marks the widget active and sets the
     * first alarm with no coordinates, so _scheduleNextUpdate looks them up itself.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        setWidgetActive(context, true);
        _scheduleNextUpdate(context);
    }

    /**
     * Runs when the last widget of this provider is removed.
     */
    @Override
    public void onDisabled(Context context) {
        setWidgetActive(context, false);
        super.onDisabled(context);
    }

    /**
     * Setting m_bActiveFlagSaved stops _scheduleNextUpdate from writing the flag back to true
     * after a disable in the same process.
     */
    private void setWidgetActive(Context context, boolean bVal) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        prefs.edit().putBoolean(ACTIVE_WIDGET, bVal).apply();
        m_bActiveFlagSaved = true;
    }

    /**
     * Redraws only the moon icon of each widget: without a player the icon and its click are
     * removed; with one, and m_bRembulan on, it shows sound1 while audible and sound0 when muted
     * or stopped, and a tap sends USER_ACTION back to this provider.
     */
    private static void updateDisplay(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutID);
            if (m_Player == null) {
                views.setImageViewResource(R.id.wibulan, 0);
                views.setOnClickPendingIntent(R.id.wibulan, null);
            } else {
                if (m_bRembulan) {
                    if (m_Player.isPlaying()) {
                        if (m_bMuted) views.setImageViewResource(R.id.wibulan, R.drawable.sound0);
                        else views.setImageViewResource(R.id.wibulan, R.drawable.sound1);
                    } else views.setImageViewResource(R.id.wibulan, R.drawable.sound0);
                }
                if (m_bRembulan) {
                    Intent intent = new Intent(context, theClass);
                    intent.setAction(USER_ACTION);
                    views.setOnClickPendingIntent(R.id.wibulan, PendingIntent.getBroadcast(context, 0, intent, 0));
                }
            }
            // A partial update keeps the texts and colors already set by onUpdate and changes only
            // the views touched here.
            appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
        }
    }

    /**
     * Renders all widgets and then schedules the next alarm. Order matters: Kalender is rebuilt
     * first, labels and colors are chosen per widget, cekWaktuAndNotify runs inside the loop and
     * may post notices or start sounds, and only after the loop is _scheduleNextUpdate called with
     * the coordinates settled here.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int currentHijriah = -1;
        int currentHijriahMonth = -1;
        int currentHijriahYear = 0;
        int bulan, tahun, tanggal, hari, pasaran, jd;
        float currentAge = 0;
        String fname;

        // currentScan is taken once and used for every time comparison in this run.
        long currentScan = Calendar.getInstance().getTimeInMillis();
        // The first call in the process only records the time. Afterwards a call 400 ms after the
        // previous one returns at once; the stamp moves on every call, so a burst of calls each
        // under 999 ms apart is skipped until a gap of 999 ms or more.
        if (lAntiBouncing == 0) lAntiBouncing = currentScan;
        else {
            long between = currentScan - lAntiBouncing;
            lAntiBouncing = currentScan;
            if (between < 999L) {
                Log.d(CEKLOG, "Bouncing in " + between + "ms");
                return;
            }
        }
        Log.d(CEKLOG, "onUpdate is begin from here....");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // key_azanBerkumandang is set by notifyUser while audio plays. If the app was resumed
        // within the last 999 ms (key_lastResume) and the player is still sounding, this run only
        // mutes it and returns without redrawing the texts or rescheduling.
        boolean bMayContinue = prefs.getBoolean(context.getResources().getString(R.string.key_azanBerkumandang), false);
        if (bMayContinue) {
            long lastTouched = prefs.getLong(context.getResources().getString(R.string.key_lastResume), 0);
            if ((currentScan - lastTouched < 999L) && (null != m_Player) && m_Player.isPlaying()) {
                Intent intent = new Intent(context, theClass);
                intent.setAction(USER_ACTION);
                // m_bMuted is forced false so the toggle in onReceive always lands on muted:
                // volume 0 and m_bMuted true, followed by the icon redraw and disableNextNotif.
                m_bMuted = false;
                onReceive(context, intent);
                return;
            }
        }
        // getLocation keeps the previous coordinates when no stored pair is non-zero; if either is
        // still zero both defaults are used, so the rest of onUpdate runs with non-zero
        // coordinates.
        getLocation(context);
        if ((thisLat == 0) || (thisLng == 0)) {
            thisLat = defLatitude;
            thisLng = defLongitude;
        }

        // A new Kalender is built on every run; it is stored in the static kalender that
        // cekWaktuAndNotify and notifyUser read later in this same run.
        kalender = new Kalender(context);
        tanggal = kalender.tanggal;

        bulan = kalender.bulan;
        tahun = kalender.tahun;
        kalender.masehiToHijriah();
        currentHijriah = kalender.hDate;
        currentHijriahMonth = kalender.hMonth;
        currentHijriahYear = kalender.hYear;

        jd = kalender.julianDay();
        // Day and pasaran come from the day number modulo 7 and 5; for jd = 100, hari is 2 and
        // pasaran is 0. hari indexes Constants.HARI, and the color chain below tests the values 4,
        // 5 and 6.
        hari = jd % 7;
        pasaran = jd % 5;

        // lunarCalc fills the previous, next and middle slot times, their names and hour:minute
        // strings, and moonAge, all read below.
        kalender.lunarCalc(kalender.mCalendar, thisLat, thisLng);
        long lPostNow = currentScan - kalender.lPrevSolat;
        long ditunggu = kalender.lNextSolat - currentScan;
        // lPostNow is the distance from the previous slot in either direction. ditunggu can be
        // negative.
        if (lPostNow < 0) lPostNow = 0L - lPostNow;
        boolean bMasihDuha;

        String hariPas, tglBulan, hijriah;
        hariPas = Constants.HARI[hari] + " " + Constants.PASARAN[pasaran];
        // bulan and hMonth are used as 1-based, hence the minus one into the 0-based name arrays.
        tglBulan = tanggal + " " + Constants.BULAN[bulan - 1];
        hijriah = currentHijriah + " " + Constants.HIJRIAH[currentHijriahMonth - 1] + " " + currentHijriahYear + "H";

        // Reset before the loop so that it remains -1 unless some widget shows a label.
        m_currentState = -1;
        for (int widgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutID);
            views.setTextViewText(R.id.witop, hariPas);
            views.setTextViewText(R.id.witengah, tglBulan);
            views.setTextViewText(R.id.wibawah, hijriah);
            int warnaFont = m_prefWarna, warnaLabel = Color.WHITE;
            // readPreferences runs for every widget, so warnaFont's initial value is discarded;
            // the user color stays on the bottom line while the top two lines take the color
            // chosen below.
            readPreferences(context);
            warnaFont = m_prefWarna;
            warnaLabel = m_prefLabel;
            views.setTextColor(R.id.wibawah, warnaFont);
            // set color
            if (hari == 6) { //AHAD
                warnaFont = Color.rgb(255, 0, 0);
            } else if (liburkah(context, tahun, bulan, tanggal, currentHijriah, currentHijriahMonth)) {
                warnaFont = Color.rgb(255, 0, 0);
            } else if (cuberkah(context, tahun, bulan, tanggal)) {
                warnaFont = Color.rgb(98, 164, 220);
            } else if (hari == 5) {
                warnaFont = Color.rgb(98, 164, 220);
            } else if (hari == 4) {
                warnaFont = Color.rgb(0, 255, 0);
            }
            views.setTextColor(R.id.witop, warnaFont);
            views.setTextColor(R.id.witengah, warnaFont);
            views.setTextColor(R.id.wileft, warnaLabel);

            // back compatible for older Android
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Example: a tglBulan of 11 characters is drawn at 16 sp, one of 7 characters at
                // 24 sp, and one of 9 characters at 20 sp.
                if (tglBulan.length() > maxTglLength) {
                    views.setTextViewTextSize(R.id.witengah, TypedValue.COMPLEX_UNIT_SP, textSizeSmall);
                } else if (tglBulan.length() < minTglLength) {
                    views.setTextViewTextSize(R.id.witengah, TypedValue.COMPLEX_UNIT_SP, textSizeLarge);
                } else {
                    views.setTextViewTextSize(R.id.witengah, TypedValue.COMPLEX_UNIT_SP, textSizeMedium);
                }
            } else {
                if (tglBulan.length() > maxTglLength) {
                    views.setFloat(R.id.witengah, "setTextSize", textSizeSmall);
                } else if (tglBulan.length() < minTglLength) {
                    views.setFloat(R.id.witengah, "setTextSize", textSizeLarge);
                } else {
                    views.setFloat(R.id.witengah, "setTextSize", textSizeMedium);
                }
            }

            // With m_bRembulan off, neither the slot label nor the moon picture is drawn, and no
            // label text or style is set.
            if (m_bRembulan) {
                if (thisLat + thisLng != 0) {
                    currentAge = kalender.moonAge;
                    int iNotify = -1;
                    // iNotify picks a label override: 0 within a minute after the previous slot
                    // when slot 2 is next, 1 when slot 1 is next and at most m_nPreTerbit whole
                    // minutes away, 2 when slot 2 is next and lPostNow lies within a minute of
                    // m_lPostTerbit. For example, a ditunggu of 1,199,999 ms divides to 19, at
                    // most 20, so iNotify is 1.
                    if (lPostNow < SEMENIT && (kalender.iNextSolat == 2)) iNotify = 0;
                    else if ((kalender.iNextSolat == 1) && (ditunggu / SEMENIT) <= (m_nPreTerbit))
                        iNotify = 1;
                    else if (kalender.iNextSolat == 2) {
                        // For lPostNow of 28.5 minutes the window of 28 to 30 minutes holds, so
                        // iNotify is 2.
                        if (lPostNow >= (m_lPostTerbit - SEMENIT) && lPostNow <= (m_lPostTerbit + SEMENIT))
                            iNotify = 2;
                    }
                    String sLabel = "";
                    //Alaunan informasi kepada pengguna
                    if (m_bAktifSolat) {
                        // With m_bAktifSolat on, the label defaults to the next slot; iNotify 2
                        // shows s_duha with waktuDuha and iNotify 0 shows the previous slot.
                        String next = kalender.sNextSolat + " " + kalender.tNextSolat;
                        if (iNotify >= 0) {
                            if (iNotify == 1)
                                next = kalender.sNextSolat + " " + kalender.tNextSolat;
                            else if (iNotify == 2)
                                next = context.getResources().getString(R.string.s_duha) + " " + kalender.waktuDuha;
                            else
                                next = kalender.sPrevSolat + " " + kalender.tPrevSolat;
                        } else {
                            // Without an override, when iMostSolat and iNextSolat are both 1 the
                            // previous slot is shown.
                            if (kalender.iMostSolat == 1 && kalender.iNextSolat == 1) {
                                next = kalender.sPrevSolat + " " + kalender.tPrevSolat;
                            } else {
                                if (lPostNow > 0 && lPostNow > m_lPostTerbit - SEMENIT && kalender.iNextSolat == 2) {
                                    // Example: with tNextSolat "12:00" and m_nPostTerbit 29, the
                                    // cutoff is 12:00 less 29 minutes and one hour, 10:31; before
                                    // it the label reads s_duha, after it on a Friday with
                                    // m_bDisablePasJumatan it reads s_jumatan with the slot time,
                                    // and otherwise the next slot stays.
                                    String jamMenit[] = kalender.tNextSolat.split(":");  //dzuhur
                                    final int jam = Integer.parseInt(jamMenit[0].trim());
                                    final int menit = Integer.parseInt(jamMenit[1].trim());
                                    // c1 keeps today's date and the current seconds; only hour and
                                    // minute are replaced.
                                    final Calendar c1 = Calendar.getInstance(); // Instantiate from now
                                    long lCurrent = c1.getTimeInMillis();
                                    c1.set(Calendar.HOUR_OF_DAY, jam);
                                    c1.set(Calendar.MINUTE, menit);
                                    c1.add(Calendar.MINUTE, -(m_nPostTerbit));
                                    c1.add(Calendar.HOUR_OF_DAY, -1);
                                    bMasihDuha = lCurrent < c1.getTimeInMillis();
                                    if (bMasihDuha)
                                        next = context.getResources().getString(R.string.s_duha) + " " + kalender.waktuDuha;
                                    else if (kalender.isHariJumat() && m_bDisablePasJumatan)
                                        next = context.getResources().getString(R.string.s_jumatan) + " " + kalender.tNextSolat;
                                } else {
                                    // When the previous slot equals iMostSolat it is shown
                                    // instead, and on a Friday with m_bDisablePasJumatan a
                                    // previous slot 2 becomes s_jumatan.
                                    if (kalender.iMostSolat == kalender.iPrevSolat) {
                                        next = kalender.sPrevSolat + " " + kalender.tPrevSolat;
                                        if (kalender.isHariJumat()) {
                                            if (kalender.iPrevSolat == 2 && m_bDisablePasJumatan) {
                                                next = context.getResources().getString(R.string.s_jumatan) + " " + kalender.tPrevSolat;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        sLabel = next;
                    } else {
                        // With m_bAktifSolat off the label shows only iNotify overrides or slot 4
                        // from namaSolat[4] and waktuSolat[4]: after lMidSolat once slot 3 has
                        // passed, or before lMidSolat once slot 5 has. Otherwise the label is
                        // emptied and hidden below.
                        String next = kalender.sNextSolat + " " + kalender.tNextSolat;
                        if (iNotify >= 0) {
                            if (iNotify == 1)
                                next = kalender.sNextSolat + " " + kalender.tNextSolat;
                            else
                                next = kalender.sPrevSolat + " " + kalender.tPrevSolat;
                        } else {
                            if (kalender.iPrevSolat == 3 && currentScan > kalender.lMidSolat) {
                                String namaSolat = kalender.namaSolat[4];
                                next = namaSolat + " " + kalender.waktuSolat[4];
                            } else if (kalender.iPrevSolat == 5 && currentScan < kalender.lMidSolat) {
                                String namaSolat = kalender.namaSolat[4];
                                next = namaSolat + " " + kalender.waktuSolat[4];
                            } else {
                                // Within a minute after slot 6 the notice is cancelled and the
                                // touch stamp renewed.
                                if (kalender.iPrevSolat == 6 && lPostNow < SEMENIT) {
                                    disableNextNotif(context);
                                }
                                next = "";
                            }
                        }
                        sLabel = next;
                    }

                    if (sLabel.length() > 0) {
                        views.setTextViewText(R.id.wileft, sLabel);
                        views.setViewVisibility(R.id.wileft, View.VISIBLE);
                        // cekWaktuAndNotify may post a notice, play a sound or switch priority
                        // mode as it goes; its state picks the label style: above 2 backrount, 0
                        // backroune with gold text, 1 on a label starting with s_jumatan
                        // backrouna, otherwise hidden when m_bAktifSolat is off, or backround.
                        int iState = cekWaktuAndNotify(context);
                        if (iState > 2) {
                            views.setInt(R.id.wileft, "setBackgroundResource", R.drawable.backrount);
                            views.setTextColor(R.id.wileft, context.getResources().getColor(R.color.def_frontcolor));
                        } else if (iState == 0) {
                            views.setInt(R.id.wileft, "setBackgroundResource", R.drawable.backroune);
                            views.setTextColor(R.id.wileft, context.getResources().getColor(R.color.cGold));
                        } else if (iState == 1 && sLabel.startsWith(context.getResources().getString(R.string.s_jumatan))) {
                            views.setInt(R.id.wileft, "setBackgroundResource", R.drawable.backrouna);
                            views.setTextColor(R.id.wileft, context.getResources().getColor(R.color.def_frontcolor));
                        } else if (!m_bAktifSolat) {
                            views.setViewVisibility(R.id.wileft, View.GONE);
                        } else {
                            views.setInt(R.id.wileft, "setBackgroundResource", R.drawable.backround);
                            views.setTextColor(R.id.wileft, context.getResources().getColor(R.color.colorPrimary));
                        }
                        m_currentState = iState;
                    } else views.setViewVisibility(R.id.wileft, View.GONE);
                }
                if (m_bRembulan) {
                    if (currentAge != 0) {
                        // Example: moonAge 7.6 rounds to 8 and loads drawable b08; 0.3 rounds to 0
                        // and is raised to b01; 29.7 rounds to 30 and is held at b29.
                        int nImg = Math.round(currentAge);
                        if (nImg < 1) nImg = 1;
                        else if (nImg > 29) nImg = 29;
                        fname = String.format("b%02d", nImg);
                        // getIdentifier returns 0 when no drawable has that name, which clears the
                        // background.
                        int resID = context.getResources().getIdentifier(fname, "drawable", context.getPackageName());
                        views.setInt(R.id.wibulan, "setBackgroundResource", resID);
                    } else views.setInt(R.id.wibulan, "setBackgroundResource", 0);
                } else views.setInt(R.id.wibulan, "setBackgroundResource", 0);
            } else views.setInt(R.id.wibulan, "setBackgroundResource", 0);

            // Taps on the three date texts open FlashActivity with the show_harian extra set to
            // 456, and a tap on the label opens JadwalActivity; FLAG_UPDATE_CURRENT refreshes the
            // extras of an existing PendingIntent.
            Intent main = new Intent(Intent.ACTION_MAIN, null);
            Intent jadwal = new Intent(Intent.ACTION_MAIN, null);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            jadwal.addCategory(Intent.CATEGORY_LAUNCHER);
            final ComponentName cn = new ComponentName(context.getPackageName(), context.getPackageName() + ".FlashActivity");
            main.setComponent(cn);
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main.putExtra(context.getResources().getString(R.string.show_harian), 456);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, MY_LOKASI_ID, main, PendingIntent.FLAG_UPDATE_CURRENT);
            final ComponentName cnJadwal = new ComponentName(context.getPackageName(), context.getPackageName() + ".JadwalActivity");
            jadwal.setComponent(cnJadwal);
            jadwal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            views.setOnClickPendingIntent(R.id.wileft, PendingIntent.getActivity(context, MY_JADWAL_ID, jadwal, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.witengah, pendingIntent);
            views.setOnClickPendingIntent(R.id.wibawah, pendingIntent);
            views.setOnClickPendingIntent(R.id.witop, pendingIntent);

            // key_azanstop asks for the audio to end. Without a player both audio keys are just
            // cleared; with one, finishSound stops and releases it and clears the keys.
            bMayContinue = prefs.getBoolean(context.getResources().getString(R.string.key_azanstop), false);
            if (m_Player == null) {
                views.setImageViewResource(R.id.wibulan, 0);
                views.setOnClickPendingIntent(R.id.wibulan, null);
                if (bMayContinue) {
                    prefs.edit().remove(context.getResources().getString(R.string.key_azanBerkumandang)).apply();
                    prefs.edit().remove(context.getResources().getString(R.string.key_azanstop)).apply();
                }
            } else {
                if (bMayContinue) {
                    finishSound(context);
                } else {
                    if (m_bRembulan)
                        if (m_Player.isPlaying()) {
                            if (m_bMuted) views.setImageViewResource(R.id.wibulan, R.drawable.sound0);
                            else views.setImageViewResource(R.id.wibulan, R.drawable.sound1);
                        } else views.setImageViewResource(R.id.wibulan, R.drawable.sound0);
                }
                if (m_bRembulan) {
                    Intent intent = new Intent(context, theClass);
                    intent.setAction(USER_ACTION);
                    // Flags 0 with request code 0 reuse a single broadcast PendingIntent for every
                    // widget.
                    views.setOnClickPendingIntent(R.id.wibulan, PendingIntent.getBroadcast(context, 0, intent, 0));
                }
            }
            // updateAppWidget replaces the whole RemoteViews of the widget, unlike the partial
            // update in updateDisplay.
            appWidgetManager.updateAppWidget(widgetId, views);
        }
        // Coordinates here are never zero, so the scheduler skips its own location lookup.
        _scheduleNextUpdate(context, thisLat, thisLng);
        // The info text is refreshed only when no widget showed a slot label in this run.
        if (m_currentState == -1) {
            if (null != mInformasi) mInformasi.apdetInfo();
        }
    }

    /**
     * Each of these helpers builds its own Liburan for a single query.
     */
    private static boolean cuberkah(Context context, int thn, int bln, int tgl) {
        Liburan libur = new Liburan(context);
        return libur.cutiBersama(thn, bln, tgl);
    }

    private static boolean liburkah(Context context, int thn, int bln, int tgl, int hDate, int hMonth) {
        Liburan libur = new Liburan(context);
        return libur.liburkah(thn, bln, tgl, hDate, hMonth);
    }

    /**
     * Chooses the time of the next ACTION_SCHEDULED_UPDATE alarm from the slot times in a fresh
     * Kalender and the lead and trailing windows around them. Each branch that picks a time leaves
     * the seconds at 1; the seconds are first set to 12, so a value of 12 at the end means no
     * branch matched and no new alarm is stored.
     */
    private static void _scheduleNextUpdate(Context context, double lat, double lng) {
        long endAlarm;
        // The first call in the process stores ACTIVE_WIDGET as true, unless setWidgetActive has
        // already run.
        if (!m_bActiveFlagSaved) {
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                    .putBoolean(ACTIVE_WIDGET, true).apply();
            m_bActiveFlagSaved = true;
        }
        // Schedule the next update
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        int currHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Default windows: with m_nPostSolat 0 the trailing window is 10 minutes, and with
        // m_nPraSolat 1 the lead window is 10 minutes.
        long lPostSolat = (m_nPostSolat + 1) * 10 * SEMENIT;
        long lPreSolat = (m_nPraSolat + 1) * 5 * SEMENIT;

        float fLat, fLng;
        fLat = (float) lat;
        fLng = (float) lng;
        // Called with a zero coordinate, as from onEnabled, the stored location is used; if the
        // static coordinates are then both still zero, the method returns without setting an
        // alarm.
        if ((lat == 0) || (lng == 0)) {
            getLocation(context);
            fLat = thisLat;
            fLng = thisLng;
            if (fLat == 0 && fLng == 0) return;
        }
        // This replaces the static kalender built by onUpdate.
        kalender = new Kalender(context);
        kalender.lunarCalc(kalender.mCalendar, fLat, fLng);
        int iNextSolat = kalender.iNextSolat;
        //yg berikutnya adalah time to skip
        String sNextSolat = kalender.sNextSolat;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read straight from the preferences, since this static method cannot see the instance
        // field m_bAktifSolat.
        boolean bAktifSolat = prefs.getBoolean(context.getResources().getString(R.string.key_aktif_solat), true);

        boolean isTimeForCheck = false;
        // With the setting off, only the span after slot 3 is scheduled, around slot 4, using
        // m_nPrePostTerbenam on both sides.
        if (!bAktifSolat) {
            if (kalender.iPrevSolat == 3) {
                isTimeForCheck = true;
                iNextSolat = 4;
                sNextSolat = kalender.namaSolat[4];
                lPostSolat = m_nPrePostTerbenam * SEMENIT;
                lPreSolat = m_nPrePostTerbenam * SEMENIT;
            }
        } else {
            // Friday windows with m_bDisablePasJumatan: when slot 2 is next and lMidSolat has
            // passed both windows become 15 × (n + 1) minutes; when slot 2 has just passed and
            // lMidSolat has not, only the trailing one does. Other days use m_nPostTerbit after
            // slot 1 and m_nPreTerbit before it.
            if (kalender.isHariJumat() && m_bDisablePasJumatan && kalender.iNextSolat == 2 && kalender.lTimeNow >= kalender.lMidSolat) {
                lPreSolat = (m_nPraJumatan + 1) * 15 * SEMENIT;
                lPostSolat = (m_nPostJumatan + 1) * 15 * SEMENIT;
            } else if (kalender.isHariJumat() && m_bDisablePasJumatan && kalender.iPrevSolat == 2 && kalender.lTimeNow < kalender.lMidSolat) {
                lPostSolat = (m_nPostJumatan + 1) * 15 * SEMENIT;
            } else {
                if (kalender.iPrevSolat == 1)
                    lPostSolat = m_nPostTerbit * SEMENIT;
                else if (kalender.iNextSolat == 1)
                    lPreSolat = m_nPreTerbit * SEMENIT;
            }
        }

        // lCurrent is now with seconds zeroed; lSkipBetween counts whole minutes since the
        // previous slot and lSkipBefore whole minutes until the next, each truncated toward zero.
        long lCurrent = calendar.getTimeInMillis();
        long lSkipAfter = kalender.lPrevSolat + lPostSolat;
        long lSkipBetween = (lCurrent - kalender.lPrevSolat) / SEMENIT; //isNow
        long lSkipBefore = (kalender.lNextSolat - kalender.lTimeNow) / SEMENIT; //isTostart
        // tNextSolat, or waktuSolat[4] in the slot 4 case, is split at the colon into hour and
        // minute; each branch below sets the alarm relative to that time.
        String jamMenit[] = kalender.tNextSolat.split(":");
        if (isTimeForCheck) jamMenit = kalender.waktuSolat[iNextSolat].split(":");
        final int jam = Integer.parseInt(jamMenit[0].trim());
        final int menit = Integer.parseInt(jamMenit[1].trim());
        calendar.set(Calendar.SECOND, 12);
        // Slot 4 case once the trailing window of slot 3 is over. Example with slot 4 at 18:00 and
        // now 17:00: lSkipBefore is 60, above 20, so the alarm is 17:40:01; within one minute of
        // 18:00 it becomes 18:20:01, and otherwise it stays at 18:00:01.
        if (lCurrent > lSkipAfter && isTimeForCheck) {
            calendar.set(Calendar.HOUR_OF_DAY, jam);
            calendar.set(Calendar.MINUTE, menit);
            calendar.set(Calendar.SECOND, 1);
            calendar.set(Calendar.MILLISECOND, 0);
            lSkipBefore = (calendar.getTimeInMillis() - kalender.lTimeNow) / SEMENIT;
            if (lSkipBefore > 0 && lSkipBefore > m_nPrePostTerbenam)
                calendar.add(Calendar.MINUTE, 0 - m_nPrePostTerbenam);
            else if (lSkipBefore >= -1 && lSkipBefore <= 1)
                calendar.add(Calendar.MINUTE, m_nPrePostTerbenam);
        } else if (lCurrent > lSkipAfter && (iNextSolat == 2 && lSkipBefore > 89)) {
            // Slot 2 more than 89 minutes ahead. Example with slot 2 at 12:00 and now 09:00: 09:00
            // plus 80 minutes is before 12:00:01, so 29 minutes and one hour are taken off, giving
            // 10:31:01. Otherwise the Friday lead window or the trailing window is subtracted.
            calendar.set(Calendar.HOUR_OF_DAY, jam);
            calendar.set(Calendar.MINUTE, menit);
            calendar.set(Calendar.SECOND, 1);
            calendar.set(Calendar.MILLISECOND, 0);

            if (lCurrent + (80 * SEMENIT) < calendar.getTimeInMillis()) {
                calendar.add(Calendar.MINUTE, -29);
                calendar.add(Calendar.HOUR_OF_DAY, -1);
            } else {
                if (kalender.isHariJumat() && m_bDisablePasJumatan) {
                    lPreSolat = (m_nPraJumatan + 1) * 15 * SEMENIT;
                    calendar.add(Calendar.MINUTE, 0 - (int) (lPreSolat / SEMENIT));
                } else calendar.add(Calendar.MINUTE, 0 - (int) (lPostSolat / SEMENIT));
            }
        } else if (lCurrent > lSkipAfter && (currHour > (jam + 1)) && iNextSolat == 0) {
            // Slot 0 is next and the current hour is more than one past its hour, so the alarm
            // goes to 00:00:01 of the next day; for slot 0 at 04:30 and now 21:00, 21 exceeds 5.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 1);
            calendar.set(Calendar.MILLISECOND, 0);
        } else if (lSkipBetween >= 0 && lSkipBetween < lSkipBefore) {
            // Now is nearer the previous slot than the next. Example with the previous slot at
            // 12:00, lMidSolat at 13:30, the next at 15:00 and a 10-minute trailing window: at
            // 12:03 lSkipBetween 3 is below 9, so the alarm is 12:10:01; at 12:20 lSkipBefore 160
            // exceeds lSkipMid 90, so it is 13:31:01. When lSkipBefore is at most lSkipMid it is
            // the next slot minus the lead window.
            if (lSkipBetween < (lPostSolat / SEMENIT) - 1) {
                jamMenit = kalender.tPrevSolat.split(":");
                final int jamPrev = Integer.parseInt(jamMenit[0].trim());
                final int menitPrev = Integer.parseInt(jamMenit[1].trim());
                calendar.set(Calendar.HOUR_OF_DAY, jamPrev);
                calendar.set(Calendar.MINUTE, menitPrev);
                calendar.set(Calendar.SECOND, 1);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.MINUTE, 0 + (int) (lPostSolat / SEMENIT));
            } else {
                long lSkipMid = (kalender.lMidSolat - kalender.lPrevSolat) / SEMENIT;
                if (lSkipBefore > lSkipMid) {
                    jamMenit = kalender.tPrevSolat.split(":");
                    final int jamPrev = Integer.parseInt(jamMenit[0].trim());
                    final int menitPrev = Integer.parseInt(jamMenit[1].trim());
                    calendar.set(Calendar.HOUR_OF_DAY, jamPrev);
                    calendar.set(Calendar.MINUTE, menitPrev);
                    calendar.set(Calendar.SECOND, 1);
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.add(Calendar.MINUTE, 0 + (int) lSkipMid + 1);
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, jam);
                    calendar.set(Calendar.MINUTE, menit);
                    calendar.set(Calendar.SECOND, 1);
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.add(Calendar.MINUTE, 0 - (int) (lPreSolat / SEMENIT));
                }
            }
        } else if (lSkipBefore >= 0) {
            // Now is nearer the next slot. Example with the next slot at 15:00 and a 10-minute
            // lead window: at 14:55 lSkipBefore 5 is at most 11, so the alarm is 15:00:01, moved
            // later by the trailing window for a Friday slot 2; at 14:00 it is 14:50:01.
            if (lSkipBefore <= (lPreSolat / SEMENIT) + 1) {
                calendar.set(Calendar.HOUR_OF_DAY, jam);
                calendar.set(Calendar.MINUTE, menit);
                calendar.set(Calendar.SECOND, 1);
                calendar.set(Calendar.MILLISECOND, 0);
                if (kalender.isHariJumat() && kalender.iNextSolat == 2 && m_bDisablePasJumatan)
                    calendar.add(Calendar.MINUTE, (int) (lPostSolat / SEMENIT));
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, jam);
                calendar.set(Calendar.MINUTE, menit);
                calendar.set(Calendar.SECOND, 1);
                calendar.set(Calendar.MILLISECOND, 0);
                if (kalender.isHariJumat() && kalender.iNextSolat == 2 && m_bDisablePasJumatan)
                    calendar.add(Calendar.MINUTE, 0 - (int) (lPreSolat / SEMENIT));
                else
                    calendar.add(Calendar.MINUTE, 0 - (int) (lPreSolat / SEMENIT));
            }
        }
        endAlarm = calendar.getTimeInMillis();
        // alarm within a minute of the last stored one
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long lastAlarm = pref.getLong(context.getResources().getString(R.string.key_lastAlarm), 0);
        long bounce = Math.abs(endAlarm - lastAlarm);
        // Within a minute of the stored alarm it is set again but key_lastAlarm is not rewritten,
        // whatever the seconds field holds.
        if (bounce < SEMENIT) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(endAlarm);
            Log.d(CEKLOG, "NextSchedule_alarm still " + cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + " next=" + sNextSolat);
            Intent intent = new Intent(context, theClass);
            intent.setAction(ACTION_SCHEDULED_UPDATE);
            // The same action and request code are used each time, so setting the alarm replaces
            // any earlier one for this PendingIntent. RTC alarms do not wake the device, and from
            // KitKat on set may be deferred, hence setExact there.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                alarmManager.set(AlarmManager.RTC, endAlarm, pendingIntent);
            else
                alarmManager.setExact(AlarmManager.RTC, endAlarm, pendingIntent);
        } else if (lCurrent < endAlarm) {
            // Only a time chosen by a branch, marked by second 1, is set and stored.
            if (calendar.get(Calendar.SECOND) == 1) {
                Intent intent = new Intent(context, theClass);
                intent.setAction(ACTION_SCHEDULED_UPDATE);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Log.d(CEKLOG, "NextSchedule_alarm for " + calendar.get(Calendar.DATE) + "/" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + " next=" + sNextSolat);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    alarmManager.set(AlarmManager.RTC, endAlarm, pendingIntent);
                else
                    alarmManager.setExact(AlarmManager.RTC, endAlarm, pendingIntent);
                pref.edit().putLong(context.getResources().getString(R.string.key_lastAlarm), endAlarm).apply();
            }
        } else {
            // The chosen time is not after now, so it is only logged and no alarm is set.
            Log.d(CEKLOG, "CurrentTime >= nextAlarm " + calendar.get(Calendar.DATE) + "/" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + " for name=" + sNextSolat);
        }
    }

    /**
     * Used by onEnabled; zero coordinates make the scheduler call getLocation.
     */
    private static void _scheduleNextUpdate(Context context) {
        _scheduleNextUpdate(context, 0, 0);
    }

    /**
     * Picks the stored location pair if its sum is non-zero, else the network pair, and otherwise
     * leaves thisLat and thisLng as they were. Returns true only when a non-empty location name
     * differs from m_namaLokasi, which is then updated.
     */
    private static boolean getLocation(Context context) {
        Boolean bRebuild = false;
        Float lat, lng;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        lat = prefs.getFloat(context.getResources().getString(R.string.key_loclat), 0);
        lng = prefs.getFloat(context.getResources().getString(R.string.key_loclon), 0);
        float nlat = prefs.getFloat(context.getResources().getString(R.string.key_netlat), 0);
        float nlng = prefs.getFloat(context.getResources().getString(R.string.key_netlon), 0);
        if ((lat + lng) != 0) {
            thisLat = lat;
            thisLng = lng;
        } else if ((nlat + nlng) != 0) {
            thisLat = nlat;
            thisLng = nlng;
        }
        String sVal = prefs.getString(context.getResources().getString(R.string.key_locname), "");
        if (m_namaLokasi.compareTo(sVal) != 0 && !sVal.isEmpty()) {
            m_namaLokasi = sVal;
            bRebuild = true;
        }
        return bRebuild;
    }

    /**
     * Clears key_azanBerkumandang and key_azanstop, stops and releases the player, nulls it, and
     * redraws the moon icon of every widget. It runs from the player's completion listener, from
     * onUpdate on key_azanstop, and at the start of each notifyUser, so a new notice ends any
     * running MediaPlayer audio.
     */
    private void finishSound(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().remove(context.getResources().getString(R.string.key_azanBerkumandang)).apply();
        prefs.edit().remove(context.getResources().getString(R.string.key_azanstop)).apply();
        if (m_Player != null) {
            // After reset and release the object cannot be used again, so the field is set to null
            // for the checks elsewhere.
            if (m_Player.isPlaying()) m_Player.stop();
            m_Player.reset();
            m_Player.release();
            m_Player = null;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, theClass);
        int[] ids = appWidgetManager.getAppWidgetIds(name);
        updateDisplay(context, appWidgetManager, ids);
    }

    /**
     * Places now against the slot windows and acts on it: -1 nothing, 0 within two minutes of the
     * previous slot, 1 at the end of the lead window before the next slot, 2 at the end of the
     * trailing window, and 3 for a bTimeForSunset or bTimeForSunrisePrayer notice sent in state 0.
     * Preference keys make each notice fire once per slot.
     */
    private int cekWaktuAndNotify(Context context) {
        int state = -1;
        boolean bHariJumat = kalender.isHariJumat();
        int nextSolat = kalender.iNextSolat;
        int lastPrayed = kalender.iPrevSolat;
        boolean bNextJumatan = bHariJumat && (nextSolat == 2);
        // On Fridays the trailing case covers a previous slot of 1 or 2.
        boolean bLastJumatan = bHariJumat && (lastPrayed == 1 || lastPrayed == 2);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // key_lastNotified holds the slot already given a lead notice.
        int prevNotify = prefs.getInt(context.getResources().getString(R.string.key_lastNotified), -1);
        long current = System.currentTimeMillis();
        // With no touch recorded lastTouched is 0, so diff spans the whole epoch, far beyond any
        // window.
        long lastTouched = prefs.getLong(context.getResources().getString(R.string.key_lastTouched), 0);
        long diff = current - lastTouched;
        String lastPrayedTitle = kalender.sPrevSolat;
        String timeOfPray = kalender.tPrevSolat;
        String strLokasi = context.getResources().getString(R.string.pref_notif_summary);
        boolean bTimeForSunset = false;
        // The same slot 4 span that onUpdate labels when m_bAktifSolat is off.
        if (!m_bAktifSolat) {
            if ((lastPrayed == 3 && current > kalender.lMidSolat) || (lastPrayed == 5 && current < kalender.lMidSolat))
                bTimeForSunset = true;
        }
        // lPostNow uses the clock now while ditunggu uses kalender.lTimeNow; both are whole
        // minutes.
        long lPostNow = (current - kalender.lPrevSolat) / SEMENIT;
        long ditunggu = (kalender.lNextSolat - kalender.lTimeNow) / SEMENIT;
        boolean bTimeForSunrisePrayer = false;
        // Example: slot 1 next and 15 minutes away is within m_nPreTerbit 20; after slot 1,
        // exactly 29 minutes or at most 1 minute also counts.
        if (nextSolat == 1) {
            if (ditunggu <= m_nPreTerbit) bTimeForSunrisePrayer = true;
        }
        if (lastPrayed == 1 && lPostNow == m_nPostTerbit) bTimeForSunrisePrayer = true;
        else if (lastPrayed == 1 && lPostNow <= 1) bTimeForSunrisePrayer = true;
        if (m_namaLokasi.length() > 0) strLokasi = m_namaLokasi;

        // Default windows come from the reminder counts; a Friday next slot 2 widens the lead
        // window, a Friday previous slot 1 or 2 widens the trailing one, and the
        // bTimeForSunrisePrayer case uses 20 minutes before and m_lPostTerbit after.
        long lPostSolat = (m_nPostSolat + 1) * 10 * SEMENIT;
        long lPreSolat = (m_nPraSolat + 1) * 5 * SEMENIT;
        if (bNextJumatan && m_bDisablePasJumatan) lPreSolat = 15 * (m_nPraJumatan + 1) * SEMENIT;
        else if (bLastJumatan && m_bDisablePasJumatan) lPostSolat = 15 * (m_nPostJumatan + 1) * SEMENIT;
        else if (bTimeForSunrisePrayer) {
            lPreSolat = m_nPreTerbit * SEMENIT;
            lPostSolat = m_lPostTerbit;
        }

        // The slot 4 time replaces the previous slot, parsed onto today's date. Example with slot
        // 4 at 18:00: at 17:40 ditunggu is 20, matching the 20-minute lead window; at 18:01
        // ditunggu is -1, so lPostNow becomes 1 and state 0 follows.
        if (bTimeForSunset) {
            lastPrayedTitle = kalender.namaSolat[4];
            timeOfPray = kalender.waktuSolat[4];
            String jamMenit[] = timeOfPray.split(":");
            final int jam = Integer.parseInt(jamMenit[0].trim());
            final int menit = Integer.parseInt(jamMenit[1].trim());
            final Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, jam);
            c.set(Calendar.MINUTE, menit);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long lTerbenam = c.getTimeInMillis();
            ditunggu = (lTerbenam - kalender.lTimeNow) / SEMENIT;
            // Outside the lead window, the minutes since slot 4 replace lPostNow and ditunggu is
            // made non-negative.
            if (ditunggu <= 1 || ditunggu > m_nPrePostTerbenam) {
                lPostNow = (current - lTerbenam) / SEMENIT;
                if (ditunggu < 0) ditunggu = 0L - ditunggu;
            }
            lPreSolat = m_nPrePostTerbenam * SEMENIT;
            lPostSolat = m_nPrePostTerbenam * SEMENIT;
        }
        state = -1;
        // The tests run in order and the first match wins. Example with both windows at 10
        // minutes: lPostNow 1 gives 0, lPostNow 9 gives 2, ditunggu 11 gives 1, and lPostNow -3
        // gives -1.
        if (lPostNow < -2 || ditunggu < -2) {
            state = -1;
        } else if (lPostNow <= 2) {  //adzan sunggguh belum berkumandang
            state = 0;
        } else if (lPostNow <= ((lPostSolat / SEMENIT) + 2) && lPostNow >= ((lPostSolat / SEMENIT) - 2)) {
            state = 2;
        } else if (ditunggu <= ((lPreSolat / SEMENIT) + 2) && ditunggu >= ((lPreSolat / SEMENIT) - 2)) {
            state = 1;
        } else {
            // Once past both windows, the per-slot keys are cleared so the next slot's notices can
            // fire.
            if (lPostNow > ((lPostSolat / SEMENIT) + 2) || ditunggu > ((lPreSolat / SEMENIT) + 2)) {
                prefs.edit().remove(context.getResources().getString(R.string.key_lastNotified)).apply();
                prefs.edit().remove(context.getResources().getString(R.string.key_lastPlayed)).apply();
                prefs.edit().remove(context.getResources().getString(R.string.key_nextSkip)).apply();
            }
        }
        // Reloaded on each call, so a SKIP stored by SkipActionService holds until the keys are
        // cleared.
        m_iNextSkip = prefs.getInt(context.getResources().getString(R.string.key_nextSkip), -1);
        if (state == 0) {
            int lastPlayed = prefs.getInt(context.getResources().getString(R.string.key_lastPlayed), -1);
            // key_lastPlayed makes the state 0 notice fire only once for each slot.
            if (lastPlayed != lastPrayed) {
                prefs.edit().putInt(context.getResources().getString(R.string.key_lastPlayed), lastPrayed).apply();
                if (bTimeForSunset) {
                    if (m_bNotifSun && m_iNextSkip != 4) {
                        // Html.fromHtml turns the numeric character references into characters;
                        // toString drops any markup.
                        String message = "&#127751; [" + lastPrayedTitle + " &#8226; " + timeOfPray + "] &#127747;";
                        String sSubText = Html.fromHtml(message).toString();
                        String title = context.getResources().getString(R.string.show_pas);
                        notifyUser(context, title + " " + lastPrayedTitle, strLokasi, true, sSubText);
                    }
                    state = 3;
                } else if (bTimeForSunrisePrayer) {
                    if (m_bNotifSun && m_iNextSkip != lastPrayed) {
                        String message = "&#127749; [" + lastPrayedTitle + " &#8226; " + timeOfPray + "] &#127748;";
                        String sSubText = Html.fromHtml(message).toString();
                        String title = context.getResources().getString(R.string.show_pas);
                        notifyUser(context, title + " " + lastPrayedTitle, strLokasi, true, sSubText);
                    }
                    state = 3;
                } else if (m_bIsnotify && !(bLastJumatan && m_bDisablePasJumatan)) {
                    // When this slot is already in m_iNextSkip the notice goes out with bDismis
                    // true; otherwise m_iNextSkip takes the slot and bDismis is false, which in
                    // notifyUser starts the audio at a volume that depends on the last touch.
                    String message = "&#9770; [" + lastPrayedTitle + " &#8226; " + timeOfPray + "] &#128226";
                    String sSubText = Html.fromHtml(message).toString();
                    String title = context.getResources().getString(R.string.show_pas);
                    if (m_iNextSkip == lastPrayed) {
                        notifyUser(context, title + " " + lastPrayedTitle, strLokasi, true, sSubText);
                    } else {
                        m_iNextSkip = lastPrayed;
                        notifyUser(context, title + " " + lastPrayedTitle, strLokasi, false, sSubText);
                    }
                }
            }
        } else if (state == 1) {
            // Lead notices: the bTimeForSunset and bTimeForSunrisePrayer ones set m_iNextSkip to
            // the coming slot, and the regular one fires once per slot through key_lastNotified
            // and clears key_lastTouched; on a Friday with m_bDisablePasJumatan it is titled
            // Jumatan and leaves m_iNextSkip at -1.
            String sTitle = "Jumatan";
            if (bTimeForSunset) {
                if (m_bNotifSun) {
                    String message = "&#129414;&#128019;&#128036;&#129442; [" + lastPrayedTitle + " &#8226; " + timeOfPray + "] &#127751;";
                    String sSubText = Html.fromHtml(message).toString();
                    notifyUser(context,
                            context.getResources().getString(R.string.show_pra) + " " + lastPrayedTitle, strLokasi, true, sSubText);
                    m_iNextSkip = 4;
                }
            } else if (bTimeForSunrisePrayer) {
                if (m_bNotifSun) {
                    String nextTitle = kalender.sNextSolat;
                    String message = "&#128038; [" + nextTitle + " &#8226; " + kalender.tNextSolat + "] &#127749;";
                    String sSubText = Html.fromHtml(message).toString();
                    m_iNextSkip = nextSolat;
                    notifyUser(context,
                            context.getResources().getString(R.string.show_pra) + " " + nextTitle, strLokasi, true, sSubText);
                }
            } else {
                if (m_bIsnotify) {
                    String nextTitle = kalender.sNextSolat;
                    if (bNextJumatan && m_bDisablePasJumatan) nextTitle = sTitle;
                    if (prevNotify != nextSolat) {
                        prefs.edit().putInt(context.getResources().getString(R.string.key_lastNotified), nextSolat).apply();
                        prefs.edit().remove(context.getResources().getString(R.string.key_lastTouched)).apply();
                        String message = "&#10145; &#128332; [" + nextTitle + " &#8226; " + kalender.tNextSolat + "]";
                        String sub = Html.fromHtml(message).toString();
                        m_iNextSkip = nextSolat;
                        if (bNextJumatan && m_bDisablePasJumatan) m_iNextSkip = -1;
                        String title = context.getResources().getString(R.string.show_pra);
                        notifyUser(context, title + " " + nextTitle, strLokasi, true, sub);
                    }
                } else {
                    // With notices off, reaching the lead window of slot 6 cancels any notice
                    // shown.
                    if (nextSolat == 6) {
                        notifyUser(context, "", "", false, "");
                    }
                }
            }
            // Clearing key_lastPlayed lets state 0 fire for the slot about to come.
            prefs.edit().remove(context.getResources().getString(R.string.key_lastPlayed)).apply();
        } else if (state == 2 && m_Player == null) {
            int lastPlayed = prefs.getInt(context.getResources().getString(R.string.key_lastPlayed), -1);
            String title = kalender.sPrevSolat;
            if (bTimeForSunrisePrayer) {
                notifyUser(context, "", "", false, "");
            } else {
                if (m_bIsnotify) {
                    if (bLastJumatan && m_bDisablePasJumatan) {
                        String message = "[Jumatan &#8226; " + timeOfPray + "] &#9888; &#128308;";
                        String sSubText = Html.fromHtml(message).toString();
                        String tema = context.getResources().getString(R.string.show_paska) + " Jumatan";
                        notifyUser(context, tema, strLokasi, true, sSubText);
                    } else if (lastPlayed == lastPrayed) {
                        String message = "[" + title + " &#8226; " + timeOfPray + "] &#9888; &#128308;";
                        String sSubText = Html.fromHtml(message).toString();
                        // Example: with a 10-minute trailing window, a touch 4 minutes ago
                        // suppresses the notice, while one 15 minutes ago lets it through.
                        if (m_iNextSkip != lastPrayed) {
                            // A widget tap inside the trailing window (diff below lPostSolat) suppresses
                            // the follow-up notice.
                            if (lastTouched > 0 && diff < lPostSolat) {
                                m_iNextSkip = -1;
                            } else {
                                String tema = context.getResources().getString(R.string.show_paska);
                                m_iNextSkip = -1;
                                notifyUser(context, tema + " " + title, strLokasi, true, sSubText);
                            }
                        }
                    }
                }
            }
            // Both keys are cleared so the next slot starts fresh.
            prefs.edit().remove(context.getResources().getString(R.string.key_lastTouched)).apply();
            prefs.edit().remove(context.getResources().getString(R.string.key_lastPlayed)).apply();
        }
        // A negative m_iNextSkip also drops the stored skip.
        if (m_iNextSkip < 0) {
            prefs.edit().remove(context.getResources().getString(R.string.key_nextSkip)).apply();
        }
        // On Friday, 25 seconds after the lead notice, the phone is switched to priority-only
        // mode. Once slot 2 has passed, it is restored if this code set it, in this process or an
        // earlier one. Handler binds to the Looper of the calling thread.
        if (state == 1 && bNextJumatan && m_bDisablePasJumatan) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nonAktifkanHape(context, true);
                }
            }, 25 * 1000);
        } else if (bHariJumat && m_bDisablePasJumatan && state != 0 && lastPrayed == 2) {
            // After a Friday slot 2 and outside state 0, priority mode is lifted if the flag is
            // set in memory or in preferences.
            if (m_bDoNotDisturb || prefs.getBoolean(DO_NOT_DISTURB, false)) nonAktifkanHape(context, false);
        }
        return state;
    }

    /**
     * bDo true saves the non-zero ring and music volumes and, from Android 6 with policy access,
     * lets only alarms through and sets priority-only filtering; bDo false returns the filter to
     * all and restores the ringer mode and volumes.
     */
    private void nonAktifkanHape(Context context, boolean bDo) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (bDo) {
            if (curVolume > 0) {
                m_vRingerVolume = curVolume;
            }
            if (volume > 0) {
                m_vMusicVolume = volume;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                int iFilter = NotificationManager.INTERRUPTION_FILTER_ALL;
                if (bDo) {
                    // The flag is stored so a later process can still run the restore.
                    notificationManager.setNotificationPolicy(new NotificationManager.Policy(
                            NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS, 0, 0));
                    iFilter = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                    m_bDoNotDisturb = bDo;
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(DO_NOT_DISTURB, bDo).apply();
                }
                // Without bDo, iFilter stays INTERRUPTION_FILTER_ALL.
                notificationManager.setInterruptionFilter(iFilter);
            }
        }
        if (!bDo) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);   // unmute the ringer
            int cRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            int cMedia = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // A silent ringer gets back the saved volume, or half the maximum plus one when none
            // was saved; with a maximum of 7 that is 4. Music is set only if it is still silent;
            // otherwise its current level becomes the saved one.
            if (cRing <= 0) {
                if (m_vRingerVolume <= 0) {
                    m_vRingerVolume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 2) + 1;
                }
                if (m_vMusicVolume <= 0) {
                    m_vMusicVolume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2) + 1;
                }
                if (cMedia > 0) {    //if the music sound had been restored while we disturb
                    m_vMusicVolume = cMedia;
                } else
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_vMusicVolume, AudioManager.FLAG_PLAY_SOUND);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, m_vRingerVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);
            } else {
                // A ringer already audible is left alone and its level recorded.
                m_vRingerVolume = cRing;
                if (cMedia > 0) {    //if the music sound had been restored while we disturb
                    m_vMusicVolume = cMedia;
                }
            }
            m_bDoNotDisturb = bDo;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(DO_NOT_DISTURB, bDo).apply();
        }
    }

    /**
     * Posts the single notice and starts its sound. The title's first letter and the words Terbit,
     * Terbenam and Jumatan pick the large icon, the action buttons and the sound, while bDismis
     * turns on the vibration pattern and changes which sound or audio start follows.
     */
    private void notifyUser(Context context, String title, String text, boolean bDismis, String strSubText) {
        // Any running MediaPlayer audio ends before the new notice.
        finishSound(context);
        Intent notificationIntent = new Intent(context, MainActivity.class).setAction("KALENDER");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        // For an empty title only the cancel is done; no title or time is saved and no sound
        // starts.
        if (title.length() == 0) {
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }

        Intent notifyIntent = new Intent(context, PrefsActivity.class);
        notifyIntent.putExtra("notif", 123);
        // Request codes and actions keep these PendingIntents apart; the three service ones are
        // FLAG_ONE_SHOT, so each can be sent only once.
        PendingIntent notifPreference = PendingIntent.getActivity(context, 1, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent runIntent = new Intent(context, FlashActivity.class);
        PendingIntent contentFlashIntent = PendingIntent.getActivity(context, 0, runIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        runIntent = new Intent(context, SkipActionService.class).setAction("SKIP");
        PendingIntent nextPendingIntent = PendingIntent.getService(context, 0, runIntent, PendingIntent.FLAG_ONE_SHOT);

        runIntent = new Intent(context, SkipActionService.class).setAction("MUTE");
        PendingIntent mutePendingIntent = PendingIntent.getService(context, 0, runIntent, PendingIntent.FLAG_ONE_SHOT);

        runIntent = new Intent(context, SkipActionService.class).setAction("OKE");
        PendingIntent okPendingIntent = PendingIntent.getService(context, 0, runIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                0, "Cek", contentFlashIntent).build();
        NotificationCompat.Action preference = new NotificationCompat.Action.Builder(
                0, "Set", notifPreference).build();

        NotificationCompat.Action skipAction = new NotificationCompat.Action.Builder(
                0, "Skip", nextPendingIntent).build();

        NotificationCompat.Action mutedAction = new NotificationCompat.Action.Builder(
                0, "Mute", mutePendingIntent).build();

        NotificationCompat.Action okeAction = new NotificationCompat.Action.Builder(
                0, "Oke", okPendingIntent).build();

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .addAction(action);
        boolean bLonly = false;
        Bitmap largeIcon = null;
        Boolean bTerbit = title.contains("Terbit");
        Boolean bTerbenam = title.contains("Terbenam");
        Boolean bJumatan = title.contains("Jumatan");
        // Terbenam titles starting with S get the sunset icon and Oke, with J the ayam icon and
        // Skip; Terbit titles do the same with sunrise and burung. Other titles always carry Set.
        if (bTerbenam) {
            if (title.substring(0, 1).equalsIgnoreCase("S")) {
                largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.sunset);
                builder.addAction(okeAction);
            } else if (title.substring(0, 1).equalsIgnoreCase("J")) {
                largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ayam);
                builder.addAction(skipAction);
            }
        } else if (bTerbit) {
            if (title.substring(0, 1).equalsIgnoreCase("S")) {
                largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.sunrise);
                builder.addAction(okeAction);
            } else if (title.substring(0, 1).equalsIgnoreCase("J")) {
                largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.burung);
                builder.addAction(skipAction);
            }
        } else {
            builder.addAction(preference);
            if (title.substring(0, 1).equalsIgnoreCase("S")) {
                // An S title with bDismis posts nothing (bLonly) but still goes through the sound
                // code below.
                if (bDismis) bLonly = true;
                else {
                    largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.azan);
                    builder.addAction(mutedAction);
                }
            } else if (title.substring(0, 1).equalsIgnoreCase("J")) {
                largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.bedug);
                if (bJumatan) builder.addAction(okeAction);
                else builder.addAction(skipAction);
            } else if (title.substring(0, 1).equalsIgnoreCase("B")) {
                // B titles get Oke, and no large icon when the title contains Jumatan.
                largeIcon = (bJumatan)?null:BitmapFactory.decodeResource(context.getResources(), R.mipmap.kentongan);
                builder.addAction(okeAction);
            }
        }

        // bLonly skips building and posting the notice; the title and time are saved either way.
        if (!bLonly) {
            builder.setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .setSound(null)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_icon)
                    .setColor(context.getResources().getColor(R.color.colorPrimary))
                    .setTicker("Notifikasi")
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(getDeletedIntent(context))
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            if (null != largeIcon) builder.setLargeIcon(largeIcon);
            if (strSubText.length() > 0) builder.setSubText(strSubText);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                builder.setPriority(NotificationCompat.PRIORITY_MAX);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder.setCategory(NotificationCompat.CATEGORY_ALARM);

            // Red light for Terbit and Terbenam notices, green for the rest.
            if (bTerbit || bTerbenam) builder.setLights(Color.RED, 3000, 1000);
            else builder.setLights(Color.GREEN, 3000, 1000);

            Boolean vibrating = false;
            if (m_bBergetar) {
                long[] pattern = {500, 1000, 300, 300, 300, 300, 300, 500, 500, 1000};
                // The pattern goes on the notice only with m_bBergetar and bDismis; vibrating also
                // selects the channel pattern below.
                if (bDismis) {
                    vibrating = true;
                    builder.setVibrate(pattern);
                } else builder.setVibrate(new long[0]); //sebaik minta di kelompok 0 delay 0
            }
            // Before Android 8 the notice goes out when the app's notifications are on; from 8 on
            // the channel decides below.
            boolean bMayContinue = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    && NotificationManagerCompat.from(context).areNotificationsEnabled();
            // From Android 8 a channel with NOTIFICATION_CHANNEL_ID is created before posting;
            // creating an existing channel keeps the importance the user set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (notificationManager.isNotificationPolicyAccessGranted()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel;
                        CharSequence name = NOTIFICATION_TITLE;
                        String description = NOTIFICATION_BRIEF;
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                        channel.setDescription(description);
                        channel.enableLights(true);
                        channel.setLightColor(Color.GREEN);
                        channel.enableVibration(true);
                        channel.setSound(null, null);
                        if (vibrating) {
                            long[] pattern = {500, 1000, 300, 300, 300, 300, 300, 500, 500, 1000};
                            channel.setVibrationPattern(pattern);
                        }
                        notificationManager.createNotificationChannel(channel);
                        bMayContinue = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    }
                }
            }
            if (bMayContinue) {
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
            // From Android 8 the post also depends on the app's notifications being enabled and on
            // the channel not being blocked; before 8 this second post is skipped.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                boolean bAreNotificationsEnabled = true;
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                    bAreNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
                bMayContinue = bAreNotificationsEnabled;
                if (!TextUtils.isEmpty(NOTIFICATION_CHANNEL_ID)) {
                    NotificationChannel channel;
                    CharSequence name = NOTIFICATION_TITLE;
                    String description = NOTIFICATION_BRIEF;
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                    channel.setDescription(description);
                    channel.enableLights(true);
                    channel.setLightColor(Color.GREEN);
                    channel.enableVibration(true);
                    channel.setSound(null, null);
                    if (vibrating) {
                        long[] pattern = {500, 1000, 300, 300, 300, 300, 300, 500, 500, 1000};
                        channel.setVibrationPattern(pattern);
                    } else channel.setVibrationPattern(new long[]{0L});
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                        // Reading the channel back gives its importance as currently set;
                        // IMPORTANCE_NONE means it is blocked, and nothing is posted.
                        channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
                        if (null != channel)
                            bMayContinue = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    }
                }
            } else bMayContinue = false;
            // Posting with the same NOTIFICATION_ID replaces an earlier post of this notice.
            if (bMayContinue) {
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        }
        // save lastNotifTitle lastNotifTime
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(context.getResources().getString(R.string.key_lastNotifTitle), title).apply();
        prefs.edit().putLong(context.getResources().getString(R.string.key_lastNotifTime), System.currentTimeMillis()).apply();
        long current = System.currentTimeMillis();
        // diff is the time since the last widget touch; sebelum and sesudah are the lead and
        // trailing windows, 10 minutes each with the readPreferences defaults.
        long diff = current - prefs.getLong(context.getResources().getString(R.string.key_lastTouched), 0);
        long sebelum = (m_nPraSolat + 1) * 5 * SEMENIT;
        long sesudah = (m_nPostSolat + 1) * 10 * SEMENIT;
        // kalender is the one built by the last onUpdate or scheduler run.
        if (null != kalender && kalender.isHariJumat() && kalender.iNextSolat == 2) //jumat
            sebelum = 15 * (m_nPraJumatan + 1) * SEMENIT;
        long lTotal = sesudah + sebelum;   //total hitungan
        boolean bSun = false;
        String soundName = "";
        Uri sound = null;
        // For Terbenam and Terbit titles, unless m_bSenyap, the sound is gong, or ayam or birdsong
        // for a J title.
        if (bTerbenam) {
            if (!m_bSenyap) {
                soundName = "gong";
                if (title.substring(0, 1).equalsIgnoreCase("J")) {
                    soundName = "ayam"; // sunrise, sunset
                }
            }
        } else if (bTerbit) {
            if (!m_bSenyap) {
                soundName = "gong";
                if (title.substring(0, 1).equalsIgnoreCase("J")) {
                    soundName = "birdsong"; // sunrise, sunset
                }
            }
        } else if (bDismis) {
            if (!m_bSenyap) {
                if (title.substring(0, 1).equalsIgnoreCase("S")) {
                    // An S title with bDismis starts the audio at zero volume and marked muted, so
                    // it is heard only after a moon-icon tap unmutes it; the subuh resource is
                    // used when the title contains Subuh.
                    if (m_Player == null && m_bAzan) {
                        if (title.contains("Subuh")) {
                            m_Player = MediaPlayer.create(context, R.raw.subuh);
                        } else m_Player = MediaPlayer.create(context, R.raw.adzans);
                        if (m_Player != null) {
                            m_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                private Context mContext = context;

                                public void onCompletion(MediaPlayer mPlayer) {
                                    finishSound(mContext);
                                }
                            });
                            m_bMuted = true;
                            m_Player.setVolume(0.0f, 0.0f);
                            // key_azanBerkumandang marks running audio for the resume check in
                            // onUpdate.
                            prefs.edit().putBoolean(context.getResources().getString(R.string.key_azanBerkumandang), true).apply();
                            m_Player.start();
                        }
                    }
                } else if (title.substring(0, 1).equalsIgnoreCase("J")) {
                    // J titles use m_nPraSound and B titles m_nPostSound; B titles have no sound
                    // on a Friday with m_bDisablePasJumatan and set bSun for the longer check
                    // below.
                    soundName = "notif";
                    if (m_nPraSound == 1) soundName = "notif";  //notification
                    else if (m_nPraSound == 0) soundName = "bedug";
                    else soundName = "";
                } else if (title.substring(0, 1).equalsIgnoreCase("B")) {
                    if ((m_nPostSound != 1 && m_nPostSound != 0) || (bJumatan && m_bDisablePasJumatan)) soundName = "";
                    else if (m_nPostSound == 0) soundName = "bedug";
                    else soundName = "notif";
                    bSun = true;
                }
            }
        } else {
            // With bDismis false the audio starts at full volume unless the widget was touched
            // within the lead window, in which case it starts muted and the touch stamp is
            // renewed. Example: with sebelum at 10 minutes and a touch 4 minutes ago, diff is
            // under 10 minutes and the audio starts muted.
            soundName = "";
            if (!m_bSenyap) {
                if (m_Player == null && m_bAzan) {
                    if (title.contains("Subuh")) {
                        m_Player = MediaPlayer.create(context, R.raw.subuh);
                    } else m_Player = MediaPlayer.create(context, R.raw.adzans);
                    if (m_Player != null) {
                        m_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            private Context mContext = context;

                            public void onCompletion(MediaPlayer mPlayer) {
                                finishSound(mContext);
                            }
                        });
                        // On a Friday after slot 2 the lead window becomes 15 × (n + 1) minutes.
                        int prayTime = kalender.iPrevSolat;
                        if (kalender.isHariJumat() && prayTime == 2) {
                            sebelum = 15 * (m_nPraJumatan + 1) * SEMENIT;
                        }
                        if (diff <= sebelum) {
                            m_bMuted = true;
                            m_Player.setVolume(0.0f, 0.0f);
                            prefs.edit().putLong(context.getResources().getString(R.string.key_lastTouched), current).apply();
                        } else {
                            m_bMuted = false;
                            m_Player.setVolume(1.0f, 1.0f);
                        }
                        prefs.edit().putBoolean(context.getResources().getString(R.string.key_azanBerkumandang), true).apply();
                        m_Player.start();
                    }
                }
            }
        }

        if (soundName.length() > 0) {
            // A short sound plays only when the last touch is older than the window: sebelum, or
            // lTotal for bSun. Example: with both windows at 10 minutes, a touch 15 minutes ago
            // lets a J sound play, since 15 exceeds 10, but holds back a B sound, since lTotal is
            // 20.
            if ((bSun && diff > lTotal) || (!bSun && diff > sebelum)) {
                // The android.resource URI names a raw resource by file name, so soundName must
                // match a file under res/raw.
                String filePath = "android.resource://" + context.getPackageName() + "/raw/" + soundName;
                sound = Uri.parse(filePath);
            }
        }
        // Ringtone failures are printed and otherwise ignored, so the notice stays.
        try {
            if (null != sound) {
                m_Ringtone = RingtoneManager.getRingtone(context, sound);
                if (null != m_Ringtone) m_Ringtone.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismissing the notice sends this broadcast to NotificationBroadcastReceiver.
     */
    protected PendingIntent getDeletedIntent(Context context) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("notification_cancelled");
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Loads the colors, display and notice switches and the reminder counts into the fields; with
     * m_bAktifSolat off the audio and notice switches are forced off as well.
     */
    private void readPreferences(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        m_prefWarna = prefs.getInt(context.getResources().getString(R.string.key_ambilwarna), ContextCompat.getColor(context, R.color.def_frontcolor));
        m_prefLabel = prefs.getInt(context.getResources().getString(R.string.key_pref_label), ContextCompat.getColor(context, R.color.colorPrimary));
        m_bRembulan = prefs.getBoolean(context.getResources().getString(R.string.key_rembulan), true);
        m_bNotifSun = prefs.getBoolean(context.getResources().getString(R.string.key_notifsun), true);
        m_bSenyap = prefs.getBoolean(context.getResources().getString(R.string.key_senyap), false);
        m_bAktifSolat = prefs.getBoolean(context.getResources().getString(R.string.key_aktif_solat), true);
        if (!m_bAktifSolat) {
            m_bAzan = m_bAktifSolat;
            m_bIsnotify = m_bAktifSolat;
        } else {
            m_bAzan = prefs.getBoolean(context.getResources().getString(R.string.key_pref_azan), true);
            m_bIsnotify = prefs.getBoolean(context.getResources().getString(R.string.key_pref_isnotify), true);
        }
        // The counts are stored as strings and parsed here; the defaults give m_nPraSolat 1,
        // m_nPostSolat 0, m_nPraJumatan 1, m_nPraSound 0 and m_nPostSound 1.
        String sPraRemind = prefs.getString(context.getResources().getString(R.string.key_pref_notiftimeprasolat), "1");
        String sPostRemind = prefs.getString(context.getResources().getString(R.string.key_pref_notiftimepostsolat), "0");
        String sPraJumatan = prefs.getString(context.getResources().getString(R.string.key_pref_notiftimeprajumatan), "1");
        String sWarningBefore = prefs.getString(context.getResources().getString(R.string.key_pref_notifprasound), "0");
        String sWarningAfter = prefs.getString(context.getResources().getString(R.string.key_pref_notifpostsound), "1");
        m_bBergetar = prefs.getBoolean(context.getResources().getString(R.string.key_notifbergetar), false);
        m_bDisablePasJumatan = prefs.getBoolean(context.getResources().getString(R.string.key_pref_pasjumatan), true);
        m_nPraSolat = Integer.parseInt(sPraRemind);
        m_nPostSolat = Integer.parseInt(sPostRemind);
        m_nPraJumatan = Integer.parseInt(sPraJumatan);
        m_nPraSound = Integer.parseInt(sWarningBefore);
        m_nPostSound = Integer.parseInt(sWarningAfter);
        // On devices without a vibrator m_bBergetar ends up false, whatever the setting.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (!v.hasVibrator()) {
            m_bBergetar = false;
        }
    }


    /**
     * Handles the Skip, Mute and Oke buttons of the notice on the IntentService worker thread,
     * working on the same static fields as the widget.
     */
    public static class SkipActionService extends IntentService {
        public SkipActionService() {
            super(SkipActionService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();
            Context context = getApplicationContext();
            // OKE and SKIP stop a short sound and cancel the notice; SKIP also stores m_iNextSkip
            // under key_nextSkip, which cekWaktuAndNotify reloads for that slot's next notice.
            if (action.equals("OKE") || action.equals("SKIP")) {
                if (m_Ringtone != null) {
                    if (m_Ringtone.isPlaying()) m_Ringtone.stop();
                    m_Ringtone = null;
                }
                disableNextNotif(context);
                if (action.equals("SKIP")) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    prefs.edit().putInt(context.getResources().getString(R.string.key_nextSkip), m_iNextSkip).apply();
                }
            } else if (action.equals("MUTE")) {
                // MUTE silences a sounding player and updates the moon icon, and it cancels the
                // notice in every case.
                if (m_Player != null && m_Player.isPlaying()) {
                    m_Player.setVolume(0.0f, 0.0f);
                    m_bMuted = true;
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName thisWidget = new ComponentName(context, theClass);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    SimpleWidgetProvider.updateDisplay(context, appWidgetManager, appWidgetIds);
                }
                disableNextNotif(context);
            }
        }
    }

}
