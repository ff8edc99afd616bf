/*
 * Launches a policy screen as an activity for result and recognises its return. startPolicyUI
 * resolves the screen class by name, records a fixed request code in this instance, sets an
 * in-UI-screen flag in the context's global map state, and starts the activity through the secure
 * activity. onPolicyUIReturn claims only a result carrying that recorded code: it clears both the
 * code and the flag, and when the gate is not blocking, it makes sure the secure activity is
 * created. Any other result is passed to onDefaultEvent.
 */
package com.melletra.android.policy;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

public abstract class PolicyGateWithDefaultSplash extends PolicyGateBase {


    private static final int MELLETRA_POLICY_ACTIVITY_REQ_CODE = 640;
    private static final boolean ENABLE_DEBUG = false;


    /**
     * Zero means no launch is pending, and isPendingResult never matches it, so a result with
     * request code 0 is never claimed here.
     */
    private int mPendingRequestCode = 0;

    private void clearPendingResult(IPolicyContext polCtx) {

        mPendingRequestCode = 0;
        setInUIScreenState(polCtx, false);
    }


    private void debugLog(String msg) {
    }


    private int getRequestCode() {
        return mPendingRequestCode;
    }


    private boolean isInUIScreenState(IPolicyContext polCtx) {

        // The flag is kept in the context's global map state rather than in this instance, so it
        // is set and read under the shared key.
        return polCtx.getGlobalMapState().getCustom("policy.in.ui.screen");

    }


    private boolean isPendingResult(int requestCode) {

        return mPendingRequestCode != 0 &&
                mPendingRequestCode == requestCode;
    }


    private void setInUIScreenState(IPolicyContext polCtx, boolean status) {

        polCtx.getGlobalMapState().setCustom("policy.in.ui.screen", status);

    }


    private void setPendingResult(IPolicyContext polCtx) {

        mPendingRequestCode = MELLETRA_POLICY_ACTIVITY_REQ_CODE;
        setInUIScreenState(polCtx, true);
    }

    /**
     * Example: after startPolicyUI, a result with code 640 matches, so the state is cleared and
     * true is returned; a result with code 5 goes to onDefaultEvent instead.
     */
    @Override public boolean onPolicyUIReturn(IPolicyContext polCtx, int requestCode, int resultCode) {

        boolean rfval;

        if(isPendingResult(requestCode)) {

            clearPendingResult(polCtx);

            if(!isBlocking(polCtx))
            {
                // If ensureCreatedMelletra reports false, the blocked state is cleared instead.
                if(!polCtx.getSecureActivity().ensureCreatedMelletra())
                    polCtx.getSecureActivity().clearBlockedMelletra();
            }

            rfval = true;

        } else {

            rfval = onDefaultEvent(polCtx);
        }

        return rfval;
    }


    protected void startPolicyUI(IPolicyContext polCtx, String uiClassName) {
        startPolicyUI(polCtx, uiClassName, null);
    }


    protected void startPolicyUI(IPolicyContext polCtx, String uiClassName, Bundle param) {

        String strLog = "startPolicyUI - isInUIScreenState="+isInUIScreenState(polCtx);
        debugLog(strLog);



        // While the flag is set, a further request does nothing, so a second policy screen is not
        // stacked on the first.
        if (!isInUIScreenState(polCtx)) {

            try {
                Class c = Class.forName(uiClassName);

                Intent ui = new Intent(polCtx.getHostActivity(), c);
                if(param != null)
                    ui.putExtras(param);

                setPendingResult(polCtx); // state must be set before calling getRequestCode()

                polCtx.getSecureActivity().startActivityForResultDirectMelletra(ui, getRequestCode());

            } catch (ClassNotFoundException e) {

                // The checked ClassNotFoundException is rethrown as the unchecked
                // ActivityNotFoundException, so callers need not declare it.
                throw new ActivityNotFoundException("Specified UI Screen for Policy Gate not found. id="+uiClassName);
            }
        }
    }
}
