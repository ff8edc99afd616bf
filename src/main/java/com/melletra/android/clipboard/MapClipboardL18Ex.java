/*
 * Puts an encrypting layer between callers and two clipboard services. Calls from the extended
 * interface go to mAndroid. The setters pass clip content through Clipboard.getEncryptedData on
 * the way in. GetClipboardData and getClipedStrings pass results through the matching decrypt
 * helpers on the way out. Calls from the standard IClipboard interface go to mStockClipboard with
 * their arguments unchanged, and the class also answers binder queries itself, mostly with fixed
 * values or this instance.
 */
package com.melletra.android.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.IClipboard;
import android.content.IOnPrimaryClipChangedListener;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;
import android.sec.clipboard.IClipboardCopyComplete;
import android.sec.clipboard.IClipboardDataPasteEvent;
import android.sec.clipboard.IClipboardFormatListener;
import android.sec.clipboard.IClipboardService;
import android.sec.clipboard.IClipboardWorkingFormUiInterface;
import android.sec.clipboard.data.ClipboardData;
import android.sec.clipboard.data.list.ClipboardDataText;

import com.melletra.io.Clipboard;

import java.io.FileDescriptor;
import java.util.ArrayList;

public class MapClipboardL18Ex implements IClipboard, IClipboardService, IBinder {

    /**
     * Compile-time switch for debugLog; while it is false nothing is printed, though callers still
     * build their message strings.
     */
    private static final boolean ENABLE_DEBUG = false;
    /**
     * Receives the standard IClipboard calls (primary clip, listeners, notification settings) as
     * they are; no encryption is applied on this path.
     */
    private IClipboard mStockClipboard;
    /**
     * The extended clipboard service being wrapped; clip contents are encrypted before the setters
     * reach it and decrypted after GetClipboardData and getClipedStrings return from it.
     */
    private IClipboardService mAndroid;
    private Context mContext;

    public MapClipboardL18Ex(IClipboard stockClipboard,
            IClipboardService android,
            Context context){
        mStockClipboard = stockClipboard;
        mAndroid = android;
        mContext = context;
    }

    @Override
    public int getDataSize() throws RemoteException {
        debugLog("getDataSize() called");
        return mAndroid.getDataSize();
    }

    @Override
    public boolean IsShowUIClipboardData() throws RemoteException {
        debugLog("IsShowUIClipboardData() called");
        return mAndroid.IsShowUIClipboardData();
    }

    @Override
    public void ShowUIClipboardData(int type, IClipboardDataPasteEvent pasteevent)
            throws RemoteException {
        debugLog("ShowUIClipboardData() called");
        mAndroid.ShowUIClipboardData(type, pasteevent);
    }

    @Override
    public void dismissUIDataDialog() throws RemoteException {
        debugLog("dismissUIDataDialog() called");
        mAndroid.dismissUIDataDialog();
    }

    @Override
    public void UpdateUIClipboardData(int type, IClipboardDataPasteEvent pasteevent)
            throws RemoteException {
        debugLog("UpdateUIClipboardData() called");
        mAndroid.UpdateUIClipboardData(type, pasteevent);
    }

    @Override
    public void UpdateClipboardDB(int type) throws RemoteException {
        debugLog("UpdateClipboardDB() called");
        mAndroid.UpdateClipboardDB(type);

    }

    @Override
    public void RegistClipboardCopyCompleteInterface(IClipboardCopyComplete copyComplete)
            throws RemoteException {
        debugLog("RegistClipboardCopyCompleteInterface() called");
        mAndroid.RegistClipboardCopyCompleteInterface(copyComplete);
    }

    @Override
    public void UnRegistClipboardCopyCompleteInterface(IClipboardCopyComplete copyComplete)
            throws RemoteException {
        debugLog("UnRegistClipboardCopyCompleteInterface() called");
        mAndroid.UnRegistClipboardCopyCompleteInterface(copyComplete);
    }

    @Override
    public ClipboardData GetClipboardData(int formatid) throws RemoteException {
        debugLog("GetClipboardData() called");
        // Whatever the service returns is reduced to text and decrypted, because the setters below
        // store only encrypted text clips; a null result stays null.
        return getDecryptedClip(mAndroid.GetClipboardData(formatid));
    }

    @Override
    public boolean SetClipboardData(int formatid, ClipboardData clip, String bstr_PkgName)
            throws RemoteException {
        debugLog("SetClipboardData() called. param1 = " + formatid);
        // getEncryptedClip replaces non-text clips with a fixed notice before encrypting, so the
        // service is only given a ClipboardDataText or null.
        ClipboardData encryptedClip = getEncryptedClip(clip);
        return mAndroid.SetClipboardData(formatid, encryptedClip, bstr_PkgName);
    }

    @Override
    public boolean SetClipboardData(int formatid, ClipboardData clipdata) throws RemoteException {
        debugLog("SetClipboardData() called. param1 = " + formatid);
        // Same encryption step as the overload above, without the package name.
        ClipboardData encryptedClip = getEncryptedClip(clipdata);
        return mAndroid.SetClipboardData(formatid, encryptedClip);
    }

    @Override
    public void RegistClipboardWorkingFormUiInterface(IClipboardWorkingFormUiInterface clipboarduiItf) throws RemoteException {
        debugLog("RegistClipboardWorkingFormUiInterface() called");
        mAndroid.RegistClipboardWorkingFormUiInterface(clipboarduiItf);
    }

    @Override
    public void callPasteMenuFromApp(int screenid) {
        debugLog("callPasteMenuFromApp() called");
        mAndroid.callPasteMenuFromApp(screenid);
    }

    @Override
    public boolean iscalledPasteMenuFromApp() {
        debugLog("iscalledPasteMenuFromApp() called");
        return mAndroid.iscalledPasteMenuFromApp();
    }

    @Override
    public boolean AddClipboardFormatListener(IClipboardFormatListener itf) throws RemoteException {
        debugLog("AddClipboardFormatListener() called");
        return mAndroid.AddClipboardFormatListener(itf);
    }

    @Override
    public boolean RemoveClipboardFormatListener(IClipboardFormatListener itf)
            throws RemoteException {
        debugLog("RemoveClipboardFormatListener() called");
        return mAndroid.RemoveClipboardFormatListener(itf);
    }

    @Override
    public String GetClipboardFormatName(int formatid) throws RemoteException {
        debugLog("GetClipboardFormatName() called");
        return mAndroid.GetClipboardFormatName(formatid);
    }

    @Override
    public int RegisterClipboardFormat(String str) throws RemoteException {
        debugLog("RegisterClipboardFormat() called");
        return mAndroid.RegisterClipboardFormat(str);
    }

    @Override
    public boolean SetSyncClipboardData(CharSequence text) throws RemoteException {
        debugLog("SetSyncClipboardData() called");
        // The argument is already a CharSequence, so it is encrypted directly instead of going
        // through getEncryptedClip and its format check.
        return mAndroid.SetSyncClipboardData(Clipboard.getEncryptedData(text));
    }

    @Override
    public boolean SetClipboardDataOriginalToEx(int formatID, ClipboardData data)
            throws RemoteException {
        debugLog("SetClipboardDataOriginalToEx() called");
        // Uses the same encrypting path as SetClipboardData, so content stored through this entry
        // point can be read back by GetClipboardData.
        ClipboardData encryptedClip = getEncryptedClip(data);
        return mAndroid.SetClipboardDataOriginalToEx(formatID, encryptedClip);
    }

    @Override
    public ArrayList getClipedStrings(int start, int end) {
        debugLog("getClipedStrings() - called");
        // The list from the service goes through Clipboard.getDecryptedStrings, the counterpart of
        // the encryption used by the setters, before it reaches the caller.
        return Clipboard.getDecryptedStrings(mAndroid.getClipedStrings(start, end));
    }

    @Override
    public void dump (FileDescriptor fd, String[] args) throws RemoteException {
        // Only logs; nothing is written to fd.
        debugLog("dump");
    }

    @Override
    public void ObserverUpdate(int type, ClipboardData data) throws RemoteException {
        debugLog("ObserverUpdate() called");
        mAndroid.ObserverUpdate(type, data);
    }

    @Override
    public boolean pingBinder() {
        debugLog("pingBinder");
        return true;
    }

    /**
     * Standard IClipboard calls from here on pass straight to mStockClipboard with every argument
     * unchanged, so primary clips get no encryption in this class.
     */
    public boolean hasPrimaryClip(String callingPkg, String attributionTag, int userId, int deviceId) throws RemoteException {
        return mStockClipboard.hasPrimaryClip(callingPkg, attributionTag, userId, deviceId);
    }

    public boolean hasClipboardText(String callingPackage, String attributionTag, int userId, int deviceId) throws RemoteException {
        debugLog("hasClipboardText");
        return mStockClipboard.hasClipboardText(callingPackage, attributionTag, userId, deviceId);
    }

    public void addPrimaryClipChangedListener(IOnPrimaryClipChangedListener listener,
            String callingPackage, String attributionTag, int userId, int deviceId) throws RemoteException {
        mStockClipboard.addPrimaryClipChangedListener(listener, callingPackage, attributionTag, userId, deviceId);
    }

    @Override
    public String getInterfaceDescriptor() throws RemoteException {
        debugLog("getInterfaceDescriptor");
        return "";
    }

    /**
     * Returns this wrapper itself, whereas asBinder below hands out the wrapped service's binder.
     */
    public IBinder getClipboardBinder() {
        return this;
    }

    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        debugLog("transact");
        return true;
    }

    public ClipDescription getPrimaryClipDescription(String callingPkg, String attributionTag, int userId, int deviceId) throws RemoteException {
        return mStockClipboard.getPrimaryClipDescription(callingPkg, attributionTag, userId, deviceId);
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        debugLog("queryLocalInterface");
        // Every descriptor resolves to this object, which implements both IClipboard and
        // IClipboardService, so a caller that casts the result reaches the encrypting methods
        // above.
        return this;
    }


    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
        debugLog("linkToDeath");
    }

    public ClipData getPrimaryClip(String pkg, String attributionTag, int userId, int deviceId) throws RemoteException {
        return mStockClipboard.getPrimaryClip(pkg, attributionTag, userId, deviceId);
    }

    @Override
    public IBinder asBinder() {
        debugLog("asBinder");
        // Unlike queryLocalInterface and getClipboardBinder, this exposes mAndroid's own binder
        // rather than this wrapper.
        return mAndroid.asBinder();
    }

    @Override
    public boolean isBinderAlive() {
        debugLog("isBinderAlive");
        return true;
    }

    public void removePrimaryClipChangedListener(IOnPrimaryClipChangedListener listener,
            String callingPackage, String attributionTag, int userId, int deviceId)
            throws RemoteException {
        mStockClipboard.removePrimaryClipChangedListener(listener, callingPackage, attributionTag, userId, deviceId);

    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        debugLog("unlinkToDeath");
        return true;
    }

    public void setPrimaryClip(ClipData clip, String callingPkg, String attributionTag, int userId, int deviceId) throws RemoteException {
        mStockClipboard.setPrimaryClip(clip, callingPkg, attributionTag, userId, deviceId);
    }

    public void setPrimaryClipAsPackage(ClipData clip, String callingPkg, String attributionTag, int userId, int deviceId,
            String sourcePackage) throws RemoteException {
        mStockClipboard.setPrimaryClipAsPackage(clip, callingPkg, attributionTag, userId, deviceId, sourcePackage);
    }

    public void clearPrimaryClip(String callingPkg, String attributionTag, int userId, int deviceId) throws RemoteException {
        mStockClipboard.clearPrimaryClip(callingPkg, attributionTag, userId, deviceId);
    }

    public String getPrimaryClipSource(String callingPkg, String attributionTag, int userId, int deviceId) throws RemoteException {
        return mStockClipboard.getPrimaryClipSource(callingPkg, attributionTag, userId, deviceId);
    }

    public boolean areClipboardAccessNotificationsEnabledForUser(int userId) throws RemoteException {
        return mStockClipboard.areClipboardAccessNotificationsEnabledForUser(userId);
    }

    public void setClipboardAccessNotificationsEnabledForUser(boolean enable, int userId)
            throws RemoteException {
        mStockClipboard.setClipboardAccessNotificationsEnabledForUser(enable, userId);
    }

    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) {

    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err,
            String[] args, ShellCallback shellCallback, ResultReceiver resultReceiver)
            throws RemoteException {
        // Shell commands are sent on to the wrapped service's binder, so its own command handling
        // runs.
        mAndroid.asBinder().shellCommand(in, out, err, args, shellCallback, resultReceiver);
    }

    // Only text clips (format 2) keep their content; anything else is replaced by a notice.
    private CharSequence coerceText(ClipboardData clip) {
        CharSequence text;
        // The cast below relies on format 2 objects being ClipboardDataText instances.
        if (clip.GetFomat() == 2) {
            text = ((ClipboardDataText) clip).GetText();
            // A null text becomes empty, so the encryption and decryption helpers are never handed
            // null from here.
            if (text == null) {
                text = "";
            }
        } else {
            // The notice is then encrypted or decrypted like any other text.
            text = "Binary data not copied to the clipboard.";
        }
        return text;
    }

    /**
     * Builds a new ClipboardDataText and leaves the input object untouched. For example, a text
     * clip holding "abc" yields a fresh clip holding Clipboard.getEncryptedData("abc"), and a null
     * clip returns null.
     */
    public ClipboardData getEncryptedClip(ClipboardData clip) {
        if (clip == null) {
            return null;
        }

        CharSequence clipText = coerceText(clip);
        CharSequence encryptedClip = Clipboard.getEncryptedData(clipText);
        debugLog("getEncryptedClip output: " + encryptedClip);
        ClipboardData output = new ClipboardDataText();
        ((ClipboardDataText) output).SetText(encryptedClip);
        return output;
    }


    /**
     * Mirror of getEncryptedClip: any clip is reduced to text by coerceText, run through
     * Clipboard.getDecryptedData and wrapped in a new ClipboardDataText. GetClipboardData
     * therefore always hands callers a text clip or null.
     */
    public ClipboardData getDecryptedClip(ClipboardData clip) {
        if (clip == null) {
            return null;
        }

        CharSequence clipText = coerceText(clip);
        CharSequence decryptedClip = Clipboard.getDecryptedData(clipText);
        ClipboardData output = new ClipboardDataText();
        ((ClipboardDataText) output).SetText(decryptedClip);
        return output;
    }

    /**
     * Prefixes the class name and prints to standard output only when ENABLE_DEBUG is set.
     */
    public void debugLog(String msg) {
        if(ENABLE_DEBUG) {
            System.out.println("MapClipboardL18Ex: " + msg);
        }
    }

}
