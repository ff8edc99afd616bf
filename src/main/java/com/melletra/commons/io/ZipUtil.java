/*
 * Reads, extracts, lists and creates zip archives. Listing and lookup methods build an
 * IZipVisitor, pass it to visitEntries, which walks the entries and routes directories to
 * visitFolder and files to visitEntry, and return the visitor's collection. Extraction copies
 * entry streams to files through UtilStream after resolveEntryFile checks that each target stays
 * inside the output folder, and zipFolder builds an archive from the regular files that listFiles
 * finds in a directory tree.
 */
package com.melletra.commons.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	// -------------------------------
	public static void closeSilent(ZipFile zip) {
		// Close errors are swallowed and null is ignored, so this can sit in a finally block.
		try {
			if (zip != null) {
				zip.close();
			}
		} catch (IOException e) {
		}
	}

	// --------------------------------
	public static boolean extractEntry(ZipFile zip, String filename, File output)
			throws IOException {
		// Lookup is by exact entry name; a missing or directory entry returns false and nothing is
		// written, while a file entry's stream is closed by UtilStream.copy.
		ZipEntry entry = zip.getEntry(filename);
		boolean result = false;
		if (entry != null && !entry.isDirectory()) {
			InputStream input = zip.getInputStream(entry);
			UtilStream.copy(input, output);
			result = true;
		}
		return result;
	}

	// ---------------------------------------------------------
	public static boolean extractEntry(ZipFile zip, String filename,
			OutputStream os) throws IOException {
		// Same lookup as the File variant; os is written but not closed, so getEntryAsBytes and
		// getEntryAsString can read it afterwards.
		boolean result = false;

		ZipEntry entry = zip.getEntry(filename);
		if (entry != null && !entry.isDirectory()) {
			InputStream input = zip.getInputStream(entry);
			UtilStream.copy(input, os);
			result = true;
		}
		return result;
	}

	// ---------------------------------------------------------
	public static void extractFolder(ZipFile zip, File output)
			throws IOException {
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			// The target is checked before the directory test, so even a directory entry naming a
			// path outside output aborts extraction with an IOException.
			File file = resolveEntryFile(output, entry.getName());
			// Directory entries create nothing themselves; folders come from mkdirs on the parents
			// of file entries, so an empty folder entry yields no directory.
			if (!entry.isDirectory()) {
				file.getParentFile().mkdirs();
				InputStream input = zip.getInputStream(entry);
				UtilStream.copy(input, file);
			}
		}
	}

	// ---------------------------------------------------------
	public static void extractToFolder(ZipFile zip, Set<String> filepaths,
			File output) throws IOException {
		for (String filepath : filepaths) {
			// Each path must name an entry in zip, looked up by exact name; the target check and
			// writing then follow extractFolder.
			ZipEntry entry = zip.getEntry(filepath);
			File file = resolveEntryFile(output, entry.getName());
			if (!entry.isDirectory()) {
				file.getParentFile().mkdirs();
				InputStream input = zip.getInputStream(entry);
				UtilStream.copy(input, file);
			}
		}
	}

	// ---------------------------------------------------------
	private static File resolveEntryFile(File output, String entryName)
			throws IOException {
		File file = new File(output, entryName);
		// Both paths are canonicalized so ".." segments and symbolic links are resolved before
		// they are compared.
		String base = output.getCanonicalPath();
		// The appended separator stops a sibling like "/tmp/out2/x" passing a prefix test for
		// "/tmp/out"; an entry "../x" under "/tmp/out" resolves to "/tmp/x" and is rejected, while
		// the folder itself is allowed.
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		String target = file.getCanonicalPath();
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target folder: "
					+ entryName);
		}
		return file;
	}

	// ---------------------------------------------------------
	public static Set<String> getAll(ZipFile zip) {
		// Includes folder entries, with their trailing slash, as well as files.
		VisitorCollectEntries visitor = new VisitorCollectEntries();
		visitEntries(zip, visitor);
		return visitor.getAll();
	}

	// ---------------------------------------------------------
	public static Set<String> getAllInFolder(ZipFile zip, String folderPath) {
		// Matches by plain prefix on full entry names and returns them unchanged.
		VisitorCollectEntries visitor = new VisitorCollectionEntriesInFolder(
				folderPath);
		visitEntries(zip, visitor);
		return visitor.getAll();
	}

	// -----------------------------------------------
	public static Map<String, String> getEntries(File infile) {
		Map<String, String> result = new HashMap<String, String>();
		// Returns an empty map when the file is null, missing, not a regular file, or cannot be
		// opened or read as a zip.
		if (infile != null && infile.exists() && infile.isFile()) {
			try {
				ZipFile zip = new ZipFile(infile);
				result = getEntries(zip);
				zip.close();
			} catch (IOException e) {
				// empty
			}
		}
		return result;
	}

	// -----------------------------------------------
	public static Map<String, String> getEntries(ZipFile zip) {
		// assume no repeating filenames
		return mapEntriesToFullPath(zip);
	}

	// ---------------------------------------------------------
	public static Set<String> getEntriesStripFolders(ZipFile zip) {
		// Bare file names only; same-named files in different folders collapse into one.
		VisitorCollectEntries visitor = new VisitorCollectEntryNames();
		visitEntries(zip, visitor);
		return visitor.getAll();
	}

	// -----------------------------------------------
	public static Set<String> getEntriesWithExtension(ZipFile zip,
			String extension) {
		// extension is compared to the text after the last dot, without the dot itself, e.g.
		// "xml".
		VisitorFilterEntryExtension visitor = new VisitorFilterEntryExtension(
				extension);
		visitEntries(zip, visitor);
		return visitor.getAll();
	}

	// -----------------------------------------------
	public static Set<String> getEntriesWithName(ZipFile zip, String filename) {
		// Returns full entry names whose bare file name equals filename exactly.
		VisitorFilterEntryNames visitor = new VisitorFilterEntryNames(filename);
		visitEntries(zip, visitor);
		return visitor.getAll();
	}

	// -------------------------------
	public static byte[] getEntryAsBytes(ZipFile zip, String entryName)
			throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// null means the entry is missing or a directory, which differs from the zero-length array
		// an empty file entry gives.
		byte[] result = null;
		if (extractEntry(zip, entryName, os)) {
			result = os.toByteArray();
		}
		return result;
	}

	// ---------------------------------------------
	public static String getEntryAsString(ZipFile zip, String entryName)
			throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		String result = null;
		if (extractEntry(zip, entryName, os)) {
			// Decodes the entry bytes as UTF-8; null has the same meaning as in getEntryAsBytes.
			result = new String(os.toByteArray(), "UTF-8");
		}
		return result;
	}

	// -----------------------------------------------
	public static Set<String> getFolders(ZipFile zip) {
		// Parent folders of file entries, without trailing slashes.
		VisitorCollectFolders visitor = new VisitorCollectFolders();
		visitEntries(zip, visitor);
		return visitor.getAll();
	}

	// -----------------------------------------------
	public static boolean hasEntriesWithName(File infile, String entryName) {
		// False for null input, a file that cannot be opened as a zip, or no entry with that bare
		// file name; the zip is closed in finally either way.
		boolean result = false;
		ZipFile zip = null;
		if (infile != null) {
			try {
				zip = new ZipFile(infile);
				Set<String> entries = getEntriesWithName(zip, entryName);
				result = (entries.size() != 0);
			} catch (IOException e) {
				// empty
			} finally {
				closeSilent(zip);
			}
		}
		return result;
	}

	// -----------------------------------------------
	public static void insertInZip(InputStream input, ZipOutputStream zip)
			throws IOException {
		// Writes into the ZipOutputStream's current entry, so putNextEntry must come first; copy
		// closes input but leaves zip open for the next entry.
		UtilStream.copy(input, zip);
	}

	// -----------------------------------------------
	public static void insertInZip(byte[] content, ZipOutputStream zip)
			throws IOException {
		InputStream input = null;
		try {
			input = new ByteArrayInputStream(content);
			insertInZip(input, zip);
		} finally {
			if (input != null) {
				input.close();
			}
		}
	}

	// ---------------------------------------------
	public static Collection<File> listFiles(File root) {
		Set<File> result = new HashSet<File>();

		if (root != null) {
			// A null listing, from a non-directory or an I/O error, is treated as empty.
			File[] list = root.listFiles();
			if (list == null) {
				list = new File[0];
			}

			for (File file : list) {
				// Anything that is not a regular file is descended into, so the result holds
				// regular files only, in a set with no defined order.
				if (file.isFile()) {
					result.add(file);
				} else {
					result.addAll(listFiles(file));
				}
			}
		}
		return result;
	}

	// ---------------------------------------------
	public static Map<String, String> mapEntriesToFullPath(ZipFile zip) {
		// Later entries with the same bare name replace earlier ones.
		VisitorMapEntriesToFullPath visitor = new VisitorMapEntriesToFullPath();
		visitEntries(zip, visitor);
		return visitor.getAll();
	}

	// ---------------------------------------------
	public static void visitEntries(ZipFile zip, IZipVisitor visitor) {
		// Entries are visited in the zip's enumeration order; ZipEntry.isDirectory is true when
		// the name ends with '/'.
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entry.isDirectory()) {
				visitor.visitFolder(entry);
			} else {
				visitor.visitEntry(entry);
			}
		}
	}

	// ------------------------------------------------------------
	public static File zipFolder(File inputFolder, File outputFile)
			throws IOException {
		// A missing folder or a plain file is rejected before the output file is created.
		if (!inputFolder.exists() || !inputFolder.isDirectory()) {
			throw new IOException("Invalid input folder");
		}

		String outFilename = outputFile.getAbsolutePath();
		byte[] buffer = new byte[1024];

		// The output file is created or truncated; closing zipOut in finally also closes this
		// stream and writes the zip's central directory.
		FileOutputStream fow = new FileOutputStream(outFilename);
		ZipOutputStream zipOut = new ZipOutputStream(fow);
		try {
			// The tree is listed before writing starts; listFiles yields regular files only, so
			// empty folders get no entries.
			File[] files = listFiles(inputFolder).toArray(new File[0]);
			for (File file : files) {

				String fullPath = file.getAbsolutePath();
				// The entry name is the path relative to inputFolder with '/' separators:
				// "/in" and "/in/a/b.txt" give "a/b.txt".
				String path = fullPath.substring(
						inputFolder.getAbsolutePath().length() + 1,
						file.getAbsolutePath().length());
				path = path.replace(File.separatorChar, '/');

				if (file.isFile()) {
					FileInputStream finp = new FileInputStream(file);
					try {
						ZipEntry entry = new ZipEntry(path);
						zipOut.putNextEntry(entry);
						int bytesRead;
						// Copies the file through the shared 1024-byte buffer; read returns -1 at
						// end of file, which ends the loop.
						while ((bytesRead = finp.read(buffer)) > 0) {
							zipOut.write(buffer, 0, bytesRead);
						}
						// The entry is closed before the next putNextEntry starts another one.
						zipOut.closeEntry();
					} finally {
						finp.close();
					}
				}
			}
		} finally {
			zipOut.close();
		}
		return outputFile;
	}
}
