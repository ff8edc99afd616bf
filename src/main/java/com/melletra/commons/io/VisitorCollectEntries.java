/*
 * Visitor that gathers the full name of every zip entry, files and folders alike, into a HashSet
 * so duplicate names collapse. Subclasses reuse the set through add and override the visit methods
 * to filter or transform names.
 */
package com.melletra.commons.io;

import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;

public class VisitorCollectEntries implements IZipVisitor {
	private HashSet<String> mAll = new HashSet<String>();

	// ------------------------------------------
	protected void add(String filename) {
		mAll.add(filename);
	}

	// ------------------------------------------
	public Set<String> getAll() {
		// Returns the live set, so further visits keep changing what callers hold.
		return mAll;
	}

	// ------------------------------------------
	public void visitEntry(ZipEntry entry) {
		add(entry.getName());
	}

	// ------------------------------------------
	public void visitFolder(ZipEntry entry) {
		add(entry.getName());
	}
}
