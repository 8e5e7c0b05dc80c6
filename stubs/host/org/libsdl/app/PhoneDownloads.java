// Host stand-in for the phone's shared Downloads folder (MediaStore): each inserted row is a file
// under target/phone/<RELATIVE_PATH><DISPLAY_NAME>, opened by the app's streams.
package org.libsdl.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PhoneDownloads extends ContentProvider {
    static final File ROOT = new File("target/phone");
    private static final List<File> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File f = new File(ROOT, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        f.getParentFile().mkdirs();
        rows.add(f);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    /** The file behind a row's Uri. */
    public static synchronized File file(Uri uri) {
        return rows.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Android's MediaStore answers a query with a cursor of rows and removes or changes rows on
     * delete and update, but here query always gives null and the other two change nothing.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
