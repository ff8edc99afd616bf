package com.melletra.bogus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.melletra.example.app.SecurityManager.SecurityManager;
import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A wrapped ExpandableListActivity is held behind the passphrase, and created once the user logs in. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableListActivityTest {

    public static class WrappedExpandableList extends BogusAndroidExpandableListActivity {
        static int sCreated;

        @Override
        protected void onMelletraCreate(Bundle savedInstanceState) {
            super.onMelletraCreate(savedInstanceState);
            sCreated++;
        }
    }

    @Test
    public void heldThenCreated() {
        Activity screen = WrappedComponents.launchLocked(WrappedExpandableList.class);
        assertTrue(screen instanceof SecurityManager);
        assertEquals(0, WrappedExpandableList.sCreated);
        AppRunner.enter(screen, "secret1", null);
        assertTrue(AppRunner.top() instanceof WrappedExpandableList);
        assertEquals(1, WrappedExpandableList.sCreated);
    }
}
