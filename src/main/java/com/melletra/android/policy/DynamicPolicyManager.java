/*
 * Loads policy blobs and decides whether a newly delivered policy may take effect directly or must
 * first go through an upgrade run by a policy gate. loadDynamicPolicy compares the pending blob
 * from the provider with the blob stored in the keystore and applies the chosen one through
 * MapVersionProvider.setRaw. When the two differ it records both and marks an upgrade as ongoing.
 * A gate is then registered, driven through upgradeNextGate and continueUpgradeForCurrentGate, and
 * endPolicyUpgrade finally stores the incoming blob and clears both flags. All of this state lives
 * in one process-wide instance created by getDefaultManager.
 */
package com.melletra.android.policy;

import com.melletra.example.app.SecurityManager.KeystoreManagerJNI;
import com.melletra.security.app.IKeystoreManager;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.IOException;

public class DynamicPolicyManager implements IUpgradeManager {
    private static final boolean ENABLE_DEBUG = false;

    /**
     * Keystore blob name for the accepted policy; the load and the save use the same name, so a
     * save replaces the earlier policy.
     */
    private static final String KS_BLOB_CURRENT_POLICY = "current.policy.blob";
    /**
     * Set only by getDefaultManager, so getUpgradeManager returns null until that has run once.
     */
    private static DynamicPolicyManager sDynamicPolicyManager;

    private IPolicyProvider.Blob mCurrentPolicy;
    /**
     * Saved by endPolicyUpgrade, so it must have been set by startPolicyUpgrade beforehand.
     */
    private  IPolicyProvider.Blob mIncomingPolicy;
    /**
     * True from startPolicyUpgrade until endPolicyUpgrade.
     */
    private boolean mIsUpgradeOngoing = false;
    /**
     * True from upgradeNextGate until endPolicyUpgrade or resetUpgradeStatus.
     */
    private boolean mHasUpgradeStarted = false;
    /**
     * Set by registerPendingUpgrade and dereferenced by upgradeNextGate and
     * continueUpgradeForCurrentGate, so registration has to come first.
     */
    private IPolicyGate mKeystoreAuthGate;
    private IPolicyProvider mPolicyProvider;
    private IKeystoreManager mKeystoreManager;

    public DynamicPolicyManager(IPolicyContext policyContext) {
        // A null section makes the provider look in the root of the external files directory.
        mPolicyProvider = new PolicyProviderFile(policyContext.getExternalFilesDir(null));
        mKeystoreManager = KeystoreManagerJNI.getInstance(policyContext.getHostContext());
    }

    public DynamicPolicyManager(IPolicyProvider policyProvider, IKeystoreManager keystoreManager) {
        mPolicyProvider = policyProvider;
        mKeystoreManager = keystoreManager;
    }

    private void debugLog(String msg) {
    }

    public static DynamicPolicyManager getDefaultManager(IPolicyContext policyContext) {
        // Only the first call builds the instance; later calls ignore their policyContext.
        if (sDynamicPolicyManager == null)
            sDynamicPolicyManager = new DynamicPolicyManager(policyContext);
        return sDynamicPolicyManager;
    }

    private IKeystoreManager getKeystoreManager() {
        return mKeystoreManager;
    }

    private String getPublicKeystorePath() {
        return getKeystoreManager().getKeystorePath();
    }

    public static IUpgradeManager getUpgradeManager() {
        return sDynamicPolicyManager;
    }

    private IPolicyProvider.Blob loadCurrentPolicyFromKeystore() throws IKeystoreManagerException {
        byte[] policyBytes = getKeystoreManager().loadPublicBlob(getPublicKeystorePath(), KS_BLOB_CURRENT_POLICY);
        // Bytes are decoded with the platform default charset, matching the getBytes used when
        // saving.
        return new PolicyBlobJson(new String(policyBytes));
    }

    private void registerNewPolicyToKeystore(IPolicyProvider.Blob policyBlob) throws IOException {
        savePolicyToKeystore(KS_BLOB_CURRENT_POLICY, policyBlob);
    }

    private void savePolicyToKeystore(String blobName, IPolicyProvider.Blob policyBlob) throws IOException {
        try {
            getKeystoreManager().savePublicBlob(getPublicKeystorePath(), blobName, policyBlob.asString().getBytes());
        } catch (IKeystoreManagerException e) {
            String errorMsg = "Error while saving policy to keystore blob. Keystore Error=[" + e.getMessage() + "]";
            // Keystore failures are rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(errorMsg);
        }
    }

    private void startPolicyUpgrade(IPolicyProvider.Blob incomingPolicy, IPolicyProvider.Blob currentPolicy) throws IOException {
        mIsUpgradeOngoing = true;
        mIncomingPolicy = incomingPolicy;
        mCurrentPolicy = currentPolicy;
    }

    @Override
    public void continueUpgradeForCurrentGate(IPolicyContext policyContext) {
        mKeystoreAuthGate.handleNextUpgradeState(policyContext);
    }

    @Override
    public void endPolicyUpgrade(IPolicyContext policyContext, IPolicyGate endingGate) {
        try {
            registerNewPolicyToKeystore(mIncomingPolicy);
        } catch (IOException e) {
            // The error is only logged, and the flags below are cleared either way.
            debugLog("endPolicyUpgrade - Failed registering new policy.");
        }

        // Flag as finished
        mIsUpgradeOngoing = false;
        mHasUpgradeStarted = false;
    }

    @Override
    public boolean hasUpgradeStarted() {
        return mHasUpgradeStarted;
    }

    public PolicySettings initialize() throws IOException {
        // This returns non-null only when an upgrade has just started, and in that case it is the
        // stored policy, so settings come back only in that case.
        IPolicyProvider.Blob validNewPolicy = loadDynamicPolicy();

        if (validNewPolicy == null) {
            return null;
        }

        try {
            return new PolicySettings(validNewPolicy.asString());
        } catch (Exception e) {
            throw new IOException("Invalid json string read from file. Error=" + e.getMessage());
        }
    }

    @Override
    public boolean isUpgradeOngoing() {
        return mIsUpgradeOngoing;
    }

    /**
     * Outcomes: incoming with nothing stored is saved, applied, and gives null; incoming equal to
     * stored is applied and gives null; incoming that differs starts an upgrade and returns the
     * stored blob; no incoming and nothing stored saves the current raw data; no incoming with a
     * stored blob only applies it.
     */
    public IPolicyProvider.Blob loadDynamicPolicy()  throws IOException {
        IPolicyProvider.Blob incomingPolicy = null;
        IPolicyProvider.Blob currentPolicy = null;

        try {
            incomingPolicy = mPolicyProvider.requestPolicyBlob();
        } catch (PolicyNotFoundException e){
            // No pending policy
        }

        try {
            // Any keystore failure is treated as having no stored policy.
            currentPolicy = loadCurrentPolicyFromKeystore();
        } catch (IKeystoreManagerException e) {
            // No current policy stored in the keystore
        }

        if (currentPolicy != null) {
            // The current policy is applied first so that an incoming policy that needs no
            // upgrade, applied next, overrides it.
            MapVersionProvider.setRaw(currentPolicy.asString());
        }

        debugLog("loadDynamicPolicy - incomingPolicy=[" + incomingPolicy + "], currentPolicy=[" + currentPolicy + "]");

        if (incomingPolicy != null) {
            if (currentPolicy == null) {
                // First time we get a policy (Allow it to load with no further checks)
                registerNewPolicyToKeystore(incomingPolicy);
            } else if (!currentPolicy.isSameAs(incomingPolicy)) {
                // Policy upgrade required, the incoming policy differs from the current one
                startPolicyUpgrade(incomingPolicy, currentPolicy);
                // The stored policy stays in effect; endPolicyUpgrade saves the incoming one,
                // which a later load applies.
                return currentPolicy;
            }
            MapVersionProvider.setRaw(incomingPolicy.asString());
        } else if (currentPolicy == null) {
            // Neither policy exists: store the raw policy data as the current one
            IPolicyProvider.Blob defaultPolicy = new PolicyBlobJson(MapVersionProvider.getRawPolicyData());
            registerNewPolicyToKeystore(defaultPolicy);
        }

        return null;
    }

    @Override
    public void registerPendingUpgrade(IPolicyGate pendingPolicyGate) {
        mKeystoreAuthGate = pendingPolicyGate;
    }

    @Override
    public void resetUpgradeStatus() {
        mHasUpgradeStarted = false;
    }

    @Override
    public void upgradeNextGate(IPolicyContext policyContext) {
        // Set before the gate runs, so hasUpgradeStarted already reads true while the gate works.
        mHasUpgradeStarted = true;

        mKeystoreAuthGate.startPolicyUpgrade(policyContext);
    }



}
