package com.melletra.android.policy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.melletra.example.app.SecurityManager.SecureActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes host lifecycle events to the registered gates in the order they were added. For boolean
 * events, the first gate that returns true ends the dispatch. While an upgrade is ongoing, those
 * events skip the gates.
 */
public class PolicyGateKeeper {

    /**
     * Gates are asked in the order they were added. A gate added twice is asked twice.
     */
    private List<IPolicyGate> mGates = new ArrayList<IPolicyGate>();
    /**
     * Holds only one gate; a later call replaces the earlier one.
     */
    private IPolicyGate.StartActivityGate mStartActivityGate;

    /**
     * Rebuilt only when a different host context object is passed; the comparison is by reference,
     * not equals.
     */
    private IPolicyContext mCurPolCtx;

    private IPolicyContext.IBuilder mPolCtxBuilder;

    public PolicyGateKeeper(IPolicyContext.IBuilder builder)
    {
        mPolCtxBuilder = builder;
    }


    public void add(IPolicyGate gate) {
        mGates.add(gate);
    }

    public void addStartActivityGate(IPolicyGate.StartActivityGate gate) {
        mStartActivityGate = gate;
    }


    /**
     * Acts only when the manager reports an upgrade that is ongoing but not yet started. With no
     * gates, or none needing an upgrade, nothing is started.
     */
    private void attemptPolicyUpgrade(IPolicyContext context) {

        if(!hasUpgradeStarted(context)) {
            /**
             * record every gate that requires an upgrade in the upgrade manager
             * and start the upgrade only if at least one gate requires it
             */
            IUpgradeManager upMgr = context.getUpgradeManager();

            if(upMgr.isUpgradeOngoing()) {

                boolean isUpgradeRequired = false;

                // Every gate is checked, not just the first, so all pending upgrades are
                // registered before the first one runs.
                for (IPolicyGate gate : mGates) {

                    if (gate.isPolicyUpgradeRequired(context)) {
                        upMgr.registerPendingUpgrade(gate);
                        isUpgradeRequired = true;
                    }
                }

                if(isUpgradeRequired) {
                    upMgr.upgradeNextGate(context); // start upgrade
                }
            }
        }
    }


    /**
     * Returns true only when the host was the raw splash activity and has been restarted.
     */
    private boolean checkNoHistoryActivity(IPolicyContext polCtx) {
        /* if the host is the raw splash activity, restart it and report that it was handled */

        boolean rtnVal = false;
        Activity host = polCtx.getHostActivity();

        if(SecureActivityManager.isRawSplashActivity(host)) {
            SecureActivityManager.doRestartSplashActivity(host);
            rtnVal = true;
        }

        return rtnVal;
    }

    private IPolicyContext getCurrentPolicyContext(Context hostContext)
    {
        if(mCurPolCtx == null || hostContext != mCurPolCtx.getHostContext())
            mCurPolCtx = getPolCtxBuilder().build(hostContext);

        return mCurPolCtx;
    }

    private IPolicyContext.IBuilder getPolCtxBuilder() {
        return mPolCtxBuilder;
    }

    private boolean hasUpgradeStarted(IPolicyContext polCtx) {

        IUpgradeManager upMgr = polCtx.getUpgradeManager();
        return upMgr.hasUpgradeStarted();
    }

    private boolean isUpgradeOngoing(IPolicyContext polCtx) {

        IUpgradeManager upMgr = polCtx.getUpgradeManager();
        return upMgr.isUpgradeOngoing();
    }

    private void resetUpgradeStatus(IPolicyContext polCtx) {

        IUpgradeManager upMgr = polCtx.getUpgradeManager();
        upMgr.resetUpgradeStatus();
    }


    public void init(Context hostContext) {

        IPolicyContext polCtx = getCurrentPolicyContext(hostContext);

        for (IPolicyGate gate : mGates)
            gate.init(polCtx);

    }

    public void notifyAppSuspend(Context hostContext) {

        IPolicyContext polCtx = getCurrentPolicyContext(hostContext);

        for (IPolicyGate gate : mGates)
            gate.notifyAppSuspend(polCtx);

    }


    /**
     * Returns true when a gate consumed the result or an upgrade step succeeded. Returns false
     * when no gate handled it or a non-OK result ended the upgrade.
     */
    public boolean onAndroidActivityResult(Context hostContext, int requestCode, int resultCode) {

        boolean rfval = true;
        IPolicyContext polCtx = getCurrentPolicyContext(hostContext);

        if(!isUpgradeOngoing(polCtx)) {

            for (IPolicyGate gate : mGates) {

                if(gate.onPolicyUIReturn(polCtx, requestCode, resultCode))
                    return rfval;
            }

            /* no one from the list has processed the result, ignore the call */

            rfval = false;

        } else {

            /**
             * during an upgrade the result belongs to the current gate:
             * continue its upgrade on success,
             * otherwise reset the upgrade status
             */

            if(resultCode == Activity.RESULT_OK) {

                IUpgradeManager upMgr = polCtx.getUpgradeManager();
                upMgr.continueUpgradeForCurrentGate(polCtx);

                // Continuing may finish the last pending gate; only then is the host activity
                // ensured to be created.
                if(!isUpgradeOngoing(polCtx))  // if upgrade of this gate is completed
                    polCtx.ensureHostActivityCreated();


            } else {
                // Any result other than RESULT_OK resets the whole upgrade status, not just the
                // current gate.
                rfval = false;
                resetUpgradeStatus(polCtx);
            }
        }

        return rfval;
    }


    /**
     * During an upgrade this always returns true, whether or not the splash was restarted or an
     * upgrade started.
     */
    public boolean onAppEnter(Activity act) {

        boolean rfval = true;
        IPolicyContext polCtx = getCurrentPolicyContext(act);

        if(!isUpgradeOngoing(polCtx)) {

            for (IPolicyGate gate : mGates) {

                if(gate.onAppEnter(polCtx))
                    return rfval;
            }

            /* no one from the list has processed the event, ignore the call */

            rfval = false;

        } else {

            /* an upgrade is ongoing, so the gates are not asked;
             * unless the raw splash activity was restarted, attempt the policy upgrade
             */

            if(!checkNoHistoryActivity(polCtx)) {
                attemptPolicyUpgrade(polCtx);
            }
        }

        return rfval;
    }


    /**
     * Unlike onAppEnter, an ongoing upgrade makes this method return true without asking any gate
     * or attempting an upgrade.
     */
    public boolean onAppInit(Application hostApp) {

        boolean rfval = true;
        IPolicyContext polCtx = getCurrentPolicyContext(hostApp);

        if(!isUpgradeOngoing(polCtx)) {

            for (IPolicyGate gate : mGates) {

                if(gate.onAppInit(polCtx))
                    return rfval;
            }

            /* no one from the list has processed the event, ignore the call */

            rfval = false;
        }

        return rfval;
    }


    public boolean onAppInteraction(Context hostContext) {

        boolean rfval = true;
        IPolicyContext polCtx = getCurrentPolicyContext(hostContext);

        if(!isUpgradeOngoing(polCtx)) {

            for (IPolicyGate gate : mGates) {

                if(gate.onAppInteraction(polCtx))
                    return rfval;
            }

            /* no one from the list has processed the event, ignore the call */

            rfval = false;
        }

        return rfval;
    }


    public boolean onAppRestore(Context hostContext) {

        boolean rfval = true;
        IPolicyContext polCtx = getCurrentPolicyContext(hostContext);

        if(!isUpgradeOngoing(polCtx)) {

            for (IPolicyGate gate : mGates) {

                if(gate.onAppRestore(polCtx))
                    return rfval;
            }

            /* no one from the list has processed the event, ignore the call */

            rfval = false;
        }

        return rfval;
    }


    public boolean onAppSuspend(Context hostContext) {

        boolean rfval = true;
        IPolicyContext polCtx = getCurrentPolicyContext(hostContext);

        if(!isUpgradeOngoing(polCtx)) {

            for (IPolicyGate gate : mGates) {

                if(gate.onAppSuspend(polCtx))
                    return rfval;
            }

            /* no one from the list has processed the event, ignore the call */

            rfval = false;
        }

        return rfval;
    }


    public boolean onDefaultEvent(Context hostContext) {

        boolean rfval = true;
        IPolicyContext polCtx = getCurrentPolicyContext(hostContext);

        if(!isUpgradeOngoing(polCtx)) {

            for (IPolicyGate gate : mGates) {

                if(gate.onDefaultEvent(polCtx))
                    return rfval;
            }

            /* no one from the list has processed the event, ignore the call */

            rfval = false;
        }

        return rfval;
    }


    public void onMainProcessPostInitialization(Context hostContext) {

        IPolicyContext polCtx = getCurrentPolicyContext(hostContext);

        for (IPolicyGate gate : mGates)
            gate.onMainProcessPostInitialization(polCtx);
    }


    public void onPerProcessPostInitialization(Context hostContext) {

        IPolicyContext polCtx = getCurrentPolicyContext(hostContext);

        for (IPolicyGate gate : mGates)
            gate.onPerProcessPostInitialization(polCtx);

    }


    public void onSecondaryProcessPostInitialization(Context hostContext) {

        IPolicyContext polCtx = getCurrentPolicyContext(hostContext);

        for (IPolicyGate gate : mGates)
            gate.onSecondaryProcessPostInitialization(polCtx);
    }


    /**
     * Needs addStartActivityGate to have been called first. This gate bypasses both the upgrade
     * check and the gate list.
     */
    public boolean onStartActivity(Context hostContext, Intent target) {

        IPolicyContext polCtx = getCurrentPolicyContext(hostContext);
        return mStartActivityGate.onStartActivity(polCtx, target) ;
    }


    public boolean onStartActivityForResult(Activity act, Intent target, int requestCode) {

        IPolicyContext polCtx = getCurrentPolicyContext(act);
        return mStartActivityGate.onStartActivityForResult(polCtx, target, requestCode) ;
    }
}
