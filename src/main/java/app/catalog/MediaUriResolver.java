/*
 * Maps a file path to a MediaStore URI by querying the external Files table for a row whose DATA
 * column equals the path. If such a row exists and its stored path matches exactly, returns the
 * content URI for that row's ID. If no row exists, inserts one for the path and returns the new
 * URI, or a file URI when the insert gives null. A null context or resolver, a null cursor, a
 * mismatch, or any Throwable gives null.
 */
package app.catalog;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public class MediaUriResolver {
    @TargetApi(11) @Nullable
    public static Uri toMediaUri(@Nullable final Context ctx, @NonNull final String aPath) {
        if (ctx == null)
            return null;
        try {
            final ContentResolver contentResolver = ctx.getContentResolver();
            if (contentResolver == null) return null;
            final String[] columns = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
            final Cursor cursor = contentResolver.query(MediaStore.Files.getContentUri("external"), columns, MediaStore.Images.Media.DATA + " = ? ", new String[] { aPath }, MediaStore.Images.Media._ID);

            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        // Only the first row is read; the query is ordered by _ID, so when several
                        // rows share the path, the lowest ID is used.
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (cursor.getString(columnIndex).equals(aPath)) {
                            return MediaStore.Files.getContentUri("external", cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                        } else {
                            return null;
                        }
                    } else {
                        final ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, aPath);
                        Uri uri = contentResolver.insert(MediaStore.Files.getContentUri("external"), values);
                        if (uri == null) uri = Uri.fromFile(new File(aPath));
                        return uri;
                    }
                }
                finally {
                    // Runs on every return from the try, including the insert branch.
                    cursor.close();
                }
            }

            // no cursor: no URI for this path
            return null;
        } catch (Throwable th) {
            return null;
        }
    }
}
