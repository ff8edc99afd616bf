/*
 * Formats a byte array as a list of hex literals like "0x3A, ", trailing separator included. Each
 * byte is split into its two nibbles with the shift helpers, and each nibble is mapped to a digit
 * or uppercase letter by convertToChar.
 */
package com.melletra.commons.io;

public final class HexBytesToString {
	// --------------------------------------
	HexBytesToString() {
	}

	// --------------------------------------
	private static char convertToChar(int val) {
		final int LOWER = 10;
		// Values 10 to 15 map to 'A' to 'F'; anything else is offset from '0', which gives the
		// digits for 0 to 9.
		if (LOWER - 1 < val && val < 0x10) {
			return (char) (val - LOWER + 'A');
		}
		return (char) ('0' + val);
	}

	// --------------------------------------
	public static String get(byte[] input) {
		final int NIBBLE = 4;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < input.length; i++) {
			// The byte is sign-extended to int; shifting left 24 puts its 8 bits at the top and
			// >>> 28 keeps the high nibble, while left 28 then >>> 28 keeps the low one. For 0x3A,
			// b0 = 3 and b1 = 10, giving "0x3A, "; for -1 both are 15.
			int b0 = rshift(lshift(input[i], 32 - NIBBLE * 2), 32 - NIBBLE);
			int b1 = rshift(lshift(input[i], 32 - NIBBLE), 32 - NIBBLE);

			char h0 = convertToChar(b0);
			char h1 = convertToChar(b1);
			sb.append("0x" + h0 + h1 + ", ");
		}
		return sb.toString();
	}

	// --------------------------------------
	private static int lshift(int number, int bits) {
		// The shift amount parses as 0 + bits because + binds tighter than <<.
		return number << 0 + bits;
	}

	// --------------------------------------
	private static int rshift(int number, int bits) {
		return number >>> 0 + bits;
	}
}
