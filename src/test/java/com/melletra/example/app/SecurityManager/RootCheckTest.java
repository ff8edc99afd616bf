package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The jailbreak policy that this app holds blocks a device whose build is signed with test keys. */
@RunWith(RobolectricTestRunner.class)
public class RootCheckTest {

    @Test
    public void rootedDeviceIsBlocked() {
        ShadowBuild.setTags("release-keys,test-keys");
        Activity shown = AppRunner.follow(AppRunner.launcherIntent());
        assertTrue(AppRunner.visibleTexts(shown).contains("Device is Rooted - Access Denied!"));
    }
}
