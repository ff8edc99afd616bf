package com.melletra.commons.lang;

import java.util.Arrays;

/**
 * Utility to ensure that char and byte arrays that potentially contain sensitive
 * data are erased from memory.
 */
public final class CharByteUtils {
	/**
	 * Sets all the bytes in the provided array equal to zero.
	 * 
	 * @param arr
	 *            - the byte array to wipe clean.
	 */
	public static void clearByteArray(byte[] arr) {
		// A null array is ignored, so cleanup code can pass arrays that may never have been set.
		if (arr != null) {
			Arrays.fill(arr, (byte) 0);
		}
	}

	/**
	 * Sets all the chars in the provided array equal to zero.
	 * 
	 * @param arr
	 *            - the char array to wipe clean.
	 */
	public static void clearCharArray(char[] arr) {
		if (arr != null) {
			Arrays.fill(arr, (char) 0);
		}
	}

	/**
	 * Checks a provided character array and determines whether any of the
	 * indices have a non-zero value.
	 * 
	 * @param arr
	 *            - the array to verify is empty.
	 * @return - true if the array is null or contains all zeros.
	 */
	public static boolean verifyCharArrayEmpty(char[] arr) {
		if (arr != null) {
			// A new char array is all zeros, so equality with it means every element is zero; an
			// empty array also returns true.
			char[] zeros = new char[arr.length];

			return Arrays.equals(arr, zeros);
		} else {
			return true;
		}
	}

	/**
	 * Determines whether two character arrays are equal in all their elements.
	 * 
	 * @param arr1
	 *            - first character array to compare.
	 * @param arr2
	 *            - second character array to compare.
	 * @return - true if each character array is not null and the contents of
	 *         each index in both arrays are the same.
	 */
	public static boolean verifyCharArrsEqual(char[] arr1, char[] arr2) {
		// Either side null gives false, even when both are null, whereas Arrays.equals alone
		// treats two nulls as equal.
		if (arr1 == null || arr2 == null) {
			return false;
		}
		return Arrays.equals(arr1, arr2);
	}
}
