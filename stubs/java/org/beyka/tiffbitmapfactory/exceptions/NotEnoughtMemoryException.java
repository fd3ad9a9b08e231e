// Stand-in for the TiffBitmapFactory library (not served): the error that decodeFile throws.
package org.beyka.tiffbitmapfactory.exceptions;

public class NotEnoughtMemoryException extends RuntimeException {
    public NotEnoughtMemoryException(String message) {
        super(message);
    }
}
