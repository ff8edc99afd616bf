/*
 * Drives a passphrase screen. It reads the StateMachine's state, shows the matching prompt, and
 * sends each entered PIN to validation, creation, confirmation or change handlers. Keystore work
 * runs inside KeystoreProgressOperation subclasses: their doWork stores an error text and adjusts
 * the PIN fields, and on completion handleCurrentState reads the state again and redraws the
 * screen or finishes the activity. The fields mOldPin, mNewPin, mHasRequestedChangePin,
 * mIsOldPinValidated and mUserUpdateDecisionState are shared by all these steps, and together they
 * pick which prompt and which handler apply. onShowScreen creates the keystore manager and the
 * state machine that the other methods read, so it must run before them.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melletra.commons.exception.ExceptionHandler;
import com.melletra.commons.lang.SecureString;
import com.melletra.security.app.IKeystoreManager;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.security.app.PassphrasePolicy;
import com.melletra.security.app.StateMachine;
import com.melletra.security.app.StateMachineException;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.File;

public class SecurityManager extends SecurityManagerPassphrase
{
	
    static final int ACTIVITY_DISCLAIMER = 8192;

    private static final String RESET_MSG_WARNING = "Resetting your PIN will result in the loss of your data within this app. If you have permanently lost your PIN and must reset it, tap OK. If you only want to change your PIN, tap Cancel to return to the PIN screen, and then tap 'Change PIN.'";

    private static final boolean ENABLE_DEBUG = false;
 
    private void debugLog(String s)
    {
		// ENABLE_DEBUG is a compile-time false constant, so debugLog writes nothing unless that
		// constant is changed.
		if (ENABLE_DEBUG) {
			Log.i("M_UI", s);
		}
    }

    /**
     * Replaced by createStateMachine when the screen is shown, during a passphrase upgrade and on
     * widget reset. Its getState value selects every branch in handleCurrentState and
     * onPinEntered.
     */
    private StateMachine mStateMachine;
    private KeystoreManagerJNI mKeystoreManager;
    
    /**
     * Null means no new passphrase has been accepted yet. Once doSetInitialPin sets it, the next
     * entry is treated as the confirmation and compared against it in doMatchPins.
     */
    private SecureString mNewPin = null;
    /**
     * Holds the current or old passphrase. Null means it has not been entered, which decides the
     * branch taken in displayGetUserPin and onPinEntered.
     */
    private SecureString mOldPin = null;
    private boolean mHasRequestedChangePin = false; // flag indicate that the user has requested for changing pin
    /**
     * Set true when the keystore accepts the old passphrase, or when a handler treats it as
     * accepted. While it is false, displayGetUserPin discards an entered mOldPin and prompts
     * again.
     */
    private boolean mIsOldPinValidated = false;
    /**
     * Set when userEnteredPin fails with code 13. While it is true, displayGetUserPin swaps the
     * enter button handler, and onChangePinRequest restores that handler and clears the flag.
     */
    private boolean mUserUpdateDecisionState = false;
    private boolean mUserLockComplete= false;
    /**
     * Loaded from an asset in onDelayedCreate only when the lockout policy applies; otherwise it
     * stays null. It is passed to every createRecoveryUser call.
     */
    private String mServerPublicKey = null;
    private File keystore;
    

    
    private static final String MSG_VALIDATE_FIPS = "Validating Melletra encryption module.\n\nPlease wait...";
    
    /**
     * Read once when the class loads. Its positive failed-attempt limit, together with the
     * instance policy's lockout flag, decides whether recovery users are created.
     */
    private static PassphrasePolicy sPassphrasePolicy = MapVersionProvider.getPassphrasePolicy();

    	
    /**
     * Any StateMachineException from the constructor goes to silentlyIgnore, so mStateMachine
     * keeps whatever value it had before.
     */
    private void createStateMachine()
    {
        try {
			mStateMachine = new StateMachine(mKeystoreManager);
		} catch (StateMachineException e) {
			ExceptionHandler.silentlyIgnore(e);
		}
    }

    /**
     * Subclasses put keystore work in doWork. Messages posted there are only stored, and they are
     * applied on completion just before handleCurrentState redraws, so the shown text matches the
     * state reached.
     */
    abstract class KeystoreProgressOperation extends MelletraProgressDialog
    {
        private String mErrorMessage = null;
        
        KeystoreProgressOperation()
        {
            super(SecurityManager.this, "Verifying passphrase.\n\nPlease wait...");
        }
        
        @Override
        protected void onActionCompleted()
        {
            // The null check separates "nothing posted", which keeps the current message, from an
            // empty string, which clears it.
            if (mErrorMessage != null)
                setErrorMessage(mErrorMessage);
            handleCurrentState();
        }
        
        protected void postErrorMessage(int errCode)
        {
            // Numeric error codes are turned into text through the activity's getErrMessage.
            postErrorMessage(SecurityManager.this.getErrMessage(errCode));
        }
        
        protected void postErrorMessage(String msg)
        {
            mErrorMessage = msg;
        }
    }
	
    /**
     * Prompt 6 asks for confirmation once a first passphrase is held in mNewPin; prompt 5 asks for
     * the first entry.
     */
    private void displayGetUserInitialPin()
    {
        if ( newPinEntered() ) {
            // User not satisfied with the initial pin, and entered the 2nd attempt
            setUserPrompts(6);
        } else {
            // First entry
            setUserPrompts(5);  
        }
        clearPinPadText();
    }
	
    /**
     * The branches mirror the change-passphrase branches of onPinEntered, so the prompt matches
     * how the next entry will be handled. During an upgrade, prompts 11 and 12 replace 2 and 3. An
     * old passphrase that was entered but not validated is discarded, so the user enters it again
     * under prompt 1.
     */
    private void displayGetUserPin()
    {
        enablePinPad();

        // determine the state of the app
        if ( mHasRequestedChangePin && !oldPinEntered() && !newPinEntered() ) {
            setUserPrompts(1);
        }
        else if( mHasRequestedChangePin && oldPinEntered() && !enteredPinValidated())
        {
            mOldPin = clearPinReturnNull(mOldPin);
            setUserPrompts(1);
        }
        else if ( mHasRequestedChangePin && oldPinEntered() && !newPinEntered() ) {
            if (isUpgradeOngoing()) {
                setUserPrompts(11);
            } else {
                setUserPrompts(2);
            }
        }
        else if ( mHasRequestedChangePin && oldPinEntered() && newPinEntered() )
        {
            if (isUpgradeOngoing()) {
                setUserPrompts(12);
            } else {
                setUserPrompts(3);
            }

        }
        else if ( mUserUpdateDecisionState ){
            // In the update-decision state, the enter button gets another handler and no prompt is
            // set here.
            changeEnterBtnHandler();
        }
        else {
            // Display the change pin message
            setUserPrompts(0);
            enableChangePinButton(true);
        }

        // Every branch ends with an empty pin pad, so the next entry starts fresh.
        clearPinPadText();
    }
    
    private void doChangePinValidateOldPin(final SecureString pin)
    {
        // Validation is reset first so that a true left over from an earlier attempt cannot
        // survive a failed check.
        setOldPinValidated(false);
        new KeystoreProgressOperation() {
            @Override
            protected void doWork()
            {
                try {
                    mKeystoreManager.validatePin(pin.getArr());
                    // A recovery user is created at most once: only when the policy has a positive
                    // attempt limit and a lockout action, and hasRecoveryUser reports none.
                    if (sPassphrasePolicy.requireNumFailedLoginAttemptsBeforeLockout() > 0
							&& getPassphrasePolicy().requirePassNumFailedActionLockout()) {
						if(!getKeystoreManager().hasRecoveryUser(null)){
							getKeystoreManager().createRecoveryUser(pin.getArr(),mServerPublicKey);
						}
					}
                    setOldPinValidated(true);
                    postErrorMessage("");
                } catch (IKeystoreManagerException ex) {
                    // Codes 12 and 13 both continue without error text: 12 switches to
                    // new-passphrase entry, and 13 marks the old passphrase validated. Code 4
                    // drops mOldPin for another try. Code 14 wipes data if the policy asks for it,
                    // then always finishes. Any other code is rethrown.
                    switch (ex.getCode()) {
                    case 12:
                        postErrorMessage("");
                        setRequireNewPassphraseState();
                        break;
                    case 13:
                        setOldPinValidated(true);
                        postErrorMessage("");
                        break;
                    case 4:
                        postErrorMessage(4);
                        setRequireReenterValidPinState();
                        break;
                    case 14:
                        if (getPassphrasePolicy().requirePassNumFailedActionWipe()) {
                            KeystoreManagerJNI.doWipeData(getFilesDir().getAbsolutePath());
                            MelletraSupportInitializer.createHiddenDataWipedFiles(SecurityManager.this);
                            setResult(MelletraCodes.RESULT_USER_DATA_WIPED);
                        }
                        MelletraSupportInitializer.setStateInPinScreen(false);
                        finish();
                        break;
                    default:
                        throw new RuntimeException("Received exception message: " + ex.getMessage());
                    }
                }
            }
        }.execute();
    }
    
    /**
     * Compares the confirmation copy with the stored mNewPin. On a match, a pending change request
     * sends both old and new values to the state machine; otherwise the initial passphrase is set.
     * On a mismatch, mNewPin is cleared, so the next entry counts as a first entry again. The
     * confirmation copy is cleared in both cases.
     */
    private void doMatchPins(SecureString pin)
	{
        if ( mNewPin.isEqual(pin) )
        {
        	if (mHasRequestedChangePin)
        	{
        		doStateMachineUserEnteredChangePinRequest(mOldPin, mNewPin);
        	}
        	else
        	{
        		doStateMachineUserEnteredInitialPin(mNewPin);
        	}
        }
        else
        {
            setErrorMessage("Passphrases must match.");
            mNewPin = clearPinReturnNull(mNewPin);
        }
		clearPinReturnNull(pin);
	}
    
    /**
     * A result of zero from checkPinAgainstPolicy means the passphrase is accepted, and the copy
     * is kept as mNewPin for the later comparison. Any nonzero code is shown as the checker's
     * message and the rejected copy is cleared, leaving mNewPin unchanged.
     */
    private void doSetInitialPin(final SecureString pin)
	{

		int policyResultError = MapVersionProvider.checkPinAgainstPolicy(pin.getArr());

		if (policyResultError == 0) {
			mNewPin = pin;
			setErrorMessage("");
		} else {
			String errorMessage = MapVersionProvider
					.getPassphraseCheckerErrMessage(policyResultError);
			setErrorMessage(errorMessage);
			clearPinReturnNull(pin);
		}
	}
    
   
    
    private void doStateMachineUserEnteredChangePinRequest(final SecureString oldPin, final SecureString newPin)
    {
		new KeystoreProgressOperation() {
			@Override
			protected void doWork() {
				try {
					mStateMachine.userEnteredChangePinRequest(
							oldPin.getArr(), newPin.getArr());

				} catch (StateMachineException ex) {
					// Code 2 clears both PINs so the old passphrase is entered again. Code 11
					// keeps mOldPin and asks only for a new passphrase. Other codes become a
					// RuntimeException.
					switch (ex.getCode()) {
					case 2:
						postErrorMessage(2);
						setRequireReenterValidOldPinState();
						break;
					case 11:
						postErrorMessage(11);
						setRequireNewPassphraseState();
						break;
					default:
						throw new RuntimeException("Received exception message: " + ex.getMessage());
					}
					// In all cases, print error message before returning.
					postErrorMessage(ex.getMessage());
				}
			}
		}.execute();
	}
    
    /**
     * After the state machine accepts the passphrase, a recovery user is created if the lockout
     * policy applies, and the timestamp blob is then saved through the keystore manager.
     */
    private void doStateMachineUserEnteredInitialPin(final SecureString pin)
	{
		new KeystoreProgressOperation() {
			@Override
			protected void doWork() {
				try {

					mStateMachine.userEnteredInitialPin(pin.getArr());

					if (sPassphrasePolicy.requireNumFailedLoginAttemptsBeforeLockout() > 0
							&& getPassphrasePolicy().requirePassNumFailedActionLockout()) {
						km.createRecoveryUser(pin.getArr(),
												mServerPublicKey);
					}		
					
				
					SecurityPolicyManager.getAppExpirationManager().saveTimestampBlob(mKeystoreManager);
					

				} catch (StateMachineException e1) {
					// A rejected initial passphrase discards mNewPin, so the user restarts with a
					// first entry rather than a confirmation.
					mNewPin = clearPinReturnNull(mNewPin);
					postErrorMessage(e1.getMessage());
				}
				catch (IKeystoreManagerException e2) {
					// A keystore failure here is only passed to debugLog, and no error text is
					// posted.
					debugLog("General keystore manager exception detected. Error=[" + e2.getMessage() + "]");
				}
			}

			
			// Field initializers run while the anonymous operation is constructed, so km is read
			// before execute runs doWork.
			private final IKeystoreManager km = getKeystoreManager();
		}.execute();
	}
    
    private void doStateMachineUserEnteredPin(final SecureString pin)
	{
        new KeystoreProgressOperation() {
            @Override
            protected void doWork()
            {
                try {
                    mStateMachine.userEnteredPin(pin.getArr());
                    if (sPassphrasePolicy.requireNumFailedLoginAttemptsBeforeLockout() > 0
							&& getPassphrasePolicy().requirePassNumFailedActionLockout()) {
						if (!getKeystoreManager().hasRecoveryUser(null)) {
							getKeystoreManager().createRecoveryUser(pin
									.getArr(), mServerPublicKey);
						}
					}
                } catch (IKeystoreManagerException ex) {
                    // Code 4 drops mOldPin for a retry. Codes 11 and 12 switch to new-passphrase
                    // entry, and 2 clears both PINs. Code 13 enters the update-decision state and
                    // appends the exception text to its message. Code 14 clears the pin-screen
                    // flag and posts "LockedOut".
                    switch (ex.getCode()) {
                    case 4:
                        postErrorMessage(4);
                        setRequireReenterValidPinState();
                        break;
                    case 12:
                        postErrorMessage(12);
                        setRequireNewPassphraseState();
                        break;
                    case 14:
                        MelletraSupportInitializer.setStateInPinScreen(false);
                        postErrorMessage("LockedOut");
                        break;
                    case 11:
                        postErrorMessage(11);
             			setRequireNewPassphraseState();
                        break;
                    case 2:
                        postErrorMessage(2);
                        setRequireReenterValidOldPinState();
                        break;
                    case 13:
                        setRequireUserUpdateDecisionState();
                        postErrorMessage(getErrMessage(13) + ex.getMessage());
                        break;
                    default:
                        throw new RuntimeException("Received exception message: " + ex.getMessage());
                    }
                }
            }
        }.execute();
	}
	
	/**
	 * Validates the passphrase restored from the upgrade blob. Any keystore failure becomes a
	 * RuntimeException, because no re-entry prompt exists on this path.
	 */
	private void doUpgradePassValidateOldPin(final SecureString pin) {
		setOldPinValidated(false);
		new KeystoreProgressOperation() {
			@Override
			protected void doWork() {
				try {
					getKeystoreManager().validatePin(pin.getArr());
					setOldPinValidated(true);
				} catch (IKeystoreManagerException ex) {
					throw new RuntimeException("Received exception message: "
							+ ex.getMessage());
				}
			}
		}.execute();
	}

	/**
	 * Returns true while an upgrade is running. In that case handleCurrentState is reached through
	 * the progress operation's completion, not through onShowScreen. If restoring the old
	 * passphrase fails, it returns false and the normal state is shown.
	 */
	private boolean doUpgradeToIfRequired()
    {
        boolean upgrading = isUpgradeOngoing();
        if (upgrading) {
            try {
				char[] oldPassPhrase = getKeystoreManager()
						.restorePassUpgradeBlob();
				mOldPin = new SecureString(oldPassPhrase);
				// Perform all house keeping tasks
				mHasRequestedChangePin = true;
				setRequireNewPassphraseState();
            } catch (IKeystoreManagerException ex) {
                return false;
            }
            // The keystore is shut down and restarted in upgrade mode before the state machine is
            // rebuilt, so the new machine is created after the restart.
            KeystoreManagerJNI.shutdownKeystore();
            getKeystoreManager().startKeystorePassUpgrade();
            createStateMachine();            
            disablePinPad();
			setErrorMessage("The security policy has been updated.");
			doUpgradePassValidateOldPin(mOldPin);
        }
        return upgrading;
    }
 
	private boolean enteredPinValidated()
	{
		return mIsOldPinValidated;
	}
	
    /**
     * The central dispatcher, called after every keystore operation and after the synchronous PIN
     * steps. State 3 wipes both PINs before handing off to the wrapped app. State 5 wipes data
     * only when the policy requires it, but always finishes. State 0 and unknown values throw.
     */
    private void handleCurrentState()
    {
        final int state = mStateMachine.getState();
        switch(state)
        {
        case 0:
            throw new RuntimeException("Assertion failed: StateMachine.INIT should never happen");
            
        case 1:
            displayGetUserPin();
            break;
            
        case 2:
            displayGetUserInitialPin();
            break;

        case 3:
            mOldPin = clearPinReturnNull(mOldPin);
            mNewPin = clearPinReturnNull(mNewPin);
            startWrappedApplication();
            break;
            
        case 4: 
        {
			exitApplication(MelletraCodes.RESULT_EXIT_APP);                   
            break;
        }

        case 5: {
            if (getPassphrasePolicy().requirePassNumFailedActionWipe()) {
                KeystoreManagerJNI.doWipeData( getFilesDir().getAbsolutePath());
                MelletraSupportInitializer.createHiddenDataWipedFiles(this);
                setResult(MelletraCodes.RESULT_USER_DATA_WIPED);
            }
            MelletraSupportInitializer.setStateInPinScreen(false);
            finish();
            break;
        }
       
        default:
            throw new RuntimeException("Assertion failed: unknow state: " + state);
        }
    }

    /**
     * check whether Old Pin such as existing Pin, username, passphrase has been entered
     */
    private boolean oldPinEntered()
    {
        return (mOldPin != null);
    }

    /**
     * check whether new pin has been entered
     */
    private boolean newPinEntered()
    {
        return (mNewPin != null);
    }
    
    /**
     * Show onBackpressed function is overridden. because, if passphrase
     * activity is pressed in wrapped application, the wrapped application
     * shouldn't return to the previous screen instead must finish the entire
     * app
     */
    @Override
    public void onBackPressed()
    {
        // The home screen is started and the pin-screen flag cleared before exitApplication shuts
        // down the keystore and finishes with the back-button result.
        forceStartHomeScreen();
        MelletraSupportInitializer.setStateInPinScreen(false);
        exitApplication(MelletraCodes.RESULT_BACK_BTN_PRESSED);
    }
    
    @Override
    protected void onChangePinRequest()
    {
        // Allowed only in state 1; any other state throws. Clearing both PINs sends the next entry
        // into onPinEntered's first change branch, where it is captured as the old passphrase.
        final int state = mStateMachine.getState();
        if ( 1 != state )
            throw new RuntimeException("Not expected here: Programming Error!! onChangePinRequest():" + " " + state);

        if ( mUserUpdateDecisionState )
        {
            resetEnterBtnHandler();
            mUserUpdateDecisionState = false;
        }

        enableChangePinButton(false);
        setErrorMessage("");
        setInstructionMessage("Please enter your old passphrase:");
        clearPinPadText();
        mHasRequestedChangePin = true;
        mOldPin = clearPinReturnNull(mOldPin);
        mNewPin = clearPinReturnNull(mNewPin);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Only id 0, requested by onWarnResetPinRequest, builds a dialog; other ids return null.
        // OK runs onResetPinRequest, while Cancel only shows a toast and leaves the state
        // untouched.
        Dialog dialog = null;
        switch(id) {
        case 0 :
            // do the work to define the pause Dialog
            dialog = new AlertDialog
                .Builder(this)      // context
                .setTitle("Warning")
                .setMessage(RESET_MSG_WARNING)
                .setPositiveButton(
                                   "OK", 
                                   new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int whichButton) {
                                           Toast.makeText(getBaseContext(), "Resetting device now",
                                                          Toast.LENGTH_SHORT).show();
                                           onResetPinRequest();
                                       }

                                   }
                                   )
                .setNegativeButton(
                                   "Cancel", 
                                   new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int whichButton) {
                                           Toast.makeText(getBaseContext(), "Returning to PIN entry screen",
                                                          Toast.LENGTH_SHORT).show();
                                       }

                                   }
                                   )
                .create();
            break;

        default:
            break;
        }

        return dialog;
    }

    @Override
    protected void onDelayedCreate(Bundle savedInstanceState)
    {
    	super.onDelayedCreate(savedInstanceState);
    	
        debugLog("onCreate() - called. pid=[" + android.os.Process.myPid() + "]");
		setTitle("Melletra MAP Authentication");   
      
    	// The recovery public key is read under the same lockout condition that guards
    	// createRecoveryUser.
    	if (sPassphrasePolicy.requireNumFailedLoginAttemptsBeforeLockout() > 0
				&& getPassphrasePolicy().requirePassNumFailedActionLockout()) {
			mServerPublicKey = AssetUtil.getStringFromAsset(this,
					"melletra-map/keystore_recovery.pem", null);
		}

		showPassphraseIfEnabled();
    }

    private void showPassphraseIfEnabled() {
    	SecurityPolicyManager.getPinManager().show(this);
	}
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        debugLog("onDestroy called.");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resetWidgetContent();
        // Leaving the screen without finishing shuts down the keystore and finishes the activity,
        // so a later visit starts a new activity and a fresh passphrase entry.
        if (!isFinishing())
        {
			KeystoreManagerJNI.shutdownKeystore();
			MelletraSupportInitializer.setStateInPinScreen(false);
			finish();
		}
    }

    @Override
    protected void onPinEntered()
    {
        // The two branches that hand mOldPin to a keystore operation return early and rely on its
        // completion to call handleCurrentState. The others call it here, and doMatchPins can
        // trigger it again through its own operation. Example of a change: the first entry becomes
        // mOldPin and is validated, the second passes the policy check into mNewPin, and the third
        // is matched against it.
        final int state = mStateMachine.getState();
        switch (state)
        {
        case 2:
            if ( newPinEntered())
            {
                doMatchPins(getCurrentPinCopy());
            }
            else
            {
                doSetInitialPin(getCurrentPinCopy());
            }
            break;
        case 1:
            if ( mHasRequestedChangePin && !oldPinEntered() && !newPinEntered() )
            {
                mOldPin = getCurrentPinCopy();
                doChangePinValidateOldPin(mOldPin);
                return;
            }
            else if ( mHasRequestedChangePin && oldPinEntered() && !newPinEntered() ) 
            {
                doSetInitialPin(getCurrentPinCopy());
            }
            else if ( mHasRequestedChangePin && oldPinEntered() && newPinEntered() )
            {
                doMatchPins(getCurrentPinCopy());
            }
            else
            {
                mOldPin = getCurrentPinCopy();
                doStateMachineUserEnteredPin(mOldPin);
                return;
            }
            break;
        default:
            throw new RuntimeException("Not expected here: " + state);
        }
        handleCurrentState();
    }

    public void exitApplication(int retVal)
    {
		// The keystore is shut down before the widgets are reset and the activity finishes with
		// the given result code.
		KeystoreManagerJNI.shutdownKeystore();
    	resetWidgetContent();
    	setResult(retVal);
		finish();
    }

    @Override
    public void finish()
    {
        // Every finish path, including the wipe and lockout branches, dismisses a running progress
        // task first.
        MelletraProgressDialog.dismissProgressTask();
        super.finish();
    }
    
    KeystoreManagerJNI getKeystoreManager()
    {
        return mKeystoreManager;
    }
    
    StateMachine getStateMachine()
    {
        return mStateMachine;
    }

    @Override
    protected boolean isUpgradeComplete()
    {
        // True only when the keystore is open and the state machine reports state 3, the state
        // that handleCurrentState treats as ready to start the wrapped app.
        return getKeystoreManager().isKeystoreOpenAndAccessible() && getStateMachine().getState() == 3;
    }

    @Override
    protected void onResetPinRequest()
    {
        try
        {
            // If the state machine rejects the reset, its message is shown and nothing else
            // changes.
            mStateMachine.userEnteredResetKeystoreRequest();
        }
        catch (StateMachineException ex)
        {
            setErrorMessage(ex.getMessage());
            return;
        }

        // On success any earlier message is replaced by an empty one.
        setErrorMessage("");
        setInstructionMessage(getMsgUserInitPin());
        clearPinPadText();
        // Clearing both PINs and the change flag makes onPinEntered treat the next entries as a
        // new first passphrase and its confirmation.
        mOldPin = clearPinReturnNull(mOldPin);
        mNewPin = clearPinReturnNull(mNewPin);
        mHasRequestedChangePin = false;
        enableChangePinButton(false);
        enableResetPinButton(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    protected void onShowScreen()
    {
        // The keystore manager must exist before the state machine is built, because it is the
        // constructor argument.
        mKeystoreManager = KeystoreManagerJNI.getInstance(this);
        createStateMachine();
        initInitialView();
        // doUpgradeToIfRequired() returns false if no upgrade required.
        // handleCurrentState is called when the upgradeToIfRequired isn't performed / false.
        if(! doUpgradeToIfRequired()) {
        	handleCurrentState();
        }
    }

    /**
     * If the user decides to skip the update then skipping the state machine
     * and start the wrapped application.
     */
    @Override
    protected void onSkipUpdate()
    {
        // Both PINs are wiped before leaving, as handleCurrentState does for state 3.
        mOldPin = clearPinReturnNull(mOldPin);
        mNewPin = clearPinReturnNull(mNewPin);
        startWrappedApplication();
    }

    protected void onWarnResetPinRequest()
    {
        showDialog(0);
    }

    protected void resetWidgetContent()
    {
        // Acts only once the UI exists. Rebuilding the state machine and dropping the change flag
        // returns the screen to its starting branch.
        if (isUiCreated())
        {
            clearPinPadText();
            setErrorMessage("");
            createStateMachine();
            mHasRequestedChangePin = false;
        }
    }
    
    private void setOldPinValidated(boolean b)
	{
		mIsOldPinValidated = b;
	}
    
    /**
     * Marks the old passphrase as accepted and clears only mNewPin. displayGetUserPin and
     * onPinEntered then ask for a new passphrase, while mOldPin is kept for
     * userEnteredChangePinRequest.
     */
    private void setRequireNewPassphraseState()
	{
		mHasRequestedChangePin = true;
		setOldPinValidated(true);
		mNewPin = clearPinReturnNull(mNewPin);
		enableChangePinButton(false);
	}
    
    private void setRequireReenterValidOldPinState()
	{
		// Clearing both PINs puts the change flow back at its first step, entering the old
		// passphrase.
		mNewPin = clearPinReturnNull(mNewPin);
		mOldPin = clearPinReturnNull(mOldPin);
	}

    private void setRequireReenterValidPinState()
	{
		// Clearing only mOldPin lets the next entry be taken again as the current passphrase.
		mOldPin = clearPinReturnNull(mOldPin);
	}

    private void setRequireUserUpdateDecisionState()
	{
		mUserUpdateDecisionState = true;
	}
	
    protected void startWrappedApplication()
    {
    	// RESULT_OK is set before finish so the caller receives it.
    	setResult(Activity.RESULT_OK);
		createTicketIfSSO();
        finish();
    }
	
}
