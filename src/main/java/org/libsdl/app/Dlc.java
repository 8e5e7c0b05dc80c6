package org.libsdl.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Optional "Premium Deluxe" DLC: the user's USA disc is VCDIFF-patched on-device
 * and the result is kept as premium_deluxe.iso in the app's DLC folder.
 */
final class Dlc {

    static final String ENGINE      = "main_pd";
    static final String NAME        = "Premium Deluxe 2.2.1";
    static final String PD_DOL_SHA1 = "7d9e859bc88e35ec97351b9900af72e81e152af1";

    interface Progress { void update(long done, long total); }

    private Dlc() {}

    /** @return app storage dir holding the patched disc */
    static File dir(Context ctx) {
        // getExternalFilesDir returns null when shared storage is unavailable; falling back to
        // internal storage means a directory is always returned.
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        File d = new File(base, "dlc");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }
    static File iso(Context ctx) { return new File(dir(ctx), "premium_deluxe.iso"); }

    static boolean installed(Context ctx, SharedPreferences prefs) {
        // Both the flag and the file must be present, so a deleted ISO with a stale flag reads as
        // not installed.
        return prefs.getBoolean("dlc_pd", false) && iso(ctx).isFile();
    }

    /**
     * Patch + verify the disc and persist the marker.
     * Throws IOException with a user-facing message on any failure.
     *
     * <p>If the chosen file is a <b>zip</b> (e.g. the GameBanana download), the
     * first <i>.xdelta</i> inside it is streamed directly into the patcher.
     *
     * @param patch either the .xdelta or a GameBanana .zip containing one */
    static void install(Context ctx, SharedPreferences prefs, String sourceIso,
                        Uri patch, Progress progress) throws IOException {
        File source = new File(sourceIso);
        String srcErr = DiscInstaller.check(source, source.length() > 0 ? source.length() : 0x1FFFFFFFFFFFFFFFL);
        if (srcErr != null) throw new IOException("Your game file can't be used for the DLC: " + srcErr);

        // The patch is written to a separate .part file, so a failed or rejected patch never
        // touches an existing premium_deluxe.iso.
        File out = iso(ctx), work = new File(dir(ctx), "premium_deluxe.part");
        // Any partial file left from an earlier attempt is dropped before writing starts.
        work.delete();

        try (RandomAccessFile in = new RandomAccessFile(sourceIso, "r");
             InputStream din = ctx.getContentResolver().openInputStream(patch);
             // 1 MiB write buffer
             OutputStream patched = new BufferedOutputStream(new FileOutputStream(work), 1 << 20)) {
            if (din == null) throw new IOException("Can't open the patch file.");

            // ZIP wrapper detection: sniff the 4-byte magic through a pushback
            // layer and un-read it, then stream the .xdelta entry if it is a zip.
            InputStream payload;
            {
                byte[] magic = new byte[4];
                PushbackInputStream pb = new PushbackInputStream(din, 4);
                // A short stream can yield fewer than 4 bytes. Only the bytes actually read are
                // pushed back, so the patcher still sees the stream from its first byte.
                int read = pb.read(magic);
                if (read > 0) pb.unread(magic, 0, read);
                payload = pb;
                // Zip files begin with "PK". Anything else goes to the patcher unchanged.
                if (read == 4 && magic[0] == 'P' && magic[1] == 'K') {
                    ZipInputStream zin = new ZipInputStream(pb);
                    boolean found = false;
                    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                        if (e.isDirectory()) continue;
                        // The first matching entry wins, matched case-insensitively. Locale.ROOT
                        // keeps the lowercasing independent of the device language.
                        if (e.getName().toLowerCase(Locale.ROOT).endsWith(".xdelta")) { found = true; break; }
                    }
                    if (!found) throw new IOException("No .xdelta patch was found in this zip.");
                    payload = zin;   // current entry now streams as the patch
                }
            }
            // The reported total is a fixed byte count, not the source size. A null progress is
            // allowed.
            Vcdiff.apply(in, payload, patched,
                    done -> { if (progress != null) progress.update(done, 221642752L); });
        } catch (IOException e) {
            // An I/O failure never leaves a partial file behind.
            work.delete();
            throw e;
        }

        String verr = verify(work);
        if (verr != null) { work.delete(); throw new IOException(verr); }

        // Promote, then arm.
        out.delete();
        if (!work.renameTo(out)) {
            work.delete();
            throw new IOException("Couldn't save the DLC (storage full?).");
        }
        // The flag is set only once the file is in place, and commit() writes it synchronously.
        prefs.edit().putBoolean("dlc_pd", true).commit();
    }

    /** Game-ID + DOL hash check of the candidate before promoting it. null = OK. */
    static String verify(File iso) {
        try (RandomAccessFile f = new RandomAccessFile(iso, "r")) {
            byte[] magic = new byte[6]; f.readFully(magic);
            if (!new String(magic, java.nio.charset.StandardCharsets.US_ASCII).startsWith("GLME"))
                return "The patched disc is not Luigi's Mansion.";
            // DOL offset @ 0x420, length = max(text/data end) from the DOL header.
            f.seek(0x420L);
            // readInt is signed. The mask reads the offset as unsigned 32-bit, so values at or
            // above 2 GiB don't seek to a negative position.
            int dolOff = f.readInt();
            f.seek(dolOff & 0xFFFFFFFFL);
            byte[] hdr = new byte[0x100]; f.readFully(hdr);
            long span = 0;
            // The DOL header holds 18 section file offsets at 0x00 and their sizes at 0x90. The
            // DOL spans to the furthest section end: a section at 0x100 of size 0x2000 gives
            // 0x2100.
            for (int i = 0; i < 18; i++) {
                long off = be(hdr, i * 4), sz = be(hdr, 0x90 + i * 4);
                if (sz != 0) span = Math.max(span, off + sz);
            }
            // The 16 MiB cap stops a corrupt header from forcing a huge allocation or overflowing
            // the int cast.
            if (span <= 0 || span > (16L << 20)) return "The patched disc has no valid game code.";
            byte[] dol = new byte[(int) span];
            f.seek(dolOff & 0xFFFFFFFFL);
            f.readFully(dol);
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(dol)) sb.append(String.format("%02x", b));
            return PD_DOL_SHA1.equals(sb.toString()) ? null
                : "This patch is a different Premium Deluxe version. This app's DLC engine is made for " + NAME + ".";
        } catch (Exception e) {
            // Short files, bad offsets and read errors all end here as a message, never as null.
            return "Couldn't check the patched disc.";
        }
    }

    /**
     * Reads 4 bytes as an unsigned big-endian value, so 00 00 01 00 gives 256.
     */
    private static long be(byte[] b, int o) {
        return ((b[o] & 0xFFL) << 24) | ((b[o + 1] & 0xFFL) << 16)
             | ((b[o + 2] & 0xFFL) << 8) | (b[o + 3] & 0xFFL);
    }

    static void remove(Context ctx, SharedPreferences prefs) {
        // The file goes first, then the flag. Since installed() also needs the file, a crash in
        // between still reads as not installed.
        iso(ctx).delete();
        prefs.edit().putBoolean("dlc_pd", false).commit();
    }

}
