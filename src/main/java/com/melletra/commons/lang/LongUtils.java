package com.melletra.commons.lang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Utilities for dealing with long primitives and Long objects.
 */
public final class LongUtils {
	/**
	 * Converts a byte array to a Long object.
	 * 
	 * @param bytes
	 *            - the array to convert into a Long object.
	 * @throws IOException
	 *             if an I/O error occurs or the passed in array is shorter
	 *             than 8 bytes (64 bits).
	 */
	public static Long bytesToLong(byte[] bytes) throws IOException {
		// Reads the first 8 bytes big-endian and ignores any extra bytes; fewer than 8 bytes raise
		// EOFException, which is an IOException.
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);

		return dis.readLong();
	}

	/**
	 * Converts a byte array into a long.
	 * 
	 * @param bytes
	 *            - the byte array (of at least 8 bytes) to convert.
	 * @return the long value of the first 8 bytes of the array, or 0 if too
	 *         few bytes were passed into the function.
	 */
	public static long bytesToPrimitiveLong(byte[] bytes) {
		// Zero is also a valid decoded value, so callers cannot tell input shorter than 8 bytes
		// from a real zero.
		long longVal = 0;

		try {
			longVal = bytesToLong(bytes);
		} catch (IOException e) {
			// Nothing to do
		}

		return longVal;
	}

	/**
	 * Converts a Long object into a byte array.
	 * 
	 * @param longInst
	 *            - the Long object to convert to a byte array.
	 * @return a byte array representation of the long.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static byte[] longToBytes(Long longInst) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// Written big-endian, e.g. 1L becomes 00 00 00 00 00 00 00 01; a null Long fails on
		// unboxing with NullPointerException.
		dos.writeLong(longInst);
		dos.flush();
		return baos.toByteArray();
	}

	/**
	 * Converts a long into a byte array.
	 * 
	 * @param longVal
	 *            - the long to convert.
	 * @return the byte array of exactly 8 bytes corresponding to the provided
	 *         long.
	 */
	public static byte[] primitiveLongToBytes(long longVal) {
		// The null result can only come from the catch below; a completed write gives 8 bytes.
		byte[] byteArr = null;

		try {
			byteArr = longToBytes(new Long(longVal));
		} catch (IOException e) {
			// Nothing to do
		}

		return byteArr;
	}
}
