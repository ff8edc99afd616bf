/*
 * Upgrade lifecycle contract implemented by DynamicPolicyManager; PolicyContext falls back to a
 * no-op version whose queries both return false.
 */
package com.melletra.android.policy;

public interface IUpgradeManager {

    void continueUpgradeForCurrentGate(IPolicyContext policyContext);

    void endPolicyUpgrade(IPolicyContext policyContext, IPolicyGate currentPolicyGate);

    boolean hasUpgradeStarted();

    boolean isUpgradeOngoing();

    void registerPendingUpgrade(IPolicyGate pendingPolicyGate);

    void resetUpgradeStatus();

    void upgradeNextGate(IPolicyContext policyContext);
}
