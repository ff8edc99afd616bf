package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ProviderInfo;

import com.melletra.android.keychain.IKeychainService;
import com.melletra.example.app.securechannel.ProviderUri;
import com.melletra.map.com.renvivan.atp.OtterProvider;
import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Collections;

/** SSO: another federated app's ticket lets the user in at the next start, until the ticket is deleted. */
@RunWith(RobolectricTestRunner.class)
public class SsoTicketTest {

    static final String OTHER = "com.example.other";

    /** The other wrapped app's OtterProvider: the same code, in the other package. */
    public static class OtherAppOtter extends OtterProvider {
        @Override
        protected String getAuthority(Context context) {
            return ProviderUri.getOtterAuthority(OTHER);
        }

        @Override
        protected String getMyPackageName(Context context) {
            return OTHER;
        }
    }

    /** The other app is running, with its provider. */
    private static void runOtherApp(Context app) {
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(OTHER, OTHER + ".Main"));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(OTHER, 4242, new String[] {OTHER});
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        OtherAppOtter provider = new OtherAppOtter();
        ProviderInfo info = new ProviderInfo();
        info.authority = ProviderUri.getOtterAuthority(OTHER);
        provider.attachInfo(new ContextWrapper(app.getApplicationContext()) {
            @Override
            public String getPackageName() {
                return OTHER;
            }
        }, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
    }

    @Test
    public void otherAppsTicketLetsTheUserIn() throws Exception {
        ComponentName agent = new ComponentName("com.melletra.android.keychain", "com.melletra.android.keychain.app.KeychainService");
        Shadows.shadowOf(AppRunner.context().getPackageManager()).addServiceIfNotPresent(agent);
        Shadows.shadowOf((android.app.Application) AppRunner.context())
                .setComponentNameAndServiceForBindService(agent, new IKeychainService.Stub() { });
        AppRunner.injectPolicy(new String[] {"pass", "dar", "federation"}, "pass_min_length", "6", "federation_sso", "1");
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "secret1", null);
        // The other app logs in to the federation's keystore too, which makes its ticket.
        KeystoreManagerJNI.createSSOTicket(OTHER);
        runOtherApp(screen);
        AppRunner.endProcess();

        Activity later = AppRunner.follow(AppRunner.launcherIntent());
        assertEquals("com.renvivan.atp.MainActivity", later.getClass().getName());
        assertTrue(KeystoreManagerJNI.getInstance(later).isAuthenticated());

        KeystoreManagerJNI.deleteSSOTicket(later.getFileStreamPath("KeyStore").getAbsolutePath(), OTHER);
        AppRunner.endProcess();
        assertTrue(AppRunner.follow(AppRunner.launcherIntent()) instanceof SecurityManager);
    }
}
