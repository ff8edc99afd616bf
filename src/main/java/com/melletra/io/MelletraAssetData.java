/*
 * Copies a zip asset into the cache directory, extracts it into a fixed cache subfolder, deletes
 * the copy, and answers key lookups by passing that folder to a native loader. Every instance
 * extracts into the same subfolder, so close() on one instance removes the data that any other
 * live instance reads from. The byte lookup returns null for a missing value, while the string
 * lookup returns an empty string.
 */
package com.melletra.io;

import android.content.Context;
import android.util.Log;

import com.melletra.commons.file.FolderUtils;
import com.melletra.commons.io.ZipUtil;
import com.melletra.example.app.SecurityManager.AssetUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipFile;

/*
 * Helper class that will load melletra asset data.
 */


public class MelletraAssetData {
	private static final String TAG = "Melletra-AssetData";
	private static final boolean ENABLE_DEBUG = false;
	private static final String MELLETRA_ASSET_DATA_FILE = "settings.ks";
	private static final String MELLETRA_ASSET_DATA_FOLDER = "melletra_asset_data_folder";
	
	private File mMelletraAssetDataFolder = null;
	
	private static File createMelletraAssetDataFolder(Context context, String name) throws IOException {
		File folder = new File(context.getCacheDir(), name);
		FileUtils.createDir(folder.getAbsolutePath());
		
		return folder;
	}

	private static void debugLog(String str) {
		if (ENABLE_DEBUG)
			Log.d(TAG, str);
	}
	
	private static void ignore(String msg) {
		debugLog(msg);
	}

	private static native byte[] nativeLoadBytes(String key, String folder);
	
	public MelletraAssetData(Context context) throws IOException {
		// Uses the default asset file name defined above.
		init(context, MELLETRA_ASSET_DATA_FILE);
	}

	public MelletraAssetData(Context context, String zipFile) throws IOException {
		init(context, zipFile);
	}
	
	private void init(Context context, String zipFile) throws IOException {
		File zip_asset = AssetUtil.copyFileToCacheDir(context, zipFile);

		// The finally block closes the zip and deletes the cache copy even when folder creation or
		// extraction throws. The exception still leaves the constructor.
		ZipFile zip_file = new ZipFile(zip_asset);
		try {
		mMelletraAssetDataFolder = createMelletraAssetDataFolder(context, MELLETRA_ASSET_DATA_FOLDER);
		
		// Extracted files stay on disk until close() is called.
		ZipUtil.extractFolder(zip_file, mMelletraAssetDataFolder);
		} finally {
			zip_file.close();
			zip_asset.delete();
		}
	}

	public void close() {
		try {
			FolderUtils.deleteTempFolder(mMelletraAssetDataFolder);
		} catch (IOException e) {
			// A failed deletion is only logged, and only when debug logging is enabled.
			ignore("Failed to delete temp folder.  Folder name = " + mMelletraAssetDataFolder);
		}
	}

	public byte[] getBytes(String key) {
		byte[] retVal = null;
		
		// This is null only if init did not finish, and init failures already abort construction.
		if (mMelletraAssetDataFolder != null) {
			retVal = nativeLoadBytes(key, mMelletraAssetDataFolder.getAbsolutePath());
			debugLog("getBytes returned = [" + retVal + "]");
		}

		if (retVal == null) {
			debugLog("returning blank string");
		}
		
		return retVal;
	}
	
	public String getString(String key) throws UnsupportedEncodingException {
		if (mMelletraAssetDataFolder != null) {
			byte[] result = nativeLoadBytes(key, mMelletraAssetDataFolder.getAbsolutePath());
			debugLog("Bytes returned = [" + result + "]");
			
			if (result != null) {
				debugLog("bytes is non-null, size=" + result.length);
				// The native bytes are decoded as UTF-8 regardless of the platform charset.
				return new String(result, "UTF-8");
			}
		}
		
		debugLog("returning blank string");
		
		return "";
	}
	
}
