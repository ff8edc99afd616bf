package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Opening a VPN certificate file starts UIInstallCertificate through the manifest's filter, and installs it. */
@RunWith(RobolectricTestRunner.class)
public class InstallCertificateTest {

    @Test
    public void certificateIsInstalled() throws Exception {
        AppRunner.injectPolicy(new String[] {"vpn", "dar"});
        AppRunner.runTasksInline();
        File p12 = new File(AppRunner.context().getCacheDir(), "vpn-user.p12");
        try (InputStream in = getClass().getResourceAsStream("/vpn-user.p12")) {
            Files.copy(in, p12.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(p12), "application/x-pkcs12");
        open.setComponent(AppRunner.resolve(open));
        Activity screen = AppRunner.follow(open);
        assertTrue(screen instanceof UIInstallCertificate);
        assertTrue(AppRunner.visibleTexts(screen).contains("Installing VPN certificate"));
        screen = AppRunner.click(screen, "Install certificate");
        assertTrue(AppRunner.visibleTexts(screen).get(1).startsWith("This certificate was successfully installed."));
    }
}
