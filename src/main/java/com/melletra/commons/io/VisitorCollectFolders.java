/*
 * Collects the distinct parent folders of file entries; directory entries are skipped, so a folder
 * appears only if a file entry lies in it.
 */
package com.melletra.commons.io;

import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;

public class VisitorCollectFolders implements IZipVisitor {
	private HashSet<String> mAll = new HashSet<String>();

	// ------------------------------------------
	public Set<String> getAll() {
		return mAll;
	}

	// ------------------------------------------
	public void visitEntry(ZipEntry entry) {
		// For "a/b/c.txt" the folder recorded is "a/b".
		mAll.add(ZipEntryParse.extractFolderName(entry.getName()));
	}

	// ------------------------------------------
	public void visitFolder(ZipEntry entry) {
		// do not add
	}
}
