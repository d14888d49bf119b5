/*
 * Lets the user set minute offsets for five times of day and previews each shifted time. The five
 * base times arrive as Intent extras into the v* views. Each of the five per-time EditTexts has a
 * watcher that recomputes its matching r* view through addMinutes, while etAll copies one value
 * into all five. The focused view decides which way edits flow, so the shared field and the
 * individual fields do not overwrite each other. The button saves either the single shared offset
 * or the five individual ones to default SharedPreferences and finishes with RESULT_OK, and
 * onCreate reloads whichever set was saved.
 */
package com.alrevan.tanggalan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CuningActivity extends AppCompatActivity{
    /**
     * etAll holds one offset applied to every time; the other five each hold the offset for one
     * time, and their watchers are the ones that drive the previews.
     */
    EditText etAll, etSubuh, etLohor, etAshar, etMaghrib, etIsya;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuning);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // -789 is the default returned when no shared offset is stored, and it is tested again
        // below to choose which saved set to load.
        int cunAll = sharedPref.getInt(getResources().getString(R.string.key_cunall), -789);

        etAll = (EditText) findViewById(R.id.edtAll);
        etSubuh = (EditText) findViewById(R.id.edtSubuh);
        etLohor = (EditText) findViewById(R.id.edtLohor);
        etAshar = (EditText) findViewById(R.id.edtAshar);
        etMaghrib = (EditText) findViewById(R.id.edtMaghrib);
        etIsya = (EditText) findViewById(R.id.edtIsya);

        // Fans the shared offset out to the five fields; their own watchers then recompute the
        // previews.
        etAll.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String sAll;
                // Spreading only happens while etAll has focus, which is why the loading code
                // requests focus on etAll before setting its text.
                View view = CuningActivity.this.getCurrentFocus(); //don't modify other fields cun minutes
                if(view != null){
                    if(view.equals(etAll)){
                        sAll = editable.toString();
                        // An empty field or a lone minus sign, as left partway through typing a
                        // negative number, spreads nothing.
                        if (sAll.length() > 0 && !sAll.equals("-")) {
                            etSubuh.setText(sAll);
                            etLohor.setText(sAll);
                            etAshar.setText(sAll);
                            etMaghrib.setText(sAll);
                            etIsya.setText(sAll);
                        }

                    }
                }

            }
        });
        // Each per-time watcher follows this pattern: clear the shared field when the edit did not
        // come from it, then parse the offset and write base time plus offset into the preview.
        etSubuh.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // If the user is editing this field directly, the shared value no longer describes
                // all five, so etAll is emptied. When etAll has focus, the change came from its
                // watcher and etAll is kept. With no focused view, nothing is cleared.
                View view = CuningActivity.this.getCurrentFocus();
                if(view != null) {
                    if (!view.equals(etAll))
                        etAll.setText("");
                }

                String sSubuh = editable.toString();
                int iSubuh = 0;
                // Blank or "-" counts as 0 minutes, so the preview shows the base time unchanged;
                // for example vSubuh "04:30" with "-10" gives "04:20".
                if (sSubuh.length() > 0 && !sSubuh.equals("-")) {
                    iSubuh = Integer.parseInt(sSubuh);
                }

                ((TextView) CuningActivity.this.findViewById(R.id.rSubuh)).setText(addMinutes((((TextView) findViewById(R.id.vSubuh)).getText()).toString(), iSubuh));

            }
        });

        // Same steps as the etSubuh watcher, for vLohor and rLohor.
        etLohor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                View view = CuningActivity.this.getCurrentFocus();
                if(view != null) {
                    if (!view.equals(etAll))
                        etAll.setText("");
                }

                String sLohor = editable.toString();
                int iLohor = 0;
                if (sLohor.length() > 0 && !sLohor.equals("-")) {
                    iLohor = Integer.parseInt(sLohor);
                }

                ((TextView) CuningActivity.this.findViewById(R.id.rLohor)).setText(addMinutes((((TextView) findViewById(R.id.vLohor)).getText()).toString(), iLohor));

            }
        });
        // Same steps, for vAshar and rAshar.
        etAshar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                View view = CuningActivity.this.getCurrentFocus();
                if(view != null) {
                    if (!view.equals(etAll))
                        etAll.setText("");
                }

                String sAshar = editable.toString();
                int iAshar = 0;
                if (sAshar.length() > 0 && !sAshar.equals("-")) {
                    iAshar = Integer.parseInt(sAshar);
                }

                ((TextView) CuningActivity.this.findViewById(R.id.rAshar)).setText(addMinutes((((TextView) findViewById(R.id.vAshar)).getText()).toString(), iAshar));

            }
        });
        // Same steps, for vMaghrib and rMaghrib.
        etMaghrib.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                View view = CuningActivity.this.getCurrentFocus();
                if(view != null) {
                    if (!view.equals(etAll))
                        etAll.setText("");
                }

                String sMaghrib = editable.toString();
                int iMaghrib = 0;
                if (sMaghrib.length() > 0 && !sMaghrib.equals("-")) {
                    iMaghrib = Integer.parseInt(sMaghrib);
                }

                ((TextView) CuningActivity.this.findViewById(R.id.rMaghrib)).setText(addMinutes((((TextView) findViewById(R.id.vMaghrib)).getText()).toString(), iMaghrib));

            }
        });
        // Same steps, for vIsya and rIsya.
        etIsya.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                View view = CuningActivity.this.getCurrentFocus();
                if(view != null) {
                    if (!view.equals(etAll))
                        etAll.setText("");
                }


                String sIsya = editable.toString();
                int iIsya = 0;
                if (sIsya.length() > 0 && !sIsya.equals("-")) {
                    iIsya = Integer.parseInt(sIsya);
                }

                ((TextView) CuningActivity.this.findViewById(R.id.rIsya)).setText(addMinutes((((TextView) findViewById(R.id.vIsya)).getText()).toString(), iIsya));

            }
        });

        // Base times are filled in after the watchers are registered and before the saved offsets
        // are loaded at the end, so they are in place when the loading step triggers the watchers
        // to compute the previews.
        Intent intent = getIntent();
        if(intent != null){
            ((TextView) findViewById(R.id.vSubuh)).setText(intent.getStringExtra(getResources().getString(R.string.s_subuh)));
            ((TextView) findViewById(R.id.vLohor)).setText(intent.getStringExtra(getResources().getString(R.string.s_lohor)));
            ((TextView) findViewById(R.id.vAshar)).setText(intent.getStringExtra(getResources().getString(R.string.s_ashar)));
            ((TextView) findViewById(R.id.vMaghrib)).setText(intent.getStringExtra(getResources().getString(R.string.s_maghrib)));
            ((TextView) findViewById(R.id.vIsya)).setText(intent.getStringExtra(getResources().getString(R.string.s_isya)));
        }

        Button butCuning = (Button) findViewById(R.id.butCuning);
        // Saves one of two setups. A non-empty shared offset stores only key_cunall and leaves the
        // per-time keys as they were; otherwise key_cunall is removed and all five per-time
        // offsets are written.
        butCuning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                String sAll = etAll.getText().toString();
                if(sAll.length() > 0 && !sAll.equals("-")){
                    sharedPref.edit().putInt(getResources().getString(R.string.key_cunall), Integer.parseInt(sAll)).apply();

                }else{
                    // Removing the key makes the next onCreate read the -789 default and load the
                    // per-time values instead.
                    sharedPref.edit().remove(getResources().getString(R.string.key_cunall)).apply();

                    String sSubuh = etSubuh.getText().toString();
                    String sLohor = etLohor.getText().toString();
                    String sAshar = etAshar.getText().toString();
                    String sMaghrib = etMaghrib.getText().toString();
                    String sIsya = etIsya.getText().toString();

                    // Blank or "-" fields are stored as 0.
                    int iSubuh = 0, iLohor = 0, iAshar = 0, iMaghrib = 0, iIsya = 0;
                    if (sSubuh.length() > 0 && !sSubuh.equals("-")) {
                        iSubuh = Integer.parseInt(sSubuh);
                    }
                    if (sLohor.length() > 0 && !sLohor.equals("-")) {
                        iLohor = Integer.parseInt(sLohor);
                    }
                    if (sAshar.length() > 0 && !sAshar.equals("-")) {
                        iAshar = Integer.parseInt(sAshar);
                    }
                    if (sMaghrib.length() > 0 && !sMaghrib.equals("-")) {
                        iMaghrib = Integer.parseInt(sMaghrib);
                    }
                    if (sIsya.length() > 0 && !sIsya.equals("-")) {
                        iIsya = Integer.parseInt(sIsya);
                    }
                    sharedPref.edit().putInt(getResources().getString(R.string.key_cunsubuh), iSubuh).apply();
                    sharedPref.edit().putInt(getResources().getString(R.string.key_cunlohor), iLohor).apply();
                    sharedPref.edit().putInt(getResources().getString(R.string.key_cunashar), iAshar).apply();
                    sharedPref.edit().putInt(getResources().getString(R.string.key_cunmaghrib), iMaghrib).apply();
                    sharedPref.edit().putInt(getResources().getString(R.string.key_cunisya), iIsya).apply();
                }

                // Reports RESULT_OK to the launching activity before closing.
                CuningActivity.this.setResult(RESULT_OK);
                CuningActivity.this.finish();

            }
        });

        if(cunAll != -789){ //read preference
            // Focus must be on etAll before its text is set, because its watcher spreads values
            // only while etAll is focused; the five fields' watchers then see etAll focused and
            // leave it intact. Example: a saved 5 fills all five fields with "5", and each preview
            // shows its base time plus 5 minutes.
            etAll.requestFocus();
            etAll.setText(cunAll + "");
            int pos = etAll.getText().length();
            // Places the cursor after the loaded digits.
            etAll.setSelection(pos);

        }else{

            // Without a shared value, etAll stays empty and each field gets its own saved offset,
            // or 0 if none was saved, which triggers its watcher to fill the preview.
            etAll.setText("");
            etSubuh.setText(sharedPref.getInt(getResources().getString(R.string.key_cunsubuh), 0) + "");
            etLohor.setText(sharedPref.getInt(getResources().getString(R.string.key_cunlohor), 0) + "");
            etAshar.setText(sharedPref.getInt(getResources().getString(R.string.key_cunashar), 0) + "");
            etMaghrib.setText(sharedPref.getInt(getResources().getString(R.string.key_cunmaghrib), 0) + "");
            etIsya.setText(sharedPref.getInt(getResources().getString(R.string.key_cunisya), 0) + "");
        }
    }

    /**
     * Parses sTime as 24-hour "HH:mm", shifts it by minutes (negative moves earlier) and formats
     * it back the same way. Any parse failure yields an empty string, so the preview is blanked
     * rather than showing a stale time.
     */
    private String addMinutes(String sTime, int minutes){
        SimpleDateFormat tFormat = new SimpleDateFormat("HH:mm");
        String sResult = "";
        Date d ;
        try {
            d = tFormat.parse(sTime);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            // Only hour and minute are formatted, so shifts across midnight wrap: "23:50" plus 15
            // gives "00:05".
            cal.add(Calendar.MINUTE, minutes);
            sResult = tFormat.format(cal.getTime());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sResult;
    }
}
