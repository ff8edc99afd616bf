/*
 * Callbacks through which a policy gate takes part in startup, app lifecycle events, activity
 * starts and policy upgrades. Boolean event methods report whether the gate blocks, as
 * PolicyGateBase derives each of them from isBlocking. DynamicPolicyManager drives an upgrade by
 * calling startPolicyUpgrade, then handleNextUpgradeState, on the gate that was registered.
 */
package com.melletra.android.policy;

import android.content.Intent;

public interface IPolicyGate {

    public static interface StartActivityGate {
        public boolean onStartActivity(IPolicyContext policyContext, Intent intent);
        public boolean onStartActivityForResult(IPolicyContext policyContext, Intent intent, int requestCode);
    }

    void init(IPolicyContext policyContext);

    boolean isBlocking(IPolicyContext policyContext);
    boolean isPolicyUpgradeRequired(IPolicyContext policyContext);
    /* Per process oriented methods */
    void onPerProcessPostInitialization(IPolicyContext policyContext);
    void onMainProcessPostInitialization(IPolicyContext policyContext);
    void onSecondaryProcessPostInitialization(IPolicyContext policyContext);

    /* Activity specific calls */
    boolean onAppInit(IPolicyContext policyContext);
    boolean onAppSuspend(IPolicyContext policyContext);
    void notifyAppSuspend(IPolicyContext policyContext);
    boolean onAppInteraction(IPolicyContext policyContext);
    boolean onAppRestore(IPolicyContext policyContext);
    boolean onAppEnter(IPolicyContext policyContext);


    void handleNextUpgradeState(IPolicyContext policyContext);

    /**
     * Fallback that PolicyGateBase routes the app events and the UI return through.
     */
    boolean onDefaultEvent(IPolicyContext policyContext);

    boolean onPolicyUIReturn(IPolicyContext policyContext, int requestCode, int resultCode);

    void startPolicyUpgrade(IPolicyContext policyContext);
}
