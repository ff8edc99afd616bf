/*
 * Callback pair that ZipUtil.visitEntries invokes per zip entry: visitFolder for directory
 * entries, visitEntry otherwise.
 */
package com.melletra.commons.io;

import java.util.zip.ZipEntry;

public interface IZipVisitor {
	void visitEntry(ZipEntry entry);

	void visitFolder(ZipEntry entry);
}
