package com.velvevik.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BMFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.velvevik.app.fileprovider";

    public static Uri getUriForFile(File file) {
        // Only the file name is encoded, so the directory is recovered by the lookup order in
        // openFile, and equal names in invoices and the cache root share one URI.
        return Uri.parse("content://" + AUTHORITY + "/" + file.getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (getContext() == null) {
            throw new FileNotFoundException("Context is null");
        }
        File cacheDir = getContext().getCacheDir();
        File invoicesDir = new File(cacheDir, "invoices");
        
        String fileName = uri.getLastPathSegment();
        if (fileName == null) {
            throw new FileNotFoundException("Invalid URI: " + uri);
        }
        
        File file = new File(invoicesDir, fileName);
        // Falls back to the cache root when the name escapes invoices or is absent there; the next
        // check still confines the result to the cache directory.
        if (!isInside(invoicesDir, file) || !file.exists()) {
            file = new File(cacheDir, fileName);
        }

        if (!isInside(cacheDir, file) || !file.exists()) {
            throw new FileNotFoundException("File not found: " + uri);
        }

        // Opened read-only whatever mode the caller requests.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            // A null projection gets the display name and size columns that receiving apps read
            // for an opened document.
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        
        if (getContext() != null) {
            File cacheDir = getContext().getCacheDir();
            File invoicesDir = new File(cacheDir, "invoices");
            String fileName = uri.getLastPathSegment();
            if (fileName != null) {
                File file = new File(invoicesDir, fileName);
                if (!isInside(invoicesDir, file) || !file.exists()) {
                    file = new File(cacheDir, fileName);
                }
                // A name escaping the cache gives an empty cursor; a missing file inside it still
                // gives one row with size 0.
                if (!isInside(cacheDir, file)) {
                    return cursor;
                }
                
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                        row[i] = file.getName();
                    } else if (OpenableColumns.SIZE.equals(projection[i])) {
                        row[i] = file.exists() ? file.length() : 0L;
                    } else {
                        row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        if (uri == null || uri.getLastPathSegment() == null) {
            return "application/octet-stream";
        }
        String fileName = uri.getLastPathSegment().toLowerCase();
        // Unknown or missing extensions fall through to application/octet-stream.
        if (fileName.endsWith(".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (fileName.endsWith(".xls")) {
            return "application/vnd.ms-excel";
        } else if (fileName.endsWith(".pdf")) {
            return "application/pdf";
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update change nothing and return null or 0.
        return null;
    }

    /**
     * Same canonical-path test as in the bridge: the trailing separator blocks prefix siblings,
     * and errors count as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
