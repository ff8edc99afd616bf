package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Share action under the "block" email action: the share is stopped, with the code's notice. */
@RunWith(RobolectricTestRunner.class)
public class ShareBlockTest {

    @Test
    public void blockStopsTheShare() throws Exception {
        ShareActionTest.shareText("block");
        assertNull(AppRunner.nextStarted());
        assertEquals("Action is Disabled", ShadowToast.getTextOfLatestToast());
    }
}
