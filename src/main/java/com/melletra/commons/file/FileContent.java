/*
 * Static helpers that read a file into bytes or a UTF-8 string and write bytes or text back to a
 * file. Reading goes through UtilStream.getBytes or a single stream read, and each method that
 * opens a stream closes it in a finally block.
 */
package com.melletra.commons.file;

import com.melletra.commons.io.UtilStream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public final class FileContent {
	// ----------------------------
	private FileContent() {
		// empty constructor
	}

	// ----------------------------
	public static byte[] getBinaryData(File input) throws IOException {
		return UtilStream.getBytes(input);
	}

	// ----------------------------
	public static byte[] readBytesFromFile(File input) throws IOException {
		FileInputStream stream = new FileInputStream(input);
		try {
			// The buffer is sized from available() and filled by one read call, so the returned
			// length is whatever available() reported when the stream opened.
			byte[] data = new byte[stream.available()];
			stream.read(data, 0, data.length);
			return data;
		} finally {
			stream.close();
		}
	}

	// ----------------------------
	public static String readFileToString(String filename) throws IOException {
		File input = new File(filename);
		byte[] data = getBinaryData(input);
		// Decodes the whole file as UTF-8; getBinaryData reads to end of stream rather than
		// relying on available().
		return new String(data, "UTF-8");
	}

	// ----------------------------
	public static void saveBytesToFile(File output, byte[] data)
			throws IOException {
		FileOutputStream stream = new FileOutputStream(output);
		try {
			stream.write(data);
		} finally {
			stream.close();
		}
	}

	// ----------------------------
	public static void saveStringToFile(File output, String data)
			throws IOException {
		// FileWriter encodes with the platform default charset, whereas readFileToString decodes
		// UTF-8.
		BufferedWriter br = new BufferedWriter(new FileWriter(output));
		try {
			br.write(data);
		} finally {
			br.close();
		}
	}

	// ----------------------------
	public static void saveStringToFile(String path, String name, String data)
			throws IOException {
		// new File(path, name) joins the two with the platform separator; the target file is
		// created or truncated.
		saveStringToFile(new File(path, name), data);
	}
}
