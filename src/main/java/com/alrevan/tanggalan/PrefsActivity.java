/*
 * Settings screen that shows a PreferenceFragment built from R.xml.prefs and keeps its display in
 * step with stored values. The fragment puts five ListPreferences into the static fields, writes
 * their summaries once on creation, and applies the enabled state from two switches. The
 * activity's change listener, registered in onCreate and removed in onDestroy, repeats that work
 * as single keys change and skips fields the fragment has not yet filled. Resuming the screen
 * cancels this app's notifications, and pausing it calls DuoWidgets.update.
 */
package com.alrevan.tanggalan;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public class PrefsActivity extends AppCompatActivity {

    /**
     * Shared state: the fragment assigns these in its onCreate, and the activity's listener reads
     * them to set summaries only when they are non-null.
     */
    static ListPreference praSolat, postSolat,
            praJumatan, praSound, postSound;

    /**
     * The fragment instance that the listener forwards switch changes to.
     */
    protected MyPreferenceFragment settingsFragment;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate, so this replace swaps out the fragment added there, and the stored
        // reference ends up pointing at the fragment left on screen.
        settingsFragment = new MyPreferenceFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, settingsFragment)
                .commit();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Change actionbar color
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new MyPreferenceFragment())
                .commit();

        settingsFragment = new MyPreferenceFragment();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Stored list values are zero-based index strings, and the summary shows
                // (index+1)*5 minutes: '2' gives 15, and a missing value defaults to '1', giving
                // 10. A non-numeric value throws NumberFormatException.
                if (key.equals(getResources().getString(R.string.key_pref_notiftimeprasolat))) {
                    if (praSolat != null) {
                        String sRingkasan;
                        int mitem = Integer.parseInt(prefs.getString(key, "1"))+1;
                        sRingkasan = mitem * 5 + " " + getResources().getString(R.string.menit);
                        praSolat.setSummary(sRingkasan);
                    }
                }
                if (key.equals(getResources().getString(R.string.key_pref_notiftimepostsolat))) {
                    if (postSolat != null) {
                        String sRingkasan;
                        // Steps of 10 minutes with default '0': '0' shows 10 and '3' shows 40.
                        int mitem = Integer.parseInt(prefs.getString(key, "0"))+1;
                        sRingkasan = mitem * 10 + " " + getResources().getString(R.string.menit);
                        postSolat.setSummary(sRingkasan);
                    }
                }
                if (key.equals(getResources().getString(R.string.key_pref_notiftimeprajumatan))) {
                    if (praJumatan != null) {
                        String sRingkasan;
                        // Steps of 15 minutes with default '1', shown as 30.
                        int mitem = Integer.parseInt(prefs.getString(key, "1"))+1;
                        sRingkasan = mitem * 15 + " " + getResources().getString(R.string.menit);
                        praJumatan.setSummary(sRingkasan);
                    }
                }
                if (key.equals(getResources().getString(R.string.key_pref_notifprasound))) {
                    if (praSound != null) {
                        // The stored index picks the label from the sound_prapost array, so it
                        // must lie within that array's bounds; the pre sound defaults to index 0
                        // and the post sound to index 1.
                        int listItem = Integer.parseInt(prefs.getString(key, "0"));
                        String menuSound= getResources().getStringArray(R.array.sound_prapost)[listItem];
                        praSound.setSummary(menuSound);
                    }
                }
                if (key.equals(getResources().getString(R.string.key_pref_notifpostsound))) {
                    if (postSound != null) {
                        int listItem = Integer.parseInt(prefs.getString(key, "1"));
                        String menuSound= getResources().getStringArray(R.array.sound_prapost)[listItem];
                        postSound.setSummary(menuSound);
                    }
                }
                // is Notifikasi aktif ?
                if (key.equals(getResources().getString(R.string.key_pref_isnotify))) {
                    // Re-applies the enabled state of the notification group when its switch
                    // flips.
                    boolean  isNotify = prefs.getBoolean(key, true);
                    if (settingsFragment !=null) {
                        settingsFragment.isNotifikasi(prefs, isNotify);
                    }
                }
                //enable/disable settings
                if (key.equals(getResources().getString(R.string.key_aktif_solat))) {
                    // Turning this switch off disables every stored key_pref_ preference; turning
                    // it on re-enables them and then restores the notification group from its own
                    // switch.
                    boolean isESolat = prefs.getBoolean(key, true);
                    if (settingsFragment !=null) {
                        settingsFragment.EnablingDisabling(prefs, isESolat);
                    }
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, but only the home button acts.
        int yangDipilih = item.getItemId();
        if (yangDipilih == android.R.id.home) {
            boolean isfromNotif = false;
            Intent myIntent = getIntent();
            if (myIntent != null) {
                int intentExtra = myIntent.getIntExtra("notif", 0);
                // When the activity was started with int extra 'notif' equal to 123, the up button
                // finishes it through the finish override below instead of taking the back path.
                if (intentExtra == 123) {
                    finish();
                    isfromNotif = true;
                }
            }
            if (!isfromNotif) {
                onBackPressed();
            }
        }
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public void finish() {
        // On API 21 and above, finishAndRemoveTask also removes the task from the recent-apps
        // list; older releases only finish the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
    }
    @Override
    protected void onPause() {
        super.onPause();
        updateWidget();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. SharedPreferences holds listeners only weakly,
        // so the field is what keeps this listener alive until then.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listener);
    }

    private void updateWidget(){
        new DuoWidgets(this).update();

    }

    /**
     * Static nested class, so the framework can recreate it without an activity instance; it
     * writes the activity's static preference fields directly.
     */
    public static class MyPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs);
            praSolat = (ListPreference) findPreference(getResources().getString(R.string.key_pref_notifprasolat));
            postSolat = (ListPreference) findPreference(getResources().getString(R.string.key_pref_notifpostsolat));
            praJumatan = (ListPreference) findPreference(getResources().getString(R.string.key_pref_notifprajumatan));
            praSound = (ListPreference) findPreference(getResources().getString(R.string.key_pref_notifprasound));
            postSound = (ListPreference) findPreference(getResources().getString(R.string.key_pref_notifpostsound));

            SwitchPreference prefVibrate = (SwitchPreference) findPreference(getResources().getString(R.string.key_notifbergetar));

            Context context = getActivity().getApplicationContext();
            if (context != null) {
                Vibrator vibs = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                // On a device without a vibrator, the vibrate switch is forced off and disabled;
                // setChecked also stores false.
                if (!vibs.hasVibrator()){
                    prefVibrate.setChecked(false);
                    prefVibrate.setEnabled(false);
                }
            }
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String sRingkasan = "", menuSound="";

            // Initial summaries use the same index-to-minutes formulas and defaults as the
            // activity's listener, so the two must change together.
            int mitem = Integer.parseInt(prefs.getString(getResources().getString(R.string.key_pref_notiftimeprasolat), "1")) + 1;
            sRingkasan = mitem*5 + " " + getResources().getString(R.string.menit);
            praSolat.setSummary(sRingkasan);

            mitem = Integer.parseInt(prefs.getString(getResources().getString(R.string.key_pref_notiftimepostsolat), "0")) + 1;
            sRingkasan = mitem * 10 + " " + getResources().getString(R.string.menit);
            postSolat.setSummary(sRingkasan);

            mitem = Integer.parseInt(prefs.getString(getResources().getString(R.string.key_pref_notiftimeprajumatan), "1"))+1;
            sRingkasan =  mitem*15 + " " + getResources().getString(R.string.menit);
            praJumatan.setSummary(sRingkasan);

            int soundItem = Integer.parseInt(prefs.getString(getResources().getString(R.string.key_pref_notifprasound), "0"));
            menuSound = getResources().getStringArray(R.array.sound_prapost)[soundItem];
            praSound.setSummary(menuSound);

            soundItem = Integer.parseInt(prefs.getString(getResources().getString(R.string.key_pref_notifpostsound), "1"));
            menuSound = getResources().getStringArray(R.array.sound_prapost)[soundItem];
            postSound.setSummary(menuSound);

            // The notification group goes first, then the key_aktif_solat switch. When that switch
            // is on, EnablingDisabling re-applies the notification switch, so the end state is all
            // key_pref_ items disabled when it is off, and otherwise the notification group
            // follows its own switch.
            isNotifikasi(prefs, prefs.getBoolean(getResources().getString(R.string.key_pref_isnotify), true));
            EnablingDisabling(prefs, prefs.getBoolean(getResources().getString(R.string.key_aktif_solat), true));

        }
        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            //noinspection deprecation
            View prefView = super.onCreateView(inflater, container, savedInstanceState);
            // Background and drawing-cache background get the same colour, so cached drawing
            // matches the plain background.
            prefView.setBackgroundColor(Color.parseColor("#e0e0e0"));
            prefView.setDrawingCacheBackgroundColor(Color.parseColor("#e0e0e0"));
            return prefView;
        }
        /**
         * Only keys present in getAll are visited, so a preference never written to storage keeps
         * its XML enabled state. The pattern needs at least one lowercase letter after key_pref_,
         * and stored keys not on this screen give null from findPreference and are skipped.
         */
        public void EnablingDisabling (SharedPreferences sharedPreferences, boolean stat) {
            if (sharedPreferences == null) return;

            Map<String,?> keys= sharedPreferences.getAll();
            for(Map.Entry<String,?> entry : keys.entrySet()){

                if (entry.getKey().matches("key_pref_[a-z]+.*")) {
                    if (findPreference(entry.getKey()) != null) {
                        findPreference(entry.getKey()).setEnabled(stat);
                    }
                }
            }
            //kalo diaktifkan, enable notification yg tiap kategory
            if (stat) {
                // Stops before re-applying the notification group when the fragment is no longer
                // attached to an activity.
                if (getActivity() ==null) return;
                Context context = getActivity().getApplicationContext();
                if (context != null) {
                    boolean  isNotify = sharedPreferences.getBoolean(context.getResources().getString(R.string.key_pref_isnotify), true);
                    isNotifikasi(sharedPreferences, isNotify);
                }
            }
        }
        /**
         * Same walk as EnablingDisabling, narrowed to stored keys that start with key_pref_notif
         * followed by a lowercase letter; prefs must be non-null here.
         */
        public void isNotifikasi (SharedPreferences prefs, boolean  isNotify) {
            Map<String,?> keys= prefs.getAll();
            for(Map.Entry<String,?> entry : keys.entrySet()){
                if (entry.getKey().matches("key_pref_notif[a-z]+.*")) {
                    if (findPreference(entry.getKey()) != null) {
                        findPreference(entry.getKey()).setEnabled(isNotify);
                    }
                }
            }

        }

    }

}
