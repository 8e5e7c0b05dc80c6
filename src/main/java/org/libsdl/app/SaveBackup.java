package org.libsdl.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Mirrors the game's own guest saves into a zip in the shared Download folder
 * (LM-saves.zip), so they survive outside app storage. Once the file exists,
 * every change is copied over silently to the same file. Restore unzips back
 * into the engine's save dirs.
 */
final class SaveBackup {
    private SaveBackup() {}

    /** The shared folder the app files live in (a .dev build keeps its own). */
    static String folder(Context c) {
        return c.getPackageName().endsWith(".dev") ? "Download/Luigi's Mansion Android (Dev)/"
                                                   : "Download/Luigi's Mansion Android/";
    }

    /** The engine's guest-save folders, one per region. */
    static File[] saveDirs(Context c) {
        File e = GameSettings.engineDir(c);
        return new File[]{new File(e, "USA"), new File(e, "EUR"), new File(e, "PAL")};
    }

    /**
     * Latest modification time of any file across the region save dirs and the DLC USA dir. It is
     * 0 when none of them hold a file, and that value doubles as the change stamp.
     */
    static long newestSave(Context c) {
        long t = 0;
        for (File d : saveDirs(c)) t = Math.max(t, newest(d));
        // DLC progression lives beside the base saves and must back up too
        t = Math.max(t, newest(new File(GameSettings.dlcEngineDir(c), "USA")));
        return t;
    }

    /**
     * Only files contribute their times, so an empty or missing folder yields 0. Subfolders are
     * searched to any depth.
     */
    private static long newest(File f) {
        if (!f.exists()) return 0;
        if (f.isFile()) return f.lastModified();
        long t = 0;
        File[] fs = f.listFiles();
        if (fs != null) for (File x : fs) t = Math.max(t, newest(x));
        return t;
    }

    /** True if the game has any save files worth backing up. */
    static boolean hasSaves(Context c) { return newestSave(c) > 0; }

    /**
     * If saves changed since the last backup, rewrite the zip silently.
     * Returns true if a backup was written. Any failure forgets the remembered
     * backup uri — never crashes a save.
     */
    static synchronized boolean backupIfChanged(Context c, SharedPreferences p) {
        long t = newestSave(c);
        // Compares against the stamp of the last successful write, so an unchanged game writes
        // nothing and a game with no saves never creates the zip.
        if (t == 0 || t <= p.getLong("save_backup_time", 0)) return false;
        try {
            Uri uri = target(c, p);
            if (uri == null) return false;
            // Mode "wt" truncates, so a smaller zip leaves no trailing bytes of the previous,
            // larger one.
            try (OutputStream os = c.getContentResolver().openOutputStream(uri, "wt")) {
                if (os == null) return false;
                writeZip(c, os);
            }
            // Stamp and uri are stored only after the zip stream has closed without error, so a
            // failed write is retried on the next call.
            p.edit().putLong("save_backup_time", t)
             .putString("save_backup_uri", uri.toString()).apply();
            return true;
        } catch (Throwable ex) {
            // With the uri forgotten, the next backup inserts a fresh Download row instead of
            // retrying one that no longer opens.
            p.edit().remove("save_backup_uri").apply();
            return false;
        }
    }

    /**
     * The zip's Download row — created on first backup, then reused: every
     * later backup rewrites the same file by its remembered content URI.
     */
    private static Uri target(Context c, SharedPreferences p) {
        String remembered = p.getString("save_backup_uri", null);
        // Reused without checking that the row still exists; a failure to open it is handled by
        // the caller clearing the key.
        if (remembered != null) return Uri.parse(remembered);
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "LM-saves.zip");
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, folder(c));
        // MediaStore.Downloads needs Android 10 or later. A null result makes the caller skip the
        // backup.
        return c.getContentResolver().insert(
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
    }

    /** Zip every save directory, prefixed by its region name. */
    private static void writeZip(Context c, OutputStream os) throws IOException {
        File root = GameSettings.engineDir(c);
        try (ZipOutputStream z = new ZipOutputStream(os)) {
            // a marker so a restore can't mistake some other zip for saves
            z.putNextEntry(new ZipEntry("LM-SAVE-BACKUP.txt"));
            z.write(("Luigi's Mansion Android save backup\nMade: "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm",
                            Locale.ROOT).format(new Date())
                    + "\nRestore it with Options > Help > Restore Saves.\n")
                    .getBytes("UTF-8"));
            z.closeEntry();
            // Entries are named relative to the engine dir, so each keeps its region folder, e.g.
            // "EUR/…".
            for (File d : saveDirs(c)) add(z, root, d, "");
            // DLC progression zips separately so restore can tell them apart
            File dlc = GameSettings.dlcEngineDir(c);
            // Relative to the DLC dir, then prefixed, giving "DLC/USA/…". Restore strips the
            // "DLC/" again.
            add(z, dlc, new File(dlc, "USA"), "DLC/");
        }
    }

    private static void add(ZipOutputStream z, File root, File f, String prefix)
            throws IOException {
        if (!f.exists()) return;
        if (f.isDirectory()) {
            File[] fs = f.listFiles();
            if (fs != null) for (File x : fs) add(z, root, x, prefix);
            return;
        }
        // A file at engineDir/USA/slot.sav becomes "USA/slot.sav". With the DLC prefix it becomes
        // "DLC/USA/slot.sav".
        String rel = prefix + root.toURI().relativize(f.toURI()).getPath();
        z.putNextEntry(new ZipEntry(rel));
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) z.write(b, 0, n);
        }
        z.closeEntry();
    }

    /**
     * Unpack a save zip back into the engine save dirs. Existing files of the
     * same name are overwritten and other saves are left alone, but the current
     * folders are first copied to saves_before_restore/ in app storage.
     * Returns the number of files written.
     */
    static int restore(Context c, Uri zip) throws IOException {
        File root = GameSettings.engineDir(c);
        // The trailing separator stops a sibling folder whose name merely begins the same from
        // passing the prefix check.
        String rootPath = root.getCanonicalPath() + File.separator;
        File saved = new File(c.getFilesDir(), "saves_before_restore");
        // Only the most recent pre-restore snapshot is kept; the previous one is removed first.
        GameSettings.deleteTree(saved);
        for (File d : saveDirs(c)) {
            if (d.exists()) copy(d, new File(saved, d.getName()));
        }
        // DLC progression is restored too, so it is kept aside as well, under DLC/USA.
        File dlcSaves = new File(GameSettings.dlcEngineDir(c), "USA");
        if (dlcSaves.exists()) copy(dlcSaves, new File(saved, "DLC/USA"));
        int n = 0;
        boolean ours = false;
        ContentResolver cr = c.getContentResolver();
        try (InputStream in = cr.openInputStream(zip);
             ZipInputStream z = new ZipInputStream(in)) {
            ZipEntry ze;
            while ((ze = z.getNextEntry()) != null) {
                // Normalises backslashes so zips made on Windows still match the region prefixes.
                String name = ze.getName().replace('\\', '/');
                // The marker only identifies the zip and is never written to disk.
                if (name.equals("LM-SAVE-BACKUP.txt")) { ours = true; continue; }
                // DLC progression unzips next to the base dirs, never into them
                File base = root;
                String baseRoot = rootPath;
                // "DLC/USA/x" is restored as USA/x under the DLC engine dir.
                if (name.startsWith("DLC/")) {
                    name = name.substring(4);
                    base = GameSettings.dlcEngineDir(c);
                    base.mkdirs();
                    baseRoot = base.getCanonicalPath() + File.separator;
                }
                // only our region folders, never a path that escapes the root
                if (ze.isDirectory()
                        || !(name.startsWith("USA/") || name.startsWith("EUR/")
                                || name.startsWith("PAL/"))) continue;
                File out = new File(base, name);
                // Canonical paths reject entries like "USA/../../x" that would land outside the
                // base dir.
                if (!out.getCanonicalPath().startsWith(baseRoot)) continue;
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    byte[] b = new byte[65536];
                    int k;
                    while ((k = z.read(b)) > 0) os.write(b, 0, k);
                }
                n++;
            }
        }
        // A zip without the marker is still accepted if it restored at least one region file. A
        // marker-only zip returns 0 without error.
        if (!ours && n == 0)
            throw new IOException("This zip is not a Luigi's Mansion save backup.");
        return n;
    }

    /**
     * Recursive copy; files already present at the destination are overwritten.
     */
    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] fs = from.listFiles();
            if (fs != null) for (File f : fs) copy(f, new File(to, f.getName()));
            return;
        }
        try (InputStream in = new FileInputStream(from);
             OutputStream os = new FileOutputStream(to)) {
            byte[] b = new byte[65536];
            int k;
            while ((k = in.read(b)) > 0) os.write(b, 0, k);
        }
    }
}
