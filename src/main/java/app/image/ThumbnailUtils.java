/*
 * Turns image or TIFF files into small JPEG thumbnails in the directory AppUtils gives for the
 * ICON protocol, and finds those cached files again. generateThumbnail checks the extension,
 * decodeBitmap decodes the file and normalizeBitmap crops and halves it, then saveThumbnail writes
 * it through saveJpegThumbnail and passes the folder thumbnail path along with the file one. Cache
 * names come from buildThumbnailPath, which feeds the lowercased root path to AppUtils.md5Hex, so
 * readers and writers agree on a file only by going through it. Every method catches its own
 * exceptions and reports failure as null, false or "".
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.FileType;
import app.catalog.ServerProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Static helpers for normalizing, resizing, scaling, and caching thumbnail images.
 */
public class ThumbnailUtils {

    // ---- Bitmap normalization/resize ----

    /**
     * Returns a normalized, bounded bitmap: crops images taller than 1:2 or wider than 2:1
     * to that aspect ratio, then halves both dimensions until the shorter one is at most 768.
     * Returns null for bitmaps of 2 pixels or less in either dimension.
     */
    public static Bitmap normalizeBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) { return null; }
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Rejects slivers of 2 pixels or less before any ratio is computed, so the division
            // below never sees a zero width.
            if (w <= 2 || h <= 2) { return null; }

            float ratio = (float) h / (float) w;
            // The new canvas keeps the original's top-left corner, so the tall case drops the
            // bottom rows: 1000x3000 has ratio 3 and becomes 1000x2000.
            if (ratio > 2) {
                int nHeight = w * 2;
                Bitmap holdBitmap = Bitmap.createBitmap(w, nHeight, bitmap.getConfig());
                Canvas canvas = new Canvas(holdBitmap);
                canvas.drawBitmap(bitmap, 0, 0, null);
                bitmap = holdBitmap;
            } else if (ratio < 0.5f) {
                int nWidth = h * 2;
                Bitmap holdBitmap = Bitmap.createBitmap(nWidth, h, bitmap.getConfig());
                Canvas canvas = new Canvas(holdBitmap);
                canvas.drawBitmap(bitmap, 0, 0, null);
                bitmap = holdBitmap;
            }

            w = bitmap.getWidth();
            h = bitmap.getHeight();
            w = w > 0 ? w : 1;
            h = h > 0 ? h : 1;
            int size = w > h ? h : w;
            int ratioCount = 1;
            // Halving stops once the shorter side is 768 or less, keeping the aspect roughly
            // intact: 3000x2000 goes to 1500x1000, then 750x500, leaving ratioCount at 4.
            while (size > 768) {
                size /= 2;
                w /= 2;
                h /= 2;
                ratioCount *= 2;
            }
            // When no halving was needed, the same bitmap, cropped or not, is returned without
            // another copy.
            if (ratioCount > 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /** Decodes an image or TIFF file at {@code filePath} and normalizes the result. */
    public static Bitmap decodeBitmap(Context context, String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) { return null; }

            Bitmap bitmap;
            // Anything not detected as an ordinary image is tried as TIFF; files that are neither
            // fail in open and yield null.
            if (FileType.detectType(filePath) == FileType.IMAGE) {
                bitmap = BitmapFactory.decodeFile(filePath);
            } else {
                TiffDecoder holdTiff = new TiffDecoder();
                if (!holdTiff.open(filePath)) { return null; }
                // Only the first page is decoded, and TiffDecoder has already subsampled it to fit
                // 2048x3072 before normalization.
                bitmap = holdTiff.decodeDirectory(context, 0);
            }
            if (bitmap == null) { return null; }
            return normalizeBitmap(context, bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- Thumbnail saving ----

    /**
     * Saves {@code bitmap} as the JPEG thumbnail for the given file entry and updates its
     * folder thumbnail; returns success (also when a recent thumbnail already exists).
     */
    public static boolean saveThumbnail(Context context, String entryLine, Bitmap bitmap, int pageNumber) {
        if (bitmap == null) { return false; }
        try {
            FileEntry entry = FileEntry.parse(entryLine);
            if (entry == null) { return false; }
            // Only the entry's root part names the thumbnails, so both cache paths below derive
            // from it.
            String filePath = entry.getRootPart();
            String dirThumbnailPath = buildThumbnailPath(context, filePath, pageNumber, true);
            String fileThumbnailPath = buildThumbnailPath(context, filePath, pageNumber, false);

            // A file thumbnail that AppUtils.isRecentFile accepts short-circuits as success
            // without touching the folder thumbnail.
            if (AppUtils.isRecentFile(fileThumbnailPath, 0)) { return true; }

            // With forceWrite false, saveJpegThumbnail also returns false when it keeps an
            // existing file, and that ends this call with false.
            if (!saveJpegThumbnail(context, filePath, fileThumbnailPath, bitmap, false)) {
                return false;
            }
            // Any return value of AppUtils.copyFile is ignored; only an exception from it or from
            // the touches turns the result to false.
            AppUtils.copyFile(dirThumbnailPath, fileThumbnailPath);
            AppUtils.touchFile(fileThumbnailPath);
            AppUtils.touchFile(dirThumbnailPath);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Generates and saves a thumbnail for {@code filePath}; returns success. */
    public static boolean generateThumbnail(Context context, String entryLine, String filePath, int pageNumber) {
        try {
            // The extension test comes first so unsupported files are never opened or decoded.
            if (!AppUtils.hasExtension(filePath, FileExtensions.getAllExts())) { return false; }
            Bitmap bitmap = ThumbnailUtils.decodeBitmap(context, filePath);
            if (bitmap == null) { return false; }
            return ThumbnailUtils.saveThumbnail(context, entryLine, bitmap, pageNumber);
        } catch (Exception e) {
            return false;
        }
    }

    /** Compresses {@code bitmap} as a PNG byte array after normalization, or null. */
    private static byte[] toPngBytes(Context context, Bitmap bitmap) {
        if (bitmap == null) { return null; }
        ByteArrayOutputStream outputStream = null;
        try {
            // If normalization fails, for example on a bitmap 2 pixels wide, the original is
            // compressed unchanged instead of returning null.
            Bitmap holdBitmap = normalizeBitmap(context, bitmap);
            if (holdBitmap != null) { bitmap = holdBitmap; }
            outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            return outputStream.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try { if (outputStream != null) { outputStream.close(); } } catch (Exception e2) { }
        }
    }

    /** Compresses {@code bitmap} as a low-quality JPEG byte array after normalization, or null. */
    private static byte[] toJpegBytes(Context context, Bitmap bitmap) {
        if (bitmap == null) { return null; }
        ByteArrayOutputStream outputStream = null;
        try {
            // Same fallback as toPngBytes; quality 30 keeps the cached JPEG small at the cost of
            // detail.
            Bitmap holdBitmap = normalizeBitmap(context, bitmap);
            if (holdBitmap != null) { bitmap = holdBitmap; }
            outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, outputStream);
            return outputStream.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try { if (outputStream != null) { outputStream.close(); } } catch (Exception e2) { }
        }
    }

    // ---- Cached path resolution ----

    /** Returns the cached thumbnail path for {@code filePath} (preferring page 0), or "". */
    public static String getThumbnailPath(Context context, String filePath, boolean folderThumbnail) {
        try {
            // Page 0 is tried first; 100 stands for any later page, since buildThumbnailPath maps
            // every nonzero page to the same "_page_1_" name.
            String pathName = buildThumbnailPath(context, filePath, 0, folderThumbnail);
            if (AppUtils.isRecentFile(pathName, 0)) { return pathName; }

            pathName = buildThumbnailPath(context, filePath, 100, folderThumbnail);
            if (AppUtils.isRecentFile(pathName, 0)) { return pathName; }
        } catch (Exception e) {
        }
        return "";
    }

    /** Builds the thumbnail cache file path for {@code filePath} at {@code pageNumber}. */
    public static String buildThumbnailPath(Context context, String filePath, int pageNumber, boolean folderThumbnail) {
        try {
            FileEntry fileEntry = FileEntry.parse(filePath);
            if (fileEntry == null) { return ""; }
            // Lowercasing makes paths that differ only in case share one cache file.
            filePath = fileEntry.getRootPart().toLowerCase();

            String dirPath = AppUtils.getDirectoryForType(context, ServerProfile.Protocol.ICON, "");
            String fileName = AppUtils.md5Hex(filePath);
            // Every nonzero page number produces the same suffix, so pages 1 and 5 share one
            // thumbnail.
            fileName = pageNumber != 0 ? fileName + "_page_1_" : fileName;

            String fullPathName = AppUtils.joinPath(dirPath, fileName + ".ez.thumb.jpg");
            if (folderThumbnail) {
                // The folder variant hashes the parent directory with its trailing slash removed,
                // so all files in one folder map to a single folder thumbnail name.
                fileName = AppUtils.md5Hex(AppUtils.stripTrailingSlash(AppUtils.getParentDirectory(filePath)));
                fileName = pageNumber != 0 ? fileName + "_page_1_" : fileName;
                fullPathName = AppUtils.joinPath(dirPath, fileName + ".ez.thumb_folder.jpg");
            }
            return fullPathName;
        } catch (Exception e) {
            return "";
        }
    }

    // ---- Thumbnail writing ----

    /** Writes {@code bitmap} as PNG to {@code fileName}; returns whether a new file was written. */
    public static boolean writeThumbnailFile(Context context, String fileName, Bitmap bitmap, boolean forceWrite) {
        if (bitmap == null) { return false; }
        try {
            // The PNG is encoded before the existence check, so the encoding cost is paid even
            // when the existing file is kept.
            byte[] bytes = toPngBytes(context, bitmap);
            if (bytes == null) { return false; }

            File thumbnailFile = new File(fileName);
            // An existing file is only touched and reported as not written unless forceWrite is
            // set; write failures fall through to the outer catch and return false.
            if (!forceWrite && thumbnailFile.exists()) {
                AppUtils.touchFile(fileName);
                return false;
            }

            FileOutputStream outputStream = null;
            try {
                // Opening with append false truncates any existing file before the new bytes go
                // in.
                outputStream = new FileOutputStream(fileName, false);
                outputStream.write(bytes);
            } finally {
                try { if (outputStream != null) { outputStream.close(); } } catch (Exception e2) { }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Saves {@code bitmap} as a low-quality JPEG thumbnail at {@code fileName}; returns
     * whether a new file was written.
     */
    public static boolean saveJpegThumbnail(Context context, String filePath, String fileName, Bitmap bitmap, boolean forceWrite) {
        if (bitmap == null) { return false; }
        try {
            // Content comparison applies only to sources detected as images; for other types an
            // existing thumbnail is kept unless forceWrite is set.
            boolean testFlag = !forceWrite && FileExtensions.detectType(filePath) == FileType.IMAGE;
            byte[] bytes = toJpegBytes(context, bitmap);
            if (bytes == null) { return false; }

            File thumbnailFile = null;
            if (!forceWrite) {
                thumbnailFile = new File(fileName);
                if (thumbnailFile.exists()) {
                    AppUtils.touchFile(fileName);
                    if (testFlag) {
                        // The stream is opened outside the inner try, so an open failure reaches
                        // the outer catch and returns false.
                        FileInputStream inputStream = new FileInputStream(thumbnailFile);
                        byte[] fileBytes;
                        try {
                            fileBytes = AppUtils.readAllBytes(inputStream);
                        } finally {
                            try { inputStream.close(); } catch (Exception e2) { }
                        }
                        if (fileBytes == null) {
                            return false;
                        }
                        // Lengths are checked first so the byte comparison runs only on
                        // equal-sized arrays; any difference forces a rewrite.
                        if (fileBytes.length != bytes.length ||
                                AppUtils.compareByteArrays(fileBytes, bytes) != 0) {
                            forceWrite = true;
                        }
                    }
                    // Reaching here unforced means the existing file was kept, which is reported
                    // as false rather than as an error.
                    if (!forceWrite) {
                        return false;
                    }
                }
            }

            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(fileName, false);
                outputStream.write(bytes);
            } catch (Exception e) {
                // A write failure returns false even though the target file may already have been
                // truncated.
                return false;
            } finally {
                try { if (outputStream != null) { outputStream.close(); } } catch (Exception e2) { }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
