/*
 * Wraps a LauncherActivity so that lifecycle callbacks, input events, menus, dialogs, finishing
 * and activity starts are handed to SecureActivityManager, with this activity as the first
 * argument. Input, menu, dialog, finish and start overrides hand off entirely and do not call
 * super themselves. Most lifecycle overrides call super first and then notify the manager. The
 * manager reaches the base class through the *DirectMelletra and melletra* methods, and reaches
 * subclass hooks through the public onProtectedMelletra* bridges. Two flags are shared state: the
 * blocked flag and the blocked-from-create record, which onCreate and ensureCreatedMelletra read.
 */
package com.melletra.bogus;

import android.app.Activity;
import android.app.Dialog;
import android.app.LauncherActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.melletra.example.app.SecurityManager.SecureActivityManager;

import java.io.File;

/**
 * Routes input, menus, lifecycle callbacks and activity starts through SecureActivityManager. The
 * *DirectMelletra and melletra* methods call the base class directly. Code reached from the manager
 * must use those, since the public overrides would route back into the manager.
 */
public class BogusAndroidLauncherActivity extends LauncherActivity implements SecureActivityManager.SecureActivityStartup, SecureActivityManager.SecureContext {
    /**
     * Log tag for debugLog; it is read only when ENABLE_DEBUG is true.
     */
    private final static String TAG = "XXXXXXXX" + "BogusAndroid";

    /**
     * A constant false, so the Log.i call in debugLog never runs and every melletra* trace message
     * is dropped.
     */
    private final static boolean ENABLE_DEBUG = false;

    private void debugLog(String aMessage)
    {
        if (ENABLE_DEBUG)
        {
            Log.i(TAG, aMessage);
        }
    }

/**
 * Toggled by setBlockedMelletra and clearBlockedMelletra. onCreate reads it right after the manager's
 * onCreate, so that call decides whether creation counts as blocked.
 */
private boolean mIsBlocked = false;
/**
 * Set by setBlockedFromCreate when onCreate takes its blocked branch. Nothing in this class resets
 * it, so every later ensureCreatedMelletra call also triggers doActivityRestart.
 */
private boolean mIsBlockedFromCreate = false;

/**
 * Called only from the blocked branch of onCreate, after super.onCreate has run.
 */
private void setBlockedFromCreate()
{
    mIsBlockedFromCreate = true;
}

/**
 * Clears only mIsBlocked; the blocked-from-create record stays set.
 */
public void clearBlockedMelletra()
{
    mIsBlocked = false;
}

/**
 * The consumed flag returned here comes from the manager alone. Normal window key handling depends
 * on the manager calling back into dispatchKeyEventDirectMelletra or melletraDispatchKeyEvent.
 */
public boolean dispatchKeyEvent(KeyEvent event)
{
    return SecureActivityManager.dispatchKeyEvent(this, event);
}

public boolean dispatchKeyEventDirectMelletra(KeyEvent event)
{
    return super.dispatchKeyEvent(event);
}

/**
 * As with dispatchKeyEvent, the result comes from the manager, and the base touch dispatch runs
 * only through a direct or melletra* call.
 */
public boolean dispatchTouchEvent(MotionEvent event)
{
    return SecureActivityManager.dispatchTouchEvent(this, event);
}

public boolean dispatchTouchEventDirectMelletra(MotionEvent event)
{
    return super.dispatchTouchEvent(event);
}

public boolean dispatchTrackballEvent(MotionEvent event)
{
    return SecureActivityManager.dispatchTrackballEvent(this, event);
}

public boolean dispatchTrackballEventDirectMelletra(MotionEvent event)
{
    return super.dispatchTrackballEvent(event);
}

/**
 * Returns true only when onCreate ended blocked, after asking the manager to restart the activity.
 * Example: the manager calls setBlockedMelletra during onCreate, so mIsBlockedFromCreate becomes
 * true, doActivityRestart(this) runs and true is returned. False means onCreate has not run or did
 * not take the blocked branch, and nothing is done.
 */
public boolean ensureCreatedMelletra()
{
    boolean aResult = false;
    if (isHostActivityBlockedFromCreateMelletra())
    {
        SecureActivityManager.doActivityRestart(this);
        aResult = true;
    }
    return aResult;
}

/**
 * Finishing goes through the manager. finishDirectMelletra and melletraFinish are the two ways to
 * reach super.finish without it.
 */
public void finish()
{
    SecureActivityManager.finish(this);
}

public void finishDirectMelletra()
{
    super.finish();
}

/**
 * This class does not override getExternalFilesDir, so this gives the same result as the plain
 * call.
 */
public File getExternalFilesDirDirectMelletra(String aType)
{
    return super.getExternalFilesDir(aType);
}

/**
 * The argument named aType is passed to the base class as the file name to resolve.
 */
public File getFileStreamPathDirectMelletra(String aType)
{
    return super.getFileStreamPath(aType);
}

/**
 * Returns this same object, so the manager gets the activity itself as an Activity.
 */
public Activity getHostActivityMelletra()
{
    return this;
}

/**
 * Reflects the latest setBlockedMelletra or clearBlockedMelletra call. onCreate reads it once,
 * right after the manager's onCreate.
 */
public boolean isBlockedMelletra()
{
    return mIsBlocked;
}

public boolean isHostActivityBlockedFromCreateMelletra()
{
    return mIsBlockedFromCreate;
}

/**
 * Same base call as dispatchKeyEventDirectMelletra, plus a trace when ENABLE_DEBUG is on. The
 * touch and trackball pairs below follow the same pattern.
 */
public boolean melletraDispatchKeyEvent(KeyEvent aKeyEvent)
{
    debugLog("calling from melletraDispatch super.dispatchKeyEvent");
    return super.dispatchKeyEvent(aKeyEvent);
}

public boolean melletraDispatchTouchEvent(MotionEvent aTouchEvent)
{
    debugLog("calling from melletraDispatch super.dispatchTouchEvent");
    return super.dispatchTouchEvent(aTouchEvent);
}

public boolean melletraDispatchTrackballEvent(MotionEvent aTouchEvent)
{
    debugLog("calling from melletraDispatch super.dispatchTrackballEvent");
    return super.dispatchTrackballEvent(aTouchEvent);
}

public void melletraFinish()
{
    super.finish();
}

/**
 * getPackageName is not overridden here, so this matches getPackageName().
 */
public String melletraGetPackageName()
{
    return super.getPackageName();
}

/**
 * super.onActivityResult is not called. Subclass code sees the result through
 * onMelletraActivityResult only if the manager calls onProtectedMelletraActivityResult.
 */
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
    SecureActivityManager.onActivityResult(this, requestCode, resultCode, data);
}

protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
{
    // The base class applies the theme before the manager is told. The other lifecycle overrides
    // below that call super first follow the same order.
    super.onApplyThemeResource(theme, resid, first);
    SecureActivityManager.onApplyThemeResource(this, theme, resid, first);
}

protected void onChildTitleChanged(Activity childActivity, CharSequence title)
{
    super.onChildTitleChanged(childActivity, title);
    SecureActivityManager.onChildTitleChanged(this, childActivity, title);
}

public void onConfigurationChanged(Configuration newConfig)
{
    super.onConfigurationChanged(newConfig);
    SecureActivityManager.onConfigurationChanged(this, newConfig);
}

/**
 * The manager sees the creation first. When it leaves the activity blocked, super.onCreate is
 * still called here, because Android throws if an activity's onCreate returns without reaching the
 * base class. The blocked state is then recorded for ensureCreatedMelletra. When not blocked, this
 * method does not call super; onMelletraCreate is the other path in this class that reaches it.
 */
protected void onCreate(Bundle savedInstanceState)
{
    SecureActivityManager.onCreate(this, savedInstanceState);
    // Checked after the manager returns, so only a setBlockedMelletra made before or during that
    // call sends creation down the blocked path.
    if (isBlockedMelletra())
    {
        super.onCreate(savedInstanceState);
        // Recorded after super.onCreate so that ensureCreatedMelletra can later request a restart.
        setBlockedFromCreate();
    }
}

/**
 * The dialog for this id is whatever the manager returns; the base onCreateDialog is not called.
 */
protected Dialog onCreateDialog(int id)
{
    return SecureActivityManager.onCreateDialog(this, id);
}

public boolean onCreateOptionsMenu(Menu aMenu)
{
    return SecureActivityManager.onCreateOptionsMenu(this, aMenu);
}

public boolean onCreateOptionsMenuDirectMelletra(Menu aMenu)
{
    return super.onCreateOptionsMenu(aMenu);
}

public boolean onCreatePanelMenu(int featureId, Menu aMenu)
{
    return SecureActivityManager.onCreatePanelMenu(this, featureId, aMenu);
}

public boolean onCreatePanelMenuDirectMelletra(int featureId, Menu aMenu)
{
    return super.onCreatePanelMenu(featureId, aMenu);
}

public View onCreatePanelView(int featureId)
{
    return SecureActivityManager.onCreatePanelView(this, featureId);
}

public View onCreatePanelViewDirectMelletra(int featureId)
{
    return super.onCreatePanelView(featureId);
}

protected void onDestroy()
{
    // The base class is torn down before the manager is notified.
    super.onDestroy();
    SecureActivityManager.onDestroy(this);
}

public boolean onKeyDown(int keyCode, KeyEvent event)
{
    return SecureActivityManager.onKeyDown(this, keyCode, event);
}

public boolean onKeyDownDirectMelletra(int keyCode, KeyEvent event)
{
    return super.onKeyDown(keyCode, event);
}

public boolean onKeyUp(int keyCode, KeyEvent event)
{
    return SecureActivityManager.onKeyUp(this, keyCode, event);
}

public boolean onKeyUpDirectMelletra(int keyCode, KeyEvent event)
{
    return super.onKeyUp(keyCode, event);
}

/**
 * The empty onMelletra* hooks are meant to be overridden by subclasses and are reached only through
 * the matching onProtectedMelletra* bridge.
 */
protected void onMelletraActivityResult(int requestCode, int resultCode, Intent aData)
{
}

protected void onMelletraApplyThemeResource(Resources.Theme aTheme, int resId, boolean first)
{
}

protected void onMelletraChildTitleChanged(Activity childActivity, CharSequence aTitle)
{
}

public void onMelletraConfigurationChanged(Configuration aNewConfig)
{
}

/**
 * Unlike the other empty hooks, this one calls super.onCreate. A subclass override that skips
 * super.onMelletraCreate leaves the non-blocked path with no super.onCreate call from this class,
 * which Android rejects with an exception.
 */
protected void onMelletraCreate(Bundle aBundle)
{
    super.onCreate(aBundle);
}

protected Dialog onMelletraCreateDialog(int aDilogId)
{
    // Returning null tells Android's managed-dialog mechanism that no dialog exists for this id;
    // subclasses override this to build one.
    return null;
}

/**
 * Same base call as onCreateOptionsMenuDirectMelletra, but a subclass can override it to add menu
 * items.
 */
public boolean onMelletraCreateOptionsMenu(Menu aMenu)
{
    return super.onCreateOptionsMenu(aMenu);
}

public boolean onMelletraCreatePanelMenu(int aFeatureId, Menu aMenu)
{
    return super.onCreatePanelMenu(aFeatureId, aMenu);
}

public View onMelletraCreatePanelView(int aFeatureId)
{
    return super.onCreatePanelView(aFeatureId);
}

protected void onMelletraDestroy()
{
}

/**
 * Same base call as onKeyDownDirectMelletra, with a trace when debugging is on; subclasses may
 * override it.
 */
public boolean onMelletraKeyDown(int aKeyCode, KeyEvent aEvent)
{
    debugLog("calling from melletraDispatch super.onKeyDown");
    return super.onKeyDown(aKeyCode, aEvent);
}

public boolean onMelletraKeyUp(int aKeyCode, KeyEvent aEvent)
{
    debugLog("calling from melletraDispatch super.onKeyUp");
    return super.onKeyUp(aKeyCode, aEvent);
}

protected void onMelletraNewIntent(Intent aIntent)
{
}

protected void onMelletraPause()
{
}

protected void onMelletraPostCreate(Bundle aBundle)
{
}

protected void onMelletraPostResume()
{
}

/**
 * Default preparation is the base class's; subclasses may override it to change items before the
 * menu shows.
 */
public boolean onMelletraPrepareOptionsMenu(Menu aMenu)
{
    return super.onPrepareOptionsMenu(aMenu);
}

public boolean onMelletraPreparePanel(int aFeatureId, View aMenuView, Menu aMenu)
{
    return super.onPreparePanel(aFeatureId, aMenuView, aMenu);
}

protected void onMelletraRestart()
{
}

protected void onMelletraRestoreInstanceState(Bundle aBundle)
{
}

protected void onMelletraResume()
{
}

protected void onMelletraSaveInstanceState(Bundle aBundle)
{
}

protected void onMelletraStart()
{
}

protected void onMelletraStop()
{
}

protected void onMelletraTitleChanged(CharSequence title, int color)
{
}

/**
 * Public, so it has no onProtectedMelletra* bridge and the manager can call it directly; the same
 * holds for onMelletraWindowFocusChanged and onMelletraConfigurationChanged.
 */
public void onMelletraUserInteraction()
{
}

protected void onMelletraUserLeaveHint()
{
}

public void onMelletraWindowFocusChanged(boolean hasFocus)
{
}

protected void onNewIntent(Intent intent)
{
    super.onNewIntent(intent);
    SecureActivityManager.onNewIntent(this, intent);
}

protected void onPause()
{
    super.onPause();
    // The manager is notified only after the base class has paused.
    SecureActivityManager.onPause(this, true);
}

protected void onPostCreate(Bundle savedInstanceState)
{
    super.onPostCreate(savedInstanceState);
    SecureActivityManager.onPostCreate(this, savedInstanceState);
}

protected void onPostResume()
{
    super.onPostResume();
    SecureActivityManager.onPostResume(this);
}

public boolean onPrepareOptionsMenu(Menu aMenu)
{
    return SecureActivityManager.onPrepareOptionsMenu(this, aMenu);
}

public boolean onPrepareOptionsMenuDirectMelletra(Menu aMenu)
{
    return super.onPrepareOptionsMenu(aMenu);
}

public boolean onPreparePanel(int featureId, View view, Menu aMenu)
{
    return SecureActivityManager.onPreparePanel(this, featureId, view, aMenu);
}

public boolean onPreparePanelDirectMelletra(int featureId, View view, Menu aMenu)
{
    return super.onPreparePanel(featureId, view, aMenu);
}

/**
 * The onProtectedMelletra* methods are public bridges to the protected onMelletra* hooks, because
 * SecureActivityManager lives in another package and cannot call protected members of this class.
 */
public void onProtectedMelletraActivityResult(int requestCode, int resultCode, Intent aData)
{
    onMelletraActivityResult(requestCode, resultCode, aData);
}

public void onProtectedMelletraApplyThemeResource(Resources.Theme aTheme, int resId, boolean first)
{
    onMelletraApplyThemeResource(aTheme, resId, first);
}

public void onProtectedMelletraChildTitleChanged(Activity childActivity, CharSequence aTitle)
{
    onMelletraChildTitleChanged(childActivity, aTitle);
}

/**
 * Through this bridge the manager can run onMelletraCreate, and with it the base onCreate on the
 * non-blocked path.
 */
public void onProtectedMelletraCreate(Bundle aBundle)
{
    onMelletraCreate(aBundle);
}

public Dialog onProtectedMelletraCreateDialog(int aDilogId)
{
    return onMelletraCreateDialog(aDilogId);
}

public void onProtectedMelletraDestroy()
{
    onMelletraDestroy();
}

public void onProtectedMelletraNewIntent(Intent aIntent)
{
    onMelletraNewIntent(aIntent);
}

public void onProtectedMelletraPause()
{
    onMelletraPause();
}

public void onProtectedMelletraPostCreate(Bundle aBundle)
{
    onMelletraPostCreate(aBundle);
}

public void onProtectedMelletraPostResume()
{
    onMelletraPostResume();
}

public void onProtectedMelletraRestart()
{
    onMelletraRestart();
}

public void onProtectedMelletraRestoreInstanceState(Bundle aBundle)
{
    onMelletraRestoreInstanceState(aBundle);
}

public void onProtectedMelletraResume()
{
    onMelletraResume();
}

public void onProtectedMelletraSaveInstanceState(Bundle aBundle)
{
    onMelletraSaveInstanceState(aBundle);
}

public void onProtectedMelletraStart()
{
    onMelletraStart();
}

public void onProtectedMelletraStop()
{
    onMelletraStop();
}

public void onProtectedMelletraTitleChanged(CharSequence title, int color)
{
    onMelletraTitleChanged(title, color);
}

public void onProtectedMelletraUserLeaveHint()
{
    onMelletraUserLeaveHint();
}

protected void onRestart()
{
    super.onRestart();
    SecureActivityManager.onRestart(this);
}

protected void onRestoreInstanceState(Bundle savedInstanceState)
{
    super.onRestoreInstanceState(savedInstanceState);
    SecureActivityManager.onRestoreInstanceState(this, savedInstanceState);
}

protected void onResume()
{
    super.onResume();
    // The base class resumes first, then the manager is told.
    SecureActivityManager.onResume(this, true);
}

protected void onSaveInstanceState(Bundle savedInstanceState)
{
    super.onSaveInstanceState(savedInstanceState);
    SecureActivityManager.onSaveInstanceState(this, savedInstanceState);
}

protected void onStart()
{
    super.onStart();
    SecureActivityManager.onStart(this);
}

protected void onStop()
{
    super.onStop();
    SecureActivityManager.onStop(this);
}

protected void onTitleChanged(CharSequence title, int color)
{
    super.onTitleChanged(title, color);
    SecureActivityManager.onTitleChanged(this, title, color);
}

public void onUserInteraction()
{
    super.onUserInteraction();
    SecureActivityManager.onUserInteraction(this);
}

protected void onUserLeaveHint()
{
    super.onUserLeaveHint();
    SecureActivityManager.onUserLeaveHint(this);
}

public void onWindowFocusChanged(boolean hasFocus)
{
    super.onWindowFocusChanged(hasFocus);
    SecureActivityManager.onWindowFocusChanged(this, hasFocus);
}

/**
 * Affects creation only when called before onCreate's check, for example from within the manager's
 * onCreate. Later calls change isBlockedMelletra but not mIsBlockedFromCreate.
 */
public void setBlockedMelletra()
{
    mIsBlocked = true;
}

/**
 * setContentView is not overridden in this class, so this matches the plain call.
 */
public void setContentViewDirectMelletra(View aView)
{
    super.setContentView(aView);
}

public void startActivity(Intent aIntent)
{
    // Whether the intent is launched is up to the manager; the base launch is reached through
    // startActivityDirectMelletra.
    SecureActivityManager.startActivity(this, aIntent);
}

public void startActivityDirectMelletra(Intent aIntent)
{
    super.startActivity(aIntent);
}

public void startActivityForResult(Intent aIntent, int aRequestCode)
{
    // As with startActivity, the manager decides; the base call is in
    // startActivityForResultDirectMelletra, with the same request code.
    SecureActivityManager.startActivityForResult(this, aIntent, aRequestCode);
}

public void startActivityForResultDirectMelletra(Intent aIntent, int aRequestCode)
{
    super.startActivityForResult(aIntent, aRequestCode);
}

public void startActivityFromChild(Activity aChild, Intent aIntent, int aRequestCode)
{
    // The manager is only notified (it logs the request); the base class starts the activity.
    // Unlike startActivity, this override does not rely on the manager alone.
    SecureActivityManager.startActivityFromChild(this, aChild, aIntent, aRequestCode);
    // Runs after the manager returns, so the base start happens whatever the manager did with the
    // request.
    super.startActivityFromChild(aChild, aIntent, aRequestCode);
}

    /**
     * Empty subclass of the base list item type; it adds no fields or behaviour.
     */
    public static class ListItem extends LauncherActivity.ListItem {
    }
}
