package com.melletra.bogus;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A wrapped ActivityGroup is held behind the passphrase, and created once the user logs in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityGroupTest {

    public static class WrappedGroup extends BogusAndroidActivityGroup {
        @Override
        protected void onMelletraCreate(final Bundle savedInstanceState) {
            super.onMelletraCreate(savedInstanceState);
            WrappedComponents.created(this);
        }
    }

    @Test
    public void heldThenCreated() {
        WrappedComponents.assertHeldUntilLogin(WrappedGroup.class);
    }
}
