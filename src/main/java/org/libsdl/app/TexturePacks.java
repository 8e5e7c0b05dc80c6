package org.libsdl.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Texture packs: sets of replacement textures installed from a user-chosen .zip
 * into app storage. The selected pack (tp_on / tp_pack in preferences) is handed
 * to the native lmmods library; with no pack selected nothing applies.
 */
final class TexturePacks {
    /**
     * Resample cap choices, 0..3: 1024 (balanced), 512 (coolest), 2048 (sharp),
     * or Full (0, no cap).
     */
    static final int[] SIZES = {1024, 512, 2048, 0};
    static final String[] SIZE_NAMES = {
            "1024 (balanced)", "512 (coolest)", "2048 (sharp)", "Full (hottest)"};

    private static boolean nativeLoaded;
    private static boolean nativeOk;
    /** Whether a pack is actually live in the engine. */
    private static boolean applied;

    /** Load the native library once; false if it is somehow missing. */
    static synchronized boolean loadNative() {
        // The flag is set before trying, so a failed load is not retried and the result stays
        // cached.
        if (!nativeLoaded) {
            nativeLoaded = true;
            try {
                System.loadLibrary("lmmods");
                nativeOk = true;
            } catch (Throwable t) { nativeOk = false; }
        }
        return nativeOk;
    }

    /** <files>/texturepacks/ — each child directory is one installed pack. */
    static File root(Context c) {
        // getExternalFilesDir returns null when shared storage is unavailable; internal storage is
        // used instead.
        File base = c.getExternalFilesDir(null);
        if (base == null) base = c.getFilesDir();
        File r = new File(base, "texturepacks");
        r.mkdirs();
        return r;
    }

    /** Installed pack names, alphabetical (hidden install leftovers excluded). */
    static List<String> list(Context c) {
        List<String> out = new ArrayList<>();
        File[] fs = root(c).listFiles();
        if (fs != null) {
            Arrays.sort(fs);
            for (File f : fs) {
                // The dot check hides the ".install-*" staging folders that install creates.
                if (f.isDirectory() && !f.getName().startsWith(".")) out.add(f.getName());
            }
        }
        return out;
    }

    /** The pack directory to activate, or null when none is selected. */
    static File activeDir(Context c, SharedPreferences p) {
        if (!p.getBoolean("tp_on", false)) return null; // with none activated, nothing applies
        String name = p.getString("tp_pack", "");
        if (name == null || name.isEmpty()) return null;
        File d = new File(root(c), name);
        return d.isDirectory() ? d : null;
    }

    /** Push the current selection into the engine. Safe to call every section open. */
    static void apply(Context c, SharedPreferences p) {
        File d = activeDir(c, p);
        boolean want = d != null;
        // applied records whether the last native call set a pack, so the library is loaded only
        // when there is something to set or clear.
        if (!want && !applied) return; // nothing selected and nothing live to clear
        if (!loadNative()) return;
        // applied changes only after the native call returns; an empty path clears the pack.
        try { nativeApply(d == null ? "" : d.getAbsolutePath()); applied = want; }
        catch (Throwable t) { /* keep whatever is live */ }
    }

    /**
     * A safe folder name for a pack: everything outside letters, digits, space and
     * a few punctuation marks collapses to _, so a crafted archive name can't
     * escape texturepacks/ or hide a leading dot.
     */
    static String safeName(String zipName) {
        String n = zipName == null ? "pack" : zipName;
        // "MyPack.ZIP" becomes "MyPack".
        if (n.toLowerCase(Locale.ROOT).endsWith(".zip")) n = n.substring(0, n.length() - 4);
        // Example: "../evil.zip" becomes ".._evil" here, then "_.._evil" below, so no path
        // separator survives.
        n = n.replaceAll("[^A-Za-z0-9 _.\\-]", "_").trim();
        if (n.startsWith(".")) n = "_" + n;
        if (n.length() > 60) n = n.substring(0, 60);
        return n.isEmpty() ? "pack" : n;
    }

    static int install(Context c, InputStream source, String zipName,
                       Progress progress) throws IOException {
        return install(root(c), source, zipName, progress);
    }

    /** Progress callback: files written so far (runs on the installing thread). */
    interface Progress { void update(int files); }

    /**
     * Install a pack from a zip stream into root/<safeName>, replacing any pack of
     * the same name. Only .png/.dds files are kept — anything else never reaches
     * storage, and no entry can escape root/. Writes into a staging folder first
     * so a failed install leaves no partial pack behind. Returns how many of the
     * installed files are base textures (tex1_ prefixed). Throws on a zip that
     * holds no textures at all.
     */
    static int install(File root, InputStream source, String zipName,
                       Progress progress) throws IOException {
        if (source == null) throw new IOException("Cannot open the selected file.");
        String name = safeName(zipName);
        // nanoTime keeps separate staging folders apart, and the leading dot hides them from
        // list().
        File tmp = new File(root, ".install-" + System.nanoTime());
        if (!tmp.mkdirs()) throw new IOException("App storage is unavailable.");
        String tmpPath = tmp.getCanonicalPath() + File.separator;
        int files = 0, textures = 0;
        try (ZipInputStream zin = new ZipInputStream(
                new BufferedInputStream(source, 65536))) {
            byte[] buf = new byte[65536];
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String path = e.getName().replace('\\', '/');
                File leaf = new File(path);
                String lower = leaf.getName().toLowerCase(Locale.ROOT);
                // zips made on macOS: drop its folder and ._ twins
                if (path.contains("__MACOSX") || leaf.getName().startsWith("._")) continue;
                if (!(lower.endsWith(".png") || lower.endsWith(".dds"))) continue;
                File out = new File(tmp, path);
                // Entries whose canonical path leaves the staging folder are skipped silently.
                if (!out.getCanonicalPath().startsWith(tmpPath)) continue;
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("App storage is unavailable.");
                try (FileOutputStream fo = new FileOutputStream(out)) {
                    int k;
                    while ((k = zin.read(buf)) > 0) fo.write(buf, 0, k);
                }
                files++;
                // Only tex1_ files count toward the result, but other .png/.dds files are still
                // installed.
                if (lower.startsWith("tex1_")) textures++;
                // Progress is reported every 16 files to limit callback traffic.
                if (progress != null && (files & 15) == 0) progress.update(files);
            }
            // Thrown before any existing pack of the same name is touched; the finally block
            // removes the staging folder.
            if (textures == 0)
                throw new IOException("No texture files named like tex1_…_.png or .dds "
                        + "were found in this zip.");
            File dest = new File(root, name);
            if (dest.exists()) deleteTree(dest);
            if (!tmp.renameTo(dest))
                throw new IOException("Could not save the texture pack.");
            if (progress != null) progress.update(files);
        } finally {
            // After a successful rename the staging folder no longer exists, so this cleans up
            // only after failures.
            if (tmp.exists()) deleteTree(tmp);
        }
        return textures;
    }

    /** Remove an installed pack. */
    static void remove(Context c, String name) {
        if (name == null || name.isEmpty()) return;
        File d = new File(root(c), name);
        if (d.isDirectory()) deleteTree(d);
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** Hands the pack directory to the engine ("" clears it). */
    static native int nativeApply(String dir);

    /** The cap saved preferences select, tier-defaulted, in px (0 = full res). */
    static int maxSize(Context c, SharedPreferences p) {
        // High-end devices default to a 1024 px cap; all others default to 512.
        int def = DeviceTier.tier(c) == DeviceTier.HIGH ? 1024 : 512;
        return p.getInt("tp_max", def);
    }

    /** Per-pack stamp: <pack>/.lm_optimized records the cap it was optimized at. */
    private static File marker(File dir) {
        return new File(dir, ".lm_optimized");
    }

    /** The cap this pack was optimized at, or -1 if it was never optimized. */
    static int optimizedSize(File dir) {
        try {
            // A missing, unreadable or non-numeric stamp counts as never optimized.
            String s = Diagnostics.readText(marker(dir), 32);
            return s != null ? Integer.parseInt(s.trim()) : -1;
        } catch (Throwable t) { return -1; }
    }

    /**
     * Whether the active pack was never optimized, or was optimized at Full or at
     * a larger cap than the one now selected.
     */
    static boolean needsOptimize(Context c, SharedPreferences p) {
        File d = activeDir(c, p);
        if (d == null) return false;
        int done = optimizedSize(d), want = maxSize(c, p);
        if (done < 0) return true;                 // never optimized
        if (want == 0) return false;               // full res: nothing more to shrink
        // Example: built at 1024 with 512 now selected gives true; built at 512 with 1024 selected
        // gives false.
        return done == 0 || want < done;           // built at Full or at a bigger cap
    }

    /** True for a stacked half-scale level (tex1_*_mip<N>.png). */
    private static boolean isMip(String lowerLeaf) {
        // Matches e.g. "tex1_a_mip3.png", so mips written by a previous run are not reprocessed as
        // base textures.
        return lowerLeaf.matches(".*_mip\\d+\\.png$");
    }

    private static void collect(File d, List<File> out) {
        File[] fs = d.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (f.isDirectory()) collect(f, out);
            else {
                String l = f.getName().toLowerCase(Locale.ROOT);
                if (l.startsWith("tex1_") && l.endsWith(".png") && !isMip(l)) out.add(f);
            }
        }
    }

    /**
     * For every base tex1_* PNG in the pack: decode it subsampled down toward the
     * cap, overwrite the source with the smaller image when it was subsampled, and
     * write a <name>_mip<N>.png chain beside it. Failures on single files are
     * skipped. Blocking work — progress is files done (callback runs on this
     * thread). Returns how many files were processed.
     */
    static int optimize(File dir, int maxSize, Progress progress) {
        List<File> files = new ArrayList<>();
        collect(dir, files);
        int done = 0;
        for (File f : files) {
            // A failure on one file is swallowed, but the file still counts as done.
            try { optimizeOne(f, maxSize); } catch (Throwable t) {}
            done++;
            if (progress != null && (done & 7) == 0) progress.update(done);
        }
        // The stamp is written even when some files failed.
        Diagnostics.writeText(marker(dir), String.valueOf(maxSize));
        if (progress != null) progress.update(done);
        return done;
    }

    private static void optimizeOne(File f, int maxSize) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        int w = o.outWidth, h = o.outHeight;
        if (w <= 0 || h <= 0) return;
        // Halve while the larger side is over the cap and both sides stay even
        // (Full res decodes untouched).
        int sample = 1;
        // Example: 3000×2000 at cap 1024 goes to sample 2 (1500×1000), then 4 (750×500). An odd
        // side stops the halving, so the result can stay over the cap.
        if (maxSize > 0)
            while (Math.max(w / sample, h / sample) > maxSize && (w / sample) % 2 == 0
                    && (h / sample) % 2 == 0) sample *= 2;
        String stem = f.getName().substring(0, f.getName().length() - 4);
        File parent = f.getParentFile();
        // Nothing to shrink and the mip chain already exists: done.
        if (sample == 1 && new File(parent, stem + "_mip1.png").isFile()) return;
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inPreferredConfig = Bitmap.Config.ARGB_8888;
        d.inSampleSize = sample;
        Bitmap base = BitmapFactory.decodeFile(f.getPath(), d);
        if (base == null) return;
        try {
            int bw = w / sample, bh = h / sample;
            // The decoder may treat inSampleSize only as a hint, so the exact size is enforced
            // here.
            if (base.getWidth() != bw || base.getHeight() != bh) {
                // the decoder didn't land on the target size: scale to it exactly
                Bitmap s = Bitmap.createScaledBitmap(base, bw, bh, true);
                // createScaledBitmap can return the same instance when no scaling is needed, which
                // must not be recycled here.
                if (s != base) { base.recycle(); base = s; }
            }
            // The source file is rewritten only when it was actually shrunk.
            if (sample > 1) writePng(base, f); // replace the source with the capped base
            // The stacked chain: half, quarter, … down to 1x1 of the capped base,
            // each from the level above.
            Bitmap prev = base;
            int level = 1;
            while (true) {
                // Example: 512×256 gives 256×128, 128×64, … then 1×1 at level 9; each side stops
                // shrinking at 1.
                int mw = Math.max(1, bw >> level), mh = Math.max(1, bh >> level);
                Bitmap m = Bitmap.createScaledBitmap(prev, mw, mh, true);
                writePng(m, new File(parent, stem + "_mip" + level + ".png"));
                // Each level is freed once the next is derived from it; base is left for the
                // finally block.
                if (prev != base) prev.recycle();
                prev = m;
                if (mw == 1 && mh == 1) break;
                ++level;
            }
            if (prev != base) prev.recycle();
        } finally { base.recycle(); }
    }

    private static void writePng(Bitmap b, File out) throws IOException {
        // Writing to .tmp and renaming means an interrupted compress never leaves a truncated PNG
        // under the real name.
        File tmp = new File(out.getPath() + ".tmp");
        try (FileOutputStream fo = new FileOutputStream(tmp)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        if (!tmp.renameTo(out)) {
            // If the rename fails, the existing target is deleted and the rename retried once.
            if (out.exists() && out.delete() && tmp.renameTo(out)) return;
            tmp.delete();
            throw new IOException("could not write " + out.getName());
        }
    }
}
