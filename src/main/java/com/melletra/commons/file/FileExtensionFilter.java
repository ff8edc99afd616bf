/*
 * FileFilter that accepts regular files whose name ends in a given extension, compared as the text
 * after the last dot, without the dot. The constructor rejects an extension containing the
 * platform separator, and the package-level accept(String) expects a bare file name, not a path.
 */
package com.melletra.commons.file;

import com.melletra.commons.lang.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class FileExtensionFilter implements FileFilter {
	public static final String FILE_PATH_SEPARATOR = System
			.getProperty("file.separator");

	private String mExtension;

	public FileExtensionFilter(String extension) throws IOException {
		this.mExtension = StringUtils.ensureNonNull(extension);
		if (mExtension.indexOf(FILE_PATH_SEPARATOR) != -1) {
			throw new IOException("Invalid extension");
		}
	}

	public boolean accept(File pathname) {
		// Directories and paths that do not exist fail isFile and are rejected before the name is
		// examined.
		return (pathname.isFile() ? accept(pathname.getName()) : false);
	}

	boolean accept(String filename) {
		if (filename.indexOf(FILE_PATH_SEPARATOR) != -1) {
			throw new AssertionError(
					"Detected full path: expects only filenames");
		}
		// With mExtension "gz", "a.tar.gz" passes and "a.gz.bak" fails, by case-sensitive equals;
		// a name with no dot depends on StringUtils.isEmpty(mExtension).
		int pos = filename.lastIndexOf(".");
		return (pos != -1 ? filename.substring(pos + 1).equals(mExtension)
				: StringUtils.isEmpty(mExtension));
	}
}
