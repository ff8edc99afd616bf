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

/** A wrapped ListActivity is held behind the passphrase, and created once the user logs in. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    public static class WrappedList extends BogusAndroidListActivity {
        static int sCreated;

        @Override
        protected void onMelletraCreate(Bundle savedInstanceState) {
            super.onMelletraCreate(savedInstanceState);
            sCreated++;
        }
    }

    @Test
    public void heldThenCreated() {
        Activity screen = WrappedComponents.launchLocked(WrappedList.class);
        assertTrue(screen instanceof SecurityManager);
        assertEquals(0, WrappedList.sCreated);
        AppRunner.enter(screen, "secret1", null);
        assertTrue(AppRunner.top() instanceof WrappedList);
        assertEquals(1, WrappedList.sCreated);
    }
}
