/*
 * Checks the device for a camera and three motion sensors and reports what is missing. Both public
 * methods run the same private check, which collects a localized name for each absent part;
 * support means that list is empty, and the message method appends those names below a
 * description.
 */
package com.zendelix.skyline;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether the device has what the Skyline camera view needs: a camera, an accelerometer, a
 * compass (magnetometer) and a gyroscope.
 */
public class VECompatibilityCheck {

    private VECompatibilityCheck() {
    }

    public static boolean isVirtualEyeSupported(Context context) {
        return missingSensors(context).isEmpty();
    }

    /**
     * The description followed by the names of the missing parts, one per line; the description
     * alone when nothing is missing.
     */
    public static String getMissingSensorsMessage(Context context, String description) {
        StringBuilder message = new StringBuilder(description);
        List<String> missing = missingSensors(context);
        if (!missing.isEmpty()) {
            // This extra break, with each item's own break below, leaves a blank line between the
            // description and the list; e.g. two missing parts give the description, an empty
            // line, then two item lines.
            message.append("\n");
            for (String name : missing) {
                message.append("\n").append(context.getString(R.string.skyline_missing_sensor_item, name));
            }
        }
        return message.toString();
    }

    private static List<String> missingSensors(Context context) {
        List<String> missing = new ArrayList<>();
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            missing.add(context.getString(R.string.skyline_sensor_camera));
        }
        // A null SensorManager counts each motion sensor as missing instead of failing; the camera
        // check above does not depend on it.
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensors == null || sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            missing.add(context.getString(R.string.skyline_sensor_accelerometer));
        }
        if (sensors == null || sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
            missing.add(context.getString(R.string.skyline_sensor_compass));
        }
        if (sensors == null || sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {
            missing.add(context.getString(R.string.skyline_sensor_gyroscope));
        }
        return missing;
    }
}
