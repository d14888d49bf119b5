/*
 * Robolectric tests for the settings screen and for what the month view does when it returns from
 * that screen. The helper open() builds PrefsActivity fully. The tests then drive preferences both
 * through the fields PrefsActivity exposes statically and through its settingsFragment, looked up
 * by key resource. Opening the screen clears posted notifications, fills list summaries from
 * stored values, and enables or disables settings from the stored switches. The last two tests
 * open settings from MainActivity's menu, hand back a cancelled result, and check the
 * policy-access dialog and the choice saved under MainActivity.CONFIRM_PREF.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    /**
     * setup() runs create, start and resume, so the fragment and its preferences exist before any
     * lookup by key.
     */
    private static PrefsActivity open() {
        return Robolectric.buildActivity(PrefsActivity.class).setup().get();
    }

    /**
     * The key is resolved from its string resource, so it must be the same string the fragment's
     * preferences were declared with.
     */
    private static Preference pref(PrefsActivity prefs, int key) {
        return prefs.settingsFragment.findPreference(prefs.getString(key));
    }

    @Test
    public void summariesFollowValuesAndOpeningClearsNotifications() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 7 is posted before the screen opens, so an empty manager
        // afterwards shows that opening cleared it.
        nm.notify(7, new Notification.Builder(app).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("x").build());
        PrefsActivity prefs = open();
        assertEquals(0, shadowOf(nm).size());
        // With nothing stored, the summaries show the default entries: 10, 10 and 30 minutes,
        // Bedug and Notifikasi.
        assertEquals("10 menit", PrefsActivity.praSolat.getSummary());
        assertEquals("10 menit", PrefsActivity.postSolat.getSummary());
        assertEquals("30 menit", PrefsActivity.praJumatan.getSummary());
        assertEquals("Bedug", PrefsActivity.praSound.getSummary());
        assertEquals("Notifikasi", PrefsActivity.postSound.getSummary());

        // setValue takes entry values, not labels. Value "5" shows "30 menit" for both prayer
        // lists, "3" for Jumatan shows "60 menit", and sound "2" shows "Tanpa suara". The
        // summaries follow without reopening the screen.
        PrefsActivity.praSolat.setValue("5");
        PrefsActivity.postSolat.setValue("2");
        PrefsActivity.praJumatan.setValue("3");
        PrefsActivity.praSound.setValue("2");
        assertEquals("30 menit", PrefsActivity.praSolat.getSummary());
        assertEquals("30 menit", PrefsActivity.postSolat.getSummary());
        assertEquals("60 menit", PrefsActivity.praJumatan.getSummary());
        assertEquals("Tanpa suara", PrefsActivity.praSound.getSummary());
        // The static field is the very preference object the fragment holds, so a change made
        // through either is one change.
        assertSame(prefs.settingsFragment.findPreference(prefs.getString(R.string.key_pref_notifprasolat)), PrefsActivity.praSolat);
    }

    @Test
    public void prayersOffDisablesAllPrayerSettingsAndNotificationsOffOnlyTheirOwn() {
        PrefsActivity prefs = open();
        ((SwitchPreference) pref(prefs, R.string.key_pref_isnotify)).setChecked(false);
        // With notifications off, their timing and sound settings are disabled, while the switch
        // itself and the azan setting stay usable.
        assertFalse(PrefsActivity.praSolat.isEnabled());
        assertFalse(PrefsActivity.postSound.isEnabled());
        assertTrue(pref(prefs, R.string.key_pref_isnotify).isEnabled());
        assertTrue(pref(prefs, R.string.key_pref_azan).isEnabled());

        ((SwitchPreference) pref(prefs, R.string.key_aktif_solat)).setChecked(false);
        // With prayers off, every prayer setting is disabled, including the notification switch;
        // the moon and sun settings are left enabled.
        assertFalse(pref(prefs, R.string.key_pref_azan).isEnabled());
        assertFalse(pref(prefs, R.string.key_pref_pasjumatan).isEnabled());
        assertFalse(pref(prefs, R.string.key_pref_isnotify).isEnabled());
        assertTrue(pref(prefs, R.string.key_rembulan).isEnabled());
        assertTrue(pref(prefs, R.string.key_notifsun).isEnabled());

        // back on: the prayer settings return, the notification ones stay off with their switch
        ((SwitchPreference) pref(prefs, R.string.key_aktif_solat)).setChecked(true);
        assertTrue(pref(prefs, R.string.key_pref_azan).isEnabled());
        assertTrue(pref(prefs, R.string.key_pref_isnotify).isEnabled());
        // praJumatan depends on both switches: the prayer switch is back on, but the stored
        // notification switch is still off.
        assertFalse(PrefsActivity.praJumatan.isEnabled());

        // reopened, the stored switches are applied at start
        PrefsActivity again = open();
        assertTrue(again.settingsFragment.findPreference(again.getString(R.string.key_pref_azan)).isEnabled());
        // The static field now holds the new screen's preference, which starts disabled because
        // the stored notification switch is off.
        assertFalse(PrefsActivity.praSolat.isEnabled());
    }

    @Test
    public void vibrateIsOffAndDisabledWithoutAVibrator() {
        // A stored true is written under the literal key before opening, so the check shows that
        // the screen overrides it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_notifbergetar", true).commit();
        // The shadow vibrator now reports no hardware, which is the case where the screen must
        // uncheck and disable the switch.
        shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        SwitchPreference vibrate = (SwitchPreference) pref(open(), R.string.key_notifbergetar);
        assertFalse(vibrate.isChecked());
        assertFalse(vibrate.isEnabled());
    }

    /**
     * Launching MainActivity starts another activity at once; dropping it makes the next started
     * activity the one a test caused.
     */
    private static MainActivity monthPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities(); // the question for the location
        return main;
    }

    @Test
    public void backFromSettingsTheQuietFridayAsksForPolicyAccessOrGoesAsSaved() {
        MainActivity main = monthPages();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), settings.getComponent().getClassName());

        // A cancelled result with no data still makes the month view check policy access, which
        // this test has not granted yet.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((CheckBox) ask.findViewById(R.id.skip)).setChecked(true);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the checks read its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt(MainActivity.CONFIRM_PREF, 0));

        // the saved choice: straight to the settings, no second dialog
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // The latest dialog is still the first one, so the stored 2 sends the user straight to the
        // settings without building a new dialog.
        assertSame(ask, ShadowDialog.getLatestDialog());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // with access given nothing is asked
        shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Once access is granted, nothing is started on return.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void ignoringWithTheBoxTickedStopsTheQuestion() {
        MainActivity main = monthPages();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) ask.findViewById(R.id.skip)).setChecked(true);
        // Ignoring with the box ticked stores 1 under CONFIRM_PREF.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt(MainActivity.CONFIRM_PREF, 0));
        // Clearing the dialog record lets a null latest dialog prove that no new dialog was built.
        ShadowDialog.reset();
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());
        // A stored 1 means neither a question nor the policy settings on later returns.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
