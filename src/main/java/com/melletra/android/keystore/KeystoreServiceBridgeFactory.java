package com.melletra.android.keystore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.melletra.android.keychain.IKeychainService;

/**
 * Builds the keystore's bridge and keeps the keychain agent that PolicyGateMelletraKeychain binds.
 */
public class KeystoreServiceBridgeFactory {

    private static final ComponentName KEYCHAIN_SERVICE =
            new ComponentName("com.melletra.android.keychain", "com.melletra.android.keychain.app.KeychainService");

    private static IKeychainService sKeychainService = null;

    public KeystoreServiceBridgeFactory(Context context) {
    }

    public KeystoreServiceBridge build(boolean federation) {
        return new KeystoreServiceBridge(federation);
    }

    public static synchronized void setKeychainService(IKeychainService service) {
        sKeychainService = service;
    }

    static synchronized IKeychainService getKeychainService() {
        return sKeychainService;
    }

    /**
     * True while the agent is bound, or while the device holds the agent's service to bind.
     */
    public static boolean hasKeychainService(Context context) {
        if (getKeychainService() != null) {
            return true;
        }
        final Intent intent = new Intent().setComponent(KEYCHAIN_SERVICE);
        return context.getPackageManager().resolveService(intent, 0) != null;
    }
}
