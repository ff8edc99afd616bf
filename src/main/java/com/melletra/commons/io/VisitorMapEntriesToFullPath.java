/*
 * Maps each file entry's bare name to its full entry name, skipping folder entries.
 */
package com.melletra.commons.io;

import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

public class VisitorMapEntriesToFullPath implements IZipVisitor {
	private HashMap<String, String> mAll = new HashMap<String, String>();

	// ------------------------------------------
	public Map<String, String> getAll() {
		return mAll;
	}

	// ------------------------------------------
	public void visitEntry(ZipEntry entry) {
		String filename = ZipEntryParse.extractFilenameNoFolder(entry.getName());
		// Duplicate bare names overwrite: with "a/x.txt" then "b/x.txt", the map keeps "x.txt" to
		// "b/x.txt", decided by the zip's enumeration order.
		mAll.put(filename, entry.getName());
	}

	// ------------------------------------------
	public void visitFolder(ZipEntry entry) {
		// not added to the list
	}
}
