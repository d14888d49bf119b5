/*
 * Shows one calendar page image in a zoomable pin view and turns single taps into navigation,
 * using the tap's position in source-image pixels. The image name decides the page kind: a name
 * ending "00.jpg" is the cover, one ending "13.jpg" is the closing page, and otherwise the year
 * and month are parsed from fixed character positions. On month pages, taps map to day numbers
 * through the per-month grid tables, and the same tables place the selected-day pin and the today
 * marker. Most actions go to static calls on MainActivity.MyClass or to activities started for a
 * result, and onActivityResult chains those results together.
 */
package com.alrevan.tanggalan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds one calendar page. The owner sets the image name and the day values through the setters
 * before the view is created, because onCreateView reads them only once. Without an image name,
 * the inflated layout gets no touch handling and no image.
 */
public class ViewPagerPin extends Fragment {

    /**
     * Key under which onSaveInstanceState stores the image name and onCreateView reads it back
     * after the fragment is recreated.
     */
    private static final String BUNDLE_ASSET = "asset";

    private String asset;

    /**
     * Call this before the view is created. A value set here takes priority over a saved one,
     * because onCreateView restores from the bundle only while asset is still null.
     */
    public void setAsset(String praSAsset)
        {
        asset=praSAsset;
        }

    /**
     * Day whose grid cell gets the pin. It is set by setTanggalBulanan and read only when the view
     * is created.
     */
    private int     m_tanggal=0;
    /**
     * Today's day and month, set together by setTanggalHariIni. The today marker is drawn only
     * when this page's month equals m_mToday, and both values go into the code sent with a
     * gallery-picked picture.
     */
    private int     m_dToday=0;
    private int     m_mToday=0;
    /**
     * Overwritten with the page's parsed year on every tap that reaches the month-page branch. Its
     * last two digits end the upload code built in onActivityResult.
     */
    private int     m_yToday=0;
    /**
     * Static, so every instance of this fragment shares one folder value. An empty value means
     * pages always load from the bundled assets.
     */
    private static String   m_sFolder="";

    public ViewPagerPin() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.view_pager_pin, container, false);
        // Restores only when nothing was set through setAsset, so a freshly assigned page is never
        // replaced by stale saved state.
        if (savedInstanceState != null && asset == null && savedInstanceState.containsKey(BUNDLE_ASSET)) {
            asset = savedInstanceState.getString(BUNDLE_ASSET);
        }
        if (asset != null) {
            final PinView pinView = (PinView) rootView.findViewById(R.id.imageView);
            // Uses onSingleTapConfirmed, which fires only after the double-tap timeout. A double
            // tap or a pan or zoom gesture on the pin view does not trigger any navigation below.
            final GestureDetector gestureDetector = new GestureDetector(getActivity(),
                    new GestureDetector.SimpleOnGestureListener() {
                        public boolean onSingleTapConfirmed(MotionEvent e) {
                            Activity act = getActivity();
                            Context cnt = null;
                            if (act != null) cnt = act.getApplicationContext();
                            // Converting view coordinates to source coordinates only works after
                            // the image has loaded. Until then a tap just shows the toast.
                            if (pinView.isReady()) {
                                // Source coordinates do not change with zoom or pan, so every hit
                                // rectangle below is written in the picture's own pixels.
                                PointF sCoord = pinView.viewToSourceCoord(e.getX(), e.getY());
                                int ix=(int)sCoord.x;
                                int iy=(int)sCoord.y;
                                // Characters 1 to 4 of the image name are read as the year and
                                // characters 5 to 6 as the month.
                                String       ss=asset.substring(1,5);
                                String       bb=asset.substring(5,7);
                                int     yy=-1;
                                int     mm=-1;
                                // If either part is not numeric, yy and mm stay -1. The month-page
                                // branch is then skipped, and the name falls through to the last
                                // else unless it ends in 00.jpg or 13.jpg.
                                try { yy=Integer.parseInt(ss); mm=Integer.parseInt(bb); } catch ( NumberFormatException ex ) { ex.printStackTrace(); }
                                if( asset.endsWith("00.jpg") )
                                {
                                    // Month and moon-phase selector on the cover: a block 270 px
                                    // wide (x 900 to 1170) and 912 px tall (y 752 to 1664).
                                    if( ix>=900 && ix<=1170 )
                                    {
                                        if( iy>=752 && iy<=1664 )
                                        {
                                            // Columns are counted leftward from x=1170 in 90 px
                                            // steps, and rows downward from y=752 in 130 px steps.
                                            // For example, ix=1100 and iy=900 give dx=70/90=0 and
                                            // dy=148/130=1, so row 2 sets bln=6.
                                            int     dx=(1170-ix)/90;
                                            int     dy=(iy-752)/130;
                                            int     bln=0;
                                            if( dy==0 )
                                            {
                                                if( dx==0 ) bln=2;
                                                if( dx==1 ) bln=3;
                                                if( dx==2 ) bln=11;
                                            } //row 1
                                            else if( dy==1 )
                                            {
                                                // In this row any column other than the first gives
                                                // a moon value: dx=1 gives 21, dx=2 gives 22, and
                                                // dx=3 (ix=900) gives 23.
                                                if( dx==0 ) bln=6; else bln=20+dx;
                                            } //row 2
                                            else if( dy==2 )
                                            {
                                                if( dx==0 ) bln=9;
                                                if( dx==1 ) bln=12;
                                                if( dx==2 ) bln=23;
                                            } //row 3
                                            else if( dy==3 )
                                            {
                                                if( dx==0 ) bln=4;
                                                if( dx==1 ) bln=7;
                                                if( dx==2 ) bln=24;
                                            } //row 4
                                            else if( dy==4 )
                                            {
                                                if( dx==0 ) bln=1;
                                                if( dx==1 ) bln=10;
                                                if( dx==2 ) bln=25;
                                            } //row 5
                                            else if( dy==5 )
                                            {
                                                if( dx==0 ) bln=5;
                                                if( dx==2 ) bln=27;
                                                if( dx==1 ) bln=26;
                                            } //row 6
                                            else if( dy==6 )
                                            {
                                                if( dx==0 ) bln=8;
                                                if( dx==1 ) bln=28;
                                                // Calendar.MONTH is zero-based, so adding 1 gives
                                                // the current month in the same 1 to 12 range as the
                                                // other cells.
                                                if( dx==2 )
                                                {
                                                    Calendar    cc=Calendar.getInstance();
                                                    int         m=cc.get(Calendar.MONTH);
                                                    bln=m+1;
                                                }
                                            } //row 7

                                            Log.d("VIEWPAGER","Press Month ["+dx+","+dy+"]="+bln);
                                            // The value decides the action. 1 to 12 opens that
                                            // month page and keeps the date held by getLovelyDate.
                                            // 21 to 28 opens moon phase 1 to 8. 0 (an unmapped
                                            // cell) does nothing.
                                            if( bln>0 && bln<13 ) {
                                                int tgl = MainActivity.MyClass.getLovelyDate();
                                                MainActivity.MyClass.gotoAnotherPage(tgl, bln);
                                            }
                                            else if( bln>20 && bln<29 )
                                            {
                                                MainActivity.MyClass.goMoonPhase(bln-20);
                                            }
                                        }
                                    }
                                    //--- check column dates area ---
                                    if( ix>=270 && ix<=900 )
                                    {
                                        if( iy>=392 && iy<=752 )
                                        {
                                            // Days count from the right column and then down by
                                            // rows. For example, ix=800 and iy=500 give
                                            // dx=100/90=1 and dy=108/72=1, so ddd=1+1+7=9.
                                            int         dx=(900-ix)/90;
                                            int         dy=(iy-392)/72;
                                            int         ddd=dx+1+(7*dy);
                                            // The far corner gives dx=7 and dy=5, which is 43, so
                                            // values above 31 are stored as 0.
                                            if(ddd>31) ddd=0;

                                            Log.d("VIEWPAGER","Press Date ["+dx+","+dy+"]="+ddd);
                                            MainActivity.MyClass.setLovelyDate(ddd);
                                        }
                                    }
                                    //--- check Instagram icon area ---
                                    if( ix>550 && ix<890 ) {
                                        if( iy>1860 ) {
                                            if (iy < 2000) {
                                                Uri uri = Uri.parse("http://instagram.com/_u/examplecalendar");
                                                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                                                likeIng.setPackage("com.instagram.android");
                                                // Opens the app-specific link when the package on
                                                // the intent resolves to an activity; otherwise it
                                                // opens the plain web link with any handler.
                                                if (isIntentAvailable(cnt, likeIng)) {
                                                    startActivity(likeIng);
                                                } else {
                                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("http://instagram.com/examplecalendar")));
                                                }
                                            }
                                        }
                                    }
                                    //--- check Help Us area ---
                                    if( ix>1160 && ix<1360 ) {
                                        if ( iy > 1700 ) {
                                            Log.d("VIEWPAGER","Goto last page now");
                                            MainActivity.MyClass.gotoAnotherPage(0,13);
                                            return true;
                                        }
                                    }
                                        //--- end of 00.jpg checking ---
                                }
                                else //13.jpg otherwise is month image
                                if( asset.endsWith("13.jpg") )
                                {
                                    // Small rectangle near the top of the closing page that opens
                                    // this app's store listing.
                                    if( ix>1090 && ix<1280 && iy>70 && iy<115 ) {
                                        if( cnt!=null )
                                        {
                                            String appPackageName=cnt.getPackageName(); // getPackageName() from Context or Activity object
                                            try {
                                                // Tries the market scheme first. If no activity
                                                // handles it, the ActivityNotFoundException falls
                                                // back to the https form of the same listing.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }
                                        }
                                    }
                                }
                                else if( mm>=1 && mm<=12 )
                                {
                                    if( act!=null )
                                    {
                                        m_yToday=yy; //this also update base TAHUN
                                        // getDayPos returns 404 for taps outside the day grid.
                                        // Otherwise it returns a day number that can be 0 or less
                                        // (cells before day 1) or larger than the month length
                                        // (cells after the last day).
                                        int idx = getDayPos(ix, iy, mm);
                                        if (idx == 404) {
                                            // Button strip between y 980 and 1092. Only here do
                                            // the three buttons, or the side areas, respond.
                                            if (iy >= 980 && iy <= 1092) { //only when Y is valid
                                                if (ix >= 460 && ix <= 1200) {
                                                    // Middle button (x 624 to 816). It opens the grid
                                                    // when the application reports it can connect, and
                                                    // otherwise shows a dialog whose OK button only
                                                    // closes it.
                                                    if (ix >= 624 && ix <= 816) {
                                                        Log.d("VIEWPAGERPIN", "Cekitout (" + ix + "," + iy + ") in [688,752]");
                                                        MyApplication ap = (MyApplication) act.getApplication();
                                                        if (!ap.isConnectable()) {
                                                            new AlertDialog.Builder(getContext())
                                                                    .setTitle("Garing")
                                                                    .setIcon(R.drawable.ic_launcher)
                                                                    .setMessage("Gagal daring")
                                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialogInterface, int i) {

                                                                        }
                                                                    }).show();
                                                        } else {
                                                            //launch grid view
                                                            Intent ii = new Intent(getActivity(), GridActivity.class);
                                                            ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            // The grid's result comes back to onActivityResult
                                                            // under request code 1810.
                                                            startActivityForResult(ii, 1810);

                                                        }
                                                    }
                                                    else if(ix<624 && ix>=480) {
                                                        Log.d("VIEWPAGERPIN", "Inform it (" + ix + "," + iy + ") in [688,752]");
                                                        MainActivity.MyClass.bacaData(mm);
                                                    }
                                                    else if(ix>816 && ix<=960) {
                                                        Log.d("VIEWPAGERPIN", "Upload it (" + ix + "," + iy + ") in [688,752]");
                                                        MyApplication ap = (MyApplication) act.getApplication();
                                                        if( !ap.isWriteable() ) {
                                                            MainActivity.MyClass.askForMedia();
                                                        }
                                                        else {
                                                            String[] mimeTypes = new String[]{"image/jpeg", "image/dng"};
                                                            Intent mediaIntent = new Intent(android.content.Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*")
                                                                    .putExtra(android.content.Intent.EXTRA_MIME_TYPES, mimeTypes);
                                                            // The picked image returns under request code 7384,
                                                            // which starts the preview flow.
                                                            startActivityForResult(mediaIntent, 7384);
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    // Taps inside the strip's height but outside x 460
                                                    // to 1200 act on the month's photo info. They do
                                                    // anything only when load reports more than one
                                                    // photo.
                                                    InfoFoto ifo=new InfoFoto(getContext(),mm);
                                                    int         jmlfoto=ifo.load();
                                                    if( jmlfoto>1 )
                                                    {
                                                        if( ix<460 )
                                                        {
                                                            String      sgeo="";
                                                            // Left side (x below 460) opens the stored location
                                                            // in the maps package. The geo URI both centres on
                                                            // the location and searches it, at zoom 17, and it
                                                            // is started only if something resolves it.
                                                            if( !ifo.no_geo ) sgeo=ifo.geo;
                                                            if( !sgeo.isEmpty() )
                                                            {
                                                                Uri    mapSrcLoc=Uri.parse("geo:"+sgeo+"?q="+sgeo+"&z=17");
                                                                Intent mapIntent=new Intent(Intent.ACTION_VIEW, mapSrcLoc);
                                                                mapIntent.setPackage("com.google.android.apps.maps");
                                                                if( mapIntent.resolveActivity(getActivity().getPackageManager())!=null )
                                                                    startActivity(mapIntent);
                                                            }
                                                        }
                                                        if( ix>1200 )
                                                        {
                                                            String      skode="";
                                                            if( !ifo.no_kode ) skode=ifo.kode;
                                                            if( !skode.isEmpty() )
                                                            {
                                                                Log.d("VIEWPAGERPIN","kode="+skode);
                                                                // The code follows the layout written in
                                                                // onActivityResult ("FP-" then day.month.year): the
                                                                // day is at characters 3 to 4, the month at 6 to 7
                                                                // and the two-digit year at 9 to 10.
                                                                int         kd=Integer.parseInt(skode.substring(3,5));
                                                                int         km=Integer.parseInt(skode.substring(6,8));
                                                                int         ky=Integer.parseInt(skode.substring(9,11));
                                                                Log.d("VIEWPAGERPIN","kode="+skode+" kd="+kd+" km="+km+" ky="+ky);
                                                                // Adding 2000 turns the two-digit year back into a
                                                                // full year before the page is changed.
                                                                MainActivity.MyClass.goTanggalan(kd,km,ky+2000);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (idx > 0) //otherwise go to daily floater
                                        {
                                            // A day inside the month stores day, month and year in
                                            // the application object, then opens Main2Activity as
                                            // the daily view.
                                            int maxDate = getMaxDate(mm, yy);
                                            if (idx <= maxDate) {
                                                ((MyApplication) act.getApplication()).setTanggal(idx);
                                                ((MyApplication) act.getApplication()).setBulan(mm);
                                                ((MyApplication) act.getApplication()).setTahun(yy);
                                                Intent ii = new Intent(getActivity(), Main2Activity.class);
                                                ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(ii);
                                            } else if (mm < 12) {
                                                // A cell after the month's last day moves to the
                                                // next month. For example, idx=33 on a 31-day month
                                                // gives day 2 of mm+1. December is excluded by mm <
                                                // 12, so nothing happens there.
                                                idx = idx - maxDate; //dkitain se bulan depan
                                                mm++;
                                                MainActivity.MyClass.gotoAnotherPage(idx, mm);
                                            }
                                        } else //goto prev month
                                        if (mm > 1) {
                                            // idx of 0 or less goes to the previous month. For
                                            // example, idx=-1 on month 3 of a non-leap year gives
                                            // -1+28=27, so day 27 of month 2. January is excluded
                                            // by the mm > 1 test.
                                            idx = idx + getMaxDate(mm - 1, yy);
                                            mm--;
                                            MainActivity.MyClass.gotoAnotherPage(idx, mm);

                                        }
                                    }
                                } else { //tangrasa pencet dimana, ignore it
                                    // A tap on a page that is not a cover, closing or numeric
                                    // month page only clears the application's first-time flag.
                                    if (act != null && ((MyApplication) act.getApplication()).isFirstTime()) {
                                        ((MyApplication) act.getApplication()).setFirstTime(false); // udah enggak first time lagi
                                    }
                                }
                            }
                            else
                                Toast.makeText(act.getApplicationContext(), "Image is not ready yet", Toast.LENGTH_SHORT).show();
                            // Returns true for every tap, even ones that hit no area, so the
                            // gesture counts as handled.
                            return true;
                        }
                    });
            // Sends every touch through the gesture detector. The returned value tells the pin
            // view whether the event was consumed.
            pinView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
            // Month of this page, used to place the selected-day pin on its grid.
            int     bln=Integer.parseInt(asset.substring(5,7));
            PointF  marker=posisikan(bln,m_tanggal);
            pinView.setPin(marker);
            // The today marker is drawn only on the page whose month matches m_mToday. The year is
            // not compared.
            if( bln==m_mToday )
            {
                marker=posisikan(bln,m_dToday);
                pinView.setToday(marker);
            }
            // With no folder set, the image comes from the bundled asset of the same name.
            if(m_sFolder.isEmpty())
                pinView.setImage(ImageSource.asset(asset));
            else {
                // The first seven characters of the image name (prefix, year and month) are the
                // preference key. A non-empty stored value, together with an existing file in the
                // folder, selects the file over the asset.
                String sKey=asset.substring(0,7);
                String sDate = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(sKey, "");
                String sPath = m_sFolder+"/"+asset;
                boolean     bCek=true;
                File        fname=new File(sPath);
                // If either the preference or the file is missing, the page falls back to the
                // bundled asset instead of showing nothing.
                if( sDate.isEmpty() || !fname.exists() )
                    bCek=false;
                if(bCek) {
                    pinView.setImage(ImageSource.uri(Uri.fromFile(fname)));
                }
                else pinView.setImage(ImageSource.asset(asset));
            }
            // The host activity must be MainActivity, because the many MainActivity calls depend
            // on it.
            MainActivity.MyClass.enyahkanInfo();
        }
        return rootView;
    }

    //===============================================================================================
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("VIEWPAGERPIN", "OnActivityResult got request=" + requestCode + " code=" + resultCode);
        // 8480 is the preview started after a gallery pick, and 1965 is the preview started from
        // the grid. Both report the saved picture the same way.
        if( requestCode==8480 || requestCode==1965 ) //preview
        {
            if( resultCode==Activity.RESULT_OK ) //klik lembut
            {
                if (data != null) //this is from preview
                {
                    Uri imageUri = data.getData();
                    Activity act = getActivity();
                    if (act != null) {
                        String sUri = imageUri.toString();
                        Log.d("VIEWPAGERPIN", "Data savedPicture=" + sUri);
                        // The request code is passed on, so MainActivity.MyClass.gantiHalaman can
                        // tell which flow produced the picture.
                        MainActivity.MyClass.gantiHalaman(sUri, requestCode);
                    } else
                        Log.d("VIEWPAGERPIN", "Oops!.. Activity act is null");
                } else
                    Log.d("VIEWPAGERPIN", "Oops!.. intent is null");
            }
            else
            if( requestCode==1965 ) //klik kasar
            {
                Log.d("VIEWPAGERPIN","TurnBACK CRIME for requestCode="+requestCode);
                Intent ii = new Intent(getActivity(), GridActivity.class);
                ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivityForResult(ii, 1810);
            }
            else
                Log.d("VIEWPAGERPIN","TurnBACK CRIME for requestCode="+requestCode+" is foto pribadi user");

        }
        //photolocal
        if( requestCode==7384 ) //upload
        {
            if( resultCode==Activity.RESULT_OK )
            {
                Uri         fileUri = data.getData();
                String[]    filePathColumn = {MediaStore.Images.Media.DATA};
                // The DATA column gives a file path, which PreviewActivity receives as "filenya".
                // Without one the picture is copied from the uri, as for a shared photo.
                String      fp = null;
                // Asks the media provider for the DATA column of the picked item. It reads the
                // first row only when that row and the column both exist.
                Cursor      cursor = getActivity().getContentResolver().query(fileUri, filePathColumn, null, null, null );
                if (cursor != null) {
                    int     columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (cursor.moveToFirst() && columnIndex >= 0)
                        fp = cursor.getString(columnIndex);
                    cursor.close();
                }
                // Falls back to MainActivity's copy-from-URI helper when the provider gives no
                // path. This cast assumes the host is MainActivity.
                if (fp == null || fp.isEmpty())
                    fp = ((MainActivity) getActivity()).getFilePathFromURI(getActivity().getApplicationContext(), fileUri,
                            String.valueOf(getActivity().getContentResolver().getType(fileUri)));
                int bln=Integer.parseInt(asset.substring(5,7));
                // Each part is two zero-padded digits, and the year is taken modulo 100. For
                // example, day 7, month 4 and year 2109 give "FP-07.04.09".
                String  kode=String.format("FP-%02d.%02d.%02d",m_dToday,m_mToday,m_yToday%100);
                Log.d("VIEWPAGERPIN","Selected file is "+fp+" bulane="+bln+" kode="+kode);
                Intent ii = new Intent(getActivity(), PreviewActivity.class);
                ii.putExtra("filenya", fp);
                ii.putExtra("bulannya", bln);
                ii.putExtra("kodenya", kode);
                // The preview's result returns under 8480 and is passed on through gantiHalaman.
                startActivityForResult(ii, 8480);
            }
        }
        //===============================================================================================
        if( requestCode==1810 ) //dari grid view
        {
            if( resultCode==Activity.RESULT_OK )
            {
                Uri     fileUri = data.getData();
                String  sIdx=data.getStringExtra("index");
                String  sKod=data.getStringExtra("kode");
                String  sTgl=data.getStringExtra("tanggal");
                String  sThm=data.getStringExtra("tema");
                String  sJud=data.getStringExtra("judul");
                String  sLok=data.getStringExtra("lokasi");
                //Ambil list foto dari pilihan yang di klik on the 1st place
                ArrayList<String>  sLstFot=data.getStringArrayListExtra("listfoto");
                ArrayList<String>  sLstIdx=data.getStringArrayListExtra("listindex");
                // The date extra is read by position: characters 2 to 3 are a two-digit year, 4 to
                // 5 the month and 6 to 7 the day. They are rejoined as kode-day.month.year,
                // matching the day.month.year part that the tap handler parses.
                String  yy=sTgl.substring(2,4);
                String  mm=sTgl.substring(4,6);
                String  dd=sTgl.substring(6,8);
                String  skode=sKod+"-"+dd+"."+mm+"."+yy;
                int bln=Integer.parseInt(asset.substring(5,7));
                Log.d("VIEWPAGERPIN",String.format("Pilihan idx:%s foto:%s kode: %s tema=%s judul=%s",sIdx,fileUri.toString(),skode,sThm,sJud));
                Intent ii = new Intent(getActivity(), PreviewActivity.class);
                ii.putExtra("index", sIdx);
                ii.putExtra("filenya", fileUri.toString());
                ii.putExtra("bulannya", bln);
                ii.putExtra("kodenya", skode);
                ii.putExtra("temanya", sThm);
                ii.putExtra("judulnya", sJud);
                ii.putExtra("lokasinya", sLok);
                // The photo and index lists are passed on as new ArrayList instances built from
                // the received lists.
                ii.putStringArrayListExtra("listfoto", new ArrayList<String>(sLstFot));
                ii.putStringArrayListExtra("listindex", new ArrayList<String>(sLstIdx));
                // Using 1965 rather than 8480 is what sends a cancelled preview back to the grid
                // in the branch above.
                int reqResC=1965;
                Log.d("VIEWPAGERPIN","startActivityForResult new requestCode="+reqResC);
                startActivityForResult(ii, reqResC);
            }
        }
    }

    //===============================================================================================
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the name only once a view exists, so a fragment whose view was never created
        // leaves the bundle without the key.
        if (getView() != null) {
            outState.putString(BUNDLE_ASSET, asset);
        }
    }

    //ini dipakai buat detect dayposition dari titik touch x dan y
    private int getDayPos(int xx, int yy, int bln) {
        // 404 is the "outside the day grid" value that the tap handler checks to fall back to the
        // button strip.
        int start=404;

        if( bln>=1 && bln<=12 ) {
            //posisikan start
            int x= colstarts[bln-1]-1;
            int nRows= nrows[bln-1];
            int top= ctops[bln-1];
            int bottom= cbottoms[bln-1];
            // Integer division. For January, (1985-1270)/5=143 px per row.
            int rowHeight=(cbottoms[bln-1]-ctops[bln-1])/nRows;
            // (1385-65)/7=188 px per column, shared by all months.
            int cspan=(cright-cleft)/7;
            if( xx>cleft && xx<cright )
            {
                if( yy>top && yy<bottom ) {
                    int px=0;
                    int py=0;
                    int i=0,j=0;

                    // Finds the column whose span strictly contains xx. A tap exactly on a column
                    // edge finds none and is counted as column 0.
                    for ( i = 0; i < 7; i++) {
                        int pos = cleft + i * cspan;
                        if (xx > pos && xx < pos + cspan) {
                            break;
                        }
                    }
                    if( i>=7 ) i=0;
                    px=i;
                    // Finds the row the same way. A tap on a row edge leaves py at 0.
                    for( j=0; j<nRows; j++)
                    {
                        int top2=ctops[bln-1]+j*rowHeight;
                        if( yy>top2 && yy<top2+rowHeight ) {
                            py=j;
                            break;
                        }
                    }
                    // Gives the day number of the cell. For example, in January (x=4), a tap at
                    // xx=300 and yy=1500 hits column 1 (253 to 441) and row 1 (1413 to 1556), so
                    // 7+(1+1-4)=5.
                    start=py*7+(px+1-x);
                }
            }
        }
        return start;
    }

    /**
     * Per-month layout tables indexed by month minus 1: the 1-based weekday column of day 1, and
     * the number of grid rows. They must stay in step with the page images.
     */
    private static int[] colstarts={5,1,1,4,6,2,4,7,3,5,1,3};
    private static int[] nrows={5,4,5,5,6,5,5,6,5,5,5,5};
    /**
     * Horizontal bounds of every month's day grid in source pixels, 1320 px wide.
     */
    private static int      cleft=65,cright=(1450-65);
    /**
     * Top and bottom y of each month's day grid. Row height is derived from these two values and
     * nrows.
     */
    private static int[]    ctops={1270/*jan*/,1275/*feb*/,1248/*mar*/,1285,1265,1273,1273,1258,1273,1273,1262,1269};
    private static int[]    cbottoms={1985/*jan*/,1852/*feb*/,1872,1985,1935,1990/*jun*/,1990,2005,1980,1991,1920,1973};
    /**
     * Gives the centre of the grid cell for day tgl. It is the inverse of getDayPos's formula and
     * returns (0,0) for a month outside 1 to 12.
     */
    private PointF     posisikan(int bln,int tgl)
    {
        PointF  marker=new PointF(0,0);

        if( bln>=1 && bln<=12 ) {
            //posisikan start
            int x= colstarts[bln-1]-1;
            int cspan=(cright-cleft)/7;
            int nRows= nrows[bln-1];
            int rowHeight=(cbottoms[bln-1]-ctops[bln-1])/nRows;
            int row=0;
            int col=0;

            // The first row holds 7-x days. For January (x=4), days 1 to 3 fit, and day 3 lands in
            // column 6.
            if( tgl<=7-x ) //fits this row
            {
                row=0;
                col=tgl+x-1;
            }
            else //later rows
            {
                // Later rows count from the first day after row 0. For January, day 4 gives row
                // (4-3-1)/7+1=1 and column (4-4)%7=0, and day 11 gives row 2, column 0.
                row=(tgl-(7-x)-1)/7+1;
                col=(tgl-(8-x))%7;
            }
            // Uses the cell centre. January day 4 gives x=65+0+94=159 and y=1270+143+71=1484.
            marker.set(cleft+col*cspan+cspan/2,ctops[bln-1]+row*rowHeight+rowHeight/2);
        }
        return marker;
    }

    /**
     * Sets the shared folder searched in onCreateView. It affects every instance because the field
     * is static.
     */
    public void     setFolderBulanan(String praSFolder)
        {
        m_sFolder=praSFolder;
        }

    /**
     * Must be set before the view is created, since the pin is placed only in onCreateView.
     */
    public void     setTanggalBulanan(int praTanggal)
        {
        m_tanggal=praTanggal;
        }

    /**
     * Sets the day and month used for the today marker and the upload code. The year comes from
     * m_yToday.
     */
    public void setTanggalHariIni(int dd,int mm)
    {
        m_dToday=dd;
        m_mToday=mm;
    }

    /**
     * Lists activities that accept the intent under MATCH_DEFAULT_ONLY, the same filter used when
     * starting an implicit intent. It reports whether any exist.
     */
    private boolean isIntentAvailable(Context ctx, Intent intent)
        {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
        }


    /**
     * Returns the month length. Odd months up to 7 and even months from 8 have 31 days, February
     * follows the Gregorian leap rule, and every other value, including months outside 1 to 12,
     * gives 30.
     */
    private int getMaxDate(int mm, int tt) {
        int maxdate = 30;

        if( mm>7 )
        {
            if( mm%2==0 ) maxdate=31; //bulan genap 8-12
        }
        else
        if( mm%2!=0 )
            maxdate=31; //bulan ganjil 1-7
        else
        {
            //kalau februari mungkin kebiasaan + leap
            if( mm==2 )
            {
                // A century year is a leap year only when divisible by 400, so tt=2000 gives 29
                // and tt=1900 gives 28. Other years divisible by 4 give 29.
                maxdate=28; //awalnya dicab leap yes/no
                if( tt%100==0 ) //tahun jadul atw lawas
                {
                    if( tt%400==0 )
                        maxdate=29;
                }
                else
                if( tt%4==0 ) //tahun modra
                {
                    maxdate = 29;
                }
            }
        }
        return maxdate;
    }
}
