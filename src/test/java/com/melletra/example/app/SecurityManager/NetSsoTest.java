package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.CookieManager;

import com.melletra.android.mag.NetSSOManager;
import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import vpngateway.VpnGateway;

/**
 * NetSSO under a VPN policy (Atlas mode): the SSO cookies that the gateway pushes at sign-in reach
 * the cookie store and the WebView's jar, outlive a restart and go with a data wipe.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AtlasProfile.class, instrumentedPackages = "com.melletra.example.app.SecurityManager.VpnActivityBase")
public class NetSsoTest {

    static final String INTRANET = "https://intranet.example/";
    static final String MAIL = "https://mail.example/";

    @Test
    public void gatewaysSsoCookiesAreKept() throws Exception {
        Activity app;
        try (VpnGateway gateway = VpnGateway.start(4500, "alice", "wonder1")) {
            gateway.pushConfig("{\"ssoResponse\":{\"cookies\":["
                    + "{\"url\":\"" + INTRANET + "\",\"set_cookie\":\"SESSION=abc123; Domain=intranet.example; Path=/\"},"
                    + "{\"url\":\"" + MAIL + "\",\"set_cookie\":\"TOKEN=xyz789; Domain=mail.example; Path=/\"}]}}");
            AppRunner.injectPolicy(new String[] {"vpn", "dar"});
            VpnPinTest.signInOnGatewayForm("alice", "wonder1");
            app = VpnPinTest.wrappedApp();
        }
        File store = app.getFileStreamPath("KeyStore.cookies");
        String stored = new String(java.nio.file.Files.readAllBytes(store.toPath()));
        assertTrue(stored.contains("SESSION=abc123") && stored.contains("TOKEN=xyz789"));
        assertEquals("SESSION=abc123", CookieManager.getInstance().getCookie(INTRANET));
        assertEquals("TOKEN=xyz789", CookieManager.getInstance().getCookie(MAIL));

        NetSSOManager sso = NetSSOManager.getInstance();
        CookieManager.getInstance().removeAllCookie();
        sso.updateCookiesFromKeystoreToAndroid(app);
        assertEquals("SESSION=abc123", CookieManager.getInstance().getCookie(INTRANET));

        KeystoreManagerJNI.doWipeData(app.getFilesDir().getAbsolutePath());
        assertFalse(store.exists());
        CookieManager.getInstance().removeAllCookie();
        sso.updateCookiesFromKeystoreToAndroid(app);
        assertNull(CookieManager.getInstance().getCookie(INTRANET));
        assertNull(CookieManager.getInstance().getCookie(MAIL));
    }
}
