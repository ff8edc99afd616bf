/* Stand-in for a device vendor's extended clipboard API, which no registry serves: only the members that
 * the clipboard wrappers call. The build removes it from target/classes after compiling, so that the
 * app does not take this machine for a device with the extended clipboard. */
package android.sec.clipboard;

import android.os.IInterface;
import android.os.RemoteException;
import android.sec.clipboard.data.ClipboardData;

import java.util.ArrayList;

public interface IClipboardService extends IInterface {
    int getDataSize() throws RemoteException;
    boolean IsShowUIClipboardData() throws RemoteException;
    void ShowUIClipboardData(int type, IClipboardDataPasteEvent pasteevent) throws RemoteException;
    void dismissUIDataDialog() throws RemoteException;
    void UpdateUIClipboardData(int type, IClipboardDataPasteEvent pasteevent) throws RemoteException;
    void UpdateClipboardDB(int type) throws RemoteException;
    void RegistClipboardCopyCompleteInterface(IClipboardCopyComplete copyComplete) throws RemoteException;
    void UnRegistClipboardCopyCompleteInterface(IClipboardCopyComplete copyComplete) throws RemoteException;
    ClipboardData GetClipboardData(int formatid) throws RemoteException;
    boolean SetClipboardData(int formatid, ClipboardData clip, String pkgName) throws RemoteException;
    boolean SetClipboardData(int formatid, ClipboardData clip) throws RemoteException;
    void RegistClipboardWorkingFormUiInterface(IClipboardWorkingFormUiInterface clipboarduiItf) throws RemoteException;
    void callPasteMenuFromApp(int screenid);
    boolean iscalledPasteMenuFromApp();
    boolean AddClipboardFormatListener(IClipboardFormatListener itf) throws RemoteException;
    boolean RemoveClipboardFormatListener(IClipboardFormatListener itf) throws RemoteException;
    String GetClipboardFormatName(int formatid) throws RemoteException;
    int RegisterClipboardFormat(String str) throws RemoteException;
    boolean SetSyncClipboardData(CharSequence text) throws RemoteException;
    boolean SetClipboardDataOriginalToEx(int formatID, ClipboardData data) throws RemoteException;
    ArrayList getClipedStrings(int start, int end);
    void ObserverUpdate(int type, ClipboardData data) throws RemoteException;
}
