/*
 * Collects bare file names of file entries, dropping folder entries and folder prefixes.
 */
package com.melletra.commons.io;

import java.util.zip.ZipEntry;

public class VisitorCollectEntryNames extends VisitorCollectEntries {

	@Override
	public void visitEntry(ZipEntry entry) {
		// "docs/a.txt" and "src/a.txt" both become "a.txt", stored once.
		add(ZipEntryParse.extractFilenameNoFolder(entry.getName()));
	}

	@Override
	public void visitFolder(ZipEntry entry) {
		// do not add
	}

}
