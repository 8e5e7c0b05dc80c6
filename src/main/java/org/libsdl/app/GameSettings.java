/*
 * Points the app's native engine at private app folders through XDG environment variables, keeps
 * its settings.ini in step with SharedPreferences, and manages shader caches, first-run defaults
 * and a safe mode. applyEnv sets up the folders and environment, moving any older saves into
 * engineDir first. write rebuilds settings.ini by merging the existing file with values taken from
 * preferences. enterSafeMode, leaveSafeMode and resetAll each commit their preference changes
 * before calling write, so the ini always follows the committed state. cleanCachesIfNeeded
 * compares the stored app version and build fingerprint with the current ones and wipes caches
 * when either changes.
 */
package org.libsdl.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.system.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Settings plumbing: XDG dirs, Recomp settings.ini, caches, safe mode. */
final class GameSettings {
    /**
     * Preferences that safe mode overrides. Backups are kept only for Integer or Boolean values,
     * stored under "safe_bak_" plus the key, with "safe_had_" plus the key recording whether the
     * key existed at all.
     */
    static final String[] SAFE_KEYS = {
            "g_fps", "g_res", "g_msaa", "g_perf", "tp_on", "boost_cpu", "a_reverb"};
    /**
     * 600 * 1024 * 1024 = 629,145,600 bytes, compared against the recursive size of cacheRoot.
     */
    static final long CACHE_LIMIT = 600L * 1024 * 1024;
    /**
     * Fallbacks used when a preference is missing, read by effectiveFps and write.
     */
    static final int DEF_FPS = 120, DEF_RES = 1, DEF_MSAA = 1, DEF_ASPECT = 1;

    /** Thermal throttle cap (0 = none). */
    static volatile int thermalCap = 0;

    /** Effective FPS cap: perf mode + thermal both clamp the user's choice. */
    static int effectiveFps(SharedPreferences p) {
        // Example: g_fps 120 with perf on gives 60, and a thermalCap of 45 lowers that to 45. A
        // cap of 0 leaves 60.
        int f = p.getInt("g_fps", DEF_FPS);
        if (p.getBoolean("g_perf", false)) f = Math.min(f, 60);
        if (thermalCap > 0) f = Math.min(f, thermalCap);
        return f;
    }

    private GameSettings() {}

    /**
     * Used as both XDG_CONFIG_HOME and XDG_DATA_HOME, so engine config and save data share one
     * tree.
     */
    private static File root(Context c) { return new File(c.getFilesDir(), "xdg"); }
    /**
     * clearShaderCache empties everything under this folder but keeps the folder itself.
     */
    static File cacheRoot(Context c) { return new File(c.getCacheDir(), "xdg_cache"); }
    static File dlcDataRoot(Context c) { return new File(c.getFilesDir(), "xdg_dlc"); }
    /** Per-game DLC data dir, kept apart from engineDir. */
    static File dlcEngineDir(Context c) {
        return new File(dlcDataRoot(c), "Luigi's Mansion Recompiled");
    }
    static File engineDir(Context c) { return new File(root(c), "Luigi's Mansion Recompiled"); }
    static File engineCacheDir(Context c) { return new File(cacheRoot(c), "Luigi's Mansion Recompiled"); }
    static File iniFile(Context c) { return new File(engineDir(c), "settings.ini"); }

    /**
     * Creates the folders and migrates old saves before exporting the variables; overwrite is true
     * for the XDG ones. HOME is set only when absent. Any exception is swallowed, which can leave
     * only some variables set.
     */
    static void applyEnv(Context c) {
        try {
            root(c).mkdirs();
            cacheRoot(c).mkdirs();
            migrateOldData(c);
            Os.setenv("XDG_CONFIG_HOME", root(c).getAbsolutePath(), true);
            Os.setenv("XDG_DATA_HOME", root(c).getAbsolutePath(), true);
            Os.setenv("XDG_CACHE_HOME", cacheRoot(c).getAbsolutePath(), true);
            if (System.getenv("HOME") == null) {
                Os.setenv("HOME", c.getFilesDir().getAbsolutePath(), true);
            }
        } catch (Throwable ignored) {}
    }

    /** One-time migration: older saves lived under $HOME/.local/share. */
    private static void migrateOldData(Context c) {
        try {
            File eng = engineDir(c);
            // Any existing entry named USA in engineDir counts as already migrated, so the copy
            // runs at most until it has succeeded once.
            if (new File(eng, "USA").exists()) return;
            String home = System.getenv("HOME");
            // Checked in order: a HOME-based path (skipped when HOME is unset), then the same path
            // under filesDir. The first one holding a USA directory is copied, and only its USA
            // subtree.
            File[] candidates = { home == null ? null
                            : new File(home, ".local/share/Luigi's Mansion Recompiled"),
                    new File(c.getFilesDir(), ".local/share/Luigi's Mansion Recompiled") };
            for (File old : candidates) {
                if (old == null || !new File(old, "USA").isDirectory()) continue;
                copyTree(new File(old, "USA"), new File(eng, "USA"));
                return;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Recursive copy that never overwrites an existing destination file, so a repeated or partial
     * run only fills in what is missing.
     */
    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] fs = from.listFiles();
            if (fs != null) for (File f : fs) copyTree(f, new File(to, f.getName()));
        } else if (!to.exists()) {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    /**
     * Sums file lengths depth-first. A null or missing path gives 0, and a directory whose listing
     * fails contributes 0.
     */
    static long sizeOf(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long n = 0;
        File[] fs = f.listFiles();
        if (fs != null) for (File x : fs) n += sizeOf(x);
        return n;
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory. The result
     * reflects only the top entry's deletion.
     */
    static boolean deleteTree(File f) {
        if (f == null || !f.exists()) return true;
        File[] fs = f.listFiles();
        if (fs != null) for (File x : fs) deleteTree(x);
        return f.delete();
    }

    /** Returns a note describing what was cleaned (null if nothing). */
    static String cleanCachesIfNeeded(Context c, SharedPreferences p) {
        // Stored values default to the current ones, so a first run with no stored keys counts as
        // unchanged. The checks run in order, and only the first match sets the note.
        String cur = Diagnostics.appVersion(c), fp = Build.FINGERPRINT;
        String note = null;
        if (!cur.equals(p.getString("cache_app_version", cur))) {
            note = "app updated";
        } else if (!fp.equals(p.getString("cache_fingerprint", fp))) {
            note = "system / driver updated";
        } else if (sizeOf(cacheRoot(c)) > CACHE_LIMIT) {
            note = "cache over 600 MB";
        }
        if (note != null) clearShaderCache(c);
        // Saved every call, even when nothing was cleaned, so the next launch compares against
        // this one.
        p.edit().putString("cache_app_version", cur).putString("cache_fingerprint", fp).apply();
        return note;
    }

    /**
     * Besides emptying cacheRoot, removes files beginning with "pipeline_cache." or "dawn_cache."
     * that sit directly in engineDir.
     */
    static void clearShaderCache(Context c) {
        File[] fs = cacheRoot(c).listFiles();
        if (fs != null) for (File f : fs) deleteTree(f);
        File[] old = engineDir(c).listFiles();
        if (old != null) for (File f : old) {
            String n = f.getName();
            if (n.startsWith("pipeline_cache.") || n.startsWith("dawn_cache.")) f.delete();
        }
    }

    /**
     * Sizes use integer division, so a 1,500-byte file reports as 1 KB. The per-file lookups are
     * in engineCacheDir, while the MB total covers all of cacheRoot.
     */
    static String folderSummary(Context c) {
        StringBuilder sb = new StringBuilder();
        File d = engineDir(c);
        sb.append("  data: ").append(d.getAbsolutePath()).append("  (")
                .append(sizeOf(d) / 1024).append(" KB)\n");
        sb.append("  saves present: ").append(new File(d, "USA").exists() ? "yes" : "no").append("\n");
        File ec = engineCacheDir(c);
        sb.append("  shader cache: ").append(sizeOf(cacheRoot(c)) / (1024 * 1024)).append(" MB");
        for (String n : new String[]{"pipeline_cache.db", "dawn_cache.db"}) {
            File f = new File(ec, n);
            sb.append("  ").append(n).append('=').append(f.isFile() ? f.length() / 1024 + "KB" : "none");
        }
        sb.append("\n");
        return sb.toString();
    }

    /** First-run (per device tier) + one-shot migration defaults. */
    static void applyTierDefaults(Context c, SharedPreferences d) {
        // One-shot reset: vsync on by default again; a later user choice is not clobbered.
        if (!d.getBoolean("vsync_reset_12", false)) {
            // The flag and g_vsync are committed together, so the reset applies once and any later
            // vsync choice survives.
            d.edit().putBoolean("vsync_reset_12", true).putBoolean("g_vsync", true).commit();
        }
        // Tier defaults apply only once; resetAll removes tier_set to make them run again.
        if (d.getBoolean("tier_set", false)) return;
        // tier_set is written even when existing graphics prefs are kept, so this block is not
        // re-entered.
        SharedPreferences.Editor e = d.edit().putBoolean("tier_set", true);
        // Existing installs already have graphics prefs -> keep them.
        if (!d.contains("g_fps") && !d.contains("g_res") && !d.contains("g_msaa")
                && !d.contains("g_perf")) {
            // HIGH gets 60 fps at resolution 2. MID gets 60 fps at resolution 1. Any other tier
            // gets 30 fps with perf mode on and reverb off.
            int tier = DeviceTier.tier(c);
            if (tier == DeviceTier.HIGH) {
                e.putInt("g_fps", 60).putInt("g_res", 2).putInt("g_msaa", 1);
            } else if (tier == DeviceTier.MID) {
                e.putInt("g_fps", 60).putInt("g_res", 1).putInt("g_msaa", 1);
            } else {
                e.putInt("g_fps", 30).putInt("g_res", 1).putInt("g_msaa", 1)
                 .putBoolean("a_reverb", false).putBoolean("g_perf", true);
            }
        }
        e.commit();
    }

    // ---------------- Safe mode (backup/restore the perf knob family) ----------------

    static void enterSafeMode(Context c, SharedPreferences d) {
        SharedPreferences.Editor e = d.edit();
        // Backups are taken only on the first entry, so calling this again while already in safe
        // mode does not replace the real values with the safe ones.
        if (!d.getBoolean("safe_mode", false)) {
            Map<String, ?> all = d.getAll();
            for (String k : SAFE_KEYS) {
                Object v = all.get(k);
                if (v instanceof Integer) e.putInt("safe_bak_" + k, (Integer) v);
                else if (v instanceof Boolean) e.putBoolean("safe_bak_" + k, (Boolean) v);
                else e.remove("safe_bak_" + k);
                e.putBoolean("safe_had_" + k, v != null);
            }
        }
        // Safe values are committed before write reads the preferences; clearing shader caches
        // forces the engine to rebuild them.
        e.putBoolean("safe_mode", true)
         .putInt("g_fps", 30).putInt("g_res", 1).putInt("g_msaa", 1)
         .putBoolean("g_perf", true).putBoolean("tp_on", false)
         .putBoolean("boost_cpu", false).putBoolean("a_reverb", false).commit();
        clearShaderCache(c);
        write(c, d);
    }

    static void leaveSafeMode(Context c, SharedPreferences d) {
        // Without this guard, missing safe_had_ flags would read as false and erase every
        // SAFE_KEYS preference.
        if (!d.getBoolean("safe_mode", false)) return;
        Map<String, ?> all = d.getAll();
        SharedPreferences.Editor e = d.edit();
        for (String k : SAFE_KEYS) {
            Object v = all.get("safe_bak_" + k);
            boolean had = d.getBoolean("safe_had_" + k, false);
            // Keys that did not exist before safe mode are removed, so their code defaults apply
            // again instead of the safe values.
            if (!had) e.remove(k);
            else if (v instanceof Integer) e.putInt(k, (Integer) v);
            else if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
            e.remove("safe_bak_" + k).remove("safe_had_" + k);
        }
        e.putBoolean("safe_mode", false).commit();
        write(c, d);
    }

    /** Reset-all: drop our keys' preferences, default the tier, rewrite the ini. */
    static void resetAll(Context c, SharedPreferences d) {
        Map<String, ?> all = d.getAll();
        SharedPreferences.Editor e = d.edit();
        // cheat_ keys and vsync_reset_12 do not match, so they survive a reset. Removing tier_set
        // lets applyTierDefaults pick tier defaults again.
        for (String k : all.keySet()) {
            if (k.startsWith("g_") || k.startsWith("a_") || k.startsWith("touch_")
                    || k.startsWith("safe_") || k.equals("boost_cpu")
                    || k.equals("menu_music") || k.equals("tier_set")) e.remove(k);
        }
        e.commit();
        applyTierDefaults(c, d);
        // With the ini deleted, write starts from an empty map, so unknown sections and keys are
        // dropped as well.
        iniFile(c).delete();
        write(c, d);
    }

    // ---------------- settings.ini writer ----------------

    /** Ordered sections->keys->values, rewritten conservatively (own section & keys replaced). */
    private static void put(Map<String, LinkedHashMap<String, String>> ini, String sec,
                            String k, String v) {
        // Creates a section on first use. LinkedHashMap keeps insertion order, so existing keys
        // keep their position and new keys are appended.
        LinkedHashMap<String, String> s = ini.get(sec);
        if (s == null) { s = new LinkedHashMap<>(); ini.put(sec, s); }
        s.put(k, v);
    }

    static void write(Context c, SharedPreferences d) {
        try {
            File dir = engineDir(c);
            dir.mkdirs();
            File f = new File(dir, "settings.ini");
            // Load existing preserving unknown sections/keys.
            LinkedHashMap<String, LinkedHashMap<String, String>> ini = new LinkedHashMap<>();
            if (f.isFile()) {
                try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                    // Keys before any header go into the "" section, which is written back without
                    // a header.
                    String line, sec = "";
                    while ((line = r.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) continue;
                        if (line.startsWith("[")) {
                            int e = line.indexOf(']');
                            // "[video]" gives "video"; a header with no ']' takes the rest of the
                            // line.
                            sec = e > 0 ? line.substring(1, e) : line.substring(1);
                            continue;
                        }
                        int eq = line.indexOf('=');
                        // Splits at the first '=', so values may contain '='. Lines with no '=' or
                        // a leading '=' are dropped on rewrite.
                        if (eq > 0) put(ini, sec, line.substring(0, eq), line.substring(eq + 1));
                    }
                } catch (Exception ignored) {}
            }
            // A legacy raw "pad:ff00..." port 1 device falls back to auto.
            LinkedHashMap<String, String> ctl = ini.get("controls");
            if (ctl != null) {
                String port1 = ctl.get("port1_device");
                if (port1 != null && port1.startsWith("pad:ff00")) ctl.put("port1_device", "auto");
            }
            // Owned keys; perf mode forces minimum resolution/MSAA, vsync on and reverb off.
            boolean perf = d.getBoolean("g_perf", false);
            // Going through effectiveFps lets the perf and thermal caps reach the engine.
            put(ini, "video", "target_fps", String.valueOf(effectiveFps(d)));
            put(ini, "video", "unlimited_fps", "false");
            put(ini, "video", "match_display_refresh", "false");
            put(ini, "video", "resolution_scale", String.valueOf(perf ? 1 : d.getInt("g_res", DEF_RES)));
            put(ini, "video", "msaa", String.valueOf(perf ? 1 : d.getInt("g_msaa", DEF_MSAA)));
            // true when perf mode is on or g_vsync is true (default true).
            put(ini, "video", "vsync", (perf || d.getBoolean("g_vsync", true)) ? "true" : "false");
            boolean sharp = d.getBoolean("g_sharp", true);
            // Inverted: g_sharp true (the default) turns both copy filters off.
            put(ini, "rendering", "display_copy_filter", sharp ? "false" : "true");
            put(ini, "rendering", "texture_copy_filter", sharp ? "false" : "true");
            put(ini, "video", "aspect", String.valueOf(d.getInt("g_aspect", DEF_ASPECT)));
            put(ini, "video", "hud_keep_4x3", d.getBoolean("g_hud43", true) ? "true" : "false");
            // Volumes default to 1.0 and are written in Float.toString form, e.g. "1.0".
            put(ini, "audio", "master_volume", String.valueOf(d.getFloat("a_master", 1f)));
            put(ini, "audio", "music_volume", String.valueOf(d.getFloat("a_music", 1f)));
            put(ini, "audio", "sfx_volume", String.valueOf(d.getFloat("a_sfx", 1f)));
            // true only when perf mode is off and a_reverb is true (default true).
            put(ini, "audio", "reverb", (perf || !d.getBoolean("a_reverb", true)) ? "false" : "true");
            put(ini, "enhancements", "show_fps", d.getBoolean("g_showfps", false) ? "true" : "false");
            // Gameplay multipliers: neutral 1.0 unless the matching cheat is on.
            put(ini, "gameplay", "damage_scale",
                    d.getBoolean("cheat_no_damage", false) ? "0.0" : "1.0");
            put(ini, "gameplay", "health_scale",
                    d.getBoolean("cheat_health", false) ? "5.0" : "1.0");
            put(ini, "gameplay", "ghost_health_scale",
                    d.getBoolean("cheat_weak_ghosts", false) ? "0.25" : "1.0");
            put(ini, "gameplay", "vacuum_strength",
                    d.getBoolean("cheat_vacuum", false) ? "4.0" : "1.0");
            put(ini, "gameplay", "always_ride",
                    d.getBoolean("cheat_ride", false) ? "true" : "false");
            put(ini, "gameplay", "mirror_world",
                    d.getBoolean("cheat_mirror", false) ? "true" : "false");
            put(ini, "enhancements", "skip_cutscenes",
                    d.getBoolean("cheat_skip", false) ? "true" : "false");
            // Write to a temp file first, then replace the ini.
            File tmp = new File(dir, "settings.ini.tmp");
            // Sections come out in map order: read sections first, then any new sections this
            // method added.
            try (FileWriter w = new FileWriter(tmp)) {
                for (Map.Entry<String, LinkedHashMap<String, String>> se : ini.entrySet()) {
                    if (!se.getKey().isEmpty()) w.write("[" + se.getKey() + "]\n");
                    for (Map.Entry<String, String> ke : se.getValue().entrySet())
                        w.write(ke.getKey() + "=" + ke.getValue() + "\n");
                }
            }
            // Any exception in this sequence is swallowed, so write never throws to its callers.
            f.delete();
            tmp.renameTo(f);
        } catch (Throwable ignored) {}
    }
}
