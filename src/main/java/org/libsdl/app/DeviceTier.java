/*
 * Rates the device from total memory, per-core maximum frequencies in sysfs, the Vulkan feature
 * version and the SoC model. isHighEnd needs enough RAM and cores plus an SoC name that matches a
 * prefix list. When that fails, tier uses RAM, the fastest core's frequency and Vulkan 1.1 support
 * to tell mid-range from low. bigCoreMask turns the per-core frequencies into an affinity bitmask.
 * The numeric probes catch every error and return 0, which then fails the threshold checks.
 */
package org.libsdl.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

/** Summarises the device's hardware and classifies it into a tier. */
final class DeviceTier {
    private DeviceTier() {}

    /**
     * Ordered so a higher value means a stronger device.
     */
    static final int LOW  = 0;
    static final int MID  = 1;
    static final int HIGH = 2;

    /**
     * Returns 0 on failure, which makes every RAM threshold fail.
     */
    static long totalRamBytes(Context c) {
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return mi.totalMem;
        } catch (Throwable t) { return 0; }
    }

    /**
     * The SOC fields do not exist on older Android releases, so reading them can throw;
     * Build.HARDWARE is the fallback.
     */
    static String socModel() {
        try {
            return Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL;
        } catch (Throwable t) { return Build.HARDWARE; }
    }

    /** Max frequency per core (kHz). index gives the cpu number. */
    static long[] coreMaxFreqs() {
        // Assumes the CPUs are numbered 0 to n-1; a core whose file can't be read gets 0.
        int n = Runtime.getRuntime().availableProcessors();
        long[] f = new long[n];
        for (int i = 0; i < n; i++)
            f[i] = readLong("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
        return f;
    }

    /** Bitmask of CPUs whose max frequency is within 15% of the fastest core. */
    static long bigCoreMask() {
        // Example: frequencies 1,800,000, 2,400,000 and 3,000,000 kHz give a threshold of
        // 2,550,000, so only cpu2 qualifies and the mask is 4.
        long[] f = coreMaxFreqs();
        long max = 0;
        for (long v : f) max = Math.max(max, v);
        // Nothing readable: 0 tells Boost to leave affinity alone.
        if (max == 0) return 0;
        long mask = 0;
        // Stopping at 63 keeps the shift below the sign bit of the long.
        for (int i = 0; i < f.length && i < 63; i++)
            if (f[i] >= max * 85 / 100) mask |= 1L << i;
        return mask;
    }

    static long readLong(String path) {
        try (BufferedReader r = new BufferedReader(new FileReader(new File(path)))) {
            String s = r.readLine();
            // An empty file gives 0, and text that is not a number throws and also gives 0.
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (Throwable t) { return 0; }
    }

    /**
     * Keeps the highest version among the Vulkan hardware feature entries, or 0 if there is none.
     */
    static int vulkanVersion(Context c) {
        try {
            FeatureInfo[] fs = c.getPackageManager().getSystemAvailableFeatures();
            int best = 0;
            if (fs != null) for (FeatureInfo fi : fs) {
                if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(fi.name))
                    best = Math.max(best, fi.version);
            }
            return best;
        } catch (Throwable t) { return 0; }
    }

    static String vulkanString(int v) {
        if (v == 0) return "none";
        // Vulkan packing puts the major version in bits 22 and up and the minor version in bits 12
        // to 21; (1<<22)+(1<<12) prints "1.1".
        return (v >> 22) + "." + ((v >> 12) & 0x3ff);
    }

    /** SoC model prefixes that count as high-end. */
    private static final String[] HIGH_END_SOC = {
            "SM8450",
            "SM8475",
            "SM8550",
            "SM8650",
            "SM8750",
            "SM8850",
            "MT6983",
            "MT6985",
            "MT6989",
            "MT6991",
            "MT6993",
            "S5E9925",
            "S5E9945",
            "S5E9955",
            "ZUMA",
            "ZUMAPRO",
            "LAGUNA",
            "TENSORG3",
            "TENSORG4",
            "TENSORG5",
    };

    /** True when the SoC is on the high-end list (8+ cores and 7 GB+ RAM). */
    static boolean isHighEnd(Context c) {
        // Threshold is 7 GiB of total memory as reported by the system.
        if (totalRamBytes(c) < 7 * 1024L * 1024 * 1024L) return false;
        if (Runtime.getRuntime().availableProcessors() < 8) return false;
        String model;
        try { model = Build.SOC_MODEL; } catch (Throwable t) { return false; }
        if (model == null) return false;
        // Upper-cases the name and drops spaces so names that differ only in case or spacing still
        // match a prefix.
        String m = model.toUpperCase(Locale.ROOT).replace(" ", "");
        for (String s : HIGH_END_SOC) if (m.startsWith(s)) return true;
        return false;
    }

    static int tier(Context c) {
        if (isHighEnd(c)) return HIGH;
        long ram = totalRamBytes(c);
        long[] f = coreMaxFreqs();
        long max = 0;
        for (long v : f) max = Math.max(max, v);
        // True for Vulkan 1.1 or newer, because the packed version numbers compare in order.
        boolean vk11 = vulkanVersion(c) >= (1 << 22) + (1 << 12);
        // Example: 6 GiB of RAM with a fastest core at 2,400,000 kHz is LOW, because the frequency
        // is below 2.6 GHz.
        if (ram < 5L * 1024 * 1024 * 1024 || max < 2_600_000 || !vk11) return LOW;
        return MID;
    }

    static String tierName(int t) {
        // Any value other than HIGH or MID maps to the entry-level name.
        return t == HIGH ? "High-end" : t == MID ? "Mid-range" : "Entry-level";
    }
}
