/*
 * Authenticates without user input by stepping a StateMachine. onCreate builds the machine, then
 * either runs FIPS initialisation in a progress dialog or initialises the security library
 * directly; both paths end in doHeadlessDAR. doHeadlessDAR reads the machine's state and starts a
 * login or keystore-creation dialog, or finishes the activity. Each dialog calls doHeadlessDAR
 * again when done, so the loop runs until the activity finishes. A failed step sets mExitApp, and
 * the next pass finishes with RESULT_CANCELED.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.melletra.commons.exception.ExceptionHandler;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.security.app.StateMachine;
import com.melletra.security.app.StateMachineException;

import java.io.File;

/** @brief Provides Melletra authentication with a blank screen (or a FIPS certification screen). */
public class SecurityManagerHeadless extends SecurityManagerPassphrase {

	public static final String MSG_LOGIN = "Initializing Data Encryption.\nPlease wait...";
	private static final String MSG_VALIDATE_FIPS = "Validating Melletra encryption module.\n\nPlease wait...";

	private static final String TAG       = "SecurityManagerHeadless";
	private static final boolean ENABLE_DEBUG = false;

	private StateMachine        mStateMachine;
	private boolean             mExitApp = false;
	private File                keystore;
	/**
	 * Separate from the base class's private field of the same type; set in onCreate from the same
	 * getInstance call.
	 */
	private KeystoreManagerJNI  mKeystoreManager;

	private void debugLog(String msg) {
		if(ENABLE_DEBUG)
			Log.d(TAG, msg);
	}
	/** This is a base class for operations that manipulate the key store. The base class handles the
	 * details of adjusting the GUI for the CreateKeystore process and returning to the state machine. */
	abstract class KeystoreProgressOperation extends MelletraProgressDialog {

		/**
		 * Stored during doWork and shown only in onActionCompleted.
		 */
		private String mErrorMessage = null;

		KeystoreProgressOperation() { super( SecurityManagerHeadless.this, MSG_LOGIN ); }

		@Override
		protected void onActionCompleted() {
			if (mErrorMessage != null) {
				setErrorMessage( mErrorMessage );
			}
			// Every operation hands back to doHeadlessDAR, which picks the next step from the
			// machine's new state.
			doHeadlessDAR();
		}

		/**
		 * Maps the code to text through getErrMessage before storing it.
		 */
		protected void postErrorMessage( int errorCode ) { postErrorMessage( getErrMessage( errorCode ) ); }

		protected void postErrorMessage( String farewell ) { mErrorMessage = farewell; }
	}

	@Override
	protected void onChangePinRequest() {
	}

	@Override
	protected void onSkipUpdate() {
	}

	class InitFIPS extends MelletraProgressDialog {

		InitFIPS() { super( SecurityManagerHeadless.this, MSG_VALIDATE_FIPS ); }  

		@Override
		protected void doWork() {
			// The module is initialised inside the dialog's work, while the security library setup
			// is posted to the UI thread.
			KeystoreManagerJNI.initializeMss( SecurityManagerHeadless.this );
			SecurityManagerHeadless.this.runOnUiThread(new Runnable() {
				public void run() {
					initializeSecurityLibrary();
				}});
		}

		@Override
		protected void onActionCompleted() {
			doHeadlessDAR();
			debugLog("InitFIPS - onActionCompleted() called.");
		}
	}
	protected void initializeSecurityLibrary(){
		SecurityPolicyManager.initializeSecurityServices();
		/* Register the Melletra clipboard listener with the security policy manager */
		SecurityPolicyManager.getClipboardManager().init( this );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("Melletra MAP Authentication");

		boolean isFIPSMode = KeystoreManagerJNI.isFIPS();

		mKeystoreManager = KeystoreManagerJNI.getInstance( this );
		// Must run before doHeadlessDAR; if the constructor throws, mStateMachine stays null and
		// doHeadlessDAR finishes with RESULT_CANCELED.
		createStateMachine();

		if ( isFIPSMode ) {
			new InitFIPS().execute();
		} else {
			initializeSecurityLibrary();
			doHeadlessDAR(); // kick off progress loop
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		debugLog("onDestroy called.");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resetWidgetContent();
		// A pause while not finishing, such as going to the background, shuts the library down and
		// ends with RESULT_BACK_GROUNDED; a pause during finish skips this.
		boolean finishing = isFinishing();
		if (!finishing) {
			KeystoreManagerJNI.shutdownLibrary();
			setResult(MelletraCodes.RESULT_BACK_GROUNDED);
			finish();
		}
	}

	@Override
	protected void onPinEntered() {
	}
	@Override
	protected void onResetPinRequest() {
	}
	@Override
	public void finish() {
		// Dismisses any shown progress dialog before the activity goes away.
		MelletraProgressDialog.dismissProgressTask();
		super.finish();
	}

	@Override
	public void onBackPressed() {
		exitApplication( MelletraCodes.RESULT_BACK_BTN_PRESSED );
	}

	/**
	 * A StateMachineException is ignored, which leaves mStateMachine at its previous value, or
	 * null on the first call.
	 */
	private void createStateMachine() {
		try {
			mStateMachine = new StateMachine(mKeystoreManager);
		} catch (StateMachineException e) {
			ExceptionHandler.silentlyIgnore(e);
		}
	}

	private void doHeadlessKeyStoreCreation() {
		new KeystoreProgressOperation() {
			protected void doWork() {
				try {
					mStateMachine.doHeadlessKeyStoreCreation();
				} catch (StateMachineException e) {

					Log.d("SecurityManagerHeadless", "doHeadlessKeyStoreCreation() - statemachine.doHeadlessKeyStoreCreation() - Got Exception!!!");
					// Set in doWork and read by doHeadlessDAR from onActionCompleted, which then
					// ends the activity with RESULT_CANCELED.
					mExitApp = true;
				}
			}
		}.execute();

	}

	private void doHeadlessLogin() {
		new KeystoreProgressOperation() {
			protected void doWork() {
				try {
					mStateMachine.doHeadlessLogin();
				} catch (StateMachineException e) {
					Log.d("SecurityManagerHeadless", "doHeadlessLogin() - statemachine.doHeadlessLogin() - Got Exception!!! " + e.getMessage()  +", " + e.getCode());
					mExitApp = true;
				}
			}
		}.execute();

	}

	public void doHeadlessDAR() {        
		// For example, after a failed login mExitApp is true, so this pass cancels instead of
		// reading the state.
		if ( mExitApp || mStateMachine == null ){
			Log.d("XXXXXXXXXXXXXXXX", "Something went wrong, exiting app !!!!!!");
			// notify caller that we're finishing with a cancel
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			int state = mStateMachine.getState();
			// State 1 starts a login, 2 creates a keystore, 3 returns success, 4 cancels; 0 and
			// any other value throw.
			switch (state) {
			case 0:
				throw new RuntimeException("Assertion failed: StateMachine.INIT should never happen");

			case 1:
				doHeadlessLogin();
				break;

			case 2:
				doHeadlessKeyStoreCreation();
				break;

			case 3:
				startWrappedApplication();
				break;

			case 4:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			default:
				throw new RuntimeException("Assertion failed: unknow state: " + state);
			}
		}
	}

	/** Resets GUI elements to a known state. Called from onPause. */
	protected void resetWidgetContent() {
		// Only runs once the UI exists; a new StateMachine is built so that a later run starts
		// from its initial state.
		if ( isUiCreated() ) {
			clearPinPadText();
			setErrorMessage( "" );
			createStateMachine();
		}
	}

	KeystoreManagerJNI getKeystoreManager() { return mKeystoreManager; }

	StateMachine getStateMachine() { return mStateMachine; }

	private void startPassUpgradeIfRequired() {
		// Only when the intent carries the get-key extra; a failure is only debug-logged, and
		// RESULT_OK is still set afterwards.
		if (getIntent().hasExtra(EXTRA_PASS_UPGRADE_GET_KEY)) {
			try {
				getKeystoreManager().doHeadlessUpgradeFrom();
			} catch (IKeystoreManagerException e) {
				debugLog( "startPassUpgradeIfRequired - unable to save pass upgarde blob" );
			}
		}
	}

	protected void startWrappedApplication() {
		startPassUpgradeIfRequired();
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void exitApplication( int a_result ) {
		// Shuts the library down before finishing with the given code; the back button passes
		// RESULT_BACK_BTN_PRESSED.
		KeystoreManagerJNI.shutdownLibrary();
		resetWidgetContent();
		setResult(a_result);
		finish();
	}
}
