/*
 * Holds state for the whole app. Folder paths, the annual prefix and the screen width sit in
 * static fields; the chosen date and time, a note, the current place and a share provider sit in
 * instance fields, all reached through plain getters and setters. It also answers shared questions
 * for other classes, such as whether storage may be written and whether a network is connected,
 * which Lokasi checks before geocoding. setLokasi receives a located place from Lokasi and asks
 * the home-screen widget to redraw. Version helpers read the installed version, fetch the listed
 * one from the Play Store page and open the store listing.
 */
package com.alrevan.tanggalan;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;

import java.util.concurrent.ExecutionException;

import org.jsoup.Jsoup;

public class MyApplication extends Application {

    /**
     * Static, so every reference sees the same values even though the setters below write them
     * through this.
     */
    private static String m_annualPrefix="";
    private static String m_appPath="";
    private static String m_folderBackup="";
    private static String m_folderCatatan="";
    private static String m_folderKalender="";
    private static int screen_width_in_pixel=0;
    private int bulan, tanggal, tahun, jam, menit;
    private boolean bfirstTime=true;
    private String note="";
    /**
     * This name and the coordinates below are the starting place until setLokasi replaces them.
     */
    private String mNamaLokasi="Masjid Istiqlal, Jakarta, Indonesia";

    private static final float defLatitude=-6.169866f;
    private static final float defLongitude=106.830956f;
    private float latitude= defLatitude;
    private float longitude=defLongitude;

    private Informasi mInformasi =null;
    private ShareActionProvider mShareActionProvider;

    /**
     * The default time is 20:30, and bulan starts at -1, which matches no month number, until a
     * date is set.
     */
    public MyApplication() {
        jam=20;
        menit=30;
        bulan=-1;
    }

    public ShareActionProvider getSharing(){
        return  mShareActionProvider;
    }

    public void setSharing(ShareActionProvider shareActionProvider){
        this.mShareActionProvider =shareActionProvider;
    }

    public void setAnnualPrefix(String ap){
        this.m_annualPrefix=ap;
    }

    public String getAnnualPrefix(){
        return this.m_annualPrefix;
    }

    public boolean isFirstTime() {
        return bfirstTime;
    }

    public void setFirstTime(boolean bfirstTime) {
        this.bfirstTime = bfirstTime;
    }

    public float getLng() {
        return longitude;
    }

    public void setLng(float longitude) {
        this.longitude = longitude;
    }

    public float getLat() {
        return latitude;
    }

    public void setLat(float latitude) {
        this.latitude = latitude;
    }

    public void setNamaLokasi(String nama){
        mNamaLokasi=nama;
    }

    public String getNamaLokasi(){
        return mNamaLokasi;
    }

    public void setAppFolder(String afold){
        this.m_appPath=afold;
    }

    public String getAppFolder(){
        return  m_appPath;
    }

    public void setScreenWidthInPixel(int width){
        screen_width_in_pixel=width;
    }

    public int getScreenWidthInPixel(){
        return screen_width_in_pixel;
    }

    public void setFolderKalender(String sFolder){
        this.m_folderKalender=sFolder;
    }

    public String getfolderKalender(){
        return  m_folderKalender;
    }

    public void setFolderBackup(String sFolder){
        this.m_folderBackup=sFolder;
    }

    public String getfolderBackup(){
        return  m_folderBackup;
    }

    public void setFolderCatatan(String sFolder){
        this.m_folderCatatan=sFolder;
    }

    public String getfolderCatatan(){
        return  m_folderCatatan;
    }

    public boolean isWriteable(){
        // Checks the runtime WRITE_EXTERNAL_STORAGE grant and gives false until it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    public boolean isConnectable()
    {
        ConnectivityManager connec = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself connected; with no active
        // network the result is false.
        return (connec.getActiveNetworkInfo()!=null && connec.getActiveNetworkInfo().isConnected());
    }

    public void cekInfo(){
        // Created on the first call and reused afterwards, so updateInfo does nothing until
        // cekInfo has run once.
        if (mInformasi == null){
            mInformasi = new Informasi(this);
        }
        mInformasi.cekInfo();
    }

    public void updateInfo(){
        if (mInformasi != null) {
            // The Handler uses the calling thread's Looper, so this must be called from a thread
            // that has one; the update runs 3 s later and checks mInformasi again at that time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mInformasi != null) {
                        mInformasi.apdetInfo();
                    }
                }
            }, 3000);
        }
    }

    public void setLokasi(float latitude,float longitude, String namaLokasi){
        // An empty name becomes the full float text of both coordinates in brackets, not the
        // two-decimal form Lokasi builds.
        if (namaLokasi.length()==0){
            namaLokasi="["+latitude+","+longitude+"]";
        }
        setLat(latitude);
        setLng(longitude);
        setNamaLokasi(namaLokasi);
        Log.d("MYAPP","Lokasi: "+namaLokasi);

        // The phone widget is told to redraw for the new place.
        Intent intent = new Intent(getApplicationContext(), SimpleWidgetProvider.class);
        // The extra marks a place change, and the id list covers every placed SimpleWidgetProvider
        // widget; the broadcast is sent even when that list is empty.
        intent.putExtra("lokasi",true);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, SimpleWidgetProvider.class)));
        sendBroadcast(intent);
    }

    public int getJam() {
        return jam;
    }

    public void setJam(int jam) {
        this.jam = jam;
    }

    public int getMenit() {
        return menit;
    }

    public void setMenit(int menit) {
        this.menit = menit;
    }

    public int getBulan() {
        return bulan;
    }

    public void setBulan(int bulan) {
        this.bulan = bulan;
    }

    public int getTanggal() {
        return tanggal;
    }

    public void setTanggal(int tanggal) {
        this.tanggal = tanggal;
    }

    public int getTahun() {
        return tahun;
    }

    public void setTahun(int tahun) {
        this.tahun = tahun;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getCurrentVersion(){
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo =  pm.getPackageInfo(this.getPackageName(),0);

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // Stays empty when the package info cannot be read.
        String currentVersion = "";
        if(pInfo!=null) {
            currentVersion = pInfo.versionName;
        }
        return currentVersion;
    }

    public int getCurrentCode(){
        PackageManager pm = this.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo =  pm.getPackageInfo(this.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int iCode = 0;
        if(pInfo!=null) {
            // From API 28 the long version code is read, and the cast to int keeps its low 32
            // bits; 0 is returned when the package info cannot be read.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                iCode = pInfo.versionCode;
            } else {
                iCode = (int) pInfo.getLongVersionCode();
            }
        }
        return iCode;
    }

    private class GetLatestVersion extends AsyncTask<String, String, String> {

        String latestVersion;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try
            {
                // Takes the text of the first element whose itemprop is softwareVersion on the
                // store page. Any failure, including a missing element, is printed and leaves
                // latestVersion null.
                latestVersion = Jsoup.connect("https://play.google.com/store/apps/details?id="+getPackageName())
                        .get().getElementsByAttributeValue("itemprop","softwareVersion").first().text();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return latestVersion;
        }
    }

    public String getLatestVersion(){
        GetLatestVersion getLatestVersion = new GetLatestVersion();
        String latestVersion = "";
        try {
            // get() blocks the calling thread until the page fetch finishes; interruption or
            // failure, like a null result, ends in an empty string.
            latestVersion = getLatestVersion.execute().get();
        }catch(InterruptedException ie){
            ie.printStackTrace();
        }catch(ExecutionException ee){
            ee.printStackTrace();
        }

        if(latestVersion==null)
            latestVersion="";
        return latestVersion;
    }

    public void updateNow(){
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        final String marketUri="market://details?id=" + appPackageName;
        final String webViewUri="https://play.google.com/store/apps/details?id=" + appPackageName;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the activity is started from the application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse(marketUri));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent.setData(Uri.parse(webViewUri));
            startActivity(intent);
        }
    }

}
