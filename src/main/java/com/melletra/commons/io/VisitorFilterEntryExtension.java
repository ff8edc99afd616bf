/*
 * Keeps full names of file entries whose extension equals the given one, compared case-sensitively
 * and without the dot.
 */
package com.melletra.commons.io;

import java.util.zip.ZipEntry;

public class VisitorFilterEntryExtension extends VisitorCollectEntryNames {
	private String mExtension;

	public VisitorFilterEntryExtension(String extension) {
		mExtension = extension;
	}

	@Override
	public void visitEntry(ZipEntry entry) {
		// "a/b.tar.gz" has extension "gz".
		String extension = ZipEntryParse.getExtension(entry.getName());
		if (extension.equals(mExtension)) {
			add(entry.getName());
		}
	}
}
