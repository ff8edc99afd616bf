package com.melletra.commons.lang;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Holds text in a mutable char array that can be zeroed after use, which a String cannot. equals
 * and hashCode throw, so compare with isEqual.
 */
public final class SecureString {
	private char[] mArr = null;

	/**
	 * @param arr
	 *            - the underlying char array to use for the secure string.
	 */
	public SecureString(char[] arr) {
		// The caller's array is kept without copying, so clearing this string also clears the
		// caller's array, and writes to either show in both.
		if (arr == null) {
			throw new NullPointerException();
		}
		mArr = arr;
	}

	/**
	 * Creates a secure string from a byte array according to the provided
	 * charset.
	 * 
	 * @param arr
	 *            - the array to use as the secure string.
	 * @param cs
	 *            - the character set the provided string is encoded with.
	 */
	public SecureString(byte[] arr, SecCharset cs) {
		if (arr == null || cs == null) {
			throw new NullPointerException();
		}

		Charset charset;

		// Each branch replaces mArr with newly decoded chars; the source byte array is not cleared
		// here.
		switch (cs) {
		case UTF8:
			charset = Charset.forName("UTF-8");
			mArr = toArray(charset.decode(ByteBuffer.wrap(arr)));
			break;
		case UTF16:
			charset = Charset.forName("UTF-16");
			mArr = toArray(charset.decode(ByteBuffer.wrap(arr)));
			break;
		case UTF32:
			charset = Charset.forName("UTF-32");
			mArr = toArray(charset.decode(ByteBuffer.wrap(arr)));
			break;
		// NONE uses no charset: bytes are paired big-endian by toChars, the reverse of getBytes.
		case NONE:
			mArr = toChars(arr);
			break;
		// DEFAULT and any unlisted value use the platform charset, so the same bytes can decode
		// differently between machines.
		case DEFAULT:
		default:
			charset = Charset.defaultCharset();
			mArr = toArray(charset.decode(ByteBuffer.wrap(arr)));
			break;
		}
	}

	/**
	 * Creates a new, empty secure string.
	 */
	public SecureString() {
		// An empty array rather than null lets length, clear and the append methods run without
		// null checks.
		mArr = new char[0];
	}

	/**
	 * Two bytes make one char, high byte first, e.g. {0x00, 0x41} gives 'A'; the length is halved
	 * rounding down, so an odd final byte is dropped.
	 */
	private char[] toChars(byte[] bytes) {
		char[] carr = new char[bytes.length >> 1];
		for (int c = 0; c < carr.length; c++) {
			int off = c << 1;
			carr[c] = (char) (((bytes[off] & 0xff) << 8) + (bytes[off + 1] & 0xff));
		}
		return carr;
	}

	/**
	 * Copies only the decoded chars out of the buffer and zeros its backing array.
	 */
	private static char[] toArray(CharBuffer cb) {
		char[] out = Arrays.copyOfRange(cb.array(), cb.arrayOffset() + cb.position(),
				cb.arrayOffset() + cb.limit());
		Arrays.fill(cb.array(), (char) 0);
		return out;
	}

	/**
	 * Copies only the encoded bytes out of the buffer and zeros its backing array.
	 */
	private static byte[] toArray(ByteBuffer bb) {
		byte[] out = Arrays.copyOfRange(bb.array(), bb.arrayOffset() + bb.position(),
				bb.arrayOffset() + bb.limit());
		Arrays.fill(bb.array(), (byte) 0);
		return out;
	}

	/**
	 * Copies the contents of this instance's internal character array and of
	 * another secure string into a new character array. Both secure strings
	 * are then cleared and the mArr field of this class is changed to point to
	 * the new character array.
	 * 
	 * @param toAppend
	 *            - the secure string to append to this instance.
	 */
	public void appendAndClearOld(SecureString toAppend) {
		if (toAppend == null) {
			throw new NullPointerException();
		}

		// The combined array is filled before either source is cleared; clearing first would copy
		// zeros. Appending a string to itself works because both halves are copied before the
		// shared array is zeroed.
		char[] tmp = getArr();
		char[] toAppendArr = toAppend.getArr();
		int len = tmp.length;
		char[] newArr = new char[len + toAppendArr.length];

		for (int i = 0; i < len; i++) {
			newArr[i] = tmp[i];
		}

		for (int i = len; i < newArr.length; i++) {
			newArr[i] = toAppendArr[i - len];
		}

		// Both old arrays are zeroed in place, so anyone still holding them, for example through
		// getArr, now sees zeros.
		clear();
		toAppend.clear();

		mArr = newArr;
	}

	/**
	 * Copies the contents of this secure string's underlying character array
	 * and of the supplied character array into a new character array. Both old
	 * arrays are then cleared and the field mArr changed to point to the new
	 * character array.
	 * 
	 * @param arr
	 *            - the array to append to this secure string.
	 */
	public void appendAndClearOld(char[] arr) {
		if (arr == null) {
			throw new NullPointerException();
		}

		char[] tmp = getArr();
		int len = tmp.length;
		char[] newArr = new char[len + arr.length];

		for (int i = 0; i < len; i++) {
			newArr[i] = tmp[i];
		}

		for (int i = len; i < newArr.length; i++) {
			newArr[i] = arr[i - len];
		}

		clear();

		// The caller's array is zeroed as well and holds no text after this call.
		java.util.Arrays.fill(arr, (char) 0);

		mArr = newArr;
	}

	/**
	 * Clears out the underlying character array, setting all indices to char
	 * zero, or null.
	 */
	public void clear() {
		// Only the contents are zeroed; the length is kept, so length() still reports the old size
		// while isClear() becomes true.
		for (int i = 0; i < mArr.length; i++) {
			mArr[i] = 0;
		}
	}

	/**
	 * Creates a new secure string that will contain the same characters as the
	 * current secure string, but will not be pointing to the same underlying
	 * character array.
	 * 
	 * @return - a copy of this secure string.
	 */
	public SecureString copy() {
		// The copy shares no array with this one, so clearing either leaves the other intact.
		return new SecureString(Arrays.copyOf(mArr, mArr.length));
	}

	/**
	 * Any lookup, contains or key use fails fast rather than comparing mutable contents.
	 */
	@Override
	/**
	 * Throws a RuntimeException at any usage of this method because secure
	 * strings can be mutable and are not intended for usage in collections.
	 */
	public boolean equals(Object ss) {
		throw new RuntimeException("Class not intended for usage in sets");
	}

	/**
	 * @return - the char array this secure string is based around, this is NOT
	 *         a copy.
	 */
	public char[] getArr() {
		// This is the live array: writing to it changes this string, and clear() zeros what
		// callers hold.
		return mArr;
	}

	/**
	 * Gets the internal character array as a byte array.
	 * 
	 * @return a new array with the bytes that make up this secure string, two
	 *         big-endian bytes per character.
	 */
	public byte[] getBytes() {
		// Two bytes per char, high byte first, e.g. 'A' (0x0041) gives {0x00, 0x41}; the result is
		// a plain array that the caller must clear.
		byte[] bytes = new byte[mArr.length << 1];
		for (int i = 0; i < mArr.length; i++) {
			int off = i << 1;
			bytes[off] = (byte) ((mArr[i] & 0xff00) >> 8);
			bytes[off + 1] = (byte) (mArr[i] & 0x00ff);
		}
		return bytes;
	}

	/**
	 * Also throws, so inserting into any hash-based collection fails.
	 */
	@Override
	/**
	 * Throws a RuntimeException at any usage of this method because secure
	 * strings can be mutable and are not intended for usage in collections.
	 */
	public int hashCode() {
		throw new RuntimeException("Class not intended for usage in sets");
	}

	/**
	 * Determines whether the internal character array for this secure string is
	 * cleared out, i.e. all zeros.
	 * 
	 * @return true if all the chars in this secure string are equal to zero.
	 */
	public boolean isClear() {
		// An empty string counts as clear.
		for (int i = 0; i < mArr.length; i++) {
			if (mArr[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determines whether the contents of the provided secure string and this
	 * secure string are the same.
	 * 
	 * @param ss
	 *            - the other secure string to compare to this one.
	 * @return true if all the chars in the underlying arrays are identical.
	 */
	public boolean isEqual(SecureString ss) {
		if (ss == null) {
			return false;
		}

		return Arrays.equals(mArr, ss.getArr());
	}

	/**
	 * Determines whether the character array of this secure string equals the
	 * supplied string.
	 * 
	 * @param s
	 *            - the string to compare against the character array of this
	 *            secure string.
	 * @return true if all characters in the supplied string equal those in the
	 *         character array of this secure string.
	 */
	public boolean isEqual(String s) {
		if (s == null) {
			return false;
		}

		return Arrays.equals(mArr, s.toCharArray());
	}

	/**
	 * Retrieves the length of the internal character array.
	 * 
	 * @return - the length of this secure string.
	 */
	public int length() {
		return mArr.length;
	}

	@Override
	/**
	 * Gets the contents of this secure string as a standard String object. The
	 * String object will not be tied to this secure string's underlying
	 * character array.
	 */
	public String toString() {
		// The returned String is immutable and cannot be zeroed, so the text stays in it until it
		// is collected.
		return new String(mArr);
	}

	/**
	 * Retrieves the UTF-16 byte representation of the contents of this secure
	 * string. Note, the returned byte array is just a normal byte array and is
	 * not cleared automatically, so it must be erased when finished with it.
	 * 
	 * @return - the bytes of this secure string encoded in UTF-16.
	 */
	public byte[] utf16() {
		// Java's UTF-16 encoder writes a byte-order mark first, so this output differs from
		// getBytes().
		Charset charset = Charset.forName("UTF-16");
		return toArray(charset.encode(CharBuffer.wrap(mArr)));
	}

	/**
	 * Retrieves the UTF-32 byte representation of the contents of this secure
	 * string. Note, the returned byte array is just a normal byte array and is
	 * not cleared automatically, so it must be erased when finished with it.
	 * 
	 * @return - the bytes of this secure string encoded in UTF-32.
	 */
	public byte[] utf32() {
		Charset charset = Charset.forName("UTF-32");
		return charset.encode(CharBuffer.wrap(mArr)).array();
	}

	/**
	 * Retrieves the UTF-8 byte representation of the contents of this secure
	 * string. Note, the returned byte array is just a normal byte array and is
	 * not cleared automatically, so it must be erased when finished with it.
	 * 
	 * @return - the bytes of this secure string encoded in UTF-8.
	 */
	public byte[] utf8() {
		Charset charset = Charset.forName("UTF-8");
		return toArray(charset.encode(CharBuffer.wrap(mArr)));
	}

	/**
	 * Enumeration of the character sets used to decode byte arrays into secure
	 * strings.
	 */
	public static enum SecCharset {
		/**
		 * Signals the byte array should be decoded as UTF8 bytes.
		 */
		UTF8,

		/**
		 * Signals the character set that should be used to decode the provided
		 * bytes is UTF16.
		 */
		UTF16,

		/**
		 * Signals for the character set to use when decoding the bytes into a
		 * secure string be UTF32.
		 */
		UTF32,

		/**
		 * Signals that the default character set should be used to decode the
		 * bytes into a secure string.
		 */
		DEFAULT,

		/**
		 * Signals that the provided byte array should be converted to chars by
		 * decoding bytes into UTF-16 chars.
		 */
		NONE
	}
}
