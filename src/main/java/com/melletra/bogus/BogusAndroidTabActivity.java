package com.melletra.bogus;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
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
 * Tab activity whose framework callbacks are routed through SecureActivityManager. The onMelletra*
 * and *DirectMelletra methods give the manager a way back to TabActivity behaviour without
 * re-entering these overrides.
 */
public class BogusAndroidTabActivity extends TabActivity implements
                                       SecureActivityManager.SecureActivityStartup,
                                       SecureActivityManager.SecureContext
{
    static private final String  TAG = "XXXXXXXXBogusAndroid";
    // enables debug logging
    static private final boolean ENABLE_DEBUG = false;

    /**
     * Changed only by setBlockedMelletra and clearBlockedMelletra. onCreate reads it right after
     * SecureActivityManager.onCreate returns.
     */
    private boolean mIsBlocked            = false;
    /**
     * Nothing in this class clears it once set, so ensureCreatedMelletra keeps asking for a restart
     * for the life of this instance.
     */
    private boolean mIsBlockedFromCreate  = false;

    private void debugLog(String s)
    {
        // ENABLE_DEBUG is a constant false, so nothing is logged until that constant is changed.
        if (ENABLE_DEBUG)
           Log.d(TAG, s);
    }


    private void setBlockedFromCreate()
    {
        // this is a flag that says that we have created the activity
        // as blocked
        mIsBlockedFromCreate = true;
    }



    // this should block everything except the call to create
     // allow the call to create
     // then after create, it will restart and compute if it needs to draw a blocked
     // skin
     @Override
     public boolean isBlockedMelletra()
     {
        return mIsBlocked;
     }

    // just set the blocked flag
     @Override
     public  void setBlockedMelletra()
     {
        mIsBlocked = true;
     }
     // called when we want to force the app to be opened by clearing the blocked state
     @Override
     public void clearBlockedMelletra()
     {
        mIsBlocked = false;
     }

    // set in onCreate if the activity was created while blocked
     @Override
     public boolean isHostActivityBlockedFromCreateMelletra()
     {
         return mIsBlockedFromCreate;
     }


    // support the melletra down called, aka super, calls when inside
    // onCreate
    protected void onMelletraCreate(Bundle savedInstanceState)
    {
        // Goes straight to TabActivity.onCreate, so this class's onCreate and the manager are not
        // entered a second time.
        super.onCreate(savedInstanceState);
    }

    // these are the end points
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // When not blocked, this method calls no super.onCreate itself. onMelletraCreate, reached
        // through onProtectedMelletraCreate, is the other path to it.
        SecureActivityManager.onCreate(this, savedInstanceState);

        // at this point Melletra code has tested for the blocked state
        // if we are blocked, then call super on ourselves to set
        // up the host activity and remember that it was created blocked

        if (isBlockedMelletra())
        {
            // Android requires super.onCreate in every onCreate, or it throws
            // SuperNotCalledException, so the blocked path must still make the call.
            super.onCreate(savedInstanceState);
            // Set only after the base activity exists, so ensureCreatedMelletra can later tell this
            // instance was created blocked and ask for a restart.
            setBlockedFromCreate();

            return;
        }
    }

    protected void onMelletraPause()
    {
    }

    // called by melletra to setup the host activity

    @Override
    public void onProtectedMelletraCreate(Bundle savedInstanceState)
    {
        // Each onProtectedMelletra* method forwards to the matching onMelletra* hook, which subclasses
        // override.
        onMelletraCreate(savedInstanceState);
    }

    @Override
    public void onProtectedMelletraStart()
    {
        onMelletraStart();
    }



    @Override
    public Activity getHostActivityMelletra()
    {
       return this;
    }

    @Override
    public void onProtectedMelletraResume()
    {
        onMelletraResume();

    }

    @Override
    public void onProtectedMelletraPause()
    {
        onMelletraPause();
    }

    @Override
    public void onProtectedMelletraStop()
    {
        onMelletraStop();
    }

    @Override
    public void onProtectedMelletraDestroy()
    {
        onMelletraDestroy();
    }

    @Override
    public void onProtectedMelletraUserLeaveHint()
    {
        onMelletraUserLeaveHint();
    }

    @Override
    public void onProtectedMelletraSaveInstanceState(Bundle outState)
    {
        onMelletraSaveInstanceState(outState);
    }

    @Override
    public void onProtectedMelletraRestoreInstanceState(Bundle savedInstanceState)
    {
        onMelletraRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onProtectedMelletraRestart()
    {
        onMelletraRestart();
    }

    @Override
    public void onProtectedMelletraPostResume()
    {
        onMelletraPostResume();
    }

    @Override
    public void onProtectedMelletraPostCreate(Bundle savedInstanceState)
    {
        onMelletraPostCreate(savedInstanceState);
    }

    @Override
    public void onProtectedMelletraTitleChanged(CharSequence title, int color)
    {
        onMelletraTitleChanged(title, color);
    }

    @Override
    public void onProtectedMelletraNewIntent(Intent intent)
    {
        onMelletraNewIntent(intent);
    }

    @Override
    public void onProtectedMelletraChildTitleChanged(Activity act, CharSequence title)
    {
        onMelletraChildTitleChanged(act, title);
    }

    @Override
    public void onProtectedMelletraActivityResult(int requestCode, int resultCode, Intent data)
    {
        onMelletraActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProtectedMelletraApplyThemeResource(Resources.Theme theme, int resid, boolean first)
    {
        onMelletraApplyThemeResource(theme, resid, first);
    }

    @Override
    public Dialog onProtectedMelletraCreateDialog(int id)
    {
        // May be null, because the default onMelletraCreateDialog returns null.
        return onMelletraCreateDialog(id);
    }

    protected void onMelletraStart()
    {
    }

    protected void onMelletraResume()
    {
    }
    /**
     * Default hooks do nothing. Subclasses override them to receive the calls forwarded through
     * the onProtectedMelletra* methods.
     */
    protected void onMelletraStop(){}
    protected void onMelletraDestroy(){}
    protected void onMelletraUserLeaveHint(){}
    protected void onMelletraSaveInstanceState(Bundle outState){}
    protected void onMelletraRestoreInstanceState(Bundle savedInstanceState){}
    protected void onMelletraRestart(){}
    protected void onMelletraPostResume(){}
    protected void onMelletraPostCreate(Bundle savedInstanceState){}
    protected void onMelletraTitleChanged(CharSequence title, int color){}
    protected void onMelletraNewIntent(Intent intent){}
    protected void onMelletraChildTitleChanged(Activity act, CharSequence title){}
    protected void onMelletraActivityResult(int requestCode, int resultCode, Intent data){}
    protected void onMelletraApplyThemeResource(Resources.Theme theme, int resid, boolean first){}
    protected Dialog onMelletraCreateDialog(int id)
    {
        // Null means no dialog is created for this id.
        return null;
    }

    @Override
    protected void onStart()
    {
        // The platform half of each callback runs before the manager is told, so the manager sees
        // state after the base class has handled it.
        super.onStart();

        SecureActivityManager.onStart(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SecureActivityManager.onResume(this, true);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        SecureActivityManager.onPause(this, true);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        SecureActivityManager.onStop(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        SecureActivityManager.onDestroy(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        SecureActivityManager.onUserLeaveHint(this);
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        SecureActivityManager.onUserInteraction(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        SecureActivityManager.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        SecureActivityManager.onSaveInstanceState(this, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        SecureActivityManager.onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        SecureActivityManager.onRestart(this);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        SecureActivityManager.onPostResume(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        SecureActivityManager.onPostCreate(this, savedInstanceState);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        SecureActivityManager.onTitleChanged(this, title, color);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        SecureActivityManager.onNewIntent(this, intent);
    }

    @Override
    protected void onChildTitleChanged(Activity childActivity, CharSequence title)
    {
        super.onChildTitleChanged(childActivity, title);
        SecureActivityManager.onChildTitleChanged(this, childActivity, title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results go only to the manager here. onProtectedMelletraActivityResult is how they reach
        // the onMelletraActivityResult hook.
        SecureActivityManager.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
    {
        super.onApplyThemeResource(theme, resid, first);
        SecureActivityManager.onApplyThemeResource(this, theme, resid, first);
    }

    @Override
    public void finish()
    {
        // Calls only the manager. super.finish runs only through melletraFinish or
        // finishDirectMelletra.
        SecureActivityManager.finish(this);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        return SecureActivityManager.onCreateDialog(this, id);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Input goes to the manager first. melletraDispatchKeyEvent and dispatchKeyEventDirectMelletra
        // reach the default dispatch without looping back into this override.
        return SecureActivityManager.dispatchKeyEvent(this, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        return SecureActivityManager.dispatchTouchEvent(this, ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev)
    {
        return SecureActivityManager.dispatchTrackballEvent(this, ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return SecureActivityManager.onCreateOptionsMenu(this, menu);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean res = SecureActivityManager.onKeyDown(this, keyCode, event);

        return res;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return SecureActivityManager.onKeyUp(this, keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        SecureActivityManager.onConfigurationChanged(this, newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return SecureActivityManager.onPrepareOptionsMenu(this, menu);
    }

    @Override
    public View onCreatePanelView(int featureId)
    {
        return SecureActivityManager.onCreatePanelView(this, featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu)
    {
        return SecureActivityManager.onCreatePanelMenu(this, featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu)
    {
        return SecureActivityManager.onPreparePanel(this, featureId, v, menu);
    }

    @Override
    public void melletraFinish()
    {
        super.finish();

    }

    @Override
    public void finishDirectMelletra()
    {
        super.finish();
    }

    @Override
    public void  startActivity(Intent intent)
    {
        // Starts go through the manager. startActivityDirectMelletra is the route to the platform
        // call that does not recurse here.
        SecureActivityManager.startActivity(this, intent);
    }

    @Override
    public void  startActivityDirectMelletra(Intent intent)
    {
        super.startActivity(intent);
    }

    /**
      * override TabActivity calls
     */

    @Override
    public void startActivityFromChild(Activity child, Intent intent,
    		                          int requestCode)
    {
        // Unlike startActivity, both the manager and TabActivity handle this call, with the
        // manager first.
        SecureActivityManager.startActivityFromChild(this, child, intent, requestCode);
        super.startActivityFromChild(child, intent, requestCode);
    }


    @Override
    public void startActivityForResultDirectMelletra(Intent intent,
    		                          int requestCode)
    {
        super.startActivityForResult(intent, requestCode);
    }


    @Override
    public void startActivityForResult(Intent intent,
    		                          int requestCode)
    {
    	// Only the manager sees this call. startActivityForResultDirectMelletra is the route to the
    	// platform method.
    	SecureActivityManager.startActivityForResult(this, intent, requestCode);
    }

    public String melletraGetPackageName()
    {
        // Reads from the base class, bypassing any subclass override of getPackageName.
        return super.getPackageName();
    }

    @Override
    public File getFileStreamPathDirectMelletra(String name)
    {
        return super.getFileStreamPath(name);
    }


    @Override
    public File getExternalFilesDirDirectMelletra(String type)
    {
        return super.getExternalFilesDir(type);
    }

    @Override
    public boolean onCreatePanelMenuDirectMelletra(int featureId, Menu menu)
    {
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelViewDirectMelletra(int featureId)
    {
        return super.onCreatePanelView(featureId);
    }

    @Override
    public boolean onKeyDownDirectMelletra(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUpDirectMelletra(int keyCode, KeyEvent event)
    {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onPreparePanelDirectMelletra(int featureId, View view, Menu menu)
    {
        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onCreateOptionsMenuDirectMelletra(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenuDirectMelletra(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
     }

    @Override
    public boolean dispatchKeyEventDirectMelletra(KeyEvent event)
    {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEventDirectMelletra(MotionEvent ev)
    {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEventDirectMelletra(MotionEvent ev)
    {
        return super.dispatchTrackballEvent(ev);
    }

    @Override
    public void setContentViewDirectMelletra(View view)
    {
        super.setContentView(view);
    }

   /**
     * reserved name for override that gets called by melletra
      */

    @Override
    public void onMelletraConfigurationChanged(Configuration newConfig)
    {

    }

    @Override
    public boolean onMelletraCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMelletraPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMelletraCreatePanelMenu(int featureId, Menu menu)
    {
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onMelletraKeyDown(int keyCode, KeyEvent event)
    {
        debugLog("calling from melletraDispatch super.onKeyDown");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMelletraPreparePanel(int featureId, View view, Menu menu)
    {
        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    public View onMelletraCreatePanelView(int featureId)
    {
        return super.onCreatePanelView(featureId);
    }

    @Override
    public void onMelletraWindowFocusChanged(boolean hasFocus)
    {

    }

    @Override
    public void onMelletraUserInteraction()
    {

    }

    @Override
    public boolean onMelletraKeyUp(int keyCode, KeyEvent event)
    {
        debugLog("calling from melletraDispatch super.onKeyUp");
        return super.onKeyUp(keyCode, event);
    }

    /**
     * These melletra* methods and the matching *DirectMelletra methods end in the same super call, so
     * either serves the manager.
     */
    @Override
    public boolean melletraDispatchKeyEvent(KeyEvent event)
    {
        debugLog("calling from melletraDispatch super.dispatchKeyEvent");
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean melletraDispatchTouchEvent(MotionEvent ev)
    {
        debugLog("calling from melletraDispatch super.dispatchTouchEvent");
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean melletraDispatchTrackballEvent(MotionEvent ev)
    {
        debugLog("calling from melletraDispatch super.dispatchTrackballEvent");
        return super.dispatchTrackballEvent(ev);
    }

    @Override
    public boolean ensureCreatedMelletra()
    {
         boolean result = false;

         if (isHostActivityBlockedFromCreateMelletra())
         {
            // Only instances created blocked are restarted. A normally created one returns false
            // and the caller carries on.
            SecureActivityManager.doActivityRestart(this);
            // true tells the caller that the activity is being restarted
            result = true;
         }
         else
         {
           // not in the act of redrawing the activity
           result = false;
         }

         return result;
    }

}
