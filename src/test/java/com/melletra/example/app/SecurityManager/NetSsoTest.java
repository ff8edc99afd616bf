package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.CookieManager;

import com.melletra.android.mag.NetSSOManager;
import com.renvivan.atp.AppRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpngateway.VpnGateway;

/** NetSSO under a VPN policy: the SSO response's cookies reach the WebView's jar, outlive a restart and go with a data wipe. */
@RunWith(RobolectricTestRunner.class)
public class NetSsoTest {

    @Test
    public void ssoCookiesAreKept() throws Exception {
        Activity app;
        try (VpnGateway gateway = VpnGateway.start(4500, "alice", "wonder1")) {
            AppRunner.injectPolicy(new String[] {"vpn", "dar"});
            AppRunner.runTasksInline();
            app = VpnFirstRunTest.signIn(AppRunner.follow(AppRunner.launcherIntent()), "alice", "wonder1");
        }
        String url = "https://intranet.example/";
        NetSSOManager sso = NetSSOManager.getInstance();
        assertTrue(sso.isEnabled());
        sso.processSSOResponse(new JSONObject("{\"cookies\":[{\"url\":\"" + url
                + "\",\"set_cookie\":\"SESSION=abc123; Domain=intranet.example; Path=/\"}]}"));
        assertEquals("SESSION=abc123", CookieManager.getInstance().getCookie(url));

        CookieManager.getInstance().removeAllCookie();
        sso.updateCookiesFromKeystoreToAndroid(app);
        assertEquals("SESSION=abc123", CookieManager.getInstance().getCookie(url));

        KeystoreManagerJNI.doWipeData(app.getFilesDir().getAbsolutePath());
        CookieManager.getInstance().removeAllCookie();
        sso.updateCookiesFromKeystoreToAndroid(app);
        assertNull(CookieManager.getInstance().getCookie(url));
    }
}
