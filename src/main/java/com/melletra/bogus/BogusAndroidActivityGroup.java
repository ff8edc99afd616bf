package com.melletra.bogus;

import android.app.Activity;
import android.app.ActivityGroup;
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
 * Example ActivityGroup that routes its lifecycle, input and menu callbacks through SecureActivityManager.
 * The onMelletra* methods are the replacement hooks called back once the secure state allows it.
 */
public class BogusAndroidActivityGroup extends ActivityGroup implements SecureActivityManager.SecureActivityStartup,
        SecureActivityManager.SecureContext {

    private static final boolean ENABLE_DEBUG = false;

    /**
     * Changed only through setBlockedMelletra and clearBlockedMelletra. onCreate reads it right after
     * the manager's onCreate returns, so its value at that moment decides who calls
     * super.onCreate.
     */
    private boolean mIsBlocked = false;
    /**
     * Set only by setBlockedFromCreate from onCreate. clearBlockedMelletra does not reset it, and
     * nothing in this class does, so once set it stays true for the life of this instance.
     */
    private boolean mIsBlockedFromCreate = false;

    private static final String TAG = "XXXXXXXXBogusAndroid";

    private void debugLog(String val) {
    }

    private void setBlockedFromCreate() {
        this.mIsBlockedFromCreate = true;
    }




    //--------------------------------------------------------------------------------------------
    // blocking state

    @Override
    public boolean isBlockedMelletra() { return mIsBlocked; }

    @Override
    public void setBlockedMelletra() { mIsBlocked = true; }

    @Override
    public void clearBlockedMelletra() { mIsBlocked = false; }

    /**
     * Returns true when onCreate ran in the blocked state and a restart was requested. The
     * activity never received its real onMelletraCreate, so it is restarted rather than used as is.
     * Returns false when no restart was needed.
     */
    @Override
    public boolean ensureCreatedMelletra() {
        if (isHostActivityBlockedFromCreateMelletra()) {
            SecureActivityManager.doActivityRestart(this);
            return true;
        }
        return false;
    }

    @Override
    public boolean isHostActivityBlockedFromCreateMelletra() { return mIsBlockedFromCreate; }

    @Override
    public Activity getHostActivityMelletra() { return this; }

    // bogus replacement methods

    protected Dialog onMelletraCreateDialog(int id) {
        return null;
    }

    protected void onMelletraDestroy() {

    }

    protected void onMelletraPause() {

    }

    protected void onMelletraPostCreate(Bundle savedInstanceState) {

    }

    protected void onMelletraStart() {

    }

    protected void onMelletraStop() {

    }

    protected void onMelletraRestoreInstanceState(Bundle savedInstanceState) {

    }

    protected void onMelletraSaveInstanceState(Bundle outState) {

    }

    protected void onMelletraTitleChanged(final CharSequence title, int color) {

    }

    protected void onMelletraChildTitleChanged(final Activity childActivity, final CharSequence title) {

    }

    /**
     * Calls super.onCreate for the non-blocked path. A subclass that overrides this hook must call
     * super.onMelletraCreate, or the group's onCreate never runs.
     */
    protected void onMelletraCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onMelletraNewIntent(final Intent newIntent) {

    }

    protected void onMelletraRestart() {

    }

    protected void onMelletraResume() {

    }

    protected void onMelletraUserLeaveHint() {

    }

    protected void onMelletraActivityResult(final int requestCode, final int resultCode, final Intent data) {


    }

    protected void onMelletraApplyThemeResource(final Resources.Theme theme, final int resid, final boolean first) {

    }

    protected void onMelletraPostResume() {

    }

    /**
     * The onMelletra* hooks are protected, and SecureActivityManager lives in another package. These
     * public onProtected* methods are the bridge that lets it call them, each forwarding its
     * arguments unchanged.
     */
    @Override
    public void onProtectedMelletraActivityResult(final int requestCode, final int resultCode, final Intent data) {
        onMelletraActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProtectedMelletraApplyThemeResource(final Resources.Theme theme, final int resid, final boolean first) {
        onMelletraApplyThemeResource(theme, resid, first);
    }

    @Override
    public void onProtectedMelletraCreate(final Bundle savedInstanceState) {
        onMelletraCreate(savedInstanceState);
    }

    @Override
    public Dialog onProtectedMelletraCreateDialog(int id) {
        return onMelletraCreateDialog(id);
    }

    @Override
    public void onProtectedMelletraDestroy() {
        onMelletraDestroy();
    }

    @Override
    public void onProtectedMelletraNewIntent(final Intent intent) {
        onMelletraNewIntent(intent);
    }

    @Override
    public void onProtectedMelletraPause() {
        onMelletraPause();
    }

    @Override
    public void onProtectedMelletraPostCreate(final Bundle savedInstanceState) {
        onMelletraPostCreate(savedInstanceState);
    }

    @Override
    public void onProtectedMelletraPostResume() {
        onMelletraPostResume();
    }

    @Override
    public void onProtectedMelletraRestart() {
        onMelletraRestart();
    }

    @Override
    public void onProtectedMelletraRestoreInstanceState(final Bundle savedInstanceState) {
        onMelletraRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onProtectedMelletraResume() {
        onMelletraResume();
    }

    @Override
    public void onProtectedMelletraSaveInstanceState(final Bundle outState) {
        onMelletraSaveInstanceState(outState);
    }

    @Override
    public void onProtectedMelletraStart() {
        onMelletraStart();
    }

    @Override
    public void onProtectedMelletraStop() {
        onMelletraStop();
    }

    @Override
    public void onProtectedMelletraTitleChanged(final CharSequence title, final int color) {
        onMelletraTitleChanged(title, color);
    }


    @Override
    public void onProtectedMelletraChildTitleChanged(final Activity childActivity, final CharSequence title) {
        onMelletraChildTitleChanged(childActivity, title);
    }


    @Override
    public void onProtectedMelletraUserLeaveHint() {
        onMelletraUserLeaveHint();
    }


    // Activity superclass overrides

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SecureActivityManager.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * The superclass runs first in this and the following callbacks, so the manager sees the
     * framework state already applied before any onMelletra* hook runs.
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

    /**
     * The manager runs before super.onCreate. If isBlockedMelletra() is true once it returns,
     * super.onCreate is called here, because the framework requires it during onCreate, and the
     * instance is marked as blocked from create. When not blocked, this method does not call
     * super.onCreate, and the only other path to it in this class is onMelletraCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SecureActivityManager.onCreate(this, savedInstanceState);

        if(isBlockedMelletra()) {
            super.onCreate(savedInstanceState);
            setBlockedFromCreate();
        }
    }


    /**
     * The framework's onCreateDialog is never called from here. Any dialog comes from the manager,
     * which can reach onMelletraCreateDialog through onProtectedMelletraCreateDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return SecureActivityManager.onCreateDialog(this, id);
    }

    @Override
    protected void onDestroy() {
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
    protected void onResume() {
        super.onResume();
        SecureActivityManager.onResume(this, true);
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
     * Menu and panel callbacks are decided by the manager. The *DirectMelletra and onMelletra*
     * variants below both return the plain superclass result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return SecureActivityManager.onCreateOptionsMenu(this, menu);
    }

    @Override
    public boolean onCreateOptionsMenuDirectMelletra(Menu menu) {
        return super.onCreateOptionsMenu(menu);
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
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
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
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return SecureActivityManager.onPreparePanel(this, featureId, view, menu);
    }

    @Override
    public boolean onPreparePanelDirectMelletra(int featureId, View view, Menu menu) {
        return super.onPreparePanel(featureId, view, menu);
    }



    @Override
    public boolean onMelletraCreateOptionsMenu(Menu menu) {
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
    public boolean onMelletraPreparePanel(int featureId, View view, Menu menu) {
        return super.onPreparePanel(featureId, view, menu);
    }



    /**
     * Key, touch and trackball dispatch all go through the manager first. Returning its result
     * means the manager can consume an event before the framework sees it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return SecureActivityManager.dispatchKeyEvent(this, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return SecureActivityManager.onKeyDown(this, keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return SecureActivityManager.onKeyUp(this, keyCode, event);
    }


    /**
     * Reaches the superclass handler, not this class's onKeyDown, which would route back to the
     * manager.
     */
    @Override
    public boolean onMelletraKeyDown(int keyCode, KeyEvent event) {
        debugLog("calling from melletraDispatch super.onKeyDown");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMelletraKeyUp(int keyCode, KeyEvent event) {
        debugLog("calling from melletraDispatch super.onKeyUp");
        return super.onKeyUp(keyCode, event);
    }
    @Override
    public boolean melletraDispatchKeyEvent(KeyEvent event) {
        debugLog("calling from melletraDispatch super.dispatchKeyEvent");
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEventDirectMelletra(KeyEvent event) {
        return super.dispatchKeyEvent(event);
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
    public void onUserInteraction() {
        super.onUserInteraction();
        SecureActivityManager.onUserInteraction(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SecureActivityManager.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SecureActivityManager.onWindowFocusChanged(this, hasFocus);
    }


    /**
     * The onMelletra* hooks here are empty by default. The superclass work for these callbacks has
     * already run in the corresponding framework override.
     */
    @Override
    public void onMelletraConfigurationChanged(final Configuration newConfig) {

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

    @Override
    public void onMelletraUserInteraction() {

    }

    @Override
    public void onMelletraWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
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




    /**
     * Starting an activity is routed to the manager. super.startActivity runs only through
     * startActivityDirectMelletra.
     */
    @Override
    public void startActivity(Intent intent) {
        SecureActivityManager.startActivity(this, intent);
    }

    /**
     * The *DirectMelletra methods go straight to the superclass. Calling the overridden method
     * instead, such as startActivity, would route back into SecureActivityManager and re-enter it.
     */
    @Override
    public void startActivityDirectMelletra(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        SecureActivityManager.startActivityForResult(this, intent, requestCode);
    }

    @Override
    public void startActivityForResultDirectMelletra(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Only the manager decides whether to finish. finishDirectMelletra and melletraFinish both call
     * super.finish directly, bypassing this override.
     */
    @Override
    public void finish() {
        SecureActivityManager.finish(this);
    }

    @Override
    public void finishDirectMelletra() {
        super.finish();
    }

    /**
     * Unlike startActivity, this always calls super after the manager returns. The child's start
     * proceeds whatever the manager did, so the manager must not start the same intent itself.
     */
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        SecureActivityManager.startActivityFromChild(this, child, intent, requestCode);
        super.startActivityFromChild(child, intent, requestCode);
    }

    @Override
    public void setContentViewDirectMelletra(View v) {
        super.setContentView(v);
    }

    @Override
    public File getExternalFilesDirDirectMelletra(String type) {
        return super.getExternalFilesDir(type);
    }

    @Override
    public File getFileStreamPathDirectMelletra(String name) {
        return super.getFileStreamPath(name);
    }

    public String melletraGetPackageName() {
        return super.getPackageName();
    }


    @Override
    public void melletraFinish() {
        super.finish();
    }


}
