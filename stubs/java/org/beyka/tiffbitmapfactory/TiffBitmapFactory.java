// Stand-in for the TiffBitmapFactory library (not served): decodes one page (directory) of a TIFF
// file into a Bitmap through the JDK's own TIFF reader (javax.imageio), so it runs on the JVM
// host (Robolectric), not on a device.
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.beyka.tiffbitmapfactory.exceptions.CantOpenFileException;
import org.beyka.tiffbitmapfactory.exceptions.DecodeTiffException;
import org.beyka.tiffbitmapfactory.exceptions.NotEnoughtMemoryException;

public class TiffBitmapFactory {

    public static class Options {
        /** Only fill outWidth, outHeight and outDirectoryCount; decodeFile returns null. */
        public boolean inJustDecodeBounds = false;
        /** Bytes the decoded page may take; 0 or less means no limit. */
        public long inAvailableMemory = 0;
        /** The page to decode; below 0 means the first. */
        public int inDirectoryNumber = 0;
        public int inSampleSize = 1;
        public int outDirectoryCount;
        public int outWidth;
        public int outHeight;
    }

    public static Bitmap decodeFile(File file, Options options) {
        if (file == null || !file.canRead()) throw new CantOpenFileException("cannot open " + file);
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            if (in == null) throw new CantOpenFileException("cannot open " + file);
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
            ImageReader reader = readers.hasNext() ? readers.next() : null;
            if (reader == null) throw new DecodeTiffException("no TIFF reader");
            try {
                reader.setInput(in);
                int count = reader.getNumImages(true);
                int page = Math.max(0, options.inDirectoryNumber);
                if (page >= count) throw new DecodeTiffException("no page " + page);
                options.outDirectoryCount = count;
                options.outWidth = reader.getWidth(page);
                options.outHeight = reader.getHeight(page);
                if (options.inJustDecodeBounds) return null;

                int sample = Math.max(1, options.inSampleSize);
                int width = (options.outWidth + sample - 1) / sample;
                int height = (options.outHeight + sample - 1) / sample;
                if (options.inAvailableMemory > 0 && 4L * width * height > options.inAvailableMemory) {
                    throw new NotEnoughtMemoryException("page needs " + 4L * width * height + " bytes");
                }
                ImageReadParam param = reader.getDefaultReadParam();
                param.setSourceSubsampling(sample, sample, 0, 0);
                BufferedImage image = reader.read(page, param);
                int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
                Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                return bitmap;
            } finally {
                reader.dispose();
            }
        } catch (CantOpenFileException | DecodeTiffException | NotEnoughtMemoryException e) {
            throw e;
        } catch (Exception e) {
            throw new DecodeTiffException(String.valueOf(e.getMessage()));
        }
    }
}
