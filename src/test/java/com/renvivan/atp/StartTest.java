package com.renvivan.atp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLeadsToPassphraseCreation() {
        Activity shown = AppRunner.follow(AppRunner.launcherIntent());
        System.out.println(shown.getClass().getName() + " " + AppRunner.visibleTexts(shown));
        assertEquals("com.melletra.example.app.SecurityManager.SecurityManager", shown.getClass().getName());
    }
}
