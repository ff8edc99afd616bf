/*
 * Gate that denies entry on rooted devices when the jailbreak policy is enabled. onAppEnter asks
 * isBlocking, and if it blocks, replaces the host activity's view with an access-denied screen
 * whose Dismiss button finishes the activity. Once rooting is detected, mIsRooted stays true for
 * this instance, so later checks skip the Root scan.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.widget.LinearLayout;

import com.melletra.android.policy.IPolicyContext;
import com.melletra.android.policy.PolicyGateBase;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

public class PolicyGateRootCheck extends PolicyGateBase {
    private boolean mIsRooted = false;
    private final static String ROOTED_SPLASH = "This device has been rooted. You may not access this application on a rooted device.";

    /**
     * Returns true only when the rooted screen was displayed.
     */
    @Override
    public boolean onAppEnter(IPolicyContext pc) {
        return checkAndHandleDeviceRooted(pc);
    }

    private boolean checkAndHandleDeviceRooted(IPolicyContext pc) {
        boolean handleScreen = false;

        if (isBlocking(pc)) {
            displayRootedView(pc.getHostActivity());
            mIsRooted = true;
            handleScreen = true;
        }

        return handleScreen;
    }

    private void displayRootedView(final Activity activity) {
        UI ui = new UI(activity, 2);

        final LinearLayout linearLayoutRoot = ui.getLinearLayoutRoot();
        ui.addMelletraApplicationLabelText(linearLayoutRoot);


        ui.setErrorMessage(ui.addErrorMessageWidget(linearLayoutRoot), "Device is Rooted - Access Denied!");
        // And main text
        ui.addInstructionWidget(linearLayoutRoot,
                ROOTED_SPLASH);

        LinearLayout linearLayoutPinButtons = ui.addLinearLayout(linearLayoutRoot);

        // And cancel button
        ui.addButtonWidget("Dismiss", linearLayoutPinButtons, new UI.BtnHandler() {
            @Override
            public void doWork() {
                activity.finish();
            }
        });

        ui.setView();
    }

    /**
     * Without the jailbreak policy this returns false even if mIsRooted was set earlier. Otherwise
     * the sticky flag short-circuits the Root scan.
     */
    private boolean isDeviceRooted() {
        boolean vpnDevice = false;
        if (MapVersionProvider.hasPolicyJailbreak()) {
            Root rootHandler = new Root();

            if (mIsRooted || rootHandler.isDeviceRooted()) {
                vpnDevice = true;
            }
        }
        return vpnDevice;
    }


    /**
     * Runs on every rooted check, not only the first, so the detection is reported through
     * pc.getPerpControl() each time.
     */
    private void registerRootDetected(IPolicyContext pc) {
        mIsRooted = true;
        pc.getPerpControl().registerRootDetected(pc.getGlobalMapState());
    }

    /**
     * Blocks when the device is rooted, unless a VPN policy is installed and the VPN is not connected.
     */
    @Override
    public boolean isBlocking(IPolicyContext pc) {
        boolean blocking = false;

        if (isDeviceRooted()) {
            registerRootDetected(pc);

            // Worked cases for a rooted device: with no VPN policy it blocks; with a VPN policy
            // and the VPN connected it blocks; with a VPN policy and the VPN disconnected it does
            // not block.
            if (!MapVersionProvider.hasPolicyVpn()) {
                blocking = true;
            }
            else if (VpnManagerJNI.isConnected()) {
                blocking = true;
            }
        }

        return blocking;
    }
}
