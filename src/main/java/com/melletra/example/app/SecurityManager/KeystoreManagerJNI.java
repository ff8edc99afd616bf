package com.melletra.example.app.SecurityManager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.melletra.commons.exception.ExceptionHandler;
import com.melletra.android.keystore.KeystoreServiceBridge;
import com.melletra.android.keystore.KeystoreServiceBridgeFactory;
import com.melletra.commons.io.UtilStream;
import com.melletra.commons.lang.CharByteUtils;
import com.melletra.security.app.IKeystoreManager;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.security.app.PassphrasePolicy;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Keystore manager backed by native code; nearly every operation forwards to a native method
 * together with the absolute path of the keystore file.
 */
public final class KeystoreManagerJNI implements IKeystoreManager {

    private static final String TAG = "KeystoreManagerJNI";

    private static final boolean ENABLE_DEBUG = false;

    public static final String KEYSTORE = "KeyStore";

    /**
     * Name of the token file that commonInit places in the keystore file's parent directory.
     */
    private static final String KEYSTORE_CREATION_FAILED = "KeystoreCreationSuccess";

    /**
     * Name of the keystore blob read by hasPassUpgradeBlob and restorePassUpgradeBlob.
     */
    private static final String KEYSTORE_BLOB_PASS_UPGRADE = "about.pdf";

    /**
     * Public blob holding the upgrade state as four big-endian bytes written by asBytes.
     */
    private static final String KEYSTORE_BLOB_UPGRADE_STATE = "keystore.manager.upgrade.stat";

    /**
     * A missing or unreadable state blob also reads as this value in getPassUpgradeState.
     */
    private static final int STATE_KEYSTORE_UPGRADE_INIT = 0;

    private static final int STATE_KEYSTORE_UPGRADE_START = 1;

    /**
     * isKeystorePassUpgradeOngoing only tests for non-zero, so both START and DONE read as
     * ongoing.
     */
    private static final int STATE_KEYSTORE_UPGRADE_DONE = 2;

    /**
     * Passed as the user argument of createNewKeystoreJNI.
     */
    private static final int FOR_LEGACY = 0;

    private static final int FOR_ATLAS = FOR_LEGACY + 1;

    public static final int MAX_PIN_LENGTH = 256;

    /**
     * Set only after all three loads return, so if one throws, a later call starts again from the
     * first library.
     */
    private static boolean areJniLibrariesLoaded = false;

    static {
        // Runs when the class loads, so the libraries are in place before any native method here
        // is called.
        loadJniLibraries();
    }

    private KeystoreServiceBridge mOsKeystoreServiceBridge; // must be initialized, before the parameter is passed to commonInit

    /**
     * Set once by getInstance and then returned to every caller.
     */
    private static KeystoreManagerJNI mManager = null;

    /**
     * Static, so each construction replaces the file and path used by all instances and by the
     * static getRegisteredUserNamesFromKeystore.
     */
    private static File mKeystoreFile;

    private File mTokenFile;

    private static String mKeystoreFilePath;

    /**
     * The bridge is built before commonInit so that setFederation receives it.
     */
    private KeystoreManagerJNI(File file, Context context) {

       boolean hasPolicyFederation = MapVersionProvider.hasPolicyFederation();
       mOsKeystoreServiceBridge = new KeystoreServiceBridgeFactory(context).build(hasPolicyFederation);

         commonInit(file, context, mOsKeystoreServiceBridge);
    }

    /**
     * This path leaves mOsKeystoreServiceBridge unassigned; the given bridge reaches only
     * setFederation.
     */
    KeystoreManagerJNI(File file, Context context, KeystoreServiceBridge osKeystoreServiceBridge){
        commonInit(file, context, osKeystoreServiceBridge);
    }

    /**
     * file must be non-null. Context is needed only when policy federation is on; without it this
     * throws.
     */
    private void commonInit(File file, Context context, KeystoreServiceBridge osKeystoreServiceBridge) {
        mKeystoreFile = file;
        mKeystoreFilePath = mKeystoreFile.getAbsolutePath();

        // If file has no parent, File(null, name) gives a path relative to the working directory.
        mTokenFile = new File(file.getParent(), KEYSTORE_CREATION_FAILED);

        if(MapVersionProvider.hasPolicyFederation()) {
           if (context == null) {
               throw new RuntimeException("KeystoreManagerJNI constructor has been called before getInstance singleton and context is not set");
           }
        	   final String packageName = context.getPackageName();
        	   final String dataDir = context.getApplicationInfo().dataDir;
        	   setFederation(MapVersionProvider.getFederationGroup(), packageName, dataDir, MapVersionProvider.getFederationName(), osKeystoreServiceBridge);
        }
     }

    public static native void addDarioBlacklistPath(String darioBlacklistDirectory);

    /**
     * Four bytes, big-endian (Integer.SIZE / Byte.SIZE = 32 / 8). For example, 2 becomes {0, 0, 0,
     * 2}.
     */
    private static byte[] asBytes(int val) {
        final byte[] intBuffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(val).array();
        return intBuffer;
    }

    /**
     * Reads the first four bytes big-endian and ignores any further bytes. A shorter array throws
     * BufferUnderflowException, which is unchecked.
     */
    private static int asInt(byte[] byteArray) {
        final int val = ByteBuffer.wrap(byteArray).getInt();
        return val;
    }

    /**
     * Null is ignored. A failed close is passed to ExceptionHandler and is not rethrown.
     */
    private static void closeSilent(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Throwable e) {
                ExceptionHandler.shouldNeverHappen(e);
            }
        }
    }

    /**
     * Null is ignored. A failed close is passed to ExceptionHandler and is not rethrown.
     */
    private static void closeSilent(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (Throwable e) {
                ExceptionHandler.shouldNeverHappen(e);
            }
        }
    }

    private void debugLog(String msg) {
        Log.d(TAG, msg);
    }

    public static native void deleteSSOTicket(String path, String name) throws IKeystoreManagerException;

    public static native boolean doInitFIPS(String path);

    /**
     * fieldIDs[i] names the field whose value is fieldValues[i], so both arrays must keep the same
     * length and order. The bare getPassphrasePolicy() calls fill the cache; their results are
     * discarded.
     */
    public static boolean doInitLibrary() {
    	int[] fieldIDs = new int[7];
    	int[] fieldValues = new int[7];

    	getPassphrasePolicy();
		fieldIDs[0] = 0;
		getPassphrasePolicy();
		fieldIDs[1] = 1;
		getPassphrasePolicy();
		fieldIDs[2] = 2;
		getPassphrasePolicy();
		fieldIDs[3] = 3;
		getPassphrasePolicy();
		fieldIDs[4] = 4;
		getPassphrasePolicy();
		fieldIDs[5] = 5;
		getPassphrasePolicy();
		fieldIDs[6] = 6;

		fieldValues[0] = getPassphrasePolicy().requireNPreviousUniquePassphrases();
		fieldValues[1] = getPassphrasePolicy().requireNUnitsPassphraseUpdate();
		fieldValues[2] = getPassphrasePolicy().requireNUnitsWarnPassphraseUpdate();
		fieldValues[3] = getPassphrasePolicy().getPassphrasExpirationUnits();

		// With VPN policy, field 4 (minimum length) is sent as 0.
		if(MapVersionProvider.hasPolicyVpn()) {
			fieldValues[4] = 0;
		}else {
			fieldValues[4] = getPassphrasePolicy().getMinLength();
		}

		// When VPN PIN lockout is enabled, its attempt limit replaces the passphrase policy's
		// limit.
		if(MapVersionProvider.vpnPinAuthLockoutEnabled()) {
			fieldValues[5] = MapVersionProvider.vpnPinAuthMaxLoginAttemptsBeforeLockout();
		}else {
			fieldValues[5] = getPassphrasePolicy().requireNumFailedLoginAttemptsBeforeLockout();
		}

		fieldValues[6] = getPassphrasePolicy().getAllowUnameCaseInsensitiveValue();

    	return doInitLibraryJNI(fieldIDs,fieldValues);
    }

    public static native boolean doInitLibraryJNI(int[] field_IDs, int[] field_values);

    /**
     * Sends only field 4, with the fixed value 6.
     */
    public static boolean doInitLibraryTesting(){
      int[] fieldIDs = new int[1];
      int[] fieldValues = new int[1];

      getPassphrasePolicy();
      fieldIDs[0] = 4;
      fieldValues[0] = 6; // For testing purpose
      return doInitLibraryJNI(fieldIDs,fieldValues);
    }

    public static void doWipeData(String filePath){
        wipeData(filePath);
    }

    public static native boolean federationDataHasBeenWiped();

    /**
     * Same path that getInstance uses for the keystore file.
     */
    public static String generateKeystorePath(Context context) {
        final File file = SecureActivityManager.getFileStreamPath(context, KeystoreManagerJNI.KEYSTORE);
        final String filePath = file.getAbsolutePath();
        return filePath;
    }

    public static native void getSSOTickets(Object arr);

    public static String getValidUserName() {
        return getValidUserNameJNI();
    }

    public static native String getValidUserNameJNI();

    /**
     * Get the Recovery User Status
     *
     * @param user Name of the User.
     * @param path keystore path
     */
    public static native boolean hasRecoveryJNI(String user, String path) throws IKeystoreManagerException;

    private static native boolean hookFileIO();

    /**
     * The native hook is called only while mDarHooked is false; otherwise this reports true
     * without calling it.
     */
    public static boolean hookFileIOJNI(){
        if(mDarHooked == false){
            return hookFileIO();
        }
        return true;
    }

    /**
     * Only the first call's context counts, and it must be non-null. Storing the application
     * context keeps the singleton from holding an Activity.
     */
    public static KeystoreManagerJNI getInstance(Context context) {
        if (mManager == null) {
            final Context appContext = context.getApplicationContext();
            final File file = SecureActivityManager.getFileStreamPath(appContext, KeystoreManagerJNI.KEYSTORE);
            mManager = new KeystoreManagerJNI(file, appContext);
        }
        return mManager;
    }

    /**
     * Initialize the log library
     */
    public static native void initLogLibrary(String path) ;

    /**
     * Uses this instance's keystore path.
     */
    public void initSSO(String username, int minFreeSpace) throws IKeystoreManagerException {
        initSSO(getKeystorePath(), username, minFreeSpace);
    }

    public static native void initSSO(final String path, final String username, final int minFreeSpace) throws IKeystoreManagerException;

    public		 static native boolean initServices(int size);

    /**
     * If the lookup throws before logdir is assigned, the retry passes null to the native call.
     */
    public static void initializeLogLibrary(Context context) {
        String logdir = null;
        try {
            logdir  = context.getApplicationInfo().dataDir + "/";
            Log.d(TAG, "Initialize log library with directory " + logdir +"");
            initLogLibrary(logdir);
        } catch (Exception e) {
            Log.d(TAG, "Exception while trying to retrive directory for log file");
            initLogLibrary(logdir);    //let it try to load file in current director
        }
    }

    /**
     * Runs only when FIPS is reported and only once per process. The signature asset is copied
     * into the data directory for doInitFIPS and deleted afterwards.
     */
    public static void initializeMss(Context context) {
        if (isFIPS() && sIsMssInitialized == false) {
            try {
                String appPath = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
                String s = appPath +"/libmssmap.so.sig";
                AssetManager assetManager = context.getAssets();
                InputStream is = null;
                FileOutputStream os = null;
                try {
                    is = assetManager.open("melletra-map-signature/libmssmap.so.sig");
                    os = new FileOutputStream(appPath +"/libmssmap.so.sig");
                    UtilStream.copy(is, os);
                    // Closing inside the try sends a failed close to the IOException handler.
                    os.close();
                    closeSilent(is);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    closeSilent(is);
                    closeSilent(os);
                }

                // Called even when the copy failed.
                doInitFIPS(appPath);
                File file = new File(s);
                file.delete();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                ExceptionHandler.shouldNeverHappen(e);
            }
            // Set after a NameNotFoundException too, so a failed setup is not retried.
            sIsMssInitialized = true;
        }
    }

    public static native boolean isAuthenticatedJNI();

    public static native boolean isFIPS();

    public static native boolean isLibrayInitialized();

    public static native boolean isMultiProcessDataSet();

    public static native boolean isServicesInitialized(int size);

    public static native boolean isSystemKeychainAvailable();

    public static void loadJniLibraries() {
        if (areJniLibrariesLoaded == false) {
            System.loadLibrary("mssmap");
            System.loadLibrary("stlport_shared");
            System.loadLibrary("MAP");
            areJniLibrariesLoaded = true;
        }
    }

    public static native String processLockoutJNI(char[] oldPin, String username, String path) throws IKeystoreManagerException;

    public static native boolean revalidatePin(char[] pin, String path);

    private static char[] secureCopyByteToChar(byte[] source) {
        char[] buffer = new char[source.length];
        for (int c = 0; c < source.length; c++) {
            buffer[c] = (char) source[c];
            source[c] = 0;
        }
        return buffer;
    }

    public static native boolean setFederation(String fedGroup, String pkgName, String appDir, String fedName, KeystoreServiceBridge OsKeystoreManagerBridge);

    /**
     * Store the Pass upgrade state.
     *
     * @param stat state to store; the blob is stored in the public folder.
     */
    private void setPassUpgradeState(int stat) {
        try {
            final byte[] blob = asBytes(stat);
            savePublicBlob(getKeystorePath(), KEYSTORE_BLOB_UPGRADE_STATE, blob);
        } catch (IKeystoreManagerException e) {
            debugLog("endKeystorePassUpgrade() - Failed saving keystore upgrade state!");
        }
    }

    public static native boolean setUserName(String userName);

    public static native boolean shutdownKeystore();

    public static native boolean shutdownLibrary();

    public static native void wipeData(String filePath);

    /**
     * Clear Keystore Pass upgrade state.
     */
    @Override
    public void clearKeystorePassUpgrade() {
        setPassUpgradeState(STATE_KEYSTORE_UPGRADE_INIT);
    }

    /**
     * Create a new keystore.
     *
     * @param passPhrase passPhrase new pphrase
     * @return true if keystore was created
     * @throws IKeystoreManagerException
     */
    @Override
    public boolean createNewKeystore(char[] passPhrase) throws IKeystoreManagerException {
        return createNewKeystoreJNI(passPhrase, mKeystoreFile.getAbsolutePath(), FOR_LEGACY);
    }

    /**
     * Create a new keystore.
     *
     * @param passPhrase passPhrase new pphrase
     * @return true if keystore was created
     * @throws IKeystoreManagerException
     */
    public boolean createNewKeystoreForAtlas(char[] passPhrase) throws IKeystoreManagerException {
        return createNewKeystoreJNI(passPhrase, mKeystoreFile.getAbsolutePath(), FOR_ATLAS);
    }

    /**
     * Headless creation of the keystore.
     *
     * @return true if keystore was created headless
     * @throws IKeystoreManagerException
     */
    @Override
    public boolean createNewKeystoreHeadless() throws IKeystoreManagerException {
        return createNewKeystoreHeadlessJNI(mKeystoreFile.getAbsolutePath());
    }

    public native boolean createNewKeystoreHeadlessJNI(String path) throws IKeystoreManagerException;

    public native boolean createNewKeystoreJNI(char[] passPhrase, String path, int user) throws IKeystoreManagerException;

    /**
     * Generate a recovery user from a passphrase that isn't of high entropy
     *
     * @param passPhrase Password to protect the keystore.
     * @param userName   New username.
     */
    @Override
    public void createRecoveryUser(char[] passPhrase, String userName) throws IKeystoreManagerException {
        createRecoveryUserJNI(passPhrase, userName, mKeystoreFile.getAbsolutePath());
    }

    /**
     * Generate a recovery user from a passphrase that isn't of high entropy
     *
     * @param passPhrase Password to protect the keystore.
     */
    public void createRecoveryUserForAtlas(char[] passPhrase) throws IKeystoreManagerException {
        createRecoveryUserForAtlasJNI(passPhrase, mKeystoreFile.getAbsolutePath());
    }

    /**
     * Generate a recovery user from a passphrase that isn't of high entropy
     *
     * @param passPhrase Password to protect the keystore.
     * @param path       keystore path
     */
    public static native void createRecoveryUserForAtlasJNI(char[] passPhrase, String path) throws IKeystoreManagerException;

    public static native void createRecoveryUserJNI(char[] passPhrase, String userName, String path) throws IKeystoreManagerException;

    public static native void createSSOTicket(final String ticket) throws IKeystoreManagerException;

    /**
     * Delete a blob from keystore.
     *
     * @param name name of blob.
     */
    @Override
    public native boolean deleteBlob(String name);

    /**
     * Delete a previously blob saved using {@link #savePublicBlob(String, String, byte[])}
     *
     * @param name name of blob
     * @throws IKeystoreManagerException
     */
    public void deletePublicBlob(String name) throws IKeystoreManagerException {
        deletePublicBlob(getKeystorePath(), name);
    }

    /**
     * Delete a blob from an arbitrary file.
     *
     * @param path base path
     * @param name name of blob
     */
    public native void deletePublicBlob(String path, String name) throws IKeystoreManagerException;

    public void deleteSSOTicket(final String ticket) throws IKeystoreManagerException {
        deleteSSOTicket(getKeystorePath(), ticket);
    }

    /**
     * Perform a headless login to unlock keystore.
     *
     * @return true if headless login successful, false otherwise.
     * @throws IKeystoreManagerException
     */
    @Override
    public boolean doHeadlessLogin() throws IKeystoreManagerException {
        // Returns false without trying a login when the keystore is already open, so false does
        // not always mean failure.
        return isKeystoreOpenAndAccessible() ? false : doHeadlessLoginJNI(mKeystoreFile.getAbsolutePath());
    }

    public native boolean doHeadlessLoginJNI(String path) throws IKeystoreManagerException;

    /**
     * The native result is discarded.
     */
    public void doHeadlessUpgradeFrom() throws IKeystoreManagerException {
        doHeadlessUpgradeFromJNI(mKeystoreFile.getAbsolutePath());
    }

    public native boolean doHeadlessUpgradeFromJNI(String path) throws IKeystoreManagerException;

    /**
     * Mark keystore pass upgrade as done.
     */
    @Override
    public void endKeystorePassUpgrade() {
        setPassUpgradeState(STATE_KEYSTORE_UPGRADE_DONE);
    }

    /**
     * Check if the keystore exists.
     *
     * @return true if existing, false otherwise.
     */
    @Override
    public boolean exists() {
        return isKeystoreValidJNI(mKeystoreFile.getAbsolutePath());
    }

    @Override
    public String getKeystorePath() {
        return mKeystoreFilePath;
    }

    /**
     * Check if a blob exists. This method will do a load of the blob in memory
     * and return true or false depending if a blob with that name is found.
     *
     * @param name name of blob.
     * @return true if the blob exists, false otherwise.
     */
    @Override
    public boolean hasBlob(String name) {
        // Reports false whenever the keystore is not open, even if the blob exists. The loaded
        // copy is cleared right away.
        boolean isBlobPresent = false;
        if(isKeystoreOpenAndAccessible()) {
            try {
                byte[] blobData = loadBlob(name);
                CharByteUtils.clearByteArray(blobData);
                isBlobPresent = true;
            } catch (IKeystoreManagerException e) {
                isBlobPresent = false;
            }
            return isBlobPresent;
        }
        return isBlobPresent;
    }

    /**
     * @see #hasBlob(String)
     */
    @Override
    public boolean hasPassUpgradeBlob() {
        return hasBlob(KEYSTORE_BLOB_PASS_UPGRADE);
    }

    /*
     * Check if a blob has been saved into a specific keystore file
     */
    @Override
    public boolean hasPublicBlob(String name) {
        // Works without the keystore being open; the loaded copy is cleared right away.
        boolean isBlobPresent = false;
        try {
            byte[] blobData = loadPublicBlob(getKeystorePath(), name);
            CharByteUtils.clearByteArray(blobData);
            isBlobPresent = true;
        } catch (IKeystoreManagerException e) {
            isBlobPresent = false;
        }
        return isBlobPresent;
    }

    /**
     * Get the Recovery User Status
     *
     * @param usr Name of the User.
     */
    @Override
    public boolean hasRecoveryUser(String usr) throws IKeystoreManagerException {
        // usr is not used; null is passed as the user.
        return hasRecoveryJNI(null, mKeystoreFile.getAbsolutePath());
    }

    /**
     * Check if the library is unlocked.
     *
     * @return true if unlocked, false otherwise.
     */
    @Override
    public boolean isAuthenticated() {
        return isAuthenticatedJNI();
    }

    /**
     * Check if the keystore is locked.
     *
     * @return true if locked, false otherwise.
     */
    @Override
    public boolean isKeystoreLocked() {
        return isKeystoreLockedJNI(mKeystoreFile.getAbsolutePath());
    }

    public native boolean isKeystoreLockedJNI(String path);

    public boolean isKeystoreOpenAndAccessible() {
        // Validity is checked first; the && stops at the first false, so the later native checks
        // are skipped.
        return isKeystoreValid() && isAuthenticated() && !isKeystoreLocked();
    }

    /**
     * Any IKeystoreManagerException yields INIT. A blob shorter than four bytes throws from asInt
     * instead.
     */
    private int getPassUpgradeState() {
        int stat = KeystoreManagerJNI.STATE_KEYSTORE_UPGRADE_INIT;
        try{
            final byte[] istat = loadPublicBlob(getKeystorePath(), KEYSTORE_BLOB_UPGRADE_STATE);
            stat = asInt(istat);
        } catch (IKeystoreManagerException e){
        }
        return stat;
    }
    @Override
    public boolean isKeystorePassUpgradeDone() {
        return getPassUpgradeState() == KeystoreManagerJNI.STATE_KEYSTORE_UPGRADE_DONE;
    }

    @Override
    public boolean isKeystorePassUpgradeOngoing() {
        return getPassUpgradeState() != 0;
    }

    /**
     * Get the Keystore Valid state.
     *
     * @return True if the Keystore is valid else False.
     */
    @Override
    public boolean isKeystoreValid() {
        return isKeystoreValidJNI(mKeystoreFile.getAbsolutePath());
    }

    public native boolean isKeystoreValidJNI(String path);

    /**
     * Load blob from keystore.
     *
     * @param name name of blob.
     * @return Secure copy of Blob data as byte[] or null.
     * @throws IKeystoreManagerException
     */
    @Override
    public native byte[] loadBlob(String name) throws IKeystoreManagerException;

    /**
     * Load blob from keystore only if the keystore is unlocked and isAuthenticated
     *
     * @param name name of blob.
     * @return Secure copy of Blob data as byte[] or null.
     * @throws IKeystoreManagerException
     */
    @Override
    public byte[] loadBlobSafe(String name) throws IKeystoreManagerException {
        // The same accessibility check as hasBlob, but failure throws instead of returning a
        // value.
        if (!isKeystoreOpenAndAccessible()) {
            throw new IKeystoreManagerException("Keystore is missing or is not open.");
        }
        return loadBlob(name);
    }

    @Override
    public byte[] loadPublicBlob(String name) throws IKeystoreManagerException {
        return loadPublicBlob(getKeystorePath(), name);
    }

    /**
     * Load blob from an arbitrary keystore. -> BLOB MUST NOT BE FOR INTERNAL USE
     * OF THE KEYSTOREMANAGER
     */
    @Override
    public native byte[] loadPublicBlob(String path, String name) throws IKeystoreManagerException;

    /**
     * Process the failed number of attempts.
     *
     * @param oldPin   Old passphrase to change from.
     * @param username username to process failed attempts for
     * @return result of the lockout processing.
     */
    @Override
    public String processLockout(char[] oldPin, String username) throws IKeystoreManagerException {
        return processLockoutJNI(oldPin, username, mKeystoreFile.getAbsolutePath());
    }

    /**
     * Recover the user using a recovery pin.
     *
     * @param oldPin   Old passhprase to recover with.
     * @param username Username to recover.
     */
    @Override
    public void processRecovery(char[] oldPin, String username) throws IKeystoreManagerException {
        processRecoveryJNI(oldPin, username, mKeystoreFile.getAbsolutePath());
    }

    public native void processRecoveryJNI(char[] oldPin, String username, String path) throws IKeystoreManagerException;

    /**
     * Reset the keystore to factory settings.
     */
    @Override
    public boolean resetKeystore() {
        return resetKeystoreJNI(mKeystoreFile.getAbsolutePath());
    }

    public native boolean resetKeystoreJNI(String path);

    @Override
    public char[] restorePassUpgradeBlob() throws IKeystoreManagerException {
        // Order matters: load, copy (which zeroes the loaded bytes), then delete. The blob can be
        // read only once. If copying throws, the blob stays. deleteBlob's result is ignored.
        if(!isKeystoreOpenAndAccessible()) {
            throw new IKeystoreManagerException("Keystore not open or available");
        }
        final byte[] data = loadBlob(KEYSTORE_BLOB_PASS_UPGRADE);
        final char[] ch = secureCopyByteToChar(data);
        deleteBlob(KEYSTORE_BLOB_PASS_UPGRADE);
        return ch;
    }

    /**
     * Save blob to keystore
     *
     * @param name name of blob.
     * @param data blob data as byte[].
     * @throws IKeystoreManagerException
     */
    @Override
    public native void saveBlob(String name, byte[] data) throws IKeystoreManagerException;

    /**
     * Save the passPhrase
     *
     * @param passPhrase new pphrase
     * @throws IKeystoreManagerException
     */
    @Override
    public void savePassUpgradeBlob(char[] passPhrase) throws IKeystoreManagerException {
        if(!isKeystoreOpenAndAccessible()) {
            throw new IKeystoreManagerException("Keystore not open or available");
        }
    }

    /*
     * Save a blob with a user input name in an arbitrary keystore. -> BLOB MUST
     * NOT BE FOR INTERNAL USE OF THE KEYSTOREMANAGER
     */
    @Override
    public native void savePublicBlob(String path, String name, byte[] data) throws IKeystoreManagerException;

    @Override
    public void savePublicBlob(String name, byte[] data) throws IKeystoreManagerException {
        savePublicBlob(getKeystorePath(), name, data);
    }

    /**
     * Set keystore pass upgrade state.
     */
    @Override
    public void startKeystorePassUpgrade() {
        setPassUpgradeState(STATE_KEYSTORE_UPGRADE_START);
    }

    /**
     * Change the passphrase of the currently open keystore.
     *
     * @param oldPin Old passhprase to change from.
     * @param newPin New passphrase to change to.
     * @return true if passphrase was successfully changed, false otherwise.
     */
    @Override
    public boolean updatePin(char[] oldPin, char[] newPin) throws IKeystoreManagerException {
        return updatePinJNI(oldPin, newPin, mKeystoreFile.getAbsolutePath());
    }

    public native boolean updatePinJNI(char[] oldPin, char[] newPin, String path) throws IKeystoreManagerException;

    /**
     * Use the recovery user to set a new passphrase.
     */
    public void useRecoveryToUpdatePassphraseForAtlas(String username, String newPassPhrase) throws IKeystoreManagerException {
        useRecoveryToUpdatePassphraseForAtlasJNI(username, newPassPhrase, mKeystoreFile.getAbsolutePath());
    }

    /**
     * Use the recovery user to set a new passphrase.
     */
    public native void useRecoveryToUpdatePassphraseForAtlasJNI(String username, String newPassPhrase, String path) throws IKeystoreManagerException;

    /**
     * Cached after the first non-null result; a null from the provider is fetched again on the
     * next call.
     */
    public static PassphrasePolicy getPassphrasePolicy(){
       if(sPassphrasePolicy == null){
            sPassphrasePolicy = MapVersionProvider.getPassphrasePolicy();
        }
       return sPassphrasePolicy;
    }

    /**
     * Use the keystore passphrase to unlock the keystore.
     *
     * @param oldPin Old passhprase to unlock with.
     * @return true if the passphrase was valid, false otherwise.
     */
    @Override
    public boolean validatePin(char[] oldPin) throws IKeystoreManagerException {
        // The lockout threshold sent to native code comes from the passphrase policy.
        return validatePinJNI(oldPin, mKeystoreFile.getAbsolutePath(),getPassphrasePolicy().requireNumFailedLoginAttemptsBeforeLockout());
    }

    public native boolean validatePinJNI(char[] oldPin, String path, int numFailedLock) throws IKeystoreManagerException;


    public static native String[] getRegisteredUserNamesFromKeystoreJNI(String path);


    public native static byte[] getPkcs12(String path);

    /**
     * Needs an instance to have been constructed first; otherwise mKeystoreFile is null and this
     * throws.
     */
    public static String[] getRegisteredUserNamesFromKeystore(){

       return getRegisteredUserNamesFromKeystoreJNI(mKeystoreFile.getAbsolutePath());
    }

    private static PassphrasePolicy sPassphrasePolicy ;

    /**
     * Guards initializeMss so it runs once per process.
     */
    private static boolean sIsMssInitialized = false;

    private static boolean mDarHooked = false;

}
