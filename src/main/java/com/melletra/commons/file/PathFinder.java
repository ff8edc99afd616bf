/*
 * Resolves a name against a root directory, given directly or through a system property, into a
 * canonical path with "." and ".." segments collapsed.
 */
package com.melletra.commons.file;

import java.io.File;
import java.io.IOException;

public final class PathFinder {
	// --------------------------------
	private PathFinder() {
		// prevent instantiation
	}

	// --------------------------------
	public static String resolveRelativePath(String root, String name)
			throws IOException {
		// Root and name are joined by plain concatenation, so root must end with a separator:
		// "/base/" plus "a/../b" canonicalizes to "/base/b", while "/base" plus "x" gives
		// "/basex".
		String path = root + name;
		File p = new File(path);
		return p.getCanonicalPath();
	}

	// --------------------------------
	public static String resolveRelativePathFromProperty(String property,
			String name) throws IOException {
		// An unset property yields null, which string concatenation turns into the text "null".
		String root = System.getProperty(property);
		return resolveRelativePath(root, name);
	}
}
