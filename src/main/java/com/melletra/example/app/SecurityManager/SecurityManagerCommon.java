/*
 * Base activity that, on creation, gets the keystore manager, sets up SSO and shows a splash
 * layout, then either fetches SSO credentials behind a progress dialog or calls onDelayedCreate
 * straight away for subclasses to continue. When the fetch succeeds and no VPN policy is active,
 * it creates an SSO ticket and finishes with RESULT_OK. Otherwise the dialog's completion runs the
 * postProcessor, which calls onDelayedCreate. The flags mFetchStartedNotFinished and
 * mFetchSucceeded are shared by the dialog's doWork, its onActionCompleted and onPause, which
 * cancels a running fetch and also checks whether a passphrase upgrade can be ended.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletra.android.policy.IPolicyContext;
import com.melletra.android.policy.PolicyContext;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.security.app.PassphrasePolicy;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

/** @brief Provides common functionality for SecurityManagerHeadless and SecurityManagerPassphrase. */
public abstract class SecurityManagerCommon extends Activity {

	private static final boolean ENABLE_DEBUG = false;
	private static final String  TAG          = "^^^^^^^^^^^^^^^^^ - SecurityManagerCommon";

	public static final String EXTRA_PASS_UPGRADE_GET_KEY    = "com.melletra.pass.upgrade.get.key";
	public static final String EXTRA_PASS_UPGRADE_SWITCH_PASS = "com.melletra.pass.upgrade.switch.pass";

	private static final String SSO_FETCH = "Attempting to fetch Multi-App Login Credentials.\n\nPlease wait...";

	private MelletraProgressDialog mFetchSSOProgress;

	/**
	 * True only while doWork is running the fetch, so onPause knows a cancel is needed.
	 */
	private boolean                             mFetchStartedNotFinished = false;
	private boolean                             mFetchSucceeded          = false;
	/**
	 * Static, set once by the static initializer when the class loads, and shared by every
	 * instance.
	 */
	private static PassphrasePolicy             mPassphrasePolicy        = null;
	private IPolicyContext                      mPolCtx                  = null;
	private KeystoreManagerJNI                  mKeystoreManager;
	private UI                                  ui;
	private TextView                            mInstructionWidget;

	protected PassphrasePolicy getPassphrasePolicy(){
		return mPassphrasePolicy;
	}

	protected IPolicyContext getPolicyContext(){
		// Created on first call and reused afterwards.
		if (mPolCtx == null){
			mPolCtx = new PolicyContext( this );
		}
		return mPolCtx;
	}

	static {
		mPassphrasePolicy = MapVersionProvider.getPassphrasePolicy();
	}

	private void debugLog(String msg) {
		if(ENABLE_DEBUG)
			Log.d(TAG, msg);
	}
	public boolean hasPolicyVpn() {
		return SecurityPolicyManager.getVpnManager().isActive();
	}
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		debugLog("onCreate called.");

		// Must be set before initSSO and createTicketIfSSO, which both call into it.
		mKeystoreManager = KeystoreManagerJNI.getInstance(this);
		initSSO();
		createSplashView();
		debugLog( "Entering SecurityManagerCommon.onCreate() - checking federation policy" );
		// The fetch is skipped for UIInstallCertificate, when a VPN policy is active, without
		// federation SSO, or during reauthentication; any of these goes straight to
		// onDelayedCreate.
		if (!(this instanceof UIInstallCertificate) && !hasPolicyVpn() && MapVersionProvider.hasPolicyFederation() && MapVersionProvider.hasFederationSSO() && !MelletraSupportInitializer.isInReauthentication()) {
			debugLog( "SecurityManagerCommon.onCreate() - We are federated with SSO, try doing the fetch" );
			initSSO();
			createSplashView();
			attemptSSO( new Runnable(){
				public void run() {
					debugLog( "Entering onCreate().attemptSSO().Runnable().run() - calling onDelayed Create()" );
					onDelayedCreate( savedInstanceState );
					debugLog( "Entering onCreate().attemptSSO().Runnable().run() - calling onDelayed Create() - DONE" );
				}
			});
		}
		else {
			onDelayedCreate( savedInstanceState );				
		}
	}

	/**
	 * Empty hook for subclasses, run either right away or from the fetch dialog's completion.
	 */
	protected void onDelayedCreate( final Bundle savedInstanceState ){}

	/**
	 * Returns false here, so checkUpgradeCompletion ends no upgrade unless a subclass overrides
	 * this.
	 */
	protected boolean isUpgradeComplete() {
		return false;
	}

	protected boolean isUpgradeOngoing() {
		return getIntent().hasExtra(EXTRA_PASS_UPGRADE_SWITCH_PASS);
	}

	/**
	 * Ends the keystore passphrase upgrade only when the intent carries the switch-pass extra and
	 * the subclass reports completion.
	 */
	private void checkUpgradeCompletion() {
		if (isUpgradeOngoing() && isUpgradeComplete()) {
			mKeystoreManager.endKeystorePassUpgrade();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		checkUpgradeCompletion();
		if (mFetchStartedNotFinished && mFetchSSOProgress != null) {
			if (mFetchSSOProgress.cancel( true )) {
				Log.v( TAG, "cancel" );
			}
		}
	}

	/**
	 * Returns true when the keystore call succeeds; an IKeystoreManagerException is logged and
	 * turned into false rather than thrown.
	 */
	private boolean initSSO() {
		boolean result = false;
		try {
			mKeystoreManager.initSSO( getPackageName(), 600 );
			result = true;
		} catch (IKeystoreManagerException e) {
			Log.v( TAG, "Exeption - code: " + e.getCode() + ", Msg: " + e.getMessage() );
		}
		return result;
	}

	protected void attemptSSO(final Runnable postProcessor) {

		mFetchSSOProgress = new MelletraProgressDialog(this,SSO_FETCH) {
			protected void doWork() {
				mFetchStartedNotFinished = true;
				debugLog( "Calling tryFetchSSOData()" );
				if (MelletraSupportInitializer.tryFetchSSOData(SecurityManagerCommon.this)) {
					debugLog( "Finished tryFetchSSOData() - success - setResult(RESULT_OK) and finish()" );
					mFetchStartedNotFinished = false;
					mFetchSucceeded          = true;
					createTicketIfSSO();
					// Without a VPN policy the activity finishes with RESULT_OK right after the
					// ticket; with one it stays open, so onActionCompleted can run the
					// postProcessor.
					if( hasPolicyVpn() == false ){
						debugLog( "Checking if No has policy Vpn - true" );
						debugLog( "Creating ticket now" );
						setResult( Activity.RESULT_OK );
						finish();
					}
				}
			}
			protected void onActionCompleted() {
				// Runs the postProcessor when the fetch failed or succeeded under a VPN policy; a
				// success without VPN has already finished the activity.
				if (!mFetchSucceeded || (mFetchSucceeded && hasPolicyVpn())) {
					mFetchStartedNotFinished = false;
					postProcessor.run();
				}
				debugLog( "exiting onActionCompleted()" );
				// Reset so that a later attempt starts out as not succeeded.
				mFetchSucceeded = false;
			}
		};
		mFetchSSOProgress.execute();
	}

	public void createSplashView() {
		// Posted through runOnUiThread so the views are built on the UI thread, whichever thread
		// calls this.
		runOnUiThread( new Runnable() {
			public void run() {
				ui = new UI(SecurityManagerCommon.this, 2);
				LinearLayout linearLayoutRoot = ui.getLinearLayoutRoot();

				ui.addMelletraApplicationLabelText( linearLayoutRoot );

				mInstructionWidget = ui.addInstructionWidget( linearLayoutRoot, SSO_FETCH );

				ui.addLinearLayout( linearLayoutRoot );
				ui.setView();
			}
		});
	}

	/**
	 * Launches the home screen in a new task; this activity is not finished here.
	 */
	protected void forceStartHomeScreen(){

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

	}

	protected void createTicketIfSSO() {
		// A ticket is made only with federation policy, federation SSO and a valid keystore; SSO
		// is initialised again first, and a failure is logged, not thrown.
		if(MapVersionProvider.hasPolicyFederation() && MapVersionProvider.hasFederationSSO() && mKeystoreManager.isKeystoreValid()){
			try {
				initSSO();
				KeystoreManagerJNI.createSSOTicket( getPackageName() );
				debugLog("XXXX - createTicketIfSSO() - should have succeeded");
			}
			catch (IKeystoreManagerException e) {
				Log.v( TAG, "Exeption - code: " + e.getCode() + ", Msg: " + e.getMessage() );
			}
		}
	}
}
