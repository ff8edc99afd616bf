package com.melletra.android.clipboard;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;
import android.text.ClipboardManager;
import android.text.IClipboard;
import android.util.Log;

import com.melletra.example.app.SecurityManager.IClipboardManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * MapClipboard23Init class used to initialize the clipboard.
 */
public class MapClipboard23Init implements IClipboardManager {

    /**
     * Installs MapClipboard23 in both ClipboardManager.sService and the ServiceManager cache entry
     * "clipboard".
     */
    private static final boolean ENABLE_DEBUG = false;
    private static final String CLIPBOARD = "clipboard";
    
    private void clearClipboardManager() throws IllegalAccessException {
        setClipboard(null);
        return;
    }
    
    //This is to make sure that the /framework/android clipboard manager is (re)initialized as
    //if it were the first time it was used, at the time of the call.
    private void ensureAndroidClipboard(Context context) throws IllegalAccessException {
        // The text is fetched only so the manager is used right after the reset; the result is
        // discarded.
        resetFrameworkClipboardManager(context).getText();
    }
    
    private IClipboard getClipboard() throws IllegalAccessException {
        IClipboard clipboard = null;
        Field field = getClipboardField();
        // Here a missing field or a value of another type gives null instead of an exception.
        if (field != null) {
            Object o = field.get(null);
            if (o != null) {
                if ((o instanceof IClipboard)) {
                    clipboard = (IClipboard)o;
                }
            }
        }
        return clipboard;
    }
    
    private Field getClipboardField() {
        Field f = null;
        f = getStaticField(ClipboardManager.class,"sService");
        if (f != null) {
            f.setAccessible(true);
        }
        return f;
    }
    
    private ClipboardManager getClipboardManager(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(CLIPBOARD);    
        return clipboard;
    }
    
    private HashMap<String, IBinder> getServiceManagerCache() throws IllegalAccessException {
        HashMap<String, IBinder> hm = null;
        Field field = getServiceManagerCacheField();
        Object o = field.get(null);
        if (o != null) {
            hm = (HashMap<String, IBinder>)o;    
        }
        return hm;
    }

    private Field getServiceManagerCacheField() {
        Field f = getStaticField(ServiceManager.class,"sCache");
        f.setAccessible(true);
        return f;
    }
    
    private IBinder getServiceManagerClipboardBinder() throws IllegalAccessException {
        HashMap<String,IBinder> hm = getServiceManagerCache();
        IBinder binder = hm.get(CLIPBOARD);
        return binder;
    }

    private Field getStaticField(Class clazz,String name) {
        Field f = null;
        Field[] fields = clazz.getDeclaredFields();
        if (fields != null) {
            int count = fields.length;
            for (int i = 0; i < count ; i++) {
                Field field = fields[i];
                if (field.getName().equals(name)) {
                    if ((field.getModifiers() & Modifier.STATIC) != 0) {
                        f = field;
                        break;
                    }
                }
            }
        }
        return f;
    }
    
    private ClipboardManager resetFrameworkClipboardManager(Context context) throws IllegalAccessException {
        clearClipboardManager();
        // Also drops the cached binder, so one left by an earlier setup, including this wrapper,
        // is not reused.
        setServiceManagerClipboardBinder(null);
        return getClipboardManager(context);
    }
    
    private IClipboard setClipboard(IClipboard clipboard) throws IllegalAccessException {
        IClipboard oldClipboard = getClipboard();
        Field field = getClipboardField();
        field.set(null, clipboard);
        return oldClipboard;
    }
    
    public void debugLog(String txt) {
        if (ENABLE_DEBUG) {
            Log.v("Melletra",txt);
        }
    }
    
    /**
     * A null binder removes the entry rather than storing null.
     */
    public IBinder setServiceManagerClipboardBinder(IBinder binder) throws IllegalAccessException {
        HashMap<String,IBinder> hm = getServiceManagerCache();
        IBinder oldBinder = hm.get(CLIPBOARD);
        if (binder == null) {
            hm.remove(CLIPBOARD);
        } else {
            hm.put(CLIPBOARD, binder);
        }
        return oldBinder;
    }

	@Override
    public void setup(Context context) {
        try {
            // The reset has to run first so that the service wrapped is the freshly obtained one
            // and not a wrapper from an earlier call, which would encrypt text twice.
            ensureAndroidClipboard(context);
            IClipboard android = getClipboard();
            IClipboard mapClipboard = new MapClipboard23(android,context);
            //set the /framework/android/ClipboardManager.sService item to the mapped clipboard
            setClipboard(mapClipboard);
            //Binder that apps use to connect to the clipboard service
            setServiceManagerClipboardBinder(((MapClipboard23)mapClipboard).getClipboardBinder());
            debugLog("Installed GB MapClipboard");
        } catch (Throwable e) {
            // Any failure, including reflection errors, ends in a RuntimeException; steps already
            // done are not undone.
            Log.v("XXXXXXXXXXXXXXMC23","error with clipboard setup. error = " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("Clipboard failed to initialize properly");
        }
    }
}
