// Stand-in for the TiffBitmapFactory library (not served): the error that decodeFile throws.
package org.beyka.tiffbitmapfactory.exceptions;

public class DecodeTiffException extends RuntimeException {
    public DecodeTiffException(String message) {
        super(message);
    }
}
