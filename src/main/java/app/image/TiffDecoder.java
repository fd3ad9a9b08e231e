package app.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.beyka.tiffbitmapfactory.exceptions.CantOpenFileException;
import org.beyka.tiffbitmapfactory.exceptions.DecodeTiffException;
import org.beyka.tiffbitmapfactory.exceptions.NotEnoughtMemoryException;

/**
 * TIFF page decoder wrapping {@link TiffBitmapFactory}, subsampling each page by powers
 * of two until it fits roughly 2048x3072 before decoding.
 */
public class TiffDecoder {

    private final TiffBitmapFactory.Options options;
    private String filePath;
    private int directoryCount;

    public TiffDecoder() {
        this.options = new TiffBitmapFactory.Options();
        this.filePath = "";
        // The first decode of each file reads headers only, filling outDirectoryCount and page
        // sizes without pixel data.
        this.options.inJustDecodeBounds = true;
        // Memory limit passed to the library: 128 MiB, which is 134,217,728 bytes.
        this.options.inAvailableMemory = 128 * 1024 * 1024;
        this.directoryCount = 0;
    }

    /** Resets this decoder to its initial state (no open file). */
    public void reset() {
        options.inDirectoryNumber = -1;
        options.outDirectoryCount = 0;
        // decodeDirectory leaves bounds-only mode off, and open needs it back on.
        options.inJustDecodeBounds = true;
        directoryCount = 0;
        filePath = "";
    }

    /** Returns the number of pages in the open TIFF file, or 0. */
    public int getDirectoryCount() {
        return directoryCount;
    }

    /** Opens a TIFF file for decoding; returns success. */
    public boolean open(String filePath) {
        // Resetting first means a failed open never leaves a previous file's path or page count
        // behind.
        reset();
        File file = new File(filePath);
        if (!file.exists()) { return false; }

        try {
            options.inJustDecodeBounds = true;
            TiffBitmapFactory.decodeFile(file, options);
            this.filePath = filePath;
            directoryCount = options.outDirectoryCount;
            // A readable file with zero pages still stores its path but returns false.
            // decodeDirectory then rejects every index.
            return (directoryCount > 0);
        } catch (CantOpenFileException e) {
            // reset everything and return false
            reset();
            return false;
        } catch (DecodeTiffException e) {
            // reset everything and return false
            reset();
            return false;
        } catch (NotEnoughtMemoryException e) {
            // reset everything and return false
            reset();
            return false;
        } catch (Exception e) {
            // reset everything and return false
            reset();
            return false;
        }
    }

    /**
     * Decodes the specified TIFF page, downscaling to at most ~2048x3072, or null on failure.
     */
    public Bitmap decodeDirectory(Context context, int directoryIndex) {
        if (getDirectoryCount() <= 0) { return null; }
        if ((directoryIndex < 0) || (directoryIndex >= getDirectoryCount())) { return null; }

        File tiff = new File(filePath);
        if (!tiff.exists()) { return null; }

        Bitmap bitmap;
        try {
            options.inJustDecodeBounds = true;
            options.inDirectoryNumber = directoryIndex;
            TiffBitmapFactory.decodeFile(tiff, options);
            int ratio = 1;
            final int iw = 2048;
            final int ih = 3072;
            int width = options.outWidth;
            int height = options.outHeight;
            // Doubles the sample ratio until the page fits 2048 wide by 3072 tall; e.g. 5000x7000
            // needs ratio 4, giving about 1250x1750.
            while ((width / ratio) > iw || (height / ratio) > ih) {
                ratio *= 2;
                options.outWidth /= 2;
                options.outHeight /= 2;
            }
            // Options are shared across calls, so bounds-only mode is switched off here and back
            // on at the start of each call.
            options.inJustDecodeBounds = false;
            options.inSampleSize = ratio;
            bitmap = TiffBitmapFactory.decodeFile(tiff, options);
        } catch (Exception e) {
            // return null if error occurred
            bitmap = null;
        }
        return bitmap;
    }
}
