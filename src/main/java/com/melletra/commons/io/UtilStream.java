/*
 * Stream plumbing built around one chunked copy loop: the File and byte-array variants open the
 * file streams they need, delegate to copy(InputStream, OutputStream, int), and close what they
 * opened with closeSilent in finally blocks. The core copy closes its input when done but leaves
 * the output open, so the output stays the caller's to close. getText decodes UTF-8 line by line.
 */
package com.melletra.commons.io;

import com.melletra.commons.exception.ExceptionHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class UtilStream {
	/**
	 * Default chunk size for copy(InputStream, OutputStream) and the helpers that call it.
	 */
	private static final int BUFFER_SIZE = 1024;

	// --------------------------------------------------------------------
	public static void closeSilent(InputStream stream) {
		// Null is accepted so finally blocks can pass a stream whose constructor never ran or
		// threw; a close failure goes to ExceptionHandler and is not rethrown.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				ExceptionHandler.silentlyIgnore(e);
			}
		}
	}

	// --------------------------------------------------------------------
	public static void closeSilent(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				ExceptionHandler.silentlyIgnore(e);
			}
		}
	}

	// --------------------------------------------------------------------
	public static void copy(File input, File output) throws IOException {
		// Both start null so the finally block closes whichever stream did open; if the output
		// constructor throws, the already-open input is still closed.
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(input);
			fos = new FileOutputStream(output);
			// The inner copy already closes fis; closing a FileInputStream a second time in
			// finally has no further effect.
			copy(fis, fos);
		} finally {
			closeSilent(fis);
			closeSilent(fos);
		}
	}

	// --------------------------------------------------------------------
	public static void copy(File input, OutputStream output) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(input);
			copy(fis, output);
		} finally {
			closeSilent(fis);
		}
	}

	// --------------------------------------------------------------------
	public static void copy(InputStream input, File output) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(output);
			copy(input, fos);
		} finally {
			closeSilent(fos);
		}
	}

	// --------------------------------------------------------------------
	public static void copy(InputStream input, OutputStream output)
			throws IOException {
		copy(input, output, BUFFER_SIZE);
	}

	// --------------------------------------------------------------------
	public static void copy(InputStream input, OutputStream output,
			int bufferSize) throws IOException {
		byte[] data = new byte[bufferSize];
		int bytesRead = 0;
		// read blocks until at least one byte is available, the stream ends with -1, or it throws;
		// only the bytesRead bytes just filled are written.
		while ((bytesRead = input.read(data)) != -1) {
			output.write(data, 0, bytesRead);
		}
		// Closing the input here means every copy overload consumes and closes its source, while
		// the output stays open for more writes, as insertInZip needs for ZipOutputStream entries.
		input.close();
	}

	// --------------------------------------------------------------------
	public static byte[] getBytes(File input) throws IOException {
		InputStream is = null;
		// Created outside the try so it is still in scope for toByteArray; closing a
		// ByteArrayOutputStream does not discard its contents.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			is = new FileInputStream(input);
			copy(is, baos);
		} finally {
			closeSilent(baos);
			closeSilent(is);
		}
		return baos.toByteArray();
	}

	// --------------------------------------------------------------------
	public static byte[] getBytesFromInputStream(InputStream input)
			throws IOException {
		// The caller's stream is closed by copy once fully read.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copy(input, baos);
		return baos.toByteArray();
	}

	// --------------------------------------------------------------------
	public static String getText(InputStream input) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader br;

		br = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		String line;
		while ((line = br.readLine()) != null) {
			// Each line gets a "\n", so "\r\n" endings become "\n" and a final newline is added
			// even when the input lacks one: "a\r\nb" yields "a\nb\n".
			sb.append(line + "\n");
		}
		return sb.toString();
	}
}
