package app.catalog;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves file system paths for content, document and file URIs.
 * <pre>
 * PathResolver.getPath(context, uri);
 * </pre>
 */
public class PathResolver {

    private static String getDisplayName (Context context, final Uri uri) {
        if (uri == null) return null;
        try {
            String result = null;
            if (uri.getScheme() != null && uri.getScheme().equals("content")) {
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        // An error reading this column returns null from the method without
                        // falling back to the path.
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
            if (result == null) {
                result = uri.getPath();
                if (result != null) {
                    int cut = result.lastIndexOf('/');
                    if (cut != -1) {
                        // Example: a path "/a/b/c.txt" gives "c.txt".
                        result = result.substring(cut + 1);
                    }
                }
            }
            return result;
        }
        catch (Exception ignored) {
            return null;
        }

    }

    /** getDocumentPath - get the path of a document if it follows the standard pattern.
     * Otherwise the document ID is looked up in the MediaStore files provider.
     */
    private static String getDocumentPath (Context context, final Uri uri) {
        // Returns "" for no input or an old API level, and null when the URI cannot be resolved.
        try {
            // DocumentsContract methods require at least API level 19
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return "";
            if (uri == null) return "";
            // get the path of the URI
            String path = AppUtils.percentDecode(uri.getPath());
            if ((path == null) || (path.isEmpty())) return "";
            // a "/document/raw:" path holds the file path after the prefix
            final String idFile = "/document/raw:";
            if (path.startsWith(idFile)) {
                // Example: "/document/raw:/storage/emulated/0/a.pdf" gives
                // "/storage/emulated/0/a.pdf".
                return path.substring(idFile.length());
            }
            // URIs beginning with "content://com." are not resolved here
            final String idDrive = "content://com.";
            // Tested on the whole URI string, not on the decoded path.
            if (uri.toString().startsWith(idDrive)) {
                return null;
            }
            // storage and document paths other than "/document/msf:" are mapped to "/storage/"
            final String idMSF = "/document/msf:";
            if (!path.startsWith(idMSF) && (path.startsWith("/storage/") || path.startsWith("/document/"))) {
                // Colons become slashes, so "/document/primary:Books" becomes
                // "/document/primary/Books" before the prefix is swapped.
                path = path.replace(':', '/');
                CharBuffer buf = new CharBuffer(path);
                buf.replaceFirstStr(0, "/document/", "/storage/", false);
                int pos = buf.indexOfStrFrom(0, "//storage/", true);
                if (pos >= 0) {
                    path = buf.substring(pos+1, buf.length()-(pos+1));
                }
                else {
                    path = buf.asString();
                }
                return path;
            }
            // get the document ID
            path = AppUtils.percentDecode(DocumentsContract.getDocumentId(uri));
            // use the part after the colon
            String [] split = path.split(":");
            // A document ID without a colon throws here and null is returned; with more than one
            // colon only the text between the first two is used.
            path = split[1];
            // use the media provider to get the real path from the document ID
            String[] proj = { MediaStore.Files.FileColumns.DATA };
            String selection = MediaStore.Files.FileColumns._ID + " = ?";
            // The ID is looked up as a row _ID in the external files table; no row gives null.
            Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), proj, selection, new String[]{ path }, null);
            if (cursor != null) {
                try {
                    int column_index = cursor.getColumnIndex(proj[0]);
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(column_index);
                        return path;
                    }
                }
                finally {
                    cursor.close();
                }
            }
            return null;
        }
        catch (Exception ignored) {}
        return null;
    }

    private static String getDataFromCursor (Context context, final Uri uri) {
        // query the content resolver for the data column
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        String path = "";
        if(cursor == null) {
            path = uri.getPath();
        } else {
            // An empty cursor or a missing data column makes getString throw, which is caught and
            // leaves path as "".
            cursor.moveToFirst();
            try {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                path = cursor.getString(idx);
            } catch(Exception ignored) { }
            cursor.close();
        }
        return path;
    }

    /** getMediaStorePath - return the path of the URI obtained from the media store (if available).
     * Paths starting with "/storage" are returned as they are; above API level 28 nothing is looked up.
     */
    private static String getMediaStorePath (Context context, final Uri uri) {
        // DocumentsContract methods require at least API level 19
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return "";
        if (uri == null) return "";
        try {
            String path = uri.getPath();
            if (path != null) {
                if (path.startsWith("/storage")) return path;
            }

            // Above API level 28 no lookup is made and null is returned.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) return null;

            String wholeID = DocumentsContract.getDocumentId(uri);

            // Split at colon, use second item in the array
            String id = wholeID.split(":")[1];

            String[] column = { MediaStore.Files.FileColumns.DATA };

            // where id is equal to
            String sel = MediaStore.Files.FileColumns._ID + "=?";

            Cursor cursor = context.getContentResolver().
                    query(MediaStore.Files.getContentUri("external"),
                            column, sel, new String[]{ id }, null);

            String filePath = null;
            if (cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndex(column[0]);

                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(columnIndex);
                    }
                } finally {
                    cursor.close();
                }
                // Also null when the query finds no row.
                return filePath;
            }
        }
        catch (Exception ignored) {}
        return null;
    }

    /**
     * Exceptions are not caught here, including from getColumnIndexOrThrow when the provider has
     * no data column. Returns null for no cursor or no row; the cursor is always closed.
     */
    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.Images.ImageColumns.DATA;
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Get absolute path of file from virtual file
     */
    private static String getCachedFilePath(Context context, Uri uri) {
        try {
            // "" when the URI is not virtual or the copy fails.
            if (isVirtualFile(context, uri)) {
                return copyToCache(context, uri).getAbsolutePath();
            }
        }
        catch (Exception ignored) { }
        return "";
    }

    /**
     * getIntentPath - return the file extra of the activity intent - if any
     */
    public static String getIntentPath (Context context) {
        // A context that is not an Activity gives "".
        String result = null;
        try {
            // as a side-effect, the intent file extra is cleared
            Activity a = (Activity) context;
            result = getIntentFileExtra(a.getIntent());
        }
        catch (Exception ignored) {
            return "";
        }
        return result;
    }

    /** getIntentFileExtra - return the file extra from this intent, if any.
     */
    public static String getIntentFileExtra (Intent intent) {
        if (intent == null) return "";
        try {
            // test if there is an intent action string
            String action = intent.getAction();
            if ((action != null) && (!action.isEmpty())) {
                // if there is an intent action then it must include the MAIN or VIEW
                // action otherwise we simply return
                if ((action.indexOf(".MAIN") > 0) || (action.indexOf(".VIEW") > 0)) {
                    // the file extra is read below
                } else {
                    return "";
                }
            }
            String path = intent.getStringExtra("file");
            // the file extra in this intent is cleared so that it is read only once
            intent.putExtra("file", "");
            if ((path != null) && (!path.isEmpty())) return path;
        }
        catch (Exception ignored) {
            return "";
        }
        return "";
    }

    /** getFirstPath - return the first of many possible file paths
     * from the current activity's intent
     */
    public static String getFirstPath(Context context, String id) {
        // Stays "" when the intent yields no path.
        String result = "";
        List<String> paths = getPathsFromActivity(context, id);
        if((paths != null) && (paths.size() > 0)) {
            String path = paths.get(0);
            if (path != null) result = path;
        }
        return result;
    }

    /** getPathsFromIntent - return the list of paths from intent URIs
     * The resulting paths are absolutive paths suitable for use with file
     * operations or converted to URI
     */
    public static List<String> getPathsFromIntent(Context context, Intent intent, String id) {
        // The data URI takes precedence: when present, clip data is not read, and a data URI that
        // resolves to "" gives null.
        if(intent == null) return null;
        try {
            // intent.getData() returns only one URI.
            // intent.getClipData() returns the set even if only one item
            // Test if this intent contains a content URI:
            Uri uriData = intent.getData();
            if (uriData != null) {
                String path = getPath(context, uriData);
                if (!path.isEmpty()) {
                    List<String> result = new ArrayList<>();
                    result.add(path);
                    return result;
                }
                else
                    return null;
            }

            // ClipData on intents requires API level 16.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return null;
            ClipData clipData = intent.getClipData();
            if(clipData == null) return null;
            int count = clipData.getItemCount();
            if(count <= 0) return null;
            List<String> result = new ArrayList<>();
            for(int i=0; i<count; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                String path = getPath(context, uri);
                // Items that resolve to "" are dropped; the result is null when none remain.
                if(!path.isEmpty()) {
                    result.add(path);
                }
            }
            return (result.size() > 0) ? result : null;
        }
        catch (Exception ignored) {}
        return null;
    }

    /** getPathsFromActivity - return the list of paths from an activity's intent
     * The resulting paths are absolutive paths suitable for use with file
     * operations or converted to URI
     */
    public static List<String> getPathsFromActivity(Context context, String id) {
        try {
            // A context that is not an Activity gives null.
            Activity a = (Activity) context;
            Intent intent = a.getIntent();
            return getPathsFromIntent(context, intent, id);
        }
        catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Get a file path from a Uri. This will get the the path for Storage Access
     * Framework Documents, as well as the _data field for the MediaStore and
     * other file-based ContentProviders.
     * Use this to return a path suitable for working with in app storage.
     *
     * @param context The context.
     * @param uri The Uri to query.
     */
    public static String getPathFromDocument(Context context, Uri uri) {
        // Returns null when nothing resolves; every exception is caught.
        String selection = null;
        String[] selectionArgs = null;
        try {
            // DocumentProvider - Android 4.4
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    final String docId = AppUtils.percentDecode(DocumentsContract.getDocumentId(uri));
                    final String[] split = docId.split(":");
                    // Example: document ID "primary:Books/a.txt" gives the external storage
                    // directory plus "/Books/a.txt". Other volumes fall through to the content
                    // query below.
                    if ("primary".equalsIgnoreCase(split[0])) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if (isDownloadsDocument(uri)) {
                    // The ID is parsed as a number; a non-numeric ID throws and null is returned.
                    final String id = DocumentsContract.getDocumentId(uri);
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));

                    return queryDataColumn(context, contentUri, null, null);
                } else if (isMediaDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    String type = split[0];

                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    selection = "_id=?";
                    selectionArgs = new String[]{
                            split[1]
                    };

                    return queryDataColumn(context, contentUri, selection, selectionArgs);
                }
            }
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return queryDataColumn(context, uri, null, null);
            }
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }
        catch (Exception ignored) {}
        return null;
    }

    /**
     * Get a file path from a Uri. This will get the the path for Storage Access
     * Framework Documents, as well as the _data field for the MediaStore and
     * other file-based ContentProviders.
     * Use this to return a path suitable for working with in app storage.
     *
     * @param context The context.
     * @param uri The Uri to query.
     */
    public static String getPath(Context context, Uri uri) {
        // Strategies run in this order and the first non-empty result wins; the result is never
        // null. An exception escaping a strategy, such as a failed query in getDataFromCursor,
        // skips all later ones and gives "".
        if (uri == null) return "";
        try {
            // virtual files are copied to the cache
            if (isVirtualFile(context, uri)) {
                String result = getCachedFilePath(context, uri);
                if (!result.isEmpty()) return result;
            }
            // first try to get the path from the document or content uri
            String path = getPathFromDocument(context, uri);
            if ((path != null) && (!path.isEmpty())) return path;
            // try the document path
            path = getDocumentPath(context, uri);
            if ((path != null) && (!path.isEmpty())) return path;
            // try getting the data column from the content resolver
            path = getDataFromCursor(context, uri);
            if ((path != null) && (!path.isEmpty())) return path;
            // try getting the data from the media store
            path = getMediaStorePath(context, uri);
            if ((path != null) && (!path.isEmpty())) return path;
            // DocumentProvider - Android 4.4
            String selection = null;
            String[] selectionArgs = null;
            // Repeats the checks of getPathFromDocument, but percent-decodes every document ID and
            // returns "" for an unknown media type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    final String docId = AppUtils.percentDecode(DocumentsContract.getDocumentId(uri));
                    final String[] split = docId.split(":");
                    if ("primary".equalsIgnoreCase(split[0])) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if (isDownloadsDocument(uri)) {
                    final String id = AppUtils.percentDecode(DocumentsContract.getDocumentId(uri));
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));

                    return queryDataColumn(context, contentUri, null, null);
                } else if (isMediaDocument(uri)) {
                    final String docId = AppUtils.percentDecode(DocumentsContract.getDocumentId(uri));
                    String[] split = docId.split(":");
                    String type = split[0];

                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    if (contentUri == null) return "";
                    selection = "_id=?";
                    selectionArgs = new String[]{
                            split[1]
                    };

                    return queryDataColumn(context, contentUri, selection, selectionArgs);
                }
            }
            // MediaStore (and general)
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                try {
                    path = queryDataColumn(context, uri, null, null);
                    // without a data column the uri itself is returned
                    if (path == null || path.isEmpty()) path = uri.toString();
                    return path;
                } catch (Exception e) {
                    return uri.toString();
                }
            }
            // File
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }
        catch (Exception ignored) {}
        return "";
    }

    public static Uri getFileUri (Context context, String path) {
        try {
            File file = new File(path);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus ".fileprovider" and must match a declared
                // FileProvider; a path it does not cover throws and null is returned.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            return uri;
        }
        catch (Exception ignored) { }
        return null;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is Downloads.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    // whether the uri refers to a virtual document
    private static boolean isVirtualFile(Context context, Uri uri) {
        try {
            // This authority counts as virtual on every API level, before the version check.
            if ("com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority())) {
                return true;
            }

            // FLAG_VIRTUAL_DOCUMENT exists from API level 24.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return false;
            }

            if (!DocumentsContract.isDocumentUri(context, uri)) {
                return false;
            }

            Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[]{DocumentsContract.Document.COLUMN_FLAGS},
                    null, null, null);
            if (cursor == null) {
                return false;
            }
            int flags = 0;
            // A document with no row reads as flags 0, which is not virtual.
            if (cursor.moveToFirst()) {
                flags = cursor.getInt(0);
            }
            cursor.close();

            return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
        }
        catch (Exception ignored) {}
        return false;
    }

    private static File getCacheFile(Context context, String name) {
        String location = AppUtils.getDirectoryForType(context, ServerProfile.Protocol.CACHE, "");
        return new File(location, name);
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        String name = getDisplayName(context, uri);
        // getName keeps only the last segment, so the copy lands directly in the cache directory;
        // "." and ".." are rejected as names.
        if (name != null) name = new File(name).getName();
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw new IOException("Invalid file name: " + name);
        }
        File file = getCacheFile(context, name);

        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        try {
            int size = 0;
            if(inputStream != null) size = inputStream.available();

            // An existing cache file with the same name is overwritten.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file, false));
            try {
                // available() is only an estimate used for the buffer size: a reported 5 MB gives a 5 MB
                // buffer, and 0 gives 8192 bytes.
                byte[] buf = new byte[size > 0 ? size : 8192];
                int count;
                while((count = bis.read(buf)) != -1) {
                    bos.write(buf, 0, count);
                }

                bos.flush();
            } finally {
                bos.close();
            }
        } finally {
            bis.close();
        }

        return file;
    }
}
