/*
 * Handles the "notification_cancelled" broadcast by saving, in default shared preferences, when a
 * notification was last dismissed and deleting the stored time and title of the last notification;
 * other actions are ignored.
 */
package com.alrevan.tanggalan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("notification_cancelled"))
        {
            // Milliseconds since the epoch, stored under the last-touched key.
            long lastTouch=System.currentTimeMillis();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit().putLong(context.getResources().getString(R.string.key_lastTouched), lastTouch).apply();
            sharedPref.edit().remove(context.getResources().getString(R.string.key_lastNotifTime)).apply();
            sharedPref.edit().remove(context.getResources().getString(R.string.key_lastNotifTitle)).apply();
        }
    }
}
