/* Stand-in for a device vendor's extended clipboard API, which no registry serves: only the members that
 * the clipboard wrappers call. The build removes it from target/classes after compiling, so that the
 * app does not take this machine for a device with the extended clipboard. */
package android.sec.clipboard;

public interface IClipboardDataPasteEvent {
}
