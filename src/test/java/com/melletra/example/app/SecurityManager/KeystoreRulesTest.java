package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.melletra.security.app.IKeystoreManagerException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The keystore rules that the passphrase jobs rest on, through KeystoreManagerJNI. */
@RunWith(RobolectricTestRunner.class)
public class KeystoreRulesTest {

    private File mFile;
    private KeystoreManagerJNI mKm;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mFile = new File(context.getFilesDir(), KeystoreManagerJNI.KEYSTORE);
        mKm = new KeystoreManagerJNI(mFile, context, null);
        KeystoreManagerJNI.doInitLibraryJNI(new int[] {0, 1, 2, 3, 4, 5}, new int[] {2, 0, 0, 0, 6, 0});
        mKm.createNewKeystore("secret1".toCharArray());
        KeystoreManagerJNI.shutdownKeystore();
    }

    private int validate(String pass, int maxFails) {
        try {
            mKm.validatePinJNI(pass.toCharArray(), mFile.getAbsolutePath(), maxFails);
            return 0;
        } catch (IKeystoreManagerException e) {
            return e.getCode();
        }
    }

    @Test
    public void failureLimitLocksOut() {
        assertEquals(4, validate("wrong11", 3));
        assertEquals(4, validate("wrong11", 3));
        assertEquals(14, validate("wrong11", 3));
        assertTrue(mKm.isKeystoreLocked());
        assertEquals(14, validate("secret1", 3));
        assertFalse(mKm.isAuthenticated());
    }

    @Test
    public void noLimitNeverLocks() {
        for (int i = 0; i < 6; i++) {
            assertEquals(4, validate("wrong11", 0));
        }
        assertFalse(mKm.isKeystoreLocked());
        assertEquals(0, validate("secret1", 0));
        assertTrue(mKm.isAuthenticated());
    }

    @Test
    public void blobsNeedAnOpenKeystoreAndMissingOnesThrow() throws Exception {
        try {
            mKm.saveBlob("b", new byte[] {1});
            fail("saved while closed");
        } catch (IKeystoreManagerException e) {
            assertEquals(18, e.getCode());
        }
        mKm.savePublicBlob("p", new byte[] {7});
        assertArrayEquals(new byte[] {7}, mKm.loadPublicBlob("p"));
        validate("secret1", 0);
        try {
            mKm.loadBlob("b");
            fail("missing blob loaded");
        } catch (IKeystoreManagerException e) {
            assertEquals(16, e.getCode());
        }
        mKm.saveBlob("b", new byte[] {1, 2});
        assertTrue(mKm.hasBlob("b"));
        assertArrayEquals(new byte[] {1, 2}, mKm.loadBlob("b"));
        assertTrue(mKm.deleteBlob("b"));
        assertFalse(mKm.hasBlob("b"));
    }

    @Test
    public void updateRefusesWrongOldAndReusedPassphrases() throws Exception {
        try {
            mKm.updatePin("nope111".toCharArray(), "secret2".toCharArray());
            fail();
        } catch (IKeystoreManagerException e) {
            assertEquals(2, e.getCode());
        }
        mKm.updatePin("secret1".toCharArray(), "secret2".toCharArray());
        try {
            mKm.updatePin("secret2".toCharArray(), "secret1".toCharArray());
            fail("reused a passphrase within the history");
        } catch (IKeystoreManagerException e) {
            assertEquals(11, e.getCode());
        }
        assertEquals(0, validate("secret2", 0));
    }

    @Test
    public void expiryWarnsThenRequiresUpdate() throws Exception {
        // Update required after 3 days, warned 2 days before.
        KeystoreManagerJNI.doInitLibraryJNI(new int[] {1, 2, 3}, new int[] {3, 2, 1});
        setCreatedDaysAgo(2);
        assertEquals(13, validate("secret1", 0));
        assertTrue(mKm.isAuthenticated());
        KeystoreManagerJNI.shutdownKeystore();
        setCreatedDaysAgo(4);
        assertEquals(12, validate("secret1", 0));
        assertFalse(mKm.isAuthenticated());
    }

    private void setCreatedDaysAgo(int days) throws Exception {
        long created = System.currentTimeMillis() / 1000 - days * 86400L;
        String text = new String(Files.readAllBytes(mFile.toPath()));
        Files.write(mFile.toPath(), text.replaceAll("created=\\d+", "created=" + created).getBytes());
    }
}
