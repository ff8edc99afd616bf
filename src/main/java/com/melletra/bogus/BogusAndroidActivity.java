/*
 * An Activity base class that hands its lifecycle callbacks, input events, menu and panel hooks,
 * finish and activity starts to static methods of SecureActivityManager, always passing itself.
 * For each routed call it offers ways back: the DirectMelletra and melletra-prefixed methods call
 * the Activity superclass directly, and the onProtectedMelletra bridges call protected onMelletra
 * hooks that subclasses override. Two flags, mIsBlocked and mIsBlockedFromCreate, hold the blocked
 * state, which the manager sets and reads through the interface methods. Most lifecycle overrides
 * call super first and the manager second, while onCreate and the input and menu overrides leave
 * the framework call to the manager.
 */
package com.melletra.bogus;

import android.app.Activity;
import android.app.Dialog;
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
 * The class implements both manager interfaces, so the single object passed in every static call
 * is the startup target, the secure context and, through getHostActivityMelletra, the host
 * Activity.
 */
public class BogusAndroidActivity extends Activity implements SecureActivityManager.SecureActivityStartup,
		SecureActivityManager.SecureContext {

	/**
	 * Whether to turn on extra debug logging.
	 */
	private final static boolean ENABLE_DEBUG = false;

	/**
	 * Tag used for debug log messages.
	 */
	private final static String TAG = "XXXXXXXXBogusAndroid";

	/**
	 * Set while the security manager has blocked this Activity.
	 */
	private boolean mIsBlocked = false;

	/**
	 * Set when the Activity was already blocked during onCreate.
	 */
	private boolean mIsBlockedFromCreate = false;

	/**
	 * ENABLE_DEBUG is a compile-time false, so nothing is logged unless that constant is changed.
	 */
	private void debugLog(String message) {
		if (ENABLE_DEBUG) Log.d(TAG, message);
	}
	
	/**
	 * Marks the Activity as blocked during onCreate.
	 */
	private void setBlockedFromCreate() {
		// This is only called from onCreate's blocked branch, and nothing in this class clears the
		// flag again.
		mIsBlockedFromCreate = true;
	}

	@Override
	public void clearBlockedMelletra() {
		// Only mIsBlocked is reset, so an Activity that was blocked during onCreate still reports
		// isHostActivityBlockedFromCreateMelletra as true afterwards.
		mIsBlocked = false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events reach the views only if the manager calls back into one of the super-calling
		// variants below; whatever the manager returns is returned to the framework.
		return SecureActivityManager.dispatchKeyEvent(this, event);
	}

	@Override
	public boolean dispatchKeyEventDirectMelletra(KeyEvent event) {
		// The DirectMelletra and melletra variants call super rather than the public method, which
		// would route back into the manager and recurse.
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touch events follow the same route as key events: the manager decides, and
		// dispatchTouchEventDirectMelletra or melletraDispatchTouchEvent gives the framework's
		// default dispatch.
		return SecureActivityManager.dispatchTouchEvent(this, event);
	}

	@Override
	public boolean dispatchTouchEventDirectMelletra(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return SecureActivityManager.dispatchTrackballEvent(this, event);
	}


	@Override
	public boolean dispatchTrackballEventDirectMelletra(MotionEvent event) {
		return super.dispatchTrackballEvent(event);
	}

	@Override
	public boolean ensureCreatedMelletra() {
		// This returns true only when onCreate found the Activity blocked, after asking the
		// manager to restart it, and returns false with no other effect otherwise.
		boolean result = false;
		if (isHostActivityBlockedFromCreateMelletra()) {
			SecureActivityManager.doActivityRestart(this);
			result = true;
		}
		return result;
	}

	@Override
	public void finish() {
		// finish is also routed through the manager. Code that must really close the Activity uses
		// melletraFinish or finishDirectMelletra, because calling finish from the manager would loop.
		SecureActivityManager.finish(this);
	}

	@Override
	public void finishDirectMelletra() {
		super.finish();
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
	public Activity getHostActivityMelletra() {
		// The Activity returns itself, so the context and the host Activity the manager works with
		// are the same object.
		return this;
	}

	@Override
	public boolean isBlockedMelletra() {
		return mIsBlocked;
	}

	@Override
	public boolean isHostActivityBlockedFromCreateMelletra() {
		return mIsBlockedFromCreate;
	}

	@Override
	public boolean melletraDispatchKeyEvent(KeyEvent event) {
		// This variant and dispatchKeyEventDirectMelletra both end in super.dispatchKeyEvent and
		// differ only by this debug message.
		debugLog("calling from melletraDispatch super.dispatchKeyEvent");
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean melletraDispatchTouchEvent(MotionEvent event) {
		debugLog("calling from melletraDispatch super.dispatchTouchEvent");
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean melletraDispatchTrackballEvent(MotionEvent event) {
		debugLog("calling from melletraDispatch super.dispatchTrackballEvent");
		return super.dispatchTrackballEvent(event);
	}

	@Override
	public void melletraFinish() {
		// Both melletraFinish and finishDirectMelletra close the Activity through super.finish,
		// without going through the manager's finish.
		super.finish();
	}

	public String melletraGetPackageName() {
		// The package name comes straight from the framework and is not routed through the
		// manager.
		return super.getPackageName();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super.onActivityResult is not called here, so results reach onMelletraActivityResult
		// only if the manager forwards them through onProtectedMelletraActivityResult.
		SecureActivityManager.onActivityResult(this, requestCode, resultCode, data);
	}

	protected void onMelletraActivityResult(int requestCode, int resultCode, Intent data) {
		// Implemented in subclass
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		// The framework applies the theme first, so the manager and any
		// onMelletraApplyThemeResource override see the theme already applied.
		super.onApplyThemeResource(theme, resid, first);
		SecureActivityManager.onApplyThemeResource(this, theme, resid, first);
	}

	protected void onMelletraApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		// Implemented in subclass
	}

	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
		super.onChildTitleChanged(childActivity, title);
		SecureActivityManager.onChildTitleChanged(this, childActivity, title);
	}

	protected void onMelletraChildTitleChanged(Activity childActivity, CharSequence title) {
		// Implemented in subclass
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Configuration changes are applied by the framework before the manager is told, and
		// onMelletraConfigurationChanged is empty here.
		super.onConfigurationChanged(newConfig);
		SecureActivityManager.onConfigurationChanged(this, newConfig);
	}

	@Override
	public void onMelletraConfigurationChanged(Configuration newConfig) {
		// Implemented in subclass
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android throws SuperNotCalledException if super.onCreate never runs. When the manager
		// has not blocked the Activity, super.onCreate is not called here and is reached only
		// through onMelletraCreate, so the manager's onCreate must leave the block flag settled
		// before this check.
		SecureActivityManager.onCreate(this, savedInstanceState);
		if (isBlockedMelletra()) {
			super.onCreate(savedInstanceState);
			// Setting this flag lets ensureCreatedMelletra later report that creation happened
			// while blocked and ask the manager for a restart.
			setBlockedFromCreate();
		}
	}

	/**
	 * Subclasses overriding this hook must still call super.onMelletraCreate, since it is the only
	 * route to Activity.onCreate on the unblocked path.
	 */
	protected void onMelletraCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The manager chooses the dialog. Without a subclass override, onMelletraCreateDialog
		// returns null for any id.
		return SecureActivityManager.onCreateDialog(this, id);
	}

	protected Dialog onMelletraCreateDialog(int id) {
		// Implemented in subclass
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return SecureActivityManager.onCreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onCreateOptionsMenuDirectMelletra(Menu menu) {
		// Both the DirectMelletra and onMelletra menu variants end in the same super call, so either
		// path gives the framework's default menu handling.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMelletraCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		// Panel menus, like options menus, are decided by the manager; both the DirectMelletra and
		// onMelletra variants end in the same super call.
		return SecureActivityManager.onCreatePanelMenu(this, featureId, menu);
	}

	@Override
	public boolean onCreatePanelMenuDirectMelletra(int featureId, Menu menu) {
		return super.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onMelletraCreatePanelMenu(int featureId, Menu menu) {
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
	public View onMelletraCreatePanelView(int featureId) {
		return super.onCreatePanelView(featureId);
	}

	@Override
	protected void onDestroy() {
		// The framework's destroy work runs before the manager is told, and onMelletraDestroy runs
		// only if the manager calls the bridge.
		super.onDestroy();
		SecureActivityManager.onDestroy(this);
	}

	protected void onMelletraDestroy() {
		// Implemented in subclass
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// onKeyDownDirectMelletra and onMelletraKeyDown both end in super.onKeyDown; the second
		// differs only by its debug message.
		return SecureActivityManager.onKeyDown(this, keyCode, event);
	}

	@Override
	public boolean onKeyDownDirectMelletra(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMelletraKeyDown(int keyCode, KeyEvent event) {
		debugLog("calling from melletraDispatch super.onKeyDown");
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// onKeyUp is routed the same way as onKeyDown, with the same two super-calling variants.
		return SecureActivityManager.onKeyUp(this, keyCode, event);
	}

	@Override
	public boolean onKeyUpDirectMelletra(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onMelletraKeyUp(int keyCode, KeyEvent event) {
		debugLog("calling from melletraDispatch super.onKeyUp");
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new Intent reaches the framework first and then the manager, which may forward it to
		// onMelletraNewIntent.
		SecureActivityManager.onNewIntent(this, intent);
	}

	protected void onMelletraNewIntent(Intent intent) {
		// Implemented in subclass
	}

	@Override
	protected void onPause() {
		super.onPause();
		// As with the other lifecycle overrides, super.onPause is always called here, so the
		// framework's requirement is met whatever the manager does with the call.
		SecureActivityManager.onPause(this, true);
	}

	protected void onMelletraPause() {
		// Implemented in subclass
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		SecureActivityManager.onPostCreate(this, savedInstanceState);
	}

	protected void onMelletraPostCreate(Bundle savedInstanceState) {
		// Implemented in subclass
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		SecureActivityManager.onPostResume(this);
	}

	protected void onMelletraPostResume() {
		// Implemented in subclass
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu preparation is left to the manager, and both super-calling variants below give the
		// framework's default result.
		return SecureActivityManager.onPrepareOptionsMenu(this, menu);
	}

	@Override
	public boolean onPrepareOptionsMenuDirectMelletra(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMelletraPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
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
	public boolean onMelletraPreparePanel(int featureId, View v, Menu menu) {
		return super.onPreparePanel(featureId, v, menu);
	}

	/**
	 * These public bridges let the manager, which lives in another package, reach the protected
	 * onMelletra hooks that subclasses override.
	 */
	@Override
	public void onProtectedMelletraActivityResult(int requestCode, int resultCode, Intent data) {
		onMelletraActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onProtectedMelletraApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		onMelletraApplyThemeResource(theme, resid, first);
	}

	@Override
	public void onProtectedMelletraChildTitleChanged(Activity childActivity, CharSequence title) {
		onMelletraChildTitleChanged(childActivity, title);
	}

	@Override
	public void onProtectedMelletraCreate(Bundle savedInstanceState) {
		// On the unblocked path this bridge is how the manager reaches onMelletraCreate, and
		// through it Activity.onCreate.
		onMelletraCreate(savedInstanceState);
	}

	@Override
	public Dialog onProtectedMelletraCreateDialog(int id) {
		// The dialog a subclass builds, or null by default, goes back unchanged to the manager.
		return onMelletraCreateDialog(id);
	}

	@Override
	public void onProtectedMelletraDestroy() {
		onMelletraDestroy();
	}

	@Override
	public void onProtectedMelletraNewIntent(Intent intent) {
		onMelletraNewIntent(intent);
	}

	@Override
	public void onProtectedMelletraPause() {
		onMelletraPause();
	}

	@Override
	public void onProtectedMelletraPostCreate(Bundle savedInstanceState) {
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
	public void onProtectedMelletraRestoreInstanceState(Bundle savedInstanceState) {
		onMelletraRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onProtectedMelletraResume() {		
		onMelletraResume();
	}

	@Override
	public void onProtectedMelletraSaveInstanceState(Bundle outState) {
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
	public void onProtectedMelletraTitleChanged(CharSequence title, int color) {
		onMelletraTitleChanged(title, color);
	}

	@Override
	public void onProtectedMelletraUserLeaveHint() {
		onMelletraUserLeaveHint();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Restart, start, resume, stop and the other lifecycle steps below follow one pattern:
		// super first, then the manager, which may call the matching onProtectedMelletra bridge.
		SecureActivityManager.onRestart(this);
	}

	protected void onMelletraRestart() {
		// Implemented in subclass
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The framework restores view state before the manager is told, so a subclass's
		// onMelletraRestoreInstanceState sees views already restored.
		SecureActivityManager.onRestoreInstanceState(this, savedInstanceState);
	}

	protected void onMelletraRestoreInstanceState(Bundle savedInstanceState) {
		// Implemented in subclass
	}

	@Override
	protected void onResume() {
		super.onResume();
		SecureActivityManager.onResume(this, true);
	}

	protected void onMelletraResume() {
		// Implemented in subclass
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// super.onSaveInstanceState fills outState first, so anything a subclass adds in
		// onMelletraSaveInstanceState goes into the same Bundle after the framework's entries.
		SecureActivityManager.onSaveInstanceState(this, outState);
	}

	protected void onMelletraSaveInstanceState(Bundle outState) {
		// Implemented in subclass
	}

	@Override
	protected void onStart() {
		super.onStart();
		SecureActivityManager.onStart(this);
	}

	protected void onMelletraStart() {
		// Implemented in subclass
	}

	@Override
	protected void onStop() {
		super.onStop();
		SecureActivityManager.onStop(this);
	}

	protected void onMelletraStop() {
		// Implemented in subclass
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		SecureActivityManager.onTitleChanged(this, title, color);
	}

	protected void onMelletraTitleChanged(CharSequence title, int color) {
		// Implemented in subclass
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// onMelletraUserInteraction is public and empty here, so the manager can call it directly
		// without a protected bridge.
		SecureActivityManager.onUserInteraction(this);
	}

	@Override
	public void onMelletraUserInteraction() {
		// Implemented in subclass
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		SecureActivityManager.onUserLeaveHint(this);
	}

	protected void onMelletraUserLeaveHint() {
		// Implemented in subclass
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus changes follow the same super-then-manager order, and the public
		// onMelletraWindowFocusChanged hook is empty here.
		SecureActivityManager.onWindowFocusChanged(this, hasFocus);
	}

	@Override
	public void onMelletraWindowFocusChanged(boolean hasFocus) {
		// Implemented in subclass
	}

	@Override
	public void setBlockedMelletra() {
		// onCreate reads this flag right after the manager's onCreate returns, so the manager must
		// call this method during that call for the blocked branch to run.
		mIsBlocked = true;
	}

	@Override
	public void setContentViewDirectMelletra(View view) {
		// The view is set through the framework directly, with no override of setContentView in
		// this class.
		super.setContentView(view);
	}

	@Override
	public void startActivity(Intent intent) {
		// Starting activities is routed through the manager. startActivityDirectMelletra reaches the
		// framework without passing through it again.
		SecureActivityManager.startActivity(this, intent);
	}

	@Override
	public void startActivityDirectMelletra(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Results of activities started here come back through onActivityResult, which is also
		// routed through the manager.
		SecureActivityManager.startActivityForResult(this, intent, requestCode);
	}

	@Override
	public void startActivityForResultDirectMelletra(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
		SecureActivityManager.startActivityFromChild(this, child, intent, requestCode);
		// Unlike startActivity, this override calls the manager and then the framework method, so
		// super.startActivityFromChild runs whatever the manager does.
		super.startActivityFromChild(child, intent, requestCode);
	}	
}
