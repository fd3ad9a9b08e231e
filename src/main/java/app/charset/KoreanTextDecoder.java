/*
 * Turns raw text bytes into Java chars, either by guessing the encoding or by decoding with a
 * given one. detectEncoding checks for a byte order mark first, then runs two UTF-8 checks, then a
 * zero-byte test, and finally scores the high-byte pairs with six CJK probers. The decode methods
 * either hand the bytes to a JDK Charset or look each 16-bit code up in a 65536-entry table loaded
 * lazily from an asset. All state is static and shared: the tables, their loaded flags,
 * scoreWeight, and bomLength, which detectEncoding sets and most decoders read as a start offset
 * or length reduction, so call order matters.
 */
package app.charset;

import android.content.Context;

import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.catalog.ReadBuffer;
import app.catalog.ValueHolder;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

final public class KoreanTextDecoder {

    public final static byte[] utf16LeBom = new byte[]{(byte) 0xff, (byte) 0xfe};
    public final static byte[] utf16BeBom = new byte[]{(byte) 0xfe, (byte) 0xff};
    public final static byte[] utf8Bom = new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
    /**
     * Lookup tables indexed by a 16-bit code, either a single byte or lead*256+trail. Each starts
     * as an identity map and is then filled from an asset by its load method.
     */
    public final static char[] ksTable = new char[0x10000];
    public final static char[] ksSmTable = new char[0x10000];
    private final static char[] hangulMap = new char[0x10000];
    private final static char[] kanaMap = new char[0x10000];
    /**
     * Set by detectEncoding and by the two reset points, then read by the decoders as the number
     * of leading bytes to skip or subtract. It is shared by every caller of this class.
     */
    private static int bomLength = 0;
    private static boolean hangulLoaded = false;
    private static boolean kanaLoaded = false;
    private static boolean ksLoaded = false;
    private static boolean ksSmLoaded = false;
    /**
     * Multiplies only the GB18030 prober's confidence in detectEncoding; 1.0 leaves it unchanged.
     */
    private static float scoreWeight = 1.0f;

    /**
     * Loads ksTable once. Each call fills the table with identity values before the asset read, so
     * a failed read leaves the flag false and the next call refills the table and tries again.
     * Returns false if context is null or the read fails or throws.
     */
    public static boolean loadKsTable(Context context) {
        try {

            if (ksLoaded) return true;

            for (int i = 0; i < ksTable.length; i++) {
                ksTable[i] = (char) i;
            }
            if (context == null) return false;
            if (!AppUtils.readAssetChars(context, "han/h1.ez", ksTable))
                return false;
            ksLoaded = true;

        } catch (Exception e) {
            ksLoaded = false;
        }
        return ksLoaded;
    }

    /**
     * Same lazy-load pattern as loadKsTable, applied to ksSmTable and its own asset and flag.
     */
    public static boolean loadKsSmTable(Context context) {
        try {

            if (ksSmLoaded) return true;

            for (int i = 0; i < ksSmTable.length; i++) {
                ksSmTable[i] = (char) i;
            }
            if (context == null) return false;
            if (!AppUtils.readAssetChars(context, "han/h2.ez", ksSmTable))
                return false;
            ksSmLoaded = true;

        } catch (Exception e) {
            ksSmLoaded = false;
        }
        return ksSmLoaded;
    }

    /**
     * Same lazy-load pattern, applied to kanaMap and the kanaLoaded flag.
     */
    public static boolean loadKanaTable(Context context) {
        try {

            if (kanaLoaded) return true;

            for (int i = 0; i < kanaMap.length; i++) {
                kanaMap[i] = (char) i;
            }
            if (context == null) return false;
            if (!AppUtils.readAssetChars(context, "han/sjis.ez", kanaMap))
                return false;
            kanaLoaded = true;

        } catch (Exception e) {
            kanaLoaded = false;
        }
        return kanaLoaded;
    }

    /**
     * Takes effect from the next detectEncoding call, because that method copies the value into a
     * local at the start of scoring.
     */
    public static void setScoreWeight(float weight) {
        scoreWeight = weight;
    }

    /**
     * Decodes one UTF-8-style unit of up to three bytes into a 16-bit value and writes it into
     * out2 low byte first. It returns how many input bytes the unit used, and that count is always
     * between 1 and 3. Continuation bytes are not checked. Example: E3 81 82 gives
     * (3<<12)|(1<<6)|2 = 0x3042, so out2 = {0x42, 0x30} and the return is 3.
     */
    private static int decodeUtf8Unit(byte[] out2, byte b1, byte b2, byte b3) {
        try {
            int len = 1;
            out2[0] = 0;
            out2[1] = 0;
            int c;
            int u1 = b1 & 0xff;
            int u2 = b2 & 0xff;
            int u3 = b3 & 0xff;
            // Any lead byte with its top three bits set, including the range 0xF0 and above, is
            // decoded as a three-byte form. A byte from 0x80 to 0xBF falls to the last branch,
            // which keeps its low seven bits.
            if ((u1 & 0xe0) == 0xe0) {
                c = ((u1 & 0x0f) << 12)
                        | ((u2 & 0x3f) << 6)
                        | (u3 & 0x3f);
                len = 3;
            } else if ((u1 & 0xc0) == 0xc0) {
                c = ((u1 & 0x1f) << 6)
                        | (u2 & 0x3f);
                len = 2;
            } else {
                c = u1 & 0x7f;
                len = 1;
            }
            // Splits the code into a low and a high byte. Callers rebuild the value as out2[0] +
            // out2[1]*256.
            out2[0] = (byte) ((c % 256) & 0xff);
            out2[1] = (byte) ((c / 256) & 0xff);
            return len;
        } catch (Exception e) {
        }
        return 1;
    }

    /**
     * Returns true at once for a UTF-8 BOM or for input that passes isValidUtf8Strict. Otherwise
     * it runs a looser scan that accepts a multibyte sequence cut off at the end of len. It
     * rejects a bad continuation byte or an out-of-range code point. A lead byte that matches no
     * known pattern makes the result depend on whether more than two sequences have already been
     * accepted.
     */
    public static boolean looksLikeUtf8(byte[] s, int len) {
        boolean isUtf8 = false;
        int c, c1, c2, c3;
        int opt4;
        int utf8 = 0;
        int[] opt = new int[4];
        if (len >= 3) {
            if (AppUtils.compareBytesN(s, utf8Bom, 3) == 0) {
                return true;
            }
        }
        if (isValidUtf8Strict(s, len)) {
            return true;
        }

        // ASCII bytes are skipped. Only multibyte sequences that pass their checks are counted in
        // utf8 and set isUtf8, so pure ASCII that fails the strict check returns false.
        for (int i = 0; i < len; i++) {
            opt[0] = 0;
            opt[1] = 0;
            opt[2] = 0;
            opt[3] = 0;
            opt[0] = s[i] & 0xff;
            if ((s[i] & 0x80) == 0) {
                continue;
            }
            // Only the top three bits of s[i] are compared, so two-byte lead bytes match this branch
            if ((s[i] & 0xE0) == 0xC0) {
                i++;
                if (len - i < 1) {
                    return true;
                }
                if (i >= len) return false;
                opt[1] = s[i] & 0xff;
                if ((s[i] & 0xc0) != 0x80) {
                    return false;
                }
                c1 = opt[0] & 0x1f;
                c = c1 << 6;
                c2 = opt[1] & 0x3f;
                c = c | c2;
                // Example: C3 A9 gives (3<<6)|0x29 = 0xE9 = 233, which is inside 128..2047, so it
                // is accepted.
                if ((c < 128) || (c > 2047)) {
                    return false;
                }
            } else if ((s[i] & 0xF0) == 0xE0) {
                i++;
                if (len - i < 2) {
                    return true;
                }
                if (i >= len) return false;
                opt[1] = s[i] & 0xff;
                if ((s[i] & 0xc0) != 0x80) {
                    return false;
                }
                i++;
                if (i >= len) return false;
                opt[2] = s[i] & 0xff;
                if ((s[i] & 0xc0) != 0x80) {
                    return false;
                }
                c1 = opt[0] & 0xf;
                c = c1 << 12;

                c2 = opt[1] & 0x3f;
                c = c | (c2 << 6);

                c3 = opt[2] & 0x3f;
                c = c | c3;
                if (c < 2048 || c > 0xffff) {
                    return false;
                }
            } else {
                // A lead byte that is not 0xF0..0xF7 at this point ends the scan. The result is
                // true only if at least three sequences were accepted before it.
                if ((s[i] & 0xF8) != 0xF0) {
                    return utf8 > 2;
                }
                i++;
                if (len - i < 3) {
                    return true;
                }
                if (i >= len) return false;
                opt[1] = s[i] & 0xff;
                if ((s[i] & 0xc0) != 0x80) {
                    return false;
                }

                i++;
                if (i >= len) return false;
                opt[2] = s[i] & 0xff;
                if ((s[i] & 0xc0) != 0x80) {
                    return false;
                }

                i++;
                if (i >= len) return false;
                opt[3] = s[i] & 0xff;
                if ((s[i] & 0xc0) != 0x80) {
                    return false;
                }

                c1 = opt[0] & 0x7;
                c = c1 << 21;

                opt4 = opt[1] & 0x3f;
                c = c | (opt4 << 12);
                c2 = opt[2] & 0x3f;
                c = c | (c2 << 6);

                c3 = opt[3] & 0x3f;
                c = c | c3;

                if (c < 0x10000 || c > 0x10ffff) {
                    return false;
                }
            }
            utf8++;
            isUtf8 = true;
        }

        return isUtf8;
    }

    /**
     * Returns the first encoding that a cascade of tests settles on, in this order: BOM, UTF-8
     * heuristics, a zero byte near the start (UTF-16LE), then the highest CJK prober score above a
     * threshold. It defaults to UTF-8 when nothing qualifies or anything throws. size <= 0 means
     * the first 10 KB, and the window is always capped at buffer.length.
     */
    public static TextEncoding detectEncoding(byte[] buffer, int size) {
        try {
            int bufLen = buffer.length;
            TextEncoding result;
            int dataLen = 0;
            if (size <= 0) {
                dataLen = 10 * 1024;
            } else {
                dataLen = size;
            }
            if (bufLen < dataLen) dataLen = bufLen;
            //BOM
            if (bufLen >= 3) {
                // bomLength is set before each BOM comparison, so when a match returns it still
                // holds that BOM's length (3 or 2). Every path that gets past the BOM checks sets
                // it back to 0.
                bomLength = 3;
                if (AppUtils.compareBytesN(buffer, utf8Bom, utf8Bom.length) == 0) {
                    return TextEncoding.ttUTF8;
                }
            }
            if (bufLen >= 2) {
                bomLength = 2;
                if (AppUtils.compareBytesN(buffer, utf16LeBom, utf16LeBom.length) == 0) {
                    return TextEncoding.ttUNICODE;
                }

                if (AppUtils.compareBytesN(buffer, utf16BeBom, utf16BeBom.length) == 0) {
                    return TextEncoding.ttUNICODE_BE;
                }
            }
            bomLength = 0;
            //UTF-8
            if (looksLikeUtf8(buffer, dataLen)) {
                return TextEncoding.ttUTF8;
            }
            //UTF16-LE
            int maxi = bufLen < 10 ? bufLen : 10;
            // Any zero byte in the first ten bytes is taken as UTF-16LE with no BOM.
            for (int i = 0; i < maxi; i++) {
                if ((buffer[i] & 0xff) == 0) {
                    return TextEncoding.ttUNICODE;
                }
            }
            //Detect CJK

            SjisProber sjProber = new SjisProber();
            CharsetProber gbProber = new Gb18030Prober();
            CharsetProber eucProber = new EucProber();
            CharsetProber b5Prober = new Big5Prober();
            DoubleByteFrequencyProber ksProber = new DoubleByteFrequencyProber();
            TableCharsetProber ob1Prober = new TableCharsetProber();
            int pos = 0;
            int dbytes = 0;
            double sjScore = 0.00;
            double gbScore = 0.00;
            double b5Score = 0.00;
            double eucScore = 0.00;
            double ksScore = 0.00;
            double ksSmScore = 0.00;
            int dCount = 0;
            float weight = scoreWeight;
            // Each byte of 0x80 or above is treated as the lead of a two-byte pair. All six
            // probers see that pair and the scan moves on by 2, while ASCII bytes move it by 1. A
            // lead byte in the last position of the window is counted but not fed to the probers.
            while (pos < dataLen) {
                if ((buffer[pos] & 0xff) < 0x80) {
                    pos++;
                    continue;
                }
                dbytes++;
                dCount++;
                if (pos + 1 >= dataLen) break;
                ksProber.feed(buffer, pos);
                ob1Prober.feed(buffer, pos);
                sjProber.feed(buffer, pos);
                eucProber.feed(buffer, pos);
                gbProber.feed(buffer, pos);
                b5Prober.feed(buffer, pos);
                pos += 2;
            }
            ksScore = ksProber.getConfidence();
            ksSmScore = ob1Prober.getConfidence();
            sjScore = sjProber.getConfidence();
            eucScore = eucProber.getConfidence();
            gbScore = gbProber.getConfidence() * (double) weight;
            b5Score = b5Prober.getConfidence();

            int minScore = 0;
            // The threshold is a quarter of the high-byte pair count, capped at 50. Example: 120
            // pairs give minScore 30, and 400 pairs give 50.
            dbytes = dbytes / 4;
            if (dbytes > 50) dbytes = 50;
            if (dbytes > dCount) dbytes = dCount;
            result = TextEncoding.ttUTF8;
            minScore = dbytes;

            // Each later encoding has to beat both minScore and the best score so far. A losing
            // score is replaced by that best, so the best carries forward. Comparisons are strict,
            // so an equal score keeps the earlier choice, and KS, tested last, wins only with the
            // highest score.
            if ((eucScore > minScore) && (eucScore > 0)) {
                result = TextEncoding.ttEUCJP;
            } else {
                eucScore = 0;
            }

            if ((sjScore > minScore) && (sjScore > eucScore)) {
                result = TextEncoding.ttSJIS;
            } else {
                sjScore = eucScore;
            }

            if ((gbScore > minScore) && (gbScore > sjScore)) {
                result = TextEncoding.ttGB18030;
            } else {
                gbScore = sjScore;
            }

            if ((b5Score > minScore) && (b5Score > gbScore)) {
                result = TextEncoding.ttBIG5;
            } else {
                b5Score = gbScore;
            }

            if ((ksSmScore > minScore) && (ksSmScore > b5Score)) {
                result = TextEncoding.ttKSSM;
            } else {
                ksSmScore = b5Score;
            }

            if ((ksScore > minScore) && (ksScore > ksSmScore)) {
                result = TextEncoding.ttKS;
            }

            return result;

        } catch (Exception e) {
        }
        return TextEncoding.ttUTF8;
    }

    /**
     * Decodes the whole array into charBuffer. A null or empty name means UTF-8, "KS" is decoded
     * as MS949, and "KSSM" goes to the table decoder. An unknown charset name throws inside
     * Charset.forName, and that path clears the buffer and returns false.
     */
    public static boolean decodeToBuffer(Context context, CharBuffer charBuffer, byte[] bytes,
                                         String encoding) {
        try {
            String charset = encoding;
            if ((charset == null) || (charset.isEmpty())) charset = "UTF-8";
            if (charset.equalsIgnoreCase("KS")) {
                charset = "MS949";
            }
            if (charset.equalsIgnoreCase("KSSM")) {
                return decodeKsSmToBuffer(context, charBuffer, bytes, -1);
            }
            Charset cs = Charset.forName(charset);
            charBuffer.setChars(cs.decode(ByteBuffer.wrap(bytes)).toString().toCharArray());
            return true;
        } catch (Exception e) {
            charBuffer.clear();
        }
        return false;
    }

    /**
     * Same name mapping as decodeToBuffer, but it returns a new array, or null on any failure.
     */
    public static char[] decodeToChars(Context context, byte[] byteData, String encoding) {

        char[] result;

        try {

            String charset = encoding;

            if ((charset == null) || (charset.isEmpty())) charset = "UTF-8";

            if (charset.equalsIgnoreCase("KS")) {
                charset = "MS949";
            }
            if (charset.equalsIgnoreCase("KSSM")) {
                return decodeKsSmToChars(context, byteData, -1);
            }

            Charset cs = Charset.forName(charset);
            result = cs.decode(ByteBuffer.wrap(byteData)).toString().toCharArray();
            return result;

        } catch (Exception e) {
        }

        return null;

    }

    /**
     * Only chars in the two listed ranges are looked up, and the map is loaded on first use. If
     * loading fails, or the entry is 0, the input char comes back unchanged.
     */
    public static char mapHangul(Context context, char hCode) {
        char c = hCode;
        if (((c >= 0x3400) && (c <= 0x9f9c))
                || ((c >= 0xf900) && (c <= 0xfa0b))) {
            if (!hangulLoaded) {
                loadHangulMap(context);
                if (!hangulLoaded) return c;
            }
            char h = hangulMap[(int) c];
            if (h != 0) c = h;
        }
        return c;
    }

    /**
     * Uses the same hangulMap and hangulLoaded flag as mapHangul, for chars from 0x3041 to 0x30f3.
     */
    public static char mapKana(Context context, char hCode) {
        char c = hCode;
        if (((c >= 0x3041) && (c <= 0x30f3))) {
            if (!hangulLoaded) {
                loadHangulMap(context);
                if (!hangulLoaded) return c;
            }
            char h = hangulMap[(int) c];
            if (h != 0) c = h;
        }
        return c;
    }

    /**
     * Decodes with ksSmTable. It sets bomLength to 0 first, so decoding always starts at index 0
     * and slen is clamped to the full array length. A negative slen means the whole array.
     * ValueHolder receives a status value before each stage and 0 on success.
     */
    public static boolean decodeKsSmToBuffer(Context context, CharBuffer buffer, byte[] s,
                                             int slen) {
        buffer.clear();
        ValueHolder.setValue(-100);
        char c, c0;
        bomLength = 0;
        if (slen < 0) slen = s.length - bomLength;
        if (slen > (s.length - bomLength)) {
            slen = s.length - bomLength;
        }
        if (slen <= 0) {
            return false;
        }

        ValueHolder.setValue(-102);
        if (!loadKsSmTable(context)) {
            return false;
        }
        int totalCap = 0;
        //check length
        int i = 0;
        // The first pass counts output chars, one per single byte and one per high-byte pair.
        // Example: 41 B0 A1 42 gives 3.
        for (int pos = i; pos < slen; ) {
            c0 = (char) ((s[pos] & 0xff));
            if (c0 >= 0x80) {
                pos += 2;
            } else {
                pos++;
            }
            totalCap++;
        }

        try {

            ValueHolder.setValue(-102);
            if (totalCap >= 128 * 1024 * 1024) return false;

            ValueHolder.setValue(-2);
            buffer.ensureCapacity(totalCap);

            ValueHolder.setValue(-100);
            int pos = i;
            i = 0;
            while (pos < slen) {

                c0 = (char) ((s[pos] & 0xff));

                if (c0 >= 0x80) {
                    // A lone high byte at the end was counted in the first pass but is dropped
                    // here, so buffer.length can end up one less than totalCap.
                    if (pos + 1 >= slen) {
                        break;
                    }
                    c0 = (char) ((s[pos] & 0xff) * 256 + (s[pos + 1] & 0xff));
                    pos += 2;

                } else {
                    pos++;
                }

                // After the table lookup, a few fixed codes are replaced with fixed chars. If the
                // result is 0, the raw 16-bit code is kept instead.
                c = ksSmTable[(int) c0];
                if (c0 == 0xd934) {
                    c = 0xb7;
                } else if (c0 == 0xd935) {
                    c = 0x2025;
                } else if (c0 == 0xd936) {
                    c = 0x2026;
                } else if (c0 == 0xdaa0) {
                    c = 0x223c;
                } else if (c0 == 0xd4ae) {
                    c = 0x2026;
                }

                if (c != 0) {
                    c0 = c;
                }
                buffer.chars[i++] = c0;
                if (i >= totalCap) break;
            }
            buffer.length = i;
            ValueHolder.setValue(0);
            return true;

        } catch (Exception e) {

        }

        return false;

    }

    /**
     * Same two-pass decode with ksSmTable as decodeKsSmToBuffer, but the result is an exact-size
     * array. If the input ends with a lone high byte, the last slot stays '\0'. Only two codes get
     * fixed replacements here, and they override the table value even when it is nonzero.
     */
    public static char[] decodeKsSmToChars(Context context, byte[] str, int len) {
        char[] result;
        char[] b = null;
        char c, c0;
        int pos;
        int i = 0;
        bomLength = 0;
        ValueHolder.setValue(-100);
        if (len < 0) len = str.length - bomLength;
        if (len > (str.length - bomLength)) {
            len = str.length - bomLength;
        }
        if (len <= 0) {
            return result = null;
        }

        ValueHolder.setValue(-102);
        // Returns null when the estimate 8 KB + len*5 reaches 128 MB, before the table is loaded.
        if ((8 * 1024) + (len * 5) >= 128 * 1024 * 1024) {
            return result = null;
        }

        if (!loadKsSmTable(context)) {
            return null;
        }
        //detect string length
        int bytesCount = 0;
        for (int _i = 0; _i < len; ) {
            c = (char) (str[_i] & 0xff);
            if (c >= 0x80) {
                _i += 2;
            } else {
                _i++;
            }
            bytesCount++;
        }
        try {

            ValueHolder.setValue(-2);
            b = new char[bytesCount];
            ValueHolder.setValue(-100);
            pos = 0;

            while (pos < len) {

                c0 = (char) (str[pos] & 0xff);
                if (c0 >= 0x80) {
                    if (pos + 1 >= len) {
                        break;
                    }
                    c0 = (char) ((str[pos] & 0xff) * 256 + (str[pos + 1] & 0xff));
                    pos += 2;
                } else {
                    pos++;
                }
                c = ksSmTable[(int) c0];

                if (c == 0) c = c0;

                if (c0 == 0xdaa0) {
                    c = 0x223c;
                } else if (c0 == 0xd4ae) {
                    c = 0x2026;
                }
                b[i++] = c;
                if (i >= bytesCount) break;
            }

            ValueHolder.setValue(0);

            result = b;
            return result;

        } catch (Exception e) {
        }

        return result = null;
    }

    /**
     * Decodes with ksTable. Unlike the KSSM variant, it keeps the current bomLength: slen is
     * clamped to s.length - bomLength, while reading still starts at index 0. A table value of 0
     * keeps the raw code.
     */
    public static boolean decodeKsToBuffer(Context context, CharBuffer buffer, byte[] s,
                                           int slen) {
        buffer.clear();
        ValueHolder.setValue(-100);
        if (slen < 0) slen = s.length - bomLength;
        if (slen > (s.length - bomLength)) {
            slen = s.length - bomLength;
        }
        if (slen <= 0) {
            return false;
        }
        if (slen >= 128 * 1024 * 1024) return false;
        char c, c0;

        if (!loadKsTable(context)) {
            return false;
        }

        int totalCap = 0;
        for (int pos = 0; pos < slen; ) {
            c0 = (char) ((s[pos] & 0xff));
            if (c0 >= 0x80) {
                pos += 2;
            } else {
                pos++;
            }
            totalCap++;
        }

        try {
            ValueHolder.setValue(-102);
            if (totalCap >= 128 * 1024 * 1024) return false;

            ValueHolder.setValue(-2);
            buffer.ensureCapacity(totalCap);

            ValueHolder.setValue(-100);
            int pos = 0;
            int i = 0;
            while (pos < slen) {
                c0 = (char) ((s[pos] & 0xff));
                if (c0 >= 0x80) {
                    if (pos + 1 >= slen) {
                        break;
                    }
                    c0 = (char) ((s[pos] & 0xff) * 256 + (s[pos + 1] & 0xff));
                    pos += 2;
                } else {
                    pos++;
                }
                // Three fixed codes override the table lookup here.
                c = ksTable[(int) c0];
                if (c0 == 0xa1a4) {
                    c = 0xb7;
                } else if (c0 == 0xa1a5) {
                    c = 0x2025;
                } else if (c0 == 0xa1a6) {
                    c = 0x2026;
                }
                if (c != 0) c0 = c;
                buffer.chars[i++] = c0;
                if (i >= totalCap) break;
            }
            buffer.length = i;

            ValueHolder.setValue(0);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The array form of decodeKsToBuffer. It skips the fixed-code overrides, and as in
     * decodeKsSmToChars a trailing lone high byte leaves the final slot as '\0'.
     */
    public static char[] decodeKsToChars(Context context, byte[] str, int len) {
        ValueHolder.setValue(-100);
        char[] b = null;
        char c, c0;
        if (len < 0) len = str.length - bomLength;
        if (len > (str.length - bomLength)) {
            len = str.length - bomLength;
        }
        if (len <= 0) {
            return null;
        }
        if (len >= 128 * 1024 * 1024) return null;
        if (!loadKsTable(context)) {
            return null;
        }

        //detect string length
        int bytesCount = 0;
        for (int _i = 0; _i < len; ) {
            c = (char) (str[_i] & 0xff);
            if (c >= 0x80) {
                _i += 2;
            } else {
                _i++;
            }
            bytesCount++;
        }
        try {
            int pos = 0;
            int i = 0;
            ValueHolder.setValue(-2);
            b = new char[bytesCount];
            ValueHolder.setValue(-100);
            while (pos < len) {
                c0 = (char) (str[pos] & 0xff);
                if (c0 >= 0x80) {
                    if (pos + 1 >= len) {
                        break;
                    }
                    c0 = (char) ((str[pos] & 0xff) * 256 + (str[pos + 1] & 0xff));
                    pos += 2;
                } else {
                    pos++;
                }
                c = ksTable[(int) c0];
                if (c != 0) c0 = c;
                b[i++] = c0;
                if (i >= bytesCount) break;
            }
            ValueHolder.setValue(0);
            return b;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Decodes UTF-8-style units through decodeUtf8Unit into one char each. Reading starts after
     * bomLength bytes, and slen is turned into an absolute end index. Bytes past the end are read
     * as 0, so a unit cut off at the end still produces a char.
     */
    public static boolean decodeTwoByteToBuffer(Context context, CharBuffer buffer, byte[] s,
                                                int slen) {
        try {
            buffer.clear();
            ValueHolder.setValue(-100);
            if (slen < 0) slen = s.length - bomLength;
            if (slen > (s.length - bomLength)) {
                slen = s.length - bomLength;
            }
            if (slen <= 0) {
                return false;
            }
            ValueHolder.setValue(-102);
            // Example: slen 10 reserves 14 chars.
            int cap = (int) (slen * 1.4f);
            if (cap >= 256 * 1024 * 1024) return false;

            ValueHolder.setValue(-2);
            buffer.ensureCapacity(cap);

            buffer.clear();
            ValueHolder.setValue(-100);

            byte[] twobytes = new byte[2];
            int pos;
            int bytesIn = 0;
            int bytesOut = 0;
            pos = bomLength;
            slen += bomLength;
            while (pos < slen) {
                byte b0 = s[pos];
                byte b1 = (pos + 1 < slen ? s[pos + 1] : (byte) 0);
                byte b2 = (pos + 2 < slen ? s[pos + 2] : (byte) 0);
                bytesIn = decodeUtf8Unit(twobytes, b0, b1, b2);
                // decodeUtf8Unit always returns at least 1. This guard makes sure the loop
                // advances even so.
                if (bytesIn < 1) bytesIn = 1;
                pos += 1 * bytesIn;
                int cc = ((int) twobytes[0] & 0xff) + ((int) twobytes[1] & 0xff) * 256;
                buffer.appendChar((char) cc);
                bytesOut++;
            }
            buffer.length = bytesOut;
            ValueHolder.setValue(0);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The array form of decodeTwoByteToBuffer. Each unit uses at least one byte and produces one
     * char, so bytesOut never exceeds slen and the slen*2 scratch array is enough. The result is
     * then trimmed to bytesOut.
     */
    public static char[] decodeTwoByteToChars(Context context, byte[] s, int slen) {
        try {
            ValueHolder.setValue(-100);
            if (slen < 0) slen = s.length - bomLength;
            if (slen > (s.length - bomLength)) {
                slen = s.length - bomLength;
            }
            if (slen <= 0) {
                return null;
            }

            ValueHolder.setValue(-102);
            int cap = slen * 2;
            if (cap >= 128 * 1024 * 1024) return null;

            ValueHolder.setValue(-2);

            byte[] twobytes = new byte[2];

            int bytesIn = 0;
            int bytesOut = 0;
            char[] b = new char[cap];

            new ReadBuffer(cap);

            ValueHolder.setValue(-100);

            int pos;
            pos = bomLength;
            slen += bomLength;
            while (pos < slen) {
                byte b0 = s[pos];
                byte b1 = (pos + 1 < slen ? s[pos + 1] : (byte) 0);
                byte b2 = (pos + 2 < slen ? s[pos + 2] : (byte) 0);
                bytesIn = decodeUtf8Unit(twobytes, b0, b1, b2);
                pos += bytesIn;
                b[bytesOut++] = (char) ((twobytes[0] & 0xff) + (twobytes[1] & 0xff) * 256);
            }
            ValueHolder.setValue(-102);
            if (bytesOut >= 128 * 1024 * 1024) return null;

            ValueHolder.setValue(-2);

            char[] d = null;
            try {
                d = new char[bytesOut];
                if (bytesOut > 0) {
                    System.arraycopy(b, 0, d, 0, bytesOut);
                }
            } catch (Exception e) {
                return null;
            }
            ValueHolder.setValue(0);
            return d;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns whatever the last detectEncoding, decodeKsSm call or resetBomLength left behind.
     */
    public static int getBomLength() {
        return bomLength;
    }

    /**
     * Returns the BOM length, 2, or 0 for null, short or non-matching input. It does not change
     * bomLength.
     */
    public static int startsWithUtf16LeBom(byte[] b) {
        int result = 0;
        byte[] utf16LeBom = KoreanTextDecoder.utf16LeBom;
        try {
            if ((b != null) && (b.length >= 2)) {
                if ((b[0] == utf16LeBom[0]) && (b[1] == utf16LeBom[1])) {
                    result = 2;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static int startsWithUtf16BeBom(byte[] b) {
        int result = 0;
        byte[] bom = KoreanTextDecoder.utf16BeBom;
        try {
            if ((b != null) && (b.length >= 2)) {
                if ((b[0] == bom[0]) && (b[1] == bom[1])) {
                    result = 2;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Call this before a decoder that subtracts or skips bomLength when the data has no BOM.
     */
    public static void resetBomLength() {
        bomLength = 0;
    }

    /**
     * Counts chars accepted by isIndicOrArabic against other chars above 0xff. It returns true
     * only if there is at least one such char and they are at least as many as the others. Chars
     * at or below 0xff are ignored. Example: one Devanagari char and one ideograph give true. It
     * returns false if anything throws.
     */
    public static boolean isMostlyHangul(String str,
                                         boolean allow_arabic) {
        boolean result = false;

        try {
            CharBuffer buf = new CharBuffer(str);
            int bufLen = buf.size();
            int hangulCount = 0;
            int cjkCount = 0;
            for (int pos = 0; pos < bufLen; pos++) {

                if (isIndicOrArabic(buf.chars[pos], allow_arabic)) {
                    hangulCount++;
                } else if (buf.chars[pos] > 0xff) {
                    cjkCount++;
                }
            }
            result = (hangulCount > 0) && (hangulCount >= cjkCount);
        } catch (Exception e) {
        }

        return result;

    }//isMostlyHangul

    public static boolean isIndicChar(char arg) {
        return isIndicOrArabic(arg, false);
    }

    /**
     * Checks each sequence up to len or the first zero byte. It rejects bad lead or continuation
     * bytes, overlong forms, code points above 0x10FFFF and surrogates. At least one sequence must
     * pass, so empty input or a leading zero byte gives false.
     */
    public static boolean isValidUtf8Strict(byte[] bytes, int len) {
        try {
            int i = 0;
            int steps = 0;
            int uc;
            int len_uc;
            if (len >= 3) {
                if (AppUtils.compareBytesN(bytes, utf8Bom, 3) == 0) {
                    return true;
                }
            }
            // Continuation bytes are read at i+k without comparing against len. An index past the
            // array end is caught below and yields false.
            while ((i < len) && (bytes[i] != 0)) {
                if ((bytes[i] & 0x80) == 0) {
                    uc = bytes[i] & 0x7f;
                    len_uc = 1;
                } else if ((bytes[i] & 0xe0) == 0xc0) {
                    uc = bytes[i] & 0x1f;
                    len_uc = 2;
                } else if ((bytes[i] & 0xf0) == 0xe0) {
                    uc = bytes[i] & 0xf;
                    len_uc = 3;
                } else if ((bytes[i] & 0xf8) == 0xf0) {
                    uc = bytes[i] & 0x7;
                    len_uc = 4;
                } else {
                    return false;
                }
                for (int k = 1; k < len_uc; k++) {
                    // not a continuation byte?
                    if ((bytes[i + k] & 0xc0) != 0x80) {
                        return false;
                    }
                    uc = (uc << 6) | (bytes[i + k] & 0x3f);
                }
                // overlong?
                if ((uc < 0x80 && len_uc != 1) ||
                        (uc >= 0x80 && uc < 0x800 && len_uc != 2) ||
                        (uc >= 0x800 && uc < 0x10000 && len_uc != 3) ||
                        (uc >= 0x10000 && uc < 0x200000 && len_uc != 4)) {
                    return false;
                }

                if (uc > 0x10FFFF) {
                    return false;
                }

                // check for surrogate pairs (U+D800 to U+DFFF)
                if (0xD800 <= uc && uc <= 0xDFFF) {
                    return false;
                }

                // next sequence
                i += len_uc;
                steps++;
            }
            return (steps != 0);
        } catch (Exception e) {
        }
        return false;

    }//isValidUtf8Strict

    /**
     * Decodes count bytes after the BOM offset as MS949, then re-encodes the String with the
     * platform default charset through the no-argument getBytes. Returns null on an empty range,
     * an oversized count or any exception.
     */
    public static byte[] decodeMs949Bytes(Context context, byte[] byteData, int count) {

        ValueHolder.setValue(-100);
        if (count < 0) count = byteData.length - bomLength;
        if (count > (byteData.length - bomLength)) {
            count = byteData.length - bomLength;
        }
        if (count <= 0) {
            return null;
        }

        ValueHolder.setValue(-102);
        if (count >= 128 * 1024 * 1024) return null;

        try {

            ValueHolder.setValue(-2);

            byte[] byteData_b = new byte[count];
            System.arraycopy(byteData, bomLength, byteData_b, 0, count);
            String str = new String(byteData_b, "ms949");
            byte[] result = str.getBytes();

            ValueHolder.setValue(0);

            return result;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like decodeTwoByteToChars, but each unit is written as two bytes, low byte first. Example:
     * E3 81 82 becomes 42 30.
     */
    public static byte[] decodeTwoByteToBytes(Context context, byte[] byteData, int count) {
        try {

            ValueHolder.setValue(-100);

            byte[] result = null;
            if (count < 0) count = byteData.length - bomLength;
            if (count > (byteData.length - bomLength)) {
                count = byteData.length - bomLength;
            }
            if (count <= 0) {
                return result;
            }

            ValueHolder.setValue(-102);
            int b_bytesCount = count * 2;
            if (b_bytesCount >= 128 * 1024 * 1024) return null;

            ValueHolder.setValue(-2);

            byte[] twobytes = new byte[2];
            int c, c0, c1;

            int pos, pos0;
            int bytesIn = 0;
            int bytesOut = 0;
            byte[] b = new byte[b_bytesCount];

            ValueHolder.setValue(-100);

            pos = bomLength;
            count += bomLength;
            while (pos < count) {
                c0 = byteData[pos];
                c = (pos + 1 < count ? byteData[pos + 1] : (char) 0);
                pos0 = pos + 1;
                c1 = (pos0 + 1 < count ? byteData[pos0 + 1] : (char) 0);
                bytesIn = decodeUtf8Unit(twobytes, (byte) c0, (byte) c, (byte) c1);
                pos += bytesIn;
                System.arraycopy(twobytes, 0, b, bytesOut, 2);
                bytesOut += 2;
            }
            ValueHolder.setValue(-102);
            if (bytesOut >= 128 * 1024 * 1024) return null;

            ValueHolder.setValue(-2);

            result = new byte[bytesOut];
            if (bytesOut > 0)
                System.arraycopy(b, 0, result, 0, bytesOut);

            ValueHolder.setValue(0);

            return result;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same lazy-load pattern as the table loaders, for hangulMap. It returns nothing, so callers
     * check hangulLoaded afterwards.
     */
    public static void loadHangulMap(Context context) {
        try {

            if (hangulLoaded) return;

            for (int i = 0; i < hangulMap.length; i++) {
                hangulMap[i] = (char) i;
            }
            if (context == null) return;
            if (!AppUtils.readAssetChars(context, "han/ko.ez", hangulMap)) {
                return;
            }
            hangulLoaded = true;

        } catch (Exception e) {
            hangulLoaded = false;
        }
    }

    /**
     * True for 0x0901..0x09fe, and also for 0x0600..0x07a5 when allow_arabic is set.
     */
    public static boolean isIndicOrArabic(char c, boolean allow_arabic) {
        boolean result = ((c >= '\u0901') && (c <= '\u09fe')) || (allow_arabic && (c >= '\u0600') && (c <= '\u07a5')) ? true : false;
        return result;
    }

    /**
     * True inside any of the three listed ranges. The bounds are inclusive.
     */
    public static boolean isCjkChar(char arg) {
        boolean result = (((arg >= '\u2e80') && (arg <= '\u2fd5')) || ((arg >= '\u3400') && (arg <= '\u9FD5')) || ((arg >= '\uF900') && (arg <= '\uFA2D')));
        return result;
    }

    /**
     * True for 0x3041..0x30f6, a slightly wider range than mapKana uses.
     */
    public static boolean isKanaChar(char c) {
        boolean result = ((c >= 0x3041) && (c <= 0x30f6));
        return result;
    }


}
