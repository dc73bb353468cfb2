/*
 * A read-only content provider that serves files from one folder to the app, the way a picker
 * hands back gallery items. serve points it at a folder and registers it under AUTHORITY; after
 * that, a URI's last path segment picks the file. openFile opens that file read-only, query
 * reports its display name and size in a one-row cursor, and getType guesses a MIME type from the
 * name. insert, delete and update always throw. folder is static, so every instance sees the
 * folder from the latest serve call.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

import org.robolectric.Robolectric;

/**
 * The system's gallery as a picker hands back to the app: content://host.gallery/NAME serves the
 * file NAME of the folder given to serve, with its name, size and type.
 */
public class Gallery extends ContentProvider {
    public static final String AUTHORITY = "host.gallery";
    /**
     * Shared by all instances. It stays null until serve runs, and while it is null every URI is
     * reported as missing.
     */
    private static File folder;

    /** Serves the files of dir from now on. */
    public static void serve(File dir) {
        folder = dir;
        Robolectric.setupContentProvider(Gallery.class, AUTHORITY);
    }

    private static File file(Uri uri) throws FileNotFoundException {
        File file = new File(folder, uri.getLastPathSegment());
        if (folder == null || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException e) {
            // A missing file gives a null cursor, since query declares no checked exception.
            return null;
        }
        // With no projection the row is DISPLAY_NAME then SIZE. Any other asked column gets null,
        // e.g. projection {SIZE, "_data"} gives row {length, null}.
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = OpenableColumns.SIZE.equals(columns[i]) ? (Object) file.length()
                    : OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName() : null;
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Guesses from the name alone, e.g. photo.png gives image/png. An unknown extension gives
        // null.
        return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
