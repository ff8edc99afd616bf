/*
 * Collects policy settings, perp control and upgrade manager, then passes them to the
 * PolicyContext constructor that takes all of them. Setters return the builder, so calls can be
 * chained before build.
 */
package com.melletra.android.policy;

import android.content.Context;

import com.melletra.android.mag.PerpControl;

public class PolicyContextBuilder implements IPolicyContext.IBuilder {
    private PolicySettings mCurrentPolicy;
    private PerpControl mPerpControl;
    private PolicySettings mPreviousPolicy;
    private IUpgradeManager mUpgradeManager;

    public PolicyContext build(Context context) {
        // An unset upgrade manager falls back to the no-op one, but an unset perp control stays
        // null, unlike with PolicyContext(Context).
        PolicyContext mapContext = new PolicyContext(context, mPreviousPolicy, mCurrentPolicy,
                                                     mUpgradeManager, mPerpControl);

        return mapContext;
    }

    @Override
    public IPolicyContext.IBuilder setPerpControl(PerpControl perpControl) {
        mPerpControl = perpControl;
        return this;
    }

    @Override
    public IPolicyContext.IBuilder setPolicySettings(PolicySettings previousPolicy, PolicySettings currentPolicy) {
        mPreviousPolicy = previousPolicy;
        mCurrentPolicy = currentPolicy;
        return this;
    }

    @Override
    public IPolicyContext.IBuilder setUpgradeManager(IUpgradeManager upgradeManager) {
        mUpgradeManager = upgradeManager;
        return this;
    }
}
