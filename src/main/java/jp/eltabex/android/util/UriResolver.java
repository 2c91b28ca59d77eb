package jp.eltabex.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public final class UriResolver {

    /**
     * Returns the file path behind a file or content uri, or null when the provider gives none. A
     * null result makes the caller copy the uri's stream into a cache file instead.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }
        catch (Exception e) {
            path = null;
        }
        return path;
    }

    /**
     * Returns the path of the named folder in the shared pictures directory, creating the folder
     * when it is missing.
     */
    public static String resolvePath(String dirName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
