/*
 * Builds the whole screen in code: one padded TextView with the app name and, on the next line,
 * the version MyApplication reports, set as the content view.
 */
package com.alrevan.tanggalan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * About: the app's name and installed version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setPadding(32, 32, 32, 32);
        about.setText(getString(R.string.app_name) + "\nVersi " + ((MyApplication) getApplication()).getCurrentVersion());
        setContentView(about);
    }
}
