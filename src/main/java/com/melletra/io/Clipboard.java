/*
 * Reads the text clipboard through the legacy android.text.ClipboardManager, runs its bytes
 * through native transforms, and writes the result back. encryptClipboard and decryptClipboard
 * each read the clip, convert it with getEncryptedData or getDecryptedData, and then set the clip.
 * processClipboardOnPause and processClipboardOnResume use separate native leave and enter
 * transforms, and they replace the clip only when the native call returns bytes. Text becomes
 * bytes through getBytes() and bytes become text through new String(bytes), so both directions use
 * the platform default charset.
 */
package com.melletra.io;

import android.content.Context;
import android.text.ClipboardManager;

import java.util.ArrayList;

public class Clipboard {
	public static void decryptClipboard(Context context) {
		// When the clipboard holds no text, the read gives null, the transform passes null
		// through, and null is handed to setText.
		setClipboardContent(context, getDecryptedData(getClipboardContent(context)));
	}
	
	private static native byte[] decryptData(byte[] ciperText);
	
	public static void encryptClipboard(Context context) {
		setClipboardContent(context, getEncryptedData(getClipboardContent(context)));
	}
	
	private static native byte[] encryptData(byte[] plainText);
	
	@SuppressWarnings("deprecation")
	private static CharSequence getClipboardContent(Context context) {
		CharSequence text = null;
		
		ClipboardManager clipboard = getClipboardManager(context);
		// hasText is checked first, so getText is only read when a text clip exists. A missing
		// service or an empty clipboard yields null.
		if (clipboard != null && clipboard.hasText()) {
			text = clipboard.getText();
		}
		
		return text;
	}

	private static ClipboardManager getClipboardManager(Context context) {
		return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	public static CharSequence getDecryptedData(CharSequence encryptedText) {
		// A null input returns null without calling native code. A non-null input is encoded with
		// the default charset, decrypted natively, and decoded the same way.
		return ( encryptedText != null ) ? makeString(decryptData(encryptedText.toString().getBytes())) : null;
	}

	/**
	 * Decrypts, in place, each text entry of a clipboard history list; other entries stay as they
	 * are. A null list is returned as it is.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static ArrayList getDecryptedStrings(ArrayList list) {
		if (list != null) {
			for (int n = 0; n < list.size(); n++) {
				Object item = list.get(n);
				if (item instanceof CharSequence) {
					CharSequence plain = getDecryptedData((CharSequence) item);
					// A String item is stored back as a String, which keeps the list's element
					// type. A null result from the native call is stored as null.
					list.set(n, (item instanceof String && plain != null) ? plain.toString() : plain);
				}
			}
		}
		return list;
	}

	public static CharSequence getEncryptedData(CharSequence plainText) {
		return ( plainText != null ) ? makeString(encryptData(plainText.toString().getBytes())) : null;
	}
	
	private static CharSequence makeString(byte[] bytes) {
		// Null native output maps to null, and the pause and resume handlers treat that as leaving
		// the clipboard unchanged.
		return ( bytes != null ) ? new String(bytes) : null;
	}

	// Native handlers that transform the clipboard content when the user leaves the app and when the user returns to it.
	private static native byte[] processClipboardOnLeaveJNI(byte[] input);
	private static native byte[] processClipboardOnEnterJNI(byte[] input);

	public static void processClipboardOnPause (Context context) {
		ClipboardManager clipboard = getClipboardManager(context);

		if ( ( clipboard != null ) && clipboard.hasText () ) {
			String str = clipboard.getText().toString ();

			if ( str != null ) {
				// If the native leave handler returns null, the current clip stays as it is.
				CharSequence text = makeString ( processClipboardOnLeaveJNI (str.getBytes()) );

				if ( text != null ) {
					clipboard.setText ( text );
				}
			}
		}
	}

	public static void processClipboardOnResume (Context context) {
		ClipboardManager clipboard = getClipboardManager(context);

		if ((clipboard != null) && clipboard.hasText()) {
			String str = clipboard.getText().toString();

			if (str != null) {
				// Same rule as the pause path, but using the enter handler.
				CharSequence text = makeString(processClipboardOnEnterJNI(str.getBytes()));

				if (text != null) {
					clipboard.setText(text);
				}
			}
		}
	}

	private static void setClipboardContent(Context context, CharSequence text) {
		ClipboardManager clipboard = getClipboardManager(context);
		
		// This does nothing when the clipboard service is unavailable.
		if (clipboard != null) {
			clipboard.setText(text);
		}
	}
}
