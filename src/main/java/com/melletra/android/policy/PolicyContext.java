/*
 * Implements IPolicyContext on top of one host Context, and casts that Context to an Activity,
 * SecureContext or SecureActivityStartup as each method needs. Policy settings, perp control and
 * the upgrade manager come from the constructor, usually through PolicyContextBuilder. Global map
 * state, keystore manager and the initialization check are looked up on each call instead.
 * Activity starts go through the secure host's direct methods when the host is a secure context.
 */
package com.melletra.android.policy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.melletra.android.mag.PerpControl;
import com.melletra.example.app.SecurityManager.IGlobalMapState;
import com.melletra.example.app.SecurityManager.MelletraSupportInitializer;
import com.melletra.example.app.SecurityManager.SecureActivityManager;
import com.melletra.security.app.IKeystoreManager;

import java.io.File;

public class PolicyContext implements IPolicyContext {

    private Context mHostContext;

    private PerpControl mPerpControl;
    private PolicySettings mPreviousPolicySettings;
    private PolicySettings mCurrentPolicySettings;
    /**
     * The constructors replace this only with a non-null manager, so getUpgradeManager never
     * returns null.
     */
    private IUpgradeManager mUpgradeManager = new EmptyUpgradeManager();

    /**
     * This is the only constructor that fills perp control, from PerpControl.getInstance(), and it
     * leaves both policy settings null.
     */
    public PolicyContext(Context context) {
        mHostContext = context;

        mPerpControl = PerpControl.getInstance();
    }

    /**
     * Perp control stays null with this constructor.
     */
    public PolicyContext(Context context, PolicySettings previoustPolicies, PolicySettings currentPolicies) {
        mHostContext = context;

        mPreviousPolicySettings = previoustPolicies;
        mCurrentPolicySettings = currentPolicies;
    }

    public PolicyContext(Context context, PolicySettings previoustPolicies, PolicySettings currentPolicies,
                         IUpgradeManager upgradeManager, PerpControl perpControl) {
        mHostContext = context;

        mPreviousPolicySettings = previoustPolicies;
        mCurrentPolicySettings = currentPolicies;
        mUpgradeManager = upgradeManager == null ? mUpgradeManager : upgradeManager;
        mPerpControl = perpControl;
    }

    public void ensureHostActivityCreated() {
        // The host is created first and its blocked state cleared only afterwards; both calls need
        // a SecureActivityStartup host.
        getSecureActivity().ensureCreatedMelletra();
        getSecureActivity().clearBlockedMelletra();
    }

    @Override
    public PolicySettings getCurrentPolicySettings() {
        return mCurrentPolicySettings;
    }

    /*
     * Resolves the directory directly through the secure context
     */
    @Override
    public File getExternalFilesDir(String path) {
        // Throws ClassCastException when the host is not a SecureContext.
        return getSecureContext().getExternalFilesDirDirectMelletra(path);
    }

    @Override
    public IGlobalMapState getGlobalMapState() {
        return MelletraSupportInitializer.getGlobalMapState();
    }

    @Override
    public Activity getHostActivity() {
        // Throws ClassCastException for a non-Activity host, such as an application context.
        return (Activity)mHostContext;
    }

    @Override
    public Application getHostApplication() {
        return (Application)mHostContext.getApplicationContext();
    }

    @Override
    public Context getHostContext() {
        return mHostContext;
    }

    @Override
    public IKeystoreManager getKeystoreManager() {
        // Looked up on every call rather than cached.
        return SecureActivityManager.getKeystoreManager(getHostContext());
    }

    @Override
    public PerpControl getPerpControl() {
        return mPerpControl;
    }

    @Override
    public PolicySettings getPreviousPolicySettings() {
        return mPreviousPolicySettings;
    }

    @Override
    public SecureActivityManager.SecureActivityStartup getSecureActivity() {
        return (SecureActivityManager.SecureActivityStartup)mHostContext;
    }

    @Override
    public SecureActivityManager.SecureContext getSecureContext() {
        return (SecureActivityManager.SecureContext)mHostContext;
    }

    @Override
    public IUpgradeManager getUpgradeManager() {
        return mUpgradeManager;
    }

    @Override
    public boolean isMapContext() {
        // This check is the basis for the routing done in startActivity.
        return (getHostContext() instanceof SecureActivityManager.SecureContext);
    }

    @Override
    public boolean needMelletraInitialization() {
        return MelletraSupportInitializer.needMelletraInitialization();
    }

    public void startActivity(Intent intent) {
        Context mapContext = getHostContext();

        if (isMapContext()) {
            getSecureContext().startActivityDirectMelletra(intent);
        } else {
            mapContext.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Unlike startActivity this has no isMapContext check, so the host must be a
        // SecureActivityStartup.
        getSecureActivity().startActivityForResultDirectMelletra(intent, requestCode);
    }

    /**
     * Both queries return false and every command does nothing, so code that consults it never
     * sees an upgrade in progress.
     */
    private static class EmptyUpgradeManager implements IUpgradeManager {

        @Override
        public void continueUpgradeForCurrentGate(IPolicyContext policyContext) {

        }

        @Override
        public void endPolicyUpgrade(IPolicyContext policyContext, IPolicyGate currentPolicyGate) {

        }

        @Override
        public boolean hasUpgradeStarted() {
            return false;
        }

        @Override
        public boolean isUpgradeOngoing() {
            return false;
        }

        @Override
        public void registerPendingUpgrade(IPolicyGate pendingPolicyGate) {

        }

        @Override
        public void resetUpgradeStatus() {

        }

        @Override
        public void upgradeNextGate(IPolicyContext policyContext) {

        }
    };
}
