package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Share action under the clipboard policy: the share is stopped, even where the email action only warns. */
@RunWith(RobolectricTestRunner.class)
public class ShareClipboardBlockTest {

    @Test
    public void clipboardPolicyBlocksEvenWhereTheEmailActionWarns() throws Exception {
        ShareActionTest.shareText("allow_warn", "copy-paste");
        assertNull(AppRunner.nextStarted());
        assertEquals("Action is Disabled", ShadowToast.getTextOfLatestToast());
    }
}
