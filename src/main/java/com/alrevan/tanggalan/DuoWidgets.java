/*
 * Refreshes the app's two home-screen widget types from an Activity and clears a notification,
 * using default SharedPreferences. update throttles itself with a stored last-notification
 * timestamp. It then checks the per-type active flags through isWidgetActive and, for each active
 * type, calls onUpdate directly on a new provider instance with every widget id of that type.
 * cancel records the current time under "lastResume" and cancels the notification with id
 * Constants.NOTIF_TIME_ID.
 */
package com.alrevan.tanggalan;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Provide common method for some widgets
 */

public class DuoWidgets {
    private  final int MINIMUM_UPDATE_MINUTE = 1; //must be equals to more then 1

    private Activity activity;
    public DuoWidgets(Activity activity){
        this.activity = activity;
    }

    /**
     * Update the active Widget for Simple and tablet.
     */
    public void update() {
        if (activity == null)
            return;

        Context context = activity.getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        long millis = sharedPref.getLong(context.getResources().getString(R.string.key_lastNotifTime), 0);
        // A stored value of 0, including a missing key, skips the throttle, so the widgets are
        // updated.
        if(millis > 0){
            int minutes = (int) ((System.currentTimeMillis() - millis) / Constants.SEMENIT);
            // Elapsed time is taken as absolute, so a timestamp in the future also counts. Fewer
            // than MINIMUM_UPDATE_MINUTE units since it returns without updating; with 1, any gap
            // that truncates to 0 skips the update.
            if(minutes < 0) minutes = 0 - minutes;
            if(minutes < MINIMUM_UPDATE_MINUTE) return;
        }

        if(isWidgetActive(context, 1)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity.getApplication());
            ComponentName thisAppWidget = new ComponentName(activity.getApplication(), SimpleWidgetProvider.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            SimpleWidgetProvider wp = new SimpleWidgetProvider();
            // Calling onUpdate on a fresh instance runs the provider's refresh code in this
            // process as a plain method call, with the Activity as its Context.
            wp.onUpdate(activity, AppWidgetManager.getInstance(context), allWidgetIds);
        }

        if(isWidgetActive(context, 2)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity.getApplication());
            ComponentName thisAppWidget = new ComponentName(activity.getApplication(), TabletWidgetProvider.class);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            TabletWidgetProvider wp = new TabletWidgetProvider();
            wp.onUpdate(activity, AppWidgetManager.getInstance(context), allWidgetIds);
        }
    }

    public void cancel() {
        if (activity == null)
            return;

        Context context = activity.getApplicationContext();


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        long millis = System.currentTimeMillis();
        sharedPref.edit().putLong("lastResume", millis).apply();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null)
            notificationManager.cancel(Constants.NOTIF_TIME_ID);
    }

    public boolean isWidgetActive(Context context, int which){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Any which above 1 reads the tablet flag; 1, 0 or negative reads the other flag. Both
        // default to false.
        if(which > 1){
            return sharedPref.getBoolean("Widget_tablet_active",  false);
        }else{
            return sharedPref.getBoolean("Widget_hape_active",  false);
        }
    }
}
