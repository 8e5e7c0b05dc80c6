/*
 * Checks StickCurve's loaded settings and the shaping apply() gives in each curve mode, setting
 * the static mode and speedScale directly between asserts.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickCurveTest {
    @Test
    public void curvesShapeTheStickWithinTheirDeadZoneAndSpeedCap() {
        // Out-of-range stored values come back limited: curve 9 loads as mode 2 and speed 0.1 as a
        // scale of 0.5.
        Fixtures.prefs().edit().putInt("cam_curve", 9).putFloat("cam_speed", 0.1f).commit();
        StickCurve.load(Fixtures.prefs());
        assertEquals(2, StickCurve.mode);
        assertEquals(0.5f, StickCurve.speedScale, 0f);
        // Mode 2 with a scale of 0.5 is linear: -0.6 times 0.5 is -0.3.
        assertEquals(-0.3f, StickCurve.apply(-0.6f), 1e-6);            // Original, capped: linear
        StickCurve.speedScale = 1f;
        assertEquals(0.37f, StickCurve.apply(0.37f), 0f);              // Original, uncapped: untouched
        StickCurve.mode = 0;
        assertEquals(0f, StickCurve.apply(0.1f), 0f);                  // Smooth's dead zone
        assertEquals(0.2284f, StickCurve.apply(0.55f), 1e-3);
        assertEquals(-0.85f, StickCurve.apply(-1f), 1e-6);             // Smooth's top speed
        StickCurve.mode = 1;
        assertEquals(0.95f, StickCurve.apply(1f), 1e-6);
    }
}
