/*
 * Creates uniquely named folders under java.io.tmpdir and deletes folder trees depth first.
 * deleteTempFolderSilent adds a guard so that only paths under the temp root are removed, and
 * hands any exception to ExceptionHandler instead of throwing.
 */
package com.melletra.commons.file;

import com.melletra.commons.exception.ExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public final class FolderUtils {

	// -------------------------------
	private FolderUtils() {
		// prevent instantiation
	}

	// -------------------------------
	public static void deleteTempFolder(File folder) throws IOException {
		// Children are removed before the folder itself because File.delete fails on a non-empty
		// directory; the boolean results of delete are not checked.
		if (folder != null) {
			File[] list = folder.listFiles();
			// listFiles returns null for a non-directory or on an I/O error, in which case the
			// loop is skipped and only the folder itself is deleted.
			if (list != null) {
				for (File file : list) {
					if (file.isFile()) {
						file.delete();
					} else if (file.isDirectory()) {
						deleteTempFolder(file);
					}
				}
			}
			folder.delete();
		}
	}

	// -------------------------------
	public static void deleteTempFolderSilent(File folder) {
		try {
			String tempRoot = new File(System.getProperty("java.io.tmpdir"))
					.getAbsolutePath();
			// The guard is a string prefix test on absolute paths, so a folder outside
			// java.io.tmpdir is left untouched.
			if (folder != null
					&& folder.getAbsolutePath().startsWith(tempRoot)) {
				deleteTempFolder(folder);
			}
		} catch (Exception e) {
			ExceptionHandler.silentlyIgnore(e);
		}
	}

	// -------------------------------
	public static File makeTempFolder() throws IOException {
		File path = new File(System.getProperty("java.io.tmpdir"));
		// A random UUID name makes a clash with an existing entry unlikely; mkdir returns false if
		// the entry exists or cannot be created, and that becomes an IOException.
		File folder = new File(path, UUID.randomUUID().toString());
		if (!folder.mkdir()) {
			throw new IOException("Could not create temp directory: "
					+ folder.getAbsolutePath());
		}
		folder.mkdir();
		return folder;
	}
}
