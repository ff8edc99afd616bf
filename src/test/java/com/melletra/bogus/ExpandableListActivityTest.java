package com.melletra.bogus;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A wrapped ExpandableListActivity is held behind the passphrase, and created once the user logs in. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableListActivityTest {

    public static class WrappedExpandableList extends BogusAndroidExpandableListActivity {
        @Override
        protected void onMelletraCreate(Bundle savedInstanceState) {
            super.onMelletraCreate(savedInstanceState);
            WrappedComponents.created(this);
        }
    }

    @Test
    public void heldThenCreated() {
        WrappedComponents.assertHeldUntilLogin(WrappedExpandableList.class);
    }
}
