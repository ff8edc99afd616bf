package com.melletra.example.app.securechannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.melletra.example.app.SecurityManager.SecurityAuthenticatorDispatcher;
import com.melletra.map.com.renvivan.atp.SecureChannelProviderReceiver;
import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/** A file that the wrapped app opens in another wrapped app travels encrypted and arrives decrypted. */
@RunWith(RobolectricTestRunner.class)
public class SecureFileTransferTest {

    static final String OTHER = "com.example.other";

    /** The other wrapped app's receiver provider: the same code, in the other package. */
    public static class OtherAppReceiver extends SecureChannelProviderReceiver {
        @Override
        protected String getAuthority(Context context) {
            return ProviderUri.getAuthority(OTHER);
        }

        @Override
        protected String getMyPackageName(Context context) {
            return OTHER;
        }
    }

    /** Installs the other wrapped app: a viewer of PDF files, and the wrapper's dispatcher. */
    private static void installOtherApp() throws Exception {
        org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(AppRunner.context().getPackageManager());
        pm.addActivityIfNotPresent(new ComponentName(OTHER, SecurityAuthenticatorDispatcher.class.getName() + "$Mink"));
        addViewer(OTHER);
        Robolectric.setupContentProvider(OtherAppReceiver.class, ProviderUri.getAuthority(OTHER));
    }

    /** A viewer of PDF files in the given package. */
    private static void addViewer(String pkg) throws Exception {
        org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(AppRunner.context().getPackageManager());
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataScheme("content");
        filter.addDataType("application/pdf");
        ComponentName viewer = new ComponentName(pkg, "com.example.other.Viewer");
        pm.addActivityIfNotPresent(viewer);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    /** The wrapped app opens the file in the other app; the intent that goes to the other app. */
    private static Intent send(Activity app, File file, byte[] content) throws Exception {
        Files.write(file.toPath(), content);
        app.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf"));
        AppRunner.settle();
        Intent toOther = AppRunner.OUTSIDE.get(AppRunner.OUTSIDE.size() - 1);
        assertEquals(OTHER, toOther.getComponent().getPackageName());
        assertEquals(SecurityAuthenticatorDispatcher.class.getName(), toOther.getComponent().getClassName());
        assertTrue(file.delete());
        return toOther;
    }

    /** The other app's dispatcher takes the intent; what it starts then. */
    private static Intent receive(Activity app, Intent toOther) throws Exception {
        // The other app runs the same dispatcher; in this one process, it is this app's own, and
        // it looks up the viewer in this package.
        addViewer(app.getPackageName());
        Robolectric.buildActivity(SecurityAuthenticatorDispatcher.class,
                new Intent(toOther).setComponent(new ComponentName(app, SecurityAuthenticatorDispatcher.class))).setup();
        return AppRunner.nextStarted();
    }

    private static void assertTransferError(Intent started) {
        assertEquals(SecureFileTransferErrorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(4098, started.getIntExtra(com.melletra.example.app.SecurityManager.Util.EXTRA_SFT_STATUS, 0));
    }

    /** Logs in under the DAR policy, with the other app installed; the wrapped app. */
    private static Activity loggedIn() throws Exception {
        AppRunner.injectPolicy(new String[] {"pass", "dar"}, "pass_min_length", "6");
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "secret1", null);
        installOtherApp();
        return AppRunner.top();
    }

    @Test
    public void fileArrivesDecryptedAndTamperingOrAnOldSessionFails() throws Exception {
        Activity app = loggedIn();
        File report = new File(app.getFilesDir(), "report.pdf");
        byte[] content = "%PDF-1.4 quarterly figures".getBytes("UTF-8");

        Intent first = send(app, report, content);
        Intent second = send(app, report, content);
        assertTransferError(receive(app, first));

        File encrypted = new File(first.getData().getPath());
        byte[] sealed = Files.readAllBytes(encrypted.toPath());
        sealed[sealed.length - 1] ^= 1;
        Files.write(encrypted.toPath(), sealed);
        assertTransferError(receive(app, second));
        sealed[sealed.length - 1] ^= 1;
        Files.write(encrypted.toPath(), sealed);

        Intent opened = receive(app, second);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertArrayEquals(content, Files.readAllBytes(new File(opened.getData().getPath()).toPath()));
    }

    @Test
    public void contentFromAProviderArrivesDecrypted() throws Exception {
        Activity app = loggedIn();
        byte[] content = "%PDF-1.4 shared from a provider".getBytes("UTF-8");
        Uri shared = Uri.parse("content://com.example.files/shared.pdf");
        Shadows.shadowOf(app.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(content));
        app.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(shared, "application/pdf"));
        AppRunner.settle();
        Intent toOther = AppRunner.OUTSIDE.get(AppRunner.OUTSIDE.size() - 1);
        assertEquals(OTHER, toOther.getComponent().getPackageName());

        Intent opened = receive(app, toOther);
        assertArrayEquals(content, Files.readAllBytes(new File(opened.getData().getPath()).toPath()));
    }
}
