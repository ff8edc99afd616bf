/*
 * An expandable-list activity that hands most framework callbacks, input events, menu building,
 * finishing and activity starts to static methods of SecureActivityManager, always passing itself
 * as the first argument. Dispatch, key, menu, panel, finish, startActivity and
 * startActivityForResult overrides call only the manager. Lifecycle callbacks other than onCreate
 * call super first and then the manager. Each public onProtectedMelletra method forwards to a
 * protected hook that is empty by default, so outside code can reach what subclasses override. Two
 * flags record blocking: mIsBlocked is toggled through the interface, and mIsBlockedFromCreate is
 * set by a blocked onCreate and read by ensureCreatedMelletra.
 */
package com.melletra.bogus;

import android.app.Activity;
import android.app.Dialog;
import android.app.ExpandableListActivity;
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
 * Expandable-list activity that routes input, menus, lifecycle callbacks and activity starts
 * through SecureActivityManager. The hook methods and DirectMelletra methods it exposes go straight
 * to the framework without that routing.
 */
public class BogusAndroidExpandableListActivity extends
		ExpandableListActivity implements SecureActivityManager.SecureActivityStartup,
		SecureActivityManager.SecureContext {

	/**
	 * Log tag read only by debugLog.
	 */
	private static final String TAG = "XXXXXXXXBogusAndroid";
	/**
	 * Compile-time false, so the body of debugLog never runs and none of the melletraDispatch
	 * traces are written; set it to true to see them.
	 */
	private static final boolean ENABLE_DEBUG = false;

	/**
	 * Set and cleared only through setBlockedMelletra and clearBlockedMelletra. onCreate reads it
	 * right after SecureActivityManager.onCreate returns, so its value at that moment decides
	 * whether this class calls super.onCreate itself.
	 */
	private boolean mIsBlocked = false;
	/**
	 * This flag is set only while onCreate runs blocked. Nothing in this class ever clears it, and
	 * clearBlockedMelletra resets only mIsBlocked.
	 */
	private boolean mIsBlockedFromCreate = false;

	/**
	 * Every trace message passes through this guard. While ENABLE_DEBUG is false the calls cost
	 * only building the literal argument.
	 */
	private void debugLog(String msg) {
		if (ENABLE_DEBUG) {
			Log.d(TAG, msg);
		}
	}

	@Override
	public boolean isBlockedMelletra() {
		return mIsBlocked;
	}

	@Override
	public boolean isHostActivityBlockedFromCreateMelletra() {
		// ensureCreatedMelletra reads this value to decide whether to request a restart.
		return mIsBlockedFromCreate;
	}

	/**
	 * Private, and onCreate is its only caller, so only a blocked create can set the flag.
	 */
	private void setBlockedFromCreate() {
		mIsBlockedFromCreate = true;
	}

	@Override
	public void setBlockedMelletra() {
		// Public through the SecureContext interface, so code outside the class can mark the
		// activity blocked before or during onCreate.
		mIsBlocked = true;
	}

	@Override
	public void clearBlockedMelletra() {
		// Resets only the general flag. A restart request driven by mIsBlockedFromCreate is not
		// affected.
		mIsBlocked = false;
	}

	@Override
	public boolean ensureCreatedMelletra() {
		// Returns true only after asking the manager to restart this activity. Because the create
		// flag is never reset, every later call on the same instance asks for a restart again.
		// False means creation was not blocked and nothing was requested.
		if (isHostActivityBlockedFromCreateMelletra()) {
			SecureActivityManager.doActivityRestart(this);
			return true;
		}
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The return value is whatever the manager reports. The framework's own dispatch runs here
		// only through dispatchKeyEventDirectMelletra or melletraDispatchKeyEvent.
		return SecureActivityManager.dispatchKeyEvent(this, event);
	}

	/**
	 * The DirectMelletra methods skip SecureActivityManager and call the framework implementation.
	 * Code that must reach the framework without being routed again has to use these, not the
	 * public overrides.
	 */
	@Override
	public boolean dispatchKeyEventDirectMelletra(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touch events take the same route as key events, with dispatchTouchEventDirectMelletra as
		// the way through to the framework.
		return SecureActivityManager.dispatchTouchEvent(this, ev);
	}

	@Override
	public boolean dispatchTouchEventDirectMelletra(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		// Trackball events follow the same pattern, with dispatchTrackballEventDirectMelletra as
		// the framework path.
		return SecureActivityManager.dispatchTrackballEvent(this, ev);
	}

	@Override
	public boolean dispatchTrackballEventDirectMelletra(MotionEvent ev) {
		return super.dispatchTrackballEvent(ev);
	}

	/**
	 * Returns this instance, so the manager works on the same object whose flags and hooks it
	 * calls.
	 */
	public Activity getHostActivityMelletra() {
		return this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key-down handling, including the framework default such as Back, takes place only if the
		// manager reaches super through one of the direct variants.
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

	/**
	 * Same effect as dispatchKeyEventDirectMelletra, with an optional debug log added.
	 */
	public boolean melletraDispatchKeyEvent(KeyEvent event) {
		// The log call is the only difference from the DirectMelletra variant.
		debugLog("calling from melletraDispatch super.dispatchKeyEvent");
		return super.dispatchKeyEvent(event);
	}

	public boolean melletraDispatchTouchEvent(MotionEvent ev) {
		debugLog("calling from melletraDispatch super.dispatchTouchEvent");
		return super.dispatchTouchEvent(ev);
	}

	public boolean melletraDispatchTrackballEvent(MotionEvent ev) {
		debugLog("calling from melletraDispatch super.dispatchTrackballEvent");
		return super.dispatchTrackballEvent(ev);
	}

	/**
	 * Same effect as finishDirectMelletra. Both bypass the routed finish().
	 */
	public void melletraFinish() {
		super.finish();
	}

	public boolean onMelletraKeyDown(int keyCode, KeyEvent event) {
		debugLog("calling from melletraDispatch super.onKeyDown");
		return super.onKeyDown(keyCode, event);
	}

	public boolean onMelletraKeyUp(int keyCode, KeyEvent event) {
		debugLog("calling from melletraDispatch super.onKeyUp");
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onMelletraCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The boolean the manager returns is the value the framework uses to decide whether the
		// menu is shown.
		return SecureActivityManager.onPrepareOptionsMenu(this, menu);
	}

	@Override
	public boolean onPrepareOptionsMenuDirectMelletra(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Duplicates onPrepareOptionsMenuDirectMelletra but is not part of the interface.
	 */
	public boolean onMelletraPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishing is routed through the manager. Only finishDirectMelletra and melletraFinish actually
	 * reach super.finish().
	 */
	@Override
	public void finish() {
		SecureActivityManager.finish(this);
	}

	@Override
	public void finishDirectMelletra() {
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenuDirectMelletra(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Creating the menu is routed just like preparing it. Subclass menu items appear only if
		// the manager's path leads to them.
		return SecureActivityManager.onCreateOptionsMenu(this, menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super.onActivityResult is never called here. A subclass sees the result only when
		// something calls onProtectedMelletraActivityResult.
		SecureActivityManager.onActivityResult(this, requestCode, resultCode,
				data);
	}

	/**
	 * An empty hook for subclasses that is reached through onProtectedMelletraActivityResult. By
	 * default results are ignored here.
	 */
	protected void onMelletraActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	/**
	 * Public bridge, so callers outside the class hierarchy can reach the protected hook.
	 */
	public void onProtectedMelletraActivityResult(int requestCode,
			int resultCode, Intent data) {
		this.onMelletraActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		// super runs first, so the theme is already applied when the manager is notified.
		super.onApplyThemeResource(theme, resid, first);
		SecureActivityManager.onApplyThemeResource(this, theme, resid, first);
	}

	protected void onMelletraApplyThemeResource(Resources.Theme theme, int resid,
			boolean first) {
	}

	public void onProtectedMelletraApplyThemeResource(Resources.Theme theme, int resid,
			boolean first) {
		this.onMelletraApplyThemeResource(theme, resid, first);
	}

	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
		// The framework updates the child title before the manager is told.
		super.onChildTitleChanged(childActivity, title);
		SecureActivityManager.onChildTitleChanged(this, childActivity, title);
	}

	protected void onMelletraChildTitleChanged(Activity childActivity,
			CharSequence title) {
	}

	public void onProtectedMelletraChildTitleChanged(Activity childActivity,
			CharSequence title) {
		this.onMelletraChildTitleChanged(childActivity, title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// super comes first, as the framework requires in onConfigurationChanged.
		super.onConfigurationChanged(newConfig);
		SecureActivityManager.onConfigurationChanged(this, newConfig);
	}

	/**
	 * Unlike most hooks, this one is public and has no onProtected wrapper. The same holds for
	 * onMelletraUserInteraction and onMelletraWindowFocusChanged.
	 */
	public void onMelletraConfigurationChanged(Configuration newConfig) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When not blocked, this method never calls super.onCreate itself. Android throws if
		// super.onCreate is never reached, so that call has to come through onMelletraCreate
		// instead.
		SecureActivityManager.onCreate(this, savedInstanceState);
		if (isBlockedMelletra()) {
			// When blocked, super.onCreate is still called to meet the platform's requirement.
			// Recording blocked-from-create then makes ensureCreatedMelletra request a restart
			// later.
			super.onCreate(savedInstanceState);
			setBlockedFromCreate();
		}
	}

	/**
	 * This is the only path to super.onCreate when the activity is not blocked. An override must
	 * call super.onMelletraCreate, or creation fails.
	 */
	protected void onMelletraCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Gives outside callers a public way into the protected onMelletraCreate, which holds the only
	 * unblocked call to super.onCreate.
	 */
	public void onProtectedMelletraCreate(Bundle savedInstanceState) {
		this.onMelletraCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog shown is whatever the manager returns. By default the hook below yields null.
		return SecureActivityManager.onCreateDialog(this, id);
	}

	protected Dialog onMelletraCreateDialog(int id) {
		// Null means this activity creates no dialog for the given id.
		return null;
	}

	public Dialog onProtectedMelletraCreateDialog(int id) {
		return this.onMelletraCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		// Framework teardown runs before the manager is notified.
		super.onDestroy();
		SecureActivityManager.onDestroy(this);
	}

	protected void onMelletraDestroy() {
	}

	public void onProtectedMelletraDestroy() {
		this.onMelletraDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SecureActivityManager.onNewIntent(this, intent);
	}

	protected void onMelletraNewIntent(Intent intent) {
	}

	public void onProtectedMelletraNewIntent(Intent intent) {
		this.onMelletraNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// After super has run, the manager gets a constant true as its second argument. onResume
		// passes the same value.
		SecureActivityManager.onPause(this, true);
	}

	protected void onMelletraPause() {
	}

	public void onProtectedMelletraPause() {
		this.onMelletraPause();
	}

	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return SecureActivityManager.onCreatePanelMenu(this, featureId, menu);
	}

	/**
	 * Both this and onMelletraCreatePanelMenu reach the framework implementation directly and give
	 * the same result.
	 */
	public boolean onCreatePanelMenuDirectMelletra(int featureId, Menu menu) {
		return super.onCreatePanelMenu(featureId, menu);
	}

	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		// Whether the panel is shown depends on the boolean the manager returns.
		return SecureActivityManager.onPreparePanel(this, featureId, view, menu);
	}

	public boolean onPreparePanelDirectMelletra(int featureId, View view,
			Menu menu) {
		return super.onPreparePanel(featureId, view, menu);
	}

	public boolean onMelletraCreatePanelMenu(int featureId, Menu menu) {
		return super.onCreatePanelMenu(featureId, menu);
	}

	public boolean onMelletraPreparePanel(int featureId, View view, Menu menu) {
		return super.onPreparePanel(featureId, view, menu);
	}

	public View onCreatePanelView(int featureId) {
		// The view the manager returns replaces the framework's panel view. A null result leaves
		// the framework to build the panel.
		return SecureActivityManager.onCreatePanelView(this, featureId);
	}

	public View onCreatePanelViewDirectMelletra(int featureId) {
		return super.onCreatePanelView(featureId);
	}

	public View onMelletraCreatePanelView(int featureId) {
		return super.onCreatePanelView(featureId);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Framework post-create work comes before the manager callback.
		super.onPostCreate(savedInstanceState);
		SecureActivityManager.onPostCreate(this, savedInstanceState);
	}

	protected void onMelletraPostCreate(Bundle savedInstanceState) {
	}

	public void onProtectedMelletraPostCreate(Bundle savedInstanceState) {
		this.onMelletraPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		SecureActivityManager.onPostResume(this);
	}

	protected void onMelletraPostResume() {
	}

	public void onProtectedMelletraPostResume() {
		this.onMelletraPostResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SecureActivityManager.onRestart(this);
	}

	protected void onMelletraRestart() {
	}

	public void onProtectedMelletraRestart() {
		this.onMelletraRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		SecureActivityManager.onRestoreInstanceState(this, savedInstanceState);
	}

	protected void onMelletraRestoreInstanceState(Bundle savedInstanceState) {
	}

	public void onProtectedMelletraRestoreInstanceState(Bundle savedInstanceState) {
		this.onMelletraRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume is reported to the manager only after super.onResume has completed.
		SecureActivityManager.onResume(this, true);
	}

	protected void onMelletraResume() {
	}

	public void onProtectedMelletraResume() {
		this.onMelletraResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The framework saves its state into outState before the manager sees the bundle, so
		// anything the manager adds goes into the same bundle.
		SecureActivityManager.onSaveInstanceState(this, outState);
	}

	protected void onMelletraSaveInstanceState(Bundle outState) {
	}

	public void onProtectedMelletraSaveInstanceState(Bundle outState) {
		this.onMelletraSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SecureActivityManager.onStart(this);
	}

	protected void onMelletraStart() {
	}

	public void onProtectedMelletraStart() {
		this.onMelletraStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SecureActivityManager.onStop(this);
	}

	protected void onMelletraStop() {
	}

	public void onProtectedMelletraStop() {
		this.onMelletraStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		SecureActivityManager.onTitleChanged(this, title, color);
	}

	protected void onMelletraTitleChanged(CharSequence title, int color) {
	}

	public void onProtectedMelletraTitleChanged(CharSequence title, int color) {
		this.onMelletraTitleChanged(title, color);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// onMelletraUserInteraction has no onProtected wrapper, so the manager must call it
		// directly if subclass code is to run.
		SecureActivityManager.onUserInteraction(this);
	}

	public void onMelletraUserInteraction() {
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		SecureActivityManager.onUserLeaveHint(this);
	}

	protected void onMelletraUserLeaveHint() {
	}

	public void onProtectedMelletraUserLeaveHint() {
		this.onMelletraUserLeaveHint();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		SecureActivityManager.onWindowFocusChanged(this, hasFocus);
	}

	public void onMelletraWindowFocusChanged(boolean hasFocus) {
	}

	@Override
	public void startActivity(Intent intent) {
		// No super call here. The activity is launched only if the manager uses
		// startActivityDirectMelletra or some other launch path.
		SecureActivityManager.startActivity(this, intent);
	}

	@Override
	public void startActivityDirectMelletra(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Like startActivity, the launch and its requestCode depend entirely on the manager. The
		// result comes back through onActivityResult.
		SecureActivityManager.startActivityForResult(this, intent, requestCode);
	}

	@Override
	public void startActivityForResultDirectMelletra(Intent intent,
			int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent,
			int requestCode) {
		// Unlike the other start methods, super runs unconditionally after the manager call, so a
		// child's launch reaches the framework whatever the manager does.
		SecureActivityManager
				.startActivityFromChild(this, child, intent, requestCode);
		super.startActivityFromChild(child, intent, requestCode);
	}

	@Override
	public File getFileStreamPathDirectMelletra(String name) {
		// super.getFileStreamPath skips any subclass override, so callers get the framework's file
		// location for name.
		return super.getFileStreamPath(name);
	}

	@Override
	public File getExternalFilesDirDirectMelletra(String type) {
		// Framework lookup of the app's external files directory for type, skipping any subclass
		// override.
		return super.getExternalFilesDir(type);
	}

	@Override
	public void setContentViewDirectMelletra(View view) {
		// Sets the content view through the framework, skipping any subclass override of
		// setContentView.
		super.setContentView(view);
	}

	/**
	 * Framework package name, skipping any subclass override of getPackageName.
	 */
	public String melletraGetPackageName() {
		return super.getPackageName();
	}

}
