/*
 * Base gate in which every lifecycle callback and upgrade hook does nothing, and no upgrade is
 * ever reported as required. Each app event and the policy UI return are forwarded to
 * onDefaultEvent, which asks the abstract isBlocking. A subclass only has to implement isBlocking,
 * and overriding onDefaultEvent changes the answer for all of these events together.
 */
package com.melletra.android.policy;

public abstract class PolicyGateBase implements IPolicyGate {
    private IPolicyContext mPolCtx = null;

    @Override
    public void init(IPolicyContext policyContext) {
        /* NOOP */
    }

    @Override
    public abstract boolean isBlocking(IPolicyContext policyContext);

    @Override
    public boolean isPolicyUpgradeRequired(IPolicyContext policyContext) {
        // Without an override, this gate never asks for a policy upgrade.
        return false;
    }

    @Override
    public void onPerProcessPostInitialization(IPolicyContext policyContext) {
        /* NOOP */
    }

    @Override
    public void onMainProcessPostInitialization(IPolicyContext policyContext) {
        /* NOOP */
    }

    @Override
    public void onSecondaryProcessPostInitialization(IPolicyContext policyContext) {
        /* NOOP */
    }

    @Override
    public boolean onAppInit(IPolicyContext policyContext) {
        return onDefaultEvent(policyContext);
    }

    @Override
    public boolean onAppSuspend(IPolicyContext policyContext) {
        return onDefaultEvent(policyContext);
    }

    @Override
    public void notifyAppSuspend(IPolicyContext policyContext) {
        /* NOOP */
    }

    @Override
    public boolean onAppInteraction(IPolicyContext policyContext) {
        return onDefaultEvent(policyContext);
    }

    @Override
    public boolean onAppRestore(IPolicyContext policyContext) {
        return onDefaultEvent(policyContext);
    }
    @Override
    public boolean onAppEnter(IPolicyContext policyContext) {
        return onDefaultEvent(policyContext);
    }

    @Override
    public void startPolicyUpgrade(IPolicyContext policyContext) {
        /* NOOP */
    }

    @Override
    public void handleNextUpgradeState(IPolicyContext policyContext) {
        /* NOOP */
    }

    @Override
    public boolean onDefaultEvent(IPolicyContext policyContext) {
        // Returning true here means the gate blocks the event being handled.
        return isBlocking(policyContext);
    }

    @Override
    public boolean onPolicyUIReturn(IPolicyContext policyContext, int requestCode, int resultCode) {
        return onDefaultEvent(policyContext);
    }
}
