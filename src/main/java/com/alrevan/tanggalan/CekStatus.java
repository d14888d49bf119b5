/*
 * Shows the installed version and code at once. It then reads the latest version on a background
 * thread and posts the result back to the UI thread, which shows both lines. The update button
 * appears only when that version is non-empty and differs from the installed one, and a tap hands
 * off to MyApplication.updateNow.
 */
package com.alrevan.tanggalan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Status check: the installed version and the latest one on the store page. When they differ, the
 * update button opens the store.
 */
public class CekStatus extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cek_status);
        final MyApplication app = (MyApplication) getApplication();
        final TextView status = (TextView) findViewById(R.id.status);
        final Button apdet = (Button) findViewById(R.id.apdet);
        final String terpasang = "Versi terpasang: " + app.getCurrentVersion() + " (" + app.getCurrentCode() + ")";
        status.setText(terpasang);
        apdet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.updateNow();
            }
        });
        // getLatestVersion runs off the main thread so a slow read cannot block the screen, and
        // the views are touched only inside runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                final String terbaru = app.getLatestVersion();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setText(terpasang + "\nVersi terbaru: " + terbaru);
                        if (!terbaru.isEmpty() && !terbaru.equals(app.getCurrentVersion()))
                            apdet.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }
}
