/*
 * Turns one pipe-separated text line into an Android notification. cekInfo fills m_latestInfo in
 * one of two ways: it reloads the copy saved in default shared preferences if the last fetch was
 * less than MINIMUM_CONNECT_MINUTE ago, or it starts readOnlineText on a new thread to fetch a
 * remote text file. apdetInfo then checks the line's date window and saved stamp, builds and posts
 * the notification, and clears the shared fields. When the line names a .jpg or .png attachment
 * and no picture is held yet, apdetInfo hands the line to RetreiveFoto, and the downloaded picture
 * comes back through setBitmap on a new Informasi, which runs apdetInfo again.
 */
package com.alrevan.tanggalan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.text.Spanned;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Informasi {
    private static final String  NOTIFICATION_TITLE_INFO    = "Notifikasi Info";
    private static final String  NOTIFICATION_CHANNEL_INFO  = "notif_info_id_01";
    private static final String  NOTIFICATION_BRIEF_INFO    = "Apdetan informasi";
    /**
     * If fewer minutes than this have passed since the last successful fetch, cekInfo reuses the
     * saved line instead of going online; with 1, any check within the same minute is served from
     * preferences.
     */
    private static final int MINIMUM_CONNECT_MINUTE = 1;

    /**
     * This counter is static, so it keeps counting across every Informasi in the process. Each
     * posted notification takes the next id, starting from Constants.NOTIF_INFO_ID, so earlier
     * notices are not replaced.
     */
    private static int m_Notif_Info_ID = Constants.NOTIF_INFO_ID;

    private Context mContext = null;

    /**
     * Holds the raw line waiting to be shown. It is set by cekInfo, readOnlineText or setBitmap,
     * and cleared by apdetInfo when it rejects the line, defers it for a picture, or finishes
     * posting. While it is non-null, cekInfo and readOnlineText skip loading.
     */
    private String  m_latestInfo = null;
    /**
     * Holds the picture downloaded for the pending line. While it is null, a .jpg or .png
     * attachment sends apdetInfo off to download the picture instead of posting.
     */
    private Bitmap  m_bmpFoto = null;

    public Informasi(Context context ) {
        mContext = context;
    }

    // ini untuk apdet informasi jika ada informasi terbaru
    // bentuk pesan |DatePubFmt|Title|Message|Action|AttachFile|SubTitle|
    // Action : PlayStore, http://, URL, Info
    //   AttachFile : nama file .jpg atau .png
    // --------------------------------------
    public void apdetInfo() {
        SimpleDateFormat fmtTanggal;
        int durasiHari;

        if (mContext == null) return;
        if (m_latestInfo == null) return;
        if (m_latestInfo.isEmpty()) {
            m_latestInfo = null;
            return;
        }

        // Field 0 is the stamp, followed by title, body, action, attachment and subtitle, and any
        // extra fields are ignored. String.split drops trailing empty strings, so an empty last
        // field also counts as missing and leaves fewer than six parts.
        String[] bagian = m_latestInfo.split("\\|");
        if (bagian.length < 6) {
            m_latestInfo = null;
            return;
        }

        String stempel = bagian[0].trim();
        // Stamps shorter than 10 characters are dropped, so the duration part after the 8 date
        // characters always has at least two characters.
        if (stempel.length() < 10) {
            m_latestInfo = null;
            return;
        }

        // The first 8 characters are a yyyyMMdd publication date, the rest is the display duration
        // in days. A stamp of the 8 date digits plus "07" gives durasiHari = 7. Non-digits after the
        // date drop the message.
        String sTanggal = stempel.substring(0, 8);
        String sDurasi = stempel.substring(8);
        Date dt = null;
        Date now = new Date();
        fmtTanggal = new SimpleDateFormat("yyyyMMdd");
        try {
            dt = fmtTanggal.parse(sTanggal);
            now = fmtTanggal.parse(fmtTanggal.format(now)); // today at local midnight, like dt
        } catch (Exception e) { e.printStackTrace(); }
        if (dt == null) {
            m_latestInfo = null;
            return;
        }

        if (sDurasi != null && (!sDurasi.isEmpty())) {
            try {
                durasiHari = Integer.parseInt(sDurasi);   // durasi tampil (hari)
            } catch (NumberFormatException e) {
                m_latestInfo = null;
                return;
            }
        } else {
            durasiHari = 0;
        }

        // Counts whole days since publication. Both dates are local midnights, so each is divided
        // by the milliseconds in a day before subtracting; a date published three days before
        // today gives days = 3.
        int days = (int) ((now.getTime() / (1000 * 60 * 60 * 24)) - (dt.getTime() / (1000 * 60 * 60 * 24)));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // belum waktunya atau udah lewat durasi tayangnya
        if (days < 0) {
            m_latestInfo = null;
            return;
        }
        // The window is inclusive. With durasiHari = 7 the message is shown for days 0 to 7, so
        // eight days in all.
        if (days > durasiHari) {
            m_latestInfo = null;
            return;
        }

        // jika info terbaru sama dengan info yang pernah ditampilkan sebelumnya
        String s_id = mContext.getResources().getString(R.string.key_lastNotifInfoID);
        String s_lastNotifInfoID = prefs.getString(s_id,"");
        if (!s_lastNotifInfoID.isEmpty() && m_latestInfo.startsWith(s_lastNotifInfoID) ) {
            m_latestInfo = null;
            return;
        }

        String pesan   = bagian[1].trim();
        String isi     = bagian[2].trim();
        String aksi    = bagian[3].trim();
        String lampiran= bagian[4].trim();
        String subjudul= bagian[5].trim();

        // The first pass only starts the download and returns. The line travels with the task, so
        // the picture and its line arrive together when setBitmap re-enters apdetInfo.
        if (lampiran.endsWith(".jpg") || lampiran.endsWith(".png")) {
            if (m_bmpFoto == null) {
                String urlFoto = "https://www.kalender-info.example/dta/";
                urlFoto += lampiran;
                new RetreiveFoto(m_latestInfo).execute(urlFoto);
                m_latestInfo = null;
                return;
            }
        }

        // #gawaimu becomes brand, model, Android release and the name of the Build.VERSION_CODES
        // constant whose value equals the running SDK level. If several constants match, the last
        // one found by getFields wins; if none matches, the name part is left empty.
        if (isi.contains("#gawaimu")) {
            String gawai = "";
            for (Field f : Build.VERSION_CODES.class.getFields()) {
                int ver = 0;
                try {
                    ver = f.getInt(Build.VERSION_CODES.class);
                    if (ver == Build.VERSION.SDK_INT) {
                        gawai = " (" + f.getName() + ")";
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            // Capitalises only the first letter of the brand, e.g. SAMSUNG or samsung both become
            // Samsung.
            String merek = Build.BRAND.substring(0, 1).toUpperCase() + Build.BRAND.substring(1).toLowerCase();
            String model = Build.MODEL;
            String spesifikasimu = merek + " " + model + " Android " + Build.VERSION.RELEASE + gawai;
            isi = isi.replace("#gawaimu", spesifikasimu);
        }

        if (isi.contains("#versimu")) {
            PackageInfo pInfo = null;
            try {
                pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // #versimu uses the installed versionName, or 1.0 if the package lookup fails.
            String versinya = (pInfo != null) ? pInfo.versionName : "1.0";
            isi = isi.replace("#versimu", versinya);
        }

        Intent notificationIntent = null;
        // An action of exactly PlayStore opens this app's store page, and one starting with http
        // opens that address. Anything else opens MainActivity, carrying a non-empty action as the
        // info extra.
        if (aksi.contentEquals("PlayStore")) {
            String packageName = mContext.getApplicationContext().getPackageName();
            String marketUri = "market://details?id=" + packageName;
            notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        }
        else if (aksi.startsWith("http") ) {
            notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aksi));
        }
        else {
            notificationIntent = new Intent(mContext, MainActivity.class);
            if (!aksi.isEmpty()) {
                notificationIntent.putExtra("info", aksi);
            }
        }

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, later info notifications whose intents
        // match apart from extras share this PendingIntent. An older notification that opens
        // MainActivity therefore receives the newest info extra.
        PendingIntent pendingAction = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Spanned spPesan, spIsi, spInfo;
        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24; older
        // devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spPesan = Html.fromHtml("<b>" + pesan + "</b>", Html.FROM_HTML_MODE_COMPACT );
            spIsi   = Html.fromHtml(isi,    Html.FROM_HTML_MODE_COMPACT);
            spInfo  = Html.fromHtml(subjudul, Html.FROM_HTML_MODE_COMPACT);
        }
        else {
            spPesan = Html.fromHtml("<b>" + pesan + "</b>");
            spIsi  = Html.fromHtml(isi);
            spInfo = Html.fromHtml(subjudul);
        }
        final NotificationManager thisManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (thisManager == null) return;

        // Only the channel id is given here; the channel itself is created further down, before
        // notify, which API 26 and later require.
        final NotificationCompat.Builder thisBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_INFO);

        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
        thisBuilder.setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setSound(null)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.mipmap.ic_icon)
            .setColor(mContext.getResources().getColor(R.color.colorPrimary))
            .setTicker("Informasi")
            .setLights(Color.BLUE, 500, 500);


        // The tilde splits the body into lines, e.g. a~b~c gives count = 3, which selects the
        // inbox style unless the attachment is a .jpg.
        String lines[] = isi.split("~");
        int count = lines.length;

        // A .png attachment replaces the launcher icon as the large icon. A .jpg becomes the
        // expanded picture, with a Tinjau action opening the same target as a tap on the
        // notification.
        if (lampiran.endsWith(".png") ) largeIcon = m_bmpFoto;
        if (lampiran.endsWith(".jpg") ) {
            NotificationCompat.BigPictureStyle bpStyle = new NotificationCompat.BigPictureStyle();
            bpStyle.setBigContentTitle(spPesan);
            bpStyle.bigPicture(m_bmpFoto);

            thisBuilder.setStyle(bpStyle);
            thisBuilder.addAction(0, "Tinjau", pendingAction);
            thisBuilder.setContentTitle(spPesan);
            thisBuilder.setContentText(spIsi);
            thisBuilder.setSubText(spInfo);
            if (largeIcon != null) thisBuilder.setLargeIcon(largeIcon);
        } else if (count > 1) {
            // Each tilde-separated line becomes a bullet row in the expanded view, while the
            // collapsed text shows only the first line. The lines come from the body after
            // #gawaimu and #versimu were replaced.
            NotificationCompat.InboxStyle inBoxStyle = new NotificationCompat.InboxStyle();
            inBoxStyle.setBigContentTitle(pesan);
            for (int i = 0; i < count; i++) {
                inBoxStyle.addLine(Html.fromHtml("<font color=#ff602e><b>&#8226;</b></font> " + lines[i]));
            }
            inBoxStyle.setSummaryText(spInfo);
            thisBuilder.setStyle(inBoxStyle);
            thisBuilder.setContentTitle(spPesan);
            thisBuilder.setContentText(Html.fromHtml("<font color=#ff602e><b>&#8226;</b></font> " + lines[0]));
            if (largeIcon != null) thisBuilder.setLargeIcon(largeIcon);
        } else if (isi.length() > 50) {
            // Lengths count the body's raw characters, HTML tags included. Over 50 uses expandable
            // big text; otherwise the plain layout below is used, which adds the large icon only
            // up to 37 characters.
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();

            bigText.bigText(spIsi);
            bigText.setBigContentTitle(spPesan);
            bigText.setSummaryText(spInfo);
            thisBuilder.setStyle(bigText);
            thisBuilder.setContentTitle(spPesan);
            if (largeIcon != null) thisBuilder.setLargeIcon(largeIcon);
        } else {
            thisBuilder.setContentTitle(spPesan).
                    setContentText(spIsi).
                    setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            thisBuilder.setSubText(spInfo);
            if (isi.length() <= 37 && largeIcon != null) thisBuilder.setLargeIcon(largeIcon);
        }

        if (pendingAction != null) thisBuilder.setContentIntent(pendingAction);
        // PRIORITY_MAX governs display below API 26; from API 26 on, the channel importance
        // applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) thisBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        // The notification is posted whenever the user allows this app's notifications; from API
        // 26 on its channel is made first.
        NotificationManagerCompat nmCompat = NotificationManagerCompat.from(mContext);
        boolean notifAktif = nmCompat.areNotificationsEnabled();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel thisChannel = new NotificationChannel(NOTIFICATION_CHANNEL_INFO, NOTIFICATION_TITLE_INFO, NotificationManager.IMPORTANCE_HIGH);
            thisChannel.setDescription(NOTIFICATION_BRIEF_INFO);
            thisChannel.enableLights(true);
            thisChannel.setLightColor(Color.BLUE);
            thisManager.createNotificationChannel(thisChannel);
            notifAktif = notifAktif && (thisChannel.getImportance() != NotificationManager.IMPORTANCE_NONE);
        }

        if (notifAktif) {
            thisManager.notify(m_Notif_Info_ID++, thisBuilder.build());

            // The stamp is saved only after posting, so while notifications are off the same line
            // stays eligible and is tried again on later calls.
            final SharedPreferences prefX = PreferenceManager.getDefaultSharedPreferences(mContext);
            String sk = mContext.getResources().getString(R.string.key_lastNotifInfoID);
            prefX.edit().
                  putString(sk, stempel).
                  apply();
        }

        // Both fields are cleared, so the next apdetInfo needs a fresh line and, for attachments,
        // a fresh picture.
        m_latestInfo = null;
        m_bmpFoto = null;

    } // end of ApdetInfo


    // ambil info tersimpan jika baru saja dicek, selain itu baca dari server
    // --------------------------------------------------------
    public void cekInfo() {
        // A line already waiting is kept, and no reload or fetch happens until apdetInfo consumes
        // it.
        if (m_latestInfo != null) return;

        long elapsedMilis = 0;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String sk = mContext.getResources().getString(R.string.key_lastCekInfoTime);
        long milisOnline = prefs.getLong(sk, 0 );
        elapsedMilis = System.currentTimeMillis() - milisOnline;
        // Example: a last fetch 30 seconds ago gives minutes = 0, so the saved line is used. A
        // negative value, from a clock set back, falls through to a fetch, as does a stored time
        // of 0 when nothing was fetched yet.
        int minutes = (int) (elapsedMilis / Constants.SEMENIT);  // lama kemaren sejak terakhir kali ngecek

        if (minutes >= 0 && minutes < MINIMUM_CONNECT_MINUTE) {
            String s_id = mContext.getResources().getString(R.string.key_lastInformation);
            // If nothing was saved yet, the default is the current null, and apdetInfo then has
            // nothing to show.
            m_latestInfo = prefs.getString(s_id, m_latestInfo);
            return;
        }

        // Networking must stay off the Android main thread, so the fetch runs on its own thread
        // and cekInfo returns before m_latestInfo is filled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readOnlineText();
            }
        }).start();
    }

    // --------------------------------------------------------
    private void readOnlineText() {
        // Checked again on the worker thread, since a line may have arrived after the thread was
        // started.
        if (m_latestInfo != null) return;

        boolean ada = false;
        String urlInfo = "https://www.kalender-info.example/dta/";
        String ipt = Constants.FILEINFO;

        urlInfo += ipt;
        try {
            URL url = new URL(urlInfo);
            URLConnection connection = url.openConnection();
            InputStream input = connection.getInputStream();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"))) {
                // ambil baris pertama yang tidak kosong
                while (true) {
                    String line = reader.readLine();
                    if (line == null) break;

                    if (line.trim().isEmpty()) continue;

                    m_latestInfo = line;
                    ada = true;
                    break;
                }
            }
        } catch (MalformedURLException mue) {
            System.out.println("Malformed URL: " + mue.getMessage());
        } catch (IOException ioe) {
            System.out.println("I/O Error: " + ioe.getMessage());
        }
        // After any failure or an empty file, nothing is saved, including the check time, so the
        // next cekInfo goes to the network again.
        if (!ada) return;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String s1 = mContext.getResources().getString(R.string.key_lastInformation);
        long dt = System.currentTimeMillis();
        String s2 = mContext.getResources().getString(R.string.key_lastCekInfoTime);

        // The line and the fetch time are saved separately; cekInfo reads the time to decide
        // whether the saved line is still fresh enough to reuse.
        prefs.edit().
                putString(s1, m_latestInfo).
                apply();

        prefs.edit().
                putLong(s2, dt).
                apply();
    }


    // --------------------------------------------------------
    public class RetreiveFoto extends AsyncTask<String, Integer, Bitmap> {
        /**
         * The pending line is carried by the task, because the Informasi that started it clears
         * its own m_latestInfo right after execute.
         */
        String latestInfo = null;

        public RetreiveFoto(String latestInfo) {
            this.latestInfo = latestInfo;
        }

        protected void onPreExecute() {}

        protected Bitmap doInBackground(String... params) {
            return downloadImage(params[0]);
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Without the picture nothing is shown; the line waits for a later cekInfo.
            if (result == null) return;
            // The result goes to a new Informasi on the same context, so the outer instance's
            // fields stay cleared and the notification is built from the line carried by the task.
            Informasi siInfo = new Informasi(mContext);
            siInfo.setBitmap(latestInfo,result);
        }

        /**
         * Returns null on a non-200 response, any exception, or data BitmapFactory cannot decode.
         * The stream and connection are closed in the finally block once a 200 response is read.
         */
        private Bitmap downloadImage(String sUrl) {
            Bitmap bitmap = null;
            InputStream in = null;
            int response = -1;
            try {
                URL url = new URL(sUrl);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setDoInput(true);
                httpConn.connect();
                response = httpConn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                        httpConn.disconnect();
                    }
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            return bitmap;
        }
    }

    /**
     * Sets the line and picture together and shows them at once; with a non-null picture,
     * apdetInfo skips the download branch.
     */
    public void setBitmap(String latestInfo, Bitmap bitmap) {
        m_latestInfo = latestInfo;
        m_bmpFoto = bitmap;
        apdetInfo();
    }
}
