package com.zendelix.framework.sensor;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.hardware.SensorManager;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The compass heading is where the top of the screen points, clockwise from north, whole degrees
 * from 0 to 359, also when the screen is turned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompassSensorTest {

    /** A device lying flat with its top edge turned the given degrees clockwise from north. */
    private static float[] flatDevice(double degrees) {
        // The rotation vector of a turn by an angle about a unit axis is the axis times the sine
        // of half the angle, so only z is non-zero here.
        double yaw = Math.toRadians(degrees);
        // rotation vector of a rotation about the z axis (pointing up) by -yaw
        float[] rotationVector = {0f, 0f, (float) Math.sin(-yaw / 2)};
        float[] matrix = new float[9];
        // Given three values, getRotationMatrixFromVector derives the scalar part as a
        // non-negative square root. That equals cos(yaw/2) only while yaw stays within -180..180
        // degrees.
        SensorManager.getRotationMatrixFromVector(matrix, rotationVector);
        return matrix;
    }

    @Test
    public void headingOfAFlatDeviceInEachScreenRotation() {
        // Element 0 of the orientation is the azimuth in radians, the unit heading takes.
        assertEquals(0, CompassSensor.heading(CompassSensor.orientation(flatDevice(0), Surface.ROTATION_0)[0]));
        assertEquals(90, CompassSensor.heading(CompassSensor.orientation(flatDevice(90), Surface.ROTATION_0)[0]));
        // A negative yaw wraps into range: -90 degrees become 270.
        assertEquals(270, CompassSensor.heading(CompassSensor.orientation(flatDevice(-90), Surface.ROTATION_0)[0]));
        // turned to landscape (ROTATION_90), the screen's top is the device's right edge: 90 degrees further
        assertEquals(180, CompassSensor.heading(CompassSensor.orientation(flatDevice(90), Surface.ROTATION_90)[0]));
    }

    @Test
    public void azimuthsBecomeDegreesFrom0To359() {
        assertEquals(0, CompassSensor.heading(0f));
        assertEquals(180, CompassSensor.heading((float) Math.PI));
        // -pi/2 radians are -90 degrees and wrap to 270.
        assertEquals(270, CompassSensor.heading((float) -Math.PI / 2));
        // 359.7 degrees round to 360, which wraps to 0. Rounding therefore happens before the wrap
        // into 0..359.
        assertEquals(0, CompassSensor.heading((float) Math.toRadians(359.7)));
    }
}
