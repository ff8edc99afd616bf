/*
 * Makes an account-authenticator activity whose lifecycle callbacks, input dispatch, menus,
 * dialogs, activity launches and finish all pass through SecureActivityManager, with this activity
 * as host. Most lifecycle callbacks run the platform version first and then notify the manager.
 * Input, menus, dialogs, launches and finish hand the whole call to the manager and return its
 * result. The manager gets back to the platform through the *DirectMelletra and melletraDispatch*
 * methods, and into subclass code through the onProtectedMelletra* methods, which forward to the
 * protected onMelletra* hooks. Two flags record whether creation was blocked, and
 * ensureCreatedMelletra uses them to request a restart.
 */
package com.melletra.bogus;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.app.Dialog;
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

/**
 * Each overridable callback forwards to SecureActivityManager with this as host. The
 * *DirectMelletra, melletraDispatch* and melletraFinish methods call the superclass, so the manager can
 * reach platform behaviour without re-entering the public override and looping. The onMelletra*
 * methods are the hooks for subclasses.
 */
public class BogusAndroidAccountAuthenticatorActivity
    extends AccountAuthenticatorActivity
    implements
        SecureActivityManager.SecureActivityStartup,
        SecureActivityManager.SecureContext
{
    /**
     * Changed only by setBlockedMelletra and clearBlockedMelletra. onCreate reads it right after
     * the manager's onCreate returns, to tell whether creation was blocked.
     */
    private boolean mIsBlocked = false;
    /**
     * This is set only from onCreate, and nothing in this class clears it. Once it is true, every
     * ensureCreatedMelletra call requests a restart.
     */
    private boolean mIsBlockedFromCreate = false;

    private static final String TAG = "XXXXXXXXBogusAndroid";
    /**
     * While this stays false, debugLog writes nothing. Setting it to true logs each
     * melletraDispatch and onMelletraKey* call as a warning under TAG.
     */
    private static final boolean ENABLE_DEBUG = false;

    private void setBlockedFromCreate() {
        mIsBlockedFromCreate = true;
    }

    @Override
    public boolean isHostActivityBlockedFromCreateMelletra() {
        return mIsBlockedFromCreate;
    }



    private void debugLog(String msg) {
        if (ENABLE_DEBUG) android.util.Log.w(TAG, msg);
    }

    // Start methods here
    @Override
    public Activity getHostActivityMelletra() {
        return this;
    }


    @Override
    public void setBlockedMelletra() {
        mIsBlocked = true;
    }

    @Override
    public void clearBlockedMelletra() {
        mIsBlocked = false;
    }

    @Override
    public boolean isBlockedMelletra() {
        return mIsBlocked;
    }

    /**
     * Returns true once it has asked the manager to restart the activity, and false when creation
     * was not blocked, so a caller can stop its own work on true.
     */
    @Override
    public boolean ensureCreatedMelletra() {
        if (isHostActivityBlockedFromCreateMelletra())
        {
            // Host activity was blocked during create, so restart it
            SecureActivityManager.doActivityRestart(this);
            return true;
        }
        return false;
    }


    // Methods to override
    @Override
    public void setContentViewDirectMelletra(View view) {
        super.setContentView(view);
    }

    @Override
    public void finishDirectMelletra() {
        super.finish();
    }

    /**
     * This override never calls super. Within this class the platform launch for startActivity is
     * reached only through startActivityDirectMelletra, and startActivityForResult works the same
     * way through its DirectMelletra method.
     */
    @Override
    public void startActivity(Intent intent) {
        SecureActivityManager.startActivity(this, intent);
    }

    @Override
    public void startActivityDirectMelletra(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int id) {
        SecureActivityManager.startActivityForResult(this, intent, id);
    }

    @Override
    public void startActivityForResultDirectMelletra(Intent intent, int id) {
        super.startActivityForResult(intent, id);
    }

    /**
     * The result goes only to the manager and super is not called. Subclass code sees it through
     * onProtectedMelletraActivityResult, which calls onMelletraActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        SecureActivityManager.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Unlike the other lifecycle callbacks, the manager runs first. On the unblocked path this
     * method never calls super.onCreate. The only other call to it in this class is in
     * onMelletraCreate, which onProtectedMelletraCreate reaches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SecureActivityManager.onCreate(this, savedInstanceState);

        // If it wasn't OK to call the original onCreate earlier, do so now
        if (isBlockedMelletra()) {
            // Android requires super.onCreate on every create path, so a blocked create still runs
            // it. The block is then recorded for ensureCreatedMelletra.
            super.onCreate(savedInstanceState);
            setBlockedFromCreate();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The dialog is whatever the manager returns. With the default onMelletraCreateDialog
        // reached through onProtectedMelletraCreateDialog, that is null.
        return SecureActivityManager.onCreateDialog(this, id);
    }

    /**
     * From here through onUserLeaveHint, each callback runs the platform version first and only
     * then tells the manager. The manager is therefore notified after the platform work has
     * finished.
     */
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
        SecureActivityManager.onApplyThemeResource(this, theme, resid, first);
    }

    @Override
    protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
        super.onChildTitleChanged(childActivity, title);
        SecureActivityManager.onChildTitleChanged(this, childActivity, title);
    }

    @Override
    protected void onDestroy() {
        // The platform teardown finishes before the manager's onDestroy runs.
        super.onDestroy();
        SecureActivityManager.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SecureActivityManager.onNewIntent(this, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SecureActivityManager.onPause(this, true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SecureActivityManager.onPostCreate(this, savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        SecureActivityManager.onPostResume(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SecureActivityManager.onResume(this, true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SecureActivityManager.onRestart(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SecureActivityManager.onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SecureActivityManager.onSaveInstanceState(this, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SecureActivityManager.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SecureActivityManager.onStop(this);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        SecureActivityManager.onTitleChanged(this, title, color);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        SecureActivityManager.onUserLeaveHint(this);
    }

    /**
     * Here the manager is called first and super runs after it every time. So, unlike
     * startActivity, this launch does not depend on the manager calling back into the platform.
     */
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode)  {
        SecureActivityManager.startActivityFromChild(this, child, intent, requestCode);
        super.startActivityFromChild(child, intent, requestCode);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The manager's return value is passed back unchanged. The platform dispatch is reached
        // through dispatchKeyEventDirectMelletra or melletraDispatchKeyEvent, and both call
        // super.dispatchKeyEvent.
        return SecureActivityManager.dispatchKeyEvent(this, event);
    }

    @Override
    public boolean dispatchKeyEventDirectMelletra(KeyEvent event) {
        // This must call super rather than dispatchKeyEvent, which would route straight back into
        // the manager. The same holds for every *DirectMelletra method.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch and trackball events are handed over the same way as key events. Each has two
        // platform routes, a *DirectMelletra method and a melletraDispatch* method.
        return SecureActivityManager.dispatchTouchEvent(this, ev);
    }

    @Override
    public boolean dispatchTouchEventDirectMelletra(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return SecureActivityManager.dispatchTrackballEvent(this, ev);
    }

    @Override
    public boolean dispatchTrackballEventDirectMelletra(MotionEvent ev) {
        return super.dispatchTrackballEvent(ev);
    }

    @Override
    public File getFileStreamPathDirectMelletra(String name) {
        return super.getFileStreamPath(name);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The platform handles the change before the manager hears of it. The hook
        // onMelletraConfigurationChanged is empty by default.
        super.onConfigurationChanged(newConfig);
        SecureActivityManager.onConfigurationChanged(this, newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is entirely the manager's decision. onCreateOptionsMenuDirectMelletra and the
        // default onMelletraCreateOptionsMenu both return the platform result, and the
        // prepare-menu pair does the same.
        return SecureActivityManager.onCreateOptionsMenu(this, menu);
    }

    @Override
    public boolean onCreateOptionsMenuDirectMelletra(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key down and key up are delegated whole. The DirectMelletra methods and the default
        // onMelletraKey* hooks both end in the same super call.
        return SecureActivityManager.onKeyDown(this, keyCode, event);
    }

    @Override
    public boolean onKeyDownDirectMelletra(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return SecureActivityManager.onKeyUp(this, keyCode, event);
    }

    @Override
    public boolean onKeyUpDirectMelletra(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return SecureActivityManager.onPrepareOptionsMenu(this, menu);
    }

    @Override
    public boolean onPrepareOptionsMenuDirectMelletra(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onUserInteraction() {
    	// Both the platform handling and the manager run, platform first, for user interaction and
    	// for window focus changes.
    	super.onUserInteraction();
    	SecureActivityManager.onUserInteraction(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SecureActivityManager.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Panel creation and preparation are delegated like the options menu. Each has a
        // DirectMelletra method and a default onMelletra* hook, both calling super.
        return SecureActivityManager.onCreatePanelMenu(this, featureId, menu);
    }

    @Override
    public boolean onCreatePanelMenuDirectMelletra(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return SecureActivityManager.onCreatePanelView(this, featureId);
    }

    @Override
    public View onCreatePanelViewDirectMelletra(int featureId) {
        return super.onCreatePanelView(featureId);
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {
        return SecureActivityManager.onPreparePanel(this, featureId, v, menu);
    }

    @Override
    public boolean onPreparePanelDirectMelletra(int featureId, View v, Menu menu) {
        return super.onPreparePanel(featureId, v, menu);
    }

    @Override
    public File getExternalFilesDirDirectMelletra(String type) {
        return super.getExternalFilesDir(type);
    }

    // Melletra Protected calls
    // Each forwards to the matching overridable onMelletra* method.
    @Override
    public void onProtectedMelletraTitleChanged(CharSequence pTitle, int pColor) {
        // SecureActivityManager lives in another package, so it cannot call the protected
        // onMelletra* hooks directly. These public methods are its way in, and they pass the
        // arguments through unchanged.
        this.onMelletraTitleChanged(pTitle, pColor);
    }

    @Override
    public void onProtectedMelletraRestoreInstanceState(Bundle pSavedInstanceState) {
        this.onMelletraRestoreInstanceState(pSavedInstanceState);
    }

    @Override
    public void onProtectedMelletraActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        this.onMelletraActivityResult(pRequestCode, pResultCode, pData);
    }

    @Override
    public void onProtectedMelletraApplyThemeResource(Resources.Theme pTheme, int pResid, boolean pFirst) {
        this.onMelletraApplyThemeResource(pTheme, pResid, pFirst);
    }

    @Override
    public void onProtectedMelletraChildTitleChanged(Activity pChildActivity, CharSequence pTitle) {
        this.onMelletraChildTitleChanged(pChildActivity, pTitle);
    }

    @Override
    public void onProtectedMelletraCreate(Bundle pSavedInstanceState) {
        this.onMelletraCreate(pSavedInstanceState);
    }

    @Override
    public Dialog onProtectedMelletraCreateDialog(int pId) {
        // Returns the hook's dialog, which is null unless a subclass overrides
        // onMelletraCreateDialog.
        return this.onMelletraCreateDialog(pId);
    }

    @Override
    public void onProtectedMelletraDestroy() {
        this.onMelletraDestroy();
    }

    @Override
    public void onProtectedMelletraNewIntent(Intent pIntent) {
        this.onMelletraNewIntent(pIntent);
    }

    @Override
    public void onProtectedMelletraPause() {
        this.onMelletraPause();
    }

    @Override
    public void onProtectedMelletraPostCreate(Bundle pSavedInstanceState) {
        this.onMelletraPostCreate(pSavedInstanceState);
    }

    @Override
    public void onProtectedMelletraPostResume() {
        this.onMelletraPostResume();
    }

    @Override
    public void onProtectedMelletraRestart() {
        this.onMelletraRestart();
    }

    @Override
    public void onProtectedMelletraResume() {
        this.onMelletraResume();
    }

    @Override
    public void onProtectedMelletraSaveInstanceState(Bundle pOutState) {
        this.onMelletraSaveInstanceState(pOutState);
    }

    @Override
    public void onProtectedMelletraStart() {
        this.onMelletraStart();
    }

    @Override
    public void onProtectedMelletraStop() {
        this.onMelletraStop();
    }

    @Override
    public void onProtectedMelletraUserLeaveHint() {
        this.onMelletraUserLeaveHint();
    }

    // Melletra Protected Calls - prototype calls that by default throw out to the developer for overriding
    protected void onMelletraCreate(Bundle savedInstanceState) {
        // Unlike the other void hooks, this default runs the platform onCreate. An override that
        // does not call super.onMelletraCreate leaves the unblocked create path without any
        // super.onCreate call.
        super.onCreate(savedInstanceState);
    }

    /**
     * These void hooks are empty, so a subclass overrides only the ones it needs and does not have
     * to call super for them.
     */
    protected void onMelletraStart() {}

    protected void onMelletraRestart() {}

    /**
     * Returning null means no dialog is created for pId.
     */
    protected Dialog onMelletraCreateDialog(int pId) {
        Dialog result = null;

        return result;
    }

    protected void onMelletraDestroy() {}
    protected void onMelletraResume() {}
    protected void onMelletraPause() {}
    protected void onMelletraStop() {}
    protected void onMelletraSaveInstanceState(Bundle pOutState){}
    protected void onMelletraRestoreInstanceState(Bundle pSavedInstanceState) {}
    protected void onMelletraUserLeaveHint() {}
    protected void onMelletraNewIntent(Intent intent) {}
    protected void onMelletraPostResume() {}
    protected void onMelletraPostCreate(Bundle savedInstanceState) {}
    protected void onMelletraTitleChanged(CharSequence title, int color) {}

    protected void onMelletraActivityResult(int requestCode, int resultCode,
            Intent data){}

    protected void onMelletraApplyThemeResource(Resources.Theme pTheme, int pResid, boolean pFirst){}

    protected void onMelletraChildTitleChanged(Activity pChildActivity, CharSequence pTitle) {}


    @Override
    public void onMelletraConfigurationChanged(Configuration newConfig) {}

    @Override
    public boolean onMelletraCreateOptionsMenu(Menu menu) {
        // The menu and panel hooks default to the platform result rather than doing nothing. An
        // override that skips super drops the standard menu handling.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMelletraPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMelletraCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onMelletraCreatePanelView(int featureId) {
        return super.onCreatePanelView(featureId);
    }

    @Override
    public boolean onMelletraPreparePanel(int featureId, View v, Menu menu) {
        return super.onPreparePanel(featureId, v, menu);
    }

    @Override
    public void onMelletraUserInteraction() {}

    @Override
    public void onMelletraWindowFocusChanged(boolean hasFocus) {

    }

    // Melletra methods to redirect caller into our framework

    @Override
    public boolean melletraDispatchTrackballEvent(MotionEvent ev){
        // Makes the same super call as dispatchTrackballEventDirectMelletra. Only the debug
        // message differs, and the key and touch variants follow the same pattern.
        debugLog("calling from melletraDispatch super.dispatchTrackballEvent");
        return super.dispatchTrackballEvent(ev);
    }

    @Override
    public boolean melletraDispatchKeyEvent(KeyEvent event) {
        debugLog("calling from melletraDispatch super.dispatchKeyEvent");
        return super.dispatchKeyEvent(event);
    }

    /**
     * Passes the touch event straight to the default handling.
     * @param ev The Touch Event
     * @return whether or not the event was handled
     */
    @Override
    public boolean melletraDispatchTouchEvent(MotionEvent ev) {
        debugLog("calling from melletraDispatch super.dispatchTouchEvent");
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onMelletraKeyDown(int keyCode, KeyEvent event) {
        // The log text names melletraDispatch, but this is the default key-down hook. It returns
        // the platform result, the same as onKeyDownDirectMelletra.
        debugLog("calling from melletraDispatch super.onKeyDown");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMelletraKeyUp(int keyCode, KeyEvent event) {
        debugLog("calling from melletraDispatch super.onKeyUp");
        return super.onKeyUp(keyCode, event);
    }

    /* @see android.app.Activity#finish() */
    @Override
    public void finish(){
        // Finishing goes through the manager. melletraFinish and finishDirectMelletra are the routes
        // to the platform finish.
        SecureActivityManager.finish(this);
    }

    @Override
    public void melletraFinish() {
        // Calls the platform finish directly, the same as finishDirectMelletra.
        super.finish();
    }

    public String melletraGetPackageName() {
    	// Calling super skips any getPackageName override in a subclass and returns the platform
    	// package name.
    	return super.getPackageName();
    }
}
