/*
 * Builds sortable cache keys from file paths by zero-padding each digit run to a fixed width and
 * putting that padded form before the original path, so plain string order follows numeric order.
 * setEnabled switches the transform off for every caller.
 */
package app.catalog;

public final class CacheKeys {
    private static final CharBuffer nameBuffer = new CharBuffer();
    private static final CharBuffer digitBuffer = new CharBuffer();
    private static final CharBuffer scratchBuffer = new CharBuffer();
    private static boolean enabled = true;
    // Convierte una cadena en clave de caché transformando números en formato fijo para orden correcto.
    // Ignora si deshabilitado, nulo, vacío o comienza con '.'.
    public static String toCacheKey(String fileName) {
        // Null gives null. Any other name goes through buildKey with the three shared static
        // buffers, and the result is lowercased.
        return fileName == null ? null : buildKey(fileName, nameBuffer, digitBuffer, scratchBuffer).toLowerCase();
    }

    // Construye la clave de caché a partir de una cadena transformando números para orden correcto
    public static String buildKey(String input, CharBuffer ioBuffer, CharBuffer numBuffer, CharBuffer digitBuf) {
        try {
            if (!enabled)
                return input;
            if (input == null || input.isEmpty() || input.startsWith("."))
                return input;

            // The extension is split off so it is never padded and appears only once, at the very
            // end. A leading dot was already rejected above, so lastDotPos > 0 here.
            int lastDotPos = input.lastIndexOf('.');
            String ext = "";
            if (lastDotPos > 0) {
                ext = input.substring(lastDotPos);
                input = input.substring(0, lastDotPos);
            }

            ioBuffer.setStr(input);
            if (ioBuffer.length() <= 0)
                return input;

            int lastSlashPos = ioBuffer.lastIndexOfChar(0, '/', false);
            numBuffer.ensureCapacity(0);
            digitBuf.ensureCapacity(0);

            for (int i = 0; i < ioBuffer.length(); i++) {
                if (ioBuffer.chars[i] >= '0' && ioBuffer.chars[i] <= '9') {
                    digitBuf.appendChar(ioBuffer.chars[i]);
                } else {
                    if (digitBuf.length() > 0) {
                        // A run of up to 9 digits is padded to width 9 and a longer run to width
                        // 20, so "12" becomes "000000012". A run of more than 20 digits gets no
                        // zeros.
                        int zerosNeeded = (digitBuf.length() > 9) ? (20 - digitBuf.length()) : (9 - digitBuf.length());
                        while (--zerosNeeded >= 0)
                            numBuffer.appendChar('0');
                        numBuffer.appendChars(digitBuf.getCopyOfChars(), digitBuf.length());
                        digitBuf.ensureCapacity(0);
                    }
                    numBuffer.appendChar(ioBuffer.chars[i]);
                    // The slash at lastSlashPos is followed by "0_" and every other slash by "1_".
                    if (ioBuffer.chars[i] == '/') {
                        if (lastSlashPos < 0 || i == lastSlashPos)
                            numBuffer.appendStr("0_");
                        else
                            numBuffer.appendStr("1_");
                    }
                }
            }
            // A digit run at the end of the name is flushed here, because the loop only flushes
            // when a non-digit follows.
            if (digitBuf.length() > 0) {
                int zerosNeeded = (digitBuf.length() > 9) ? (20 - digitBuf.length()) : (9 - digitBuf.length());
                while (--zerosNeeded >= 0)
                    numBuffer.appendChar('0');
                numBuffer.appendChars(digitBuf.getCopyOfChars(), digitBuf.length());
                digitBuf.ensureCapacity(0);
            }
            // For example, "Page7.jpg" becomes "Page000000007_Page7.jpg".
            input = numBuffer.asString() + "_" + input + ext;
        }catch(Exception ignored) {}
        return input;
    }

    public static void setEnabled(boolean enabled) {
        CacheKeys.enabled = enabled;
    }
}
