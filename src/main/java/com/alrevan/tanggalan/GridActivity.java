/*
 * Shows photo records in a three-column grid that the user narrows with five spinners, a search
 * box with suggestions and a favourites toggle, and returns the chosen photo to the calling
 * activity. onCreate builds the record list from saved preference entries followed by the built-in
 * data array, fills the suggestion list, and restores the last saved filter state. Every control
 * writes a filter field and then calls showGrid. showGrid runs each '|'-separated record through
 * the same chain of cek* checks, builds Poto items in the chosen order, gives them to a
 * GridAdapter and saves the state string again. Tapping a cell puts that record's fields into the
 * result intent and finishes the activity.
 */
package com.alrevan.tanggalan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The activity is its own listener for all five spinners: onTouch hides a spinner's arrow image
 * when its dropdown opens, and onItemSelected maps the chosen position onto a filter field.
 */
public class GridActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener,View.OnTouchListener {
    /**
     * Filter and sort state read by showGrid. Each int holds the selected spinner position, so it
     * lines up with the constants below only while the spinner arrays keep the same order.
     */
    private int m_sortby=SORTBY_TERAKHIR;
    private int m_filterKoran=FILTERKORAN_ALL;
    /**
     * Holds the selected year text, such as "2019". An empty string means no year filter, which
     * cekTahun accepts for every record.
     */
    private String m_filterTahun="";
    private int m_filterPasaran=FILTERPASARAN_ALL;
    private int m_filterFormat=FILTERFORMAT_ALL;
    private String myKeywords="";
    private boolean beloved=false;

    /**
     * Positions in the sort spinner array built in onCreate; TERAKHIR keeps list order and
     * TERDAHULU reverses it.
     */
    private static final int SORTBY_TERAKHIR=0;
    private static final int SORTBY_TERDAHULU=1;
    private static final int SORTBY_TEMA=2;
    private static final int SORTBY_JUDUL=3;
    private static final int SORTBY_TERDEKAT=4;
    private static final int SORTBY_TERJAUH=5;

    /**
     * Position 0 of each filter spinner is its header label and means "no filter"; each check
     * method returns true for it.
     */
    private static final int FILTERKORAN_ALL=0;
    private static final int FILTERKORAN_KOMPAS=1;
    private static final int FILTERKORAN_JAWAPOS=2;

    private static final int FILTERPASARAN_ALL=0;
    private static final int FILTERPASARAN_PAHING=1;
    private static final int FILTERPASARAN_PON=2;
    private static final int FILTERPASARAN_WAGE=3;
    private static final int FILTERPASARAN_KLIWON=4;
    private static final int FILTERPASARAN_LEGI=5;

    private static final int FILTERFORMAT_ALL=0;
    private static final int FILTERFORMAT_CLASSIC=1;
    private static final int FILTERFORMAT_LANDSCAPE=2;
    private static final int FILTERFORMAT_PORTRAIT=3;
    private static final int FILTERFORMAT_SQUARE=4;

    /**
     * Static, so the list outlives the activity instance. Each element is one '|'-separated
     * record: field 0 is the index, 1 the number, 2 a yyyymmdd date, 3 a code, 4 a format letter,
     * 5 the theme, 6 the title, 8 two comma-separated coordinates and 9 comma-separated keywords.
     */
    private static List<String> m_listFoto;
    /**
     * Indexes of the shown photos in grid order. showGrid rebuilds it, and it is passed back in
     * the result intent.
     */
    private static List<String> m_listIndex;
    private ArrayList<String> m_autoList;
    /**
     * Static, so once the first showGrid call has been skipped, later instances in the same
     * process do not skip theirs.
     */
    private static boolean m_firstHit=true;
    /**
     * Time of the last showGrid call, used for the 200 ms bounce check. It is static and therefore
     * shared by every instance.
     */
    private static long m_lastTime;
    /**
     * Resource id of the arrow image hidden while a spinner dropdown is open; 0 when none is
     * hidden.
     */
    private int m_dropid=0;
    /**
     * Thumbnail folder path handed to GridAdapter. It stays empty when storage permission is
     * missing, when the base folder does not exist, or when the subfolder cannot be created.
     */
    private String m_folderKuku="";

    /**
     * The handler and the runnable are shared by the text watcher (2 s delay) and the showGrid
     * bounce guard (500 ms delay). Posting again removes the pending run first, so only the latest
     * request fires.
     */
    Handler m_handler;
    Runnable m_runnable;
    /**
     * Its positions match the grid positions, so the item click handler can read
     * m_potos.get(position) directly.
     */
    List<Poto> m_potos;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.kiriputih);


        // All five spinners share the listeners set just below; onItemSelected tells them apart by
        // view id.
        Spinner koranSpinner = (Spinner) findViewById(R.id.fotopilihan);
        Spinner tahunSpinner = (Spinner) findViewById(R.id.fototahun);
        Spinner pasaranSpinner = (Spinner) findViewById(R.id.fotopasaran);
        Spinner formatSpinner = (Spinner) findViewById(R.id.fotoformat);
        Spinner sortBySpinner = (Spinner) findViewById(R.id.sortby);


        koranSpinner.setOnItemSelectedListener(this);
        tahunSpinner.setOnItemSelectedListener(this);
        pasaranSpinner.setOnItemSelectedListener(this);
        formatSpinner.setOnItemSelectedListener(this);
        sortBySpinner.setOnItemSelectedListener(this);

        koranSpinner.setOnTouchListener(this);
        tahunSpinner.setOnTouchListener(this);
        pasaranSpinner.setOnTouchListener(this);
        formatSpinner.setOnTouchListener(this);
        sortBySpinner.setOnTouchListener(this);



        //Spinner item lists
        String[] koranList = new String[3];
        koranList[0]="FOTO PILIHAN";
        koranList[1]="KOMPAS";
        koranList[2]="JAWA POS";

        // The year filter compares the chosen text with the start of the date field. Only the
        // position of this spinner is stored in the saved state.
        String[] tanggalList = new String[9];
        tanggalList[0]="TAHUN";
        tanggalList[1]="2021";
        tanggalList[2]="2020";
        tanggalList[3]="2019";
        tanggalList[4]="2018";
        tanggalList[5]="2017";
        tanggalList[6]="2016";
        tanggalList[7]="2015";
        tanggalList[8]="2014";

        String[] pasaranList = new String[6];
        pasaranList[0]="PASARAN";
        pasaranList[1]="PAHING";
        pasaranList[2]="PON";
        pasaranList[3]="WAGE";
        pasaranList[4]="KLIWON";
        pasaranList[5]="LEGI";

        String[] formatList = new String[5];
        formatList[0]="FORMAT";
        formatList[1]="35MM FILM";
        formatList[2]="LANDSCAPE";
        formatList[3]="PORTRAIT";
        formatList[4]="SQUARE";

        // The order of these labels must match the SORTBY_* constants, because onItemSelected
        // stores the position itself as m_sortby.
        String[] sortList = new String[6];
        sortList[0]="TERKINI";
        sortList[1]="TERDAHULU";
        sortList[2]="TEMA";
        sortList[3]="JUDUL";
        sortList[4]="TERDEKAT";
        sortList[5]="TERJAUH";



        //Creating the ArrayAdapter instances
        ArrayAdapter koranAdapter = new ArrayAdapter( this, R.layout.spinner_item, koranList );
        ArrayAdapter tahunAdapter = new ArrayAdapter( this, R.layout.spinner_item, tanggalList );
        ArrayAdapter pasaranAdapter = new ArrayAdapter( this, R.layout.spinner_item, pasaranList );
        ArrayAdapter formatAdapter = new ArrayAdapter( this, R.layout.spinner_item, formatList );
        ArrayAdapter sortbyAdapter = new ArrayAdapter( this, R.layout.spinner_item, sortList );

        koranSpinner.setAdapter(koranAdapter );
        tahunSpinner.setAdapter(tahunAdapter);
        pasaranSpinner.setAdapter(pasaranAdapter);
        formatSpinner.setAdapter(formatAdapter);
        sortBySpinner.setAdapter(sortbyAdapter);

        Typeface fontCounter= Typeface.createFromAsset(getAssets(), "fonts/Inconsolata.ttf");
        TextView cnt=(TextView)findViewById(R.id.fotocounter);
        cnt.setTypeface(fontCounter);

        // These resets run before the saved state is read at the end of onCreate, which may
        // overwrite them.
        m_sortby = SORTBY_TERAKHIR;
        m_filterKoran = FILTERKORAN_ALL;
        m_filterTahun = "";
        m_filterPasaran = FILTERPASARAN_ALL;
        m_filterFormat = FILTERFORMAT_ALL;
        myKeywords ="";

        ImageView heart=(ImageView) findViewById(R.id.loveit);
        heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the favourites-only filter and its icon, then redraws, since cekFavorit
                // reads this flag.
                beloved =!beloved;
                if (beloved) {
                    ((ImageView)v).setImageResource(R.drawable.faveon);
                } else {
                    ((ImageView)v).setImageResource(R.drawable.faveoff);
                }
                showGrid();
            }
        });


        final ImageView del=(ImageView) findViewById(R.id.del);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the field also fires the text watcher, which schedules another showGrid
                // two seconds later.
                myKeywords="";
                AutoCompleteTextView autoComplete=(AutoCompleteTextView)  findViewById(R.id.fototext);
                autoComplete.setText("");
                autoComplete.clearFocus();
                del.setVisibility(View.GONE);
                showGrid();

            }
        });

        final SharedPreferences myprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final AutoCompleteTextView textView=(AutoCompleteTextView)findViewById(R.id.fototext);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.find, 0, 0, 0);
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action commits the keywords. Returning false lets the default
                // editor-action handling still run.
                if(actionId== EditorInfo.IME_ACTION_DONE) {

                    myKeywords=v.getText().toString();
                    v.clearFocus();



                    showGrid();

                    // A keyword is added to the suggestions and appended to the saved string only
                    // when it is not already in m_autoList.
                    if (m_autoList.indexOf(myKeywords)<0) {
                        m_autoList.add(myKeywords);
                        ArrayAdapter aa= (ArrayAdapter) textView.getAdapter();
                        aa.add(myKeywords);
                        aa.notifyDataSetChanged();

                        // Simpan keyword baru..
                        String savedKeywords = myprefs.getString(getResources().getString(R.string.key_keywords), "");
                        // Saved keywords are joined with '|', so "a" followed by "b" is stored as
                        // "a|b".
                        if (savedKeywords.isEmpty()) {
                            savedKeywords = myKeywords;
                        } else {
                            savedKeywords += "|" + myKeywords;
                        }
                        myprefs.edit().putString(getResources().getString(R.string.key_keywords), savedKeywords).apply();

                    }
                }
                return false;
            }
        });

        // Typing is debounced: each change cancels the pending refresh and posts a new one, so the
        // grid refreshes 2 s after the last keystroke with the field's text at that moment.
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {


                // Refresh the grid 2 seconds after the last change
                if (m_handler==null) {
                    m_handler=new Handler();
                }
                if (m_runnable==null) {
                    m_runnable=new Runnable() {
                        @Override
                        public void run() {
                            AutoCompleteTextView fotoText=(AutoCompleteTextView) findViewById(R.id.fototext);
                            myKeywords=fotoText.getText().toString();

                            showGrid();
                        }
                    };
                } else {
                    m_handler.removeCallbacks(m_runnable);
                }
                m_handler.postDelayed(m_runnable,2000);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // When the change inserts characters, the search icon is removed. onTextChanged
                // puts it back once the field is empty.
                if (after> 0) {
                    textView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
                }
                Log.d("GRIDACTIVITY","BEFORE CHANGE s="+s+ " start="+start+ " count="+count+ " after="+after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ImageView del=(ImageView) findViewById(R.id.del);
                // The clear button appears only from two characters up. With exactly one character
                // its visibility is left as it was.
                if (s.length()>1) {
                    del.setVisibility(View.VISIBLE);
                } else {
                    if (s.length()==0) {
                        del.setVisibility(View.GONE);
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.find, 0, 0, 0);
                    }

                }
            }
        });

        // Picking a suggestion hides the keyboard and uses the whole field text as the keywords
        // without waiting for the text watcher delay.
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(adapterView.getApplicationWindowToken(), 0);
                Log.d("GRIDACTIVITY", "Hide soft Input...");

                myKeywords = textView.getText().toString();
                showGrid();
            }
        });

        // The index of the first built-in record marks where saved records start to repeat the
        // built-in data.
        String fotoPertama = Constants.dataFoto[0];

        String[]fieldsPertama=fotoPertama.split("\\|");

        String indexPertama=fieldsPertama[0];

        m_listFoto = new ArrayList<String>();
        m_listIndex=new ArrayList<String>();

        String keyPrefix = getResources().getString(R.string.key_foto_prefix);
        boolean b_exist=false;

        // Reads saved records under keys prefix+0 through prefix+98 and stops at the first missing
        // key. Once a saved record starts with the marker index, it and every later saved record
        // are deleted from preferences instead of added. The records kept here come before the
        // whole built-in array in m_listFoto.
        for (int i = 0; i < 99; i++) {
            String keyFoto = keyPrefix + i;
            String savedFoto= myprefs.getString(keyFoto, null);
            if (savedFoto == null) break;

            if (savedFoto.startsWith(indexPertama)) {
                b_exist=true;
            }
            if (b_exist) {
                myprefs.edit().remove(keyFoto).apply();
            } else {
                m_listFoto.add(savedFoto);

            }

        }

        Collections.addAll(m_listFoto, Constants.dataFoto);

        // Suggestions show after one typed character.
        textView.setThreshold(1);

        // Get AutoCompletes
        m_autoList=new ArrayList<String>();
        // Suggestions come from each record's title (added even if repeated), each '/'-separated
        // theme part and each comma-separated keyword; the last two are added only when not
        // already present.
        for (int i=0;i<m_listFoto.size();i++) {
            String foto = m_listFoto.get(i);

            if (foto.isEmpty()) continue;

            // foto is not empty
            String[]ss=foto.split("\\|");
            // A record needs at least ten fields, because index 9 is read; shorter records are
            // skipped here and in showGrid.
            if (ss.length <=9) continue;

                m_autoList.add(ss[6].trim());

                String[] ss2 = ss[5].split("/");
                for (int k = 0; k < ss2.length; k++) {
                    String word = ss2[k].trim();
                    if (m_autoList.indexOf(word)<0) {
                         m_autoList.add(word);
                    }

                }

                // keywords
                String[] ss3 = ss[9].replaceAll("\\s+,\\s+"  ,",").split(",");
                for (int k = 0; k < ss3.length; k++) {
                    String word = ss3[k].trim();
                    if (m_autoList.indexOf(word)<0) {
                        m_autoList.add(word);
                    }
                }

        }

        // Fixed extra suggestion strings appended after the ones taken from the data.
        m_autoList.add("Dimas");
        m_autoList.add("Dimas Pratama");
        m_autoList.add("Bayu");
        m_autoList.add("Bayustudio");

        // The saved keyword string is removed on each onCreate and never read back, so keywords
        // saved by the Done handler are not suggested in a later session.
        myprefs.edit().remove(getResources().getString(R.string.key_keywords)).apply();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,  R.layout.droplist,m_autoList);

        textView.setAdapter(adapter);

        GridView gridView = (GridView) findViewById(R.id.gridView);

        MyApplication mainApplication = (MyApplication) getApplication();
        int lebar = mainApplication.getScreenWidthInPixel();
        // Three columns fill the screen width less 2 pixels each; a 1080 px screen gives 1080/3-2
        // = 358 px.
        gridView.setColumnWidth(lebar/3-2);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Poto poto=m_potos.get(position);
                String index=poto.getIndex();
                String kode="";
                String judul="";
                String tanggal="";
                String tema="";
                String lokasi="";

                // Finds the first record that starts with the tapped index. This is a prefix test,
                // so the list order decides which record wins when one index is a prefix of
                // another.
                for (int i=0;i<m_listFoto.size();i++) {
                    String foto=m_listFoto.get(i);
                    if (foto.startsWith(index)) {
                        String[] ss=foto.split("\\|");

                        tanggal =ss[2];
                        kode=ss[3];
                        judul=ss[6];
                        tema=ss[5];
                        lokasi=ss[8];
                        break;
                    }

                }

                // Poto numbers are field 1 minus 100, so adding 100 gives back field 1: a record
                // with number "123" is stored as 23 and opens "f123.jpg".
                String fn="f"+(poto.getNo()+100);
                String file=getResources().getString(R.string.dir_foto)+fn+".jpg";
                Log.d("GRIDACTIVITY","Clicked FOTO index="+index+" file="+fn+".jpg CC="+kode+" dated="+tanggal+ " tema="+tema+" judul="+judul+" Lokasi="+lokasi);

                // The intent that started this activity is reused as the result, so its earlier
                // extras go back too, with these values overwriting any of the same name.
                Intent intent = getIntent();
                intent.setData(Uri.parse(file));
                intent.putExtra("index",index);
                intent.putExtra("kode",kode);
                intent.putExtra("tanggal",tanggal);
                intent.putExtra("tema",tema);
                intent.putExtra("judul",judul);
                intent.putExtra("lokasi",lokasi);
                // The lists are copied into new ArrayLists, which the extra methods require.
                // m_listIndex gives the grid order.
                intent.putStringArrayListExtra("listfoto",new ArrayList<String>(m_listFoto));
                intent.putStringArrayListExtra("listindex",new ArrayList<String>(m_listIndex));

                setResult(Activity.RESULT_OK, intent);

                finish();
            }
        });

        // Setup folder kuku
        setupFolderKuku();

        // Saved state looks like "koran,yearPos,pasaran,format,sort,loved|keywords", as written at
        // the end of showGrid; "1,2,0,0,3,1|merapi" restores position 1, year position 2, sort 3,
        // favourites on and keywords "merapi".
        String lastState=myprefs.getString(getResources().getString(R.string.key_lastState),"");
        if (!lastState.isEmpty()) {
            Log.d("GRIDACTIVITY","Last state="+lastState);

            String[]ss0=lastState.split("\\|");
            if (ss0.length>1) {
                myKeywords = ss0[1];
            }
            // The text after '|' has already been read as the keywords; from here on ss0 holds the
            // six comma-separated numbers.
            ss0=ss0[0].split(",");

            if (ss0[ss0.length-1].equals("1")) {  // loved It
                beloved=true;
            }


            int posKoran=Integer.parseInt(ss0[0]);
            int posTahun=Integer.parseInt(ss0[1]);
            int posPasaran=Integer.parseInt(ss0[2]);
            int posFormat=Integer.parseInt(ss0[3]);
            int posSort=Integer.parseInt(ss0[4]);

            // Setting selections calls onItemSelected, which updates the filter fields and calls
            // showGrid for each spinner; the bounce guard folds these calls together.
            koranSpinner.setSelection(posKoran);
            tahunSpinner.setSelection(posTahun);
            pasaranSpinner.setSelection(posPasaran);
            formatSpinner.setSelection(posFormat);
            sortBySpinner.setSelection(posSort);

            if (beloved) {
                heart.setImageResource(R.drawable.faveon);
            } else {
                heart.setImageResource(R.drawable.faveoff);
            }

            // Clearing and then appending leaves the cursor after the restored keywords. The
            // change also starts the text watcher's delayed refresh.
            if (!myKeywords.isEmpty()) {
                textView.setText("");
                textView.append(myKeywords);
            }
        }


    }

    /**
     * Sets m_folderKuku to a "kuku" folder inside the app folder, under external storage when it
     * is mounted and otherwise under the app's data path. It returns early without storage
     * permission or when the app folder does not exist, and only the subfolder is ever created.
     */
    public void setupFolderKuku() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d("GRIDACTIVITY","Permission for WRITE/READ disk is NOT GRANTED");
            return;
        }
        // Get home for Kuku folder. . .
        String folderName=getResources().getString(R.string.app_name);
        File baseDir;
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            baseDir = new File(android.os.Environment.getExternalStorageDirectory() + java.io.File.separator + folderName);
        else
            baseDir = new File("/data/data/" + getPackageName() + java.io.File.separator + folderName);

        if (!baseDir.exists())
            return;



        // Buat folder KUKU
        File dirKukuBox = new File(baseDir,"kuku");
        if (dirKukuBox.exists()) {
            m_folderKuku=dirKukuBox.getAbsolutePath();
        } else {
            if (dirKukuBox.mkdir()) {
                m_folderKuku=dirKukuBox.getAbsolutePath();
            }
        }

    }


    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Only ACTION_DOWN matters here. Returning false lets the spinner still open its dropdown.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            int id=v.getId();
            // Each spinner has its own arrow image (d1 to d5), hidden while its dropdown is open.
            if (id == R.id.fotopilihan) m_dropid = R.id.d1;
            if (id == R.id.fototahun) m_dropid =R.id.d2;
            if (id == R.id.fotopasaran) m_dropid =R.id.d3;
            if (id == R.id.fotoformat) m_dropid =R.id.d4;
            if (id == R.id.sortby) m_dropid =R.id.d5;
            if (m_dropid!=0){
                ImageView img=(ImageView) findViewById(m_dropid);
                img.setVisibility(View.INVISIBLE);
            }
            Log.d("GRIDACTIVITY","Pilihan is Open");
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A selection ends the open dropdown, so the hidden arrow is shown again and the id reset.
        if (m_dropid!=0) {
            ImageView img = (ImageView) findViewById(m_dropid);
            img.setVisibility(View.VISIBLE);
            m_dropid=0;
        }
        String item = parent.getItemAtPosition(position).toString();
        int viewId=parent.getId();
        if (viewId == R.id.fotopilihan) {
            // The position is stored directly, which works because each spinner array's order
            // matches its FILTER* constants.
            m_filterKoran=position;
        } else if (viewId == R.id.fototahun) {
            // The year filter keeps the item text rather than the position, so cekTahun can
            // prefix-match the date.
            if (position==0) m_filterTahun = "";
            else m_filterTahun=item;
        } else if (viewId == R.id.fotopasaran) {
            m_filterPasaran=position;
        } else if (viewId == R.id.fotoformat) {
            m_filterFormat=position;
        } else if (viewId ==R.id.sortby) {
            m_sortby=position;
        }
        Log.d("GRIDACTIVITY","OnItemSelected pos="+position+" id="+id+" item="+item);
        showGrid();
        // A chosen non-header item is shown in red. Position 0 leaves the color unchanged, so a
        // spinner set back to its header keeps an earlier red.
        if (position!=0) {
            ((TextView) parent.getChildAt(0)).setTextColor(Color.RED);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent){
        Log.d("GRIDACTIVITY","onNothingSelected id="+parent.getId());
    }

    @Override
    protected void onResume() {
        super.onResume();

        ImageView del=(ImageView) findViewById(R.id.del);
        // Keywords of two or more characters are put back into the field with the clear button
        // shown; the append triggers the text watcher's delayed refresh.
        if (myKeywords.length()>1) {
            del.setVisibility(View.VISIBLE);
            AutoCompleteTextView fotoText=(AutoCompleteTextView) findViewById(R.id.fototext);
            fotoText.setText("");
            fotoText.append(myKeywords);

        } else {
            del.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasfocus){
        super.onWindowFocusChanged(hasfocus);
        // When the window regains focus, as after a dropdown closes without a selection, the
        // hidden arrow is shown. m_dropid is not reset here.
        if (hasfocus) {
            Log.d("GRIDACTIVITY","onWindowFocusChanged=true");
            if (m_dropid!=0) {
                ImageView img = (ImageView) findViewById(m_dropid);
                img.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Holds a photo's number, its distance from the current location and its index, so the
     * distance sorts in showGrid can order photos before Poto items are built.
     */
    public class Chromosome {
        private int no=-1;
        private double dist;
        private String ndx="";

        public Chromosome(int no,double dist, String ndx) {
            this.no=no;
            this.dist=dist;
            this.ndx=ndx;
        }
        public double getDistance() {
            return dist;
        }
        public int getNo() {
            return no;
        }
        public String getIndex() {
            return ndx;
        }

    }

    /**
     * Code field checks: position 1 keeps codes whose second character is 'K', position 2 those
     * whose first character is 'J', and position 0 keeps all. "JK" passes both filters.
     */
    private boolean cekKoran(String kode,int koran){
    boolean good=true;

    if (koran==FILTERKORAN_KOMPAS) {
        char ch=kode.charAt(1);
        if (ch!='K') good=false;
    }

    if (koran==FILTERKORAN_JAWAPOS) {
        char ch=kode.charAt(0);
        if (ch!='J') good=false;
    }
    return good;
    }

    /**
     * Prefix match on a yyyymmdd date: "20190312" passes the year "2019".
     */
    private boolean cekTahun(String tanggal,String tahun) {
        if (tahun==null || tahun.isEmpty()) return true;

        return tanggal.startsWith(tahun);
    }

    /**
     * Turns a yyyymmdd date into a relative-age label against today, checking years first, then
     * months, then weeks and days.
     */
    private String yangLalu(String tanggal) {
        String sTahun=tanggal.substring(0,4);
        String sBulan=tanggal.substring(4,6);
        String sHari=tanggal.substring(6,8);
        int dd=Integer.parseInt(sHari);
        int mm=Integer.parseInt(sBulan);
        int yy = Integer.parseInt(sTahun);
        Calendar sekarang=Calendar.getInstance();
        int tahun=sekarang.get(Calendar.YEAR);
        int bulan=sekarang.get(Calendar.MONTH)+1;
        // A year difference of 2 or more gives "N TAHUN LALU". Otherwise, when the year differs,
        // the month count wraps: month 5 seen in month 3 gives 12-5+3 = 10 BULAN LALU.
        if (tahun-yy>=2) {
            return (tahun-yy+" TAHUN LALU");
        } else  if (tahun>yy) {
            if (bulan>=mm) {
                return ("SETAHUN LALU");
            } else {
                return ((12-mm+bulan)+" BULAN LALU");
            }
        } else {
            // Within the same year, a gap of more than two months is given in months: month 3 seen
            // in month 7 gives "4 BULAN LALU".
            if (bulan-mm>2) {
                return ((bulan-mm)+" BULAN LALU");
            } else {
                Calendar masalalu=Calendar.getInstance();
                masalalu.set(yy,mm-1,dd);

                masalalu.setFirstDayOfWeek(Calendar.MONDAY);
                sekarang.setFirstDayOfWeek(Calendar.MONDAY);

                int pw=masalalu.get(Calendar.WEEK_OF_YEAR);
                int nw=sekarang.get(Calendar.WEEK_OF_YEAR);

                int pd=masalalu.get(Calendar.DAY_OF_YEAR);
                int nd=sekarang.get(Calendar.DAY_OF_YEAR);



                // A day gap of exactly 7 is tested before the week count. Weeks start on Monday
                // and are counted by week-of-year difference; a gap of more than 2 weeks gives "N
                // PEKAN LALU", and otherwise the exact day labels or "N HARI LALU" follow.
                if (nd==pd+7) {
                    return ("SEPEKAN LALU");
                } else if ((nw - pw) > 2) {
                    return ((nw - pw) + " PEKAN LALU");
                } else if (nd == pd) {
                    return ("HARI INI");
                } else if (nd - pd == 1) {
                    return ("KEMARIN");
                } else if (nd - pd == 2) {
                    return ("KEMARIN LUSA");
                } else {
                    Log.d("GRIDACTIVITY","nd="+dd+" nm-1="+(mm-1)+" ny="+yy+ " dpast="+pd+ " dtoday="+nd);
                    return ((nd - pd) + " HARI LALU");
                }
            }
        }

    }

    /**
     * Keeps records whose date falls on the chosen day of the five-day pasaran cycle. Position 0
     * keeps all.
     */
    private boolean cekPasaran(String tanggal,int posPasaran) {
        boolean good=true;
        if (posPasaran==FILTERPASARAN_ALL) return good;

        String sTahun=tanggal.substring(0,4);
        String sBulan=tanggal.substring(4,6);
        String sHari=tanggal.substring(6,8);
        int d=Integer.parseInt(sHari);
        int m=Integer.parseInt(sBulan);
        int y=Integer.parseInt(sTahun);


        Calendar cal=Calendar.getInstance();
        // Only the date fields are set, so hour, minute and second come from the current moment in
        // the default time zone. That local time is then divided down to whole days.
        cal.set(y,m-1,d);

        // Adding the zone and daylight offsets turns the UTC instant into local time, so dividing
        // by milliseconds per day counts local days since the epoch.
        long milliseconds = cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        long days=milliseconds/(60*60*24*1000);

        // Five-day pasaran cycle counted from the epoch day
        long pasaran=(days+2)%5;

        // Positions 1 to 5 compare with remainders 0 to 4; epoch day 0 gives (0+2)%5 = 2, which
        // matches position 3.
        if (pasaran!=posPasaran-1) good=false;

        return good;
    }

    /**
     * Format letter check. Position 0 keeps all, and "C" passes both the 35 mm filter and the
     * landscape filter.
     */
    private boolean cekFormat(String huruf, int format){
        boolean good=true;

        if (format==FILTERFORMAT_ALL) return good;

        if (huruf.equals("C") && format==FILTERFORMAT_CLASSIC) {
            good=true;
        }
        else if ((huruf.equals("L")||huruf.equals("C")) && format==FILTERFORMAT_LANDSCAPE){
            good=true;
        }
        else if (huruf.equals("P") && format==FILTERFORMAT_PORTRAIT){
            good=true;
        }
        else if (huruf.equals("S") && format==FILTERFORMAT_SQUARE){
            good=true;
        } else {
            good=false;
        }
        return good;
    }

    /**
     * Any single word matches, case-insensitively, as a substring of the combined theme, title,
     * field 7 and keyword text: "merapi candi" keeps a record containing "CANDI". Empty or blank
     * input keeps all.
     */
    private boolean cekKeywords(String foto_keywords,String keywords) {
        if (keywords.isEmpty()) return true;

        keywords=keywords.trim().replaceAll("\\s+"," ");
        if (keywords.isEmpty()) return true;

        // Runs of whitespace were squeezed to single spaces above, so this split yields no empty
        // words.
        String[] ss=keywords.split(" ");
        for (int i=0;i<ss.length;i++) {
            if (foto_keywords.toUpperCase().contains(ss[i].toUpperCase())) return true;
        }
        return false;
    }

    /**
     * When the favourites filter is off every record passes; otherwise only indexes found in the
     * saved favourites string pass.
     */
    private boolean cekFavorit(String index) {
        if (!beloved) return true;

        SharedPreferences myprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String favorit=myprefs.getString(getResources().getString(R.string.key_favorite),"");
        // A whole-entry test on the stored '|'-joined favourites, read anew on every call.
        return (("|"+favorit+"|").contains("|"+index+"|"));

    }

    private void showGrid() {

        // Calls less than 200 ms after the previous call are put off 500 ms through the shared
        // runnable. The runnable re-reads the keywords from the field before calling showGrid
        // again, and m_lastTime is updated on every call, bounced or not.
        long now=System.currentTimeMillis();
        long bounce=now-m_lastTime;

        m_lastTime=now;
        if (bounce<200) {  // Bouncing: tunda proses sebentar.
            Log.d("GRIDACTIVITY","Bouncing in "+bounce+"ms");
            if (m_handler==null) {
                m_handler=new Handler();
            }
            if (m_runnable==null) {
                m_runnable=new Runnable() {
                    @Override
                    public void run() {
                        AutoCompleteTextView fotoText=(AutoCompleteTextView) findViewById(R.id.fototext);
                        myKeywords=fotoText.getText().toString();

                        showGrid();
                    }
                };
            } else {
                m_handler.removeCallbacks(m_runnable);
            }
            m_handler.postDelayed(m_runnable,500);
            return;
        }

        // Abaikan panggilan pertama.
        if (m_firstHit) {
            // The first call that gets past the bounce guard only clears the flag and draws
            // nothing.
            m_firstHit=!m_firstHit;
            return;
        }

        TextView counter=(TextView)findViewById(R.id.fotocounter);
        // "##" stays in the counter only while the list is being built; the count or the location
        // error code replaces it.
        counter.setText("##");

        // Filter values are copied to locals once, so each check in the loops below sees the same
        // settings.
        int sortby=m_sortby;
        int koran = m_filterKoran;
        String tahun = m_filterTahun;
        int pasaran = m_filterPasaran;
        int format = m_filterFormat;
        String keywords = myKeywords;
        SharedPreferences myprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The favourites string is read once here to mark hearts, while cekFavorit reads it again
        // for each record it checks.
        String favorite = myprefs.getString(getResources().getString(R.string.key_favorite), "");
        GridView gridView = (GridView) findViewById(R.id.gridView);

        // Both lists are rebuilt from scratch, in the order of the chosen sort mode.
        m_potos = new ArrayList<Poto>();
        m_listIndex=new ArrayList<String>();

        // Every sort mode runs the same chain of checks; each is evaluated only if the ones before
        // it passed.
        if (sortby==SORTBY_TERAKHIR) {

            for (int i = 0; i < m_listFoto.size(); i++) {
                String foto = m_listFoto.get(i);

                if (foto.isEmpty()) continue;

                // foto is not empty
                String[] ss = foto.split("\\|");
                if (ss.length <= 9) continue;
                boolean b = cekKoran(ss[3], koran);
                if (b) b = cekTahun(ss[2], tahun);
                if (b) b = cekPasaran(ss[2], pasaran);
                if (b) b = cekFormat(ss[4], format);
                if (b) b = cekKeywords(ss[5] + " " + ss[6] + " " + ss[7] + " " + ss[9], keywords);
                if (b) b = cekFavorit(ss[0]);
                if (b) {
                    int no = Integer.parseInt(ss[1]) - 100;


                    Poto poto = new Poto(no, ss[0]);
                    // Only this mode sets the edition from the date and code fields.
                    poto.setEdisi(ss[2], ss[3]);
                    if (("|"+favorite+"|").contains("|"+ss[0]+"|")) {
                        poto.faveThis();
                    }
                    m_potos.add(poto);
                    m_listIndex.add(ss[0]);
                }
            }
        }

        // Walks the list backwards, so the last record comes first, and labels each photo with its
        // relative age from yangLalu.
        if (sortby==SORTBY_TERDAHULU) {

            for (int i = m_listFoto.size()-1; i >=0 ; i--) {
                String foto = m_listFoto.get(i);

                if (foto.isEmpty()) continue;

                // foto is not empty
                String[] ss = foto.split("\\|");
                if (ss.length <= 9) continue;


                boolean b = cekKoran(ss[3], koran);
                if (b) b = cekTahun(ss[2], tahun);
                if (b) b = cekPasaran(ss[2], pasaran);
                if (b) b = cekFormat(ss[4], format);
                if (b) b = cekKeywords(ss[5] + " " + ss[6] + " " + ss[7] + " " + ss[9], keywords);
                if (b) b = cekFavorit(ss[0]);
                if (b) {
                    int no = Integer.parseInt(ss[1]) - 100;

                    Poto poto = new Poto(no, ss[0]);
                    poto.setTema(yangLalu(ss[2]));

                    if (("|"+favorite+"|").contains("|"+ss[0]+"|")) {
                        poto.faveThis();
                    }

                    m_potos.add(poto);
                    m_listIndex.add(ss[0]);

                }
            }
        }

        if (sortby==SORTBY_TEMA || sortby==SORTBY_JUDUL) {

            ArrayList<String> al = new ArrayList<>();
            for (int i = 0; i < m_listFoto.size(); i++) {
                String foto = m_listFoto.get(i);

                if (foto.isEmpty()) continue;

                // foto is not empty
                String[] ss = foto.split("\\|");
                if (ss.length <= 9) continue;

                boolean b = cekKoran(ss[3], koran);
                if (b) b = cekTahun(ss[2], tahun);
                if (b) b = cekPasaran(ss[2], pasaran);
                if (b) b = cekFormat(ss[4], format);
                if (b) b = cekKeywords(ss[5] + " " + ss[6] + " " + ss[7] + " " + ss[9], keywords);
                if (b) b = cekFavorit(ss[0]);
                if (b) {
                    int no = Integer.parseInt(ss[1]) - 100;

                    // Entries are "text|no|index", so plain string sorting orders by theme or title,
                    // case-sensitively, and then by the number as text.
                    al.add((sortby == SORTBY_TEMA ? ss[5]: ss[6]) + "|" + no + "|" + ss[0]);
                }
            }

            // Plain string order puts "Zebra" before "apple", and "10" before "9" in the number
            // part.
            Collections.sort(al);

            for (int i = 0; i < al.size(); i++) {
                // Splitting the sort key gives back text, number and index. The split runs on '|',
                // so the text must not contain '|'.
                String[] ss = al.get(i).split("\\|");
                int no = Integer.parseInt(ss[1]);

                Poto poto = new Poto(no, ss[2]);

                poto.setTema(ss[0]);
                if (("|"+favorite+"|").contains("|"+ss[2]+"|")) {
                    poto.faveThis();
                }

                m_potos.add(poto);
                m_listIndex.add(ss[2]);

            }
        }

        // Distance sorts need a current location. Without one the counter shows "-4" or "-5", the
        // grid is cleared, and the state is not saved because of the early return.
        if (sortby==SORTBY_TERDEKAT || sortby==SORTBY_TERJAUH) {

            Lokasi myLocation=new Lokasi(getApplicationContext());
            if (!myLocation.isAvailable()) {
                counter.setText("-"+sortby);
                gridView.setAdapter(null);

                return;
            }

            ArrayList<Chromosome> chromos = new ArrayList<Chromosome>();
            for (int i = 0; i < m_listFoto.size(); i++) {
                String foto = m_listFoto.get(i);
                if (foto.isEmpty()) continue;

                // foto is not empty
                String[] ss = foto.split("\\|");
                if (ss.length <= 9) continue;

                boolean b = cekKoran(ss[3], koran);
                if (b) b = cekTahun(ss[2], tahun);
                if (b) b = cekPasaran(ss[2], pasaran);
                if (b) b = cekFormat(ss[4], format);
                if (b) b = cekKeywords(ss[5] + " " + ss[6] + " " + ss[7] + " " + ss[9], keywords);
                if (b) b = cekFavorit(ss[0]);
                if (b) {
                    int no = Integer.parseInt(ss[1]) - 100;

                    // Field 8 is split on ',' and its first two parts are parsed as doubles for
                    // Lokasi.getDistance.
                    String[] koordinat = ss[8].split(",");

                    double dist = myLocation.getDistance(Double.parseDouble(koordinat[0]), Double.parseDouble(koordinat[1]));

                    chromos.add(new Chromosome(no, dist, ss[0]));
                }

            }


            if (sortby == SORTBY_TERDEKAT) {
                // TERDEKAT sorts nearest first; the TERJAUH comparator swaps the operands for
                // farthest first.
                Collections.sort(chromos, new Comparator<Chromosome>() {
                    @Override
                    public int compare(Chromosome lhs, Chromosome rhs) {
                        double l = lhs.getDistance();
                        double r = rhs.getDistance();
                        return Double.compare(l, r);
                    }
                });
            } else {
                Collections.sort(chromos, new Comparator<Chromosome>() {
                    @Override
                    public int compare(Chromosome lhs, Chromosome rhs) {
                        double l = lhs.getDistance();
                        double r = rhs.getDistance();
                        return Double.compare(r, l);
                    }
                });
            }

            for(int i=0;i<chromos.size();i++) {
                Chromosome c=chromos.get(i);
                int no=c.getNo();
                double dist=c.getDistance();
                String ndx=c.getIndex();

                Poto poto=new Poto(no,ndx);

                poto.setJarak(dist);
                if (("|"+favorite+"|").contains("|"+ndx+"|")) {
                    poto.faveThis();
                }

                m_potos.add(poto);
                m_listIndex.add(ndx);

            }


        }


        // The adapter gets an array copy of m_potos, whose order matches the grid positions used
        // by the click handler.
        GridAdapter ga = new GridAdapter(this, m_folderKuku, m_potos.toArray(new Poto[m_potos.size()]));

        gridView.setAdapter(ga);
        // "%2d" pads a single digit count with a leading space, so 7 shows as " 7".
        counter.setText(String.format("%2d",m_potos.size()));

        Spinner tahunSpinner = (Spinner) findViewById(R.id.fototahun);
        int posTahun=tahunSpinner.getSelectedItemPosition();

        // The year is saved as its spinner position rather than its text, so onCreate can restore
        // the selection with setSelection.
        String lastState=m_filterKoran+","+posTahun+","+ m_filterPasaran+","+m_filterFormat+","+m_sortby;
        lastState+=","+(beloved?"1":"0")+"|"+myKeywords;
        myprefs.edit().putString(getResources().getString(R.string.key_lastState),lastState).apply();


    }
}
