/*
 * Raises the scheduling priority of the app's busiest threads, pins them to the fastest CPU cores
 * and opens an Android performance hint session for them, then reports a load estimate to that
 * session on each call. update is the entry point: it takes per-thread CPU use, picks threads and
 * calls apply, which clears earlier boosts through undo before boosting the new set. The boosted
 * tid list, the hint session and its target duration are shared state guarded by the class lock,
 * while pausedHot is set by update when the device runs warm and read by status.
 */
package org.libsdl.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PerformanceHintManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

final class Boost {
    static volatile boolean pausedHot;
    private static final List<Integer> boosted = new ArrayList<>();
    private static PerformanceHintManager.Session session;
    private static long targetNs;

    private Boost() {}

    static boolean enabled(Context c, SharedPreferences p) {
        return p.getBoolean("boost_cpu", false)
                && !p.getBoolean("safe_mode", false)
                && DeviceTier.isHighEnd(c);
    }

    /**
     * Order matters: threads are picked only while the device is cool, and a warm reading then
     * pauses and undoes everything before any duration is reported.
     */
    static synchronized void update(Context c, SharedPreferences p,
                                    List<Diagnostics.ThreadUse> use) {
        if (!enabled(c, p) || pausedHot) {
            undo();
            return;
        }
        // Boost the busiest threads (at least 25% CPU), at most four.
        if (!hot(c) && use.size() > 0) {
            List<Integer> pick = new ArrayList<>();
            for (Diagnostics.ThreadUse t : use) {
                // The loop stops at the first thread below 25%, so it expects use sorted busiest
                // first; for example 60%, 30%, 10% picks the first two.
                if (t.percent < 25f || pick.size() >= 4) break;
                pick.add(t.tid);
            }
            // The same tids in the same order skip apply, so an unchanged set keeps its existing
            // session.
            if (!pick.isEmpty() && !pick.equals(boosted)) apply(c, p, pick);
        }
        if (hot(c)) {                          // >= MODERATE: get out of the way
            pausedHot = true;
            undo();
            return;
        }
        // Report the busiest thread's load scaled against the frame-time target.
        if (session != null && use.size() > 0) {
            // Example: at 60 fps targetNs is 16,666,666, so a thread at 60% reports about
            // 10,000,000 ns; load is capped at 1.2 and the reported duration never drops below 1.
            float load = Math.min(1.2f, use.get(0).percent / 100f);
            try {
                session.reportActualWorkDuration(
                        Math.max(1, (long) (targetNs * load)));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Any failure while reading the thermal status counts as cool.
     */
    private static boolean hot(Context c) {
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            return pm.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_MODERATE;
        } catch (Throwable t) { return false; }
    }

    private static void apply(Context c, SharedPreferences p, List<Integer> tids) {
        // Resets the previous threads and closes the old session first, so only the new set stays
        // boosted.
        undo();
        long mask = DeviceTier.bigCoreMask();
        for (int tid : tids) {
            try { android.os.Process.setThreadPriority(tid, android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY); }
            catch (Throwable ignored) {}
            // A zero mask means no core frequency could be read, so affinity is left unchanged.
            if (mask != 0) try { nativeSetAffinity(tid, mask); } catch (Throwable ignored) {}
            boosted.add(tid);
        }
        try {
            PerformanceHintManager hm = (PerformanceHintManager)
                    c.getSystemService(Context.PERFORMANCE_HINT_SERVICE);
            // Frame target from the fps setting, floored at 30: 60 fps gives 16,666,666 ns, and 20
            // fps is treated as 30 (33,333,333 ns).
            targetNs = 1_000_000_000L / Math.max(30, GameSettings.effectiveFps(p));
            int[] arr = new int[tids.size()];
            for (int i = 0; i < arr.length; i++) arr[i] = tids.get(i);
            if (hm != null) session = hm.createHintSession(arr, targetNs);
        } catch (Throwable t) { session = null; }
    }

    /**
     * Puts each recorded thread back at default priority and passes mask 0 to the native affinity
     * call; per-thread failures are ignored, so the list is always cleared.
     */
    static synchronized void undo() {
        for (int tid : boosted) {
            try { android.os.Process.setThreadPriority(tid, android.os.Process.THREAD_PRIORITY_DEFAULT); }
            catch (Throwable ignored) {}
            try { nativeSetAffinity(tid, 0); } catch (Throwable ignored) {}
        }
        boosted.clear();
        if (session != null) {
            try { session.close(); } catch (Throwable ignored) {}
            session = null;
        }
    }

    static synchronized String status() {
        if (pausedHot) return "paused (phone warm)";
        return boosted.isEmpty() ? "idle" : "boosting " + boosted.size() + " threads";
    }

    static native int nativeSetAffinity(int tid, long mask);
}
