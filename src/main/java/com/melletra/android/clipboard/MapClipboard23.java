package com.melletra.android.clipboard;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.IClipboard;
import android.util.Log;

import com.melletra.io.Clipboard;

import java.io.FileDescriptor;

/**
 * MapClipboard23 class used to map clipboard calls to melletra based versions.
 */
public class MapClipboard23 implements IClipboard,IBinder {

    private static final boolean ENABLE_DEBUG = false;
    private static final String TAG = "XXXXXXXXXXXXXXMC23";

    /**
     * Wraps the older text-only clipboard. It also implements IBinder so this object itself can be
     * registered as the clipboard binder.
     */
    private IClipboard mAndroid;
    private Context mContext;

    public MapClipboard23(IClipboard android,Context context) {
        mAndroid = android;
        mContext = context;
    }

    private CharSequence decryptText(CharSequence in) {
        debugLog("decryptText");
        CharSequence out = Clipboard.getDecryptedData(in);
        return out;
    }

    private CharSequence encryptText(CharSequence in) {
        debugLog("encryptText");
        CharSequence out = Clipboard.getEncryptedData(in);
        return out;
    }

    @Override
    public IBinder asBinder() {
        debugLog("asBinder");
        // Returns the wrapped service's binder, not this object; getClipboardBinder is the one
        // that returns this.
        return mAndroid.asBinder();
    }
    
    public void debugLog(String txt) {
        if (ENABLE_DEBUG) {
            Log.v(TAG,txt);
        }
    }
    
    @Override
    public void dump(FileDescriptor descriptor, String[] args)
            throws RemoteException {
        debugLog("dump");
        return;
    }

    public IBinder getClipboardBinder() {
        return this;
    }

    @Override
    public CharSequence getClipboardText() throws RemoteException {
        debugLog("getClipboardText");
        // Text read from the wrapped service is decrypted before it is returned.
        return decryptText(mAndroid.getClipboardText());
    }
    
    @Override
    public String getInterfaceDescriptor() throws RemoteException {
        debugLog("getInterfaceDescriptor");
        return "";
    }
    
    @Override
    public boolean hasClipboardText() throws RemoteException {
        debugLog("hasClipboardText");
        return mAndroid.hasClipboardText();
    }

    @Override
    public boolean isBinderAlive() {
        debugLog("isBinderAlive");
        // Always reports alive, as does pingBinder, since this object lives in the same process.
        return true;
    }
    
    @Override
    public void linkToDeath(DeathRecipient recipient, int flags)
            throws RemoteException {
        debugLog("linkToDeath");
        return;
    }

	@Override
	public boolean pingBinder() {
        debugLog("pingBinder");
		return true;
	}
	
	@Override
	public IInterface queryLocalInterface(String descriptor) {
        debugLog("queryLocalInterface");
		// Returning this means an interface lookup on this binder yields the wrapper itself, so
		// calls stay in-process and reach the encrypt and decrypt methods.
		return this;
	}

    @Override
    public void setClipboardText(CharSequence text) throws RemoteException {
        debugLog("setClipboardText");
        CharSequence cs = encryptText(text);
        mAndroid.setClipboardText(cs);
        return;
    }

	@Override
	public boolean transact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
        debugLog("transact");
		// Nothing is dispatched and success is always reported; calls work only through the local
		// interface.
		return true;
	}

	@Override
	public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        debugLog("unlinkToDeath");
		return true;
	}
}
