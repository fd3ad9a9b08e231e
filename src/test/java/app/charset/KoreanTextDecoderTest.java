/*
 * Tests KoreanTextDecoder.detectEncoding by encoding sample sentences in a known charset and
 * checking which TextEncoding it reports. It also checks that a leading byte order mark alone
 * decides the result.
 */
package app.charset;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;

import org.junit.Test;

public class KoreanTextDecoderTest {

    private static TextEncoding detect(String text, String charset) {
        byte[] bytes = text.getBytes(Charset.forName(charset));
        // The whole array is scanned, since the length passed is the array's own.
        return KoreanTextDecoder.detectEncoding(bytes, bytes.length);
    }

    @Test
    public void eachEncodingIsToldFromItsOwnText() {
        // The samples are long enough to give the probers many two-byte characters to score.
        assertEquals(TextEncoding.ttKS, detect("대한민국은 민주공화국이다. 오늘은 날씨가 좋아서 친구들과 함께 공원에 가서 산책을 했습니다.", "EUC-KR"));
        assertEquals(TextEncoding.ttSJIS, detect("吾輩は猫である。名前はまだ無い。どこで生れたかとんと見当がつかぬ。今日はいい天気ですね。", "Shift_JIS"));
        assertEquals(TextEncoding.ttGB18030, detect("今天天气很好，我们一起去公园散步，大家都很高兴。这是一个非常重要的问题，我们必须认真研究。", "GB18030"));
        assertEquals(TextEncoding.ttBIG5, detect("今天天氣很好，我們一起去公園散步，大家都很高興。這是一個非常重要的問題，我們必須認真研究。", "Big5"));
        // Mixed Korean, Japanese, Chinese and ASCII in UTF-8 must still be seen as UTF-8, not as
        // one of the double-byte charsets.
        assertEquals(TextEncoding.ttUTF8, detect("대한민국 日本語 中文 plain text", "UTF-8"));
    }

    @Test
    public void byteOrderMarksWinOverTheContent() {
        // The mark sets the result whatever follows it: EF BB BF gives UTF-8, FF FE gives
        // little-endian UTF-16 and FE FF gives big-endian UTF-16.
        assertEquals(TextEncoding.ttUTF8, KoreanTextDecoder.detectEncoding(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, (byte) 0xB0, (byte) 0xA1}, 5));
        assertEquals(TextEncoding.ttUNICODE, KoreanTextDecoder.detectEncoding(new byte[] {(byte) 0xFF, (byte) 0xFE, 0x41, 0x00}, 4));
        assertEquals(TextEncoding.ttUNICODE_BE, KoreanTextDecoder.detectEncoding(new byte[] {(byte) 0xFE, (byte) 0xFF, 0x00, 0x41}, 4));
    }
}
