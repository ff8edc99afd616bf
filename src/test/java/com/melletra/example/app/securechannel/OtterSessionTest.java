package com.melletra.example.app.securechannel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melletra.example.app.SecurityManager.KeystoreManagerJNI;
import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A secondary process gets the keystore session from OtterProvider, only while the user is logged in. */
@RunWith(RobolectricTestRunner.class)
public class OtterSessionTest {

    @Test
    public void secondaryProcessOpensTheKeystoreWithTheSession() throws Exception {
        AppRunner.injectPolicy(new String[] {"pass", "dar"}, "pass_min_length", "6");
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "secret1", null);
        KeystoreManagerJNI keystore = KeystoreManagerJNI.getInstance(screen);
        assertTrue(new OtterClient(screen).initializeSecurityJniMultiprocessData());
        assertTrue(keystore.isAuthenticated());

        KeystoreManagerJNI.shutdownKeystore();
        assertFalse(new OtterClient(screen).initializeSecurityJniMultiprocessData());
        assertFalse(keystore.isAuthenticated());
    }
}
