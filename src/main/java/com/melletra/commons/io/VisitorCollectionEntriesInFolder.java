/*
 * Collects full names of file entries that begin with a given path; folder entries are ignored
 * through the inherited visitFolder.
 */
package com.melletra.commons.io;

import java.util.zip.ZipEntry;

public class VisitorCollectionEntriesInFolder extends VisitorCollectEntryNames {
	private String mPath;

	public VisitorCollectionEntriesInFolder(String folderPath) {
		mPath = folderPath;
	}

	@Override
	public void visitEntry(ZipEntry entry) {
		String entryname = entry.getName();
		// A plain prefix test: path "docs" also matches "docs2/x.txt".
		if (entryname.startsWith(mPath)) {
			add(entry.getName());
		}
	}
}
