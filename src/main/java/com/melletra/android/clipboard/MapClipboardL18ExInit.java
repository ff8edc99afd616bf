/*
 * Installs the encrypting extended-clipboard wrapper on top of the standard one in a fixed order.
 * First MapClipboardL18Init installs its wrapper and hands back that IClipboard. Then the extended
 * service is fetched through ClipboardUtils and wrapped in a MapClipboardL18Ex together with the
 * standard wrapper. That object is registered through four ClipboardUtils setters, and failures
 * during the extended step become a RuntimeException.
 */
package com.melletra.android.clipboard;

import android.content.Context;
import android.content.IClipboard;
import android.sec.clipboard.IClipboardService;

import com.melletra.example.app.SecurityManager.IClipboardManager;

public class MapClipboardL18ExInit implements IClipboardManager {

    private static final boolean ENABLE_DEBUG = false;
    private static final String CLIPBOARD_EX = "clipboardEx";

    private IClipboard setupMapClipboardForL18(Context context) {
        debugLog("Setting up regular L18 map clipboard");
        IClipboardManager setupIcs =new MapClipboardL18Init();
        setupIcs.setup(context);

        // The cast is needed because getClipboard is declared on MapClipboardL18Init, not on
        // IClipboardManager.
        IClipboard mapClipboard = ((MapClipboardL18Init) setupIcs).getClipboard();
        return mapClipboard;
    }

    @Override
    public void setup(Context context) {
        // Runs first so the standard wrapper exists and can be passed to MapClipboardL18Ex as its
        // stockClipboard.
        IClipboard stockClipboard = setupMapClipboardForL18(context);
        try {
              ClipboardUtils.ensureAndroidClipboardEx(context);

              IClipboardService origClipboardExBinder = ClipboardUtils.getClipboardExManagerService();
              MapClipboardL18Ex  mapClipboardEx = new  MapClipboardL18Ex(stockClipboard, origClipboardExBinder, context);

              // Put the ClipboardEx wrapper where we can later find it
              ClipboardUtils.setClipboardExManagerService(mapClipboardEx);
              ClipboardUtils.setClipboardManagerServiceEx(mapClipboardEx);
              ClipboardUtils.setServiceManagerClipboardExBinder(mapClipboardEx);
              // The standard setup already passed its MapClipboardL18 to setClipboard; this later
              // call passes the extended wrapper instead.
              ClipboardUtils.setClipboard(mapClipboardEx);

              debugLog("Installed ICS-Other Device MapClipboard");
        } catch ( Throwable t) {
            debugLog("error with clipboard setup. error = " + t.getMessage());
            t.printStackTrace();
            // The original error is only printed above; the thrown exception carries a fixed
            // message with no cause.
            throw new RuntimeException("Clipboard failed to initialize properly");
        }
    }

    public void debugLog(String msg) {
        if(ENABLE_DEBUG) {
            System.out.println("MapClipboardL18InitEx: " + msg);
        }
    }
}
