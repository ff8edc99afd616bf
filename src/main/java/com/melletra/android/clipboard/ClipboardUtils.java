package com.melletra.android.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.IClipboard;
import android.os.IBinder;
import android.os.ServiceManager;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.IClipboardService;
import android.sec.clipboard.data.list.ClipboardDataText;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * ClipboardUtils helper class used to access the private methods and fields used by the clipboard.
 */
public class ClipboardUtils {

	private static final String TAG = "Melletra-ClipboardUtils";

	private static final boolean ENABLE_DEBUG = false;
	private static final String CLIPBOARD_EX = "clipboardEx";

	/**
	 * SDK 35 keeps the binder in each ClipboardManager's own mService field; this is the manager
	 * that the hook works on, the one that getClipboardManager last returned.
	 */
	private static ClipboardManager sClipboardManager;

	/**
	 * Drops every cached clipboard reference: both statics on ClipboardManager, the one on
	 * ClipboardExManager, and the ServiceManager cache entry under "clipboardEx".
	 */
	static void clearClipboardsEx() throws IllegalAccessException {
		setClipboardManagerService(null);
		setClipboardManagerServiceEx(null);
		setClipboardExManagerService(null);
		setServiceManagerClipboardExBinder(null);
		return;
	}
	
	private static void debugLog(String msg) {
		if (ENABLE_DEBUG) {
			Log.v(TAG, msg);
		}
	}

	//This is to make sure that the /framework/android clipboard manager is (re)initialized as
	//if it were the first time it was used, at the time of the call.
	static void ensureAndroidClipboard(Context context) throws IllegalAccessException {
		// The clip is fetched only to use the manager right after the reset; the result is
		// discarded.
		resetFrameworkClipboardManager(context).getPrimaryClip();
	}

	static void ensureAndroidClipboardAll(Context context) throws IllegalAccessException {
		ensureAndroidClipboard(context);
		ensureAndroidClipboardEx(context);
	}
	
	static void ensureAndroidClipboardEx(Context context) {
		// The size is discarded, and unlike ensureAndroidClipboard nothing is reset first, so any
		// existing cached state stays in place.
		getClipboardExManager(context).getDataListSize();
	}
	
	static void eraseAllClipboardData(Context context) {
		eraseRegularClipboard(context);
		eraseExClipboard(context);
	}
	
	static void eraseExClipboard(Context context) {
		ClipboardDataText cdt = new ClipboardDataText();
		// Storing an empty text item replaces whatever the extended clipboard held.
		cdt.SetText("");
		ClipboardExManager cem = getClipboardExManager(context);
		cem.setData(context, cdt);
	}
	
	static void eraseRegularClipboard(Context context) {
		// Empty label and empty text, so the primary clip is overwritten rather than removed.
		ClipData cdNew = ClipData.newPlainText("", "");
        ClipboardManager clipboard = getClipboardManager(context);
        clipboard.setPrimaryClip(cdNew);		
	}
	
	static IClipboard getClipboard() throws IllegalAccessException {
        IClipboard clipboard = null;
        Field field = getClipboardField();
        // The field belongs to the manager that getClipboardManager last returned.
        Object o = field.get(sClipboardManager);
        if (o != null) {
            clipboard = (IClipboard)o;
        }
        return clipboard;
	}
	
	static ClipboardExManager getClipboardExManager(Context context) {
        ClipboardExManager cem = (ClipboardExManager) context
                .getSystemService(CLIPBOARD_EX);	
        return cem;
	}
	
	static IClipboardService getClipboardExManagerService() throws IllegalAccessException {
        IClipboardService cs = null;
        Field field = getClipboardExManagerServiceField();
        Object o = field.get(null);
        if (o != null) {
    		cs = (IClipboardService)o;
        }
        return cs;
	}
	
	static Field getClipboardExManagerServiceField() {
		Field f = getStaticField(ClipboardExManager.class,"sService");
		// setAccessible lets get and set work whatever the field's declared access is.
		f.setAccessible(true);
		return f;
	}
	
	static Field getClipboardField() {
		Field f = null;
		for (Field field : ClipboardManager.class.getDeclaredFields()) {
			if (field.getName().equals("mService")) {
				f = field;
			}
		}
		f.setAccessible(true);
		return f;
	}
	
	static ClipboardManager getClipboardManager(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);	
        sClipboardManager = clipboard;
        return clipboard;
	}
	
	static IClipboard getClipboardManagerService() throws IllegalAccessException {
        IClipboard clipboard = null;
        Field field = getClipboardField();
        Object o = field.get(sClipboardManager);
        if (o != null) {
            clipboard = (IClipboard)o;
        }
        return clipboard;
	}
	
	static IClipboardService getClipboardManagerServiceEx() throws IllegalAccessException {
        IClipboardService cs = null;
        Field field = getClipboardManagerServiceExField();
        Object o = field.get(null);
        if (o != null) {
    		cs = (IClipboardService)o;
        }
        return cs;
	}

	static Field getClipboardManagerServiceExField() {
		Field f = getStaticField(ClipboardManager.class,"sServiceEx");
		f.setAccessible(true);
		return f;
	}

	private static HashMap<String, IBinder> getServiceManagerCache() throws IllegalAccessException {
		HashMap<String, IBinder> hm = null;
        Field field = getServiceManagerCacheField();
        Object o = field.get(null);
        // A null cache yields null, and callers then throw NullPointerException on hm.get.
        if (o != null) {
        	hm = (HashMap<String, IBinder>)o;	
        }
        return hm;
	}

	static Field getServiceManagerCacheField() {
		Field f = getStaticField(ServiceManager.class,"sCache");
		f.setAccessible(true);
		return f;
	}
	
	static IBinder getServiceManagerClipboardExBinder() throws IllegalAccessException {
        HashMap<String,IBinder> hm = getServiceManagerCache();
        IBinder binder = hm.get(CLIPBOARD_EX);
        return binder;
	}

	/**
	 * Searches only fields declared on clazz itself, not inherited ones, and returns the first
	 * static match. A non-static field with the same name is skipped, and null is returned when
	 * nothing matches.
	 */
	static Field getStaticField(Class clazz,String name) {
		Field f = null;
        Field[] fields = clazz.getDeclaredFields();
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
        return f;
	}
	
	static ClipboardExManager resetFrameworkClipboardExManager(Context context) throws IllegalAccessException {
        clearClipboardsEx();
        return getClipboardExManager(context);
	}
	
	static ClipboardManager resetFrameworkClipboardManager(Context context) throws IllegalAccessException {
        // SDK 35 gives each manager its binder when the manager is made, so there is no cached
        // binder to clear and look up again.
        return getClipboardManager(context);
	}
	
	static IClipboard setClipboard(IClipboard clipboard) throws IllegalAccessException {
        // The previous value is returned so a caller can put it back.
        IClipboard oldClipboard = getClipboard();
        Field field = getClipboardField();
        field.set(sClipboardManager, clipboard);
        return oldClipboard;
	}
	
	static IClipboardService setClipboardExManagerService(IClipboardService clipboard) throws IllegalAccessException {
        IClipboardService oldClipboard = getClipboardExManagerService();
        Field field = getClipboardExManagerServiceField();
        field.set(null, clipboard);
        return oldClipboard;
	}
	
	static IClipboard setClipboardManagerService(IClipboard clipboard) throws IllegalAccessException {
        IClipboard oldClipboard = setClipboard(clipboard);
        return oldClipboard;
	}
	
	static IClipboardService setClipboardManagerServiceEx(IClipboardService clipboard) throws IllegalAccessException {
        IClipboardService oldClipboard = getClipboardManagerServiceEx();
        Field field = getClipboardManagerServiceExField();
        field.set(null, clipboard);
        return oldClipboard;
	}
	
	static IBinder setServiceManagerClipboardExBinder(IBinder binder) throws IllegalAccessException {
        HashMap<String,IBinder> hm = getServiceManagerCache();
        IBinder oldBinder = hm.get(CLIPBOARD_EX);
        // A null binder removes the entry instead of storing null under the key.
        if (binder == null) {
            hm.remove(CLIPBOARD_EX);
        } else {
            hm.put(CLIPBOARD_EX, binder);
        }
        return oldBinder;
	}
	
}
