/*
 * Holds a growable text buffer: a char array, a count of valid chars from index 0, a capacity and
 * an empty flag, which all methods share. Text comes in from Strings, raw bytes decoded through
 * KoreanTextDecoder into little-endian two-byte units, or char arrays. It goes out as Strings,
 * copies or little-endian bytes. Search, compare, replace and trim methods work only on the first
 * length chars. Most replacements and trims build the new text in a separate array or temporary
 * buffer and reload it through setChars. Many methods catch every exception and return this, -1 or
 * null instead of throwing.
 */
package app.catalog;

import android.content.Context;

import app.charset.KoreanTextDecoder;

import java.util.ArrayList;
import java.util.List;

public class CharBuffer {

	/**
	 * Growth rounds the needed size up to whole blocks of 163840 chars; ensureCapacity instead
	 * rounds to multiples of 64 with this as the minimum.
	 */
	private static final int BLOCK_SIZE = (10 * 1024) * 16;

	/**
	 * The value the growth checks compare against; it tracks chars.length except after reset,
	 * which allocates 10 spare elements beyond it.
	 */
	public int capacity;
	/**
	 * Number of valid chars, always counted from index 0; elements past it may hold stale text.
	 */
	public int length;
	public char[] chars;
	/**
	 * Set true by clear and reset and false by the append and byte-loading paths; isEmpty reads
	 * this flag, not length.
	 */
	public boolean empty;

	public CharBuffer() {
		chars = new char[BLOCK_SIZE];
		capacity = BLOCK_SIZE;
		length = 0;
		empty = true;
	}

	/**
	 * Each constructor allocates one block before loading, so even a short text gets a full
	 * 163840-char array.
	 */
	public CharBuffer(String textStr) {
		this.chars = new char[ BLOCK_SIZE ];
		capacity = BLOCK_SIZE;
		length = 0;
		empty = true;
		setStr(textStr);
	}

	/**
	 * The bytes are decoded through decodeChars, not widened one per char.
	 */
	public CharBuffer(byte[] bytes) {
		this.chars = new char[ BLOCK_SIZE ];
		capacity = BLOCK_SIZE;
		length = 0;
		empty = true;
		setBytes(bytes);
	}

	public CharBuffer(byte[] bytes, int byteLen) {
		this.chars = new char[ BLOCK_SIZE ];
		capacity = BLOCK_SIZE;
		length = 0;
		empty = true;
		setBytesLen(bytes, byteLen);
	}

	public CharBuffer(char[] chars) {
		this.chars = new char[ BLOCK_SIZE ];
		capacity = BLOCK_SIZE;
		length = 0;
		empty = true;
		setChars(chars);
	}

	/**
	 * The argument goes through ensureCapacity, so the result holds at least one block, rounded to
	 * a multiple of 64: 200001 becomes 200064.
	 */
	public CharBuffer(int capacity) {
		this.chars = new char[ BLOCK_SIZE ];
		this.capacity = BLOCK_SIZE;
		length = 0;
		empty = true;
		ensureCapacity(capacity);
	}

	/**
	 * Encodes with the platform default charset and decodes the bytes again through decodeChars. A
	 * one-byte encoding such as "A" takes the single-byte path, and a string that encodes to no
	 * bytes yields null. Several callers rely on that null to mean "no replacement text".
	 */
	public static char[] toChars(String textStr) {
		if ( textStr == null ) {
			return null;
		}
		try {
			byte[] bytes = textStr.getBytes();
			return decodeChars(bytes, -1);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A negative byteLen means the whole array. Returns null for null input, zero length, a null
	 * decoder result or any exception.
	 */
	public static char[] decodeChars(byte[] bytes, int byteLen) {
		try {
			if ( bytes == null ) {
				return null;
			}
			if (byteLen < 0) byteLen = bytes.length;
			if (byteLen <= 0) {
				return null;
			}
			// A single byte skips the decoder and is widened as an unsigned value 0..255.
			if (byteLen <= 1) {
				char[] singleChars = new char[1];
				singleChars[0] = byteLen <= 0 ? (char)0 : (char) (bytes[0] & 0xFF);
				return singleChars;
			}
			byte[] twoByteBytes = KoreanTextDecoder.decodeTwoByteToBytes(null, bytes, byteLen);
			if ( twoByteBytes == null ) {
				return null;
			}
			// An odd trailing byte from the decoder is dropped by the division.
			int charLen = twoByteBytes.length / 2;
			if (charLen <= 0) {
				return null;
			}
			char[] chars = new char[charLen];
			for (int i = 0; i < charLen; i++) {
				int bytePos = i * 2;
				// Low byte first: the pair 0x00, 0xAC gives 0x00 + 0xAC * 256 = 0xAC00.
				chars[i] = (char) ((twoByteBytes[bytePos] & 0xFF) + ((twoByteBytes[bytePos+1] & 0xFF) * 256));
			}
			return chars;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * validLen is a count from position 0; a negative value means up to charLen.
	 */
	public static String charsToString(char[] chars, int charLen, int validLen) {
		return decodeRange(null, chars, charLen, 0, validLen, false);
	}

	public static String charsToStringRange(char[] chars, int charLen, int startPos, int endPos, boolean ignoreCase) {
		return decodeRange(null, chars, charLen, startPos, endPos, ignoreCase);
	}

	/**
	 * endPos is a count, not an end index: a negative value means to the end, and it is clipped so
	 * start plus count stays within charLen. With charLen 10, start 4 and count 8, the count
	 * becomes 6 and chars 4..9 are returned. An array whose element 0 is NUL yields "" whatever
	 * startPos is.
	 */
	public static String decodeRange(Context context, char[] chars, int charLen, int startPos, int endPos, boolean ignoreCase) {
		if (chars == null) {
			return "";
		}
		if (startPos < 0) startPos = 0;
		if (charLen <= 0) {
			return "";
		}
		if (startPos >= charLen) {
			return "";
		}
		if (endPos < 0) endPos = charLen;
		if (endPos <= 0) {
			return "";
		}
		try {
			if ( chars[0] == '\0') {
				return "";
			}
			if ( startPos >= charLen) {
				return "";
			}
			if ( startPos + endPos > charLen) {
				endPos = charLen - startPos;
			}
			if ( endPos <= 0) {
				return "";
			}
			// Every non-empty result first calls this static decoder reset, so each conversion to
			// String has this side effect.
			KoreanTextDecoder.resetBomLength();
			return new String(chars, startPos, endPos);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns an exact-length copy. An empty buffer gives a one-element array holding NUL, which
	 * replaceFirstChars and decodeRange treat as no text.
	 */
	public char[] getCopyOfChars() {
		try {
			int len = length;
			if (len <= 0) {
				len = 1;
			}
			char[] curr = new char[len];
			curr[0] = '\0';
			if (length > 0) {
				System.arraycopy(chars, 0, curr, 0, length);
			}
			return curr;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isEmpty() {
		return empty;
	}

	/**
	 * Clears the content first, so this resizes for new content rather than preserving the old. A
	 * new array is made only when the rounded size exceeds the current capacity. With 0, the size
	 * becomes 163840 + 63 rounded down to 163840, so an existing block is kept and the call only
	 * empties the buffer.
	 */
	public CharBuffer ensureCapacity(int capacity) {
		try {
			clear();
			if ( capacity < BLOCK_SIZE ) {
				capacity = BLOCK_SIZE;
			}
			// round up to a multiple of 64
			capacity += 63;
			int newCapacity = capacity / 64 * 64;
			if ( this.capacity < newCapacity ) {
				chars = new char[newCapacity];
				this.capacity = newCapacity;
			}
		} catch (Exception e) {}
		return this;
	}

	public CharBuffer setStr(String textStr) {
		clear();
		return appendStr(textStr);
	}

	/**
	 * If other has no chars, the count 0 makes appendRange return early and this buffer stays
	 * empty.
	 */
	public CharBuffer setBuffer(CharBuffer other) {
		clear();
		return setCharsLen(other.chars, other.length);
	}

	public CharBuffer setChars(char[] chars) {
		clear();
		return appendChars(chars, -1);
	}

	public CharBuffer setCharsLen(char[] chars, int charLen) {
		clear();
		return appendChars(chars, charLen);
	}

	/**
	 * The third argument is a char count, passed on as appendRange's charLen.
	 */
	public CharBuffer setRange(char[] chars, int startPos, int endPos) {
		clear();
		return appendRange( chars, startPos, endPos );
	}
	public CharBuffer setBytes(byte[] bytes) {
		clear();
		return appendBytes( bytes, -1 );
	}

	public CharBuffer setBytesLen(byte[] bytes, int byteLen) {
		clear();
		return appendBytes( bytes, byteLen );
	}

	/**
	 * endPos is a byte count from startPos, with a negative value meaning the rest of the array.
	 * Pairs are read low byte first and an odd last byte is ignored, so {0x41,0x00,0x42,0x00}
	 * gives "AB". The new array needs no copy because clear already set length to 0, and the chars
	 * are written from index 0.
	 */
	public CharBuffer setBytesLE(byte[] bytes, int startPos, int endPos) {
		clear();
		if ( bytes == null) {
			return this;
		}
		try {
			if (endPos < 0) endPos = bytes.length - startPos;
			int newCharLen = endPos / 2;
			if ( newCharLen == 0 ) {
				return this;
			}
			if ( length + newCharLen > capacity ) {
				int blockCount = (length + newCharLen + (BLOCK_SIZE-1)) / BLOCK_SIZE;
				int newCapacity = blockCount * BLOCK_SIZE;
				chars = new char[ newCapacity ];
				capacity = newCapacity;
			}
			length += newCharLen;
			for ( int i=0; i < newCharLen; i++ ) {
				chars[i] = (char)((int)(bytes[ (i * 2) + startPos ] & 0xFF) + ((int)(bytes[ (startPos + i * 2 + 1) ] & 0xFF ) * 256));
			}
			empty = false;
		} catch (Exception e) {}
		return this;
	}


	/**
	 * Same as setBytesLE with the high byte first, so {0x00,0x41} gives 'A'.
	 */
	public CharBuffer setBytesBE(byte[] bytes, int startPos, int endPos) {
		clear();
		if ( bytes == null) {
			return this;
		}
		try {
			if (endPos < 0) endPos = bytes.length - startPos;
			int newCharLen = endPos / 2;
			if ( newCharLen == 0 ) {
				return this;
			}
			if ( length + newCharLen > capacity ) {
				int blockCount = (length + newCharLen + (BLOCK_SIZE-1)) / BLOCK_SIZE;
				int newCapacity = blockCount * BLOCK_SIZE;
				chars = new char[ newCapacity ];
				capacity = newCapacity;
			}
			length += newCharLen;
			for ( int i=0; i < newCharLen; i++ ) {
				chars[i] = (char)((int)(bytes[ (startPos + i * 2 + 1) ] & 0xFF ) + ((int)(bytes[ (i * 2) + startPos ] & 0xFF) * 256));
			}
			empty = false;
		} catch (Exception e) {}
		return this;
	}

	/**
	 * Copies the array reference, not its contents, so later in-place edits through either buffer
	 * show in both until one of them reallocates.
	 */
	public CharBuffer copyTo(CharBuffer curr ) {
		curr.capacity = capacity;
		curr.length = length;
		curr.chars = chars;
		curr.empty = empty;
		return curr;
	}

	public CharBuffer appendStr(String textStr) {
		char[] curr = toChars(textStr);
		if ( curr == null ) {
			return this;
		}
		return appendChars( curr, curr.length );
	}

	/**
	 * Keeps the array and capacity, so the old chars remain beyond the new length.
	 */
	public void clear() {
		empty = true;
		length = 0;
	}

	/**
	 * Capacity is set to 1024 while the array holds 1034 elements, so growth starts once length
	 * would pass 1024.
	 */
	public void reset() {
		empty = true;
		length = 0;
		capacity = 1024;
		chars = new char[1024 + 10];
	}

	public CharBuffer appendChars(char[] chars, int charLen) {
		return appendRange(chars, 0, charLen);
	}

	public int getLength() {
		return length;
	}

	public int size() {
		return length;
	}

	public int length() {
		return length;
	}
	/**
	 * A negative charLen means the whole array, which only fits when startPos is 0. A range
	 * running past the source's end leaves the buffer unchanged. Growth keeps the old content and
	 * rounds up to whole blocks: with length 163800, appending 100 needs 163900, giving (163900 +
	 * 163839) / 163840 = 2 blocks, so 327680 chars.
	 */
	public CharBuffer appendRange(char[] chars, int startPos, int charLen) {
		if ( chars == null ) {
			return this;
		}
		try {
			if (charLen < 0) charLen = chars.length;
			if (charLen <= 0) {
				return this;
			}
			if (startPos + charLen > chars.length) {
				return this;
			}
			if (length + charLen > capacity) {
				int blockCount = (length + charLen + (BLOCK_SIZE-1)) / BLOCK_SIZE;
				int newCapacity = blockCount * BLOCK_SIZE;
				char[] curr = new char[newCapacity];
				if (length > 0) {
					System.arraycopy(this.chars, 0, curr, 0, length);
				}
				capacity = newCapacity;
				this.chars = curr;
			}
			System.arraycopy(chars, startPos, this.chars, length, charLen);
			length += charLen;
			empty = false;
		} catch (Exception e) {}
		return this;
	}


	public CharBuffer appendBytes(byte[] bytes, int byteLen) {
		if ( bytes == null ) {
			return this;
		}
		char[] curr = decodeChars(bytes, byteLen);
		return appendChars( curr, -1 );
	}

	/**
	 * Grows by the same whole-block rule as appendRange, copying existing chars first.
	 */
	public CharBuffer appendChar(char ch ) {
		try {
			if ( length + 1 > capacity ) {
				int blockCount = (length + 1 + (BLOCK_SIZE-1)) / BLOCK_SIZE;
				int newCapacity = blockCount * BLOCK_SIZE;
				char[] curr = new char[newCapacity];
				if ( length > 0 ) {
					System.arraycopy( this.chars, 0, curr, 0, length );
				}
				capacity = newCapacity;
				this.chars = curr;
			}
			this.chars[length] = ch;
			length++;
			empty = false;
		} catch (Exception e) {}
		return this;
	}

	/**
	 * Returns the index just after the replaced char, or length when startPos is past the end or
	 * nothing matches. Matching uses normalizeChar; newChar is stored as given.
	 */
	public int replaceFirstChar(int startPos, char oldChar, char newChar, boolean ignoreCase ) {
		try {
			if (startPos >= length) {
				return length;
			}
			char searchChar = (char)normalizeChar( oldChar, ignoreCase );
			for( int i = startPos; i < length; i++ ) {
				char currChar = (char)normalizeChar( chars[i], ignoreCase );
				if ( currChar == searchChar ) {
					chars[i] = newChar;
					return i+1;
				}
			}
		} catch (Exception e) {}
		return length;
	}

	/**
	 * An empty newStr converts to null, so the match is removed.
	 */
	public int replaceFirstStr(int startPos, String oldStr, String newStr, boolean ignoreCase ) {
		return replaceFirstChars(startPos, toChars(oldStr), toChars(newStr), ignoreCase);
	}

	/**
	 * Finds the first match at or after startPos and builds prefix, replacement and suffix in a
	 * temporary buffer, which setChars then copies back. Replacement text counts as empty when
	 * null, zero-length or starting with NUL. Replacing "-" with "+" in "a-b-c" from 2 matches at
	 * 3, gives "a-b+c" and returns 3; no match returns -1.
	 */
	public int replaceFirstChars(int startPos, char[] oldChars, char[] newChars, boolean ignoreCase ) {
		if ( oldChars == null) {
			return -1;
		}
		int pos = indexOfCharsFrom(startPos, oldChars, ignoreCase);
		if ( pos < 0 ) {
			return -1;
		}
		try {
			int newLen = newChars != null && newChars.length > 0 && newChars[0] != '\0' ? newChars.length : 0;
			// Sizes the temporary buffer to at least the current capacity, or to enough whole
			// blocks for the grown text.
			int newLength = capacity;
			if (length + newLen > newLength) {
				int blockCount = (length + newLen + (BLOCK_SIZE-1)) / BLOCK_SIZE;
				newLength = blockCount * BLOCK_SIZE;
			}
			CharBuffer curr = new CharBuffer( newLength );
			if ( pos > 0 ) {
				curr.appendRange( this.chars, 0, pos );
			}
			if ( newLen > 0 && newChars != null) {
				curr.appendRange( newChars, 0, newLen );
			}
			if ( pos + oldChars.length <= length ) {
				curr.appendRange( this.chars, pos + oldChars.length, length - (pos + oldChars.length) );
			}
			setChars(curr.getCopyOfChars());
		} catch (Exception e) {}
		return pos;
	}

	/**
	 * replaceFirstChar returns length both when it replaced the last char and when it found
	 * nothing. The last char, saved before each call, tells the two apart. For "ab" with 'a', the
	 * first call replaces at 0; the second returns 2, the saved last char 'b' differs from 'a',
	 * and the loop stops with a count of 1.
	 */
	public int replaceAllChar(int startPos, char oldChar, char newChar, boolean ignoreCase ) {
		int replaceCount = 0;
		int pos = startPos;
		while ( pos < this.length ) {
			char lastChar = this.length > 0 ? chars[this.length - 1] : '\0';
			int res = replaceFirstChar(pos, oldChar, newChar, ignoreCase);
			if ( res >= this.length && normalizeChar(lastChar, ignoreCase) != normalizeChar(oldChar, ignoreCase) ) {
				break;
			}
			if ( res >= 0 ) {
				pos = res;
			} else {
				pos++;
			}
			replaceCount++;
		}
		return replaceCount;
	}

	public int replaceAllStr(int startPos, String oldStr, String newStr, boolean ignoreCase ) {
		return replaceAllSeq(startPos, toChars(oldStr), toChars(newStr), ignoreCase);
	}

	/**
	 * Returns the number of replacements, or -1 for null or empty oldChars or a startPos outside
	 * the buffer. Replacing "X" by "YY" in "aXbXc" matches at 1, then resumes at 3 and matches at
	 * 4, gives "aYYbYYc" and returns 2.
	 */
	public int replaceAllSeq(int startPos, char[] oldChars, char[] newChars, boolean ignoreCase ) {
		int replaceCount = 0;
		if ( oldChars == null ) {
			return -1;
		}
		if ( startPos < 0 ) {
			return -1;
		}
		if ( startPos >= this.length ) {
			return -1;
		}
		if ( oldChars.length <= 0 ) {
			return -1;
		}
		// Computed the same way as in replaceFirstChars, so the resume point lands just after what
		// was inserted.
		int newLen = newChars != null && newChars.length > 0 && newChars[0] != '\0' ? newChars.length : 0;
		int pos = startPos;
		while (pos >= 0) {
			pos = replaceFirstChars(pos, oldChars, newChars, ignoreCase);
			if (pos < 0) {
				break;
			}
			replaceCount++;
			// continue after the inserted text so it is not searched again
			pos += newLen;
			if ( pos >= length ) {
				break;
			}
		}
		return replaceCount;
	}

	public int replaceBetweenStr(int startPos, String oldStartStr, String oldEndStr, String newStr, boolean ignoreCase) {
		return replaceBetween(startPos, toChars(oldStartStr), toChars(oldEndStr), toChars(newStr), ignoreCase);
	}

	/**
	 * Finds the start marker, takes the span from it through the first end marker after it, end
	 * marker included, and replaces that span once. Unlike replaceAfter, newChars must be non-null
	 * and non-empty, otherwise -1 is returned.
	 */
	public int replaceBetween(int startPos, char[] oldStartChars, char[] oldEndChars, char[] newChars, boolean ignoreCase) {
		if ( oldStartChars == null ) {
			return -1;
		}
		if ( oldEndChars == null ) {
			return -1;
		}
		if ( newChars == null ) {
			return -1;
		}
		if ( startPos < 0 ) {
			return -1;
		}
		if ( startPos >= this.length ) {
			return -1;
		}
		if ( oldStartChars.length <= 0 ) {
			return -1;
		}
		if ( oldEndChars.length <= 0 ) {
			return -1;
		}
		if ( newChars.length <= 0 ) {
			return -1;
		}
		try {
			int startPos2 = indexOfCharsFrom( startPos, oldStartChars, ignoreCase );
			if (startPos2 < 0) {
				return -1;
			}
			char[] oldChars = substringBetweenChars( startPos2, oldStartChars, oldEndChars, ignoreCase );
			if ( oldChars == null ) {
				return -1;
			}
			return replaceFirstChars( startPos2, oldChars, newChars, ignoreCase );
		} catch (Exception e) {
			return -1;
		}
	}
	public int replaceAllAfterStr(int startPos, String oldStartStr, String oldEndStr, String newStr, boolean ignoreCase) {
		return replaceAllAfter(startPos, toChars(oldStartStr), toChars(oldEndStr), toChars(newStr), ignoreCase);
	}

	/**
	 * Each pass takes the next start..end span and removes or replaces every copy of that exact
	 * text via replaceAllSeq. With "<", ">" and no new text, "a<b>c<d>e" becomes "ac<d>e" and then
	 * "ace". Returns -1 for invalid arguments and otherwise 0, however many spans were replaced.
	 */
	public int replaceAllAfter(int startPos, char[] oldStartChars, char[] oldEndChars, char[] newChars, boolean ignoreCase) {
		if ( oldStartChars == null ) {
			return -1;
		}
		if ( oldEndChars == null ) {
			return -1;
		}
		if ( startPos < 0 ) {
			return -1;
		}
		if ( startPos >= this.length ) {
			return -1;
		}
		if ( oldStartChars.length <= 0 ) {
			return -1;
		}
		if ( oldEndChars.length <= 0 ) {
			return -1;
		}
		int newLen = newChars != null && newChars.length > 0 ? newChars.length : 0;
		int pos = startPos;
		while (pos >= 0) {
			pos = indexOfCharsFrom( pos, oldStartChars, ignoreCase );
			if (pos < 0) {
				break;
			}
			char[] oldStringChars = substringBetweenChars( pos, oldStartChars, oldEndChars, ignoreCase );
			if ( oldStringChars == null ) {
				break;
			}
			int res = replaceAllSeq( pos, oldStringChars, newChars, ignoreCase );
			// Stops when replaceAllSeq replaced nothing or rejected its arguments, so a span that
			// cannot be replaced cannot loop forever.
			if ( res <= 0) {
				break;
			}
			pos += newLen;
			if (pos >= length) {
				break;
			}
		}
		return 0;
	}

	/**
	 * Compacts in place from startPos, keeping earlier chars, and writes NUL after the new end
	 * when it shrank. Removing ',' from "a,b,c" leaves "abc" with length 3.
	 */
	public CharBuffer removeChar(int startPos, char ch, boolean ignoreCase ) {
		try {
			int newPos = startPos;
			char curr = (char)normalizeChar(ch, ignoreCase );
			for( int i = startPos; i < length; i++ ) {
				char currChar = (char)normalizeChar( chars[i], ignoreCase );
				if ( currChar != curr ) {
					chars[newPos] = chars[i];
					newPos++;
				}
			}
			if ( newPos < length ) {
				chars[newPos] = '\0';
			}
			length = newPos;
		} catch (Exception e) {}
		return this;
	}

	/**
	 * startPos is an offset into the new text, not into the buffer; the new chars always go to the
	 * front.
	 */
	public CharBuffer prepend(int startPos, String newStr) {
		char[] newChars = toChars(newStr);
		return prependChars(newChars, startPos, -1);
	}

	/**
	 * startPos plus the count must fit within newChars, or nothing changes.
	 */
	public CharBuffer prependChars(char[] newChars, int startPos, int newCharLen) {
		if ( newChars == null ) {
			return this;
		}
		try {
			if (newCharLen < 0) newCharLen = newChars.length;
			if (newCharLen <= 0) {
				return this;
			}
			if (startPos + newCharLen > newChars.length) {
				return this;
			}
			// Always allocates a fresh block-rounded array, writing the new text first and the old
			// content after it: length 10 plus 5 new chars needs one block.
			int newLength = newCharLen + length;
			int blockCount = (newLength + (BLOCK_SIZE-1)) / BLOCK_SIZE;
			int newCapacity = blockCount * BLOCK_SIZE;
			char[] curr = new char[newCapacity];
			System.arraycopy(newChars, startPos, curr, 0, newCharLen);
			if (length > 0) {
				System.arraycopy(this.chars, 0, curr, newCharLen, this.length);
			}
			this.capacity = newCapacity;
			this.chars = curr;
			this.length += newCharLen;
			empty = false;
		} catch (Exception e) {}
		return this;
	}

	/**
	 * Only shrinks: a newLength at or above length does nothing, and a negative one throws inside
	 * the try and leaves the buffer unchanged.
	 */
	public CharBuffer truncate(int newLength ) {
		try {
			if ( this.length <= 0 ) {
				return this;
			}
			if ( this.capacity <= 0 ) {
				return this;
			}
			if ( newLength >= this.length ) {
				return this;
			}
			chars[newLength] = '\0';
			this.length = newLength;
		} catch (Exception e) {}
		return this;
	}

	/**
	 * Each half may rebuild the array through setChars.
	 */
	public CharBuffer trim () {
		trimStart();
		trimEnd();
		return this;
	}

	/**
	 * Counts leading space, CR, LF, tab, U+3000 and U+00A0. All-whitespace content is emptied
	 * through ensureCapacity(0); otherwise the kept tail is copied out and reloaded with setChars.
	 */
	public CharBuffer trimStart () {
		int trimCount = 0;
		try {
			int startPos = 0;
			for( ; startPos  < length; startPos++ ) {
				if (    chars[startPos] == ' ' ||
						chars[startPos] == '\r' ||
						chars[startPos] == '\n' ||
						chars[startPos] == '\t' ||
						chars[startPos] == 0x3000 ||
						chars[startPos] == 0xA0
						)
				{
					trimCount++;
				} else {
					break;
				}
			}
			if ( trimCount > 0 ) {
				int newLength = length - trimCount;
				if ( newLength <= 0 ) {
					ensureCapacity(0);
					return this;
				}
				char[] newChars = new char[ newLength ];
				System.arraycopy( chars, trimCount, newChars, 0, newLength );
				setChars( newChars );
			}
		} catch (Exception e) {}
		return this;
	}

	/**
	 * Also drops DEL (0x7F), which trimStart keeps. It rebuilds the array even when nothing was
	 * trimmed, and an empty buffer goes through ensureCapacity(0).
	 */
	public CharBuffer trimEnd () {
		try {
			int newLength = length;
			for( int i= length-1; i >= 0; i-- ) {
				if (        chars[i] == ' ' ||
						chars[i] == '\r' ||
						chars[i] == '\n' ||
						chars[i] == '\t' ||
						chars[i] == 0x3000 ||
						chars[i] == 0xA0 ||
						chars[i] == 0x7F
						)
				{
					newLength--;
				} else {
					break;
				}
			}
			if ( newLength <= 0 ) {
				ensureCapacity( 0 );
				return this;
			}
			char[] newChars = new char[ newLength ];
			System.arraycopy( chars, 0, newChars, 0, newLength );
			setChars(newChars);
		} catch (Exception e) {}
		return this;
	}

	/**
	 * Returns the first non-whitespace index in [startPos, endPos), or endPos if all are
	 * whitespace. endPos must be a valid index below length, otherwise -1. For "  ab" with 0 and 3
	 * it returns 2.
	 */
	public int skipWhitespaceFrom(int startPos, int endPos) {
		try {
			if ( endPos < 0 || endPos >= this.length ) {
				return -1;
			}
			if ( startPos < 0 || startPos > endPos ) {
				return -1;
			}
			int currPos = startPos;
			for( ; currPos < endPos; currPos++ ) {
				if (currPos >= length) break;
				if (        chars[currPos] == ' ' ||
						chars[currPos] == '\r' ||
						chars[currPos] == '\n' ||
						chars[currPos] == '\t' ||
						chars[currPos] == 0x3000 ||
						chars[currPos] == 0xA0
				) {
					startPos++;
				} else {
					break;
				}
			}
			return startPos;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Returns a count, not an index: the number of chars from startPos through the last
	 * non-whitespace char at or before endPos, both ends inclusive. For "ab  " with 0 and 3 it
	 * starts at 4, drops the two spaces and returns 2; all whitespace gives 0.
	 */
	public int lastNonWhitespace(int startPos, int endPos) {
		try {
			if (endPos < 0 || endPos >= this.length) {
				return -1;
			}
			if (startPos < 0 || startPos > endPos) {
				return -1;
			}
			int currPos = endPos - startPos + 1;
			if (currPos < 0) {
				return -1;
			}
			for (; endPos >= startPos; endPos--) {
				if (chars[endPos] == ' ' ||
						chars[endPos] == '\r' ||
						chars[endPos] == '\n' ||
						chars[endPos] == '\t' ||
						chars[endPos] == 0x3000 ||
						chars[endPos] == 0xA0 ||
						chars[endPos] == 0x7F
				) {
					currPos--;
				} else {
					break;
				}
			}
			return currPos;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Returns the length of the trimmed span inside the inclusive range, not its start. For "  ab
	 * " with 0 and 5 the start moves to 2 and the result is 2.
	 */
	public int trimmedRangeLength (int startPos, int endPos) {
		try {
			startPos = skipWhitespaceFrom( startPos, endPos );
			if (startPos < 0) {
				return -1;
			}
			endPos = lastNonWhitespace( startPos, endPos );
			return endPos;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Returns 0 only on a full match. A nonzero value is either a char difference or -1 for
	 * running past either end.
	 */
	public int matchesAt(int startPos, char[] otherChars, boolean ignoreCase ) {
		return compareRange( startPos, otherChars, -1, ignoreCase );
	}

	public int matchesAtStr(int startPos, String otherChars, boolean ignoreCase ) {
		return matchesAt( startPos, toChars(otherChars), ignoreCase );
	}

	/**
	 * Scans backward from the last valid char down to startPos and returns the highest matching
	 * index.
	 */
	public int lastIndexOfChar(int startPos, char ch, boolean ignoreCase ) {
		try {
			char searchChar = (char)normalizeChar(ch, ignoreCase );
			for( int i= this.currentLength()-1; i >= startPos && i >= 0; i-- ) {
				char currChar = (char)normalizeChar( chars[i], ignoreCase );
				if ( currChar == searchChar ) {
					return i;
				}
			}
		} catch (Exception e) {}
		return -1;
	}

	public int indexOfChar(int startPos, char ch, boolean ignoreCase ) {
		return indexOfCharIn(startPos, -1, ch, ignoreCase);
	}

	public int indexOfStr(int startPos, int endPos, String searchStr, boolean ignoreCase ) {
		return indexOfChars(startPos, endPos, toChars(searchStr), ignoreCase );
	}

	/**
	 * endPos is a count from startPos, with a negative value meaning to the end. With length 10,
	 * start 3 and -1, the count is clipped to 7 and indices 3..9 are searched. NUL is never found.
	 */
	public int indexOfCharIn(int startPos, int endPos, char ch, boolean ignoreCase ) {
		if (ch == '\0') {
			return -1;
		}
		if( startPos < 0 ) {
			return -1;
		}
		try {
			if (startPos >= length) {
				return -1;
			}
			if (endPos < 0) {
				endPos = length;
			}
			if (startPos + endPos >= length) {
				endPos = length - startPos;
			}
			if (endPos <= 0) {
				return -1;
			}
			endPos += startPos;
			char searchChar = (char) normalizeChar(ch, ignoreCase);
			for (int i = startPos; i < length && i < endPos; i++) {
				char currChar = (char) normalizeChar(chars[i], ignoreCase);
				if (currChar == searchChar) {
					return i;
				}
			}
		} catch (Exception e) {}
		return -1;
	}

	/**
	 * Uses the same count-from-startPos rule and needs the whole pattern to fit after startPos.
	 * Each candidate is filtered on its first char before the full compare. "ca" in "abcabc" from
	 * 0 is found at 2.
	 */
	public int indexOfChars(int startPos, int endPos, char[] searchChars, boolean ignoreCase) {
		try {
			if (searchChars == null || searchChars.length <= 0) {
				return -1;
			}
			if (startPos < 0) {
				return -1;
			}
			if (startPos >= length) {
				return -1;
			}
			if (endPos < 0) {
				endPos = length;
			}
			if (startPos + endPos >= length) {
				endPos = length - startPos;
			}
			if (endPos <= 0) {
				return -1;
			}
			if (searchChars.length > endPos) {
				return -1;
			}
			if (searchChars.length > length) {
				return -1;
			}
			if (searchChars.length + startPos > length) {
				return -1;
			}
			endPos += startPos;
			if (searchChars.length <= 0) {
				return -1;
			}
			int firstChar = normalizeChar(searchChars[0], ignoreCase);
			for (int i = startPos; i < length && i < endPos; i++) {
				// Zero means the first char matches after case folding.
				int matchPos = normalizeChar(chars[i], ignoreCase) - firstChar;
				if (searchChars.length == 1 && matchPos == 0) {
					return i;
				}
				if (matchPos != 0) {
					continue;
				}
				if (matchesAt(i, searchChars, ignoreCase) == 0) {
					return i;
				}
			}
		} catch (Exception e) {}
		return -1;
	}
	public int indexOfStrFrom(int startPos, String searchChars, boolean ignoreCase) {
		return indexOfCharsFrom(startPos, toChars(searchChars), ignoreCase);
	}
	public int indexOfCharsFrom(int startPos, char[] searchChars, boolean ignoreCase) {
		return indexOfChars(startPos, -1, searchChars, ignoreCase);
	}

	public int compareRangeStr(int startPos, String otherStr, int compareLen, boolean ignoreCase ) {
		return compareRange(startPos, toChars(otherStr), compareLen, ignoreCase);
	}

	/**
	 * Returns the difference of the first unequal pair after normalizeChar, or 0 when compareLen
	 * chars match. -1 also marks bad arguments or either array ending, so comparing "abc" with
	 * "abd" gives 'c' - 'd' = -1, the same as an error.
	 */
	public int compareRange(int startPos, char[] otherChars, int compareLen, boolean ignoreCase ) {
		if ( otherChars == null ) {
			return -1;
		}
		if ( startPos < 0 ) {
			return -1;
		}
		try {
			if ( startPos >= length ) {
				return -1;
			}
			if ( compareLen < 0 ) {
				compareLen = otherChars.length;
			}
			if ( compareLen <= 0 ) {
				return -1;
			}
			for (int i=0; i < compareLen; i++ ) {
				if ( i+startPos >= length || i >= otherChars.length) {
					return -1;
				}
				char curr = (char)normalizeChar(chars[i+startPos], ignoreCase);
				char other = (char)normalizeChar( otherChars[i], ignoreCase );
				int diff = curr - other;
				if ( diff != 0 ) {
					return diff;
				}
			}
		} catch (Exception e) {}
		return 0;

	}

	public char[] substringBetween(int startPos, String startStr, String endStr, boolean ignoreCase) {
		return substringBetweenChars(startPos, toChars(startStr), toChars(endStr), ignoreCase );
	}

	/**
	 * The end search starts just after the start marker, so the two cannot overlap. The copy
	 * includes both markers: in "x<b>y</b>z" the start is 1, the end is 5, and the length is 5 + 4
	 * - 1 = 8, giving "<b>y</b>".
	 */
	public char[] substringBetweenChars(int startPos, char[] startChars, char[] endChars, boolean ignoreCase) {
		try {
			if ( startChars == null || endChars == null) {
				return null;
			}
			int startOffset = indexOfCharsFrom(startPos, startChars, ignoreCase);
			if ( startOffset < 0 ) {
				return null;
			}
			int endOffset = indexOfCharsFrom(startOffset+startChars.length, endChars, ignoreCase);
			if ( endOffset < 0 ) {
				return null;
			}
			int stringLen = endOffset + endChars.length - startOffset;
			if ( stringLen <= 0 ) {
				return null;
			}
			char[] outChars = new char[stringLen];
			System.arraycopy( chars, startOffset, outChars, 0, stringLen );
			return outChars;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean extractBetweenInto(CharBuffer out, int startPos, String startStr, String endStr, boolean ignoreCase) {
		return extractBetweenCharsInto(out, startPos, toChars(startStr), toChars(endStr), ignoreCase);
	}


	public boolean extractBetweenCharsInto(CharBuffer out, int startPos, char[] startChars, char[] endChars, boolean ignoreCase) {
		char[] curr = substringBetweenChars(startPos, startChars, endChars, ignoreCase);
		if (curr == null) {
			// toChars yields null for an empty string, so this only clears out.
			out.setStr("");
			return false;
		}
		out.setChars(curr);
		return true;
	}

	public List<String> extractTagValuesStr(int startPos, String startTagStr, String endTagStr, String keyStr1, String keyStr2, boolean ignoreCase) {
		return extractTagValues(startPos, toChars(startTagStr), toChars(endTagStr), toChars(keyStr1), toChars(keyStr2), ignoreCase);
	}

	// Collects tag spans from the body whose text after the tag start matches one of the keys;
	// returns null when the body has other readable text left once all tags are removed.
	public List<String> extractTagValues(int startPos, char[] startTagChars, char[] endTagChars, char[] keyChars1, char[] keyChars2, boolean ignoreCase) {
		// keyChars1 is required and keyChars2 is optional. Each collected entry is the whole span
		// from a start tag through the next end tag, stored as a String.
		if ( startTagChars == null ) {
			return null;
		}
		if ( endTagChars == null ) {
			return null;
		}
		if ( startPos < 0 ) {
			return null;
		}
		if ( startPos >= this.length ) {
			return null;
		}
		if ( startTagChars.length <= 0 ) {
			return null;
		}
		if ( endTagChars.length <= 0 ) {
			return null;
		}
		if ( keyChars1 == null || keyChars1.length <= 0 ) {
			return null;
		}
		// Works on a copy of the body span, located case-sensitively with these fixed markers,
		// whatever the tag arguments are.
		char[] bodyChars = substringBetween(startPos, "<body", "</body>", false);
		if (bodyChars == null) {
			return null;
		}
		CharBuffer curr = new CharBuffer(bodyChars);
		curr.replaceBetweenStr(0, "<body ", ">", "", true);
		curr.replaceFirstStr(0, "</body>", "", true);
		List<String> textList = new ArrayList<String>();
		int pos = 0;
		while (pos >= 0) {
			boolean hasKey = false;
			pos = curr.indexOfCharsFrom(pos, startTagChars, ignoreCase);
			if (pos < 0) break;
			char[] targetChars = curr.substringBetweenChars(pos, startTagChars, endTagChars, ignoreCase);
			if (targetChars == null) break;
			// A key must begin one char after the tag start's first char: with "<" and key "img",
			// "<img src=x>" matches. Moving by one also makes the next search begin past this tag.
			pos += 1;
			if (0 == curr.matchesAt(pos, keyChars1, ignoreCase)) {
				hasKey = true;
				pos += 0;
			} else
			if ( keyChars2 != null && keyChars2.length > 0 ) {
				if (0 == curr.matchesAt(pos, keyChars2, ignoreCase)) {
					hasKey = true;
					pos += 0;
				}
			}
			if ( hasKey ) {
				// The -1 count converts the whole span.
				String subStr = charsToString(targetChars, targetChars.length, -1);
				textList.add(subStr);
			}
			if (pos >= this.length) {
				break;
			}
		}
		if (textList.size() <= 0) {
			return null;
		}
		// Removes every <...> span so only text outside tags remains for the check below.
		curr.replaceAllAfterStr(0, "<", ">", "", true);
		curr.trim();
		int charCount = curr.currentLength();
		if (charCount > 0) {
			// Any ASCII digit or letter, or any char above 255, counts as readable text.
			for (int i=0; i < charCount; i++) {
				if ( curr.chars[i] >= '0' && curr.chars[i] <= '9' ) {
					return null;
				}
				if ( curr.chars[i] >= 'a' && curr.chars[i] <= 'z' ) {
					return null;
				}
				if ( curr.chars[i] >= 'A' && curr.chars[i] <= 'Z' ) {
					return null;
				}
				if ( curr.chars[i] > 255 ) {
					return null;
				}
			}
		}
		return textList;
	}

 	/**
 	 * Passes the length both as the array size and as the count, so the whole valid content is
 	 * returned.
 	 */
 	public String asString() {
		return charsToString(chars, currentLength(), currentLength());
	}

	public String contextAround(int position, int beforeLength, int afterLength) {
		return contextAroundWith(null, position, beforeLength, afterLength);
	}

	/**
	 * Widens the window to at least 2 chars on each side and clips it to the buffer: position 10
	 * with 5 before and 1 after becomes 5..12, passed as start 5 and count 7.
	 */
	public String contextAroundWith(Context context, int position, int beforeLength, int afterLength) {
		if ( beforeLength <= 2 ) {
			beforeLength = 2;
		}
		if ( afterLength <= 2 ) {
			afterLength = 2;
		}
		int startPos = position - beforeLength;
		int endPos = position + afterLength;
		if ( startPos < 0 ) {
			startPos = 0;
		}
		if ( endPos > currentLength() ) {
			endPos = currentLength();
		}
		return decodeRange(context, chars, currentLength(), startPos, endPos - startPos, false);
	}

	/**
	 * endPos is passed on as a count, so substring(2, 3) returns three chars starting at 2.
	 */
	public String substring(int startPos, int endPos) {
		return decodeRange(null, chars, currentLength(), startPos, endPos, false);
	}

	@Override
	public String toString() {
		return asString();
	}

	/**
	 * Writes each char low byte first, the layout setBytesLE reads: 'A' becomes 0x41, 0x00.
	 */
	public byte[] toBytes() {
		byte[] bytes = new byte[ length * 2 ];
		for( int i=0; i < length; i++ ) {
			bytes[i*2] = (byte)(chars[i] & 0xFF);
			bytes[i*2+1] = (byte)(chars[i] / 256 & 0xFF);
		}
		return bytes;
	}

	public int currentLength() {
		return length;
	}

	/**
	 * Only ASCII a..z are folded to upper case; other letters, including accented ones, compare
	 * exactly. 'q' (113) becomes 81 ('Q').
	 */
	public int normalizeChar( char ch, boolean ignoreCase ) {
		int ich = ch;
		if ( ignoreCase && ich >= 'a' && ich <= 'z' ) {
			ich = ich - ('a' - 'A');
		}
		return ich;
	}

}
