/*
 * Tests the charset probers by encoding known Korean and Japanese sentences, feeding each prober
 * the high-byte pairs, and checking the confidence it reports. A score above a threshold means the
 * prober accepts the text. Exactly 0 means it counted nothing. A negative score from the frequency
 * prober counts against the guess. Also checks CharsetProber.binarySearch, and that each
 * TextEncoding names a charset that round-trips ASCII and maps back from its code.
 */
package app.charset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;

import org.junit.Test;

public class CharsetProberTest {

    private static final String KOREAN = "안녕하세요. 오늘은 날씨가 좋습니다. 우리는 한국어로 이야기를 합니다.";
    private static final String JAPANESE = "こんにちは。今日はいい天気ですね。私たちは日本語で話します。";

    /** Feeds a prober the way KoreanTextDecoder walks a buffer: ASCII skipped, high bytes as pairs. */
    private static double score(CharsetProber prober, String text, String charset) {
        byte[] buffer = text.getBytes(Charset.forName(charset));
        int pos = 0;
        while (pos < buffer.length) {
            // ASCII bytes are one-byte characters and are skipped one at a time.
            if ((buffer[pos] & 0xff) < 0x80) { pos++; continue; }
            // A high byte in the last position has no trail byte to pair with, so the walk stops
            // there.
            if (pos + 1 >= buffer.length) break;
            // The prober gets the whole buffer and the offset of the lead byte; the byte after it
            // is the trail.
            prober.feed(buffer, pos);
            pos += 2;
        }
        return prober.getConfidence();
    }

    @Test
    public void shiftJisProberScoresShiftJisAndNotEucKr() {
        assertTrue(score(new SjisProber(), JAPANESE, "Shift_JIS") > 10);
        assertEquals(0.0, score(new SjisProber(), KOREAN, "EUC-KR"), 0.0);
    }

    @Test
    public void koreanFrequencyProberRaisesEucKrAndLowersShiftJis() {
        assertTrue(score(new DoubleByteFrequencyProber(), KOREAN, "EUC-KR") > 5);
        assertTrue(score(new DoubleByteFrequencyProber(), JAPANESE, "Shift_JIS") < 0);
    }

    @Test
    public void tableProberScoresJohabSymbolsAndNotTheirEucKrForm() {
        String symbols = "※ ○ ● ◎ ◇ ◆ □ ■";
        // The same symbols must score at least 8 when encoded as Johab and exactly 0 in their
        // EUC-KR form.
        assertTrue(score(new TableCharsetProber(), symbols, "x-Johab") >= 8);
        assertEquals(0.0, score(new TableCharsetProber(), symbols, "EUC-KR"), 0.0);
    }

    @Test
    public void binarySearchFindsOnlyListedCodes() {
        char[] sorted = {'\u8866', '\ua1a1', '\ub0a1', '\uc8fe'};
        assertEquals(2, CharsetProber.binarySearch('\ub0a1', sorted, sorted.length));
        assertEquals(-1, CharsetProber.binarySearch('\ub0a2', sorted, sorted.length));
        assertEquals(-1, CharsetProber.binarySearch('\ub0a1', null, 0));
    }

    @Test
    public void everyEncodingNamesACharsetThatDecodesItsOwnBytes() {
        for (TextEncoding encoding : TextEncoding.values()) {
            Charset charset = Charset.forName(TextEncoding.getCharsetName(encoding));
            // Each encoding's charset must round-trip the ASCII text unchanged, and its code must
            // map back to the same constant.
            assertEquals(encoding.name(), "abc 123", new String("abc 123".getBytes(charset), charset));
            assertEquals(encoding, TextEncoding.fromCode(encoding.getCode()));
        }
        // An unknown code, here 99, falls back to ttAuto.
        assertEquals(TextEncoding.ttAuto, TextEncoding.fromCode(99));
        assertEquals("ms949", TextEncoding.getCharsetName(TextEncoding.ttKS));
    }
}
