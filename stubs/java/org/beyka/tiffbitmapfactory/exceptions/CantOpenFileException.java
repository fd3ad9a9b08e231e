// Stand-in for the TiffBitmapFactory library (not served): the error that decodeFile throws.
package org.beyka.tiffbitmapfactory.exceptions;

public class CantOpenFileException extends RuntimeException {
    public CantOpenFileException(String message) {
        super(message);
    }
}
