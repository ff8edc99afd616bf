/*
 * Small file helpers that create a directory tree, build a destination path for copying a file
 * into a directory, map a type string to a display label, and delete a file.
 */
package com.melletra.io;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	
	private static String[][]	sFileTypeMap = { 
		{ "text",	"Text" }, 
		{ "pdf",	"PDF" }, 
		{ "image",	"Image" } };

	public static void createDir(String dirName) throws IOException {
		File dir = new File(dirName);
		
		// An existing directory is not an error. An IOException is thrown only when the directory
		// is absent and mkdirs fails.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Could not create new dir: "+dirName);
		}
	}
	
	public static String createFileTransferDstPath(String srcPath, String dstDir) throws IOException {
		String fileName = new File(srcPath).getName();
		
		createDir(dstDir);
		// The source's last path segment is joined to dstDir. For example, "/a/b/c.pdf" into
		// "/out" gives "/out/c.pdf".
		File dstPath = new File(dstDir, fileName);
		
		return dstPath.getPath();
	}
	
	public static String getFileTypeUserString(String type) {
		String retStr = "such";
		
		for (String[] typeMap : sFileTypeMap) {
			String srcTypeStr = typeMap[0];
			String dstTypeStr = typeMap[1];
			
			// This is a substring test, and the first matching row wins. For example, "image/png"
			// gives "Image". A null type throws here.
			if (type.contains(srcTypeStr)) {
				retStr = dstTypeStr;
				break;
			}
		}
		
		return retStr;
	}
	
	public static void removeFile(String dstName) {
		File dst = new File(dstName);
		// The result of delete is ignored.
		if (dst.exists()) dst.delete();
	}

}
