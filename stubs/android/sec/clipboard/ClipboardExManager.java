/* Stand-in for a device vendor's extended clipboard API, which no registry serves: only the members that
 * the clipboard wrappers call. The build removes it from target/classes after compiling, so that the
 * app does not take this machine for a device with the extended clipboard. */
package android.sec.clipboard;

import android.content.Context;
import android.os.RemoteException;
import android.sec.clipboard.data.list.ClipboardDataText;

public class ClipboardExManager {

    private static IClipboardService sService;

    public int getDataListSize() {
        try {
            return sService == null ? 0 : sService.getDataSize();
        } catch (RemoteException e) {
            return 0;
        }
    }

    // Takes the text type that its caller passes, so that loading the caller does not need this API.
    public boolean setData(Context context, ClipboardDataText data) {
        try {
            return sService != null && sService.SetClipboardData(data.GetFomat(), data, context.getPackageName());
        } catch (RemoteException e) {
            return false;
        }
    }
}
