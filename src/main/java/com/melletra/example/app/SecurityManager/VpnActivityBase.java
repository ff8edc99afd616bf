/*
 * Backs the VPN login state machine: it builds a MapVpnFSM bound to itself and answers the
 * machine's IVpnInitialization queries and actions about keystore existence and authentication,
 * credential checks, settings changes, SSO and tunnel state. Subclasses supply passwords through
 * getOldPasswordFromKeystore and getPasswordFromUI, and these flow into validatePin, updatePin or
 * keystore creation, with each SecureString cleared after use. A static old-password slot carries
 * the last validated credential from isValidKeystoreCredentialFromUser to
 * updateKeystoreWithNewPassword. Static pending-connection state lets doApplicationStartup notify
 * a listener registered earlier, and onDelayedCreate loads the optional recovery key before it
 * enters the start state.
 */
package com.melletra.example.app.SecurityManager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.melletra.appcontrol.vpn.IVpnInitialization;
import com.melletra.appcontrol.vpn.MapVpnFSM;
import com.melletra.commons.lang.SecureString;
import com.melletra.security.app.IKeystoreManager;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.File;
import java.io.IOException;

public abstract class VpnActivityBase extends UIActivityBase implements IVpnInitialization
{
    /**
     * Compile-time switch: while false, every debugLog call does nothing and the state machine's
     * debug flag is off.
     */
    private static final boolean ENABLE_DEBUG = false;
    private static final String TAG = "&&&&&&&&&&&&&&& - VpnActivityBase.java";
    /**
     * Created on first use by getVpnConnectionHelper and then reused for this activity instance.
     */
    private VpnConnectionHelper mVpnConnectionHelper;
    private MapVpnFSM           mStateMachine              = null;
    /**
     * Becomes true only in isValidCredentialForTimeout when validatePin fails with the
     * too-many-attempts code, and no code in this class sets it back to false.
     */
    private boolean             mCredentialValidationLockedOut = false;
    /**
     * PEM text of the keystore recovery key, read in onDelayedCreate only when the lockout policy
     * is on. While it is null, the non-Atlas path in createNewKeystore creates no recovery user.
     */
    private String              mServerPublicKey           = null;
    protected boolean           mInPerpProcessing          = false;
    protected boolean           mAuthenticatedViaSSO       = false;
    protected VpnSetting        mSettings                  = null;

    protected static final String VPN_CLIENT_PERP_CERTS = "perp.certs";
    protected static final String ATLAS_RECOVERY_TOKEN_BLOB = "lockoutRecoveryTokenBlob";
    protected static final String ATLAS_RECOVERY_PASSPHRASE = "recovery_passphrase_blob";

    /**
     * Static, so a credential validated in one activity instance is still there for
     * updateKeystoreWithNewPassword in another; clearOldKeystorePassword wipes it and drops it.
     */
    private static SecureString mOldPassword = null;
    /**
     * The pending flag and its listener are static, so every instance of this class shares one
     * pending connection.
     */
    private static boolean sIsConnectionPending = false;
    private static Runnable sConnectionListener = null;

    // Whether this activity was backgrounded in Atlas mode.
    protected boolean mAtlasModeBackgrounded = false;
    //This variable keeps track of whether a VPN failure has occurred within a local session.
    private boolean mIsVpnFailed = false;
    private boolean mWasInTimeout = false;

    private static void debugLog(final String text)
    {
        if (ENABLE_DEBUG)
        {
            Log.d(TAG, text);
        }
    }

    /**
     * The listener is kept after endConnectionPending, so a later runConnectionListener call fires
     * it again until a new listener replaces it.
     */
    static void beginConnectionPending(Runnable listener)
    {
        sConnectionListener = listener;
        sIsConnectionPending = true;
    }

    static void endConnectionPending()
    {
        // The flag is cleared before the listener runs, so a listener that calls
        // isConnectionPending already sees false.
        sIsConnectionPending = false;
        runConnectionListener();
    }

    public boolean isConnectionPending()
    {
        return sIsConnectionPending;
    }

    static void runConnectionListener()
    {
        if (sConnectionListener != null)
        {
            sConnectionListener.run();
        }
    }

    /**
     * Logs the current state name before returning the machine; mStateMachine is set in the
     * constructor, so it is never null here.
     */
    protected MapVpnFSM state()
    {
        SecureActivityManager.v("current state: " + mStateMachine.getState().getName());
        return mStateMachine;
    }

    public VpnActivityBase()
    {
        // The machine gets this activity as its callback target, but it does not start until
        // onDelayedCreate calls enterStartState.
        mStateMachine = new MapVpnFSM(this);
        mStateMachine.setDebugFlag(ENABLE_DEBUG);
    }

    public static void setOldKeystorePassword(SecureString oldPassword)
    {
        mOldPassword = oldPassword;
    }

    private SecureString getOldKeystorePassword()
    {
        return mOldPassword;
    }

    private void clearOldKeystorePassword()
    {
        // Wipes the shared static credential's contents before dropping the reference, so later
        // readers get null rather than a cleared string.
        if(mOldPassword != null)
        {
            mOldPassword.clear();
            mOldPassword = null;
        }
    }

    protected abstract SecureString getOldPasswordFromKeystore();

    protected abstract SecureString getPasswordFromUI();

    protected boolean inPerpProcessing() {
        return mInPerpProcessing;
    }

    @Override
    public boolean hasCachedCandidateCredentialForAtlas()
    {
        return VpnManagerJNI.hasCachedCandidateCredentialForAtlasJNI();
    }

    public String getCachedCandidateCredentialForAtlas()
    {
        return VpnManagerJNI.getCachedCandidateCredentialForAtlasJNI();
    }

    @Override
    public void clearCachedCandidateCredentialForAtlas()
    {
        VpnManagerJNI.clearCachedCandidateCredentialForAtlasJNI();
    }

    private void cacheCandidateCredentialForAtlas(final SecureString userCred)
    {
        VpnManagerJNI.cacheCandidateCredentialForAtlasJNI(userCred.toString());
    }

    /**
     * Returns true when the username does NOT match, and callers treat true as a failure. For
     * example, if no username is needed and enrollment mode is off, a keystore user other than
     * "default_user" returns true.
     */
    private boolean validateUsername()
    {
        // A username is compared when authentication needs one or when the settings are in
        // certificate enrollment mode.
        if ((mSettings.authenticationNeedsUsername()) || atlasCertEnrollmentMode())
        {
            // Username required - verify it matches the keystore user
            String keystoreUsername = getAssertSingleUserModeKeystoreUserName(getKeystoreManager());
            if (keystoreUsername.equals(mSettings.getUsername()) == false)
            {
                debugLog("User entered incorrect username.");
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            // No username - the keystore must hold the default user
            String keystoreUsername = getAssertSingleUserModeKeystoreUserName(getKeystoreManager());
            if (keystoreUsername.equals("default_user") == false)
            {
                debugLog("validateUsername - expected 'default_user' but found something else - keystore username=[" + keystoreUsername + "]");
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * With a valid keystore, the PIN is changed through updateKeystoreWithNewPassword, which
     * fetches and clears its own passwords. Otherwise a new keystore is created from the UI
     * password and the settings are saved.
     */
    @Override
    public void createOrUpdateKeystore()
    {
        debugLog("Entering createOrUpdateKeystore() - username: " + mSettings.getUsername());
        SecureActivityManager.v("VPN: createInitialKeystore");
        SecureString pw = null;
        try
        {
            if (getKeystoreManager().isKeystoreValid())
            {
                debugLog("createOrUpdateKeystore() - calling updateKeystoreWithNewPassword()");
                updateKeystoreWithNewPassword();
            }
            else
            {
                pw = getPasswordFromUI();
                createNewKeystore(pw);
                secureSaveVpnSettings();
            }
        }
        finally
        {
            // pw is only set on the create path; the finally block wipes it even if
            // createNewKeystore or the settings save throws.
            if (pw != null)
            {
                pw.clear();
            }
        }

    }

    protected void clearInForgotPinRecoveryRequest()
    {
        VpnManagerJNI.clearInForgotPinRecoveryRequestJNI();
    }

    protected void setInForgotPinRecoveryRequest()
    {
        VpnManagerJNI.setInForgotPinRecoveryRequestJNI();
    }

    protected boolean inForgotPinRecoveryRequest()
    {
        return VpnManagerJNI.inForgotPinRecoveryRequestJNI();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        debugLog("XXXXXXX - onResume() - UIVpnActivity");

        //In the Inactive Timeout state with the timeout not yet expired,
        //continue with the VPN app.
        if ((GlobalVpnConnectionListener.INSTANCE.getState() == GlobalVpnConnectionListener.ConnectionState.IN_TIMEOUT)
            && !hasInactivityTimeoutExpired())
        {
            debugLog("onResume - calling doApplicationResumeFromTimeout()");
            doApplicationResumeFromTimeout();
        }

        // Returning from background in Atlas mode: resume the state machine unless the VPN failed.
        if(mAtlasModeBackgrounded)
        {
            debugLog(">>>>>> - onResume() transitioning state");
            // After raiseVpnFailure, a return from the background leaves the machine in its
            // current state.
            if(!mIsVpnFailed) state().resume();
        }
        // Reset on every resume, so a later resume without a new backgrounding does not resume the
        // machine a second time.
        mAtlasModeBackgrounded = false;
    }

    @Override
    public void onBackPressed()
    {
        // Back opens the home screen and leaves this activity in place.
        forceStartHomeScreen();
    }

    @Override
    public void onDelayedCreate(Bundle savedInstanceState)
    {
        super.onDelayedCreate(savedInstanceState);
        debugLog("onDelayedCreate()");

        // The recovery key is only needed when a failed-attempt count is set and a lockout action
        // is required. isValidKeystoreCredentialFromUser checks the same condition before it
        // creates a recovery user.
        if ((getPassphrasePolicy().requireNumFailedLoginAttemptsBeforeLockout() > 0) &&
                getPassphrasePolicy().requirePassNumFailedActionLockout())
        {
            mServerPublicKey = AssetUtil.getStringFromAsset(this, "melletra-map/keystore_recovery.pem", null);
            if (mServerPublicKey == null)
            {
                debugLog("onDelayedCreate - warning: keystore recovery public key asset file not found!!!");
            }
        }
            debugLog("onDelayedCreate() - calling enterStartState()");
            // Runs after the key load, so keystore creation triggered by the machine can already
            // see mServerPublicKey.
            mStateMachine.enterStartState();
        }

    @Override
    public boolean hasNewVpnSettings()
    {
        // Compares the bundled profile JSON with the stored public settings; any difference counts
        // as new settings.
        final boolean changed = !getInjectedProfileData().equals(getPublicVpnSettings());
        debugLog("Entering hasNewVpnSettings() - changed: " + changed);
        final File pending = getPendingVpnFile();
        debugLog("hasNewVpnSettings() - pending.exists(): " + pending.exists());
        byte[] bytes = null;
        // With policy federation, a readable public "vpn-p12-cert" blob also counts as new
        // settings. A load failure is logged and leaves bytes null.
        if (MapVersionProvider.hasPolicyFederation())
        {
            debugLog("hasNewVpnSettings() - hasPolicyFederation");
            try
            {
                bytes = getKeystoreManager().loadPublicBlob(getKeystoreLocation().getAbsolutePath(), "vpn-p12-cert");
            }
            catch (final IKeystoreManagerException e)
            {
                debugLog("Failed to read BLOB_P12_CERTIFICATE");
            }
        }
        final boolean bytesNotNull = bytes != null;
        debugLog("hasNewVpnSettings() - bytes != null: " + bytesNotNull);
        // True if any one source reports a change. Example: profile unchanged, no pending file and
        // no federation gives false; a pending file alone gives true.
        return changed || pending.exists() || bytesNotNull;
    }

    @Override
    public boolean isKeystoreAuthenticated()
    {
        return getKeystoreManager().isAuthenticated();
    }

    @Override
    public boolean atlasCertEnrollmentMode()
    {
        return mSettings.isAtlasCertEnrollmentMode();
    }

    @Override
    public boolean isKeystoreUnlocked()
    {
        return getKeystoreManager().isAuthenticated();
    }

    @Override
    public boolean hasInactivityTimeoutExpired()
    {
        final boolean expired = MelletraSupportInitializer.pinTimeoutHasExpired();
        debugLog("hasInactivityTimeoutExpired() calling returning: " + expired);
        return expired;
    }

    public void clearInactivityTimeout()
    {
        debugLog("RU: clearInActivityTimeout()");
        MelletraSupportInitializer.pinTimeoutLeave();
    }

    /**
     * Sets the cancelled result, sends the app to the background (which also finishes the
     * activity), then kills this process, so no code after it runs.
     */
    protected void forceExitApplication()
    {
        setResult(MelletraCodes.RESULT_AUTH_CANCELLED);
        doSendApplicationBackground();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void doApplicationStartup()
    {
    	// endConnectionPending is posted to the UI thread, so the pending listener runs there. The
    	// two clears below run right away on the calling thread, possibly before the posted
    	// runnable.
    	runOnUiThread(
        	new Runnable()
    		{
				@Override
				public void run()
				{
					SecureActivityManager.v("VPN: doApplicationStartup()");
					endConnectionPending();
				}
       	    });
    	
        clearOldKeystorePassword();
        clearInactivityTimeout();
    }

    @Override
    public void doApplicationResumeFromTimeout()
    {
        SecureActivityManager.v("VPN: resume from timeout");
        // Marks the app as back in use and finishes with RESULT_OK, which returns control to the
        // screen that was timed out.
        GlobalVpnConnectionListener.INSTANCE.clearBackgrounded();
        GlobalVpnConnectionListener.INSTANCE.setState(GlobalVpnConnectionListener.ConnectionState.IN_APP);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void doApplicationShutdown()
    {
        SecureActivityManager.v("VPN: application shutdown");
        // The native keystore is shut down before the task moves back and the activity finishes.
        KeystoreManagerJNI.shutdownKeystore();
        moveTaskToBack(true);
        finish();
    }

    @Override
    public void doSendApplicationBackground()
    {
        SecureActivityManager.v("VPN: sending application in background");
        // Leaves the reauthentication state before going home, so the next launch does not start
        // inside it.
        MelletraSupportInitializer.setStateInReauthentication(false);
        forceStartHomeScreen();
        finish();
    }

    @Override
    public void unlockKeystore()
    {
        SecureActivityManager.v("VPN: unlockKeystore");
    }

    @Override
    public boolean hasTooManyKeystoreAuthenticationAttempts()
    {
        // Whether there were too many attempts is read straight from the keystore manager's locked
        // state.
        return getKeystoreManager().isKeystoreLocked();
    }

    @Override
    public boolean hasValidClientCerts()
    {
        // Stays false unless the keystore is authenticated and the "perp.certs" blob holds at
        // least one byte. Any exception while loading or reading the blob also leaves it false.
        boolean valid = false;
        if (getKeystoreManager().isAuthenticated())
        {
            try
            {
                final byte[] certs = getKeystoreManager().loadBlob(VPN_CLIENT_PERP_CERTS);
                debugLog("XXXXXXXXXXXX - QQQQQQQQQQQQQ - hasValidClientCerts() - attempt to read perp.certs Success!!");
                if (certs.length > 0)
                {
                    valid = true;
                }
            }
            catch (final Exception e)
            {
                debugLog("XXXXXXXXXXXX - QQQQQQQQQQQQQ - hasValidClientCerts() - attempt to read perp.certs FAILED!!");
            }
        }
        return valid;
    }

    @Override
    public void updateKeystoreWithNewPassword()
    {
        SecureString oldPwd = null;
        SecureString newPwd = null;
        try
        {
            // Prefers the credential kept after a successful validation, and asks the subclass to
            // read it from the keystore only when that slot is empty or null.
            oldPwd = getOldKeystorePassword();
            if (oldPwd == null || oldPwd.length() == 0)
            {
                oldPwd = getOldPasswordFromKeystore();
                debugLog("RU: updateKeystoreWithNewPassword() retrieved old password from keystore");
            }
            newPwd = getPasswordFromUI();

            final int oldLen = (oldPwd == null ? 0 : oldPwd.length());
            final int newLen = (newPwd == null ? 0 : newPwd.length());
            debugLog("XXXXXX - QQQQQQQQQQQQQQQ - oldPwd.length: " + oldLen + " newPwd.length: " + newLen);

            // The PIN changes only when both passwords are non-empty and differ. Example: old
            // "1234" and new "1234" skip updatePin and the settings save, but both are still
            // cleared in finally.
            if (newPwd != null && newPwd.length() != 0 && oldPwd != null && oldPwd.length() != 0
                && !newPwd.isEqual(oldPwd))
            {
                debugLog("updateKeystoreWithNewPassword() updating keystore with new password");
                getKeystoreManager().updatePin(oldPwd.getArr(), newPwd.getArr());
                // Settings are saved again right after the PIN change, under the new PIN.
                secureSaveVpnSettings();
                debugLog("updateKeystoreWithNewPassword() updating keystore with new password - DONE");
            }
            else
            {
                debugLog("updateKeystoreWithNewPassword() NOT updating. The passwords are the same!!");
            }
        }
        catch (final IKeystoreManagerException e)
        {
            debugLog("updateKeystoreWithNewPassword() updating keystore with new password - Exception - " + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            // The static slot is wiped on success, on a skipped update and on exception alike, so
            // a stale old password is never reused.
            clearOldKeystorePassword();
            if (newPwd != null)
            {
                newPwd.clear();
            }
        }
    }

    /**
     * Sticky for this instance: afterwards onResume no longer resumes the state machine after a
     * return from the background.
     */
    protected void raiseVpnFailure()
    {
        mIsVpnFailed = true;
    }

    protected void createNewKeystore(SecureString pw)
    {
        debugLog("Entering createNewKeystore()");
        try
        {
            // Atlas gateways get the Atlas keystore and Atlas recovery user. Other gateways get a
            // plain keystore, plus a recovery user only if the recovery public key was loaded in
            // onDelayedCreate.
            if(isAtlasGateway())
            {
                debugLog("XXXXXXXXXXXXX - createOrUpdateKeystore() - createNewKeystoreForAtlas()");
                getKeystoreManager().createNewKeystoreForAtlas(pw.getArr());
            }
            else
            {
                getKeystoreManager().createNewKeystore(pw.getArr());
            }
            if(isAtlasGateway())
            {
                debugLog("XXXXXXXXXXXX - createOrUpdateKeystore() - createRecoveryUserForAtlas()");
                getKeystoreManager().createRecoveryUserForAtlas(pw.getArr());
            }
            else if (mServerPublicKey != null)
            {
                getKeystoreManager().createRecoveryUser(pw.getArr(), mServerPublicKey);
            }
            // After the keystore exists, the bundled profile is stored as the public
            // "vpn-settings" blob, followed by the app-expiration timestamp and the next
            // disclaimer expiration.
            getKeystoreManager().savePublicBlob(getKeystoreLocation().getAbsolutePath(), "vpn-settings",
                getInjectedProfileData().getBytes());
            SecurityPolicyManager.getAppExpirationManager().saveTimestampBlob(getKeystoreManager());
            SecurityPolicyManager.getDisclaimerManager().saveNextDisclaimerExpiration(getKeystoreManager());
        }
        catch (IKeystoreManagerException e)
        {
            // A keystore exception skips all remaining steps and is only printed.
            // createOrUpdateKeystore then still calls secureSaveVpnSettings.
            e.printStackTrace();
        }

    }

    protected SecureString loadLastValidatedAtlasCred() throws IOException, IKeystoreManagerException
    {
        return loadLastValidatedAtlasCred(getKeystoreManager());
    }

    /**
     * Returns null when the keystore is not authenticated or the blob is absent; otherwise it
     * decodes the blob bytes as UTF-8.
     */
    protected static SecureString loadLastValidatedAtlasCred(IKeystoreManager keystoreManager) throws IOException, IKeystoreManagerException
    {
        byte[] pwdBlob = null;
        if (keystoreManager.isAuthenticated())
        {
            pwdBlob = keystoreManager.loadBlob("last_validated_atlas_cred_blob");
            if (pwdBlob != null)
            {
              debugLog("Loaded password: length: " + pwdBlob.length);
              return new SecureString(pwdBlob, SecureString.SecCharset.UTF8);
            }
        }
        return null;
    }

    protected SecureString loadSharedVpnKeystoreCred() throws IOException, IKeystoreManagerException
    {
        // Returns null unless the keystore is authenticated. The blob bytes are wrapped with the
        // NONE charset rather than decoded as UTF-8.
        SecureString sharedKeystoreCred = null;
        if (getKeystoreManager().isAuthenticated())
        {
            byte[] byteBlob = getKeystoreManager().loadBlob("vpn_userpass_blob");
            sharedKeystoreCred = new SecureString(byteBlob, SecureString.SecCharset.NONE);
        }

        return sharedKeystoreCred;
    }

    protected String loadVpnBlob() throws IOException, IKeystoreManagerException
    {
        String ret = null;
        if (getKeystoreManager().isAuthenticated())
        {
            // Reads the private "vpn-settings" blob, which is kept apart from the public blob of
            // the same name written in createNewKeystore.
            final byte[] bytes = getKeystoreManager().loadBlob("vpn-settings");
            ret = new String(bytes, "UTF-8");
        }
        return ret;
    }

    protected void saveVpnBlob(String blob) throws IOException, IKeystoreManagerException
    {
        // Does nothing when the keystore is not authenticated; the caller gets no sign that
        // nothing was saved.
        if (getKeystoreManager().isAuthenticated())
        {
            final byte[] bytes = blob.getBytes("UTF-8");
            getKeystoreManager().saveBlob("vpn-settings", bytes);
        }
    }

    protected VpnConnectionHelper getVpnConnectionHelper()
    {
        if (mVpnConnectionHelper == null)
        {
            mVpnConnectionHelper = new VpnConnectionHelper(this, getKeystoreManager());
        }
        return mVpnConnectionHelper;
    }

    @Override
    public boolean isValidKeystoreCredentialFromUser()
    {
        SecureString credential = getPasswordFromUI();
        return isValidKeystoreCredentialFromUser(credential);
    }

    public boolean isValidKeystoreCredentialFromUser(SecureString userCred)
    {
        boolean ret = false;
        // A true result here means a username mismatch, so the PIN is never tried and the method
        // returns false.
        if (validateUsername())
        {
            debugLog("isValidKeystoreCredentialFromUser - failed to validateUsername()");
            ret = false;
        }
        else
        {
            try
            {
                getKeystoreManager().validatePin(userCred.getArr());
                try
                {
                // Once the PIN is valid, a missing recovery user is created: on Atlas when neither
                // recovery blob exists, otherwise when the lockout policy is on and the keystore
                // has no recovery user.
                if(isAtlasGateway() && missingAtlasRecoveryPassOrToken())
                {
                    debugLog("XXXXXXXXXXXXXXX - isAtlasGateway() && missingAtlasRecoveryPassOrToken()  - this is our upgrade path. Don't worry about it for now.");
                    getKeystoreManager().createRecoveryUserForAtlas(userCred.getArr());
                }
                else if (getPassphrasePolicy().requireNumFailedLoginAttemptsBeforeLockout() > 0 &&
                        getPassphrasePolicy().requirePassNumFailedActionLockout())
                {
                    if (!getKeystoreManager().hasRecoveryUser(null))
                    {
                        getKeystoreManager().createRecoveryUser(userCred.getArr(), mServerPublicKey);
                    }
                }
                }
                catch (final IKeystoreManagerException e)
                {
                    // A failed recovery-user creation is only logged and does not make a valid PIN
                    // invalid.
                    debugLog("isValidKeystoreCredentialFromUser - recovery user creation failed: " + e.getMessage());
                }
                // A copy is stored because userCred is wiped in finally;
                // updateKeystoreWithNewPassword later uses this copy as the old password.
                setOldKeystorePassword(userCred.copy());
                ret = true;
            }
            catch (final IKeystoreManagerException ikme)
            {
                if(isAtlasGateway())
                {
                    // On Atlas gateways, a rejected credential is cached natively for later use
                    // through getCachedCandidateCredentialForAtlas.
                    cacheCandidateCredentialForAtlas(userCred.copy());
                }
                ret = false;
            }
            finally
            {
                if (userCred != null)
                {
                    userCred.clear();
                }
            }
        }
        return ret;
    }

    protected boolean missingAtlasRecoveryPassOrToken()
    {
        // Throws instead of returning, because private blobs cannot be read before authentication.
        if(!getKeystoreManager().isAuthenticated()) throw new RuntimeException("Trying to fetch private blobs before keystore is authenticated");
        // True only when both the private passphrase blob and the public token blob are absent;
        // either one alone is enough to return false.
        return !getKeystoreManager().hasBlob(ATLAS_RECOVERY_PASSPHRASE) && !getKeystoreManager().hasPublicBlob(ATLAS_RECOVERY_TOKEN_BLOB);
    }

    protected boolean isCredentialValidationLockedOut()
    {
        return mCredentialValidationLockedOut;
    }

    public boolean isValidCredentialForTimeout()
    {
            final SecureString credential = this.getPasswordFromUI();
            return isValidCredentialForTimeout(credential);
    }

    public boolean isValidCredentialForTimeout(SecureString userCred)
    {
        // Same inverted username check as the login path. A mismatch returns false without a PIN
        // attempt, and the credential is not cleared.
        if (!validateUsername())
        {
            try
            {
                // Unlike the login path, a valid PIN here stores no old password and creates no
                // recovery user.
                getKeystoreManager().validatePin(userCred.getArr());
                return true;
            }
            catch (final IKeystoreManagerException ikme)
            {
                switch (ikme.getCode())
                {
                    default:
                        break;
                    // Any other failure code just returns false and leaves the lockout flag
                    // unchanged.
                    case 14:
                        // Too many failed attempts
                        mCredentialValidationLockedOut = true;
                        break;
                }
            }
            finally
            {
                if (userCred != null)
                {
                    userCred.clear();
                }
            }
        }
        return false;
    }

    public void saveLastSuccessfulGatewayAuthTime()
    {
        GlobalVpnConnectionListener.INSTANCE.saveLastSuccessfulGatewayAuthTime();
    }

    @Override
    public void rewindIfStateChangedWhileInAppPerpProcessing()
    {
        // A credential-store update takes priority over an updated gateway auth time, and only one
        // of the two actions runs.
        if (GlobalVpnConnectionListener.INSTANCE.isLocalCredentialStoreUpdated())
        {
            //The local credential store was updated: load and connect again.
            debugLog(">>>>>> - rewindIfStateChangedWhileInAppPerpProcessing() Calling loadNGo()");
            GlobalVpnConnectionListener.INSTANCE.loadNGo(mSettings);
            // Keeps the password from mSettings as the old password, so the next
            // updateKeystoreWithNewPassword call compares against it.
            setOldKeystorePassword(mSettings.getPassword());
            debugLog(">>>>>> - rewindIfStateChangedWhileInAppPerpProcessing() Calling loadNGo() - DONE");
        }
        else if (GlobalVpnConnectionListener.INSTANCE.isLastSuccessfulGatewayAuthTimeUpdated())
        {
            // Only the last gateway auth time was updated: reconnect with the updated token.
            debugLog(">>>>>> - rewindIfStateChangedWhileInAppPerpProcessing() Calling connectWithUpdatedToken() - DONE");
            GlobalVpnConnectionListener.INSTANCE.connectWithUpdatedToken();
        }
        else
        {
            debugLog(">>>>>> - rewindIfStateChangedWhileInAppPerpProcessing() - Keystore Not Modified, handle the perp ourselves!!!!");
        }
    }

    @Override
    public void cancelCurrentConnection()
    {
        VpnManagerJNI.cancelCurrentConnection();
    }

    @Override
    public boolean hasKeystore()
    {
        return getKeystoreManager().isKeystoreValid();
    }

    @Override
    public boolean hasVpnConfiguration()
    {
        // Also requires stored public VPN settings; a valid keystore alone is not enough.
        return getKeystoreManager().isKeystoreValid() && getPublicVpnSettings() != null;
    }

    @Override
    public boolean isTunnelUp()
    {
        return VpnManagerJNI.isConnected();
    }

    @Override
    public boolean isSSOActive()
    {
        return MapVersionProvider.hasFederationSSO();
    }

    @Override
    public void attemptSSO()
    {
        super.attemptSSO(new Runnable()
        {
            @Override
            public void run()
            {
                // Success is judged by whether the keystore ended up authenticated, and this
                // result drives the machine's SSO success or failure transition.
                if(getKeystoreManager().isAuthenticated())
                {
                    debugLog("We Succeeded SSO !!!!!");
                    mAuthenticatedViaSSO = true;
                    state().succeedSSO();
                }
                else
                {
                    debugLog("We FAILED SSO !!!!!");
                    mAuthenticatedViaSSO = false;
                    state().failSSO();
                }

            }
        });
    }

    @Override
    public void postAuthenticationCreateSSOTicketIfSSO()
    {
        debugLog("**** postAuthenticationCreateSSOTicketIfSSO()");
        createTicketIfSSO();
    }

    @Override
    public boolean isAtlasGateway()
    {
        // Throws an explicit NullPointerException when settings are not loaded yet, so callers
        // fail here instead of deeper inside.
        if(mSettings == null) throw new NullPointerException();

        return mSettings.isAtlasGateway();
    }

    /**
     * Static so it can be called without an activity instance; it reads the bundled VPN profile
     * JSON asset.
     */
    static String getInjectedProfileData(final Context context)
    {
        return AssetUtil.getStringFromAsset(context, "melletra-map/vpn-settings.json", null);
    }

    private String getInjectedProfileData()
    {
        return getInjectedProfileData(this);
    }
}
