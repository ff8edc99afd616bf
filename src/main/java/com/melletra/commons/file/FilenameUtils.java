/*
 * Small helpers that pick a display name for a file and reduce a path string to its last name
 * component.
 */
package com.melletra.commons.file;

import java.io.File;

public final class FilenameUtils {
	private FilenameUtils() {
		// empty constructor
	}

	public static String getAlternateName(File file, String alternateName) {
		// A null alternateName falls back to the file's own last path component.
		return (alternateName == null ? file.getName() : alternateName);
	}

	public static String getBaseFileName(String filePath) {
		File file = new File(filePath);
		// File.getName returns the text after the last separator: "dir/sub/x.txt" gives "x.txt".
		return file.getName();
	}
}
