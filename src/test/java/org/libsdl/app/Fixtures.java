package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test data made on the spot, and small readers of what the app shows and writes. */
final class Fixtures {
    private Fixtures() {}

    static Context app() { return RuntimeEnvironment.getApplication(); }

    static SharedPreferences prefs() { return app().getSharedPreferences("lm", 0); }

    /** The view the activity shows. */
    static View screen(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String ini() throws IOException {
        return new String(Files.readAllBytes(GameSettings.iniFile(app()).toPath()), StandardCharsets.UTF_8);
    }

    static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24); b[at + 1] = (byte) (v >>> 16); b[at + 2] = (byte) (v >>> 8); b[at + 3] = (byte) v;
    }

    /** A tiny plain disc image with the GameCube header, the given id and revision. */
    static byte[] discBytes(String id, int rev) {
        byte[] b = new byte[0x2000];
        System.arraycopy(id.getBytes(StandardCharsets.US_ASCII), 0, b, 0, 6);
        b[7] = (byte) rev;
        putInt(b, 0x1c, 0xc2339f3d);
        putInt(b, 0x424, 0x1000);   // file table offset
        putInt(b, 0x428, 0x100);    // file table size
        return b;
    }

    static File write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }

    /** The supported disc, copied into the app as Game Files' "Copy into the app" leaves it. */
    static File installedDisc() throws IOException {
        return write(new File(app().getExternalFilesDir(null), "game.iso"), discBytes("GLME01", 0));
    }
}
