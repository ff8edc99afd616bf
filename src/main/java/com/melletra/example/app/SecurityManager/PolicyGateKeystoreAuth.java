/*
 * Gate that drives a keystore password upgrade when the policy changes. doAttemptUpgrade or
 * startPolicyUpgrade first opens the authentication screen for the previous policy with the
 * get.key flag. Once the keystore manager holds a pass-upgrade blob, handleNextUpgradeState opens
 * the current policy's screen with the switch.pass flag. When the keystore reports the upgrade
 * done, it clears the keystore upgrade state and tells the upgrade manager to end the upgrade. The
 * static entry points all go through one lazily created instance.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melletra.android.policy.IPolicyContext;
import com.melletra.android.policy.PolicyGateBase;
import com.melletra.android.policy.PolicySettings;

import java.util.Iterator;

public class PolicyGateKeystoreAuth extends PolicyGateBase {

    private static PolicyGateKeystoreAuth sInstance = null;
    private static final boolean ENABLE_DEBUG = false;

    private void debugLog(final String msg) {
    }

    static boolean attemptUpgrade(IPolicyContext pc) {
        return getInstance().doAttemptUpgrade(pc);
    }

    static boolean attemptUpgradeVpnPending(IPolicyContext pc) {
        return getInstance().doAttemptUpgradeVpnPending(pc);
    }

    /**
     * Creates the instance on the first call, and later calls return that same object.
     */
    public static PolicyGateKeystoreAuth getInstance() {
        if (null == sInstance) {
            sInstance = new PolicyGateKeystoreAuth();
        }

        return sInstance;
    }

    /**
     * The stage in which handleNextUpgradeState moves on to authenticating against the current
     * policy.
     */
    private boolean hasKeyAndWaitingForNewPolicy(IPolicyContext pc) {
        return  pc.getKeystoreManager().hasPassUpgradeBlob();
    }


    private boolean isKeystorePassUpgradeDone(IPolicyContext pc) {
        return pc.getKeystoreManager().isKeystorePassUpgradeDone();
    }

    private void endPolicyUpgrade(IPolicyContext pc) {
        pc.getKeystoreManager().clearKeystorePassUpgrade();
        pc.getUpgradeManager().endPolicyUpgrade(pc, this);
    }

    /**
     * Returns the first list entry equal to pass, vpn or dar-headless, in list order, so [x, vpn,
     * pass] yields vpn. An empty string means nothing matched, and startAuthenticationUI then
     * launches no activity.
     */
    private String getAuthMode(PolicySettings policySettings) {
        Iterator<String> policies = policySettings.getPoliciesList().iterator();

        while (policies.hasNext()) {
            String policy = policies.next();
            if (policy.equals("pass") || policy.equals("vpn") || policy.equals("dar-headless")) {
                return policy;
            }
        }

        return "";
    }

    /**
     * The in-PIN-screen state is set before an intent is chosen, even when no mode matches. Each
     * mode maps to its own activity, the params go on as extras, and the result returns under
     * request code 0x200.
     */
    private void startAuthenticationUI(IPolicyContext pc, String authMode, Bundle params) {
        debugLog("Starting Authentication UI");
        Activity hostActivity = pc.getHostActivity();
        MelletraSupportInitializer.setStateInPinScreen(true);

        Intent intent = null;

        if (authMode.equals("pass")) {
            intent = new Intent(hostActivity, SecurityManager.class);
        }
        else if (authMode.equals("vpn")) {
            intent = new Intent(hostActivity, UIVpnActivity.class);
            Intent hostIntent = hostActivity.getIntent();
            // Melletra intents are copied only when the host was started from recovery.
            if (SecureActivityManager.startedFromRecovery(hostIntent)) {
                SecureActivityManager.transferMelletraIntents(intent, hostIntent);
            }
        }
        else if (authMode.equals("dar-headless")) {
            intent = new Intent(hostActivity, SecurityManagerHeadless.class);
        }

        if (null != intent) {
            intent.putExtras(params);
            pc.startActivityForResult(intent, 0x200);
        }
    }

    private void startCurrentPolicyAuthUI(IPolicyContext pc) {
        PolicySettings currentPolicySettings = pc.getCurrentPolicySettings();
        Bundle params = new Bundle();
        params.putBoolean("com.melletra.pass.upgrade.switch.pass", true);

        debugLog("startPreviousPolicyAuth - auth = " + getAuthMode(currentPolicySettings));
        startAuthenticationUI(pc, getAuthMode(currentPolicySettings), params);
    }

    private void startPreviousPolicyAuthUI(IPolicyContext pc) {
        PolicySettings previousPolicySettings = pc.getPreviousPolicySettings();
        Bundle params = new Bundle();
        params.putBoolean("com.melletra.pass.upgrade.get.key", true);

        debugLog("startPreviousPolicyAuth - auth = " + getAuthMode(previousPolicySettings));
        startAuthenticationUI(pc, getAuthMode(previousPolicySettings), params);
    }

    /**
     * Returns true only when previous policy settings exist and the previous policy's
     * authentication screen was launched. Without them, nothing starts and the result is false.
     */
    boolean doAttemptUpgrade(IPolicyContext pc) {
        PolicySettings previousPolicySettings = pc.getPreviousPolicySettings();
        boolean upgrading = false;

        if (previousPolicySettings != null) {
            startPreviousPolicyAuthUI(pc);
            upgrading = true;
        }

        return upgrading;
    }

    boolean doAttemptUpgradeVpnPending(IPolicyContext pc) {
        return  false;
    }


    @Override
    public boolean isPolicyUpgradeRequired(IPolicyContext pc) {
        return true;
    }

    @Override
    public void startPolicyUpgrade(IPolicyContext pc) {
        // Skips the launch while the global map state says a PIN screen is already showing.
        if(!pc.getGlobalMapState().getInPinScreen()) {
            startPreviousPolicyAuthUI(pc);
        }
    }

    @Override
    public void handleNextUpgradeState(IPolicyContext pc) {
        // The blob check comes first, so while the blob is present the current policy's screen is
        // launched even if the upgrade also reports done.
        if (hasKeyAndWaitingForNewPolicy(pc)) {
            startCurrentPolicyAuthUI(pc);
        } else if (isKeystorePassUpgradeDone(pc)) {
            endPolicyUpgrade(pc);
        }
    }

    /**
     * Blocks while the pass-upgrade blob is held, or while the keystore reports the upgrade done.
     */
    @Override
    public boolean isBlocking(IPolicyContext pc) {
        return hasKeyAndWaitingForNewPolicy(pc) ||
                isKeystorePassUpgradeDone(pc);
    }

}
