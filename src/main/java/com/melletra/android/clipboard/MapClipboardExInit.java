/*
 * Installs encrypting wrappers for both the standard clipboard and the extended clipboard service.
 * setup first runs MapClipboardInit, then wraps the extended service in MapClipboardEx and
 * registers that single wrapper in three places through ClipboardUtils.
 */
package com.melletra.android.clipboard;

import android.content.Context;
import android.sec.clipboard.IClipboardService;
import android.util.Log;

import com.melletra.example.app.SecurityManager.IClipboardManager;

public class MapClipboardExInit implements IClipboardManager {

    private static final boolean ENABLE_DEBUG = false;
    
    private static final String CLIPBOARD_EX = "clipboardEx";
	
	private void setupMapClipboardForIcs(Context context) {
		MapClipboardInit mapClipboardEx = new MapClipboardInit();
		mapClipboardEx.setup(context);
	}
	
	public void setup(Context context) {
		
		// This call sits outside the try, so a failure in the standard clipboard setup reaches the
		// caller directly as MapClipboardInit's RuntimeException.
		setupMapClipboardForIcs(context);
		
		try {
			// The extended service is made available first, because the next line reads it from
			// ClipboardUtils.
			ClipboardUtils.ensureAndroidClipboardEx(context);
			IClipboardService native_manager = ClipboardUtils.getClipboardExManagerService();
			MapClipboardEx ice_manager = new MapClipboardEx(native_manager, context);
			ClipboardUtils.setClipboardExManagerService(ice_manager);
			ClipboardUtils.setClipboardManagerServiceEx(ice_manager);
			ClipboardUtils.setServiceManagerClipboardExBinder(ice_manager);
			
			debugLog("Installed ICS-Other Device MapClipboard");
		}
		catch (Throwable e) {
			Log.v("XXXXXXXXXXXXXXMCI", "error with clipboard setup. error = " + e.getMessage());
		    e.printStackTrace();
		    
	        throw new RuntimeException("Clipboard failed to initialize properly");
	    }
	}
    
	public void debugLog(String s) {
		if (ENABLE_DEBUG) {
			Log.v("MapClipboardExInit", s);
		}
	}

}
