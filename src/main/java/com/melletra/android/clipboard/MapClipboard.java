package com.melletra.android.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.IClipboard;
import android.content.IOnPrimaryClipChangedListener;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.melletra.io.Clipboard;

/**
 * MapClipboard class used to map clipboard calls to melletra based versions.
 */
public class MapClipboard implements IClipboard {

    private static final boolean ENABLE_DEBUG = false;
    private static final String TAG = "XXXXXXXXXXXXXXXXXXXMC";

    /**
     * Wrapped framework clipboard; clips are encrypted on the way in and decrypted on the way out,
     * and every other call passes through unchanged.
     */
    private IClipboard mAndroid;
    private Context mContext;

    public MapClipboard(IClipboard android,Context context) {
        mAndroid = android;
        mContext = context;
    }

    private void dumpClipData(ClipData cd) {
        if (cd == null) {
            Log.v(TAG,"dumpClipData: null data");
            return;
        }
        int count = cd.getItemCount();
        Log.v(TAG,"dumpClipData: count=" + count);
        for (int i = 0; i < count; i++) {
            ClipData.Item item = cd.getItemAt(i);
            Intent intent = item.getIntent();
            if (intent != null) {
                Log.v(TAG,"dumpClipData: has intent. intent=" + intent);
            }
            CharSequence txt = item.getText();
            if (txt != null) {
                Log.v(TAG,"dumpClipData: has text");
            }
            Uri uri = item.getUri();
            if (uri != null) {
                Log.v(TAG,"dumpClipData: has uri. uri=" + uri);
            }
        }
        return;
    }
    
    public void addPrimaryClipChangedListener(IOnPrimaryClipChangedListener listener) throws RemoteException {
        debugLog("addPrimaryClipChangedListener");
        mAndroid.addPrimaryClipChangedListener(listener);
        return;
    }
    
    @Override
    public IBinder asBinder() {
        debugLog("asBinder");
        return mAndroid.asBinder();
    }
    
    public void debugLog(String txt) {
        if (ENABLE_DEBUG) {
            Log.v(TAG,txt);
        }
    }
    
    public ClipData getDecryptedClip(ClipData cd) {
        ClipData out = null;
        if (cd != null) {
            // Only the first item is used; other items are dropped and the result is always a
            // single plain-text item.
            ClipData.Item item = cd.getItemAt(0);
            if (item != null) {
                // coerceToText turns URI and intent items into text, so they are stored in their
                // text form.
                CharSequence in = item.coerceToText(mContext);
                CharSequence cs = Clipboard.getDecryptedData(in.toString());
                // The same fixed label is used for both directions, so the original clip's label
                // and MIME types are lost.
                out = ClipData.newPlainText("Melletra Encrypted Clipboard",cs);
            }           
        }
        return out;
    }
    
    public ClipData getEncryptedClip(ClipData cd) {
        ClipData out = null;
        if (cd != null) {
            ClipData.Item item = cd.getItemAt(0);
            if (item != null) {
                CharSequence in = item.coerceToText(mContext);
                CharSequence cs = Clipboard.getEncryptedData(in.toString());
                out = ClipData.newPlainText("Melletra Encrypted Clipboard",cs);
            }           
        }
        return out;
    }
    
    public ClipData getPrimaryClip(String pkg) throws RemoteException {
        ClipData data = null;
        // A null clip from the framework gives null here.
        ClipData clip = mAndroid.getPrimaryClip(pkg);
        debugLog("getPrimaryClip");
        data = getDecryptedClip(clip);
        return data;
    }
    
    public ClipDescription getPrimaryClipDescription() throws RemoteException {
        debugLog("getPrimaryClipDescription");
        // Passed through, so the description is that of the stored encrypted clip, not of the
        // decrypted text.
        return mAndroid.getPrimaryClipDescription();
    }
    
    public boolean hasClipboardText() throws RemoteException {
        debugLog("hasClipboardText");
        return mAndroid.hasClipboardText();
    }
    
    public boolean hasPrimaryClip() throws RemoteException {
        debugLog("hasPrimaryClip");
        return mAndroid.hasPrimaryClip();
    }
    
    public void removePrimaryClipChangedListener(IOnPrimaryClipChangedListener listener) throws RemoteException {
        debugLog("removePrimaryClipChangedListener");
        mAndroid.removePrimaryClipChangedListener(listener);
    }
    
    public void setPrimaryClip(ClipData clip) throws RemoteException {
        // A null clip is passed to the framework as null.
        ClipData data = getEncryptedClip(clip);
        debugLog("setPrimaryClip");
        mAndroid.setPrimaryClip(data);
        return;
    }
}
