/*
 * Checks the photo features of the month pages. These are the info panel read from a photo's EXIF,
 * replacing a month's image with an own photo through the pick and preview screens, and photos
 * arriving from other apps by share or view intents. A content provider plays the media store so a
 * picked URI resolves to a file path. photo writes a blue image there, so a page can be judged by
 * sampling its colour at image pixels. Screen hand-offs are driven by hand: upload stops the month
 * pages while the gallery is on top, and result restarts them, delivers the result and resumes
 * them, in Android's order.
 */
package com.alrevan.tanggalan;

import static com.alrevan.tanggalan.MonthPagesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Jobs 3 to 5: a month's photo info, an own photo on a month page, a photo shared or opened into the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPageTest {
    /**
     * The gallery answer most tests use; the provider below resolves it to the file that photo
     * wrote last.
     */
    static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    /** The phone's media store: every picture's row holds its file in _data. */
    public static class Media extends ContentProvider {
        static String file;
        public boolean onCreate() { return true; }
        /**
         * Answers every query, whatever its URI or columns, with one row holding the current file
         * in the data column.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{file});
            return c;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A blue 400x300 camera photo in the phone's media store, with its camera, time, place and resolution. */
    static File photo(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        // Creates DCIM if it is missing, so the first photo of a run can be written.
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A solid blue image makes a replaced page easy to tell from the bundled one by colour
        // alone.
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        exif.setAttribute("DateTimeOriginal", "2025:03:14 10:20:00");
        exif.setAttribute("Make", "Kamera");
        exif.setAttribute("Model", "K1");
        exif.setAttribute("GPSLatitude", "6/1,15/1,0/1");
        exif.setAttribute("GPSLatitudeRef", "S");
        exif.setAttribute("GPSLongitude", "106/1,45/1,0/1");
        exif.setAttribute("GPSLongitudeRef", "E");
        exif.setAttribute("ResolutionUnit", "3"); // dots per centimetre
        // 118 dots per centimetre is 118 × 2.54 ≈ 299.7 dots per inch, which the info panel shows
        // as 300dpi.
        exif.setAttribute("XResolution", "118/1");
        exif.setAttribute("YResolution", "118/1");
        exif.saveAttributes();
        // The provider serves the authority of PICKED and reads file when each query is made, so
        // queries return the path set next.
        Robolectric.setupContentProvider(Media.class, "media");
        Media.file = f.getAbsolutePath();
        return f;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The colour the page shows at image pixel (x, y). */
    static int color(MainActivity main, float x, float y) throws Exception {
        PinView pin = page(main);
        Bitmap b = Bitmap.createBitmap(pin.getWidth(), pin.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole view into a bitmap, then reads it at the view point that the image pixel
        // maps to.
        pin.draw(new Canvas(b));
        PointF v = pin.sourceToViewCoord(x, y);
        return b.getPixel((int) v.x, (int) v.y);
    }

    static boolean blue(int c) {
        // Loose bounds, so JPEG compression noise still counts as blue.
        return Color.blue(c) > 200 && Color.red(c) < 60;
    }

    /** The preview started for a result, run as the app starts it: "done" pressed after the given clicks. */
    static PreviewActivity preview(IntentForResult started, int... clicks) throws Exception {
        // Built from a copy of the started intent, as the app would start it.
        PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, new Intent(started.intent)).setup().get();
        show(p);
        for (int id : clicks) p.findViewById(id).performClick();
        // R.id.ganti is the done button; pressing it must finish the preview.
        p.findViewById(R.id.ganti).performClick();
        assertTrue(p.isFinishing());
        return p;
    }

    /** Back from another screen with its result: as Android does, onStart, the result, onResume. */
    static void result(MainActivity main, Intent sent, Activity from) throws Exception {
        // restart runs onRestart and onStart before the result arrives, matching the order in
        // which Android delivers a result to a stopped activity.
        mc.restart();
        shadowOf(main).receiveResult(sent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        mc.resume();
        show(main);
    }

    /** On that month's page: the upload button, the photo picked in the gallery; the edit screen it leads to. */
    static IntentForResult upload(MainActivity main, int month) throws Exception {
        return upload(main, month, PICKED);
    }

    static IntentForResult upload(MainActivity main, int month, Uri picked) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(month);
        // 840,1030 is the upload button on a month page.
        tap(main, 840, 1030);
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery covers the pages, so they are paused and stopped before its result; result
        // or a later restart must bring them back.
        mc.pause().stop();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The pick leads straight to the edit preview, started for a result.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @After
    public void end() {
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void photoInfoAndItsDateLink() throws Exception {
        MainActivity main = open();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        tap(main, 610, 1030); // info button of March: the stored default record
        assertEquals(View.VISIBLE, main.findViewById(R.id.infofoto).getVisibility());
        // These values come from the record stored for March's bundled photo.
        assertEquals("4:3 350dpi", text(main, R.id.cratio));
        assertEquals("SONY DSC-RX10M3", text(main, R.id.cgear));
        assertEquals("ISO100 f/8.0 SS=1/50s", text(main, R.id.csettings));
        assertEquals("42.08mm (115mm/35mm)", text(main, R.id.cfocal));
        assertEquals("Off, Did not fire|Aperture Exposure|Pattern|Auto|Standard|Dewi Sari|Lensaku",
                String.join("|", text(main, R.id.cflash), text(main, R.id.cexposure), text(main, R.id.cmetering),
                        text(main, R.id.cwb), text(main, R.id.cscene), text(main, R.id.cowner), text(main, R.id.ccopy)));
        assertTrue(text(main, R.id.ctaken).startsWith("10- 5-2018 "));
        main.findViewById(R.id.fclose).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.infofoto).getVisibility());
        tap(main, 610, 1030);
        // Tapping the taken date opens that day's page, closes the panel and sets the
        // application's date, year included.
        main.findViewById(R.id.ctaken).performClick(); // the taken date opens that day
        started(main, Main2Activity.class);
        assertEquals(View.GONE, main.findViewById(R.id.infofoto).getVisibility());
        assertEquals(10, app().getTanggal());
        assertEquals(5, app().getBulan());
        assertEquals(2018, app().getTahun());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        tap(main, 723, 1635); // 15 April of the pages' year
        started(main, Main2Activity.class);
        // A day tapped on a month page takes the pages' year, not the year left behind by the
        // photo link.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), app().getTahun());
    }

    @Test
    public void ownPhotoOnAMonthPageAndReset() throws Exception {
        MainActivity main = open();
        File photo = photo("my_trip.jpg");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        // Before the upload, April's page at image pixel 720,500 is not blue.
        assertFalse(blue(color(main, 720, 500))); // April as it comes
        IntentForResult edit = upload(main, 4);
        // The picked URI resolves through the provider to the photo's own path.
        assertEquals(photo.getAbsolutePath(), edit.intent.getStringExtra("filenya"));
        PreviewActivity p = preview(edit);
        File saved = new File(app().getfolderKalender(), app().getAnnualPrefix() + "04.jpg");
        Bitmap page = BitmapFactory.decodeFile(saved.getPath());
        // Saving writes the page image at 1440 by 2070 and keeps a copy of the source in the
        // backup folder.
        assertEquals(1440 + "x" + 2070, page.getWidth() + "x" + page.getHeight());
        assertTrue(new File(app().getfolderBackup(), "my_trip.jpg").exists());
        result(main, edit.intent, p);
        IntentForResult shown = shadowOf(main).getNextStartedActivityForResult(); // the whole new page, shortly
        ReflectionHelpers.setStaticField(PreviewActivity.class, "bulane", 0); // even when the app was restarted meanwhile
        PreviewActivity whole = Robolectric.buildActivity(PreviewActivity.class, shown.intent).setup().get();
        assertTrue(blue(((BitmapDrawable) ((ImageView) whole.findViewById(R.id.whole)).getDrawable()).getBitmap().getPixel(720, 500)));
        // After 2.2 seconds of looper time the whole-page preview closes by itself, and the pages
        // stay on April.
        ShadowLooper.idleMainLooper(2200, TimeUnit.MILLISECONDS);
        assertTrue(whole.isFinishing());
        assertEquals(4, pager(main));
        assertTrue(blue(color(main, 720, 500)));
        tap(main, 610, 1030); // its info: the photo's camera and time
        // The info now comes from the uploaded photo's EXIF instead of the bundled record; 400 by
        // 300 gives 4:3.
        assertEquals("Kamera K1", text(main, R.id.cgear));
        assertEquals("4:3 300dpi", text(main, R.id.cratio)); // 118 dots a centimetre
        assertTrue(text(main, R.id.ctaken).startsWith("14- 3-2025 10:20"));
        main.findViewById(R.id.fclose).performClick();
        shadowOf(main).clickMenuItem(R.id.action_default); // reset page: April as it came
        // Resetting deletes the saved page, and both the image and the info return to the bundled
        // ones.
        assertFalse(saved.exists());
        assertFalse(blue(color(main, 720, 500)));
        tap(main, 610, 1030);
        assertEquals("SONY DSC-RX10M3", text(main, R.id.cgear));
    }

    @Test
    public void rotationBackupCopiesAndTitle() throws Exception {
        MainActivity main = open();
        photo("my_trip.jpg");
        IntentForResult edit = upload(main, 6);
        result(main, edit.intent, preview(edit, R.id.gentos)); // turned a quarter: 300x400, centred
        Bitmap page = BitmapFactory.decodeFile(new File(app().getfolderKalender(), app().getAnnualPrefix() + "06.jpg").getPath());
        // The turned photo is narrower than the page, so its centre column is blue and the area to
        // its left is not.
        assertTrue(blue(page.getPixel(720, 320)));
        assertFalse(blue(page.getPixel(540, 500)));
        assertTrue(new File(app().getfolderBackup(), "my_trip.jpg").exists());
        edit = upload(main, 6);
        PreviewActivity again = preview(edit, R.id.gentos);
        assertEquals("Tanpa kode", text(again, R.id.checkKode));
        result(main, edit.intent, again); // the same photo again: a second copy, again turned a quarter
        // A backup name that is already taken gets the suffix _01, so the first copy is kept.
        assertTrue(new File(app().getfolderBackup(), "my_trip_01.jpg").exists());
        page = BitmapFactory.decodeFile(new File(app().getfolderKalender(), app().getAnnualPrefix() + "06.jpg").getPath());
        assertFalse(blue(page.getPixel(540, 500)));
        photo("holiday_at_the_beach_with_the_family.jpg");
        edit = upload(main, 6);
        PreviewActivity p = preview(edit, R.id.checkBox1); // "Tanpa cadangan": no copy
        // Still only the two earlier copies, since this photo was saved without a backup.
        assertEquals(2, new File(app().getfolderBackup()).list().length);
        // The title starts with the upload's day of month in place of the long file name.
        assertTrue(text(p, R.id.ejudul).startsWith("Unggahan " + TODAY + " ")); // a long name gives way to the date
    }

    @Test
    public void photoSharedToTheApp() throws Exception {
        phone(true);
        File photo = photo("shared.jpg");
        // A share intent starts the pages, which at once send the photo to the edit preview for
        // the current month.
        MainActivity main = open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, PICKED)
                .setClass(app(), MainActivity.class));
        IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(photo.getAbsolutePath(), edit.intent.getStringExtra("filenya"));
        assertEquals(MONTH, edit.intent.getIntExtra("bulannya", 0));
        // The pages are stopped by hand here, since no upload call did it.
        mc.pause().stop();
        result(main, edit.intent, preview(edit));
        // Saving a shared photo makes the pages start a fresh MainActivity, which must open on
        // this month with the new photo.
        MainActivity again = open(started(main, MainActivity.class));
        assertEquals(MONTH, pager(again));
        assertTrue(blue(color(again, 720, 500)));
    }

    @Test
    public void photoOpenedWithTheAppAndSharedOrPickedWithoutAFilePath() throws Exception {
        phone(true);
        File photo = photo("opened.jpg");
        MainActivity main = open(new Intent(Intent.ACTION_VIEW).setDataAndType(PICKED, "image/jpeg").setClass(app(), MainActivity.class));
        IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(photo.getAbsolutePath(), edit.intent.getStringExtra("filenya"));
        mc.pause().stop(); // back from the preview without saving: the photo is not offered again
        mc.restart();
        shadowOf(main).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        mc.resume();
        show(main);
        // Checks every queued start for a result, not just the next one, so a repeated offer
        // anywhere in the queue fails.
        for (IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; )
            assertNotEquals(8084, next.requestCode);

        Uri other = Uri.parse("content://other.app/photos/p5"); // no _data column there: the app copies the stream
        // The copy is expected in the app's cache, named after the URI's last segment with .jpg
        // added.
        File copy = new File(app().getCacheDir(), "p5.jpg");
        Intent[] ways = {new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, other),
                new Intent(Intent.ACTION_VIEW).setDataAndType(other, "image/jpeg"), null};
        for (Intent way : ways) {
            // Deleted first, so each way must make its own copy.
            copy.delete();
            // A fresh stream every round, since reading it once empties it.
            shadowOf(app().getContentResolver()).registerInputStream(other, new ByteArrayInputStream(Files.readAllBytes(photo.toPath())));
            edit = way != null ? shadowOf(main = open(way.setClass(app(), MainActivity.class))).getNextStartedActivityForResult()
                    : upload(main = open(), 4, other); // picked for a month page
            assertEquals(copy, new File(edit.intent.getStringExtra("filenya")));
            // The copy must hold the photo's exact bytes.
            assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
        }
    }
}
