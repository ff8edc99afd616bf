package com.melletra.android.keystore;

import com.melletra.android.keychain.IKeychainService;

/**
 * What KeystoreManagerJNI.setFederation hands to native code: whether the keystore is federated,
 * and the keychain agent that a federated keystore goes through.
 */
public class KeystoreServiceBridge {

    private final boolean mFederation;

    KeystoreServiceBridge(boolean federation) {
        mFederation = federation;
    }

    public boolean isFederation() {
        return mFederation;
    }

    /**
     * The agent bound now, or null while none is.
     */
    public IKeychainService getKeychainService() {
        return KeystoreServiceBridgeFactory.getKeychainService();
    }
}
