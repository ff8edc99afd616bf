/*
 * Wraps an extended clipboard service so that text is encrypted on its way into the service and
 * decrypted on its way out, while other calls go straight to the wrapped service in mAndroid. The
 * three clip setters encrypt before they delegate, and SetSyncClipboardData does the same.
 * GetClipboardData and getClipedStrings decrypt whatever the wrapped service returns. Clips in
 * both directions pass through coerceText, so every stored or returned clip becomes a
 * ClipboardDataText. The class also acts as its own IBinder: it answers binder queries locally,
 * and getClipboardBinder returns the wrapper itself.
 */
package com.melletra.android.clipboard;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.sec.clipboard.IClipboardCopyComplete;
import android.sec.clipboard.IClipboardDataPasteEvent;
import android.sec.clipboard.IClipboardFormatListener;
import android.sec.clipboard.IClipboardService;
import android.sec.clipboard.IClipboardWorkingFormUiInterface;
import android.sec.clipboard.data.ClipboardData;
import android.sec.clipboard.data.list.ClipboardDataText;
import android.util.Log;

import com.melletra.io.Clipboard;

import java.io.FileDescriptor;
import java.util.ArrayList;

public class MapClipboardEx implements IClipboardService, IBinder {
	
    private static final boolean ENABLE_DEBUG = false;
	/**
	 * The wrapped service that every clipboard call is delegated to. It is set only in the
	 * constructor.
	 */
	private IClipboardService mAndroid;
	private Context mContext;

	public MapClipboardEx(IClipboardService androidClipboard, Context context) {
		mAndroid = androidClipboard;
		mContext = context;
	}

	public IBinder asBinder() {
		debugLog("asBinder");
		// Returns the wrapped service's binder, not this object; getClipboardBinder is the method
		// that returns the wrapper itself.
		return mAndroid.asBinder();
	}

	/**
	 * Reduces any clip to text. A text clip gives its text, with null turned into an empty string.
	 * Any other format gives a fixed notice, so a non-text clip is stored as that notice,
	 * encrypted.
	 */
	private CharSequence coerceText(ClipboardData dataEx) {
		
        CharSequence text;
        
        int dataType = dataEx.GetFomat();
        // format 2 is the plain text clip type
        if (dataType == 2) {
        	text = ((ClipboardDataText) dataEx).GetText();
        	if (text == null) {
                text = "";
            }
        } else {
        	text = "Binary data not copied to the clipboard.";
        }
        
		return text;
	}

	public boolean AddClipboardFormatListener(IClipboardFormatListener iclipboardformatlistener) throws RemoteException {
		debugLog("AddClipboardFormatListener() called");
		return mAndroid.AddClipboardFormatListener(iclipboardformatlistener);
	}

	public ClipboardData GetClipboardData(int i) throws RemoteException {
		debugLog("GetClipboardData() called");
		// A null clip from the wrapped service stays null, because getDecryptedClip checks for
		// null before it decrypts.
		return getDecryptedClip(mAndroid.GetClipboardData(i));
	}

	public String GetClipboardFormatName(int i) throws RemoteException {
		debugLog("GetClipboardFormatName() called");
		return mAndroid.GetClipboardFormatName(i);
	}

	public boolean IsShowUIClipboardData() throws RemoteException {
		debugLog("IsShowUIClipboardData() called");
		return mAndroid.IsShowUIClipboardData();
	}

	public void ObserverUpdate(int i, ClipboardData clipboarddata) throws RemoteException {
		debugLog("ObserverUpdate() called");
		mAndroid.ObserverUpdate(i, clipboarddata);
	}

	public void RegistClipboardCopyCompleteInterface(IClipboardCopyComplete iclipboardcopycomplete) throws RemoteException {
		debugLog("RegistClipboardCopyCompleteInterface() called");
		mAndroid.RegistClipboardCopyCompleteInterface(iclipboardcopycomplete);
	}

	public void RegistClipboardWorkingFormUiInterface(IClipboardWorkingFormUiInterface iclipboardworkingformuiinterface) throws RemoteException {
		debugLog("RegistClipboardWorkingFormUiInterface() called");
		mAndroid.RegistClipboardWorkingFormUiInterface(iclipboardworkingformuiinterface);
	}

	public int RegisterClipboardFormat(String s) throws RemoteException {
		debugLog("RegisterClipboardFormat() called");
		return mAndroid.RegisterClipboardFormat(s);
	}

	public boolean RemoveClipboardFormatListener(IClipboardFormatListener iclipboardformatlistener) throws RemoteException {
		debugLog("RemoveClipboardFormatListener() called");
		return mAndroid.RemoveClipboardFormatListener(iclipboardformatlistener);
	}

	public boolean SetClipboardData(int i, ClipboardData clipboarddata) throws RemoteException {
		debugLog("SetClipboardData() called. param1 = " + i);
		// The slot index is passed through unchanged. Only the clip is replaced by an encrypted
		// ClipboardDataText, whatever format it had.
		return mAndroid.SetClipboardData(i, getEncryptedClip(clipboarddata));
	}

	public boolean SetClipboardData(int i, ClipboardData clipboarddata, String s) throws RemoteException {
		debugLog("SetClipboardData() called. param1 = " + i);
		return mAndroid.SetClipboardData(i, getEncryptedClip(clipboarddata), s);
	}

	public boolean SetClipboardDataOriginalToEx(int i, ClipboardData clipboarddata) throws RemoteException {
		debugLog("SetClipboardDataOriginalToEx() called");
		return mAndroid.SetClipboardDataOriginalToEx(i, getEncryptedClip(clipboarddata));
	}

	public boolean SetSyncClipboardData(CharSequence charsequence) throws RemoteException {
		debugLog("SetSyncClipboardData() called");
		// This text goes to Clipboard.getEncryptedData directly, without coerceText, because it is
		// already a CharSequence.
		return mAndroid.SetSyncClipboardData(Clipboard.getEncryptedData(charsequence));
	}

	public void ShowUIClipboardData(int i, IClipboardDataPasteEvent iclipboarddatapasteevent) throws RemoteException {
		debugLog("ShowUIClipboardData() called");
		mAndroid.ShowUIClipboardData(i, iclipboarddatapasteevent);		
	}

	public void UnRegistClipboardCopyCompleteInterface(IClipboardCopyComplete iclipboardcopycomplete) throws RemoteException {
		debugLog("UnRegistClipboardCopyCompleteInterface() called");
		mAndroid.UnRegistClipboardCopyCompleteInterface(iclipboardcopycomplete);		
	}

	public void UpdateClipboardDB(int i) throws RemoteException {
		debugLog("UpdateClipboardDB() called");
		mAndroid.UpdateClipboardDB(i);		
	}

	public void UpdateUIClipboardData(int i, IClipboardDataPasteEvent iclipboarddatapasteevent) throws RemoteException {
		debugLog("UpdateUIClipboardData() called");
		mAndroid.UpdateUIClipboardData(i, iclipboarddatapasteevent);		
	}

	public void callPasteMenuFromApp(int i) {
		debugLog("callPasteMenuFromApp() called");
		mAndroid.callPasteMenuFromApp(i);		
	}

	public void debugLog(String s) {
		if (ENABLE_DEBUG) {
			Log.v("MapClipboardEx", s);
		}
	}

	public void dismissUIDataDialog() throws RemoteException {
		debugLog("dismissUIDataDialog() called");
		mAndroid.dismissUIDataDialog();		
	}

	/**
	 * Logs the call when debugging is on and writes nothing to the descriptor.
	 */
	public void dump(FileDescriptor fd, String[] args)
			throws RemoteException {
		debugLog("dump");
	}
	
	public void dumpAsync(FileDescriptor fd, String[] args) {
	}

	public ArrayList getClipedStrings(int i, int s) {
		debugLog("getClipedStrings() - called");
		// The wrapped service's list is decrypted as a whole through
		// Clipboard.getDecryptedStrings, with the same arguments passed through.
		return Clipboard.getDecryptedStrings(mAndroid.getClipedStrings(i, s));
	}

	public int getDataSize() throws RemoteException {
		debugLog("getDataSize() called");
		return mAndroid.getDataSize();
	}

	public IBinder getClipboardBinder() {
		// MapClipboardExInit passes this to setServiceManagerClipboardExBinder, so the wrapper is
		// installed as the binder as well as the service.
		return this;
	}

	/**
	 * Returns null for a null clip. Otherwise it returns a new ClipboardDataText holding the
	 * decrypted form of coerceText's result, so callers never receive the wrapped service's own
	 * clip object or its format.
	 */
	public ClipboardData getDecryptedClip(ClipboardData clip) {

		ClipboardDataText output;
		if (clip == null) {
			output = null;
		} else {
			CharSequence text = coerceText(clip);
            CharSequence decryptedText = Clipboard.getDecryptedData(text);
            output = new ClipboardDataText();
            output.SetText(decryptedText);
		}

		return output;
	}

	public ClipboardData getEncryptedClip(ClipboardData clip) {
		
		ClipboardDataText output;
		if (clip == null) {
			output = null;
		} else {
			CharSequence text = coerceText(clip);
			CharSequence encryptedText = Clipboard.getEncryptedData(text);
	        // The encrypted text is logged only when ENABLE_DEBUG is true.
	        debugLog("getEncryptedClip output: " + encryptedText);
	        output = new ClipboardDataText();
	        output.SetText(encryptedText);
		}

		return output;
	}

	public String getInterfaceDescriptor() throws RemoteException {
		debugLog("getInterfaceDescriptor");
		return "";
	}

	public boolean isBinderAlive() {
		debugLog("isBinderAlive");
		return true;
	}

	public boolean iscalledPasteMenuFromApp() {
		debugLog("iscalledPasteMenuFromApp() called");
		return mAndroid.iscalledPasteMenuFromApp();
	}

	public void linkToDeath(DeathRecipient recipient, int flags)
			throws RemoteException {
		debugLog("linkToDeath");
	}

	public boolean pingBinder() {
		debugLog("pingBinder");
		return true;
	}

	/**
	 * Returns this wrapper for any descriptor, so a local interface lookup through this binder
	 * yields the encrypting wrapper rather than the wrapped service.
	 */
	public IInterface queryLocalInterface(String descriptor) {
		debugLog("queryLocalInterface");
		return this;
	}

	public void showUIDataDialog() throws RemoteException {
		debugLog("showUIDataDialog() called");
		mAndroid.showUIDataDialog();
	}

	public boolean transact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		debugLog("transact");
		// Reports success without reading the data parcel or writing to the reply parcel.
		return true;
	}

	public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
		debugLog("unlinkToDeath");
		return true;
	}
}
