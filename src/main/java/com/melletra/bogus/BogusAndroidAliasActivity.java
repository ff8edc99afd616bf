/*
 * Wraps an AliasActivity so that its lifecycle callbacks, input dispatch, menus, dialogs, finish
 * and activity starts pass through static methods of SecureActivityManager, each given this
 * instance. Three families of methods carry the flow. The framework overrides hand off to the
 * manager. The DirectMelletra and melletra methods run the stock Activity code. The protected
 * onMelletra hooks, reached through the public onProtectedMelletra bridges, are where a subclass
 * adds its own behaviour. Two flags hold state: a blocked flag that is set and cleared only
 * through the interface methods, and a create-time flag that onCreate records when the activity
 * was blocked at that point.
 */
package com.melletra.bogus;

import android.app.Activity;
import android.app.AliasActivity;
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
 * Every framework callback is routed through SecureActivityManager first. The matching
 * DirectMelletra and melletra methods call super, so the manager can reach the stock Activity
 * behaviour without re-entering these overrides and looping.
 */
public class BogusAndroidAliasActivity extends AliasActivity implements
		SecureActivityManager.SecureActivityStartup, SecureActivityManager.SecureContext {

	private static final boolean ENABLE_DEBUG = false;
	private static final String TAG = "XXXXXXXXBogusAndroid";
	/**
	 * Changed only by setBlockedMelletra and clearBlockedMelletra. onCreate reads it right after
	 * the manager's onCreate returns, so whatever the manager did there decides which create path
	 * runs.
	 */
	private boolean mIsBlocked = false;
	/**
	 * Nothing in this class clears it once set, so every later ensureCreatedMelletra call on this
	 * instance asks for a restart.
	 */
	private boolean mIsBlockedFromCreate = false;

	private void debugLog(String message) {
	}

	private void setBlockedFromCreate() {
		mIsBlockedFromCreate = true;
	}

	@Override
	public void clearBlockedMelletra() {
		mIsBlocked = false;
	}

	/**
	 * There is no super call here, so the key reaches the window and views only if the manager
	 * calls one of the two super-calling variants. A return of true marks the event as consumed.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return SecureActivityManager.dispatchKeyEvent(this, event);
	}

	/**
	 * super.dispatchKeyEvent calls onKeyDown or onKeyUp, which are overridden below, so a key
	 * passed through here reaches the manager a second time as a key callback.
	 */
	@Override
	public boolean dispatchKeyEventDirectMelletra(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Touch and trackball events follow the same handoff as keys: they reach the view tree only
	 * through the matching DirectMelletra or melletra method.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return SecureActivityManager.dispatchTouchEvent(this, ev);
	}

	@Override
	public boolean dispatchTouchEventDirectMelletra(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		return SecureActivityManager.dispatchTrackballEvent(this, ev);
	}

	@Override
	public boolean dispatchTrackballEventDirectMelletra(MotionEvent event) {
		return super.dispatchTrackballEvent(event);
	}

	/**
	 * True means a restart was requested and the caller should not go on with this instance.
	 * Example: the activity was blocked during onCreate and later unblocked by
	 * clearBlockedMelletra; this still returns true, because only mIsBlocked was reset.
	 */
	@Override
	public boolean ensureCreatedMelletra() {
		if (isHostActivityBlockedFromCreateMelletra()) {
			SecureActivityManager.doActivityRestart(this);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void finish() {
		// Both finishDirectMelletra and melletraFinish bypass this routing. Calling finish from inside
		// the manager would recurse.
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

	/**
	 * Gives the manager the Activity itself when it holds only the interface type.
	 */
	@Override
	public Activity getHostActivityMelletra() {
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

	@Override
	public void melletraFinish() {
		super.finish();
	}

	public String melletraGetPackageName() {
		return super.getPackageName();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SecureActivityManager.onActivityResult(this, requestCode, resultCode,
				data);
	}

	/**
	 * From here on, the lifecycle notifications run the stock Activity step first and only then
	 * inform the manager, so Android's required super calls happen whatever the manager does.
	 */
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid,
			boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		SecureActivityManager.onApplyThemeResource(this, theme, resid, first);
	}

	@Override
	protected void onChildTitleChanged(Activity childActivity,
			CharSequence title) {
		super.onChildTitleChanged(childActivity, title);
		SecureActivityManager.onChildTitleChanged(this, childActivity, title);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SecureActivityManager.onConfigurationChanged(this, newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs here only when the manager has marked the activity blocked.
		// Otherwise it is reached only through onProtectedMelletraCreate, then onMelletraCreate.
		// Android throws if neither path calls it.
		SecureActivityManager.onCreate(this, savedInstanceState);
		if (isBlockedMelletra()) {
			super.onCreate(savedInstanceState);
			// Recorded so that ensureCreatedMelletra later asks the manager to restart this activity
			// instead of using a half-created one.
			setBlockedFromCreate();
		}
	}

	/**
	 * Whatever the manager returns becomes the dialog for this id. The default hook
	 * onMelletraCreateDialog gives null, which Android takes to mean that no dialog exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return SecureActivityManager.onCreateDialog(this, id);
	}

	/**
	 * The menu is shown only if the manager returns true. The stock Activity.onCreateOptionsMenu
	 * reached through the DirectMelletra variant returns true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return SecureActivityManager.onCreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onCreateOptionsMenuDirectMelletra(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The stock onCreatePanelMenu and onPreparePanel call onCreateOptionsMenu and
	 * onPrepareOptionsMenu for the options panel. Those are overridden here, so going through the
	 * panel methods brings the manager back in for the options menu.
	 */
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
	protected void onDestroy() {
		super.onDestroy();
		SecureActivityManager.onDestroy(this);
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

	/**
	 * Does nothing by default. A subclass overrides it to act on results the manager forwards.
	 */
	protected void onMelletraActivityResult(int requestCode, int resultCode,
			Intent data) {

	}

	protected void onMelletraApplyThemeResource(Resources.Theme theme, int resid,
			boolean first) {

	}

	protected void onMelletraChildTitleChanged(Activity childActivity,
			CharSequence title) {

	}

	@Override
	public void onMelletraConfigurationChanged(Configuration newConfig) {

	}

	/**
	 * This is the only lifecycle hook whose default does real work. A subclass that overrides it
	 * must still call super.onMelletraCreate, or Activity.onCreate is never run on the unblocked
	 * path.
	 */
	protected void onMelletraCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Null by default, so no dialog is produced until a subclass overrides this.
	 */
	protected Dialog onMelletraCreateDialog(int id) {
		return null;
	}

	/**
	 * The menu and key hooks default to the stock Activity answers, so a subclass that leaves them
	 * alone gets ordinary behaviour whenever they are called.
	 */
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

	protected void onMelletraDestroy() {

	}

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

	protected void onMelletraNewIntent(Intent intent) {

	}

	protected void onMelletraPause() {

	}

	protected void onMelletraPostCreate(Bundle savedInstanceState) {

	}

	protected void onMelletraPostResume() {

	}

	@Override
	public boolean onMelletraPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMelletraPreparePanel(int featureId, View view, Menu menu) {
		return super.onPreparePanel(featureId, view, menu);
	}

	protected void onMelletraRestart() {

	}

	protected void onMelletraRestoreInstanceState(Bundle savedInstanceState) {

	}

	protected void onMelletraResume() {

	}

	protected void onMelletraSaveInstanceState(Bundle outState) {

	}

	protected void onMelletraStart() {

	}

	protected void onMelletraStop() {

	}

	protected void onMelletraTitleChanged(CharSequence title, int color) {

	}

	/**
	 * Like the other empty onMelletra hooks, this ignores its call until a subclass overrides it.
	 */
	@Override
	public void onMelletraUserInteraction() {

	}

	protected void onMelletraUserLeaveHint() {

	}

	@Override
	public void onMelletraWindowFocusChanged(boolean hasFocus) {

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
	public boolean onPrepareOptionsMenu(Menu menu) {
		return SecureActivityManager.onPrepareOptionsMenu(this, menu);
	}

	@Override
	public boolean onPrepareOptionsMenuDirectMelletra(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return SecureActivityManager.onPreparePanel(this, featureId, view, menu);
	}

	@Override
	public boolean onPreparePanelDirectMelletra(int featureId, View view,
			Menu menu) {
		return super.onPreparePanel(featureId, view, menu);
	}

	/**
	 * The onProtected methods are public bridges. SecureActivityManager sits in another package
	 * and cannot call the protected onMelletra hooks directly.
	 */
	@Override
	public void onProtectedMelletraActivityResult(int requestCode,
			int resultCode, Intent data) {
		onMelletraActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onProtectedMelletraApplyThemeResource(Resources.Theme theme,
			int resid, boolean first) {
		onMelletraApplyThemeResource(theme, resid, first);
	}

	@Override
	public void onProtectedMelletraChildTitleChanged(Activity childActivity,
			CharSequence title) {
		onMelletraChildTitleChanged(childActivity, title);
	}

	@Override
	public void onProtectedMelletraCreate(Bundle savedInstanceState) {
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
	public void onUserInteraction() {
		super.onUserInteraction();
		SecureActivityManager.onUserInteraction(this);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		SecureActivityManager.onUserLeaveHint(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		SecureActivityManager.onWindowFocusChanged(this, hasFocus);
	}

	/**
	 * When this is called before the manager's onCreate returns, onCreate takes the blocked path.
	 */
	@Override
	public void setBlockedMelletra() {
		mIsBlocked = true;
	}

	@Override
	public void setContentViewDirectMelletra(android.view.View view) {
		super.setContentView(view);
	}

	/**
	 * Nothing in this class launches the intent except startActivityDirectMelletra, which the
	 * manager must call for the launch to happen.
	 */
	@Override
	public void startActivity(Intent intent) {
		SecureActivityManager.startActivity(this, intent);
	}

	@Override
	public void startActivityDirectMelletra(Intent intent) {
		super.startActivity(intent);
	}

	/**
	 * Same handoff as startActivity: the request code reaches the stock launch only through
	 * startActivityForResultDirectMelletra.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		SecureActivityManager.startActivityForResult(this, intent, requestCode);
	}

	@Override
	public void startActivityForResultDirectMelletra(Intent intent,
			int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Unlike startActivity, the stock launch runs after the manager returns, whatever the manager
	 * did with the intent.
	 */
	@Override
	public void startActivityFromChild(Activity child, Intent intent,
			int requestCode) {
		SecureActivityManager.startActivityFromChild(this, child, intent,
				requestCode);
		super.startActivityFromChild(child, intent, requestCode);
	}

}
