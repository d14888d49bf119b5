/*
 * Shows one picture and turns it into a month calendar page. The picture is scaled into a 1328x996
 * area and drawn on a 1440x2070 canvas over the month background from assets, with title, theme,
 * code, place name and three icons. The result is saved as that month's JPEG in the calendar
 * folder. pickPicture reads the intent extras and either decodes a local file or goes through
 * showOnlineFile and DownloadPicture to a cached copy. showPicture then fits the bitmap, copies
 * EXIF data into the shared InfoFoto and sets up the controls. The done button runs gantiFoto and
 * saveKalender, then returns "key|code|location" as the result. Nearly all state sits in static
 * fields shared by these methods.
 */
package com.alrevan.tanggalan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class PreviewActivity extends AppCompatActivity {
	/**
	 * Separator between themes, both for the dropdown tokenizer and for the theme text typed by
	 * the user.
	 */
	private static final char myToken = '/';
	/**
	 * Both lists come from intent extras; each m_listFoto record is '|'-separated and must have at
	 * least 10 fields, and m_listIndex order defines the 1-based position kept in m_order.
	 */
	private static List<String> m_listIndex, m_listFoto;
	/**
	 * These fields are static, so they outlive the activity and carry into the next preview unless
	 * overwritten. bIsDNG follows each local picture; putaran starts again with each picture.
	 */
	private static int asale = 0, bulane, putaran, fadingan, m_order;
	/**
	 * When set, gantiFoto skips drawing the place name or code, and the done handler sends them as
	 * empty strings in the result.
	 */
	private static boolean bIsDNG, isNonLokasi, isNonKode;

	/**
	 * Created per month in pickPicture, filled by showPicture, saveExif and putarKanan, and
	 * written out by save() when the done button succeeds.
	 */
	private static InfoFoto m_infoFoto;
	/**
	 * Fallback date for InfoFoto when EXIF carries no parsable date: file creation time (API 26+),
	 * last-modified time, or the moment an online picture is opened.
	 */
	private static long m_dateFile;

	/**
	 * Read once in onCreate and used only to widen square pictures in fitAndProper.
	 */
	private static int screenWidth, screenHeight;

	/**
	 * An empty or null indexe marks the user's own picture (rotate button, editable fields); a
	 * non-empty one marks a listed picture (favourite button, arrows).
	 */
	private static String indexe, kodene, judule, temane, lokasine;
	/**
	 * bmpOriginal is the unscaled decoded bitmap that every rotation starts from; bmpFoto is the
	 * fitted copy gantiFoto draws, and it is set only by fitAndProper.
	 */
	private static Bitmap bmpOriginal, bmpFoto;
	/**
	 * Aspect ratio text of the last fitted bitmap, taken from its size before scaling.
	 */
	private static String m_sRatio = "";
	/**
	 * TEMATIK plus the personal themes from preferences; it backs the theme dropdown, and
	 * tambahTema appends newly typed themes to it.
	 */
	ArrayList<String> s_allKeywords;
	
	// Daftar tema bawaan untuk dropdown
	static String[] TEMATIK = {
		"2D Effect",
		"Abandoned",
		"Abstract",
		"Action",
		"Advertising",
		"Adventure",
		"Aerial",
		"Aesthetic",
		"Animal",
		"Architectural",
		"Art",
		"Astronomy",
		"Baby",
		"Beach",
		"Beauty",
		"Birds",
		"Bird View",
		"Black And White",
		"Bodyscape",
		"Bokeh",
		"Boudoir",
		"Breaking The Rules",
		"Business",
		"Candid",
		"Catchy Colors",
		"Cats",
		"Celebration",
		"Celebrity",
		"Cinematic",
		"Cityscape",
		"Commercial",
		"Composite",
		"Conceptual",
		"Contemplative",
		"Cosplay",
		"Covert",
		"Crystal Ball",
		"Culture",
		"Creative",
		"Daily Life",
		"Documentary",
		"Dogs",
		"Double Exposure",
		"Drone",
		"Editorial",
		"Emotional",
		"Event",
		"Eye Catching",
		"Explore",
		"Family",
		"Fascades",
		"Fashion",
		"Festival",
		"Fine Art",
		"Firework",
		"Fish Eye",
		"Foto Pribadiku",
		"Friendship",
		"Food And Beverage",
		"Forced Perspective",
		"Fotografi",
		"Fotografer",
		"Fowl",
		"Fun",
		"Gadget",
		"Glamour",
		"Golden Hour",
		"Hasil Karyaku",
		"HDR",
		"Headshot",
		"Heritage",
		"Hero",
		"High Angel",
		"High Profile People",
		"High Speed",
		"History",
		"Holiday",
		"Human Interest",
		"Iconic",
		"Indonesia",
		"Indoor",
		"Industrial",
		"Infrared",
		"Insect",
		"Instagramable",
		"Journalism",
		"Karya Fotoku",
		"Kids",
		"Kinetic",
		"Landscape",
		"Lifestyle",
		"Light Trail",
		"Lomo",
		"Long Exposure",
		"Love",
		"Low Angle",
		"Macro",
		"Magazine",
		"Micro",
		"Miksang",
		"Milky Way",
		"Minimalist",
		"Mobile",
		"Modeling",
		"Multiple Exposure",
		"Nature",
		"Newborn",
		"Newspaper",
		"Night",
		"Nude",
		"Omniphotography",
		"On Duty",
		"On The Way",
		"Panning",
		"Panoramic",
		"Pareidolia",
		"Past And Present",
		"Patterns",
		"People",
		"Pets",
		"Photography",
		"Photographer",
		"Portrait",
		"Printed",
		"Product",
		"Quotes",
		"Rain",
		"Rainbow",
		"Real Estate",
		"Reflection",
		"Religious",
		"Repetition",
		"Reportage",
		"Scientific",
		"Seascape",
		"Secret",
		"Selfie",
		"Sky",
		"Snapshot",
		"Social Media",
		"Sold",
		"Sports",
		"Star Trail",
		"Still Life",
		"Stock",
		"Storm",
		"Street",
		"Strobist",
		"Sunrise/Sunset",
		"Surreal",
		"Technology",
		"Tilt Shift",
		"Time Lapse",
		"Toys",
		"Traditions",
		"Travel",
		"Tutorial",
		"Twilight",
		"Underwater",
		"Uniform",
		"Urban",
		"Vacation",
		"Vehicle",
		"Village",
		"Vintage",
		"Weather",
		"Wedding",
		"Welfie",
		"Wildlife",
		"X Shapes",
		"Yummy",
		"Zoo"
	};


	/**
	 * Wires the four buttons first, so they work on both paths. Then it takes either the view-only
	 * path (rojer 8370) or the editing path, which disables inputs, builds the theme dropdown and
	 * loads the picture.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_preview);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.kiriputih);
		actionBar.setDisplayHomeAsUpEnabled(true);// show back button

		final ImageView gentos   = (ImageView) findViewById(R.id.gentos);
		gentos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same button, two jobs: it rotates the user's own picture or toggles the
				// favourite mark of a listed one.
				boolean bIsFoto = (indexe == null || indexe.isEmpty());
				if (bIsFoto)	putarKanan();
				else			toggleFavorit();
			}
		});
		final ImageView ganti   = (ImageView) findViewById(R.id.ganti);
		ganti.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Animation fadeout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
				ImageView foto = (ImageView)findViewById(R.id.canvas);
				foto.startAnimation(fadeout);
				
				boolean bIsFoto = (indexe == null || indexe.isEmpty());
				TextView ejudul = (TextView) findViewById(R.id.ejudul);
				MultiAutoCompleteTextView etema = (MultiAutoCompleteTextView)findViewById(R.id.etema);

				// The title is stored upper-cased; an empty field keeps the previous judule
				// instead of clearing it.
				String judulnya = ejudul.getText().toString().toUpperCase().trim();
				if (!judulnya.isEmpty()) judule = judulnya;

				String temanya = etema.getText().toString().trim();
				// Only themes typed for the user's own picture are remembered as personal themes.
				if (bIsFoto) tambahTema(temanya);
				// Drops a trailing slash with its spaces, e.g. "Nature / Macro / " is trimmed to
				// "Nature / Macro /" and becomes "NATURE / MACRO".
				temane = temanya.replaceAll("\\s*/\\s*$", "").toUpperCase();

				// Starts true, so a listed picture is never copied to the backup folder.
				boolean bTanpaCadangan = true;
				if (bIsFoto) {
					CheckBox nonCadangan = (CheckBox) findViewById(R.id.checkBox1);
					CheckBox nonlokasi = (CheckBox) findViewById(R.id.checkBox2);
					CheckBox nonKode = (CheckBox) findViewById(R.id.checkKode);
					bTanpaCadangan = nonCadangan.isChecked();
					isNonLokasi = nonlokasi.isChecked();
					isNonKode = nonKode.isChecked();
				} else {
					isNonLokasi = false;
					isNonKode = false;
				}

				m_infoFoto.no_geo = isNonLokasi;
				m_infoFoto.no_kode= isNonKode;

				// gantiFoto gives null for a month outside 1..12, a missing month asset or no
				// fitted picture; then nothing is saved and the activity stays open.
				Bitmap bmpKalender = gantiFoto(bulane);
				if (bmpKalender != null) {
					// SAVE new kalender picture
					String sFolderKalender = ((MyApplication)getApplication()).getfolderKalender();
					if (!sFolderKalender.isEmpty()) {
						if (saveKalender(bmpKalender, sFolderKalender)) {
							String kode = kodene, lokasi = lokasine;
							if (isNonKode)		kode = "";
							if (isNonLokasi)	lokasi = "";

							// The result string carries the InfoFoto key plus code and location,
							// each emptied when its "no" checkbox was ticked.
							String info_baru = m_infoFoto.getKey() + "|" + kode + "|" + lokasi;
							Log.d("PREVIEW", "Kalender baru pass=" + info_baru);

							m_infoFoto.save();
							// kalau berhasil dan checkBox1 tidak dicentang, simpan juga fotonya ke folder backup
							if (bTanpaCadangan == false)
								saveFoto();

							// The incoming intent is reused as the result, so its extras travel
							// back together with the new data URI.
							Intent intent = getIntent();
							intent.setData(Uri.parse(info_baru));
							setResult(RESULT_OK, intent);	// kirim info ini ke MAIN

							// Opened with asale 0, the activity just finishes; otherwise, on
							// Lollipop and later, its task is removed as well.
							if (asale == 0)
								finish();
							else {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
									finishAndRemoveTask();
								else
									finish();
							}
						}
					}
				}
				// Cleared even after a failed save, so another tap produces nothing until a new
				// picture is fitted by rotation or reload.
				bmpFoto = null;
			} // end of onClick()
		});	// ganti.setOnClickListener()

		final ImageView goleft   = (ImageView) findViewById(R.id.goleft);
		goleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean bIsFoto = (indexe == null || indexe.isEmpty());
				if (bIsFoto)	return;
				// m_order is 1-based: moving left from 3 to 2 reads m_listIndex entry 1.
				if (m_order > 1) {
					Log.d("PREVIEW", "Go left picture=" + indexe);
					m_order--;
					String newIndex = m_listIndex.get(m_order - 1);
					Log.d("PREVIEW", "Go left picture from no." + (m_order + 1) + " to " + m_order + " newIndex=" + newIndex);
					// At the first item the left arrow is greyed out, and the right arrow lights
					// up whenever the list has more than one entry.
					if (m_order == 1) {
						ImageView imgView = (ImageView)findViewById(R.id.goleft);
						imgView.setImageResource(R.drawable.bpleftoff);
					}
					if (m_listIndex.size() > 1) {
						ImageView imgView = (ImageView)findViewById(R.id.goright);
						imgView.setImageResource(R.drawable.bprighton);
					}
					reloadPicture();
				}
			}
		});

		final ImageView goright   = (ImageView) findViewById(R.id.goright);
		goright.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean bIsFoto = (indexe == null || indexe.isEmpty());
				if (bIsFoto) return;

				// Moving right stops at the list size; reaching it greys out the right arrow.
				if (m_order < m_listIndex.size()) {
					m_order++;
					String newIndex = m_listIndex.get(m_order - 1);
					Log.d("PREVIEW", "Go right picture from no. " + (m_order-1) + " to no. " + m_order + " newIndex=" + newIndex);
					if (m_order == m_listIndex.size()) {
						ImageView imgView = (ImageView)findViewById(R.id.goright);
						imgView.setImageResource(R.drawable.bprightoff);
					}
					if (m_listIndex.size() > 1) {
						ImageView imgView = (ImageView)findViewById(R.id.goleft);
						imgView.setImageResource(R.drawable.bplefton);
					}
					reloadPicture();
				}
			}
		});

		// receive intent from CALENDAR
		Intent intent = getIntent();
		if (intent == null)	return;
		int rojer = intent.getIntExtra("rojer", 0);
		Log.d("PREVIEW", "displayPreview rojer=" + rojer);
		// Code 8370 selects the view-only path: fadingan is reset for memfading, and the month
		// comes from the extra, falling back to the static bulane.
		if (rojer == 8370) {
			fadingan = 0;
			bulane = intent.getIntExtra("bulannya", bulane);
			displayPreview();
			return;
		}

		// Inputs stay disabled and the buttons hidden until showPicture succeeds and enables what
		// fits the picture kind.
		CheckBox ckx	 = (CheckBox)findViewById(R.id.checkKode);	ckx.setEnabled(false);
		CheckBox nolokasi= (CheckBox)findViewById(R.id.checkBox2);	nolokasi.setEnabled(false);
		ganti.setImageResource(R.drawable.bnone);
		goleft.setImageResource(R.drawable.bpleftoff);
		goright.setImageResource(R.drawable.bprightoff);
		gentos.setImageResource(R.drawable.bputar0);
		goright.setVisibility(View.INVISIBLE);
		goleft.setVisibility(View.INVISIBLE);
		gentos.setVisibility(View.INVISIBLE);

		CheckBox cbCadangan   = (CheckBox)findViewById(R.id.checkBox1);		cbCadangan.setEnabled(false);
		final MultiAutoCompleteTextView autoTema = (MultiAutoCompleteTextView)findViewById(R.id.etema);
		autoTema.setEnabled(false);
		TextView xhint  = (TextView)findViewById(R.id.etema_hint);
		xhint.setVisibility(View.INVISIBLE);

		// Gabungkan tema bawaan dengan tema pribadi dari preferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Personal themes are stored as one '/'-joined string under the key_mykeywords preference.
		String custom = getResources().getString(R.string.key_mykeywords);
		String temaPribadi = sharedPrefs.getString(custom, "");
		String[] mykeywords = temaPribadi.split("/");
		this.s_allKeywords = new ArrayList<String>(Arrays.asList(TEMATIK));
		s_allKeywords.addAll(Arrays.asList(mykeywords));
		
		ArrayAdapter<String> Adapter = new ArrayAdapter<String>(this, R.layout.dropdown, s_allKeywords);
		autoTema.setAdapter(Adapter);
		// Suggestions appear after a single typed character, and SpaceTokenizer makes each
		// '/'-separated part a separate completion.
		autoTema.setThreshold(1);
		autoTema.setTokenizer(new SpaceTokenizer());

		final EditText judul = (EditText)findViewById(R.id.ejudul);
		judul.setEnabled(false);
		// Done moves focus to the backup checkbox when it is enabled and returns false so default
		// handling still runs; any other editor action is reported as handled and consumed.
		judul.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView txt,int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
					txt.clearFocus();
					if (cbCadangan.isEnabled())	cbCadangan.requestFocus();
				}
				else handled = true;
				return handled;
			}
		});

		// Get screen width and height in pixels
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// Reads the intent extras and starts loading the local or online picture.
		pickPicture();
	} //====================================== end onCreate()
	
	// Tokenizer based on '/' character
	public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
		
		/**
		 * Walks back to just after the previous '/', then skips any slashes up to the cursor; in
		 * "Nature/Mac" with the cursor at 10 it returns 7, so "Mac" is completed.
		 */
		public int findTokenStart(CharSequence text, int cursor) {
			
			int i = cursor;
			
			while (i > 0 && text.charAt(i - 1) != myToken) {
				i--;
			}
			
			while (i < cursor && text.charAt(i) == myToken) {
				i++;
			}
			
			return i;
		}
		
		/**
		 * A token ends at the next '/' or at the end of the text.
		 */
		public int findTokenEnd(CharSequence text, int cursor) {
			
			int i = cursor;
			int len = text.length();
			
			while (i < len) {
				if (text.charAt(i) == myToken) {
					return i;
				} else {
					i++;
				}
			}
			
			return len;
		}
		
		/**
		 * A chosen suggestion is returned with a '/' appended, keeping its spans when the text is
		 * Spanned, so the next theme can be typed straight away.
		 */
		public CharSequence terminateToken(CharSequence text) {
			
			int i = text.length();
			
			while (i > 0 && text.charAt(i - 1) == myToken) {
				i--;
			}
			
			if (i > 0 && text.charAt(i - 1) == myToken) {
				return text;
				
			} else {
				
				if (text instanceof Spanned) {
					
					SpannableString sp = new SpannableString(text + "/");
					TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
					                        Object.class, sp, 0);
					return sp;
					
				} else {
					
					return text + "/";
				}
			}
		}
	}	// end of class SpaceTokenizer

	
	/**
	 * Remembers new themes: each '/'-separated part longer than one character that occurs nowhere
	 * in the built-in list, the dropdown list or the stored personal themes is appended to the
	 * preference and to the dropdown.
	 */
	private void tambahTema(String tema) {
		if (tema == null) return;
		tema = tema.trim();
		if (tema.isEmpty()) return;
		
		// Pisahkan tema berdasarkan "/", tanpa spasi di sekitarnya
		String[] items = tema.split("\\s*/\\s*");
		int jum = items.length;
		// The test is a case-insensitive substring match on the joined list, so "Nat" counts as
		// known because of "NATURE"; "Nature / Senja Merah" adds only "Senja Merah".
		String allKeywordsUpper = TextUtils.join("/", s_allKeywords).toUpperCase();

		Context context = getApplicationContext();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String custom = getResources().getString(R.string.key_mykeywords);
		String temaPribadi = sharedPrefs.getString(custom, "");
		String temaPribadiUpper = temaPribadi.toUpperCase();	// berisi data yang lama
		
		List<String> items_baru = new ArrayList<String>();
		for (int a = 0; a < jum; a++) {
			String item_upper = items[a].toUpperCase();
			if ( !allKeywordsUpper.contains(item_upper) &&
				 !temaPribadiUpper.contains(item_upper) &&
				 items[a].length() > 1) {
				items_baru.add(items[a]);
			}
		}
		if (items_baru.size() > 0) {
			// A '/' goes in front only when older personal themes exist, so the stored string
			// never starts with a separator.
			if (!temaPribadi.isEmpty())
				temaPribadi += "/";
			if (items_baru.size() > 1)
				temaPribadi += TextUtils.join("/", items_baru);
			else // cuma 1 tema baru yang belum ada
				temaPribadi += items_baru.get(0);

			// Simpan tema baru ke preferences
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			prefsEditor.putString(getResources().getString(R.string.key_mykeywords),  temaPribadi);
			prefsEditor.apply();

			// refresh dropdown
			s_allKeywords.addAll(items_baru);
			ArrayAdapter<String> Adapter = new ArrayAdapter<String>(this, R.layout.dropdown, s_allKeywords);
			MultiAutoCompleteTextView autoTema = (MultiAutoCompleteTextView)findViewById(R.id.etema);
			autoTema.setAdapter(Adapter);
		}

		Log.d("PREVIEW", "NEW TEMAS=" + items_baru.size() + ":" + temaPribadi);
	}

	// Dipanggil bila intent membawa rojer=8370: tampilkan gambar kalender bulan ini lalu tutup
	private void displayPreview() {
		// Ambil nama filenya dari bulane
		String fname  = String.format("%s%02d.jpg", ((MyApplication)getApplication()).getAnnualPrefix(), bulane);
		String folder = ((MyApplication)getApplication()).getfolderKalender();
		File imgFile = new  File(folder, fname);
		String sFileName = imgFile.getAbsolutePath();
		Bitmap bmp   = BitmapFactory.decodeFile(sFileName);

		// Hides the editing views so only the whole calendar page is shown.
		View xView = findViewById(R.id.canvas);		xView.setVisibility(View.GONE);
		xView = findViewById(R.id.ganti);	xView.setVisibility(View.GONE);
		xView = findViewById(R.id.goright);	xView.setVisibility(View.GONE);
		xView = findViewById(R.id.goleft);	xView.setVisibility(View.GONE);
		xView = findViewById(R.id.editfoto);xView.setVisibility(View.GONE);

		ImageView xWhole   = (ImageView)findViewById(R.id.whole);
		xWhole.setImageBitmap(bmp);
		xWhole.setVisibility(View.VISIBLE);
		Animation fadeout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		xWhole.startAnimation(fadeout);

		// Tutup activity ini setelah jeda
		final Handler handler = new Handler();
		// After two seconds memfading takes over the closing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				memfading();
			}
		}, 2000);
	}	// end of displayPreview()

	// Recursive function to close the PREVIEW activity
	private void memfading() {
		// Trace: the first call sees 0, schedules another call in 100 ms and sets the counter to
		// 1; the second call sees 1, sets RESULT_OK and finishes; the counter is then 2, so
		// nothing more runs.
		Log.d("PREVIEW", "Memfading fadingan=" + fadingan);
		if (fadingan == 1) {
			setResult(RESULT_OK, getIntent());
			finish();
		}
		if (fadingan == 0) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					memfading();
				}
			}, 100);
		}
		fadingan++;
	}

	/**
	 * Copies the source file named in the "filenya" extra into the backup folder and lets the
	 * media scanner index the copy.
	 */
	public void saveFoto() {
		// *******************
		// SIMPAN FOTONYA KE SFOLDERBACKUP
		// *******************
		String sFolderBackup = ((MyApplication)getApplication()).getfolderBackup();
		if (sFolderBackup != null && !sFolderBackup.isEmpty()) {
			// NAMA FILE backup sama dengan nama FILE asalnya dan diletakkan di folder backup
			Intent intent = getIntent();
			if (intent == null)	return;
			String fileName = intent.getStringExtra("filenya");
			File file = new File(fileName);		// nama file asalnya
			fileName = file.getName();			// hilangkan pathnya

			File dest = new File(sFolderBackup, fileName);
			// On a name clash the name is split at its first dot and a counter is inserted:
			// "IMG.jpg" becomes "IMG_01.jpg", then "IMG_02.jpg"; from 10 on there is no leading
			// zero. The inner loop ends on a free name, so the outer loop runs once.
			while (dest.exists()) {	// masih ada file yg sama?
				int idx = fileName.indexOf('.');
				String							// pisahkan ext dari namanya
					ext = fileName.substring(idx+1),
					bnm = fileName.substring(0,idx);
				int nsu = 0;
				String snm = bnm;
				while (dest.exists()) {			// tambahi dengan angka nsu sampai file-nya tidak ada
					nsu++;	String t = (nsu<10) ? "0" : "";
					snm = bnm +"_"+ t + nsu +"."+ ext;
					dest = new File(sFolderBackup, snm);
				}				
				fileName = snm;
			}
			Log.d("PREVIEW", "Copy foto " + file.getAbsolutePath() + " into\n"+ dest.getAbsolutePath());
			
			// A failed copy is only logged, and the scan request is still sent.
			try { copyFile(file, dest); }
			catch (IOException e) { e.printStackTrace(); }
			// Scan file agar nongol di gallery
			MediaScannerConnection.scanFile(this, new String[]{dest.toString()}, null, null);
		}		
	}	// end of saveFoto()
	
	// Copy file dengan cara yang tersedia di versi Android ini
	private void copyFile(File source, File destination) throws IOException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try (FileInputStream in = new FileInputStream(source);
				 FileOutputStream out = new FileOutputStream(destination)) {
				FileUtils.copy(in, out);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			java.nio.file.Files.copy(source.toPath(), destination.toPath());
		} else {
			FileInputStream inStream = null;
			FileOutputStream outStream = null;
			FileChannel inChannel = null;
			FileChannel outChannel = null;
			try {
				inStream = new FileInputStream(source);
				outStream = new FileOutputStream(destination);
				inChannel = inStream.getChannel();
				outChannel = outStream.getChannel();
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} finally {
				if (inStream != null)	inStream.close();
				if (outStream != null)	outStream.close();
			}
		}
	}

	/**
	 * Overwrites the month file named prefix plus two-digit month with JPEG quality 99; it returns
	 * true only when opening, compressing, flushing and closing raised no exception.
	 */
	private boolean saveKalender(Bitmap bmp, String sFolderKalender) {
		// SAVE new kalender picture
		String fname  = String.format("%s%02d.jpg", ((MyApplication) getApplication()).getAnnualPrefix(), bulane);
		File imgFile = new File(sFolderKalender, fname);
		if (imgFile.exists()) imgFile.delete();

		boolean bTersimpan = false;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imgFile);
			// quality 0-100
			bmp.compress(Bitmap.CompressFormat.JPEG, 99, out);
			out.flush();	out.close();
			bTersimpan = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bTersimpan;
	}

	/**
	 * Builds the calendar page: the month background, a white top band, the centred picture, title
	 * and theme at y 1026, code and place name at y 1056, and three 64x64 icons at x 578, 688 and
	 * 798 with y 999.
	 */
	private Bitmap gantiFoto(int bulan) {
		if (bulan < 1 || bulan > 12) return null;

		Bitmap bmpCalendar = getBitmapFromAsset(bulan);
		if (bmpCalendar==null || bmpFoto == null)	return null;

		// The fixed 1440x2070 size matches the coordinates below, and the asset's bitmap config is
		// reused.
		Bitmap blank = Bitmap.createBitmap(1440, 2070, bmpCalendar.getConfig());
		Canvas canvas = new Canvas(blank);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		// Paint calendar background
		canvas.drawBitmap(bmpCalendar, 0, 0, paint);
		// Paint picture area background
		canvas.drawRect(0,  0, 1440, 1063, paint);

		// Foto di tengah area 1328x996 mulai x=56
		int w = bmpFoto.getWidth();
		int h = bmpFoto.getHeight();
		// Centres the picture in the 1328x996 box that starts at x 56; e.g. 1328x885 lands at x
		// 56, y 55.
		int x = 56 + (1328-w)/2;
		int y =  0 + ( 996 - h)/2;
		canvas.drawBitmap(bmpFoto, x, y, paint);

		// DRAW TEXTS ==============================
		Typeface fontBasic = Typeface.createFromAsset(getAssets(), "fonts/Inconsolata.ttf");
		Typeface fontBold = Typeface.create(fontBasic, Typeface.BOLD_ITALIC);

		Paint judulPaint = new Paint();
		judulPaint.setTextAlign(Paint.Align.LEFT);
		judulPaint.setColor(Color.rgb(64, 64, 64));
		judulPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		judulPaint.setStrokeWidth(1);			// width tebal garis
		judulPaint.setAntiAlias(true);
		judulPaint.setTypeface(fontBold);

		// DRAW JUDUL at bottom  x,y=(61, 1026)
		int judulLen = judule == null ? 0 : judule.length();
		String sJudul = (judulLen > 0) ? judule: " ";
		judulLen = sJudul.length();
		if (judulLen < 33) {									// normal
			judulPaint.setTextSize(28);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				judulPaint.setLetterSpacing((float)0.08);
		} else if (judulLen > 41) {
			judulPaint.setTextSize(22);
			if (judulLen > 43 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				judulPaint.setLetterSpacing((float)-0.04);
		} else if (judulLen > 38) {
			judulPaint.setTextSize(24);
		} else {												// normal
			judulPaint.setTextSize(28);
		}
		canvas.drawText(sJudul, 61, 1026, judulPaint);

		// DRAW TEMA at bottom, rata kanan pada x=1379, y=1026
		int temaLen = temane == null ? 0 : temane.length();
		String sTema = (temaLen > 0) ? ("TEMA: " + temane) :" ";
		// The theme length counts the "TEMA: " prefix: under 32 gets size 26, 32 to 35 gets 22,
		// over 35 gets 24 with tighter spacing. Letter spacing is not reset here, so the theme and
		// code keep whatever the title set.
		if (temaLen > 0) temaLen = sTema.length();
		judulPaint.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Inconsolata.ttf"));
		judulPaint.setStrokeWidth(0);			// width tebal garis
		if (temaLen < 32) {									// normal
			judulPaint.setTextSize(26);
		} else if (temaLen > 35) {
			judulPaint.setTextSize(24);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				judulPaint.setLetterSpacing((float)-0.04);
		} else {
			judulPaint.setTextSize(22);
		}

		Log.d("PREVIEW", "Length of judul=" + judulLen + " tema=" + temaLen);

		Rect bounds = new Rect();
		judulPaint.getTextBounds(sTema, 0, sTema.length(), bounds);
		// Right-aligned by measuring the text and subtracting its width from x 1379.
		canvas.drawText(sTema, 1379 - bounds.width(), 1026, judulPaint);

		// DRAW KODE di kanan bawah
		String sKode = (kodene != null && kodene.length() > 2) ? kodene : " ";
		judulPaint.setTextSize(24);
		judulPaint.getTextBounds(sKode, 0, sKode.length(), bounds);
		int xkode  = 1379 - bounds.width();		// untuk kode
		if (!isNonKode)
			canvas.drawText(sKode, xkode, 1056, judulPaint);

		// DRAW LOKASI at BOTTOM	by NAMA LOKASI
		if (!isNonLokasi) {
			if (lokasine != null && !lokasine.isEmpty()) {
				// The location must be "lat,lon", the format showPicture writes; Lokasi turns it
				// into a place name drawn at the left with letter spacing reset.
				String[] a = lokasine.split(",");
				if (a.length == 2) {
					float lat = Float.parseFloat(a[0]), lon = Float.parseFloat(a[1]);
					Lokasi lokasi = new Lokasi(getApplicationContext(), true);
					String namaLok = lokasi.getNamaLokasi(lat, lon);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
						judulPaint.setLetterSpacing((float)0.0);
					canvas.drawText(namaLok, 61, 1056, judulPaint);
				}
			}
		}

		Drawable 	fullscreen = getResources().getDrawable(R.drawable.fc),
					fbscreen   = getResources().getDrawable(R.drawable.fi),
					fuscreen   = getResources().getDrawable(R.drawable.fu);
		fullscreen.setBounds(688, 999, 688 + 64, 999 + 64);
		fbscreen.setBounds(578, 999, 578 + 64, 999 + 64);
		fuscreen.setBounds(798, 999, 798 + 64, 999 + 64);
		fullscreen.draw(canvas);
		fbscreen.draw(canvas);
		fuscreen.draw(canvas);

		return blank;
	}	// end of gantiFoto()

	// get BITMAP from asset folder
	private Bitmap getBitmapFromAsset(int bulan) {
		Bitmap bitmap = null;

		// Hanya terima bulan >= 1, <= 12
		if (bulan >= 1 && bulan <= 12) {
			// Nama FILE diawali dengan getAnnualPrefix(), diikuti bulan 2 digit seperti 02, 03, dst
			String fname = String.format("%s%02d.jpg", ((MyApplication) getApplication()).getAnnualPrefix(), bulan);

			AssetManager assetManager = getApplicationContext().getAssets();		
			InputStream is = null;
			try {
				is = assetManager.open(fname);
				bitmap = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ignored) {
					}
				}
			}
		}

		return bitmap;
	}

	// reload foto lain dengan indexe baru dari m_listIndex
	private void reloadPicture() {
		// Ambil indexe dari m_listIndex ke (m_order - 1)
		indexe = m_listIndex.get(m_order-1);

		int jml = m_listFoto.size();
		String fileName = "";
		for (int a=0; a<jml; a++ ) {
			String recFoto = m_listFoto.get(a);
			if (recFoto.isEmpty())		// sure protection for ArrayList
				continue;
			// Pisahkan berdasarkan "|"
			String[] pecahan = recFoto.split("\\|");
			// PASTIKAN ADA 10 ARRAY dgn [0] index
			if (pecahan.length<10) continue;
			if (pecahan[0].equals(indexe)) {
				String xKode = pecahan[3], tgl = pecahan[2];
				// Record format: 20170605
				String xthn = tgl.substring(2, 4), xbln=tgl.substring(4,6), xtgl=tgl.substring(6,8);

				// The code gets the date as dd.mm.yy: code "K1" with date "20170605" becomes
				// "K1-05.06.17".
				kodene = xKode +"-"+ xtgl +"."+ xbln +"."+ xthn;
				judule = pecahan[6];
				temane = pecahan[5];
				lokasine = pecahan[8];
				String idFile = pecahan[1];
				String prefix = getResources().getString(R.string.dir_foto);
				// Gunakan idFile untuk nama file, dengan prefix F
				fileName = prefix +"f"+ idFile +".jpg";
				break;
			}
		}

		Log.d("PREVIEW", "ReloadPicture for newIndex=" + indexe + " kodene=" + kodene + " temane='" + temane + "' judule=\"" + judule + "\" lokasine=" + lokasine);
		Log.d("PREVIEW", "Filenya=" + fileName);
		m_infoFoto.kode = kodene;
		// With no matching record fileName stays empty, and neither branch loads a picture.
		if (fileName == null) {
			Log.d("PREVIEW", "filenya == null");
			return;
		}
		else if ( fileName.startsWith("http:") || fileName.startsWith("https:"))
			showOnlineFile(fileName);
	}	// end of reloadPicture()
	
	/**
	 * Copies all extras into the static fields and creates a new InfoFoto for the month. A URL
	 * goes through showOnlineFile; a local path sets the DNG flag, may derive a title, records the
	 * file date and shows the file if it exists.
	 */
	private void pickPicture() {
		// Menerima intent dari parent dengan data FILENAME
		Intent intent = getIntent();
		if (intent == null)	return;
		String fileName = intent.getStringExtra("filenya");
		asale    = intent.getIntExtra("asalnya", 0);
		bulane   = intent.getIntExtra("bulannya", 0);
		indexe   = intent.getStringExtra("index");
		kodene   = intent.getStringExtra("kodenya");
		judule   = intent.getStringExtra("judulnya");
		temane   = intent.getStringExtra("temanya");
		lokasine = intent.getStringExtra("lokasinya");
		m_listFoto = intent.getStringArrayListExtra("listfoto");
		m_listIndex = intent.getStringArrayListExtra("listindex");
		m_infoFoto = new InfoFoto(getApplicationContext(), bulane);
		m_infoFoto.kode = kodene;

		Log.d("PREVIEW", "Bulane="+bulane+" kodene="+kodene+" indexe="+indexe+" lokasine="+lokasine);
		Log.d("PREVIEW", "Filenya="+fileName);
		if (fileName == null) {
			Log.d("PREVIEW", "filenya == null");
			return;
		}

		if ( fileName.startsWith("http:") || fileName.startsWith("https:")) {
			// m_order becomes the 1-based position of indexe in the list (the last match wins);
			// without a match it keeps its previous static value.
			for(int a=0; a<m_listIndex.size(); ++a) {
				if (indexe.equals(m_listIndex.get(a)) )
					m_order = a+1;
			}
			showOnlineFile(fileName);
			return;	}
		// MEMBUKA DARI FOLDER LOKAL
		int dot = fileName.lastIndexOf('.');
		int slash = fileName.lastIndexOf('/');
		// A position of 0 or none for '/' makes the code look for a Windows-style backslash
		// instead.
		if (slash <= 0)
			slash = fileName.lastIndexOf('\\');

		String ext = fileName.substring(dot + 1).toLowerCase();
		bIsDNG = ext.equals("dng");

		// GET JUDUL & DELETE EXTENSION
		if (judule==null || judule.isEmpty()) {
			// The title comes from the file name between the last separator and the last dot,
			// upper-cased, with underscores turned into spaces: ".../my_trip.jpg" gives "MY TRIP".
			judule = (fileName.substring(slash + 1, dot)).toUpperCase().replaceAll("_", " ");
			int jlen = judule.length();
			// Titles over 30 characters are replaced by "Unggahan" with today's day, month name
			// and year; the name is taken from the valuesHorizontal array at Calendar.MONTH + 1,
			// since MONTH counts from 0.
			if (jlen > 30) {
				int resId = getResources().getIdentifier("valuesHorizontal", "array", this.getPackageName());
				String[] bulan = getResources().getStringArray(resId);
				Calendar cal = Calendar.getInstance();
				int d = cal.get(Calendar.DAY_OF_MONTH),
					m = cal.get(Calendar.MONTH),
					y = cal.get(Calendar.YEAR);
				judule =  "Unggahan " + d +" "+ bulan[m+1] +" "+ y;
			}
			Log.d("PREVIEW", "Filename=" + fileName + " dot=" + dot + " slash=" + slash + " judule(" + jlen + ")=\"" + judule + "\"");
		}
		TextView xJudul = (TextView) findViewById(R.id.ejudul);
		// Appending places the cursor after the title in the field.
		xJudul.append(judule);
		// MENCOBA MASUKKAN TANGGAL
		File file = new File(fileName);
		if (file.exists()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				try {
					BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
					if (attr != null) {
						FileTime time = attr.creationTime();
						m_dateFile = time.toMillis();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			else {
				m_dateFile = file.lastModified();
			}
			showPicture(getApplicationContext(), file);
		}		
	}	// end of pickPicture()

	/**
	 * The cached copy is named app name + "-" + file name. If it exists and decodes, it is shown
	 * at once; otherwise a round-cropped thumbnail (path "jempol/f" changed to "kuku/t") is shown
	 * with an animation while DownloadPicture fetches the full file.
	 */
	private void showOnlineFile(String sFileName) {
		m_dateFile = System.currentTimeMillis();
		// Ambil nama file tanpa path
		int slash = sFileName.lastIndexOf('/');
		String fname = sFileName.substring(slash + 1);
		Context context = getApplicationContext();
		File cacheDir = context.getCacheDir();
		String appName = context.getResources().getString(R.string.app_name);
		fname = appName +"-"+ fname;
		File imgFile = new File(cacheDir, fname);
		ImageView xView = (ImageView)findViewById(R.id.canvas);
		xView.setBackgroundResource(android.R.color.transparent);
		if (!showPicture(getApplicationContext(), imgFile)) {
			String tnail = sFileName.replaceAll("jempol/f", "kuku/t");
			Log.d("PREVIEW", "Load thumbnail: " + tnail);

			Glide.with(context).load(tnail).circleCrop().placeholder(R.drawable.ic_128bw).into(xView);
			xView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_it));
			new DownloadPicture().execute(sFileName);
		}
	}	// end of showOnlineFile()

	private void putarKanan() {
		// Rotation works only for pictures whose code starts with the prefix_personal resource;
		// the new ratio is copied into InfoFoto.
		if ((kodene != null && kodene.startsWith(getResources().getString(R.string.prefix_personal)))) {
			Bitmap bitmap = rotateBitmap(bmpOriginal);
			fitAndProper(bitmap);
			m_infoFoto.ratio = m_sRatio;
		}
	} // end of putarKanan()

	private Bitmap rotateBitmap(Bitmap bitmap) {
		int w, h;
		// Each call turns the original one more quarter: calls 1 to 4 give 90, 180, 270 and 360
		// degrees, and the fourth resets putaran to 0. Rotating from the original avoids stacking
		// resampling losses.
		int langkah = ++putaran;		// 1..4 kali 90 derajat dari foto asli
		if (putaran >= 4)	putaran = 0;
		w = bitmap.getWidth();
		h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.preRotate(langkah * 90);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}

	/**
	 * Scales the bitmap into the 1328x996 box and shows it, e.g. 4000x3000 becomes 1328x996,
	 * 3000x4000 becomes 747x996, and 6000x2000 becomes 2988x996, then 1328x442. DNG files are
	 * always scaled to height 996, even when smaller.
	 */
	private void fitAndProper(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The ratio is taken before scaling, so integer truncation during scaling cannot change
		// it.
		m_sRatio = matchAspectRatio(w, h);

		if (h > 996) {
			w = w * 996 / h;
			h = 996;
		} else if (bIsDNG) {	// kalau file DNG, fit-kan ke dalam TINGGI 996
			w = w * 996 / h;
			h = 996;
		}
		if (w > 1328) {
			h = h * 1328 / w;
			w = 1328;
		}

		// foto persegi: lebar disesuaikan dengan rasio layar
		if ((h==996) && (w==h))
			w = (h*4*screenHeight)/(screenWidth*5);
		Bitmap result = Bitmap.createScaledBitmap(bitmap, w, h, true);

		ImageView xView = (ImageView)findViewById(R.id.canvas);
		ViewGroup.LayoutParams params = xView.getLayoutParams();
		// The view is fixed at 1328x996 pixels, the same box gantiFoto uses.
		params.width = 1328;
		params.height= 996;
		xView.setLayoutParams(params);
		xView.setImageBitmap(result);
		bmpFoto = result;
	}

	// Euclidean gcd
	private int gcd(int p, int q) {
		// Euclid by remainders: gcd(4000, 3000) goes to gcd(3000, 1000), then gcd(1000, 0), and
		// returns 1000.
		if (q == 0) {
			return p;
		}
		return gcd(q, p % q);
	}

	// Rasio sederhana w:h memakai gcd
	private Point aspect(int w, int h) {
		// Divides both sides by their gcd: 4000x3000 becomes 4:3 and 1920x1080 becomes 16:9.
		Point asp = new Point(0,0);
		int r = gcd(w, h);
		asp.x = w / r;
		asp.y = h / r;
		return asp;
	}

	private String matchAspectRatio(int w, int h) {
		int x, y;
		float delta = (float) 0.0006;
		// Ratios within 0.0006 of 1.5 snap to "3:2" or "2:3": 3001x2000 is 1.5005 and gives "3:2"
		// instead of "1.50:1".
		if (w > h) {
			float wh = (float)w/h;
			if (Math.abs(wh - (float)1.5)<=delta)	return "3:2";
		} else {
			float hw = (float)h/w;
			if (Math.abs(hw - (float)1.5)<=delta)	return "2:3";
		}
		Point rasio = aspect(w, h);
			x = rasio.x;
			y = rasio.y;

		// Uses the reduced ratio only when it actually shrank and both terms are at most 20, e.g.
		// 1000x400 gives "5:2" and a square gives "1:1". Otherwise it prints a decimal such as
		// "1.00:1" for 1000x999, with the default locale's decimal separator.
		if (x != w && y != h && x <= 20 && y <= 20)
			return x+":"+ y;
		else if (w > h)
			return String.format("%.2f:1", (float)w/h);
		else
			return String.format("1:%.2f", (float)h/w);
	}

	// Background Async Task to download file online
	private class DownloadPicture extends AsyncTask<String, Void, File> {
		
		/**
		 * downloading file in background thread
		 */
		@Override
		protected File doInBackground(String... fileName) {
			// Runs on a worker thread and only fetches the file; onPostExecute then shows it on
			// the UI thread.
			return downloadPictureFile(fileName[0]);
		}
		/** After completing background task, show the downloaded file
		 **/
		@Override
		protected void onPostExecute(File imgFile) {
			// showPicture rejects a file that is missing or cannot be decoded, leaving the
			// thumbnail on screen.
			showPicture(getApplicationContext(), imgFile);
		}
	}	// ==================== end of ASYNCTASK DOWNLOAD

	/**
	 * The cache file is returned even when the download fails; a failed download leaves none, and
	 * showPicture then rejects it.
	 */
	private File downloadPictureFile(String imageURL) {
		// Hilangkan path-nya sFileName
		int idx = imageURL.lastIndexOf('/');
		// The cache name matches the one showOnlineFile looks for, so a later visit finds the
		// picture without downloading it.
		String fileName = imageURL.substring(idx + 1);
		String appName, fname;
		URL url;
		Log.d("PREVIEW", "DownloadPicture " + fileName);
		Context context = getApplicationContext();
		File cacheDir = context.getCacheDir();

		appName = context.getResources().getString(R.string.app_name);
		fname = appName +"-"+ fileName;
		File imageFile = new File(cacheDir, fname);
		Log.d("PREVIEW", "Download START imgFile"+ imageFile.getAbsolutePath());

		try {
			url = new URL(imageURL);
			HttpURLConnection connection =
					(HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);	// output would turn the GET into a POST
			connection.setDoInput(true);
			connection.setRequestProperty ("Connection", "close");
			connection.connect();

			// DOWNLOAD DATA
			try (FileOutputStream os = new FileOutputStream(imageFile);
				 InputStream ins = connection.getInputStream()) {
				byte[] buffer = new byte[1024];
				int bytesRead = -1;

				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while ((bytesRead = ins.read(buffer)) > 0) {
					os.write(buffer, 0, bytesRead);
				}
				os.flush();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			imageFile.delete();	// a part of the picture is no cached picture
		}
		Log.d("PREVIEW", "Download END imgFile" + imageFile.getAbsolutePath());
		return imageFile;
	}	// end of downloadPictureFile()

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls, for example in saveFoto and the done button, see the newest
		// intent; onCreate does not run again, so the static fields keep the old extras.
		setIntent(intent);
	}

	@Override
	protected void onStart() { super.onStart(); }

	@Override
	protected void onResume() { super.onResume(); }

	@Override
	public void onBackPressed() {
		Log.d("PREVIEW","GoBack asale="+ asale);
		// When opened with a non-zero asale, back opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP
		// instead of leaving normally.
		if (asale == 0) {
			super.onBackPressed();
		} else {
			Intent xIntent = new Intent(getApplicationContext(), MainActivity.class);
			xIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(xIntent);
		}
	}

	@Override
	protected void onPause() { super.onPause(); }

	@Override
	protected void onStop() { super.onStop(); }

	@Override
	protected void onDestroy() { super.onDestroy(); }

	/**
	 * Reads the favourite list, adds or removes indexe, writes the list back (dropping the key
	 * when it becomes empty) and switches the heart icon to the new state.
	 */
	private void toggleFavorit() {
		Context context = getApplicationContext();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String keyFavorit = context.getResources().getString(R.string.key_favorite);
		String daftarFavorit = sharedPrefs.getString(keyFavorit, "");
		
		// TOGGLE APPLYING FAVORITE - read data and save to preferences
		// Favourites are a '|'-joined string of whole indexes, so index "1" does not match "12".
		boolean bFavorit = ("|"+ daftarFavorit +"|").contains("|"+ indexe +"|");
		if (bFavorit == true) {
			// hapus indexe, rapikan "||" jadi "|"
			daftarFavorit = ("|"+ daftarFavorit).replaceAll("\\|"+ Pattern.quote(indexe) +"(?=\\||$)", "");
			// Only the whole entry goes. Example: removing 7 from "3|7|17" gives "3|17", and
			// removing 3 gives "7|17" after the leading '|' is dropped.
			daftarFavorit = daftarFavorit.replaceAll("\\|\\|", "\\|");
			// Removes separators left at either end, e.g. removing 17 from "3|7|17" first gives
			// "|3|7" and then "3|7"; Pattern.quote makes index characters match literally.
			daftarFavorit = daftarFavorit.replaceAll("^\\||\\|$", "");
			if (daftarFavorit.isEmpty()) {
				sharedPrefs.edit().remove(keyFavorit).apply();
			} else {
				// Simpan daftar favorit ke preferences
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				prefsEditor.putString(keyFavorit, daftarFavorit);
				prefsEditor.apply();
			}
		}
		else {
			// A new favourite is appended with '|' only when the list already has entries.
			daftarFavorit = daftarFavorit.isEmpty() ? indexe : daftarFavorit +"|"+ indexe;
			// Simpan daftar favorit ke preferences
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			prefsEditor.putString(keyFavorit, daftarFavorit);
			prefsEditor.apply();
		}
		bFavorit = !bFavorit;	// toggle
		ImageView imgView = (ImageView) findViewById(R.id.gentos);
		imgView.setImageResource(bFavorit ? R.drawable.bfaveon : R.drawable.bfaveoff);
	}
	
	// Load image FILE (offline/online)
	private boolean showPicture(Context context, File imgFile) {
		Log.d("PREVIEW", "ShowPicture "+ imgFile.getAbsolutePath());

		ImageView imgGoodKalender = findViewById(R.id.canvas);
		//Clear the previous animations if any
		imgGoodKalender.clearAnimation();
		ImageView imgHeart = findViewById(R.id.gentos);
		ImageView imgView;

		imgView = (ImageView)findViewById(R.id.goright);imgView.setImageResource(R.drawable.bprightoff);
		imgView = (ImageView)findViewById(R.id.goleft);	imgView.setImageResource(R.drawable.bpleftoff);
		imgView = (ImageView)findViewById(R.id.ganti);  imgView.setImageResource(R.drawable.bnone);

		if (!imgFile.exists()) {
			Log.d("PREVIEW", "ShowPicture Not Exist");
			return false;
		}

		Bitmap bmpGood = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		if (bmpGood == null) {
			Log.d("PREVIEW", "ShowPicture bmp null");
			return false;
		}

		// SUCCESSFULLY LOAD UP
		bmpOriginal = bmpGood;
		putaran = 0;
		// Must run before saveExif, which copies the m_sRatio computed here into InfoFoto.
		fitAndProper(bmpGood);
		// setup image 1328x996 and scaled = shorter side maximal 996
		imgView = (ImageView)findViewById(R.id.canvas);
		imgView.setBackgroundResource(R.drawable.canvas);

		ExifInterface xif = null;
		try {			xif = new ExifInterface(imgFile.getAbsolutePath());
		}  catch  (Exception e) {	e.printStackTrace();	}

		if (xif != null) {
			float[] foto_latilong = new float[2];
			boolean ada_geo = xif.getLatLong(foto_latilong);
			if (ada_geo) {
				// Written as "lat,lon", the form gantiFoto splits at the comma.
				lokasine = (double) foto_latilong[0] +","+ (double) foto_latilong[1];
				m_infoFoto.geo = lokasine;
				Log.d("PREVIEW", "Exif lokasi=" + lokasine);
			} else {
				Log.d("PREVIEW", "Exif no lokasi " + lokasine);
			}
			saveExif(xif);
		} else
			Log.d("PREVIEW", "Error: NO EXIF");

		imgView = (ImageView)findViewById(R.id.ganti);
		imgView.setImageResource(R.drawable.bdone);
		boolean bIsFoto = (indexe == null || indexe.isEmpty());
		if (!bIsFoto) {
			TextView xTeks  = (TextView)findViewById(R.id.etema); xTeks.setText(temane);
			xTeks = (TextView)findViewById(R.id.ejudul);  xTeks.setText(judule);
			imgView = (ImageView)findViewById(R.id.gentos);
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			String daftarFavorit = sharedPrefs.getString(context.getResources().getString(R.string.key_favorite), "");
			// Same whole-entry test as toggleFavorit.
			boolean bFavorit = ("|"+ daftarFavorit +"|").contains("|"+ indexe +"|");
			imgView.setImageResource(bFavorit ? R.drawable.bfaveon : R.drawable.bfaveoff);
			// show up right-left arrows for less-than-max + greater-than-1
			if (m_order < m_listIndex.size()) {
				imgView = (ImageView)findViewById(R.id.goright);
				imgView.setImageResource(R.drawable.bprighton);
			}
			if (m_order > 1) {
				imgView = (ImageView)findViewById(R.id.goleft);
				imgView.setImageResource(R.drawable.bplefton);
			}
			imgView = (ImageView)findViewById(R.id.goright);imgView.setVisibility(View.VISIBLE);
			imgView = (ImageView)findViewById(R.id.goleft);imgView.setVisibility(View.VISIBLE);

			// edit kode kalender
			CheckBox ckxx  = (CheckBox)findViewById(R.id.checkKode);
			ckxx.setText(getResources().getString(R.string.dialog_kode) + " " + kodene);
		}
		else {
			String temaPersonal = getResources().getString(R.string.tema_personal);
			imgView	 = (ImageView)findViewById(R.id.gentos);	imgView.setImageResource(R.drawable.bputar1);

			EditText judul = (EditText)findViewById(R.id.ejudul); judul.setText("");judul.append(this.judule);
			MultiAutoCompleteTextView xtema = (MultiAutoCompleteTextView)findViewById(R.id.etema);
			// The user's own picture starts with the tema_personal theme, which can be edited.
			xtema.setText("");xtema.append(temaPersonal);
			xtema.setEnabled(true);
			TextView xhint  = (TextView)findViewById(R.id.etema_hint);
			xhint.setVisibility(View.VISIBLE);
			judul.setEnabled(true);

			CheckBox ckx   = (CheckBox)findViewById(R.id.checkKode); ckx.setEnabled(true);
			ckx.setText(getResources().getString(R.string.dialog_kode));

			if (lokasine != null && !lokasine.isEmpty()) {
				CheckBox nolokasi   = (CheckBox)findViewById(R.id.checkBox2);
				nolokasi.setEnabled(true);
			} else {
				((CheckBox)findViewById(R.id.checkBox2)).setChecked(true);
			}
			CheckBox cbCadangan = (CheckBox)findViewById(R.id.checkBox1); cbCadangan.setEnabled(true);
			// Unticked by default, so the done button copies the source to the backup folder
			// unless the user ticks it.
			cbCadangan.setChecked(false);
		}
		imgHeart.setVisibility(View.VISIBLE);
		return true;
	}	// end of showPicture()

	// Simpan atribut EXIF terpilih ke m_infoFoto
	private void saveExif(ExifInterface exif) {
		// The ratio is stored before the null check, so it is recorded even without EXIF.
		m_infoFoto.ratio = m_sRatio;
		if (exif==null)	return;

		String
			photo_datetime = exif.getAttribute("DateTime"),
			photo_manufacturer = exif.getAttribute("Make"),
			photo_model = exif.getAttribute("Model"),
			photo_software = "",
			photo_copyright = "",
			photo_artist = "",
			photo_iso ="",
			photo_scene = "",
			photo_res_unit ="",
			photo_res_x ="",
			photo_res_y ="" ;
		double	photo_shutspeed = exif.getAttributeDouble("ExposureTime", 0),
				photo_focallen = exif.getAttributeDouble("FocalLength", -1),
				photo_fnum = 0;
		int		photo_flash = exif.getAttributeInt("Flash", -1),
				photo_wb = exif.getAttributeInt("WhiteBalance", -1),
				photo_focal35 = -1,
				photo_expos = -1, photo_meter = -1, photo_source = -1
				;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			photo_datetime = exif.getAttribute("DateTimeOriginal");
			photo_software = exif.getAttribute("Software");
			photo_iso = exif.getAttribute("ISOSpeedRatings");
			photo_fnum = exif.getAttributeDouble("FNumber", 0);
			photo_copyright = exif.getAttribute("Copyright");
			photo_artist = exif.getAttribute("Artist");
			photo_focal35 = (int) exif.getAttributeDouble("FocalLengthIn35mmFilm", -1);
			photo_expos = exif.getAttributeInt("ExposureProgram", -1);
			photo_meter = exif.getAttributeInt("MeteringMode", -1);
			photo_source = exif.getAttributeInt("LightSource", -1);
			photo_scene = exif.getAttribute("SceneCaptureType");
			photo_res_unit = exif.getAttribute("ResolutionUnit");
			photo_res_x =exif.getAttribute("XResolution");
			photo_res_y = exif.getAttribute("YResolution");
		} else {
			photo_iso = exif.getAttribute("ISOSpeedRatings");
			photo_fnum = exif.getAttributeInt("FNumber", 0);
		}
		// EXIF dates use "yyyy:MM:dd HH:mm:ss"; a missing or unparsable date leaves 0, which falls
		// back to m_dateFile.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
		long photo_datestamp = 0;
		if (photo_datetime != null) {
			try {
				Date tanggalFoto = dateFormat.parse(photo_datetime);
				if (tanggalFoto!=null)
					photo_datestamp = tanggalFoto.getTime();
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		if (photo_datestamp == 0) 	photo_datestamp = m_dateFile;
		m_infoFoto.datestamp = photo_datestamp;
		// Null text tags keep whatever InfoFoto already held; numeric tags are always written,
		// with -1 or 0 meaning absent.
		if (photo_manufacturer != null)	m_infoFoto.maker  = photo_manufacturer;
		if (photo_model != null)		m_infoFoto.model  = photo_model;
		if (photo_software != null)		m_infoFoto.software = photo_software.trim();
		if (photo_iso != null)			m_infoFoto.iso = photo_iso;
		m_infoFoto.f = photo_fnum;
		m_infoFoto.ss = photo_shutspeed;
		m_infoFoto.fl = photo_focallen;
		m_infoFoto.fl35 = photo_focal35;
		m_infoFoto.flash = photo_flash;
		m_infoFoto.expos = photo_expos;
		m_infoFoto.meter = photo_meter;
		m_infoFoto.wb = photo_wb;
		m_infoFoto.source = photo_source;
		m_infoFoto.scene = photo_scene;
		if (photo_artist != null)		m_infoFoto.artis = photo_artist.trim();
		if (photo_copyright != null)	m_infoFoto.copyright = photo_copyright.trim();
		if (photo_res_unit != null) {
			m_infoFoto.res_unit = photo_res_unit;
			if (photo_res_x !=null)	m_infoFoto.res_x = photo_res_x;
			if (photo_res_y !=null)	m_infoFoto.res_y = photo_res_y;
		}
	}	// end of saveExif()

	/**
	 * Writes the bitmap as a quality-100 JPEG into the cache under app name + "-" + fname,
	 * replacing any old file, and shows it; a failed write is only logged before showPicture tries
	 * the file.
	 */
	public void saveImage(Context cntx, Bitmap bitmap, String fname) {
		File cacheDir = cntx.getCacheDir();
		String appName = cntx.getResources().getString(R.string.app_name);
		fname = appName +"-"+ fname;
		File imgFile = new File(cacheDir, fname);
		Log.d("PREVIEW", "Save to " + imgFile.getAbsolutePath());
		if (imgFile.exists()) imgFile.delete();
		FileOutputStream out;
		try {
			out = new FileOutputStream(imgFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		showPicture(cntx, imgFile);
	}
}	// end of PREVIEW
