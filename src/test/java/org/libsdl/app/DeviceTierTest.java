/*
 * Checks under Robolectric that DeviceTier.tier falls to LOW when any one condition is missing:
 * enough RAM, Vulkan 1.1 hardware or a fast enough core. The tier helper fakes total memory and
 * the Vulkan feature through shadows before each call, so each assertion sees only the values
 * passed.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTierTest {
    private final Context app = Fixtures.app();

    private int tier(long ramGiB, boolean vulkan11) {
        ActivityManager.MemoryInfo m = new ActivityManager.MemoryInfo();
        // Shifting by 30 turns GiB into bytes: 6 << 30 = 6,442,450,944.
        m.totalMem = ramGiB << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(m);
        // Cleared first, so a Vulkan feature from an earlier call does not linger.
        shadowOf(app.getPackageManager()).clearSystemAvailableFeatures();
        if (vulkan11) {
            FeatureInfo f = new FeatureInfo();
            f.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
            // Major 1 at bit 22 and minor 1 at bit 12, Vulkan's packed version form, as the
            // vulkan11 name says.
            f.version = (1 << 22) + (1 << 12);
            shadowOf(app.getPackageManager()).addSystemAvailableFeature(f);
        }
        return DeviceTier.tier(app);
    }

    @Test
    public void anyGapMakesTheDeviceEntryLevel() {
        long fastest = 0;
        for (long f : DeviceTier.coreMaxFreqs()) fastest = Math.max(fastest, f);
        // This machine's own cores decide the clock-speed clause.
        assertEquals(fastest >= 2_600_000 ? DeviceTier.MID : DeviceTier.LOW, tier(6, true));
        // Less RAM, or no Vulkan, gives LOW whatever the cores.
        assertEquals(DeviceTier.LOW, tier(4, true));
        assertEquals(DeviceTier.LOW, tier(6, false));
        // Asked after the last tier() call, which left 6 GiB without Vulkan.
        assertFalse(DeviceTier.isHighEnd(app));
    }
}
