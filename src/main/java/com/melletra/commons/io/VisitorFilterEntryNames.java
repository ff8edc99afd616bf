/*
 * Keeps full names of file entries whose bare file name equals the given name, so same-named files
 * in different folders are all kept.
 */
package com.melletra.commons.io;

import java.util.zip.ZipEntry;

public class VisitorFilterEntryNames extends VisitorCollectEntryNames {
	private String mName;

	public VisitorFilterEntryNames(String name) {
		mName = name;
	}

	@Override
	public void visitEntry(ZipEntry entry) {
		String name = ZipEntryParse.extractFilenameNoFolder(entry.getName());
		if (name.equals(mName)) {
			add(entry.getName());
		}
	}
}
