package com.melletra.bogus;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A wrapped AccountAuthenticatorActivity is held behind the passphrase, and created once the user logs in. */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorActivityTest {

    public static class WrappedAccountAuthenticator extends BogusAndroidAccountAuthenticatorActivity {
        @Override
        protected void onMelletraCreate(Bundle savedInstanceState) {
            super.onMelletraCreate(savedInstanceState);
            WrappedComponents.created(this);
        }
    }

    @Test
    public void heldThenCreated() {
        WrappedComponents.assertHeldUntilLogin(WrappedAccountAuthenticator.class);
    }
}
