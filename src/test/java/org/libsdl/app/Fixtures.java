/*
 * Builds test data in memory and on disk, and reads back the preferences and ini file the app
 * writes. discBytes gives a 0x2000-byte disc image that tests alter with putInt, and write puts
 * bytes into a file after creating its folders. zip and patch pack bytes into a zip or a delta
 * patch. Window gathers one patch window from add, run and copy steps, and bytes then lays it out.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Adler32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test data made on the spot, and small readers of what the app shows and writes. */
final class Fixtures {
    private Fixtures() {}

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Every test reads and writes settings through this one preferences file, named "lm".
     */
    static SharedPreferences prefs() { return app().getSharedPreferences("lm", 0); }

    /** The view the activity shows. */
    static View screen(Activity a) {
        // The first child of the content frame is the view the activity set.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String ini() throws IOException {
        return new String(Files.readAllBytes(GameSettings.iniFile(app()).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes v big-endian over four bytes, so 0x1000 becomes 00 00 10 00.
     */
    static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24); b[at + 1] = (byte) (v >>> 16); b[at + 2] = (byte) (v >>> 8); b[at + 3] = (byte) v;
    }

    /** A tiny plain disc image with the GameCube header, the given id and revision. */
    static byte[] discBytes(String id, int rev) {
        byte[] b = new byte[0x2000];
        // Exactly six bytes of the id are copied, so a shorter id throws.
        System.arraycopy(id.getBytes(StandardCharsets.US_ASCII), 0, b, 0, 6);
        // Byte 6 stays zero.
        b[7] = (byte) rev;
        putInt(b, 0x1c, 0xc2339f3d);
        putInt(b, 0x424, 0x1000);   // file table offset
        putInt(b, 0x428, 0x100);    // file table size
        return b;
    }

    static File write(File f, byte[] data) throws IOException {
        // Creates any missing parent folders before the file is opened.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }

    /** The supported disc, copied into the app as Game Files' "Copy into the app" leaves it. */
    static File installedDisc() throws IOException {
        return write(new File(app().getExternalFilesDir(null), "game.iso"), discBytes("GLME01", 0));
    }

    /** A zip of name, content pairs. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            // Entries come in pairs of a name and its bytes, so an odd count fails when the last
            // name has no bytes after it.
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                z.write((byte[]) entries[i + 1]);
                z.closeEntry();
            }
        }
        return b.toByteArray();
    }

    /** One VCDIFF window written by hand with the default code table. */
    static final class Window {
        /**
         * The three sections of a window are filled in instruction order and written out in this
         * order by bytes.
         */
        private final ByteArrayOutputStream data = new ByteArrayOutputStream(),
                inst = new ByteArrayOutputStream(), addr = new ByteArrayOutputStream();

        /**
         * Writes v as big-endian base-128 digits with the top bit set on every byte but the last.
         * For example, 300 needs n = 2 and gives 0x82 0x2C, and 0 gives a single 0.
         */
        static void varint(ByteArrayOutputStream out, long v) {
            int n = 1;
            while ((v >>> (7 * n)) != 0) n++;
            for (int i = n - 1; i >= 0; i--) out.write((int) ((v >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
        }

        /**
         * Each instruction byte is followed by its size. add and run put their bytes in the data
         * section, and copy puts its address in the address section.
         */
        Window add(byte[] b) { inst.write(1); varint(inst, b.length); data.write(b, 0, b.length); return this; }
        Window run(int b, int n) { inst.write(0); varint(inst, n); data.write(b); return this; }
        /** COPY in mode 0 (an absolute address) or mode 1 (back from here). */
        Window copy(int mode, int address, int n) { inst.write(19 + 16 * mode); varint(inst, n); varint(addr, address); return this; }

        /** The window over source[0, sourceLength); with a checksum of the given target when not null. */
        byte[] bytes(int sourceLength, int targetLength, byte[] checked) {
            ByteArrayOutputStream w = new ByteArrayOutputStream();
            // The value 1 marks a source segment and 4 marks an appended checksum.
            w.write((sourceLength > 0 ? 1 : 0) | (checked != null ? 4 : 0));
            // The source segment always starts at position 0.
            if (sourceLength > 0) { varint(w, sourceLength); varint(w, 0); }
            varint(w, 0);
            varint(w, targetLength);
            w.write(0);
            varint(w, data.size()); varint(w, inst.size()); varint(w, addr.size());
            // The checksum is the Adler-32 of the given bytes, written big-endian.
            if (checked != null) {
                Adler32 a = new Adler32();
                a.update(checked);
                byte[] c = new byte[4];
                putInt(c, 0, (int) a.getValue());
                w.write(c, 0, 4);
            }
            w.write(data.toByteArray(), 0, data.size());
            w.write(inst.toByteArray(), 0, inst.size());
            w.write(addr.toByteArray(), 0, addr.size());
            return w.toByteArray();
        }
    }

    static byte[] patch(byte[]... windows) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // A five-byte file header comes first, then the windows one after another.
        p.write(0xD6); p.write(0xC3); p.write(0xC4); p.write(0); p.write(0);
        for (byte[] w : windows) p.write(w, 0, w.length);
        return p.toByteArray();
    }

    /** A patch that builds a disc with game code from the supported disc, but not the DLC's. */
    static byte[] otherDlcPatch() {
        byte[] dolOffset = new byte[4], dolHeader = new byte[0x100];
        putInt(dolOffset, 0, 0x1000);
        putInt(dolHeader, 0, 0x100);
        putInt(dolHeader, 0x90, 0x100);
        // The target is rebuilt from source pieces around two added blocks: 0x420 copied bytes, 4
        // added, 0xBDC copied up to 0x1000, 0x100 added, then 0xF00 copied, 0x2000 bytes in all.
        // The added word at 0x420 holds 0x1000, where the added block starts.
        return patch(new Window().copy(0, 0, 0x420).add(dolOffset).copy(0, 0x424, 0x1000 - 0x424)
                .add(dolHeader).copy(0, 0x1100, 0x2000 - 0x1100).bytes(0x2000, 0x2000, null));
    }
}
