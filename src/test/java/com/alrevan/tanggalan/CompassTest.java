/*
 * Drives CompassActivity through Robolectric's sensor manager. It registers an accelerometer and a
 * magnetic sensor, sends one reading from each and checks the dial and arrow rotations. It then
 * takes the screen through a pause and resume and checks that a time-tick broadcast still refills
 * the footer.
 */
package com.alrevan.tanggalan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    @Test
    public void dialAndArrowTurnWithSensors() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.setLat(-6.2f);   // Jakarta: the Kaaba lies at about 295.2 degrees
        app.setLng(106.8f);
        // The sensors are added before the activity is built, so they already exist when it is set
        // up.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(acc);
        sensors.addSensor(mag);

        ActivityController<CompassActivity> screen = Robolectric.buildActivity(CompassActivity.class).setup();
        CompassActivity activity = screen.get();
        // Lying flat, top of the device to the east: north is on its left (-x).
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[] {0f, 0f, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mag).setValues(new float[] {-20f, 0f, -40f}).build());

        ImageView dial = activity.findViewById(R.id.kompas);
        ImageView arrow = activity.findViewById(R.id.arrrowhand);
        // With the top to the east the azimuth is 90, so the dial turns -90, which (r + 360) % 360
        // shows as 270. The bearing comes out as -64.8, so the arrow turns -64.8 - 90 = -154.8,
        // shown as 205.2.
        assertEquals(270f, (dial.getRotation() + 360f) % 360f, 0.5f);
        assertEquals(205.2f, (arrow.getRotation() + 360f) % 360f, 0.5f);

        // away (home) and back: the footer clock still ticks each minute
        screen.pause().stop().restart().resume();
        TextView footer = activity.findViewById(R.id.footer);
        // Cleared first, so only a redraw triggered by the tick can bring the prefix back.
        footer.setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(footer.getText().toString().startsWith(app.getString(R.string.jarakjudul1) + " "));
    }
}
