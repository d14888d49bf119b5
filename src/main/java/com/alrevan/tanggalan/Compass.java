/*
 * Keeps the latest accelerometer and magnetometer readings and, on every event from either, turns
 * them into the device azimuth. The dial is rotated by minus the azimuth so its north stays on
 * north. The arrow is rotated by the great-circle bearing to the target minus the azimuth. Callers
 * fill the public views and coordinates, check isPresent, then pair start with stop.
 */
package com.alrevan.tanggalan;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;

/**
 * Turns compassView to north and arrowView to the target (latWhereToPoint, lngWhereToPoint)
 * as seen from (mylatitude, mylongitude), from the accelerometer and the magnetic field sensor.
 */
public class Compass implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor gsensor, msensor;
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    /**
     * Both flags must be set before any orientation is worked out, because until a sensor has
     * reported once its array holds zeros.
     */
    private boolean hasGravity, hasGeomagnetic;

    /**
     * Must be set before start, since every usable event rotates both views.
     */
    public ImageView compassView, arrowView;
    public double mylatitude, mylongitude;
    public double latWhereToPoint, lngWhereToPoint;

    public Compass(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public boolean isPresent() {
        return gsensor != null && msensor != null;
    }

    public void start() {
        sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, mGravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        float[] rotasi = new float[9];
        float[] orientasi = new float[3];
        // getRotationMatrix returns false when it cannot build a matrix, for example in free fall,
        // and such an event draws nothing.
        if (!hasGravity || !hasGeomagnetic
                || !SensorManager.getRotationMatrix(rotasi, null, mGravity, mGeomagnetic)) return;
        SensorManager.getOrientation(rotasi, orientasi);
        float azimuth = (float) Math.toDegrees(orientasi[0]);
        compassView.setRotation(-azimuth);
        arrowView.setRotation((float) bearing() - azimuth);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // Initial great-circle bearing to the target, degrees clockwise from north.
    private double bearing() {
        // Returns a value in -180..180. For example, from 0,0 to 0,90 gives dLng 90, y 1 and x 0,
        // so atan2 gives 90, due east. A negative bearing turns the arrow the same as that bearing
        // plus 360.
        double lat1 = Math.toRadians(mylatitude), lat2 = Math.toRadians(latWhereToPoint);
        double dLng = Math.toRadians(lngWhereToPoint - mylongitude);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return Math.toDegrees(Math.atan2(y, x));
    }
}
