/*
 * A PreferenceActivity that redirects its framework entry points to the static
 * SecureActivityManager, passing itself, and gives the manager methods to call back into. The
 * overridden dispatch, key, menu, dialog, finish and start methods return or perform only what the
 * manager does. All lifecycle callbacks except onCreate and onActivityResult run the platform
 * implementation first and then notify the manager. Two flags, mIsBlocked and
 * mIsBlockedFromCreate, are shared with the manager through public accessors. They decide whether
 * onCreate runs the platform setup itself and whether ensureCreatedMelletra requests a restart.
 */
package com.melletra.bogus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.melletra.example.app.SecurityManager.SecureActivityManager;

import java.io.File;

/**
 * Every framework callback is first handed to SecureActivityManager together with this activity.
 * The *DirectMelletra and melletra* methods call the PreferenceActivity implementation directly,
 * skipping that routing. The onProtectedMelletra* methods forward to the overridable onMelletra* hooks
 * at the end of the class.
 */
public class BogusAndroidPreferenceActivity extends PreferenceActivity implements
          SecureActivityManager.SecureActivityStartup, SecureActivityManager.SecureContext
{

    /**
     * Log tag read only by debugLog, which also prefixes each message with "APP:".
     */
    private static final String TAG = "XXXXXXXXBogusAndroid";
    /**
     * A compile-time false constant, so debugLog never writes anything. Set it to true to trace
     * the melletraDispatch paths.
     */
    private static final boolean ENABLE_DEBUG = false;
    
    /**
     * The guard is a compile-time constant, so with the flag false the Log.d call and its string
     * concatenation are left out of the compiled method.
     */
    private void debugLog(String msg) {
        if (ENABLE_DEBUG) {
            android.util.Log.d(TAG,"APP:" + msg);
        }
    }
    
    /* begin boilerplate */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // No super call here, so the event reaches PreferenceActivity only if the manager calls
        // back into dispatchKeyEventDirectMelletra or melletraDispatchKeyEvent.
        return SecureActivityManager.dispatchKeyEvent(this, event);
    }
    
    @Override
    public boolean dispatchKeyEventDirectMelletra(KeyEvent event) {
        // The platform dispatch then calls onKeyDown/onKeyUp on this object, and those overrides
        // route to the manager again.
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean melletraDispatchKeyEvent(KeyEvent event) {
        // Same result as dispatchKeyEventDirectMelletra; the only difference is the debug trace.
        debugLog("calling from melletraDispatch super.dispatchKeyEvent");
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The touch event reaches the platform view hierarchy only through
        // dispatchTouchEventDirectMelletra or melletraDispatchTouchEvent.
        return SecureActivityManager.dispatchTouchEvent(this, event);
    }
    
    @Override
    public boolean dispatchTouchEventDirectMelletra(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }
    
    @Override
    public boolean melletraDispatchTouchEvent(MotionEvent event) {
        debugLog("calling from melletraDispatch super.dispatchTouchEvent");
        return super.dispatchTouchEvent(event);
    }
    
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        // The trackball event reaches the platform only through
        // dispatchTrackballEventDirectMelletra or melletraDispatchTrackballEvent.
        return SecureActivityManager.dispatchTrackballEvent(this, event);
    }

    @Override
    public boolean dispatchTrackballEventDirectMelletra(MotionEvent event) {
        return super.dispatchTrackballEvent(event);
    }

    @Override
    public boolean melletraDispatchTrackballEvent(MotionEvent event) {
        debugLog("calling from melletraDispatch super.dispatchTrackballEvent");
        return super.dispatchTrackballEvent(event);
    }

    /**
     * Only routes the request to the manager. The activity actually closes only when
     * finishDirectMelletra or melletraFinish reaches super.finish().
     */
    @Override
    public void finish() {
        SecureActivityManager.finish(this);
    }
    
    @Override
    public void finishDirectMelletra() {
        // Both this and melletraFinish end in Activity.finish and differ only in the interface
        // method they implement.
        super.finish();
    }
    
    @Override
    public void melletraFinish() {
        super.finish();
    }
    
    /**
     * Reads the package name from the platform implementation; nothing in this class overrides
     * getPackageName.
     */
    public String melletraGetPackageName() {
        return super.getPackageName();
    }
    
    @Override
    public Activity getHostActivityMelletra() {
        // Lets the manager reach the Activity behind the SecureActivityStartup and SecureContext
        // interfaces it is handed.
        return this;
    }
    
    @Override
    public File getExternalFilesDirDirectMelletra(String type) {
        // getExternalFilesDir and getFileStreamPath are not overridden here, so these return the
        // platform results unchanged.
        return super.getExternalFilesDir(type);
    }
    
    @Override
    public File getFileStreamPathDirectMelletra(String name) {
        return super.getFileStreamPath(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super.onActivityResult is not called, so the result is handled only by the manager,
        // which can forward it to onMelletraActivityResult through
        // onProtectedMelletraActivityResult.
        SecureActivityManager.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // The platform applies the theme before the manager is told, so the manager sees it
        // already applied.
        super.onApplyThemeResource(theme, resid, first);
        SecureActivityManager.onApplyThemeResource(this, theme, resid, first);
    }
    
    /**
     * Public relay to the protected hook, so the manager can run a subclass's
     * onMelletraApplyThemeResource without being a subclass itself.
     */
    public void onProtectedMelletraApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        onMelletraApplyThemeResource(theme, resid, first);
    }
    
    @Override
    protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
        super.onChildTitleChanged(childActivity, title);
        SecureActivityManager.onChildTitleChanged(this, childActivity, title);
    }

    public void onProtectedMelletraChildTitleChanged(Activity childActivity, CharSequence title) {
        onMelletraChildTitleChanged(childActivity, title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback has no onProtected relay; the manager can call the public
        // onMelletraConfigurationChanged directly.
        SecureActivityManager.onConfigurationChanged(this, newConfig);
    }

    /**
     * Empty by default; a subclass override is the whole behaviour.
     */
    public void onMelletraConfigurationChanged(Configuration newConfig) {
        
    }
    
    /**
     * Changed only through setBlockedMelletra and clearBlockedMelletra. onCreate reads it right
     * after the manager's onCreate returns, so whatever the manager sets during that call picks
     * the blocked path.
     */
    private boolean mIsBlocked = false; 
    /**
     * Set only by the blocked branch of onCreate and never cleared in this class.
     */
    private boolean mIsBlockedFromCreate = false;
    
    public boolean isBlockedMelletra()
    {
        return mIsBlocked;
    }
    
    public void setBlockedMelletra()
    {
        mIsBlocked = true;
    }
    
    public void clearBlockedMelletra()
    {
        mIsBlocked = false;
    }
    
    private void setBlockedFromCreate()
    {
        mIsBlockedFromCreate = true;
    }
    
    public boolean isHostActivityBlockedFromCreateMelletra() {
        return mIsBlockedFromCreate;
    }

    
    /**
     * Example: blocked during onCreate sets mIsBlockedFromCreate, so this asks the manager to
     * restart and returns true, even if mIsBlocked was cleared later; otherwise it returns false
     * and does nothing.
     */
    public boolean ensureCreatedMelletra() {
        
        if (isHostActivityBlockedFromCreateMelletra() == true) {
            SecureActivityManager.doActivityRestart(this);
            return true;
        }
        return false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // Super.onCreate is not called here on the normal path. The platform still requires it, so
        // it has to be reached through onProtectedMelletraCreate and then onMelletraCreate.
        SecureActivityManager.onCreate(this, savedInstanceState);
        
        // While blocked, super.onCreate is called here directly to meet the platform requirement.
        // The flag then marks the activity as created without its own setup, so
        // ensureCreatedMelletra can restart it.
        if (isBlockedMelletra() == true) {
            super.onCreate(savedInstanceState);
            this.setBlockedFromCreate();
        }
        
    }

    /**
     * Entry point for the manager on the unblocked path; reaching onMelletraCreate is what runs
     * PreferenceActivity.onCreate.
     */
    public void onProtectedMelletraCreate(Bundle savedInstanceState) {
        onMelletraCreate(savedInstanceState);
    }

    /**
     * The manager chooses the dialog. The default onMelletraCreateDialog returns null, which means
     * no dialog for that id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return SecureActivityManager.onCreateDialog(this, id);
    }

    public Dialog onProtectedMelletraCreateDialog(int id) {
        return onMelletraCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The manager's boolean is returned as is; per the Activity contract, true shows the menu.
        return SecureActivityManager.onCreateOptionsMenu(this, menu);
    }

    @Override
    public boolean onCreateOptionsMenuDirectMelletra(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // The platform panel menu is reachable only through onCreatePanelMenuDirectMelletra or
        // onMelletraCreatePanelMenu.
        return SecureActivityManager.onCreatePanelMenu(this, featureId, menu);
    }
    
    @Override
    public boolean onCreatePanelMenuDirectMelletra(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        // A null result leaves the platform to create the default panel view.
        return SecureActivityManager.onCreatePanelView(this, featureId);
    }
    
    @Override
    public View onCreatePanelViewDirectMelletra(int featureId) {
        return super.onCreatePanelView(featureId);
    }

    @Override
    protected void onDestroy() {
        // The platform teardown finishes before the manager is notified.
        super.onDestroy();
        SecureActivityManager.onDestroy(this);
    }

    public void onProtectedMelletraDestroy() {
        onMelletraDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SecureActivityManager.onNewIntent(this, intent);
    }

    public void onProtectedMelletraNewIntent(Intent intent) {
        onMelletraNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause and onResume are the only callbacks here that pass an extra boolean, true in
        // both.
        SecureActivityManager.onPause(this, true);
    }

    public void onProtectedMelletraPause() {
        onMelletraPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the platform post-create step, so the manager sees the activity fully set up.
        SecureActivityManager.onPostCreate(this, savedInstanceState);
    }

    public void onProtectedMelletraPostCreate(Bundle savedInstanceState) {
        onMelletraPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        SecureActivityManager.onPostResume(this);
    }

    public void onProtectedMelletraPostResume() {
        onMelletraPostResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The platform preparation runs only through onPrepareOptionsMenuDirectMelletra or
        // onMelletraPrepareOptionsMenu.
        return SecureActivityManager.onPrepareOptionsMenu(this, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenuDirectMelletra(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        // The panel is prepared by the platform only through onPreparePanelDirectMelletra or
        // onMelletraPreparePanel.
        return SecureActivityManager.onPreparePanel(this, featureId, view, menu);
    }
    
    @Override
    public boolean onPreparePanelDirectMelletra(int featureId, View view, Menu menu) {
        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SecureActivityManager.onRestart(this);
    }

    public void onProtectedMelletraRestart() {
        onMelletraRestart();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The platform restores view state before the manager sees the same bundle.
        SecureActivityManager.onRestoreInstanceState(this, savedInstanceState);
    }

    public void onProtectedMelletraRestoreInstanceState(Bundle savedInstanceState) {
        onMelletraRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SecureActivityManager.onResume(this, true);
    }

    public void onProtectedMelletraResume() {
        onMelletraResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The platform writes view state into outState first, so the manager can add entries to
        // the same bundle.
        SecureActivityManager.onSaveInstanceState(this, outState);
    }

    public void onProtectedMelletraSaveInstanceState(Bundle outState) {
        onMelletraSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SecureActivityManager.onStart(this);
    }

    public void onProtectedMelletraStart() {
        onMelletraStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SecureActivityManager.onStop(this);
    }

    public void onProtectedMelletraStop() {
        onMelletraStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        SecureActivityManager.onTitleChanged(this, title, color);
    }

    public void onProtectedMelletraTitleChanged(CharSequence title, int color) {
        onMelletraTitleChanged(title, color);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // The platform step runs first, and then the manager is told of the interaction.
        SecureActivityManager.onUserInteraction(this);
    }
    
    /**
     * Empty default with no onProtected relay; the manager can call it directly.
     */
    @Override
    public void onMelletraUserInteraction() {
        
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        SecureActivityManager.onUserLeaveHint(this);
    }
    
    public void onProtectedMelletraUserLeaveHint() {
        onMelletraUserLeaveHint();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SecureActivityManager.onWindowFocusChanged(this, hasFocus);
    }
    
    @Override
    public void onMelletraWindowFocusChanged(boolean hasFocus) {   
    }
    
    @Override
    public void setContentViewDirectMelletra(View view) {
        // Sets the content view with no routing; setContentView itself is not overridden here.
        super.setContentView(view);
    }
    
    @Override
    public void startActivity(Intent intent) {
        // No super call here; the platform start happens only through startActivityDirectMelletra.
        SecureActivityManager.startActivity(this, intent);
    }
    
    @Override
    public void startActivityDirectMelletra(Intent intent) {
        super.startActivity(intent);
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The platform start happens only through startActivityForResultDirectMelletra.
        SecureActivityManager.startActivityForResult(this, intent, requestCode);
    }

    @Override
    public void startActivityForResultDirectMelletra(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        // Unlike the other start methods, the manager is notified and then the platform launch
        // also runs, whatever the manager did.
        SecureActivityManager.startActivityFromChild(this, child, intent, requestCode);
        super.startActivityFromChild(child, intent, requestCode);
    }
    /* end boilerplate */

    /* begin optional callbacks */
    public void onProtectedMelletraActivityResult(int requestCode, int resultCode, Intent intent) {
        // Public relay, so the manager can run a subclass's protected onMelletraActivityResult.
        onMelletraActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Empty by default; a subclass override is the only place results are handled.
     */
    protected void onMelletraActivityResult(int requestCode, int resultCode, Intent intent) {}

    protected void onMelletraApplyThemeResource(Resources.Theme theme, int resid, boolean first) {}

    protected void onMelletraChildTitleChanged(Activity childActivity, CharSequence title) {}

    /**
     * Overrides must call super.onMelletraCreate. On the unblocked path this is the only place
     * PreferenceActivity.onCreate runs.
     */
    protected void onMelletraCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    protected Dialog onMelletraCreateDialog(int id) {
        return null;
    }

    /**
     * The default matches onCreateOptionsMenuDirectMelletra; a subclass override replaces the
     * platform menu creation.
     */
    public boolean onMelletraCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onMelletraCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    public View onMelletraCreatePanelView(int featureId) {
        return super.onCreatePanelView(featureId);
    }
    
    protected void onMelletraDestroy() {}

    public boolean onMelletraKeyDown(int keyCode, KeyEvent event) {
        // Calls the platform key handling directly, because calling onKeyDown on this object would
        // route back to the manager.
        debugLog("calling from melletraDispatch super.onKeyDown");
        return super.onKeyDown(keyCode, event);
    }

    public boolean onMelletraKeyUp(int keyCode, KeyEvent event) {
        // Calls the platform directly for the same reason as onMelletraKeyDown.
        debugLog("calling from melletraDispatch super.onKeyUp");
        return super.onKeyUp(keyCode, event);
    }

    protected void onMelletraNewIntent(Intent intent) {}

    protected void onMelletraPause() {}

    protected void onMelletraPostCreate(Bundle savedInstanceState) {}

    protected void onMelletraPostResume() {}

    /**
     * The default matches onPrepareOptionsMenuDirectMelletra.
     */
    public boolean onMelletraPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The default matches onPreparePanelDirectMelletra.
     */
    public boolean onMelletraPreparePanel (int featureId, View view, Menu menu) {
        return super.onPreparePanel(featureId, view, menu);
    }
    
    protected void onMelletraRestart() {}

    protected void onMelletraRestoreInstanceState(Bundle savedInstanceState) {}

    protected void onMelletraResume() {}

    protected void onMelletraSaveInstanceState(Bundle outState) {}

    protected void onMelletraStart() {}

    protected void onMelletraStop() {}

    protected void onMelletraTitleChanged(CharSequence title, int color) {}

    /**
     * Empty default, reached through onProtectedMelletraUserLeaveHint.
     */
    protected void onMelletraUserLeaveHint() {}
    /* end optional callbacks */
}
