/* Stand-in for a device vendor's extended clipboard API, which no registry serves: only the members that
 * the clipboard wrappers call. The build removes it from target/classes after compiling, so that the
 * app does not take this machine for a device with the extended clipboard. */
package android.sec.clipboard.data;

public class ClipboardData {

    private final int mFormat;

    protected ClipboardData(int format) {
        mFormat = format;
    }

    public int GetFomat() {
        return mFormat;
    }
}
