package com.melletra.bogus;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A wrapped ListActivity is held behind the passphrase, and created once the user logs in. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    public static class WrappedList extends BogusAndroidListActivity {
        @Override
        protected void onMelletraCreate(Bundle savedInstanceState) {
            super.onMelletraCreate(savedInstanceState);
            WrappedComponents.created(this);
        }
    }

    @Test
    public void heldThenCreated() {
        WrappedComponents.assertHeldUntilLogin(WrappedList.class);
    }
}
