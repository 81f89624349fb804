/*
 * Exposes one APK, stored under the app's private files directory, to other apps through a
 * read-only content provider. Both openFile and query resolve the request through installed. That
 * method accepts only the path /game.apk, and only while that file exists, so any other request
 * gets FileNotFoundException from openFile and a null cursor from query. The insert, delete and
 * update calls are refused with UnsupportedOperationException.
 */
package com.zalrilin.fytx.launch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class VerifiedInstallProvider extends ContentProvider {
    /**
     * The path must equal "/game.apk" exactly, so "/game.apk/" or "/other.apk" fail. The target
     * must also be a regular file, so a directory at that location is rejected too.
     */
    private File installed(Uri uri) throws FileNotFoundException {
        if (!"/game.apk".equals(uri.getPath())) throw new FileNotFoundException();
        File verified = new File(getContext().getFilesDir(), "verified-apk/game.apk");
        if (!verified.isFile()) throw new FileNotFoundException();
        return verified;
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes; "rw" or "w" throw before the file is looked up, so every
        // descriptor handed out is read-only.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(installed(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = installed(uri);
            // A null projection becomes the display-name and size columns, the two columns
            // OpenableColumns defines.
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            Object[] values = new Object[projection.length];
            // Requested columns other than name and size stay null in the row; e.g. {size,
            // "_data"} yields {file length, null}.
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) values[i] = "game.apk";
                if (OpenableColumns.SIZE.equals(projection[i])) values[i] = file.length();
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    @Override public String getType(Uri uri) {
        // The APK MIME type is returned for any URI, including ones installed would reject.
        return "application/vnd.android.package-archive";
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
