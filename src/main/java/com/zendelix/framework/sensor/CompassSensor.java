package com.zendelix.framework.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's compass heading from the rotation vector sensor, or from the accelerometer and the
 * magnetometer where there is none. The heading is the direction the top of the screen points to
 * (in the screen's current rotation), in whole degrees clockwise from magnetic north, 0 to 359.
 * The sensors run while a listener is registered.
 */
public class CompassSensor implements SensorEventListener {

    /** Told of each new heading. */
    public interface CompassListener {
        /**
         * @param heading  degrees clockwise from north, 0 to 359
         * @param pitch    degrees the top edge is tilted up (negative) or down, -90 to 90
         * @param roll     degrees the device is turned about its long axis, -180 to 180
         * @param accuracy a {@code SensorManager.SENSOR_STATUS_*} value
         */
        void onHeadingChanged(int heading, float pitch, float roll, int accuracy);
    }

    private final SensorManager sensorManager;
    private final Display display;
    private final Sensor rotationVector;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    private final List<CompassListener> listeners = new ArrayList<>();

    /**
     * Latest accelerometer and magnetometer readings; a rotation matrix needs both, which the
     * flags below track.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;

    private CompassSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a display, the heading is computed as for ROTATION_0.
        display = windowManager != null ? windowManager.getDefaultDisplay() : null;
        // Without a sensor manager all sensors are null, register starts nothing and listeners
        // never hear a heading.
        rotationVector = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        magnetometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) : null;
    }

    public static CompassSensor create(Context context) {
        return new CompassSensor(context);
    }

    /** Adds the listener; the first one starts the sensors. */
    public void register(CompassListener listener) {
        // A listener is held at most once, so a single unregister removes it.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1 && sensorManager != null) {
            // Cleared so a reading left from an earlier session is never paired with a new one.
            hasGravity = false;
            hasGeomagnetic = false;
            // The rotation vector is preferred; the accelerometer and magnetometer pair is used
            // only without it, and with neither no event arrives.
            if (rotationVector != null) {
                sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI);
            } else if (accelerometer != null && magnetometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /** Removes the listener; without listeners the sensors stop. */
    public void unregister(CompassListener listener) {
        // Removing an unknown listener does nothing; the sensors stop only when the last listener
        // leaves.
        if (listeners.remove(listener) && listeners.isEmpty() && sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rotationMatrix = new float[9];
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ROTATION_VECTOR:
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, gravity, 0, 3);
                hasGravity = true;
                // getRotationMatrix returns false when the readings give no usable matrix (e.g. in
                // free fall); that event is dropped.
                if (!hasGeomagnetic || !SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
                    return;
                }
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                hasGeomagnetic = true;
                if (!hasGravity || !SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
                    return;
                }
                break;
            default:
                return;
        }

        float[] orientation = orientation(rotationMatrix, display != null ? display.getRotation() : Surface.ROTATION_0);
        int heading = heading(orientation[0]);
        float pitch = (float) Math.toDegrees(orientation[1]);
        float roll = (float) Math.toDegrees(orientation[2]);
        // Iterates over a copy so a listener may unregister during its callback.
        for (CompassListener listener : new ArrayList<>(listeners)) {
            // The accuracy of the sensor that delivered this event.
            listener.onHeadingChanged(heading, pitch, roll, event.accuracy);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // the accuracy comes with every event
    }

    /**
     * Azimuth, pitch and roll in radians of a device rotation matrix, seen from a screen in the
     * given rotation ({@code Surface.ROTATION_*}).
     */
    static float[] orientation(float[] rotationMatrix, int displayRotation) {
        int axisX;
        int axisY;
        // Picks the device axes that the screen's x and y axes lie along, e.g. at ROTATION_90 the
        // screen's x is the device's y.
        switch (displayRotation) {
            case Surface.ROTATION_90:
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;
                break;
            default:
                axisX = SensorManager.AXIS_X;
                axisY = SensorManager.AXIS_Y;
                break;
        }
        float[] remapped = new float[9];
        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remapped);
        // getOrientation fills and returns the given array: azimuth, pitch, roll.
        return SensorManager.getOrientation(remapped, new float[3]);
    }

    /**
     * An azimuth in radians (-pi to pi) as whole degrees clockwise from north, 0 to 359.
     */
    static int heading(float azimuth) {
        // Java's % keeps the dividend's sign, hence the added 360: -0.5 rad is -28.6°, rounds to
        // -29 and gives 331.
        int degrees = Math.round((float) Math.toDegrees(azimuth));
        return ((degrees % 360) + 360) % 360;
    }
}
