/*
 * Exposes one file, report.txt in Diagnostics.dir, to other apps through the content resolver.
 * openFile hands out a read-only descriptor, and query gives the file's display name and size.
 * Both go through report(), which refuses any Uri whose last segment is not report.txt. getType
 * always answers text/plain, and insert, delete and update throw, so callers can never change
 * anything through it.
 */
package org.libsdl.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves reports/report.txt, read-only, at content://<package>.reports/report.txt: the Uri that
 * Diagnostics shares when the Downloads copy could not be made.
 */
public class ReportProvider extends ContentProvider {
    /**
     * Nothing to set up, because the file is located on each request.
     */
    @Override public boolean onCreate() { return true; }

    private File report(Uri uri) throws FileNotFoundException {
        // Only the last path segment is checked, so any path ending in report.txt maps to the same
        // file.
        if (!"report.txt".equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        return new File(Diagnostics.dir(getContext()), "report.txt");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and the descriptor is always read-only; a missing file
        // makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(report(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File f = report(uri);
            // The two columns a receiving app reads to name and size the file. Projection,
            // selection and order are ignored.
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            // length() is 0 when the file does not exist, so a missing report still yields a row.
            c.addRow(new Object[] { f.getName(), f.length() });
            return c;
        } catch (FileNotFoundException e) {
            // An unknown Uri gives null instead of a cursor.
            return null;
        }
    }

    @Override public String getType(Uri uri) { return "text/plain"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
