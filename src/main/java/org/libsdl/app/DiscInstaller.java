/*
 * Checks a GameCube image (plain ISO or RVZ) for the one supported game id and revision and copies
 * it into app storage. gameId and isRvz read the header, check applies size, magic-number,
 * file-table, region and revision rules and returns a user message, and install streams the source
 * into a temp file. install rejects a wrong id as soon as enough bytes arrive, runs check on the
 * finished copy, then atomically replaces the target and deletes other images in the folder.
 */
package org.libsdl.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/** Validates and installs the single supported GameCube image. */
final class DiscInstaller {
    /**
     * The only id that check and install accept.
     */
    static final String SUPPORTED_ID = "GLME01";

    /**
     * Called with bytes copied so far and the expected total, which may be zero or negative when
     * the size is unknown.
     */
    interface Progress { void update(long done, long total); }

    /**
     * In an RVZ file the id is read at offset 88 instead of 0; anything other than six printable
     * ASCII bytes gives null.
     */
    static String gameId(File f) {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] b = new byte[6];
            if (isRvz(in)) in.seek(88);
            else in.seek(0);
            in.readFully(b);
            // Bytes are signed, so non-ASCII bytes are negative and are rejected by the first
            // test.
            for (byte x : b) if (x < 0x20 || x > 0x7e) return null;
            return new String(b, "US-ASCII");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Moves the file pointer to 4, so callers seek again before reading anything else; readInt is
     * big-endian.
     */
    static boolean isRvz(RandomAccessFile in) throws IOException {
        in.seek(0);
        return in.readInt() == 0x52565a01; // RVZ\x01
    }

    /** Friendly region description for a GameCube disc id. */
    static String regionName(String id) {
        // The fourth character of the id is the region letter, for example 'E' in GLME01.
        if (id == null || id.length() < 4) return "unknown";
        switch (id.charAt(3)) {
            case 'E': return "USA";
            case 'P': return "Europe";
            case 'J': return "Japan";
            case 'K': return "Korea";
            default:  return "other region";
        }
    }

    static String regionMessage(String id) {
        if ("GLMP01".equals(id)) {
            return "This is the European version (GLMP01). "
                    + "This build of the game runs the USA version (GLME01) only for now.";
        }
        return "This is the " + regionName(id) + " version (" + id + "). "
                + "Only the USA version (GLME01) is supported.";
    }

    /** Returns null when the disc can be installed, otherwise a user message. */
    static String check(File f, long length) {
        try (RandomAccessFile input = new RandomAccessFile(f, "r")) {
            // 0x440 bytes (1088) covers every fixed offset read below.
            if (length < 0x440) return "The file is too small to be a GameCube disc.";
            boolean rvz = isRvz(input);
            String id = gameId(f);
            if (id == null || !id.startsWith("GLM")) return "This file is not a Luigi's Mansion GameCube disc.";
            // All header fields are read relative to this base, 88 for RVZ and 0 for ISO.
            int hdr = rvz ? 88 : 0;
            input.seek(hdr + 0x1c);
            if (input.readInt() != 0xc2339f3d) return "Invalid GameCube disc header.";
            // Only plain ISOs are checked, because the offsets here are raw file positions, which
            // match the disc layout only in an uncompressed image.
            if (!rvz) {
                input.seek(0x424);
                // Read as unsigned so a large value cannot turn negative and pass the bounds test;
                // for example, offset 0x1000 plus size 0x2000 beyond a 0x2800-byte file is
                // reported as truncated.
                long fstOffset = Integer.toUnsignedLong(input.readInt());
                long fstSize = Integer.toUnsignedLong(input.readInt());
                if (fstOffset < 0x440 || fstSize < 12 || fstOffset + fstSize > length) {
                    return "The ISO is truncated or has an invalid file table. Make a new copy of your disc.";
                }
            }
            // The region is checked only after the header is confirmed valid, so a damaged file
            // gets the header message first.
            if (!SUPPORTED_ID.equals(id)) {
                return regionMessage(id);
            }
            // The revision byte sits right after the six-byte id and one more byte.
            input.seek(hdr + 7);
            int rev = input.readUnsignedByte();
            if (rev != 0) {
                return "This disc is revision " + rev + ". Only revision 0 of the USA version is supported.";
            }
            return null;
        } catch (Exception e) {
            return "Could not read the disc file.";
        }
    }

    static File install(InputStream source, File dir, String suppliedName, long total, Progress progress)
            throws IOException {
        // Keeps only the last path segment, with backslashes treated as separators, so
        // "a\\b/c.iso" becomes "c.iso".
        String name = new File(suppliedName.replace('\\', '/')).getName();
        String lower = name.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".iso") && !lower.endsWith(".rvz")) throw new IOException("Choose an .iso or .rvz disc image.");
        if (source == null) throw new IOException("Cannot open the selected file.");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("App storage is unavailable.");
        // Keeps 64 MiB free; an unknown total skips the space check.
        if (total > 0 && total > dir.getUsableSpace() - 64L * 1024 * 1024) {
            throw new IOException("Not enough free space to install this disc.");
        }
        // Created in the target folder so the final ATOMIC_MOVE stays within one filesystem.
        File tmp = File.createTempFile("install-", ".part", dir);
        File target = new File(dir, name);
        long done = 0;
        long last = 0;
        boolean early = false;
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[1024 * 1024];
                int n;
                while ((n = source.read(buffer)) != -1) {
                    if (n == 0) continue;
                    out.write(buffer, 0, n);
                    done += n;
                    // Done once 96 bytes are written, which covers the RVZ id at 88 to 93;
                    // FileOutputStream is unbuffered, so gameId sees those bytes in the temp file.
                    if (!early && done >= 96) {
                        early = true;
                        String id = gameId(tmp);
                        if (id == null || !id.startsWith("GLM")) {
                            throw new IOException("This file is not a Luigi's Mansion GameCube disc.");
                        }
                        if (!SUPPORTED_ID.equals(id)) {
                            throw new IOException(regionMessage(id));
                        }
                    }
                    long now = System.nanoTime();
                    // Reports progress at most every 150 ms.
                    if (now - last > 150_000_000L) { progress.update(done, total); last = now; }
                }
                // Flushes the data to storage before the move makes it the installed image.
                out.getFD().sync();
            }
            // Reads as done < 32 || (total > 0 && done != total). With an unknown total (zero or
            // negative), only the 32-byte minimum applies.
            if (done < 32 || total > 0 && done != total) throw new IOException("Incomplete disc image. The previous installation was kept.");
            // Full validation runs on the finished copy, using its actual length.
            String problem = check(tmp, done);
            if (problem != null) throw new IOException(problem);
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            File[] files = dir.listFiles();
            // Deletes every other .iso or .rvz file, so one image remains.
            if (files != null) for (File old : files) {
                String oldName = old.getName().toLowerCase(Locale.ROOT);
                if (!old.equals(target) && old.isFile() && (oldName.endsWith(".iso") || oldName.endsWith(".rvz"))) old.delete();
            }
            // Final report marks the copy complete, even when total was unknown.
            progress.update(done, done);
            return target;
        } finally {
            // Removes the partial copy after any failure; after a successful move the temp file no
            // longer exists.
            if (tmp.exists()) tmp.delete();
        }
    }
}
