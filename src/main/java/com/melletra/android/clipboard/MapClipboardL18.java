/*
 * Wraps an IClipboard service so that clips are stored encrypted and returned decrypted.
 * setPrimaryClip and setPrimaryClipAsPackage replace the clip with an encrypted plain-text clip
 * before delegating. getPrimaryClip decrypts what the wrapped service returns. Every other method
 * passes its arguments unchanged to mAndroid.
 */
package com.melletra.android.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.IClipboard;
import android.content.IOnPrimaryClipChangedListener;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.melletra.io.Clipboard;

public class MapClipboardL18 implements IClipboard {

    private static final boolean ENABLE_DEBUG = false;
    
	private static final String TAG = "MapClipboardL18";
	
	/**
	 * The wrapped clipboard service. mContext is used by coerceToText to turn non-text items into
	 * text.
	 */
	private IClipboard mAndroid;
	private Context mContext;
	
	public MapClipboardL18(IClipboard androidClipboard, Context context) {
		mAndroid = androidClipboard;
		mContext = context;
	}

	public void addPrimaryClipChangedListener(
			IOnPrimaryClipChangedListener listener, String pkg, String attributionTag, int userId, int deviceId)
			throws RemoteException {
		debugLog("addPrimaryClipChangedListener");
		mAndroid.addPrimaryClipChangedListener(listener, pkg, attributionTag, userId, deviceId);
	}

	public IBinder asBinder() {
		debugLog("asBinder");
		return mAndroid.asBinder();
	}

	public void debugLog(String s) {
		if (ENABLE_DEBUG) {
			Log.v(TAG, s);
		}
	}
	
	/**
	 * Logs each item's intent and URI in full, but logs only whether text is present, never the
	 * text itself.
	 */
	private void dumpClipData(ClipData clip) {
		
		if (clip == null) {
			Log.v(TAG, "dumpClipData: null data");
		} else {
			
			int count = clip.getItemCount();
			Log.v(TAG, "dumpClipData: count=" + count);
			
			for (int j = 0; j < count; j++) {
				ClipData.Item item = clip.getItemAt(j);
				Intent intent = item.getIntent();
				if (intent != null) {
					Log.v(TAG, "dumpClipData: has intent. intent=" + intent);
				}
				CharSequence text = item.getText();
				if (text != null) {
					Log.v(TAG, "dumpClipData: has text");
				}
				Uri uri = item.getUri();
				if (uri != null) {
					Log.v(TAG, "dumpClipData: has uri. uri=" + uri);
				}
			}
		}
	}
	

	/**
	 * Returns null when the clip is null or its first item is null. Otherwise only item 0 is read:
	 * a clip with three items comes back as one plain-text item holding the decrypted text of the
	 * first item.
	 */
	public ClipData getDecryptedClip(ClipData clip) {
		
		ClipData output = null;
		
		if (clip != null) {
			
			ClipData.Item item = clip.getItemAt(0);
			if (item != null) {
				// coerceToText converts URI or intent items into text, so the decryption step
				// always receives a String.
				final CharSequence text = item.coerceToText(mContext);
				final String encryptedText = text.toString();
				final CharSequence decryptedText = Clipboard.getDecryptedData(encryptedText);
				
				// The label is fixed, so the label of the original clip is not kept.
				output = ClipData.newPlainText("Acme Encrypted Clipboard", decryptedText);
			}
		}
		
		return output;
	}

	/**
	 * Mirrors getDecryptedClip: only the first item is encrypted, the rest are dropped, and a null
	 * clip or null first item leaves output as null.
	 */
	public ClipData getEncryptedClip(ClipData clip) {
		
		ClipData output = null;
		
		if (clip != null) {
			ClipData.Item item = clip.getItemAt(0);
			if (item != null) {
				final CharSequence text = item.coerceToText(mContext);
				final String unEncryptedText = text.toString();
				final CharSequence encryptedText = Clipboard.getEncryptedData(unEncryptedText);
				
				output = ClipData.newPlainText("Acme Encrypted Clipboard", encryptedText);
			}
		}
		
		return output;
	}

	public ClipData getPrimaryClip(String pkg, String attributionTag, int userId, int deviceId) throws RemoteException {
		// The clip is fetched before the debug log, and it passes through getDecryptedClip even
		// when it is null.
		ClipData clip = mAndroid.getPrimaryClip(pkg, attributionTag, userId, deviceId);
		debugLog("getPrimaryClip");
		
		ClipData output = getDecryptedClip(clip);
		
		return output;
	}

	public ClipDescription getPrimaryClipDescription(String callingPackage, String attributionTag, int userId, int deviceId)
			throws RemoteException {
		debugLog("getPrimaryClipDescription");
		// The description is passed through undecrypted, so it describes the stored clip as the
		// wrapped service holds it, which is the fixed-label plain-text clip written by
		// setPrimaryClip.
		return mAndroid.getPrimaryClipDescription(callingPackage, attributionTag, userId, deviceId);
	}

	public boolean hasClipboardText(String callingPackage, String attributionTag, int userId, int deviceId)
			throws RemoteException {
		debugLog("hasClipboardText");
		return mAndroid.hasClipboardText(callingPackage, attributionTag, userId, deviceId);
	}

	public boolean hasPrimaryClip(String callingPackage, String attributionTag, int userId, int deviceId) throws RemoteException {
		debugLog("hasPrimaryClip");
		return mAndroid.hasPrimaryClip(callingPackage, attributionTag, userId, deviceId);
	}

	public void removePrimaryClipChangedListener(
			IOnPrimaryClipChangedListener listener, String pkg, String attributionTag, int userId, int deviceId) throws RemoteException {
		debugLog("removePrimaryClipChangedListener");
		mAndroid.removePrimaryClipChangedListener(listener, pkg, attributionTag, userId, deviceId);
	}

	public void setPrimaryClip(ClipData clip, String pkg, String attributionTag, int userId, int deviceId) throws RemoteException {
		
		// Encryption happens before delegation, so the wrapped service only ever receives the
		// encrypted single-item clip, or null.
		ClipData encryptedClip = getEncryptedClip(clip);
		
		debugLog("setPrimaryClip");
		mAndroid.setPrimaryClip(encryptedClip, pkg, attributionTag, userId, deviceId);
	}

	public void setPrimaryClipAsPackage(ClipData clip, String pkg, String attributionTag, int userId, int deviceId, String sourcePackage)
			throws RemoteException {
		// Encrypts the same way as setPrimaryClip and passes sourcePackage through unchanged.
		mAndroid.setPrimaryClipAsPackage(getEncryptedClip(clip), pkg, attributionTag, userId, deviceId, sourcePackage);
	}

	public void clearPrimaryClip(String pkg, String attributionTag, int userId, int deviceId) throws RemoteException {
		// Clearing needs no encryption, so the arguments are passed through unchanged.
		mAndroid.clearPrimaryClip(pkg, attributionTag, userId, deviceId);
	}

	public String getPrimaryClipSource(String pkg, String attributionTag, int userId, int deviceId) throws RemoteException {
		return mAndroid.getPrimaryClipSource(pkg, attributionTag, userId, deviceId);
	}

	public boolean areClipboardAccessNotificationsEnabledForUser(int userId) throws RemoteException {
		return mAndroid.areClipboardAccessNotificationsEnabledForUser(userId);
	}

	public void setClipboardAccessNotificationsEnabledForUser(boolean enable, int userId)
			throws RemoteException {
		mAndroid.setClipboardAccessNotificationsEnabledForUser(enable, userId);
	}
}
