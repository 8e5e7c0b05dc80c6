/*
 * Collects crash and performance evidence for the game and turns it into a plain-text report. A
 * run marker written by markRunning and cleared by markStopped lets consumeCrash spot a run that
 * ended without the stop mark and preserve its logcat dump. A Java crash handler and a per-thread
 * CPU sampler add their own files to the same private reports folder. writeReport then combines
 * these files with device, game file and settings data and the text from diagnose, and writes it
 * privately, to external app storage and to Downloads. share runs writeReport on a background
 * thread and shows the result on the UI thread through the shared lastSaved and lastHeadline
 * fields.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.Display;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Finds out why the game closed, saves the log, and shows which game threads use the most CPU.
 */
final class Diagnostics {
    private Diagnostics() {}

    /**
     * Returns the private reports folder under the app's files dir. It calls mkdirs on every call
     * and ignores the result, so callers can write into it straight away.
     */
    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "reports");
        d.mkdirs();
        return d;
    }

    /** Public copy of the same folder (Android/data/<app>/files/reports/). */
    static File publicDir(Context c) {
        // getExternalFilesDir returns null when shared storage is not available, so callers must
        // handle a null folder, as clearLogs and writeReport do.
        File base = c.getExternalFilesDir(null);
        if (base == null) return null;
        File d = new File(base, "reports");
        d.mkdirs();
        return d;
    }

    // ---- crash traces -------------------------------------------------------
    private static File marker(Context c) { return new File(dir(c), "run_state.txt"); }

    /** Marks a game run as started; consumeCrash() treats a leftover mark as a crash. */
    static void markRunning(Context c, boolean dlc) {
        // The marker holds "running", the start time in milliseconds and the mode word. diagnose
        // later splits this text on whitespace and reads the second and third words.
        writeText(marker(c), "running " + System.currentTimeMillis() + " " + (dlc ? "dlc" : "normal"));
    }

    /** Marks the run as ended cleanly. */
    static void markStopped(Context c) {
        // Overwrites the running mark, so a later consumeCrash finds no text starting with
        // "running" and returns false.
        writeText(marker(c), "stopped " + System.currentTimeMillis());
    }

    /** If the previous run never marked itself stopped, saves its log and crash info and returns true. */
    static boolean consumeCrash(Context c) {
        // Only the first 200 characters are read; the marker is a single short line.
        String s = readText(marker(c), 200);
        if (s == null || !s.startsWith("running")) return false;
        // The marker is reset before the log is saved, so the same crash is reported once even if
        // saving the log fails or the next launch calls this again.
        markStopped(c);
        // The logcat dump taken here can still hold the lines of the previous run, because the log
        // buffer lives on past the process.
        saveLog(c, "last_crash_log.txt");
        // Keeps the original running line, so diagnose can still show when and in which mode the
        // crashed run started.
        writeText(new File(dir(c), "last_crash_info.txt"), s.trim() + "\nfound " + System.currentTimeMillis());
        return true;
    }

    /**
     * A crash log exists once consumeCrash has found a crash and remains until clearLogs deletes
     * it. diagnose uses it to decide whether Android's exit record becomes the headline.
     */
    static boolean hasCrashLog(Context c) {
        return new File(dir(c), "last_crash_log.txt").isFile();
    }

    /** Records uncaught Java exceptions to reports/java_crash.txt, then passes
     *  them on to the previous handler. */
    static void installJavaCrashHandler(final Context app) {
        // Installing this handler a second time would wrap it around itself, so the instanceof
        // check makes repeated calls do nothing.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        if (prev instanceof CrashHandler) return;
        // The application context is stored instead of the caller's context, so the handler, which
        // lives for the whole process, does not hold an Activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(app.getApplicationContext(), prev));
    }

    /**
     * Wraps the previous default handler. It writes the trace first and then hands the exception
     * on unchanged.
     */
    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        final Context c;
        final Thread.UncaughtExceptionHandler prev;
        CrashHandler(Context c, Thread.UncaughtExceptionHandler prev) { this.c = c; this.prev = prev; }
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Any failure while recording is swallowed, so the previous handler still runs for the
            // original exception.
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                // Each crash overwrites java_crash.txt. The first line is the stamp and thread
                // name, and the second is the exception's own line, which diagnose quotes.
                writeText(new File(dir(c), "java_crash.txt"),
                        stamp() + " thread " + t.getName() + "\n" + sw);
            } catch (Throwable ignored) {}
            // When there was no earlier default handler, nothing further is called here.
            if (prev != null) prev.uncaughtException(t, e);
        }
    }

    /** Dumps the last logcat lines into reports/<name>. */
    static void saveLog(Context c, String name) {
        try {
            // "-d" dumps the buffer and exits, "-t 4000" limits the dump to the last 4000 lines,
            // and "threadtime" is the format whose priority column keyLines matches. stderr is
            // merged into the same stream, so error text from logcat also ends up in the file.
            Process p = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", "4000")
                    .redirectErrorStream(true).start();
            try (InputStreamReader in = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8);
                 Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir(c), name)), StandardCharsets.UTF_8)) {
                // The output is drained fully before waitFor, because a process whose output pipe
                // is not read can block once the pipe fills.
                char[] buf = new char[8192]; int n;
                while ((n = in.read(buf)) > 0) w.write(buf, 0, n);
            }
            p.waitFor();
        } catch (Throwable ignored) {
        }
    }

    /** Deletes every file in the report folders except the run marker. */
    static void clearLogs(Context c) {
        // publicDir can be null when external storage is unavailable, and listFiles returns null
        // for a missing folder; both cases are skipped.
        File[] dirs = { dir(c), publicDir(c) };
        for (File d : dirs) {
            if (d == null) continue;
            File[] fs = d.listFiles();
            if (fs == null) continue;
            for (File f : fs) {
                // run_state.txt is kept so a game run in progress still counts as running, and a
                // crash during it can still be caught.
                if (!f.getName().equals("run_state.txt")) f.delete();
            }
        }
    }

    // ---- threads ------------------------------------------------------------
    static final class ThreadUse {
        final int tid; final String name; final float percent;
        ThreadUse(int tid, String name, float percent) { this.tid = tid; this.name = name; this.percent = percent; }
    }

    /**
     * Clock ticks per thread id from the previous sample. Only sampleThreads reads and replaces
     * it, under the class lock.
     */
    private static final java.util.Map<Integer, Long> lastTicks = new java.util.HashMap<>();
    /**
     * Highest percentage seen for each thread name. Threads with the same name share one entry,
     * and entries are kept until the process ends.
     */
    private static final java.util.Map<String, Float> peaks = new java.util.HashMap<>();
    /**
     * Zero means there has been no sample yet, and that makes the first call report nothing.
     */
    private static long lastSampleNs;
    /**
     * The last sorted list from sampleThreads. It is volatile so threadSummary, called from
     * another thread, sees a fully built list.
     */
    static volatile java.util.List<ThreadUse> latest = java.util.Collections.emptyList();

    /** Samples the CPU use of every thread in this process. The first call
     *  only stores readings; percentages need two. */
    static synchronized java.util.List<ThreadUse> sampleThreads() {
        long now = System.nanoTime();
        // Seconds since the previous call, or 0 on the first call. A zero interval makes the loop
        // store readings without computing percentages.
        double secs = lastSampleNs == 0 ? 0 : (now - lastSampleNs) / 1e9;
        lastSampleNs = now;
        java.util.List<ThreadUse> out = new ArrayList<>();
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null) return out;
        java.util.Map<Integer, Long> cur = new java.util.HashMap<>();
        for (File t : tasks) {
            try {
                int tid = Integer.parseInt(t.getName());
                String stat = readText(new File(t, "stat"), 1024);
                if (stat == null) continue;
                // The thread name sits in parentheses and may itself contain spaces or ')'.
                // Searching for the first '(' and the last ')' keeps such names in one piece.
                int l = stat.indexOf('('), r = stat.lastIndexOf(')');
                String name = stat.substring(l + 1, r);
                // Skipping ") " puts the process state at f[0], so the 14th and 15th stat fields,
                // utime and stime, fall at f[11] and f[12].
                String[] f = stat.substring(r + 2).split(" ");
                // after ')': f[0]=state ... f[11]=utime, f[12]=stime (clock ticks)
                long ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]);
                // Readings are stored even when no percentage is computed, so the next call has a
                // baseline.
                cur.put(tid, ticks);
                Long prev = lastTicks.get(tid);
                // A thread seen for the first time has no earlier reading and is skipped until the
                // next call.
                if (prev == null || secs <= 0) continue;
                // Treats 100 ticks as one second of CPU time. Example: 50 more ticks over 0.5 s
                // gives 50 / 100 / 0.5 * 100 = 100%, a full core. A thread running on several
                // cores at once is not shown here because thread stats are per thread.
                float pct = (float) ((ticks - prev) / 100.0 / secs * 100.0);
                // Threads under 1% are left out of the list, but their peak is still updated.
                if (pct >= 1f) out.add(new ThreadUse(tid, name, pct));
                Float pk = peaks.get(name);
                if (pk == null || pct > pk) peaks.put(name, pct);
            } catch (Throwable ignored) {
            }
        }
        // The map is replaced rather than merged, so threads that have exited are dropped from the
        // next comparison.
        lastTicks.clear(); lastTicks.putAll(cur);
        // Sorted with the busiest thread first, which threadSummary relies on when it prints the
        // first eight.
        java.util.Collections.sort(out, (a, b) -> Float.compare(b.percent, a.percent));
        latest = out;
        return out;
    }

    /** Readable summary of the busiest threads and their peaks, for the report. */
    static String threadSummary() {
        StringBuilder sb = new StringBuilder();
        // The volatile field is read once, so the whole method works on one consistent list even
        // if a new sample is published meanwhile.
        java.util.List<ThreadUse> l = latest;
        if (l.isEmpty()) sb.append("  (no sample yet: start the game first)\n");
        // At most eight threads are printed, in the descending order set by sampleThreads.
        for (int i = 0; i < Math.min(8, l.size()); i++) {
            sb.append(String.format(Locale.ROOT, "  %-16s %5.0f%% of one core\n",
                    l.get(i).name, l.get(i).percent));
        }
        if (!peaks.isEmpty()) {
            java.util.List<java.util.Map.Entry<String, Float>> e = new ArrayList<>(peaks.entrySet());
            // Peaks are sorted high to low and the top five are printed on one line, for example "
            // RenderThread 95%".
            java.util.Collections.sort(e, (a, b) -> Float.compare(b.getValue(), a.getValue()));
            sb.append("  peaks:");
            for (int i = 0; i < Math.min(5, e.size()); i++) {
                sb.append(String.format(Locale.ROOT, " %s %.0f%%", e.get(i).getKey(), e.get(i).getValue()));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Saves the current thread readings to reports/cpu_threads.txt. */
    static void saveThreadSummary(Context c) {
        // Saved with a stamp, so writeReport can include the readings of the last game run even
        // after the sampler has stopped.
        writeText(new File(dir(c), "cpu_threads.txt"), stamp() + "\n" + threadSummary());
    }

    // ---- descriptive report -------------------------------------------------

    static String appVersion(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode needs API 28; any failure, including an older platform, makes the
            // result "?".
            return pi.versionName + " (" + pi.getLongVersionCode() + ")";
        } catch (Throwable e) {
            return "?";
        }
    }

    /** Plain-text summary of the device for the report. */
    static String deviceSummary(Context c) {
        StringBuilder sb = new StringBuilder();
        sb.append("Phone: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(")\n");
        sb.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Chip: ").append(DeviceTier.socModel())
                .append("   Tier: ").append(DeviceTier.tierName(DeviceTier.tier(c)))
                .append(DeviceTier.isHighEnd(c) ? " (Boost CPU available)" : "")
                .append('\n');
        // The frequencies are printed divided by 1000 under the "max MHz" label.
        long[] f = DeviceTier.coreMaxFreqs();
        sb.append("CPU cores: ").append(f.length).append("  max MHz:");
        for (long v : f) sb.append(' ').append(v / 1000);
        sb.append('\n');
        // Bytes are shown as whole megabytes; integer division drops the remainder.
        sb.append("RAM: ").append(DeviceTier.totalRamBytes(c) / (1024 * 1024)).append(" MB\n");
        sb.append("Vulkan: ").append(DeviceTier.vulkanString(DeviceTier.vulkanVersion(c))).append('\n');
        // Each optional block has its own try, so a failure in one leaves out only that line.
        // getDisplay throws when the context is not tied to a display.
        try {
            Display d = c.getDisplay();
            if (d != null) {
                Display.Mode m = d.getMode();
                sb.append("Screen: ").append(m.getPhysicalWidth()).append('x')
                        .append(m.getPhysicalHeight())
                        .append(" @ ").append(Math.round(m.getRefreshRate())).append(" Hz")
                        .append(" (ratio ").append(aspectName(
                                m.getPhysicalWidth(), m.getPhysicalHeight())).append(")");
                // Refresh rates of the supported modes with the same width.
                sb.append("  modes:");
                for (Display.Mode x : d.getSupportedModes()) {
                    // Only modes with the current width are listed, so the line shows the refresh
                    // rates available at this resolution.
                    if (x.getPhysicalWidth() == m.getPhysicalWidth())
                        sb.append(' ').append(Math.round(x.getRefreshRate()));
                }
                sb.append('\n');
            }
        } catch (Throwable ignored) {}
        try {
            // getCurrentThermalStatus is printed as the raw integer constant from PowerManager.
            android.os.PowerManager pm = (android.os.PowerManager) c.getSystemService(Context.POWER_SERVICE);
            sb.append("Battery saver: ").append(pm.isPowerSaveMode() ? "ON" : "off")
                    .append("   Thermal status: ").append(pm.getCurrentThermalStatus()).append('\n');
        } catch (Throwable ignored) {}
        try {
            // Reports the free space on the volume that holds the app's private files.
            StatFs s = new StatFs(c.getFilesDir().getAbsolutePath());
            sb.append("Free storage: ").append(s.getAvailableBytes() / (1024 * 1024)).append(" MB\n");
        } catch (Throwable ignored) {}
        sb.append("Fingerprint: ").append(Build.FINGERPRINT).append('\n');
        return sb.toString();
    }

    /** Screen ratio as N:9, rounded to the nearest half. */
    static String aspectName(int w, int h) {
        // Works for portrait and landscape alike by dividing the long side by the short side.
        int a = Math.max(w, h), b = Math.min(w, h);
        if (b == 0) return "?";
        // Doubling, rounding and halving rounds to the nearest half. Example: 2400x1080 gives
        // 2.222 * 9 = 20.0, so "20:9"; 2340x1080 gives 19.5, so "19.5:9".
        double v = Math.round((double) a / b * 9.0 * 2) / 2.0;
        // Whole values are printed without ".0", so the result reads 20:9 rather than 20.0:9.
        String s = (v == Math.floor(v)) ? String.valueOf((int) v) : String.valueOf(v);
        return s + ":9";
    }

    /** Builds the full report (diagnosis, device, game file, settings, threads
     *  and logs) and writes it to reports/report.txt, a dated public copy and
     *  the Downloads folder. */
    static File writeReport(Context c, SharedPreferences prefs) {
        // The order matters: saveLog refreshes current_log.txt before diagnose and the log
        // sections read it, and diagnose sets lastHeadline, which share shows after this returns.
        StringBuilder sb = new StringBuilder();
        sb.append("Luigi's Mansion Android - report\n");
        sb.append("Made: ").append(stamp()).append("\nApp version: ").append(appVersion(c)).append("\n\n");

        // Fresh log of this moment.
        saveLog(c, "current_log.txt");

        // --- what happened
        sb.append(diagnose(c));

        // --- device
        sb.append("== Device ==\n").append(deviceSummary(c)).append('\n');

        // --- game files
        sb.append("== Game file ==\n");
        // The game can be linked in place through DiscLink, installed as a file, or both. Each
        // source gets its own line.
        File disc = LauncherActivity.findDiscStatic(c);
        if (DiscLink.has(prefs)) {
            String pr = DiscLink.check(c, prefs);
            sb.append("  linked in place: ").append(DiscLink.name(prefs)).append("  ")
                    .append(DiscLink.size(c, prefs) / (1024 * 1024)).append(" MB  ")
                    .append(pr == null ? "OK" : pr).append('\n');
        }
        // "none installed" is printed only when there is no installed file and no link either, so
        // a linked game is not reported as missing.
        if (disc == null) sb.append(DiscLink.has(prefs) ? "" : "  none installed\n");
        else {
            // A null result from DiscInstaller.check is printed as OK; any other result is printed
            // as the problem text.
            String id = DiscInstaller.gameId(disc);
            sb.append("  ").append(disc.getName()).append("  ")
                    .append(disc.length() / (1024 * 1024)).append(" MB  id ").append(id)
                    .append("  ").append(DiscInstaller.check(disc, disc.length()) == null ? "OK"
                            : DiscInstaller.check(disc, disc.length())).append('\n');
        }

        // --- settings
        sb.append("\n== App settings ==\n");
        java.util.Map<String, ?> all = prefs.getAll();
        java.util.List<String> keys = new ArrayList<>(all.keySet());
        java.util.Collections.sort(keys);
        for (String k : keys) {
            // Keys starting with "layout_" are left out; all other preferences are listed in
            // sorted key order.
            if (k.startsWith("layout_")) continue;
            sb.append("  ").append(k).append(" = ").append(all.get(k)).append('\n');
        }
        sb.append("\n== settings.ini ==\n");
        String ini = readText(GameSettings.iniFile(c), 20000);
        sb.append(ini == null ? "  (not written yet)\n" : ini);
        sb.append("\n== Engine folders ==\n").append(GameSettings.folderSummary(c));
        sb.append("  save backup: ").append(prefs.getString("save_backup_uri", "none yet")).append('\n');

        // --- threads
        sb.append("\n== Busiest threads (last game run) ==\n");
        // The saved summary from the last game run comes first. The live in-memory summary is the
        // fallback when no file exists.
        String cpu = readText(new File(dir(c), "cpu_threads.txt"), 4000);
        sb.append(cpu != null ? cpu : threadSummary());

        // --- java crash
        String jc = readText(new File(dir(c), "java_crash.txt"), 20000);
        if (jc != null) sb.append("\n== Java crash ==\n").append(jc);

        // --- log: lines worth reading first (engine and errors), then the tails
        String key = keyLines(logToScan(c), 200);
        // The important lines come from the crash log when one exists, and otherwise from the log
        // just taken.
        if (key != null) sb.append("\n== Important log lines (errors and the game engine) ==\n").append(key);

        // The tails are kept at 1500 and 800 lines to limit report size; keyLines above already
        // pulled out the relevant lines from a longer tail.
        String crash = tail(new File(dir(c), "last_crash_log.txt"), 1500);
        if (crash != null) sb.append("\n== Log of the run that closed unexpectedly (last lines) ==\n").append(crash);
        String now = tail(new File(dir(c), "current_log.txt"), 800);
        if (now != null) sb.append("\n== Log now (last lines) ==\n").append(now);

        // Dated name for the public copies; report.txt keeps a fixed name.
        String name = "LM-report-" + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss",
                Locale.ROOT).format(new java.util.Date()) + ".txt";
        // report.txt is overwritten each time. The public copy and the Downloads copy use the
        // dated name, so earlier reports are kept there.
        File out = new File(dir(c), "report.txt");
        writeText(out, sb.toString());
        File pub = publicDir(c);
        if (pub != null) writeText(new File(pub, name), sb.toString());
        // Copy in the visible Downloads folder.
        lastSavedUri = saveToDownloads(c, name, sb.toString());
        lastSavedName = name;
        return out;
    }

    /** Human-readable folder shown to the user (MediaStore relative_path). */
    static String logsFolder(Context c) { return SaveBackup.folder(c) + "Logs/"; }

    /** Write a text file to the visible Downloads folder. Returns its Uri, or
     *  null on failure. */
    static Uri saveToDownloads(Context c, String name, String text) {
        // Any failure, including a missing MediaStore.Downloads on an older platform, returns null
        // instead of throwing.
        try {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
            // RELATIVE_PATH puts the file in the folder that logsFolder names, under the shared
            // Downloads collection.
            v.put(MediaStore.Downloads.RELATIVE_PATH, logsFolder(c));
            Uri uri = c.getContentResolver().insert(
                    MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
            // A null insert result means MediaStore refused the entry, and nothing is written.
            if (uri == null) return null;
            // "wt" opens for writing with truncation.
            try (java.io.OutputStream os = c.getContentResolver().openOutputStream(uri, "wt")) {
                if (os == null) return null;
                os.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return uri;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Set by writeReport and read by share's UI callback after the background thread ends.
     * Volatile so that read sees the background thread's write.
     */
    static volatile Uri lastSavedUri;
    static volatile String lastSavedName;

    /**
     * A crash log, when present, is used in preference to the current one, so the report and
     * diagnose look at the run that ended badly.
     */
    private static File logToScan(Context c) {
        File crash = new File(dir(c), "last_crash_log.txt");
        return crash.isFile() ? crash : new File(dir(c), "current_log.txt");
    }

    /** The log lines that matter: the engine's, and any error or crash
     *  signal; at most max of them, the latest kept. */
    static String keyLines(File f, int max) {
        // Only the last 4000 lines are scanned, the same amount saveLog keeps.
        String all = tail(f, 4000);
        if (all == null) return null;
        java.util.ArrayDeque<String> q = new java.util.ArrayDeque<>();
        for (String l : all.split("\n")) {
            boolean ours = l.contains("LMRecomp") || l.contains("LMDisplay")
                    || l.contains("recomp") || l.contains(" SDL") || l.contains("Aurora");
            // The pattern matches the threadtime layout of date, time, pid, tid and a priority
            // letter, so it picks error (E) and fatal (F) lines from any tag.
            boolean bad = l.matches("^\\S+ \\S+\\s+\\d+\\s+\\d+ [EF] .*")
                    || l.contains(" DEBUG ")      // native crash traces
                    || l.contains("Fatal signal")
                    || l.contains("AndroidRuntime")
                    || l.toLowerCase(Locale.ROOT).contains("vulkan");
            if (ours || bad) {
                q.add(l);
                // The queue drops its oldest entry when it grows past max. Example: with 250
                // matching lines and max 200, the first 50 are lost and the latest 200 remain.
                if (q.size() > max) q.removeFirst();
            }
        }
        // Returns null instead of an empty string, so writeReport leaves out the whole section.
        if (q.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (String l : q) sb.append(l).append('\n');
        return sb.toString();
    }

    // Short answer from the last diagnose(), shown in the saved-log dialog.
    static volatile String lastHeadline;

    /** Answer "what happened", in sentences a person can read. Pulls the crash
     *  out of the engine's own messages, the native crash trace, Java crashes,
     *  and Android's own record of how the process ended. */
    static String diagnose(Context c) {
        // Findings go into the found list with the most specific cause first, because the headline
        // falls back to the first line of the first finding.
        StringBuilder sb = new StringBuilder("== What happened ==\n");
        java.util.List<String> found = new ArrayList<>();
        String headline = null;

        File info = new File(dir(c), "last_crash_info.txt");
        String marker = readText(info, 400);
        // Only a preserved crash log counts as a crash here; a missing marker file alone does not.
        boolean crashed = hasCrashLog(c);
        if (marker != null) {
            // The info file reads "running <ms> <mode>" and then "found <ms>", so w[1] is the
            // start time and w[2] the mode. A malformed marker is skipped by the catch.
            String[] w = marker.split("\\s+");
            try {
                long start = Long.parseLong(w[1]);
                String mode = (w.length > 2 && w[2].equals("dlc")) ? "Premium Deluxe" : "Luigi's Mansion";
                sb.append("Last game run: ").append(mode).append(", started ")
                        .append(new java.text.SimpleDateFormat("MMM d HH:mm", Locale.ROOT)
                                .format(new java.util.Date(start))).append('\n');
            } catch (Throwable ignored) {}
        }

        // Android's own verdict on how the app's processes last ended.
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            // A null package means this app, pid 0 means any process, and at most 8 records are
            // returned, newest first.
            java.util.List<android.app.ApplicationExitInfo> ex =
                    am.getHistoricalProcessExitReasons(null, 0, 8);
            for (android.app.ApplicationExitInfo e : ex) {
                // Only the first record whose process name equals the package name is used;
                // records from other processes of the app are skipped.
                if (!c.getPackageName().equals(e.getProcessName())) continue;
                String why = exitReason(e);
                sb.append("Android's record of how the app last closed: ").append(why).append(" (")
                        .append(new java.text.SimpleDateFormat("MMM d HH:mm:ss", Locale.ROOT)
                                .format(new java.util.Date(e.getTimestamp())))
                        .append(", memory used ").append(e.getPss() / 1024).append(" MB");
                if (e.getDescription() != null) sb.append(", \"").append(e.getDescription()).append('"');
                sb.append(")\n");
                // Android's reason becomes the headline only when a crash log exists, so a normal
                // past exit does not headline a clean run.
                if (crashed) headline = why;
                break;
            }
        } catch (Throwable ignored) {}

        // The engine's own words and the native trace, from the best log we have.
        String log = tail(logToScan(c), 4000);
        String jc = readText(new File(dir(c), "java_crash.txt"), 2000);
        if (log != null) {
            // Each variable holds one kind of clue. Later lines overwrite earlier ones, so most
            // keep the last match; vk keeps the first, and frames keeps the first twelve.
            String fatal = null, sig = null, noHle = null, jump = null, vk = null,
                   oom = null, disc = null, lastEngine = null;
            java.util.List<String> frames = new ArrayList<>();
            for (String l : log.split("\n")) {
                if (l.contains("recomp FATAL")) fatal = l.substring(l.indexOf("recomp FATAL"));
                // If "SDK function" is absent, indexOf returns -1 and Math.max makes the substring
                // start at 0, giving the whole line.
                if (l.contains("has no HLE")) noHle = l.substring(Math.max(0, l.indexOf("SDK function")));
                if (l.contains("no function starts there")) jump = l;
                if (l.contains("Fatal signal")) sig = l.substring(l.indexOf("Fatal signal"));
                // Native trace frames look like "#00 pc ..."; the text from '#' on is kept.
                if (l.matches(".*#\\d\\d pc .*") && frames.size() < 12) frames.add(l.substring(l.indexOf('#')));
                String lo = l.toLowerCase(Locale.ROOT);
                if ((lo.contains("vk_error") || (lo.contains("vulkan") && (lo.contains("fail") || lo.contains("error"))))
                        && vk == null) vk = l;
                if (lo.contains("bad_alloc") || lo.contains("out of memory")) oom = l;
                if (lo.contains("disc") && (lo.contains("not found") || lo.contains("could not")
                        || lo.contains("failed") || lo.contains("wrong"))) disc = l;
                if (l.contains("LMRecomp")) lastEngine = l;
            }
            // The three engine causes exclude each other, in the order missing HLE, unknown jump
            // target, then generic fatal, so only the most specific one is reported.
            if (noHle != null) found.add("The game used a system function the Android version doesn't support yet. A fix is needed in the port.\n    " + noHle);
            else if (jump != null) found.add("The game jumped to a part of its code the port doesn't know about yet. A fix is needed in the port.\n    " + jump.trim());
            else if (fatal != null) found.add("The game engine stopped on an error.\n    " + fatal);
            if (oom != null) found.add("The phone ran out of memory. Close other apps, or use the Low-end preset / Safe Mode.\n    " + oom.trim());
            if (vk != null) found.add("The graphics driver reported a problem. Try Safe Mode; updating the phone can help too.\n    " + vk.trim());
            if (disc != null) found.add("There was a problem reading the game file. Open Game Files and choose it again.\n    " + disc.trim());
            // A signal is reported only when the engine printed no fatal message, because the
            // fatal line already explains the stop.
            if (sig != null && fatal == null)
                found.add(signalText(sig) + "\n    " + sig.trim());
            if (!frames.isEmpty()) {
                StringBuilder f = new StringBuilder("Where it crashed (for the developer):");
                for (String x : frames) f.append("\n    ").append(x.trim());
                found.add(f.toString());
            }
            if (lastEngine != null) found.add("Last thing the game engine logged:\n    " + lastEngine.trim());
        }
        // Quotes the second line of java_crash.txt, the exception's own line, since the first is
        // the stamp. A one-line file gives index 0 instead.
        if (jc != null) found.add("The app itself hit an error:\n    " + jc.split("\n")[Math.min(1, jc.split("\n").length - 1)].trim());

        if (found.isEmpty()) {
            // There is always at least one finding, so found.get(0) below is safe to call.
            found.add(crashed
                    ? "The game closed without leaving an error in the log. Android's record above is the best clue."
                    : "No crash was found. Everything in the last run looks normal.");
        }
        // Only the first line of a finding is used, so the quoted log text after "\n    " stays
        // out of the dialog.
        if (headline == null) headline = found.get(0).split("\n")[0];
        lastHeadline = headline;
        for (String x : found) sb.append("• ").append(x).append('\n');
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Picks the first signal name found in the line, checked in this order; any other signal gets
     * the generic text.
     */
    private static String signalText(String l) {
        if (l.contains("SIGSEGV")) return "The game crashed reading or writing memory it shouldn't (SIGSEGV).";
        if (l.contains("SIGABRT")) return "The game stopped itself after an error (SIGABRT).";
        if (l.contains("SIGBUS")) return "The game crashed on a bad memory access (SIGBUS).";
        if (l.contains("SIGILL")) return "The phone's CPU couldn't run an instruction (SIGILL).";
        return "The game crashed.";
    }

    /**
     * Maps the platform exit reason to a short phrase. For signal and self-exit the raw status
     * number is added; unknown reasons show their numeric code.
     */
    static String exitReason(android.app.ApplicationExitInfo e) {
        switch (e.getReason()) {
            case android.app.ApplicationExitInfo.REASON_SIGNALED:
                return "it was stopped by a signal (" + e.getStatus() + ")";
            case android.app.ApplicationExitInfo.REASON_LOW_MEMORY:
                return "Android closed it because the phone ran out of memory";
            case android.app.ApplicationExitInfo.REASON_CRASH:
                return "the app crashed (Java error)";
            case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "the game engine crashed";
            case android.app.ApplicationExitInfo.REASON_ANR:
                return "it froze and Android closed it (not responding)";
            case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "Android stopped it for using too much power";
            case android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "a permission changed";
            case android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "it failed to start";
            case android.app.ApplicationExitInfo.REASON_USER_REQUESTED:
                return "closed by the player (Force stop or cleared)";
            case android.app.ApplicationExitInfo.REASON_USER_STOPPED:
                return "closed by the player";
            case android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "a system service it needed stopped";
            case android.app.ApplicationExitInfo.REASON_FREEZER:
                return "Android froze it in the background";
            case android.app.ApplicationExitInfo.REASON_EXIT_SELF:
                return "the game closed itself (code " + e.getStatus() + ")";
            default:
                return "other (" + e.getReason() + ")";
        }
    }

    /** Writes the report in the background, then tells the user where it was
     *  saved and offers to share or open it. */
    static void share(Activity a, SharedPreferences prefs) {
        // The toast is shown on the calling UI thread; the slow logcat dump and file writes then
        // run on a separate thread named SaveLog.
        Lang.toast(a, "Saving log…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            writeReport(a, prefs);
            a.runOnUiThread(() -> {
                // The Activity may have closed while the report was written, and showing a dialog
                // on a finishing or destroyed Activity would fail, so nothing is shown then.
                if (a.isFinishing() || a.isDestroyed()) return;
                // lastSavedUri is read once, so the message, Share and Open all refer to the same
                // copy.
                Uri saved = lastSavedUri;
                String where = saved != null
                        ? "Saved to " + logsFolder(a) + lastSavedName
                        : "Saved in the app's files (Android/data/" + a.getPackageName() + "/files/reports/).";
                Lang.dialog(a, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle("Log saved")
                        .setMessage(where
                                + "\n\nWhat happened: " + (lastHeadline != null ? lastHeadline : "see the report")
                                + "\n\nThe top of the file explains the problem in plain words.")
                        .setPositiveButton("Done", null)
                        .setNeutralButton("Share", (d, w) -> sendTo(a, saved))
                        .setNegativeButton(saved != null ? "Open" : "Close", (d, w) -> {
                            if (saved != null) open(a, saved);
                        })
                        .show();
            });
        }, "SaveLog").start();
    }

    /**
     * With no Downloads copy, a content URI is built from the package name plus ".reports",
     * pointing at report.txt.
     */
    private static void sendTo(Activity a, Uri saved) {
        try {
            Uri uri = saved != null ? saved
                    : Uri.parse("content://" + a.getPackageName() + ".reports/report.txt");
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, "Luigi's Mansion Android report (" + android.os.Build.MODEL + ")");
            send.putExtra(Intent.EXTRA_TEXT,
                    "Luigi's Mansion Android report from a " + android.os.Build.MANUFACTURER + " "
                    + android.os.Build.MODEL + " (" + DeviceTier.socModel() + ", Android "
                    + android.os.Build.VERSION.RELEASE + "). The full report is attached.");
            // The read grant lets the receiving app open the attached URI without its own storage
            // permission.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(send, "Share log"));
        } catch (Throwable t) {
            // Any failure, including no app able to receive the share, turns into a toast naming
            // the Downloads folder.
            Lang.toast(a, "Couldn't open sharing. The log is in Download/Luigi's Mansion Android/Logs.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only called when a Downloads copy exists, because the Open button does nothing otherwise.
     */
    private static void open(Activity a, Uri saved) {
        try {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(saved, "text/plain");
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(view);
        } catch (Throwable t) {
            // A missing viewer shows up as an exception from startActivity, which is turned into
            // the toast.
            Lang.toast(a, "No text viewer found. Open it with a file manager: Download/Luigi's Mansion Android/Logs.",
                    Toast.LENGTH_LONG).show();
        }
    }

    // ---- helpers ------------------------------------------------------------
    static String stamp() {
        // A new formatter is made on each call, so this can be called from any thread.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /**
     * Overwrites the file. Errors are swallowed, so a failed write leaves the old content or an
     * empty file and no error for the caller.
     */
    static void writeText(File f, String s) {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            w.write(s);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns null for a null path, a missing file or a read error, and otherwise at most max
     * characters.
     */
    static String readText(File f, int max) {
        if (f == null || !f.isFile()) return null;
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096]; int n;
            while ((n = r.read(buf)) > 0) {
                // Appends only what still fits. Example: max 200, a first read of 150 chars takes
                // all 150, and a second read of 4096 takes 50 and stops.
                sb.append(buf, 0, Math.min(n, max - sb.length()));
                if (sb.length() >= max) break;
            }
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Keeps only the last lines lines by dropping from the front of a queue, so memory stays
     * bounded however long the file is. An empty file gives an empty string, not null.
     */
    static String tail(File f, int lines) {
        if (f == null || !f.isFile()) return null;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            java.util.ArrayDeque<String> q = new java.util.ArrayDeque<>();
            String l;
            while ((l = r.readLine()) != null) {
                q.add(l);
                if (q.size() > lines) q.removeFirst();
            }
            StringBuilder sb = new StringBuilder();
            for (String s : q) sb.append(s).append('\n');
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }
}
