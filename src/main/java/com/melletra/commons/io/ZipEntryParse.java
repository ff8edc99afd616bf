/*
 * String helpers for zip entry names, which use '/' as separator and mark folders by a trailing
 * slash. They split a name into folder and file parts, count folder depth and strip leading or
 * trailing slashes; the ensure methods throw IllegalArgumentException on a null or empty name, or
 * on a folder name where a file name is required.
 */
package com.melletra.commons.io;

public class ZipEntryParse {

	private static final char SLASH = '/';
	private static final String STR_SLASH = "/";

	// -----------------------------------------------------
	public static int countPathFragment(String value) {
		// Folders are measured after removing trailing slashes, files by their parent folder; the
		// count is slashes plus one, or zero for an empty path: "a/b/c.txt" and "/a/b/" both give
		// 2, "/" gives 0.
		ensureNotEmpty(value);

		String path = isFolder(value) ? stripTrailingSlash(value)
				: extractFolderName(value);
		path = stripLeadingSlash(path);
		int count = 0;
		if (path.length() > 0) {
			count = 1;
			for (int i = 0; i < path.length(); i++) {
				if (path.charAt(i) == '/') {
					count++;
				}
			}
		}
		return count;
	}

	// --------------------------------------------------------------------
	public static void ensureNotEmpty(String value) {
		if (isEmpty(value)) {
			throw new IllegalArgumentException(
					"Invalid argument: name should not be empty");
		}
	}

	// --------------------------------------------------------------------
	public static void ensureNotFolder(String value) {
		ensureNotEmpty(value);

		if (value.endsWith(STR_SLASH)) {
			throw new IllegalArgumentException(
					"Invalid argument: entry is a folder: " + value);
		}
	}

	// --------------------------------------------------------------------
	public static String extractFilenameNoFolder(String value) {
		ensureNotEmpty(value);
		ensureNotFolder(value);

		// Text after the last slash: "a/b/c.txt" gives "c.txt"; a name with no slash is returned
		// whole.
		int pos = value.lastIndexOf(SLASH);

		return (pos != -1 ? value.substring(pos + 1) : value);
	}

	// --------------------------------------------------------------------
	public static String extractFolderName(String value) {
		ensureNotEmpty(value);

		String result = value;

		// Folder names keep their full text and file names lose the part from the last slash on;
		// trailing slashes are then stripped, so "a/b/" and "a/b/c.txt" both give "a/b".
		if (!isFolder(value)) {
			int pos = value.lastIndexOf(SLASH);
			if (pos != -1) {
				result = value.substring(0, pos);
			}
		}

		result = stripTrailingSlash(result);

		return result;
	}

	// --------------------------------------------------------------------
	public static String getExtension(String filename) {
		int i = filename.lastIndexOf('.');
		// A dot at the very end yields "", as does no dot: "name." and "README" give "",
		// "x.tar.gz" gives "gz".
		return (i != -1 && i != filename.length() - 1 ? filename
				.substring(i + 1) : "");
	}

	// --------------------------------------------------------------------
	public static String getShortName(String value) {
		String result = extractFilenameNoFolder(value);
		// Cuts at the first dot, not the last: "dir/x.tar.gz" gives "x"; a leading dot sits at
		// position 0, so ".profile" stays whole.
		int pos = result.indexOf('.');
		if (pos > 0) {
			result = result.substring(0, pos);
		}
		return result;
	}

	// -------------------------------------------------------
	public static boolean isEmpty(String value) {
		return (value == null || value.length() == 0);
	}

	// --------------------------------------------------------------------
	public static boolean isFolder(String value) {
		return value.endsWith(STR_SLASH);
	}

	// --------------------------------------------------------------------
	public static String stripLeadingSlash(String value) {
		String result = value;

		// One leading slash is removed and then all trailing slashes: "/a/" gives "a", "//a" gives
		// "/a".
		if (!isEmpty(value) && value.charAt(0) == '/') {
			result = stripTrailingSlash(value.substring(1));
		}

		return result;
	}

	// --------------------------------------------------------------------
	public static String stripTrailingSlash(String value) {
		String result = value;

		// Recursion removes every trailing slash: "a//" gives "a" and "/" gives "".
		if (!isEmpty(value) && isFolder(value)) {
			result = stripTrailingSlash(value.substring(0, value.length() - 1));
		}

		return result;
	}
}
