package com.lorriza.studyii.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Host part: the device's picture index (MediaStore, authority "media") as the gallery reads it: the JPEG
 * files in the camera folder (DCIM) and the pictures that apps insert, oldest first.
 */
public class DevicePictures extends ContentProvider {

    /** The folder where the phone's pictures are; a file put there is on the device. */
    public static File folder() {
        // Making the folder first lets callers write into it at once; if it cannot be made,
        // listFiles returns null, which query handles.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        f.mkdirs();
        return f;
    }

    private final List<String> inserted = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> paths = new ArrayList<>();
        File[] files = folder().listFiles();
        if (files != null) {
            // Ties on modification time fall back to the file name, so the order is fixed: two
            // files with the same time come out as a.jpg before b.jpg.
            java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()) != 0
                    ? Long.compare(a.lastModified(), b.lastModified()) : a.getName().compareTo(b.getName()));
            for (File f : files) {
                // The suffix test ignores case, so IMG.JPG counts while .jpeg and .png files are
                // left out.
                if (f.isFile() && f.getName().toLowerCase().endsWith(".jpg")) {
                    paths.add(f.getAbsolutePath());
                }
            }
        }
        // Recorded paths come after the folder's files, in insert order; one already listed from
        // the folder, or whose file is gone, is skipped.
        for (String p : inserted) {
            if (!paths.contains(p) && new File(p).isFile()) {
                paths.add(p);
            }
        }
        // With no projection the cursor has just the id and path columns.
        String[] cols = projection != null ? projection : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        MatrixCursor c = new MatrixCursor(cols);
        for (int i = 0; i < paths.size(); i++) {
            Object[] row = new Object[cols.length];
            for (int k = 0; k < cols.length; k++) {
                // Any requested column other than _ID gets the path, so with three paths the ids
                // are 1, 2 and 3.
                row[k] = cols[k].equals(MediaStore.Images.Media._ID) ? (Object) (long) (i + 1) : paths.get(i);
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.Images.Media.DATA);
        if (path != null) {
            inserted.add(path);
        }
        // The id counts only recorded paths, so it can differ from the _ID a later query gives the
        // same picture when the folder also holds files; a null path is not recorded and returns
        // the current count.
        return ContentUris.withAppendedId(uri, inserted.size());
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
