package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under a policy without "pass", PolicyPinNone lets the wrapped activity start at once. */
@RunWith(RobolectricTestRunner.class)
public class NoPinPolicyTest {

    @Test
    public void wrappedActivityStartsAtOnce() {
        AppRunner.injectPolicy("{\"policy_hash\":\"t\",\"server\":{\"build\":\"1\"},"
                + "\"policy_attributes\":{},\"policies\":[]}");
        Activity shown = AppRunner.follow(AppRunner.launcherIntent());
        assertEquals("com.renvivan.atp.MainActivity", shown.getClass().getName());
    }
}
