package com.melletra.android.policy;

/**
 * This class is designed to ease application exit in case of black list approaches
 */
public abstract class PolicyGateBlockedApplicationBase extends PolicyGateWithDefaultSplash {

    protected abstract void handleBlockedApplication(IPolicyContext policyContext);

    /**
     * Keeps the default blocking result but runs the blocked-application handler before reporting
     * the block.
     */
    @Override
    public boolean onAppEnter(IPolicyContext policyContext) {
        // Handle onAppEnter if blocking (e.g.: blacklist closes app)
        if (isBlocking(policyContext)) {
            handleBlockedApplication(policyContext);
            return true;
        }

        return false;
    }
}
