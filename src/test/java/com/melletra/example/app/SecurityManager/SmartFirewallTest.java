package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.melletra.android.smartfirewall.MAP_X509TrustManager;
import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Smart firewall with restricted SSL: startup trusts the certificates that the app ships, and only those. */
@RunWith(RobolectricTestRunner.class)
public class SmartFirewallTest {

    @Test
    public void startupTrustsTheShippedCertificates() throws Exception {
        AppRunner.injectPolicy(new String[] {"pass", "dar", "firewall"}, "pass_min_length", "6",
                "firewall_restrict_ssl", "1", "firewall_block_non_ssl", "1", "firewall_block_non_dns", "0");
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "secret1", null);
        assertTrue(SocketsLayers.isInitialized());

        KeyStore none = KeyStore.getInstance(KeyStore.getDefaultType());
        none.load(null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(none);
        X509TrustManager trust = (X509TrustManager) MAP_X509TrustManager.getTrustManagers(tmf)[0];
        trust.checkServerTrusted(new X509Certificate[] {certificate(screen.getAssets().open("melletra-map/trusted-certs/localhost.der"))}, "RSA");
        try {
            trust.checkServerTrusted(new X509Certificate[] {certificate(getClass().getResourceAsStream("/untrusted.der"))}, "RSA");
            fail("a certificate that the app does not ship is trusted");
        } catch (CertificateException expected) {
        }
    }

    private static X509Certificate certificate(InputStream in) throws Exception {
        try (InputStream der = in) {
            return (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(der);
        }
    }
}
