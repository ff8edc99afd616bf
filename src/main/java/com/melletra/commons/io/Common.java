/*
 * Helpers for temp directories, reading a whole file into bytes, and building canonical paths from
 * a system property, by default basedir. getFullPathFromProperty joins with '/' and canonicalizes,
 * while pathJoin only joins.
 */
package com.melletra.commons.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class Common {
	// -------------------------------
	private Common() {
	}

	// ---------------------------------------------------------------------------
	public static File createTempPath() throws IOException {
		// createTempFile reserves a unique name; deleting that file and making a directory under
		// the same name gives a fresh temp directory.
		File path = File.createTempFile("moc_unit.", ".tmp");
		// delete and recreate
		path.delete();
		path.mkdir();
		// deleteOnExit removes the directory at JVM exit only if it is empty by then.
		path.deleteOnExit();
		return path;
	}

	// ------------------------------------------
	public static byte[] getBinaryData(String filename)
			throws FileNotFoundException, IOException {
		File infile = new File(filename);
		// The buffer is sized from the file length cast to int before the stream is opened.
		int length = (int) infile.length();

		byte[] data = new byte[length];

		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				infile));
		int bytesRead = 0;

		try {
			// read can return fewer bytes than asked, so the loop advances k by each count until
			// length bytes arrive; -1 at end of stream breaks out before it could move k
			// backwards, leaving the rest of the buffer zero.
			for (int k = 0; k < length; k += bytesRead) {
				bytesRead = in.read(data, k, length - k);
				if (bytesRead < 0) {
					break;
				}
			}
		} finally {
			in.close();
		}
		return data;
	}

	// -------------------------------
	public static String getFullPath(String path) throws IOException {
		return getFullPathFromProperty("basedir", path);
	}

	// -------------------------------
	public static String getFullPathFromProperty(String property, String path)
			throws IOException {
		// Example: basedir "/proj" and path "src/../pom.xml" give "/proj/pom.xml".
		String theFullPath = System.getProperty(property) + "/" + path;
		File p = new File(theFullPath);
		return p.getCanonicalPath();
	}

	// ---------------------------------------------------------------------------
	public static String pathJoin(String s1, String s2) {
		// Joins without canonicalizing, so ".." segments stay in the result.
		return new File(s1, s2).getPath();
	}

}
