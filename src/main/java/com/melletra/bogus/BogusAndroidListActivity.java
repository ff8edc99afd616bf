package com.melletra.bogus;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.melletra.example.app.SecurityManager.SecureActivityManager;

import java.io.File;

/*
 * This Activity, BogusAndroidListActivity, is a sample ListActivity which
 * routes its lifecycle and input callbacks through SecureActivityManager.
 *
 * If mIsBlocked has been set when onCreate runs, the base onCreate is still
 * called and the activity is marked as blocked from create, so that
 * ensureCreatedMelletra can restart it later.
 */
public class BogusAndroidListActivity extends ListActivity
		implements SecureActivityManager.SecureActivityStartup, SecureActivityManager.SecureContext  {

	/**
	 * mIsBlocked changes only through setBlockedMelletra and clearBlockedMelletra;
	 * mIsBlockedFromCreate is set only inside onCreate.
	 */
	private boolean mIsBlocked = false;
	private boolean mIsBlockedFromCreate = false;

    private static final String TAG = "XXXXXXXXBogusAndroid";

    // Enable this to trace the callbacks to the console
    private static final boolean ENABLE_DEBUG = false;

    /**
     * @param string - The string to log via println to console
     */
    private void debugLog(String string) {
        // ENABLE_DEBUG is a compile-time constant false, so the compiler drops this println and
        // its string concatenation.
        if (ENABLE_DEBUG) {
            System.out.println( TAG + ":" + string);
        }

    }

    private void setBlockedFromCreate() {
    	mIsBlockedFromCreate = true;
    }

	/*
	 * Blocking state and direct pass-throughs to the base ListActivity.
	 */

	@Override
	public void setBlockedMelletra() {
		mIsBlocked = true;
	}

	@Override
	public boolean isBlockedMelletra() {
		return mIsBlocked;
	}

	@Override
	public void clearBlockedMelletra() {
		mIsBlocked = false;
	}

	@Override
	public Activity getHostActivityMelletra() {
		return this;
	}

	/**
	 * The DirectMelletra methods call super so the manager can reach the base ListActivity without
	 * going through the routed overrides below, which would call back into the manager.
	 */
	@Override
	public void finishDirectMelletra() {
		super.finish();
	}

	@Override
	public boolean isHostActivityBlockedFromCreateMelletra() {
		return mIsBlockedFromCreate;
	}

	@Override
	public boolean ensureCreatedMelletra() {
		// Returns true only when onCreate ran in the blocked path, after asking
		// SecureActivityManager to restart the activity.
		boolean rc = false;
	    if (this.isHostActivityBlockedFromCreateMelletra() ) { // it was blocked in onCreate
	    	SecureActivityManager.doActivityRestart(this);
	    	rc = true;
	    }
	    return rc;
	}

	@Override
	public File getExternalFilesDirDirectMelletra(String type) {
			return super.getExternalFilesDir(type);
	}

	@Override
	public File getFileStreamPathDirectMelletra(String name) {
			return super.getFileStreamPath(name);
	}

	@Override
	public boolean dispatchKeyEventDirectMelletra(KeyEvent event) {
	    return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEventDirectMelletra(MotionEvent ev) {
	    return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEventDirectMelletra(MotionEvent ev) {
	    return super.dispatchTrackballEvent(ev);
	}

	@Override
	public boolean onCreateOptionsMenuDirectMelletra(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onCreatePanelMenuDirectMelletra(int featureId, Menu menu) {
	    return super.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public View onCreatePanelViewDirectMelletra(int featureId) {
	    return super.onCreatePanelView(featureId);
	}

	@Override
	public boolean onKeyDownDirectMelletra(int keyCode, KeyEvent event) {
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUpDirectMelletra(int keyCode, KeyEvent event) {
	    return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenuDirectMelletra(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onPreparePanelDirectMelletra(int featureId, View view, Menu menu) {
	    return super.onPreparePanel(featureId,  view, menu);
	}

	@Override
	public void setContentViewDirectMelletra(View view) {
	    super.setContentView(view);
	}

	@Override
	public void startActivityDirectMelletra(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResultDirectMelletra(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
    }

	/*
	 * Default hooks for subclasses to override.
	 */

	protected void onMelletraActivityResult(int requestCode, int resultCode,
			Intent data) { }

	/**
	 * The protected onMelletra hooks are no-ops by default. The manager reaches them only through
	 * the public onProtectedMelletra entry points at the end of this class.
	 */
	protected void onMelletraApplyThemeResource(Resources.Theme theme, int resid,
			boolean first) { }


	protected void onMelletraChildTitleChanged(Activity childActivity,
			CharSequence title) { }

	@Override
	public void onMelletraConfigurationChanged(Configuration newConfig) { }

	/**
	 * Subclasses overriding this must still call super.onMelletraCreate: on the unblocked path it is
	 * the only route to ListActivity.onCreate, and Android throws SuperNotCalledException when
	 * that is never reached.
	 */
	protected void onMelletraCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Null means no dialog for this id. Subclasses override this to supply one.
	 */
	protected Dialog onMelletraCreateDialog(int id) { return null; }

	@Override
	public boolean onMelletraCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMelletraCreatePanelMenu(int featureId, Menu menu) {
		return super.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public View onMelletraCreatePanelView(int featureId) {
		return super.onCreatePanelView(featureId);
	}

	protected void onMelletraDestroy() {  }

	@Override
	public boolean onMelletraKeyDown(int keyCode, KeyEvent event) {
		// Calls super.onKeyDown rather than onKeyDown, which is routed to the manager and would
		// come straight back here.
		debugLog("calling from melletraDispatch super.onKeyDown");
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMelletraKeyUp(int keyCode, KeyEvent event) {
		debugLog("calling from melletraDispatch super.onKeyUp");
		return super.onKeyUp(keyCode, event);
	}

	protected void onMelletraNewIntent(Intent intent) { }

	protected void onMelletraPause() { }

	protected void onMelletraPostCreate(Bundle savedInstanceState) { }

	protected void onMelletraPostResume() { }

	@Override
	public boolean onMelletraPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMelletraPreparePanel(int featureId, View view, Menu menu) {
		return super.onPreparePanel(featureId, view, menu);
	}

	protected void onMelletraRestart() { }

	protected void onMelletraRestoreInstanceState(Bundle savedInstanceState) { }

	protected void onMelletraResume() { }

	protected void onMelletraSaveInstanceState(Bundle savedInstanceState) { }

	protected void onMelletraStart() { }

	protected void onMelletraStop() { }

	protected void onMelletraTitleChanged(CharSequence title, int color) { }

	@Override
	public void onMelletraUserInteraction() { }

	protected void onMelletraUserLeaveHint() { }

	@Override
	public void onMelletraWindowFocusChanged(boolean hasWindowFocus) { }

	/*
	 * Direct calls into the base ListActivity, with optional debug tracing.
	 */

	@Override
	public void melletraFinish() {
		// Ends in the same super.finish() as finishDirectMelletra. finish() itself only reaches the
		// manager.
		super.finish();
	}

	@Override
	public boolean melletraDispatchKeyEvent(KeyEvent event) {
		// Goes to super.dispatchKeyEvent directly, because this.dispatchKeyEvent is routed through
		// the manager.
		debugLog("calling from melletraDispatch super.dispatchKeyEvent");
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean melletraDispatchTouchEvent(MotionEvent ev) {
		debugLog("calling from melletraDispatch super.dispatchTouchEvent");
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean melletraDispatchTrackballEvent(MotionEvent ev) {
		debugLog("calling from melletraDispatch super.dispatchTrackballEvent");
		return super.dispatchTrackballEvent(ev);
	}

	public String melletraGetPackageName() {
		return super.getPackageName();
	}

	/*
	 * Framework callbacks, routed through SecureActivityManager.
	 */

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // The result comes from the manager. The base dispatch runs only if the manager calls
	    // melletraDispatchKeyEvent or dispatchKeyEventDirectMelletra.
	    return SecureActivityManager.dispatchKeyEvent(this, event);
	}

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    return SecureActivityManager.dispatchTouchEvent(this, ev);
	}

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
	    return SecureActivityManager.dispatchTrackballEvent(this, ev);
	}

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return SecureActivityManager.onCreateOptionsMenu(this, menu);
	}

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
	    return SecureActivityManager.onCreatePanelMenu(this, featureId, menu);
	}

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public View onCreatePanelView(int featureId) {
	    return SecureActivityManager.onCreatePanelView(this, featureId);
	}

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    return SecureActivityManager.onKeyDown(this, keyCode, event);
	}

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    return SecureActivityManager.onKeyUp(this, keyCode, event);
	}

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return SecureActivityManager.onPrepareOptionsMenu(this, menu);
	}

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
	    return SecureActivityManager.onPreparePanel(this, featureId, view, menu);
	}

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public void startActivity(Intent intent) {
		// The base startActivity runs only if the manager calls startActivityDirectMelletra; this
		// override never calls super.
		SecureActivityManager.startActivity(this, intent);
	}

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
        // As with startActivity, the base call happens only through
        // startActivityForResultDirectMelletra.
        SecureActivityManager.startActivityForResult(this, intent, requestCode);
    }


	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public void finish() {
        // This override does not call super; the activity only finishes if the manager calls
        // melletraFinish or finishDirectMelletra.
        SecureActivityManager.finish(this);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SecureActivityManager.onActivityResult(this, requestCode, resultCode, data);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // The base runs first and the manager second. Most lifecycle callbacks below keep this
        // order, so the manager sees the state after the framework has handled the event.
        super.onApplyThemeResource(theme, resid, first);
        SecureActivityManager.onApplyThemeResource(this, theme, resid, first);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
        super.onChildTitleChanged(childActivity, title);
        SecureActivityManager.onChildTitleChanged(this, childActivity, title);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The manager runs before any base onCreate. When it leaves the activity unblocked, this
        // method never calls super.onCreate itself, so the base call is reached only through
        // onProtectedMelletraCreate and onMelletraCreate.
        SecureActivityManager.onCreate(this, savedInstanceState);
        // The flag is read only after the manager call, so a block set during that call is
        // honoured here.
        if (this.isBlockedMelletra()) {
            // The base onCreate still has to run; ensureCreatedMelletra restarts the activity later
        	super.onCreate(savedInstanceState);
	        // This is the only place the flag is set and nothing in this class clears it, so
	        // ensureCreatedMelletra keeps returning true for this instance.
	        this.setBlockedFromCreate();
        }
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SecureActivityManager.onConfigurationChanged(this, newConfig);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        // The result comes from the manager. With the default onMelletraCreateDialog no dialog is
        // produced for any id.
        return SecureActivityManager.onCreateDialog(this, id);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onDestroy() {
		// The manager is notified only after the base teardown has finished.
		super.onDestroy();
        SecureActivityManager.onDestroy(this);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SecureActivityManager.onNewIntent(this, intent);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onPause() {
        super.onPause();
        SecureActivityManager.onPause(this, true);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SecureActivityManager.onPostCreate(this, savedInstanceState);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onPostResume() {
        super.onPostResume();
        SecureActivityManager.onPostResume(this);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onRestart() {
        super.onRestart();
        SecureActivityManager.onRestart(this);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SecureActivityManager.onRestoreInstanceState(this, savedInstanceState);
     }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onResume() {
	      super.onResume();
	      SecureActivityManager.onResume(this, true);
	}

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SecureActivityManager.onSaveInstanceState(this, outState);
     }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onStart() {
        super.onStart();
        SecureActivityManager.onStart(this);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onStop() {
	   super.onStop();
	   SecureActivityManager.onStop(this);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        SecureActivityManager.onTitleChanged(this, title, color);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public void onUserInteraction() {
	      super.onUserInteraction();
	      SecureActivityManager.onUserInteraction(this);
	}

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        SecureActivityManager.onUserLeaveHint(this);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)  {
        super.onWindowFocusChanged(hasFocus);
        SecureActivityManager.onWindowFocusChanged(this, hasFocus);
    }

	/**
	 * @see android.app.ListActivity
	 */
	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        // This is the reverse of the usual order: the manager runs before the base. The base call
        // then follows without any condition on what the manager did.
        SecureActivityManager.startActivityFromChild(this, child, intent, requestCode);
        super.startActivityFromChild(child, intent, requestCode);
    }

	/*
	 * Entry points that let SecureActivityManager reach the protected onMelletra* hooks.
	 */

	@Override
	public void onProtectedMelletraActivityResult(int requestCode, int resultCode,
			Intent data) {
		// These entry points are public so SecureActivityManager can invoke the protected onMelletra
		// hooks. Subclasses override the onMelletra hooks, not these.
		onMelletraActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onProtectedMelletraApplyThemeResource(Resources.Theme theme, int resid,
			boolean first) {
		onMelletraApplyThemeResource(theme, resid, first); }


	@Override
	public void onProtectedMelletraChildTitleChanged(Activity childActivity,
			CharSequence title) {
		onMelletraChildTitleChanged(childActivity, title); }

	@Override
	public void onProtectedMelletraCreate(Bundle savedInstanceState) {
		onMelletraCreate(savedInstanceState); }

	@Override
	public Dialog onProtectedMelletraCreateDialog(int id) {
		return onMelletraCreateDialog(id); }

	@Override
	public void onProtectedMelletraDestroy() {
		onMelletraDestroy(); }

	@Override
	public void onProtectedMelletraNewIntent(Intent intent) {
		onMelletraNewIntent(intent); }

	@Override
	public void onProtectedMelletraPause() {
		onMelletraPause(); }

	@Override
	public void onProtectedMelletraPostCreate(Bundle savedInstanceState) {
		onMelletraPostCreate(savedInstanceState); }

	@Override
	public void onProtectedMelletraPostResume() {
		onMelletraPostResume(); }

	@Override
	public void onProtectedMelletraRestart() {
		onMelletraRestart(); }

	@Override
	public void onProtectedMelletraRestoreInstanceState(Bundle savedInstanceState) {
		onMelletraRestoreInstanceState(savedInstanceState); }

	@Override
	public void onProtectedMelletraResume() {
		onMelletraResume(); }

	@Override
	public void onProtectedMelletraSaveInstanceState(Bundle savedInstanceState) {
		onMelletraSaveInstanceState(savedInstanceState); }

	@Override
	public void onProtectedMelletraStart() {
		onMelletraStart(); }

	@Override
	public void onProtectedMelletraStop() {
		onMelletraStop(); }

	@Override
	public void onProtectedMelletraTitleChanged(CharSequence title, int color) {
		onMelletraTitleChanged(title, color); }

	@Override
	public void onProtectedMelletraUserLeaveHint() {
		onMelletraUserLeaveHint(); }
}
