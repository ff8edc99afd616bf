package com.melletra.commons.lang;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * String helper functions.
 */
public final class StringUtils {
	/**
	 * Returns the string passed in as a parameter. If the String is null, an
	 * empty String ("") is returned instead.
	 * 
	 * @param string
	 *            - the String which will be returned or if null return empty
	 *            String.
	 * @return the given String, or empty String, "".
	 */
	public static String ensureNonNull(String string) {
		// Only null is replaced; an empty or whitespace string is returned unchanged.
		return string == null ? "" : string;
	}

	/**
	 * Returns the toString() equivalent of the given object or an empty String
	 * if the object is null.
	 * 
	 * @param obj
	 *            the object which will be converted to a String or if null
	 *            return empty String.
	 * @return the string representation of the given object, or empty String,
	 *         "".
	 */
	public static String ensureNonNull(Object obj) {
		// A String passed with static type Object lands here and gives the same result as the
		// String overload.
		return obj == null ? "" : obj.toString();
	}

	/**
	 * Ensure empty strings are returned back as null. This can be useful for
	 * when the empty String is a null itself.
	 * 
	 * @param str
	 *            the string to check that is not null.
	 * @return the given string if it is not empty (after being white-space
	 *         trimmed). If the string is empty (e.g., length zero characters),
	 *         null is returned.
	 */
	public static String ensureNullIfEmpty(String str) {
		// Whitespace-only input also becomes null, but a non-empty string is returned untrimmed,
		// e.g. " a " stays " a ".
		return isTrimmedEmpty(str) ? null : str;
	}

	/**
	 * Escape the String so the String will be in a proper Json format.
	 * 
	 * @param unescaped
	 *            - The non escaped String
	 * @return - The properly escaped String
	 */
	public static String escapeJson(String unescaped) {
		String sResult = null;
		if (null != unescaped) {
			// quote wraps the escaped text in double quotes; dropping the first and last char
			// leaves just the body, e.g. a"b gives a\"b. An empty input quotes to two chars and
			// yields "".
			String str = JSONObject.quote(unescaped);
			sResult = (str.length() > 2) ? str.substring(1, str.length() - 1)
					: "";
		}
		return sResult;
	}

	/**
	 * Escape the String so the String will be in a proper Xml format.
	 * 
	 * @param unescaped
	 *            - The non escaped String.
	 * @return The properly escaped String.
	 */
	public static String escapeXml(String unescaped) {
		String sResult = null;
		if (null != unescaped) {
			// The capacity is only a starting size; escaped output can be longer and the builder
			// grows.
			StringBuilder sb = new StringBuilder(unescaped.length());
			for (int ii = 0, len = unescaped.length(); ii < len; ++ii) {
				char cc = unescaped.charAt(ii);
				switch (cc) {
				// Tab, newline and carriage return pass through; other chars below 0x20 and every
				// char above 0x7e become decimal references, e.g. 'é' becomes &#233; and DEL
				// becomes &#127;.
				case '\t':
				case '\n':
				case '\r':
					sb.append(cc);
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '\"':
					sb.append("&quot;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					if (Character.isHighSurrogate(cc) && ii + 1 < len
							&& Character.isLowSurrogate(unescaped.charAt(ii + 1))) {
						sb.append("&#").append(unescaped.codePointAt(ii)).append(";");
						++ii;
					} else if (cc < 0x20 || cc > 0x7e) {
						sb.append("&#").append((int) cc).append(";");
					} else {
						sb.append(cc);
					}
					break;
				}
			}

			sResult = sb.toString();
		}

		return sResult;
	}

	/**
	 * Retrieves the UTF-8 bytes of the provided string.
	 * 
	 * @param str
	 *            - the string to get the UTF-8 bytes of.
	 * @return the UTF-8 bytes of str or null if str parameter passed in is
	 *         null.
	 */
	public static byte[] getUtf8Bytes(String str) {
		try {
			// Null in gives null out, unlike ensureNonNull.
			return str != null ? str.getBytes("UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			// should never happen.
			throw new RuntimeException("UTF-8 unsupported");
		}
	}

	/**
	 * Determines if the String passed in is empty.
	 * 
	 * @param s
	 *            - the String to test.
	 * @return If the string is an empty string ("") returns true. If the
	 *         string is null or has one or more characters returns false.
	 */
	public static boolean isEmpty(String s) {
		// Null is not empty here, and neither is a whitespace-only string; use isEmptyOrNull or
		// isTrimmedEmpty for those.
		return s != null && s.equals("");
	}

	/**
	 * Determines if the String passed in is null or empty.
	 * 
	 * @param s
	 *            - the String to test.
	 * @return If the string is null or an empty string ("") returns true. If
	 *         the string has one or more characters returns false.
	 */
	public static boolean isEmptyOrNull(String s) {
		return (s == null) ? true : s.equals("");
	}

	/**
	 * Determines if the string is empty after it is trimmed (white-space
	 * removed).
	 * 
	 * @param str
	 *            - the string to trim and test.
	 * @return If the string after being trimmed is null or an empty string
	 *         ("") returns true. If the string after being trimmed has one or
	 *         more characters returns false.
	 */
	public static boolean isTrimmedEmpty(String str) {
		// After ensureNonNull and trim the value is never null, so only the empty test decides the
		// result.
		str = ensureNonNull(str).trim();
		return isEmptyOrNull(str);
	}

	/**
	 * Joins an array of objects using a delimiter (i.e. some arbitrary
	 * string, such as a comma) and returns a single String object representing
	 * all the array objects separated by the delimiter. The delimiter is only
	 * added between items and not at the beginning or end of the string.
	 * <p/>
	 * Example: join([car bat elm], ",") -> "car,bat,elm"
	 * 
	 * @param arr
	 *            the items to join into one string.
	 * @param delimeter
	 *            the delimiter, can be null indicating no delimiter.
	 * @return A single String representing each array item separated by the
	 *         delimiter, or null if given array is null or length zero.
	 */
	public static String join(Object arr[], String delimeter) {
		String delim = null;
		String toReturn = null;
		// A null or empty array gives null rather than ""; a one-element array gives that element
		// with no delimiter.
		if (arr != null && arr.length != 0) {
			StringBuilder result = new StringBuilder();
			// always set with the first item (no preceding comma).
			Object oo = arr[0];
			String str = ensureNonNull(oo);
			result.append(str);

			// set with all remaining parts.
			for (int jj = 1; jj < arr.length; ++jj) {
				// A null delimiter becomes "", so the items run together.
				delim = ensureNonNull(delimeter);
				result.append(delim).append(arr[jj]);
			}
			toReturn = result.toString();
		}

		return toReturn;
	}

	/**
	 * Creates a string of UTF-8 characters representing the provided byte
	 * array.
	 * 
	 * @param bytes
	 *            - the bytes to input into the returned UTF-8 string.
	 * @return A new String object containing a sequence of UTF-8 characters
	 *         that make up the given byte array, or null if the given array is
	 *         null.
	 */
	public static String makeUtf8String(byte[] bytes) {
		try {
			// Null gives null; invalid UTF-8 sequences are replaced with the replacement char
			// rather than rejected.
			return bytes != null ? new String(bytes, "UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			// should never happen.
			throw new RuntimeException("UTF-8 unsupported");
		}
	}

	/**
	 * Same value as the literal "".
	 */
	public static final String EMPTY = "";
}
