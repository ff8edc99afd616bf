/*
 * Wraps the standard IClipboard service in a MapClipboard and installs it through ClipboardUtils.
 * Any failure during setup is turned into a RuntimeException.
 */
package com.melletra.android.clipboard;

import android.content.Context;
import android.content.IClipboard;
import android.util.Log;

import com.melletra.example.app.SecurityManager.IClipboardManager;

public class MapClipboardInit implements IClipboardManager {

	private static final boolean ENABLE_DEBUG = false;
	
	public void setup(Context context) {
		
		try {
			// The native clipboard is made available first, because getClipboard reads it on the
			// next line.
			ClipboardUtils.ensureAndroidClipboard(context);
			IClipboard native_manager = ClipboardUtils.getClipboard();
			MapClipboard algae_manager = new MapClipboard(native_manager, context);
			ClipboardUtils.setClipboard(algae_manager);
			
			debugLog("Installed ICS MapClipboard");
		}
		catch (Throwable e) {
			// This message goes through debugLog, so it reaches the log only when ENABLE_DEBUG is
			// true; the stack trace is printed in every case.
			debugLog("error with clipboard setup. error = " + e.getMessage());
		    e.printStackTrace();
		    
	        throw new RuntimeException("Clipboard failed to initialize properly");
	    }
	}
    
	public void debugLog(String s) {
		if (ENABLE_DEBUG) {
			Log.v("MapClipboardInit", s);
		}
	}
}
