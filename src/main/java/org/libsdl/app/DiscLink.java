package org.libsdl.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Keeps a persistable link to a game file the user chose, wherever it is
 * stored. The document's file descriptor is exposed as /proc/self/fd/N so it
 * can be read by path. Nothing is copied.
 */
final class DiscLink {
    static final String KEY_URI = "disc_uri";
    static final String KEY_NAME = "disc_name";

    private DiscLink() {}

    static boolean has(SharedPreferences p) {
        return p.getString(KEY_URI, null) != null;
    }

    static String name(SharedPreferences p) {
        return p.getString(KEY_NAME, "game file");
    }

    static void link(Context c, SharedPreferences p, Uri uri, String name) {
        c.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The same file chosen again keeps the permission just taken.
        if (!uri.toString().equals(p.getString(KEY_URI, null))) unlink(c, p);
        // commit writes synchronously, so the link is stored before this returns.
        p.edit().putString(KEY_URI, uri.toString()).putString(KEY_NAME, name).commit();
    }

    static void unlink(Context c, SharedPreferences p) {
        String s = p.getString(KEY_URI, null);
        if (s != null) {
            try {
                c.getContentResolver().releasePersistableUriPermission(
                        Uri.parse(s), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Throwable ignored) {
            }
        }
        // Both keys are removed even if releasing the permission failed.
        p.edit().remove(KEY_URI).remove(KEY_NAME).commit();
    }

    /** Caller closes it. Null when nothing is linked or the access is gone. */
    static ParcelFileDescriptor open(Context c, SharedPreferences p) {
        String s = p.getString(KEY_URI, null);
        if (s == null) return null;
        try {
            return c.getContentResolver().openFileDescriptor(Uri.parse(s), "r");
        } catch (Throwable t) {
            return null;
        }
    }

    /** The path the process can use; valid while the descriptor stays open. */
    static String path(ParcelFileDescriptor pfd) {
        // Only usable while pfd stays open. check reads it inside the try that owns the
        // descriptor.
        return "/proc/self/fd/" + pfd.getFd();
    }

    /** Null when the linked file is usable, otherwise a message for the user. */
    static String check(Context c, SharedPreferences p) {
        // try-with-resources accepts a null resource, so the null case is handled inside.
        try (ParcelFileDescriptor pfd = open(c, p)) {
            if (pfd == null) {
                return "The game file \"" + name(p) + "\" can't be opened any more (moved, renamed or deleted). "
                        + "Open Game Files and choose it again.";
            }
            // The descriptor's stat size serves as the file length for the size checks.
            return DiscInstaller.check(new File(path(pfd)), pfd.getStatSize());
        } catch (Throwable t) {
            return "The game file can't be read. Open Game Files and choose it again.";
        }
    }

    /** Current size of the linked file, or -1. */
    static long size(Context c, SharedPreferences p) {
        try (ParcelFileDescriptor pfd = open(c, p)) {
            // -1 both when nothing is linked and when the file can't be opened.
            return pfd == null ? -1 : pfd.getStatSize();
        } catch (Throwable t) {
            return -1;
        }
    }
}
