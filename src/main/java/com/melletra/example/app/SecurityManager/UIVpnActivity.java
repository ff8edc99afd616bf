/*
 * Runs the VPN sign-in screen. It loads a VpnSetting profile into mSettings, from the injected
 * JSON or from the keystore, and lets the user edit it through hand-built forms, server-described
 * PerpScreen forms or a PIN pad. setupVpnConnection then pushes the profile into VpnManagerJNI and
 * the activity waits for the outcome. The flow is driven by the state machine returned by state():
 * its callbacks (the ui*, do* and reject* overrides) build screens, and user actions or results
 * call back into state() transitions. In cert-enrollment mode, native events arrive through
 * GlobalVpnConnectionListener into PerpCallBack while a 60-second timer bounds the wait; otherwise
 * doVpnConnectionPollingInternal polls native state on a background progress task, which is also
 * where most keystore checks run.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melletra.android.mag.NetSSOManager;
import com.melletra.android.mag.PerpControl;
import com.melletra.android.ui.builder.PerpScreen;
import com.melletra.android.ui.builder.UIWindowManager;
import com.melletra.android.ui.parser.JsonParser;
import com.melletra.android.ui.widget.IMAndroidWidget;
import com.melletra.android.ui.widget.MEditText;
import com.melletra.appcontrol.vpn.Tools;
import com.melletra.commons.file.FileContent;
import com.melletra.commons.lang.SecureString;
import com.melletra.commons.lang.StringUtils;
import com.melletra.io.MelletraAssetData;
import com.melletra.security.app.IKeystoreManager;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.security.app.PassphrasePolicy;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import statemap.StateUndefinedException;

/**
 * Activity driven by the state machine of its base class; mSettings, mInPerpProcessing,
 * mAuthenticatedViaSSO and mAtlasModeBackgrounded are assigned here but inherited, so they are
 * shared with that base.
 */
public class UIVpnActivity extends VpnActivityBase
{
    /**
     * Log tag used by debugLog and by the few direct Log.d calls, which log regardless of
     * ENABLE_DEBUG.
     */
    private static final String TAG = "******************* - UIVpnActivity.java";
	private static final String VPNPROFILE = "map-vpn-profile.json";
	/**
	 * Name of the public keystore blob whose presence means a PIN has been set. onNewPinCreated
	 * writes it, and pinWasCreated and needsPinCreation test for it, so removing the blob makes
	 * the PIN flow start over.
	 */
	private static final String PUBLIC_BLOB_PIN_SETUP = "WAS_PIN_CREATE_BY_USER";
	private static final String ASSET_SCREENS = "screens";
	private static final String ASSET_STYLES = "melletra-map/vpn/styles";

	/**
	 * Flag value passed to setImeOptions on API 11 and later in setupInputText; below that level
	 * IME_FLAG_NO_EXTRACT_UI is used instead, so on either path the soft keyboard does not take
	 * over the whole screen.
	 */
	private static final int API11_IME_FLAG_NO_FULLSCREEN = 0x2000000; // API level 11
	/**
	 * Request code for the P12 file picker; onActivityResult treats only a result carrying this
	 * code as a picked certificate.
	 */
	private static final int CODE_ACTIVITY_CHOOSER = 1;
	private static final String VPN_PROGRESS_ERROR_TITLE = "Connectivity Error";
	private static final String VPN_PROGRESS_ERROR_DATA  = "Invalid data was received from the gateway.";
	private static final String VPN_PROGRESS_INITIALIZING = "Connecting to gateway...";
	private static final String VPN_PROGRESS_WAITING_FOR_GATEWAY = "Waiting for gateway...";
	private static final String MSG_ERR_CONNECTION_TITLE = "Secure Connection Failed";
	/**
	 * Shared bound for both waiting paths: the polling loop in doVpnConnectionPollingInternal and
	 * the timer armed by startAtlasConnectionTimer.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 60000;
	private static final String MSG_ERR_CONNECTION_WHILE_IN_APP = "Secure Connection Lost";
	private static final String MSG_ERR_CONNECTION_GENERIC = 
			"The network gateway could not be reached.  Please try again later, or, if the problem persists, contact your network administrator.";
	private static final String TOAST_NO_CONNECTIVITY = "Network access is down.  Please try again later.";
	
	/**
	 * Intent extra whose presence makes onDelayedCreate go straight to the session-timeout path
	 * instead of a normal start.
	 */
	public static final String TIMEOUT_FLAG = "vpn_device_session_timeout";
	private static final String MSG_CREDS_MAY_HAVE_CHANGED_TITLE = "Multiple Failed Login Attempts";
	private static final String MSG_CREDS_MAY_HAVE_CHANGED =
			"Have your credentials changed recently? If so, please enter your OLD credentials first.  Then, when prompted, login with your new credentials.";
	private static final String INSTRUCTION_VPN_RENTER_CREDS = "Please re-enter credentials.";
	/**
	 * Passed with the policy's lockout count to Tools.calcChangePasswordWarningFrequency in
	 * uiProcessInvalidKeystoreCredential. The result decides on which failed attempt the
	 * "credentials may have changed" dialog appears.
	 */
	private static final int CREDS_WARNING_THRESHOLD = 2;
	/**
	 * Pause, in milliseconds, that keeps a rejection or failure message on screen before the state
	 * machine moves on. The caller's own thread is the one that sleeps.
	 */
	private static final int REJECT_MESSAGE_VIEW_TIME = 4000;//ms
	private static final String INSTRUCTION_FORGOT_PIN_AUTH_REQUEST = "Please enter your credentials to reset PIN";

	/**
	 * Compile-time switch read by debugLog; while it is false, no debugLog call writes anything.
	 */
	private final static boolean ENABLE_DEBUG = false;

	/**
	 * Intent extra carrying a server UI request; onDelayedCreate renders it at once and moves the
	 * state machine to its perp state.
	 */
	public static final String PERP_PAYLOAD_INTENT_EXTRAS = "perp_payload";

	public static final String MSG_VPN_CREDENTIALS = "Verifying VPN credentials.\nPlease wait...";
	public static final String MSG_VPN_CREDENTIALS_CHANGED =
			"The VPN credentials/settings are not valid anymore. The username/password for the VPN might have changed.\nEnter the new credentials";
	public static final String MSG_VPN_INVALID_CREDENTIALS = "Authentication Failed.";
	public static final String MSG_VPN_PENDING_CONNECTION = "VPN connected\n Storing settings";
	public static final String MSG_VPN_SHOW_BUSY = "Verifying VPN credentials.\nPlease wait...\nVPN connected\n Storing settings";

	private final static int BINARY_SEMAPHORE = 1;
	/**
	 * Doubles as the mainEvent value that PerpCallBack treats as a request/response event rather
	 * than a connection-state change; the constants that follow are the sub-event codes it
	 * switches on.
	 */
	public final static int VPNC_PERP_EVENT_FAIL = 0;
	public final static int VPNC_PERP_EVENT_DISPLAY_UI = 1;
	public final static int VPNC_PERP_EVENT_DEFER_AUTH_UI = 2;
	public final static int VPNC_PERP_EVENT_AUTHENTICATION_SUCCESS = 3;
    public final static int VPNC_PERP_EVENT_STORE_RECONNECT_PARAMS = 4;
    public final static int VPNC_PERP_EVENT_POPULATE_RECONNECT_REQUEST_IF_POSSIBLE = 5;
    public final static int VPNC_PERP_EVENT_HANDLE_AUTH_REQUEST = 6;
    public final static int VPNC_PERP_EVENT_GENERATE_CERT = 7;
    public final static int VPNC_PERP_EVENT_INSTALL_CERT = 8;
    public final static int VPNC_PERP_EVENT_SET_CONFIG = 9;
    public final static int VPNC_PERP_EVENT_RECOVERY_RESPONSE = 10;
    public final static int VPNC_PERP_EVENT_SUCCESS = 11;
    public final static int VPNC_PERP_EVENT_EXTERNAL_VALIDATION_FAILURE = 14;
	//
	// Added for Atlas support
	//
	private static String mAtlasAuthErrorMsg = null;  // fail message to display when recreating UI on pause/resume
	
	/**
	 * The form widgets below are created by the setup* builders only when the current form needs
	 * them, and stay null otherwise. Readers such as updateSettingsFromWidgets, getSpinnerValue
	 * and selectSpinnerIndexValue skip null widgets.
	 */
	private Button 		mLoadP12Widget;
	private ProgressDialog mVpnProgressDialog;
	private TextView 	mP12Warning;
	private TextView 	mErrorWidget;
	private EditText 	mPskWidget;
	private EditText 	mVpnGroupWidget;
	private EditText 	mP12PasswordWidget;
	private Spinner 	mIkeIdentityTypeWidget;
	private Spinner 	mDhGroupWidget;
	private Spinner 	mSuiteBWidget;
	private Spinner 	mPhase1ModeWidget;
	/**
	 * Either a Spinner of known servers or an EditText hostname, depending on the type returned by
	 * mSettings.getHostname(). It stays null when the hostname is hidden.
	 */
	private View 		mServerWidget;
	private EditText 	mUsernameWidget;
	private EditText 	mUserEmailAddressWidget;
	private EditText 	mPasswordWidget;
	private Spinner 	mPfsWidget;

	/**
	 * True from launching the file picker until onActivityResult, so that onPause does not finish
	 * the activity while the picker covers it.
	 */
	private boolean		mInFileSelection = false;
	/**
	 * Message handed to each new KeystoreProgressOperation in its constructor, so it has to be
	 * assigned before runInProgressThread is called.
	 */
	private String 		mKeystoreProgressMsg;
	/**
	 * Points at the running progress operation only while its doWork runs; runInProgressThread
	 * clears it in a finally block.
	 */
	private KeystoreProgressOperation mProgress;
	/**
	 * At most one informational dialog is kept; uiShowInformationalDialog dismisses the previous
	 * one before showing the next.
	 */
	private AlertDialog mInformationalDialog;
	
	private NetSSOManager	mNetSSOManager;

	//
	// Added for Atlas cert enrollment support
	//
    private PerpScreen mCurrentPerpScreen;
	/**
	 * The last rendered PerpScreen; in cert-enrollment mode setErrorMessage writes errors into it
	 * instead of into mErrorWidget.
	 */
	public  PerpScreen getCurrentPerpScreen() { return mCurrentPerpScreen; }
	public void setCurrentPerpScreen(PerpScreen s) { mCurrentPerpScreen = s; }
	private String mUserName;
	/**
	 * Second copy of the typed password, set alongside the password in mSettings by
	 * updateSettingsFromWidgets and updateSettingsFromPerpWidgets.
	 */
	private SecureString mUserCredential;
	private Map<String, IMAndroidWidget> mPerpAndroidWidgetsMap = null;

	/**
	 * Count of failed credential checks since the last "credentials may have changed" warning.
	 * uiProcessInvalidKeystoreCredential increments it and resets it to zero when the warning is
	 * shown.
	 */
	private int 		mValidateCredentialAttempt = 0;
	
	//PIN
	private PinPadScreen mPinPadScreen = null;
	/**
	 * Change PIN menu item, created once in onCreateOptionsMenu and enabled by
	 * onPrepareOptionsMenu only while the PIN pad is in LOGIN mode.
	 */
	MenuItem miChangePin = null;
	/**
	 * Read once per instance. When it is false, pinWasCreated and needsPinCreation both return
	 * false and every PIN branch is skipped.
	 */
	private final boolean hasPinPolicy = MapVersionProvider.vpnPinAuthEnabled();
	
	/**
	 * Callback the PIN pad hands to the handlers in pinPadScreenActions; they report the
	 * keystore's verdict on the entered PIN through it from the background thread.
	 */
	public interface OnAuthenticationResult
	{
		void onPinValidationFailure(IKeystoreManagerException e);

		void onPinValidationSuccess();
	}

	/**
	 * Unit of work that runInProgressThread runs on the progress task's background thread. The
	 * task is passed in so the work can update its status text or check for cancellation.
	 */
	interface IWork
	{
		void doWork(KeystoreProgressOperation progress);
	}

	abstract class KeystoreProgressOperation extends MelletraProgressDialog {
		KeystoreProgressOperation() {
			// The dialog text is taken from mKeystoreProgressMsg at construction time, so a later
			// change to that field does not affect a task already created.
			super(UIVpnActivity.this, mKeystoreProgressMsg);
		}

		@Override
		protected void onActionCompleted() {
			// nothing to do when the operation completes
		}

		protected void postErrorMessage(int messageId) {
		}

		protected void postErrorMessage(String errorMessage) {
		}
	}

	/**
	 * Adds an "Edit VPN Settings" button. On click it copies the form into mSettings, then checks
	 * the typed credential against the keystore on a background task. A valid credential moves the
	 * state machine to edit; an invalid one moves it to fail.
	 */
	private Button addEditSettingsButton(LinearLayout layout) {
		debugLog("Entering addEditSettingsButton()");
		Button button = new Button(this);
		button.setText("Edit VPN Settings");
		layout.addView(button, makeLinearLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
			    updateSettingsFromWidgets();
				mKeystoreProgressMsg = MSG_VPN_CREDENTIALS;

				runInProgressThread(new IWork() {
					@Override
					public void doWork(KeystoreProgressOperation progress) {
						progress.setStatusMessage("Validating credentials against keystore");
						if (isValidKeystoreCredentialFromUser()) {
							state().edit();
						} else {
							state().fail();
						}
					}
				});
			}
		});
		return button;
	}
	/**
	 * Adds a button that opens an external file picker for a P12 certificate; the picked file is
	 * loaded later in onActivityResult.
	 */
	private Button addLoadP12Button(LinearLayout layout) {
		debugLog("Entering addLoadP12Button()");
		Button button = new Button(this);
		button.setText("Load P12 certificate");
		layout.addView(button, makeLinearLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent i = new Intent("org.openintents.action.PICK_FILE");
					i.putExtra("org.openintents.extra.TITLE", "Select P12 certificate");
		            // The state machine enters its browsing state before the picker starts.
		            // mInFileSelection is set only after startActivityForResult returns, so when
		            // no picker exists the flag stays false and a toast is shown instead.
		            state().browseForFile();
					startActivityForResult(i, CODE_ACTIVITY_CHOOSER);
					mInFileSelection = true;
				} catch (ActivityNotFoundException e) {
					Toast.makeText(UIVpnActivity.this, "Error: A file manager is needed\nPlease install 'OI File Manager'", Toast.LENGTH_LONG).show();
				}
			}
		});
		return button;
	}
	/**
	 * One-pixel-high horizontal rule between groups of fields.
	 */
	private void addSeparator(LinearLayout layout) {
		View sep = new View(UIVpnActivity.this);
		sep.setBackgroundColor(0xff106510);
		layout.addView(sep, makeLinearLayout(LayoutParams.MATCH_PARENT, 1));
	}
	private boolean authenticatedViaSSO() {
		return mAuthenticatedViaSSO;
	}
	
	/**
	 * Builds the JSON string sent to native as the reply to a server form. A null map, used when a
	 * PIN replaces the form, yields only the last validated password, and a failure loading it
	 * leaves the password out. Otherwise each widget with a non-empty value is written under its
	 * id. If a password is present but no username, the keystore's single user name is added.
	 * Example: widgets username "", password "abc" and otp "123" give
	 * {"password":"abc","otp":"123"}, plus a "username" taken from the keystore.
	 */
	public static String buildUIResponseJSON(Map<String, IMAndroidWidget> widgetsMap, IKeystoreManager keystoreManager) 
	{
		boolean hasUserNameWidget = false;
		boolean hasPasswordWidget = false; 
		JSONObject jsonObj = new JSONObject();
		if (widgetsMap == null)
		{
			// null widgetsMap means user is responding with stored creds via PIN screen.
			try 
			{
				jsonObj.put("password", loadLastValidatedAtlasCred(keystoreManager).toString());
				hasPasswordWidget = true;
			} 
			catch (Throwable e) 
			{
				debugLog("got exception: " + e.getMessage());
			} 
		}
		else
		{
			for( Map.Entry<String, IMAndroidWidget> entry: widgetsMap.entrySet())
			{
					String id = entry.getKey();
					String value = entry.getValue().getValue();
					if (value != null && value.length() != 0)
					{
						try 
						{
							jsonObj.put(id, value);
							// The flags are set only after a successful put, so an empty username
							// widget counts as absent and triggers the keystore fallback below.
							if (entry.getKey().equals("username")) hasUserNameWidget = true;
							if (entry.getKey().equals("password")) hasPasswordWidget = true;
						} 
						catch (JSONException e) 
						{
							debugLog("got JSON exception: " + e.getMessage());
						}
					} 
			}
		}
		
		if (hasPasswordWidget && !hasUserNameWidget) 
		{
			try 
			{
				jsonObj.put("username", getAssertSingleUserModeKeystoreUserName(keystoreManager));
			} 
			catch (JSONException e) 
			{
				debugLog( "got JSON exception: " + e.getMessage());
			}
		}
		return jsonObj.toString();
	}

	/**
	 * Returns true when the active network is connected or connecting. Otherwise it posts a
	 * "network down" toast to the UI thread and returns false, and callers then send nothing. A
	 * SecurityException while asking means connectivity cannot be checked, and it is treated as
	 * available.
	 */
	private boolean checkAndWarnConnectivity(Context mContext)
	{
		try
		{
			ConnectivityManager mgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mgr != null)
			{
				NetworkInfo ni = mgr.getActiveNetworkInfo();
				if (ni != null && ni.isConnectedOrConnecting())
				{
					return true;
				}
			}
			// no connectivity, warn the user
			runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					Toast.makeText(mContext, TOAST_NO_CONNECTIVITY, Toast.LENGTH_LONG).show();
				}
			});
		}
		catch (SecurityException e)
		{
			// connectivity can't be checked, assume it is available
			return true;
		}
		return false;
	}
	//
	// Same check as above, but without warning the user
	//
	static boolean checkNetworkConnectivity(Context context)
	{
		// Unlike checkAndWarnConnectivity, this shows nothing and returns false when no
		// ConnectivityManager is available; a SecurityException still counts as connected.
		try
		{
			ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mgr != null)
			{
				NetworkInfo ni = mgr.getActiveNetworkInfo();
				return (ni != null && ni.isConnectedOrConnecting());
			}
			return false; 
		}
		catch (SecurityException e)
		{
			// connectivity can't be checked, assume it is available
			return true;
		}
	}
	private void clearAtlasAuthErrorMsg()
	{
		mAtlasAuthErrorMsg = null;
	}
	
	private static void debugLog(String dbgMsg)
	{
		if (ENABLE_DEBUG)
		{
			Log.d(TAG, dbgMsg);
		}
	}
	/**
	 * Runs on the UI thread and nulls the field, so the next getBusyDialog call builds a new
	 * dialog.
	 */
	private void dismissBusyDialog()
	{
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				if (mBusyDialog != null)
				{
					mBusyDialog.dismiss();
				}
				mBusyDialog = null;
			}		
		});
	}
	/**
	 * Shows progress, then arms the connection timer before setupVpnConnection hands the
	 * credentials to native. This way the timeout also covers the authenticate call; PerpCallBack
	 * stops the timer on most events.
	 */
	private void doAtlasVpnConnection()
	{
		uiShowProgressWidget("Initiating secure uplink...");
		startAtlasConnectionTimer();
		setupVpnConnection();
	}
	
	/**
	 * Path used outside cert-enrollment mode. It runs the polling loop on a background progress
	 * task, so the UI thread stays free during a wait of up to 60 seconds.
	 */
	private void doVpnConnectionPolling() 
	{
		mKeystoreProgressMsg = MSG_VPN_CREDENTIALS;

		runInProgressThread(new IWork() 
		{
			@Override
			public void doWork(KeystoreProgressOperation progress) 
			{
				doVpnConnectionPollingInternal(progress);
			}
		});
	}
	
	private void doVpnConnectionPollingInternal(KeystoreProgressOperation progress) {
		debugLog("Entering doVpnConnectionPollingInternal()");
		int state;
		String message;
		// Settings are pushed and native authentication is started before the clock starts, so the
		// 60 seconds count only the wait for a result.
		setupVpnConnection();
		final long tStart = SystemClock.elapsedRealtime();
		// Each pass sleeps 250 ms and reads native state. The loop goes round again only through
		// continue: while state is 2 or lower, while native reports it is connecting, or after an
		// interrupt. Connection, failure, a data wipe or a cancelled task all reach the return
		// below; running out of time reaches the timeout transition.
		while ((SystemClock.elapsedRealtime() - tStart) < CONNECTION_TIMEOUT_MS) 
		{
			try 
			{
				Thread.sleep(250);
				if (!progress.isCancelled())
				{
					long msec = SystemClock.elapsedRealtime() - tStart;

					message = VpnManagerJNI.getProgress();
					state = VpnManagerJNI.getState();

					// When the OCSP policy action is wipe and a wipe has been requested, local
					// data is wiped, the marker files are created and the PIN-screen flag is
					// cleared. The activity then finishes with RESULT_USER_DATA_WIPED, without any
					// state transition.
					if (MapVersionProvider.isOCSPActionWipe() &&  MelletraSupportInitializer.getIsDataWipeRequested())
					{
						KeystoreManagerJNI.doWipeData(getFilesDir().getAbsolutePath());
						MelletraSupportInitializer.createHiddenDataWipedFiles(this);
						MelletraSupportInitializer.setStateInPinScreen(false);
						setResult(MelletraCodes.RESULT_USER_DATA_WIPED);//data wipe
						finish();
					}
					else if (state <= 2) 
					{
						// Early native states only refresh the status text. For example, 1750 ms
						// elapsed shows "Elapsed time: 1s." because msec / 1000 truncates.
						progress.setStatusMessage(String.format("Elapsed time: %ss.\nSTATE=%d\nMESSAGE=%s", Long.toString(msec / 1000), state, "Initializing VPN"));
						continue;
					} 
					else 
					{
						progress.setStatusMessage(String.format("Elapsed time: %ss.\n%s", Long.toString(msec / 1000), message));
						if (VpnManagerJNI.isConnected()) 
						{
							progress.setStatusMessage(MSG_VPN_PENDING_CONNECTION);
							Thread.sleep(250);

							debugLog("VPN Connected. Setting JNI username to: " + mSettings.getUsername());
							// The username is handed to the keystore only when the profile needs
							// one, and the keystore manager is fetched before the static
							// setUserName call.
							if (mSettings.authenticationNeedsUsername())
							{
								getKeystoreManager();
								KeystoreManagerJNI.setUserName(mSettings.getUsername());
							}
							state().connected();
						}
						else
						{
							// While native is still connecting, polling continues. Otherwise the
							// failure reason stays on screen for REJECT_MESSAGE_VIEW_TIME before
							// the fail transition.
							if (VpnManagerJNI.isConnecting()) 
							{
								continue;
							}
							progress.setStatusMessage("VPN connection failed" + "\n" + VpnManagerJNI.getFailureReason());
							Thread.sleep(REJECT_MESSAGE_VIEW_TIME);
							state().fail();
						}
					}
				}
			} 
			catch (InterruptedException e) 
			{
			    // An interrupted sleep is not a failure; polling simply resumes until the
			    // deadline.
			    debugLog("UIVpnActivity - InterruptedException error");
			    continue;
			}
			catch (Throwable e)
			{
				// Any other error, including one thrown by a state transition, ends polling with a
				// fail transition.
				e.printStackTrace();
				state().fail();
			}
			return;
		}
		// Reached only when 60 seconds pass while native stays in an early or connecting state.
		state().timeout();
	}
	/**
	 * Built lazily and kept until dismissBusyDialog nulls it.
	 */
	private ProgressDialog getBusyDialog()
	{
		if (null == mBusyDialog)
		{
			mBusyDialog = new ProgressDialog(this);
		}
		return mBusyDialog;
	}
	
	private String getEditTextContent(EditText textbox) 
	{
		return (textbox != null) ? textbox.getText().toString() : null;
	}
	
	private IGlobalMapState getGlobalMapState()
	{
		return getPolicyContext().getGlobalMapState();
	}
	
	/**
	 * Fixed scratch file in the app cache. setupVpnConnection writes the certificate there and
	 * passes its path to native; uiNewConfig uses it to copy a certificate between two settings
	 * objects and then deletes it.
	 */
	private File getP12TempFile() 
	{
		debugLog("Entering getP12TempFile()");
		return new File(getCacheDir(), "melletra.p12");
	}
	
	private PerpControl getPerpControl()
	{
		return getPolicyContext().getPerpControl();
	}
	
	/**
	 * Returns the selected item's toString. For spinners built by setupSpinner this is the enum
	 * label, which the fromString and fromLabel lookups in updateSettingsFromWidgets parse back.
	 */
	private String getSpinnerValue(Spinner widget)
	{
		return widget != null ? widget.getSelectedItem().toString() : null;
	}
	
	/**
	 * Formats the native failure reason, or a generic message when native has none, followed by
	 * the code zero-padded to four digits. For example, code 7 with no reason gives the generic
	 * text and "[0007]".
	 */
	private String getVpnEventFailMsg(int code) 
	{
		String msg = VpnManagerJNI.getFailureReason();
		if (msg == null)
		{
			msg = MSG_ERR_CONNECTION_GENERIC;
		}
		return String.format("%s  \n\n[%04d]", msg, code);
	}

	/**
	 * One indeterminate, non-cancelable dialog is created on first use and reused for every
	 * message and error that uiShowProgressWidget shows.
	 */
	private ProgressDialog getVpnProgressDialog() {
		if (mVpnProgressDialog == null) {
			mVpnProgressDialog = new ProgressDialog(this);
			mVpnProgressDialog.setIndeterminate(true);
			mVpnProgressDialog.setCancelable(false);
		}
		return mVpnProgressDialog;
	}

	/**
	 * Builds the VPN settings from the profile data injected into the application.
	 */
	static VpnSetting getVpnSettingsFromInjectedJSON(Context appsBaseContext) {
		debugLog("Entering loadProfileFromInjectedJSON()");
		// The multi-server host list is initialised from the same JSON before the settings are
		// built, so setupServerWidget can fill its server Spinner.
		String injectedJSONProfile = getInjectedProfileData(appsBaseContext);
		// Initialize the multi-VPN host list from the profile
		Vpn.HostServerList.initMultiVpnHostList(injectedJSONProfile);
		return makeSettings(injectedJSONProfile);
	}
	
	/**
	 * Checks the values already copied into mSettings: a username only when the profile asks for
	 * one, and a non-empty password in every case.
	 */
	private boolean hasCredentialsFromWidget() 
	{
		if (mSettings.authenticationNeedsUsername()) {
			if (StringUtils.isEmpty(mSettings.getUsername())) 
				{
					return false;
				}
		}
		if 	(mSettings.getPassword() == null || mSettings.getPassword().length() == 0) 
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Copies mSettings into whichever form widgets exist. Spinners are positioned by enum ordinal,
	 * which matches because setupSpinner adds the values() array in order. Perfect forward secrecy
	 * is a boolean, mapped to the ordinal of the On or Off toggle.
	 */
	private void initializeControlsFromSettings() {
		debugLog("Entering initializeControlsFromSettings()");
		setupServerWidgetContent(mServerWidget, mSettings.getHostname());
		setupTextContent(mUsernameWidget, mSettings.getUsername());
		setupTextContent(mPskWidget, mSettings.getPresharedKey());
		setupTextContent(mVpnGroupWidget, mSettings.getGroup());
		selectSpinnerIndexValue(mIkeIdentityTypeWidget, mSettings.getIkeIdentity().ordinal());
		selectSpinnerIndexValue(mDhGroupWidget, mSettings.getDhGroup().ordinal());
		selectSpinnerIndexValue(mSuiteBWidget, mSettings.getSuiteB().ordinal());
		selectSpinnerIndexValue(mPhase1ModeWidget, mSettings.getIkePhase1Mode().ordinal());
		selectSpinnerIndexValue(mPfsWidget, (mSettings.getPfs() ? Vpn.Toggle.On : Vpn.Toggle.Off).ordinal());
	}
	/**
	 * True when the launch intent carries the pending-connection marker while
	 * isConnectionPending() reports false.
	 */
	private boolean isVpnAlreadyConnected()
	{
		return isResumeConnectionPending() && !isConnectionPending();
	}
	/**
	 * Puts a waiting certificate into mSettings. Under policy federation it comes from the
	 * keystore's public "vpn-p12-cert" blob; otherwise it comes from the pending file on disk.
	 * Read failures are ignored, and mSettings keeps whatever certificate it already had.
	 */
	private void loadPendingCertificate()
	{
		debugLog("Entering loadPendingCertificate()");
		try 
		{
			debugLog("loadPendingCertificate()");
			if (MapVersionProvider.hasPolicyFederation())
			{
				debugLog("loadPendingCertificate() - federated");
				byte data[] = getKeystoreManager().loadPublicBlob(getKeystoreLocation().getAbsolutePath(), "vpn-p12-cert");
				if (data != null)
				{
					debugLog("loadPendingCertificate() - federated - settings p12Data");
					mSettings.setP12Data(data);
				}
			}
			else
			{
				File pendingFile = getPendingVpnFile();
				debugLog("Testing for pendingcert: " + pendingFile.getAbsolutePath());
				if (pendingFile.exists()) 
				{
					debugLog("loadPendingCertificate() - pending.exists, setting p12Data");
					mSettings.setP12Data(FileContent.getBinaryData(pendingFile));
				}
			}
		} 
		catch (IOException e) 
		{
			debugLog("IOException error");
			// ignore
		} 
		catch (IKeystoreManagerException e) 
		{
			debugLog("IKeystoreManagerException e");
			// ignore
		}
	}

	private void loadProfileFromInjectedJSON() 
	{
		mSettings = getVpnSettingsFromInjectedJSON(this);
	}
	
	
	/**
	 * Rebuilds mSettings from the profile saved in the keystore. The saved shared credential
	 * becomes the password only when no PIN exists; with a PIN, setupVpnConnection supplies the
	 * last validated credential instead. Any exception is swallowed, and one raised before
	 * makeSettings returns leaves the previous mSettings in place.
	 */
	private void loadProfileFromKeystore() 
	{
		debugLog("Entering loadProfileFromKeystore()");
		try 
		{
			String jsonProfile = loadVpnBlob();
			// Initialize the multi-VPN host list from the profile
			Vpn.HostServerList.initMultiVpnHostList(jsonProfile);

			mSettings = makeSettings(jsonProfile);
			if (!pinWasCreated())
			{
				mSettings.setPassword(loadSharedVpnKeystoreCred());
			}
			debugLog("XXXXXXXX - Loaded password from keystore: " + mSettings.getPassword().toString() + " length: " + mSettings.getPassword().length());
		} 
		catch (Exception e) 
		{
			debugLog("Exception error");
		} 
	}
	
	private FrameLayout.LayoutParams makeFrameLayout(int width, int height) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		return lp;
	}
	
	private LinearLayout.LayoutParams makeLinearLayout(int width, int height) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		return lp;
	}
	
	private static VpnSetting makeSettings(String jsonProfile) {
		debugLog("Entering makeSettings()");
		VpnSetting settings = new VpnSetting(jsonProfile);
		return settings;
	}

	/**
	 * Empty placeholder called by PerpCallBack's default branch for connection-state events.
	 */
	private static void noop() {}

	
	//
	// The Atlas response should contain a JSONArray of MAP widgets containing the actual creds.  We parse
	// this array and store the creds.  Then, we initialize and open the SSO Ticket.
	//
	private void processAtlasAuthSuccessEvent(String payload) 
	{
		// Handles the authentication-success payload, a JSON array of widgets holding the accepted
		// credentials. Both lookups throw a RuntimeException, not a JSONException, when a widget
		// lacks an id or a value.
		KeystoreManagerJNI ksm = getKeystoreManager();
		String username = null;
		debugLog("Entering processAtlasAuthSuccessEvent()");
		try
		{
			JSONArray widgets = new JSONArray(payload);
			username = tryGetUsernameFromAtlasPayload(widgets);
			String password = tryGetPasswordFromAtlasPayload(widgets);
			
			// The credentials in mSettings are replaced only when both values are non-empty.
			if (username != null && username.length() > 0 &&
				password != null && password.length() > 0)
			{
				mSettings.setPassword(new SecureString(password.toCharArray()));
				mSettings.setUsername(username);
            }
			// When no keystore exists yet, the accepted credentials create it, in this order: set
			// the user name, create the keystore, save the gateway auth time, then store
			// credentials and profile through secureSaveVpnSettings. SSO setup and file I/O
			// hooking follow once the keystore file exists. Creating a keystore from empty
			// credentials throws instead.
			if (!ksm.exists())
			{
				debugLog("XXXXXXXXXXXX - processAtlasAuthSuccessEvent() - Creating new keystore !!!!!!");
				if (username == null || username.length() == 0 ||
						password == null || password.length() == 0)
				{
					throw new RuntimeException("Attempting to create Keystore with empty credentials");
				}
			    KeystoreManagerJNI.setUserName(username);
				createNewKeystore(mSettings.getPassword());
				//set gateway auth time before cache/save of credentials
				saveLastSuccessfulGatewayAuthTime();
				secureSaveVpnSettings();
				KeystoreManagerJNI.initSSO(ksm.getKeystorePath(), this.getPackageName(), 600);
				KeystoreManagerJNI.createSSOTicket(this.getPackageName());
				// The keystore exists now, so hook the file IO
				KeystoreManagerJNI.hookFileIOJNI();
				debugLog("XXXXXXXXXXXXX - QQQQQQQQQQQQQQQQQ - Successfully Created New Keystore!!!!!!!!!!!!!!!!!!!!");
			}
			else if (ksm.isAuthenticated()) 
			{
				// For an existing, unlocked keystore, the passphrase is updated to the new
				// password only when there is no PIN policy; with a PIN policy the keystore is
				// left as it is.
				if (!hasPinPolicy)
				{
					updateKeystoreWithNewPassword();
				}
				KeystoreManagerJNI.hookFileIOJNI();
			}
			//
			// Once the keystore is authenticated, save the last validated Atlas credential.
			//
			if (ksm.isAuthenticated() && password != null && password.length() > 0)
			{
				// The accepted password is saved as the last validated credential only while the
				// keystore is unlocked. buildUIResponseJSON, setupVpnConnection and
				// onNewPinCreated read it back later.
				getKeystoreManager().saveBlob("last_validated_atlas_cred_blob", password.getBytes("UTF-8"));
				debugLog("saving LAST_VALIDATED_ATLAS_CRED_BLOB in processAtlasAuthSuccess");
			}
				              
		}
		catch (UnsupportedEncodingException e) 
		{
			trapError("Unsupported encoding error: ", e);
		} 
		catch (JSONException e) 
		{
			trapError("Malformed JSON payload: ", e);
		} 
		catch (IKeystoreManagerException e) 
		{
			debugLog("Failed create keystore: " + e.getMessage());
		}
		//
		// Verify that the authenticated user is the user
		// who owns the currently loaded keystore (single user mode)
		//
		String keystoreUserName = getAssertSingleUserModeKeystoreUserName(getKeystoreManager());
		debugLog("getAssertSingleUserModeKeystoreUserName() returned: " + keystoreUserName);
		// This check runs even after the errors caught above. An authenticated username that
		// differs from the keystore's single user, including a missing one, makes it throw.
		if (!keystoreUserName.equals(username))
		{
			throw new RuntimeException("SingleUser Mode - Authenticated User does not match keystore user");
		}
	}
	 
	/**
	 * Shows a blocking screen whose only button exits the application. Built-in texts are used
	 * when the payload is empty. Otherwise the screen uses clientAuthRequest.title, the label of
	 * uiWidgets[0] as the message and the label of uiWidgets[1] as the button text. A JSON error,
	 * such as fewer than two widgets, is only logged and no screen is shown.
	 */
	private void processExternalValidationFailureEvent(String payload)
	{
		try
		{
			debugLog("VPNC_PERP_EVENT_EXTERNAL_VALIDATION_FAILURE - processExternalValidationFailureEvent - payload: " + payload);
			String title = "Validation failed!";
			String messageWidget = "Device failed validation!";
			String buttonWidgetButtonTitle = "Exit";
			
			if (!StringUtils.isEmpty(payload))
			{
				JSONObject jsonObj = new JSONObject(payload);
				//
				// The first widget is treated as non-editable text,
				// the second one as the button.
				//
				jsonObj = jsonObj.getJSONObject("clientAuthRequest");
				title = jsonObj.getString("title");
				
				JSONArray widgets = jsonObj.getJSONArray("uiWidgets");
				JSONObject w1 = widgets.getJSONObject(0);
				messageWidget = w1.getString("label");
				JSONObject w2 = widgets.getJSONObject(1);
				buttonWidgetButtonTitle = w2.getString("label");
				
				// Check for disconnect button widget requesting closing the VPN connection
				if ("disconnect".equals(w2.getString("id")))
				{
					cancelCurrentConnection();
				}
			}
			
			PerpScreen.ActionListener mExtValExitActionListener = this.mExtValExitActionListener;
			PerpScreen s = PerpScreen.generateExternalValidationUI(title, messageWidget, buttonWidgetButtonTitle);
			setCurrentPerpScreen(s);
			s.renderPerpViewOnUIThread(this, mExtValExitActionListener);
		}
		catch (JSONException e)
		{
			debugLog("processExternalValidationFailureEvent - Invalid JSON payload!");
		}
	}

	/**
	 * Renders a server form request, setting mInPerpProcessing first so that uiInitiateEnrollment
	 * later reloads the profile from the keystore. With a PIN, an invalid reconnect token shows
	 * the PIN timeout pad instead. An OK reply during a forgot-PIN request shows the form with a
	 * reset-PIN instruction. Otherwise the form is shown as sent, minus the username widget when
	 * the keystore already fixes the user, and with a re-enter message after a failed attempt.
	 */
	private void processPerpUIRequest(String payload) 
	{
		mInPerpProcessing = true;
		uiHideProgressWidget();
		try 
		{
			if (hasPinPolicy && JsonParser.hasInvalidReconnectTokenError(payload) && pinWasCreated())
			{
				showPinVpnTimeoutScreen();
			}
			else if (hasPinPolicy && JsonParser.hasOKErrorCode(payload) && inForgotPinRecoveryRequest())
			{
				payload = JsonParser.replaceMessageIdWidgetValueString(payload, INSTRUCTION_FORGOT_PIN_AUTH_REQUEST);
				submitAtlasPerpToUI(payload, mAtlasPerpActionListener);
			}
			else  
			{
				//
				// The user already owns the current keystore,
				// so the username widget is not needed.
				//
				if (!mSettings.authenticationNeedsUsername() && getKeystoreManager().exists()) 
				{
					payload = JsonParser.removeUserNameWidgetFromClientAuthRequest(payload);
				}
				if (JsonParser.hasFailedAuthError(payload) || JsonParser.hasInvalidReconnectTokenError(payload))
				{
					// change message id string
					debugLog("processPerpUIRequest() - replacing text message for failed auth");
					payload = JsonParser.replaceMessageIdWidgetValueString(payload, INSTRUCTION_VPN_RENTER_CREDS);
					debugLog("After replace: payload: " + payload);
				}
				
				submitAtlasPerpToUI(payload, mAtlasPerpActionListener);
			}
		} 
		catch (JSONException e) 
		{
			trapError("Invalid Perp Request received from Atlas", e);
		}
	}
	
	//
	// Handles the recovery response from Atlas, either to reset the PIN or
	// to update the keystore passphrase.
	//
	private void processRecoveryResponseEvent(String payload) 
	{
		debugLog("XXXXXXXXXXXX - processRecoveryResponseEvent() - payload: " + payload);
		getKeystoreManager();
		KeystoreManagerJNI ksmi = KeystoreManagerJNI.getInstance(this);
		try
		{
			JSONObject rootObj = new JSONObject(payload);
			// The payload has to carry a "recoveryResponse" string; a missing key ends in
			// trapError.
			String recoveryResponseString = rootObj.getString("recoveryResponse");

			// During a forgot-PIN request, the response is handed to the recovery PIN pad, which
			// later passes it to onUpdatePinForRecovery together with the new PIN.
			if(hasPinPolicy && inForgotPinRecoveryRequest())
			{
			    // Atlas ACS just sent a recovery response to reset PIN
				showCreatePinForRecoveryScreen(recoveryResponseString);
			}
			else
			{
			    // The current candidate credential is the new password
				String newPassword = getCachedCandidateCredentialForAtlas();
				
				// Otherwise the cached candidate password becomes the keystore passphrase through
				// the recovery response, the used recovery token is deleted and a recovery user is
				// created for the new password.
				ksmi.useRecoveryToUpdatePassphraseForAtlas(newPassword, recoveryResponseString);
				ksmi.deletePublicBlob(getKeystoreLocation().getAbsolutePath(), "lockoutRecoveryTokenBlob");
				ksmi.createRecoveryUserForAtlas(newPassword.toCharArray());

				// storePassword saves the password from mSettings and then clears it, so the
				// password is set before the call and set again afterwards, ready for the
				// reconnect that follows.
				mSettings.setPassword(new SecureString(newPassword.toCharArray()));//we set the password in settings
				        // so that it is available when storePassword() is called.
				storePassword();
				// storePassword() clears the stored copy, so set it again for the reconnect.
				mSettings.setPassword(new SecureString(newPassword.toCharArray()));
				
				clearCachedCandidateCredentialForAtlas();
					
				// The current client is cancelled, and a new connection using the new password is
				// started on the UI thread.
				doCancelVpnClient();
				
				runOnUiThread(new Runnable() 
				{
					@Override public void run()
					{
						doAtlasVpnConnection();
					}
				});
			}
		} 
		catch (JSONException jsonErr) 
		{
			trapError("Got JSON Exception: ", jsonErr);
		} catch (IKeystoreManagerException e) {
		    trapError("Got Keystore Exception", e);
		}
	}
	
	/**
	 * Applies configuration pushed by the gateway. Its two parts are independent and optional. A
	 * lockout recovery token is stored as a public blob, and the stored recovery passphrase blob
	 * is deleted. An SSO response is passed to the NetSSOManager. A payload that is not a JSON
	 * object, or a lockout object without "token", ends in trapError.
	 */
	private void processSetConfigEvent(String payload) 
	{
		debugLog("XXXXXXXXXXXX - processSetConfigEvent() - payload: " + payload);
		getKeystoreManager();
		KeystoreManagerJNI ksmi = KeystoreManagerJNI.getInstance(this);
		try
		{
			JSONObject rootObj = new JSONObject(payload);
			JSONObject lockoutRecoveryObj = tryGetLockoutRecoveyObject(rootObj);
			if (lockoutRecoveryObj != null)
			{
	            String tokenString = lockoutRecoveryObj.getString("token");
	            debugLog("XXXXXXXXXXXX - saving lockoutTokenBlob: " + tokenString);
				debugLog("XXXXXXXXXXXX - QQQQQQQ - token string length: " + tokenString.length());
				debugLog("XXXXXXXXXXXX - QQQQQQQ - token data length: " + tokenString.getBytes().length);
	            // The token is stored with String.getBytes(), which encodes it in the platform
	            // default charset.
	            ksmi.savePublicBlob(getKeystoreLocation().getAbsolutePath(), "lockoutRecoveryTokenBlob", tokenString.getBytes());
	            ksmi.deleteBlob("recovery_passphrase_blob");
	            debugLog("XXXXXXXXXXXX - deleted recovery_passphrase_blob");
            }
			JSONObject ssoObj = tryGetSSOResponseObject(rootObj);
			if (ssoObj != null)
			{
				getNetSSOManager().processSSOResponse(ssoObj);
			}
		} 
		catch (JSONException e) 
		{
			trapError("Payload not JSON object: ", e);
		} catch (IKeystoreManagerException e) 
		{
			trapError("Keystore: ", e);
		}
	}
	
	/**
	 * Shows the connection failure with its code; acting on the dialog exits the application.
	 */
	private void processVpnEventStateFail(int code)
	{
		String msg = getVpnEventFailMsg(code);
		raiseVpnFailure();
		uiShowInformationalDialog(MSG_ERR_CONNECTION_TITLE, msg, new Runnable() {
			@Override
			public void run() {
				forceExitApplication();
			}
		});
	}
	
	/**
	 * Counterpart of loadPendingCertificate: it deletes from the same place that method reads. On
	 * the file path, the parent directory is removed after the file, and File.delete removes a
	 * directory only once it is empty.
	 */
	private void removePendingCertificate() {
		debugLog("Entering removePendingCertificate()");
		// Remove the pending certificate, either from the keystore (federated)
		// or from the file system.
		if (MapVersionProvider.hasPolicyFederation()) {
			try {
				debugLog("removePendingCertificate() - federated");
				getKeystoreManager().deletePublicBlob(getKeystoreLocation().getAbsolutePath(), "vpn-p12-cert");
			} catch (IKeystoreManagerException e) {
			    debugLog("IKeystoreManagerException e");
				// ignore
			}
		} else {
			File pendingFile = getPendingVpnFile();
			if (pendingFile.exists())
			{
				debugLog("removePendingCertificate() - deleting pending file: " + pendingFile.exists());
				pendingFile.delete();
				pendingFile.getParentFile().delete();
			}
		}
	}
	
	/**
	 * Does nothing once the activity is finishing, so callbacks that arrive during shutdown start
	 * no new work. mProgress is cleared in finally, even when the work throws.
	 */
	private void runInProgressThread(final IWork work) 
	{
		if (!isFinishing())
		{
			new KeystoreProgressOperation() 
			{
				@Override protected void doWork() 
				{
					mProgress = this;
					try 
					{
						work.doWork(this);
					} 
					finally 
					{
						mProgress = null;
					}
				}
			}.execute();
		}
	}
	
	/**
	 * Checks the given password against the keystore in the background. Success moves the state
	 * machine to succeed. Failure goes through uiProcessInvalidKeystoreCredential, which may show
	 * a warning or the lockout pad before the fail transition runs.
	 */
	private void runValidateKeystoreCredential(final SecureString password) 
	{
		mKeystoreProgressMsg = MSG_VPN_CREDENTIALS;
		runInProgressThread(new IWork() 
		{
			@Override
			public void doWork(KeystoreProgressOperation progress)
			{
				progress.setStatusMessage("Validating credentials against keystore");
				if (isValidKeystoreCredentialFromUser(password)) 
				{
					state().succeed();
				} 
				else 
				{
					uiProcessInvalidKeystoreCredential(new Runnable() {
						@Override
						public void run() {
							state().fail();
						}
					});
				}
			}

		});
	}
	
	/**
	 * Same as runValidateKeystoreCredential but with isValidCredentialForTimeout as the check, for
	 * re-authentication after a session timeout.
	 */
	private void runValidateKeystoreCredentialForTimeout(final SecureString password) 
	{
		mKeystoreProgressMsg = MSG_VPN_CREDENTIALS;
		
		runInProgressThread(new IWork() 
		{
			@Override
			public void doWork(KeystoreProgressOperation progress)
			{
				progress.setStatusMessage("Validating credentials against keystore");
				final boolean validPasswd = isValidCredentialForTimeout(password);
				if (validPasswd) 
				{
					debugLog("runValidateKeystoreCredentialForTimeout succeed()");
					state().succeed();
				}
				else
				{
					uiProcessInvalidKeystoreCredential(new Runnable()
					{
						@Override
						public void run()
						{
							debugLog("runValidateKeystoreCredentialForTimeout fail()");
							state().fail();
							
						}
						
					});
				}
			
			}

		});
	}
	
	private void selectSpinnerIndexValue(Spinner widget, int i) {
		if (widget != null) {
			widget.setSelection(i);
		}
	}
	
	/**
	 * In cert-enrollment mode with a rendered PerpScreen, the error is drawn into that screen.
	 * Otherwise it goes into mErrorWidget, which must already exist. Posting to the widget lets
	 * background callers such as rejectVpnUserCredentials use this method.
	 */
	private void setErrorMessage(final String msg) 
	{
		if (atlasCertEnrollmentMode() && getCurrentPerpScreen() != null)
		{
			try
			{
				getCurrentPerpScreen().resetViewWithError(this, msg);
			}
			catch (JSONException e)
			{
				trapError("setErrorMessage - could not set PerpScreen error.", e);
			}
		}
		else
		{
		mErrorWidget.post(new Runnable() 
			{
				@Override public void run() 
				{
					mErrorWidget.setVisibility(View.VISIBLE);
					mErrorWidget.setText(msg);
				}
			});
		}
	}
	
	/**
	 * Copies username and password from a reply built by buildUIResponseJSON into mSettings. A
	 * reply without "username" changes nothing; one with a username but no password updates only
	 * the username before the exception is logged.
	 */
	private void setNewCredsFromResponse(String payload)
	{
		// Parse the response and store the user name and password
		try
		{
			JSONObject responseJSON = new JSONObject(payload);
			
			mSettings.setUsername(responseJSON.getString("username"));
			mSettings.setPassword(new SecureString((responseJSON.getString("password")).toCharArray()));
		}
		catch (JSONException e)
		{
			debugLog("***** - response does not contain credentials");
		}
	}
	/**
	 * Adds a bottom OK/Cancel row whose buttons share one weighted layout, so each takes half the
	 * width. Cancel abandons the flow through the state machine. OK is returned without a
	 * listener, so each caller attaches its own submit action.
	 */
	private Button setupButtons(LinearLayout layout) {
		debugLog("Entering setupButtons()");
		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
		buttonLayout.setBackgroundResource(android.R.drawable.bottom_bar);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		Button okButton = new Button(this);
		LinearLayout.LayoutParams lp = makeLinearLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		okButton.setText("OK");
		buttonLayout.addView(okButton, lp);
		Button cancelButton = new Button(this);
		cancelButton.setText("Cancel");
		buttonLayout.addView(cancelButton, lp);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
			    state().abandon();
			}
		});
		layout.addView(buttonLayout, makeLinearLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return okButton;
	}
	/**
	 * Bold caption on black at a fixed 28 pixels; setupErrorMessageWidget reuses it at 18sp for
	 * error text.
	 */
	private TextView setupCaption(LinearLayout layout, String label) {
		TextView captionWidget = new TextView(this);
		captionWidget.setText(label);
		captionWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
		captionWidget.setTypeface(null, Typeface.BOLD);
		captionWidget.setBackgroundResource(android.R.color.black);
		layout.addView(captionWidget, makeLinearLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return captionWidget;
	}
	
	/**
	 * Credential form for the enter-credentials step. It holds only the fields the profile's
	 * authentication needs, then the OK/Cancel row and the edit-settings button.
	 */
	private void setupCredentialView(LinearLayout layout, View.OnClickListener onClickSubmitButton) {
		debugLog("Entering setupCredentialView()");
		mErrorWidget = setupErrorMessageWidget(layout);
		if (mSettings.authenticationNeedsUsername()) {
			mUsernameWidget = setupTextOptions(layout, "Username");
		}
		if (mSettings.authenticationNeedsPassword()) {
			mPasswordWidget = setupPasswordOptions(layout, "Password");
		}
		if (mSettings.authenticationNeedsCertificatePassword()) {
			mP12PasswordWidget = setupPasswordOptions(layout, "P12 certificate password");
		}
		Button submitButton = setupButtons(layout);
		submitButton.setOnClickListener(onClickSubmitButton);
		addEditSettingsButton(layout);
	}
	private TextView setupErrorMessageWidget(LinearLayout layout) {
		TextView error = setupCaption(layout, "");
		error.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		return error;
	}
	
	//
	// The GlobalVpnConnectionListener will maintain the vpn connection state and
	// will handle logging in UI and background while the vpn is active.
	//
	private GlobalVpnConnectionListener setupGlobalVpnConnectionListener(GlobalVpnConnectionListener.ConnectionState connectionState)
	{
		// The listener is one shared instance; each call re-initialises it with the application
		// context, sets its connection state and registers a new event listener.
		GlobalVpnConnectionListener gListener = GlobalVpnConnectionListener.INSTANCE;
		gListener.setApplicationContextAndInitalize(getApplicationContext());
		gListener.setState(connectionState);  // for the JNI part of this listener
		// Native events for this attempt are routed to the static PerpCallBack with this activity
		// as the context, which is what lets PerpCallBack cast the context back to UIVpnActivity.
		gListener.registerConnectionActivityEventListener(
			new GlobalVpnConnectionListener.IPerpEventListener()
			{
				@Override
				public void onPerpEvent(int mainEventType, int subEventType, String payload)
			    {
					PerpCallBack(mainEventType, subEventType, payload, UIVpnActivity.this);
			    }	
			});
		return gListener;
	}
	
	/**
	 * Builds the single-line, white-on-black MEditText used for every text field; setupTextOptions
	 * places a caption above it.
	 */
	private EditText setupInputText(LinearLayout layout, String label) {
		EditText inputText = new MEditText(this);
		inputText.setLines(1);
		inputText.setSingleLine(true);
		inputText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33);
		final int color = getResources().getColor(android.R.color.white);
		inputText.setTextColor(color);
		inputText.setTypeface(null, Typeface.BOLD);
		inputText.setInputType(InputType.TYPE_CLASS_TEXT);
		inputText.setBackgroundResource(android.R.color.black);

		// No extract mode
		if (Build.VERSION.SDK_INT >= 11) {
			inputText.setImeOptions(API11_IME_FLAG_NO_FULLSCREEN);
		} else {
			inputText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}
		layout.addView(inputText, makeLinearLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return inputText;
	}	
	
	/**
	 * Warns that newer settings replace the old ones. OK copies the form and asks the state
	 * machine to reload on a background task.
	 */
	private void setupNewPolicySettings(LinearLayout layout) {
		debugLog("Entering setupNewPolicySettings()");
		mErrorWidget = setupErrorMessageWidget(layout);
		setErrorMessage("A newer version of the VPN settings have been detected.\nYour old VPN settings will be discarded.");
		Button okButton = setupButtons(layout);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				updateSettingsFromWidgets();
				mKeystoreProgressMsg = MSG_VPN_CREDENTIALS;

				runInProgressThread(new IWork() {
					@Override
					public void doWork(KeystoreProgressOperation progress) {
						state().reload();
					}
				});
			}
		});
	}

	/**
	 * Form shown when the stored credentials stopped working. It has username and password fields
	 * when the profile uses user authentication and a P12 password when it uses a certificate; OK
	 * reconnects immediately.
	 */
	private void setupPasswordChangedView(LinearLayout layout) {
		debugLog("Entering setupPasswordChangedView()");
		mErrorWidget = setupErrorMessageWidget(layout);
		if (mSettings.needUserAuthentication()) {
			mUsernameWidget = setupTextOptions(layout, "Username");
			mPasswordWidget = setupPasswordOptions(layout, "Password");
			addSeparator(layout);
		}
		if (mSettings.useCertificate()) {
			mP12PasswordWidget = setupPasswordOptions(layout, "P12 certificate password");
		}
		Button okButton = setupButtons(layout);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
			    updateSettingsFromWidgets();
				doVpnConnection();
			}
		});
	}
	
	/**
	 * Same field as setupTextOptions, with its input masked by the password transformation.
	 */
	private EditText setupPasswordOptions(LinearLayout layout, String label) {
		EditText textWidget = setupTextOptions(layout, label);
		textWidget.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		textWidget.setTransformationMethod(PasswordTransformationMethod.getInstance());
		return textWidget;
	}
	
	/**
	 * Builds the full profile form; mSettings is loaded from the injected JSON if it is still
	 * null. Each optional group appears unless the profile hides it. Without a certificate, any
	 * embedded pre-shared key is loaded before deciding whether to show its field. With a
	 * certificate, an embedded P12 is loaded; if there is none, a warning and a load button are
	 * shown next to the P12 password field.
	 */
	private void setupProfileCreationView(LinearLayout layout, View.OnClickListener onClickSubmitButton) 
	{
		debugLog("Entering setupProfileCreationView()");
		mErrorWidget = setupErrorMessageWidget(layout);
		if (mSettings == null) {
			loadProfileFromInjectedJSON();
		}
		mServerWidget = setupServerWidget(layout);
		if (mSettings.needUserAuthentication()) 
		{
			mUsernameWidget = setupTextOptions(layout, "Username");
			mPasswordWidget = setupPasswordOptions(layout, "Password");
			addSeparator(layout);
		}
		if (!mSettings.useCertificate()) 
		{
			tryLoadEmbeddedPresharedKey(mSettings, getApplicationContext());
			if (!mSettings.hidePresharedKey()) 
			{
				mPskWidget = setupPasswordOptions(layout, "Pre-Shared Key");
			}
		}
		if (!mSettings.hideGroup()) {
			mIkeIdentityTypeWidget = setupSpinnerOptions(layout, "IKE Identity Type", Vpn.IkeIdentityType.values());
			mVpnGroupWidget = setupTextOptions(layout, "IKE ID / VPN Group");
			addSeparator(layout);
		}
		if (!mSettings.hideVpnMode()) {
			mPhase1ModeWidget = setupSpinnerOptions(layout, "Phase 1 Mode", Vpn.IkePhase1Mode.values());
		}
		if (!mSettings.hideDhGroup()) {
			mDhGroupWidget = setupSpinnerOptions(layout, "Diffie-Hellman Group", Vpn.DhGroup.values());
		}
		if (!mSettings.hideSuiteB()) {
			mSuiteBWidget = setupSpinnerOptions(layout, "Suite B Type", Vpn.SuiteB.values());
		}
		if (!mSettings.hidePfs()) {
			mPfsWidget = setupSpinnerOptions(layout, "Perfect Forward Secrecy", Vpn.Toggle.values());
		}
		if (mSettings.useCertificate()) {
			if (mSettings.hasEmbeddedP12()) {
				tryLoadEmbeddedP12(mSettings, getApplicationContext());
				if (mSettings.authenticationNeedsCertificatePassword()) {
					mP12PasswordWidget = setupPasswordOptions(layout, "P12 certificate password");
				}
			} else {
				mP12Warning = setupCaption(layout, "The P12 certificate was not loaded.");
				mLoadP12Widget = addLoadP12Button(layout);
				mP12PasswordWidget = setupPasswordOptions(layout, "P12 certificate password");
			}
		}
		Button okButton = setupButtons(layout);
		okButton.setOnClickListener(onClickSubmitButton);
	}
	
	private void setupSSOErrorWidget(LinearLayout layout) {
		debugLog("Entering setupSSOErrorWidget()");
		mErrorWidget = setupErrorMessageWidget(layout);
	}

	/**
	 * A server-list hostname yields a Spinner of known servers. A string hostname yields a text
	 * field unless it is hidden, in which case null is returned and updateSettingsFromWidgets
	 * leaves the hostname unchanged.
	 */
	private View setupServerWidget(LinearLayout layout) {
		debugLog("Entering setupServerWidget()");
		View retView = null;
		if (Vpn.Server.class.isInstance(mSettings.getHostname())) {
			retView = setupSpinnerOptions(layout, "Vpn Host Server", Vpn.HostServerList.values());
		} else if (!mSettings.hideServer()) {
			retView = setupTextOptions(layout, "Hostname");
			addSeparator(layout);
		}
		return retView;
	}
	
	/**
	 * Writes the hostname only when its type matches the kind of widget that setupServerWidget
	 * built.
	 */
	private void setupServerWidgetContent(View serverWidget, Object content) {
		if (Vpn.Server.class.isInstance(content) && Spinner.class.isInstance(serverWidget)) {
			selectSpinnerIndexValue((Spinner) serverWidget, ((Vpn.Server) content).ordinal());
		} else if (String.class.isInstance(content) && EditText.class.isInstance(serverWidget)) {
			setupTextContent((EditText) serverWidget, (String) content);
		}
	}
	
	/**
	 * Adds the values in array order, so the spinner index equals the enum ordinal for the
	 * values() arrays passed in; initializeControlsFromSettings relies on this.
	 */
	private Spinner setupSpinner(LinearLayout layout, Object[] values) {
		Spinner widget = new Spinner(this);
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item);
		for (Object value : values) {
			adapter.add(value);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		widget.setAdapter(adapter);
		layout.addView(widget, makeLinearLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return widget;
	}
	
	private Spinner setupSpinnerOptions(LinearLayout layout, String label, Object[] values) {
		setupCaption(layout, label);
		return setupSpinner(layout, values);
	}
	
	private void setupTextContent(TextView widget, String content) 
	{
		if (widget != null) {
			widget.setText(content);
		}
	}
	
	private EditText setupTextOptions(LinearLayout layout, String label) {
		setupCaption(layout, label);
		return setupInputText(layout, label);
	}

	/**
	 * Like setupCredentialView but without the edit-settings button; used for the session-timeout
	 * screen.
	 */
	private void setupTimeoutView(LinearLayout layout, View.OnClickListener onClickSubmitButton) {
		debugLog("Entering setupTimeoutView()");
		mErrorWidget = setupErrorMessageWidget(layout);
		if (mSettings.authenticationNeedsUsername()) {
			mUsernameWidget = setupTextOptions(layout, "Username");
		}
		if (mSettings.authenticationNeedsPassword()) {
			mPasswordWidget = setupPasswordOptions(layout, "Password");
		}
		if (mSettings.authenticationNeedsCertificatePassword()) {
			mP12PasswordWidget = setupPasswordOptions(layout, "P12 certificate password");
		}
		Button submitButton = setupButtons(layout);
		submitButton.setOnClickListener(onClickSubmitButton);
	}
	
	/**
	 * Unlock form for an existing keystore. On a valid password, the success transition is posted
	 * to the UI thread and dropped if the task was cancelled in the meantime. On failure, the fail
	 * transition runs directly on the worker thread.
	 */
	private void setupUnlockKeystore(LinearLayout layout) {
		debugLog("Entering setupUnlockKeystore()");
		mErrorWidget = setupErrorMessageWidget(layout);
		setErrorMessage("This application is now protected with the VPN policy.\nIn order to configure the VPN settings, you must enter your existing credentials.");
		mPasswordWidget = setupPasswordOptions(layout, "Password");
		Button okButton = setupButtons(layout);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				mKeystoreProgressMsg = MSG_VPN_CREDENTIALS;

				runInProgressThread(new IWork() {
					@Override
					public void doWork(final KeystoreProgressOperation progress) {
						progress.setStatusMessage("Validating credentials against keystore");
						if (isValidKeystoreCredentialFromUser()) {
							runOnUiThread(new Runnable() {
								@Override public void run() {
									if (!progress.isCancelled()) {
										state().succeed();
									}
								}
							});
						} else {
	
							state().fail();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Wraps the profile form in a full-size scroll view and makes it the content view; the given
	 * listener becomes the OK action.
	 */
	private void setupVpn(View.OnClickListener onClickSubmitButton) {
		debugLog("Entering setupVpn()");
		ScrollView scrollView = new ScrollView(this);
		scrollView.setFillViewport(true);
		scrollView.setLayoutParams(makeFrameLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(layout, makeFrameLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setupProfileCreationView(layout, onClickSubmitButton);
		setContentView(scrollView);
	}

	/**
	 * Pushes every setting in mSettings into VpnManagerJNI, then starts authentication. The
	 * setters all run before the authenticate call, which is always the last step.
	 */
	private void setupVpnConnection() 
	{
		debugLog("Entering setupVpnConnection()");

		// When isAtlasGateway() is false, the form is read into mSettings first. Otherwise the
		// values were already set from server forms or the PIN path.
		if (!isAtlasGateway())
		{
			updateSettingsFromWidgets();
		}
		
		// Save the stored credentials to mSettings when a PIN is in use
		if (pinWasCreated())
		{
            // Pin was created, use the auto-store password
            try
            {
	            // With a PIN, the stored last validated credential and the keystore's single user
	            // name replace whatever the form held. Errors here are ignored and the existing
	            // values stay.
	            SecureString lastValidatedCred = this.loadLastValidatedAtlasCred();
	            if (lastValidatedCred != null)
	            {
	            	mSettings.setPassword(lastValidatedCred);
	
					String userName = getAssertSingleUserModeKeystoreUserName(getKeystoreManager());
					debugLog("Setting username from keystore: " + userName);
					mSettings.setUsername(userName);
	            }				
            }
            catch (IKeystoreManagerException e)
            {
            	// ignored
            }
            catch (Exception e)
            {
            	// ignored
            }
		}
		// The hostname is either a server-list entry, passed in its string form, or a plain
		// string.
		if (Vpn.Server.class.isInstance(mSettings.getHostname())) 
		{
			VpnManagerJNI.setHostname(((Vpn.Server) mSettings.getHostname()).toString());
		} 
		else
		{
			VpnManagerJNI.setHostname((String) mSettings.getHostname());
		}
		VpnManagerJNI.setPreSharedKey(mSettings.getPresharedKey());
		VpnManagerJNI.setGroupString(mSettings.getGroup(), mSettings.getIkeIdentity().getCode());

		if (mSettings.getServerCaFile() != null)
		{
			// An optional server CA file is read from the app assets as base64 text and passed to
			// native as UTF-8 bytes; a missing asset leaves it unset.
			String serverCertificateBase64 = AssetUtil.getStringFromAsset(this, mSettings.getServerCaFile(), null);
			if (serverCertificateBase64 != null)
			{
				try 
				{
					VpnManagerJNI.setServerCertificateBase64(serverCertificateBase64.getBytes("UTF-8"));
				} 
				catch (IOException e) 
				{
				    debugLog("IOException error");
				}
			}

		}
		
		if (mSettings.useCertificate()) 
		{
			debugLog("setupVpnConnection() - Using Certificates");
			debugLog("setupVpnConnection() - P12");
			// The certificate data is written to the fixed cache file, and native receives that
			// file's path plus the P12 password.
			mSettings.saveP12File(getP12TempFile());
			VpnManagerJNI.setP12File(getP12TempFile().getAbsolutePath());
			VpnManagerJNI.setP12Password(mSettings.getP12Password());
		}

		VpnManagerJNI.setVpnGatewayType(mSettings.getVpnGatewayType().getCode());
		VpnManagerJNI.setDHGroupInt(mSettings.getDhGroup().getCode());
		VpnManagerJNI.setSuiteBInt(mSettings.getSuiteB().getCode());
		VpnManagerJNI.setIkeP1Mode(mSettings.getIkePhase1Mode().getCode());
		VpnManagerJNI.setIkeVersion(mSettings.getIkeVersion());
		VpnManagerJNI.setEnablePfs(mSettings.getPfs());

		VpnManagerJNI.setEnableExtendedCertValidation(mSettings.getEnableExtendedCertValidation());
	    VpnManagerJNI.setVerbosity(0);
	    VpnManagerJNI.setOcspExternal(mSettings.getOcspExternal());
	    VpnManagerJNI.setOcspInternal(mSettings.getOcspInternal());
	    VpnManagerJNI.setOcspAction(MapVersionProvider.getOCSPAction());

		// The keystore directory passed to native is the parent of the app's "KeyStore" file path,
		// which is the app's files directory.
		VpnManagerJNI.setKeyStorePath(this.getFileStreamPath("KeyStore").getParentFile().getAbsolutePath());

		// Perp data generated by PerpControl from the global map state and the keystore manager
		// goes to native before authentication starts.
		String perpData = getPerpControl().generatePerpData(this, getGlobalMapState(), getKeystoreManager());
		debugLog("Calling setPerpData() - with data: " + perpData);
		VpnManagerJNI.setPerpData(perpData);
		// In cert-enrollment mode, dynamic enrollment is enabled and the authenticate call also
		// registers the global listener, so results come back through PerpCallBack. In the other
		// mode the polling loop reads the result.
		if (atlasCertEnrollmentMode()) 
		{
			VpnManagerJNI.setDynamicCertEnrollment(1);
			// The password leaves the SecureString as the default-charset bytes of its string
			// form.
			VpnManagerJNI.atlasModeAuthenticate(mSettings.getUsername(), mSettings.getPassword().toString().getBytes(),
					setupGlobalVpnConnectionListener(GlobalVpnConnectionListener.ConnectionState.IN_CONNECTION));
		} 
		else
		{
			VpnManagerJNI.authenticate(mSettings.getUsername(), mSettings.getPassword().toString().getBytes());
		}
	}
	
	/**
	 * Shown while a pending connection resumes; indeterminate and non-cancelable.
	 */
	private void showBusyDialog()
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				ProgressDialog dialog = getBusyDialog();
				dialog.setMessage(MSG_VPN_SHOW_BUSY);
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
			}
			
		});
	}
	
	/**
	 * Recovery PIN pad. It carries the gateway's recovery response, so that after the new PIN is
	 * entered, onUpdatePinForRecovery receives both.
	 */
	private void showCreatePinForRecoveryScreen(final String recoveryResponseString)
	{
		
		uiHideProgressWidget();
		runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					mPinPadScreen = new PinPadScreen(UIVpnActivity.this, PinPadScreen.PinAction.RECOVERY_NEW, 
                                                pinPadScreenActions,
                                                recoveryResponseString);
					mPinPadScreen.setLength(MapVersionProvider.vpnPinAuthPinLength());
					setContentView(mPinPadScreen.getLayout());
				}
				
		});
	}
	
	/**
	 * Each PIN screen helper hides the progress dialog, then on the UI thread replaces
	 * mPinPadScreen with a new pad in the given mode, sets the PIN length from policy and makes
	 * the pad the content view.
	 */
	private void showCreatePinScreen()
	{
		uiHideProgressWidget();
		runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					mPinPadScreen = new PinPadScreen(UIVpnActivity.this, PinPadScreen.PinAction.CREATE_NEW, 
							pinPadScreenActions);
					mPinPadScreen.setLength(MapVersionProvider.vpnPinAuthPinLength());
					setContentView(mPinPadScreen.getLayout());
				}
				
		});
	}
	
	/**
	 * Login pad; a correct PIN reaches onLoginPinEntered, which moves the state machine to
	 * succeed.
	 */
	private void showPinAuthenticationScreen()
	{
		uiHideProgressWidget();
		runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					mPinPadScreen = new PinPadScreen(UIVpnActivity.this, PinPadScreen.PinAction.LOGIN, 
							           pinPadScreenActions);
					mPinPadScreen.setLength(MapVersionProvider.vpnPinAuthPinLength());
					setContentView(mPinPadScreen.getLayout());
				}
				
		});
	}
	
	/**
	 * Inactivity-timeout pad; uiTimeout sets its expiry message right after calling this.
	 */
	private void showPinInactivityTimeoutScreen()
	{
		
		uiHideProgressWidget();
		runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					mPinPadScreen = new PinPadScreen(UIVpnActivity.this, PinPadScreen.PinAction.TIMEOUT_INACTIVITY, 
							pinPadScreenActions);
					mPinPadScreen.setLength(MapVersionProvider.vpnPinAuthPinLength());
					setContentView(mPinPadScreen.getLayout());
				}
				
		});
	}
	
	/**
	 * Lockout prompt pad, reached from a lockout intent or from failed gateway credentials when
	 * PIN lockout is enabled.
	 */
	private void showPinLockoutScreen()
	{
		uiHideProgressWidget();
		runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// create lockout object
					mPinPadScreen = new PinPadScreen(UIVpnActivity.this, PinPadScreen.PinAction.LOCKOUT_PROMPT, 
							pinPadScreenActions);
					mPinPadScreen.setLength(MapVersionProvider.vpnPinAuthPinLength());
					setContentView(mPinPadScreen.getLayout());
				}
				
		});
	}
	
	/**
	 * VPN-session timeout pad, shown when the gateway rejects the reconnect token; the PIN entered
	 * on it goes to onTimeoutPinEntered.
	 */
	private void showPinVpnTimeoutScreen()
	{
		uiHideProgressWidget();
		runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					mPinPadScreen = new PinPadScreen(UIVpnActivity.this, PinPadScreen.PinAction.TIMEOUT_VPN, 
							pinPadScreenActions);
					mPinPadScreen.setLength(MapVersionProvider.vpnPinAuthPinLength());
					mPinPadScreen.setErrorMessage("Your VPN session has expired.");
					setContentView(mPinPadScreen.getLayout());
				}
				
		});
	}
	
	/**
	 * Arms a 60-second timer in the connection helper. If it fires before PerpCallBack stops it,
	 * the connection failure dialog is shown and exit follows.
	 */
	private void startAtlasConnectionTimer()
	{
		
		getVpnConnectionHelper().startAtlasConnectionTimer(CONNECTION_TIMEOUT_MS, new TimerTask() {
			
			@Override
			public void run()
			{
				debugLog("Connection timeout handler called!");
	            uiProcessConnectionTimeout();				
			}
		});
	}
	private void stopAtlasConnectionTimer()
	{
		getVpnConnectionHelper().stopAtlasConnectionTimer();
	}

	
	/**
	 * Saves the username and password as keystore blobs, records the credential update time, then
	 * clears the password in mSettings, so callers that need it afterwards must set it again. An
	 * empty password throws a RuntimeException, which the catch below does not cover; keystore
	 * errors are only logged.
	 */
	private void storePassword() 
	{
	    debugLog("Entering storePassword()");
	    try
	    {
    	   debugLog("storePassword() Saving username: " + mSettings.getUsername().toString());
    	   getKeystoreManager().saveBlob("vpn_username_blob", mSettings.getUsername().getBytes());
    	   
    	   debugLog("storePassword() Saving password: " + mSettings.getPassword().toString());
    	   if (mSettings.getPassword().toString().equals("")) throw new RuntimeException("Password has length zero");
    	   getKeystoreManager().saveBlob("vpn_userpass_blob", mSettings.getPassword().getBytes());
    	   
    	   GlobalVpnConnectionListener.INSTANCE.saveLastValidCredentialUpdateTime();
			//
			// Clear the cached password once it has been stored.
			//
			mSettings.getPassword().clear();
	    }
		catch(IKeystoreManagerException e)
		{
			debugLog("IKeystoreManagerException error");
		}
	}
	
	/**
	 * Builds a PerpScreen from the server's JSON with the helper's error-code text map, remembers
	 * it for setErrorMessage and renders it on the UI thread with the given listener. The submit
	 * helpers below follow the same pattern with built-in screens.
	 */
	private void submitAtlasPerpToUI(String payload, PerpScreen.ActionListener actionListener) throws JSONException
	{
		PerpScreen s = PerpScreen.generateFromJson(payload, getVpnConnectionHelper().getPerpErrorCodeStringMap());
		setCurrentPerpScreen(s);
		s.renderPerpViewOnUIThread(this, actionListener);
	}
	
	/**
	 * Built-in re-enter-credentials screen; its submit goes to mReauthActionListener.
	 */
	private void submitAtlasReEnterAauthPerpToUI() throws JSONException
	{
		PerpScreen s = PerpScreen.generateReEnterAuthCreds(MSG_VPN_INVALID_CREDENTIALS, INSTRUCTION_VPN_RENTER_CREDS, mSettings.authenticationNeedsUsername());
		setCurrentPerpScreen(s);
		s.renderPerpViewOnUIThread(this, mReauthActionListener);
	}
	
	/**
	 * Reauth-style screen whose submit goes to mEditSettingsListener, which reconnects without a
	 * keystore check.
	 */
	private void submitEditSettingsToUI() throws JSONException
	{
		PerpScreen s = PerpScreen.generateReauth(mSettings.authenticationNeedsUsername());
		setCurrentPerpScreen(s);
		s.renderPerpViewOnUIThread(this, mEditSettingsListener);
	}
	
	private void submitReauthPerpToUI() throws JSONException
	{
		PerpScreen.ActionListener actionListener = mReauthActionListener;
		PerpScreen s = PerpScreen.generateReauth(mSettings.authenticationNeedsUsername());
		setCurrentPerpScreen(s);
		s.renderPerpViewOnUIThread(this, actionListener);
	}
	
	/**
	 * Built-in timeout screen; its submit goes to mTimeoutActionListener.
	 */
	private void submitTimeoutPerpToUI() throws JSONException
	{
		PerpScreen s = PerpScreen.generateTimeout(mSettings.authenticationNeedsUsername());
		setCurrentPerpScreen(s);
		s.renderPerpViewOnUIThread(this, mTimeoutActionListener);
	}

	/**
	 * Errors are only logged, and the user sees a generic invalid-data message in the progress
	 * dialog; the flow does not move on by itself.
	 */
	private void trapError(String logmsg, Throwable e) 
	{
		debugLog("trapError - "+ logmsg +" - error = "+e.getMessage());
		uiShowProgressWidget(VPN_PROGRESS_ERROR_TITLE, VPN_PROGRESS_ERROR_DATA);
	}
	
	/**
	 * A missing key is expected here and yields null; tryGetSSOResponseObject works the same way
	 * for "ssoResponse".
	 */
	private JSONObject tryGetLockoutRecoveyObject(JSONObject rootObj)
	{
		JSONObject retObj = null;
		try
		{
			retObj = rootObj.getJSONObject("lockoutRecovery");
		}
		catch (JSONException e)
		{
			debugLog("XXXXXXX - JSON does NOT contain lockoutRecovery data - not an error");
		}
		return retObj;
	}
	/**
	 * Scans all widgets, so the last one with id "password" wins, and null means there was none. A
	 * widget without "id", or a password widget without "value", aborts with a RuntimeException.
	 * tryGetUsernameFromAtlasPayload does the same for "username".
	 */
	private String tryGetPasswordFromAtlasPayload(JSONArray widgets)
	{
		String password = null;
		try
		{
			for (int i=0; i < widgets.length(); i++)
			{
				JSONObject widget = widgets.getJSONObject(i);
				if (widget.getString("id").equals("password"))
				{
					password = widget.getString("value");
				}
			}			
		}
			catch (JSONException e)
		    {
				// This just means the Atlas payload was malformed
				throw new RuntimeException("Malformed Atlas auth success payload.");
		    }
		
		return password;
	}
	private JSONObject tryGetSSOResponseObject(JSONObject rootObj)
	{
		JSONObject retObj = null;
		try
		{
			retObj = rootObj.getJSONObject("ssoResponse");
		}
		catch (JSONException e)
		{
			debugLog("XXXXXXX - JSON does NOT contain ssoResponse data - not an error");
		}
		return retObj;
	}
	private String tryGetUsernameFromAtlasPayload(JSONArray widgets)
	{
		String username = null;
		try
		{
			for (int i=0; i < widgets.length(); i++)
			{
				JSONObject widget = widgets.getJSONObject(i);
				if (widget.getString("id").equals("username"))
				{
					username = widget.getString("value");
				}
			}
			
		}
		catch (JSONException e)
	    {
			// This just means the Atlas payload was malformed...
			throw new RuntimeException("Malformed Atlas auth success payload.");
	    }
		
		return username;
	}
	
	/**
	 * Reads the key names from the settings argument but stores the results into mSettings, which
	 * is what the caller passes. Data and password are stored only when both are found. Missing or
	 * unreadable asset data is ignored, and the asset store is closed in every case.
	 */
	private void tryLoadEmbeddedP12(VpnSetting settings, Context context)
	{
		MelletraAssetData melletraAssetData = null;
		try 
		{
			melletraAssetData = new MelletraAssetData(context, settings.getSettingsStore());	
			String p12DataKeyName = settings.getEmbeddedP12DataKey();
			String p12PasswordKeyName = settings.getEmbeddedP12PasswordKey();
			byte[] p12Data = melletraAssetData.getBytes(p12DataKeyName);
			String p12Password = melletraAssetData.getString(p12PasswordKeyName);
			debugLog("tryLoadEmbeddedP12 - p12data = ["+p12Data+"]");
			if (p12Data != null && p12Password != null) 
			{
				mSettings.setP12Data(p12Data);
				mSettings.setP12Password(p12Password);			
			}
		} 
		catch (UnsupportedEncodingException e) 
		{
			debugLog("tryLoadEmbeddedP12 - MelletraAssetData file exists. But unable to read data properly. error="+e);
			/*
			 * Since embedded key is optional, we shall not stop the execution.  Just log and ignore.
			 */
		} 
		catch (IOException e) 
		{
			debugLog("tryLoadEmbeddedP12 - Melletra Asset Data file not exist.  Ignoring...");
			/*
			 * Since embedded key is optional, we shall not stop the execution.
			 * Just log and ignore.
			 */
		} 
		finally
		{
			if (melletraAssetData != null)
			{
				melletraAssetData.close();
			}
		}
	}
	
	/**
	 * Same pattern for the pre-shared key, except that whatever getString returns is stored
	 * without a null check.
	 */
	private void tryLoadEmbeddedPresharedKey(VpnSetting settings, Context context) 
	{
		String pskKeyName = null;
		MelletraAssetData melletraAssetData = null;
		try 
		{
			melletraAssetData = new MelletraAssetData(context, settings.getSettingsStore());
			pskKeyName = settings.getEmbeddedPskKey();
			mSettings.setPresharedKey(melletraAssetData.getString(pskKeyName));			
		} 
		catch (UnsupportedEncodingException e) 
		{
			debugLog("tryLoadEmbeddedPresharedKey - MelletraAssetData file exists. But unable to read data properly. error="+e);
			/*
			 * Since embedded key is optional, we shall not stop the execution.
			 * Just log and ignore.
			 */
		} 
		catch (IOException e) 
		{
			debugLog("tryLoadEmbeddedPresharedKey - pskKey=["+pskKeyName+"], error="+e);
			/*
			 * Since embedded key is optional, we shall not stop the execution.
			 * Just log and ignore.
			 */
		} 
		finally
		{
			if (melletraAssetData != null)
			{
				melletraAssetData.close();
			}
		}
	}
	
	/**
	 * Called from onDestroy. It dismisses only a dialog that was already built, unlike
	 * uiHideProgressWidget, which creates one on demand.
	 */
	private void uiDismissProgressStatus()
	{
		if (mVpnProgressDialog != null)
		{
			mVpnProgressDialog.dismiss();
		}
	}
	
	private void uiHideProgressWidget()
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run()  
			{
				       getVpnProgressDialog().dismiss();
			}
			
		});
	}
	
	/**
	 * Runs on the timer's thread; the dialog itself is posted to the UI thread. Code 8000 is
	 * formatted as "[8000]".
	 */
	private void uiProcessConnectionTimeout()
	{
	      uiShowInformationalDialog(MSG_ERR_CONNECTION_TITLE, getVpnEventFailMsg(8000),
	              new Runnable()
	            {
	                @Override
	                public void run()
	                {
	                    forceExitApplication();
	                }
	      });		
	}
	
	/**
	 * Applies the failed-credential policy, then runs r, which carries the fail transition. When
	 * isAtlasGateway() is false, the counter is compared with the warning frequency. With a
	 * frequency of 3, the first two failures run r at once; the third shows the warning dialog,
	 * passing it r, and resets the count to 0. Otherwise, with a PIN and lockout enabled, the
	 * lockout pad is shown first, and r runs in every case.
	 */
	private void uiProcessInvalidKeystoreCredential(final Runnable r)
	{
		mValidateCredentialAttempt++;
		
		PassphrasePolicy pwPolicy = MapVersionProvider.getPassphrasePolicy();
		
    	if (!isAtlasGateway())
    	{
    		int freq = Tools.calcChangePasswordWarningFrequency(pwPolicy.requireNumFailedLoginAttemptsBeforeLockout(), CREDS_WARNING_THRESHOLD);
    		if (mValidateCredentialAttempt == freq) 
    		{
    			uiShowInformationalDialog(MSG_CREDS_MAY_HAVE_CHANGED_TITLE, MSG_CREDS_MAY_HAVE_CHANGED,
    					r);
    			mValidateCredentialAttempt = 0;
    		}
    		else 
    		{
    			r.run();
    		}
    	}
    	else
    	{
        	if (hasPinPolicy && pinWasCreated() && MapVersionProvider.vpnPinAuthLockoutEnabled()) 
        	{
        		// if the lockout action was present and PIN was enabled, then PIN was set, so lockout prompt screen
        		showPinLockoutScreen();
        	}
        	r.run();
    	}
    	
	}
	
	/**
	 * Runs on the UI thread. The dialog is not dismissed by touches outside it, so the user has to
	 * use its own controls.
	 */
	private void uiShowInformationalDialog(final String title, final String msg, final Runnable r)
	{
		runOnUiThread(new Runnable(){
				@Override public void run()
				{
					 if (mInformationalDialog != null)
					 {
						 mInformationalDialog.dismiss();
						 mInformationalDialog = null;
					 }
					 mInformationalDialog = UI.buildInformationalDialog(UIVpnActivity.this, title, msg, r);
					 mInformationalDialog.setCanceledOnTouchOutside(false);
					 mInformationalDialog.show();
				}
		});
	}

	private void uiShowProgressWidget(final String msg)
	{
		uiShowProgressWidget(null, msg);
	}
	/**
	 * The title is set only when it is non-empty, so a previous title stays on the reused dialog.
	 */
	private void uiShowProgressWidget(final String title, final String msg)
 	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run()  
			{
				if (!TextUtils.isEmpty(title)) getVpnProgressDialog().setTitle(title);
				getVpnProgressDialog().setMessage(msg);
				getVpnProgressDialog().show();
			}
			
		});
	}
	/**
	 * Reads a submitted server form. The username comes from the "username" widget or, when that
	 * is absent, from the keystore's single user. The old password is cleared before it is
	 * replaced, and a "password" widget is required.
	 */
	private void updateSettingsFromPerpWidgets(Map<String, IMAndroidWidget> widgetsMap)
	{
		
		IMAndroidWidget userName = widgetsMap.get("username");
		if (userName != null)
		{
			debugLog("updateSettingsFromWidgetsPerpWidgets() got username from widget: " + userName.getValue());
	        mSettings.setUsername(userName.getValue());
		}
		else
		{
			debugLog("updateSettingsFromWidgetsPerpWidgets() got username from getAssertSingleUserModeKeystoreUserName(): " + getAssertSingleUserModeKeystoreUserName(getKeystoreManager()));
			mSettings.setUsername(getAssertSingleUserModeKeystoreUserName(getKeystoreManager()));
			mUserName = getAssertSingleUserModeKeystoreUserName(getKeystoreManager());
	
		}
		IMAndroidWidget password = widgetsMap.get("password");
		// Some care needs to be taken in this flow
		if (mSettings.getPassword() != null)
		{
			mSettings.getPassword().clear();
		}
		mSettings.setPassword(new SecureString(password.getValue().toCharArray()));
		mUserCredential = new SecureString(password.getValue().toCharArray());
	}

	/**
	 * Copies every existing form widget into mSettings. The whole method is skipped after SSO
	 * sign-in. Null widgets and empty spinner reads leave the matching setting unchanged.
	 */
	private void updateSettingsFromWidgets() 
	{
		if (authenticatedViaSSO())
		{
			debugLog("************** we were authenticated from SSO, no need to update from widgets");
			return;
		}
		
		debugLog("Entering updateSettingsFromWidgets()");
		if (mServerWidget != null) 
		{
			if (Spinner.class.isInstance(mServerWidget)) {
				String val = getSpinnerValue((Spinner)mServerWidget);
				if (val != null) {
					mSettings.setHostname(Vpn.HostServerList.fromLabel(val));
				}
			} else {
				mSettings.setHostname(getEditTextContent((EditText)mServerWidget));
			}
		}
		if (mUsernameWidget != null) 
		{
			mSettings.setUsername(getEditTextContent(mUsernameWidget));
			debugLog("updateSettingsFromWidgets - set user name in mSettings");
			mUserName = getEditTextContent(mUsernameWidget);
		}
		else
		{
			// With no username field, the keystore's single user name is used, and only when the
			// profile needs a username.
			debugLog("updateSettingsFromWidgets - Got single user mode name: " + getAssertSingleUserModeKeystoreUserName(getKeystoreManager()));
			if (mSettings.authenticationNeedsUsername())
			{
				mSettings.setUsername(getAssertSingleUserModeKeystoreUserName(getKeystoreManager()));
				mUserName = getAssertSingleUserModeKeystoreUserName(getKeystoreManager());
			}
		}
		
		if (mPasswordWidget != null) 
		{
			if (mSettings.getPassword() != null)
			{
				mSettings.getPassword().clear();
			}
			// The settings copy and mUserCredential are each built from their own read of the
			// field.
			mSettings.setPassword(new SecureString(Util.getCharsFromEditTextCopy(mPasswordWidget)));
			mUserCredential = new SecureString(Util.getCharsFromEditTextCopy(mPasswordWidget));
		}
		if (mPskWidget != null) 
		{
			mSettings.setPresharedKey(getEditTextContent(mPskWidget));
		}
		if (mVpnGroupWidget != null) 
		{
			mSettings.setGroup(getEditTextContent(mVpnGroupWidget));
		}
		if (mP12PasswordWidget != null) 
		{
			mSettings.setP12Password(getEditTextContent(mP12PasswordWidget));
		}
		String value;
		value = getSpinnerValue(mIkeIdentityTypeWidget);
		if (value != null) {
			mSettings.setIkeIdentity(Vpn.IkeIdentityType.fromString(value));
		}
		value = getSpinnerValue(mDhGroupWidget);
		if (value != null) {
			mSettings.setDhGroup(Vpn.DhGroup.fromString(value));
		}
		value = getSpinnerValue(mSuiteBWidget);
		if (value != null) {
			mSettings.setSuiteB(Vpn.SuiteB.fromString(value));
		}
		value = getSpinnerValue(mPhase1ModeWidget);
		if (value != null) {
			mSettings.setIkePhase1Mode(Vpn.IkePhase1Mode.fromString(value));
		}
		value = getSpinnerValue(mPfsWidget);
		if (value != null) {
			mSettings.setPfs(Vpn.Toggle.fromString(value).getCode());
		}		
	}
	
	/**
	 * Refreshes the P12 caption and button text after a load attempt. This applies only to
	 * certificate profiles without an embedded P12, the only case where those widgets exist.
	 */
	private void updateUIState() {
		debugLog("Entering updateUIState()");
		if (mSettings.useCertificate() && !mSettings.hasEmbeddedP12()) {
			if (mSettings.wasP12Loaded()) {
				setupTextContent(mP12Warning, "P12 certificate was loaded");
				setupTextContent(mLoadP12Widget, "Choose different certificate");
			} else {
				setupTextContent(mP12Warning, "The P12 certificate was not loaded.");
				setupTextContent(mLoadP12Widget, "Load P12 certificate");
			}
		}
	}

	/**
	 * Sets the result before the activity finishes in the background. It is RESULT_VPN_PENDING
	 * when native is connected and a connection is pending outside reauthentication. Otherwise it
	 * is RESULT_BACK_GROUNDED, after clearing the reauthentication flag or, if that is not set,
	 * the PIN-screen flag.
	 */
	public void doApplicationShutdownWithVpnPendingCheck()
	{
		SecureActivityManager.v("VPN: application shutdown with vpn pending check");
    	if (VpnManagerJNI.isConnected() && isConnectionPending() && !MelletraSupportInitializer.isInReauthentication())
		{
			setResult(MelletraCodes.RESULT_VPN_PENDING);
		}
		else 
		{
			SecureActivityManager.v("isServicesInitialized : "
					+ SecurityPolicyManager.isServicesInitialized());
			// VPN not connected, cancel activity
			if (MelletraSupportInitializer.isInReauthentication()) {
				MelletraSupportInitializer.setStateInReauthentication(false);
			} else if (MelletraSupportInitializer.isInPinScreen()) {
				MelletraSupportInitializer.setStateInPinScreen(false);
			}
			setResult(MelletraCodes.RESULT_BACK_GROUNDED);
		}
	}

	/**
	 * Cancels the current native connection through the base class.
	 */
	@Override
	public void doCancelVpnClient() {
		debugLog("Entering doCancelVpnClient()");

		SecureActivityManager.v("VPN: About to cancel connection to VPN!!!!!");
		cancelCurrentConnection();
	}
	@Override
	public void doCreateInitialPin()
	{
		debugLog("Entering doCreateInitialPin()");
		showCreatePinScreen();
	}
	
	/**
	 * Chooses how to connect: cert-enrollment mode waits for native callbacks under a timer, and
	 * the other mode polls native state in a background loop.
	 */
	@Override
	public void doVpnConnection() {
		debugLog("RU: doVpnConnection()");
		if (atlasCertEnrollmentMode()) {
			doAtlasVpnConnection();
		}
		else {
			doVpnConnectionPolling();
		}
	}

	/**
	 * On the UI thread, reloads the stored profile, overlays the form values when isAtlasGateway()
	 * is false, and connects.
	 */
	@Override
	public void doVpnConnectionFromCredentials() {
		debugLog("Entering doVpnConnectionFromCredentials()");
		runOnUiThread(new Runnable() {
			@Override public void run() {
				loadProfileFromKeystore();
				if (!isAtlasGateway())
				{
					updateSettingsFromWidgets();
				}
				doVpnConnection();
			}
		});
	}
	
	/**
	 * Connects with the profile injected into the app; the keystore copy is not consulted.
	 */
	@Override
	public void doVpnConnectionFromInjectedProfile() 
	{
		debugLog("Entering doVpnConnectionFromCredentials()");
		runOnUiThread(new Runnable() 
		{
			@Override 
			public void run() 
			{
				loadProfileFromInjectedJSON();
				doVpnConnection();
			}
		});
	}
	
	/**
	 * Dismisses any progress task and the busy dialog before finishing, so no dialog outlives the
	 * window.
	 */
	@Override
	public void finish() {
		MelletraProgressDialog.dismissProgressTask();
		dismissBusyDialog();
		super.finish();
	}
	/**
	 * Marks the shared listener as in-app, creates an SSO ticket if one is needed, clears the PIN
	 * timeout state and returns RESULT_OK.
	 */
	@Override
	public void finishAndReturnToApp()
	{
		GlobalVpnConnectionListener.INSTANCE.setState(GlobalVpnConnectionListener.ConnectionState.IN_APP);
		debugLog("XXXXXXXXXXXXX - QQQQQQQ - finishAndReturnToApp() creating SSO ticket now !!!!!");
		createTicketIfSSO();
		MelletraSupportInitializer.pinTimeoutLeave();
		setResult(android.app.Activity.RESULT_OK);
		finish();
	}

	/**
	 * Handed to beginConnectionPending in onDelayedCreate. It ends in the same state as
	 * finishAndReturnToApp, without the PIN timeout call.
	 */
	private Runnable mConnectionSuccessListener = new Runnable()
	{
		@Override
		public void run()
		{
			GlobalVpnConnectionListener.INSTANCE.setState(GlobalVpnConnectionListener.ConnectionState.IN_APP);  
			setResult(android.app.Activity.RESULT_OK);
			createTicketIfSSO();
			finish();
		}
	};
	
	public NetSSOManager getNetSSOManager()
	{
		if (mNetSSOManager == null)
		{
			mNetSSOManager = NetSSOManager.getInstance();
		}
		return mNetSSOManager;
	}
	/**
	 * Checked keystore and I/O errors are rethrown as RuntimeException with their message, so they
	 * propagate to onDelayedCreate.
	 */
	@Override
	protected SecureString getOldPasswordFromKeystore() {
		try {
			return loadSharedVpnKeystoreCred();
		} catch (IKeystoreManagerException e) {
			throw new RuntimeException("getOldPasswordFromKeystore(): "+e.getMessage());
		} catch (IOException e) {
			throw new RuntimeException("getOldPasswordFromKeystore(): "+e.getMessage());
		}		
	}
	/**
	 * Builds the secret for keystore checks by passing to appendAndClearOld, in order, the account
	 * password and then, when the profile needs one, the P12 password. In cert-enrollment mode the
	 * account password comes from mSettings, where forms or the PIN set it; otherwise it comes
	 * from the password field.
	 */
	@Override
	public SecureString getPasswordFromUI() {
		debugLog("Entering getPasswordFromUI()");
		SecureString secureString = new SecureString();
		if (mSettings.authenticationNeedsPassword() || hasPinPolicy) 
		{
			// may have been set from perp, or PIN
			if (atlasCertEnrollmentMode())
			{
				debugLog("XXXXX - Calling mSettings.getPassword().toString().toCharArray());");
				secureString.appendAndClearOld(mSettings.getPassword().toString().toCharArray());
			}
			else
			{
				debugLog("XXXXX - Calling Util.getCharsFromEditTextCopy(mPasswordWidget));");
			    secureString.appendAndClearOld(Util.getCharsFromEditTextCopy(mPasswordWidget));
			}
				
			
		}
		if (mSettings.authenticationNeedsCertificatePassword()) 
		{
			secureString.appendAndClearOld(Util.getCharsFromEditTextCopy(mP12PasswordWidget));
		}
		return secureString;
	}
	@Override
	public boolean isResumeConnectionPending() {
		return getIntent().hasExtra("melletra_vpn_pending");
	}
	
	/**
	 * Only pushes the settings and starts native authentication. It always returns true; the real
	 * outcome arrives later from native.
	 */
	@Override
	public boolean isValidVpnCredentialFromUser() {
		debugLog("Entering isValidVpnCredentialFromUser()");
		setupVpnConnection();
		return true;
	}
	
	/**
	 * True only when there is a PIN policy and the PIN marker blob is not yet present.
	 */
	@Override
	public boolean needsPinCreation()
	{
		boolean needsPincreation = false;
		if (hasPinPolicy && !getKeystoreManager().hasPublicBlob(PUBLIC_BLOB_PIN_SETUP))
			needsPincreation = true;
		debugLog(" XXXXXXXX isFederation() = " + MapVersionProvider.hasPolicyFederation());
		debugLog(" XXXXXXXX needsPinCreation() = " + needsPincreation);
		return needsPincreation;
	}

	/**
	 * A picked file is loaded into mSettings and then deleted; an unreadable file shows a toast.
	 * The state machine leaves the browsing state in every case, including a cancelled pick, and
	 * the P12 captions are refreshed after any result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CODE_ACTIVITY_CHOOSER) {
			mInFileSelection = false;
			if (resultCode == Activity.RESULT_OK) {
				File file = new File(data.getData().getPath());
				try {
					if (file.exists()) {
						mSettings.loadP12File(file);
						file.delete();
					}
				} catch (IOException e) {
					Toast.makeText(UIVpnActivity.this, "Invalid file:\n" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
				}
			}
			state().done();
		}
		updateUIState();
	}
	
	/**
	 * Runs before any content is built, so it loads the injected profile early to decide whether
	 * to apply the global window theme used in cert-enrollment mode.
	 */
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		
		debugLog("onApplyThemeResource called.");
		loadProfileFromInjectedJSON(); // so we can see if this is ATLAS mode
		if (mSettings.isAtlasCertEnrollmentMode())
		{
			super.onApplyThemeResource(theme, UIWindowManager.getGlobalThemeResourceId(), first);
			UIWindowManager.initWindow(this);
		}
		else
		{
			super.onApplyThemeResource(theme, resid, first);
		}
	}
	
	/**
	 * While the PIN is being changed, Back returns the pad to LOGIN; in any other case the app is
	 * force-exited and the activity finished.
	 */
	@Override
	public void onBackPressed() {
	    if (pinWasCreated() && mPinPadScreen != null
                && (PinPadScreen.PinAction.CHANGE_CURRENT == mPinPadScreen.getPinAction()
                    || PinPadScreen.PinAction.CHANGE_NEW == mPinPadScreen.getPinAction()
                    || PinPadScreen.PinAction.CHANGE_CONFIRM == mPinPadScreen.getPinAction()))
	    {
	        debugLog("onBackPressed(): Switching to PIN Login action...");
	        mPinPadScreen.setPinAction(PinPadScreen.PinAction.LOGIN);
	    }
	    else
	    {
	        debugLog("onBackPressed(): Finishing activity!");
	        forceExitApplication();
	        finish();
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    if (mPinPadScreen != null)
	    {
	        mPinPadScreen.onConfigurationChanged(newConfig);
	    }
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        
        // The item is added only once; later calls keep the existing item.
        if (pinWasCreated() && miChangePin == null)
        {
            debugLog("PIN was created. Adding Change PIN menu...");
            miChangePin = menu.add("Change PIN");
            miChangePin.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    mPinPadScreen.setPinAction(PinPadScreen.PinAction.CHANGE_CURRENT);
                    return false;
                }
            });
        }
        return true;
    }
	
	/**
	 * Entry point after creation. If a connection is already established, the activity finishes at
	 * once with RESULT_OK. Otherwise the connection is marked pending, the native library is
	 * initialised and the injected profile is loaded. The launch intent then picks the first
	 * matching path: server form, in-app failure, recovery success, session timeout, PIN lockout,
	 * or a normal start.
	 */
	@Override
	public void onDelayedCreate(Bundle savedInstanceState)
	{
        super.onDelayedCreate(savedInstanceState);

        debugLog("onDelayedCreate()");
        
        if (isVpnAlreadyConnected())
        {
            debugLog("onDelayedCreate() - We're already connected. Just return");
            setResult(RESULT_OK);
            createTicketIfSSO();
            finish();
            return;
        }

        beginConnectionPending(mConnectionSuccessListener);

        // Initialize the native VPN library
        debugLog("onDelayedCreate() - calling VpnManagerJNI.initLibrary()");
        VpnManagerJNI.initLibrary();

        mInPerpProcessing = false;
        loadProfileFromInjectedJSON();

        Intent intent = getIntent();

        //
        // The activity could be launched in response to an Atlas perp, after a connection failure,
        // after a recovery response, after a session timeout or after a PIN lockout.
        //
        if (intent.hasExtra(PERP_PAYLOAD_INTENT_EXTRAS))
        {
            String perpRequest = intent.getStringExtra(PERP_PAYLOAD_INTENT_EXTRAS);
            debugLog("UIVpnActivity() got perp payload from intent: " + perpRequest);
            // Save the password from the keystore in memory for use in PerpCallBack
            setOldKeystorePassword(getOldPasswordFromKeystore());
            // The stored keystore password is read before the listener is registered and the form
            // rendered, and the state machine enters its perp state after the form has been
            // requested.
            setupGlobalVpnConnectionListener(GlobalVpnConnectionListener.ConnectionState.IN_CONNECTION);
            processPerpUIRequest(perpRequest);
            state().perp();
        }
        else if (intent.hasExtra("com.melletra.state.fail.code")) 
		{
		    // A missing code reads as 0 and is shown as "[0000]".
		    final int code = intent.getIntExtra("com.melletra.state.fail.code", 0);
            uiShowInformationalDialog(MSG_ERR_CONNECTION_WHILE_IN_APP, getVpnEventFailMsg(code),
                    new Runnable()
                  {
                      @Override
                      public void run()
                      {
                          forceExitApplication();
                      }
                });  
		}
		else if (intent.hasExtra("melletra_recovery_success"))
		{
			debugLog("onCreate - melletra_recovery_success found!");
			// The extra is removed so it is not handled a second time if the intent is read again.
			intent.removeExtra("melletra_recovery_success");
			state().recovery();
		}
		else if (intent.hasExtra(TIMEOUT_FLAG))
		{
			debugLog("onCreate - Handling timeout");
		    // The listener is set to its timeout state and the old connection cancelled before the
		    // timeout transition builds the re-authentication screen.
		    setupGlobalVpnConnectionListener(GlobalVpnConnectionListener.ConnectionState.IN_TIMEOUT);
		    cancelCurrentConnection();
		    state().timeout();
		}
		else if (intent.hasExtra("pin_lockout"))
		{
			debugLog("onCreate - Handling pin_lockout intent");
			showPinLockoutScreen();
		}
		else
		{
			debugLog("onDelayedCreate() - state().start()");
			state().start();
		}	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiDismissProgressStatus();
	}

	/**
	 * Leaving the screen does different things per mode. Cert-enrollment mode records the
	 * background time and keeps the activity; the other mode sets a result and finishes. Nothing
	 * happens while the file picker is open or when the activity is already finishing.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		if (!mInFileSelection && !isFinishing()) 
		{
			if (atlasCertEnrollmentMode())
			{
				mAtlasModeBackgrounded = true;
				debugLog(">>>>>> - Saving last background time from UIVpnActivity onPause()");
				GlobalVpnConnectionListener.INSTANCE.saveMyLastBackgroundTime(); 
			}
			else
			{
				try 
				{
					doApplicationShutdownWithVpnPendingCheck();
					finish();
				} 
				catch (StateUndefinedException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The Change PIN item is usable only while the pad is in LOGIN mode; in every other mode, or
	 * with no pad, it is disabled.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (miChangePin != null)
        {
            if (mPinPadScreen != null && PinPadScreen.PinAction.LOGIN == mPinPadScreen.getPinAction())
            {
                miChangePin.setEnabled(true);
                debugLog("PIN: Show Change PIN");
            }
            else
            {
                miChangePin.setEnabled(false);
                debugLog("PIN: Hide Change PIN");
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Mirrors needsPinCreation. With a PIN policy exactly one of the two is true; without one,
	 * both are false.
	 */
	public boolean pinWasCreated()
	{
		boolean pinCreated = false;
		if (hasPinPolicy && getKeystoreManager().hasPublicBlob(PUBLIC_BLOB_PIN_SETUP))
			pinCreated = true;
		debugLog(" XXXXXXXX isFederation() = " + MapVersionProvider.hasPolicyFederation());
		debugLog(" XXXXXXXX pinWasCreated() = " + pinCreated);
		return pinCreated;
	}
	
	/**
	 * Handles a rejected credential. Once validation is locked out, data is wiped if policy
	 * requires it, the reauthentication flag (entering PIN timeout) or else the PIN-screen flag is
	 * cleared, and the activity finishes. Before lockout, only an error message is shown, so the
	 * user can retry.
	 */
	@Override
	public void rejectKeystoreCredentials() {
		debugLog("Entering rejectKeystoreCredentials()");
		if (isCredentialValidationLockedOut()) 
		{
			PassphrasePolicy pwpolicy = getPassphrasePolicy();
			if (pwpolicy.requirePassNumFailedActionWipe())
			{
				KeystoreManagerJNI.doWipeData(getFilesDir().getAbsolutePath());
				MelletraSupportInitializer.createHiddenDataWipedFiles(this);
				setResult(MelletraCodes.RESULT_USER_DATA_WIPED);//data wipe
			}
			if (MelletraSupportInitializer.isInReauthentication())
			{
				MelletraSupportInitializer.pinTimeoutEnter();
				MelletraSupportInitializer.setStateInReauthentication(false);
			}
			else if (MelletraSupportInitializer.isInPinScreen()) 
			{
				MelletraSupportInitializer.setStateInPinScreen(false);
			}
			finish();
			return;
		}
		setErrorMessage(MSG_VPN_INVALID_CREDENTIALS);
	}
	/**
	 * Same lockout handling as rejectKeystoreCredentials, applied without checking for lockout
	 * first.
	 */
	@Override
	public void rejectTooManyAuthenticationAttempts() {
		debugLog("Entering rejectTooManyAuthenticationAttempts()");
		PassphrasePolicy pwpolicy = getPassphrasePolicy();
		if (pwpolicy.requirePassNumFailedActionWipe())
		{
			KeystoreManagerJNI.doWipeData(getFilesDir().getAbsolutePath());
			MelletraSupportInitializer.createHiddenDataWipedFiles(this);
			setResult(MelletraCodes.RESULT_USER_DATA_WIPED);//data wipe
		}
		if (MelletraSupportInitializer.isInReauthentication())
		{
			MelletraSupportInitializer.pinTimeoutEnter();
			MelletraSupportInitializer.setStateInReauthentication(false);
		}
		else if (MelletraSupportInitializer.isInPinScreen()) 
		{
			MelletraSupportInitializer.setStateInPinScreen(false);
		}
		finish();
	}
	/**
	 * Shows the native failure reason and blocks the calling thread for REJECT_MESSAGE_VIEW_TIME;
	 * only an error while doing so moves the state machine to fail. rejectVpnUserSettings behaves
	 * the same way.
	 */
	@Override
	public void rejectVpnUserCredentials() {
		debugLog("Entering rejectVpnUserCredentials()");
		try
		{
			setErrorMessage(VpnManagerJNI.getFailureReason());
			Thread.sleep(REJECT_MESSAGE_VIEW_TIME);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			state().fail();
		}
	}
	
	@Override
	public void rejectVpnUserSettings() {
		debugLog("Entering rejectVpnUserSettings()");
		try
		{
		setErrorMessage(VpnManagerJNI.getFailureReason());
		Thread.sleep(REJECT_MESSAGE_VIEW_TIME);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			state().fail();
		}
	}
	
	/**
	 * Hides and empties the error caption; the change is posted to the widget, so any thread may
	 * call this.
	 */
	@Override
	public void resetErrorMessage() {
		if (mErrorWidget != null) {
			mErrorWidget.post(new Runnable() {
				@Override public void run() {
					mErrorWidget.setVisibility(View.GONE);
					mErrorWidget.setText("");
				}
			});
		}
	}
	
	/**
	 * Persists a working profile: first the credential blobs, then the profile JSON, and outside
	 * cert-enrollment mode the pending certificate is removed. Any exception stops the remaining
	 * steps and is only logged.
	 */
	@Override
	public void secureSaveVpnSettings() {
		debugLog("Entering secureSaveVpnSettings()");
		SecureActivityManager.v("VPN: secureSaveVpnSettings");
		try
		{
		   storePassword();
		   saveVpnBlob(mSettings.toJSON().toString());
		   if (!atlasCertEnrollmentMode())
		   {
			   removePendingCertificate();
		   }
		}
		catch (Exception e)
		{
			SecureActivityManager.v("VPN: secureSaveVpnSettings caught an exception");
		}
	}

	/**
	 * Shows the built-in re-enter screen on the UI thread; a JSON error there ends in trapError.
	 */
	@Override
	public void uiAtlasReEnterCredentials() {

		debugLog("Entering uiAtlasReEnterCredentials()");
		runOnUiThread(new Runnable() 
		{
			@Override public void run() 
			{
				try
				{
					submitAtlasReEnterAauthPerpToUI();
				}
				catch (JSONException e)
				{
					trapError("Failed to create re-auth Perp UI", e);
				}
			}
		});
	}
	
	/**
	 * New profile form, built in this order: injected profile, pending certificate, form widgets,
	 * widget values, P12 captions. Filling comes after building because it needs the widgets.
	 */
	@Override
	public void uiCreateConfig() {
		debugLog("Entering uiCreateConfig()");
		runOnUiThread(new Runnable() {
			@Override public void run() {
				loadProfileFromInjectedJSON();
				loadPendingCertificate();
				setupVpn(mCreateVpnProfileButtonClick);
				initializeControlsFromSettings();
				updateUIState();
			}
		});
	}
	/**
	 * Page holding only the error caption, used for SSO failures.
	 */
	@Override
	public void uiCreateSSOErrorWidget() {
		debugLog("Entering uiCreateSSOErrorWidget()");
		runOnUiThread(new Runnable() {
			@Override public void run() {
				loadProfileFromInjectedJSON();
				ScrollView scrollView = new ScrollView(UIVpnActivity.this);
				scrollView.setFillViewport(true);
				scrollView.setLayoutParams(makeFrameLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				LinearLayout layout = new LinearLayout(UIVpnActivity.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				scrollView.addView(layout, makeFrameLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				setupSSOErrorWidget(layout);
				setContentView(scrollView);
			}
		});
	}
	
	/**
	 * In cert-enrollment mode, shows the PIN login pad when a PIN exists and the server-style
	 * reauth form otherwise. In the other mode it builds the credential form, whose OK validates
	 * against the keystore.
	 */
	@Override
	public void uiEnterCredentials() 
	{
		debugLog("Entering uiEnterCredentials()");
		runOnUiThread(new Runnable() {
			@Override public void run() 
			{
				
				if (mSettings.isAtlasCertEnrollmentMode())
				{
					// Show the PIN screen if a PIN was created, otherwise the re-auth perp
					if (hasPinPolicy && pinWasCreated()) 
					{
						showPinAuthenticationScreen();
					}
					else
					{
						try
						{
							submitReauthPerpToUI();
						}
						catch (JSONException e)
						{
							trapError("Failed to create re-auth Perp UI", e);
						}
					}
				}
				else
				{
					ScrollView scrollView = new ScrollView(UIVpnActivity.this);
					scrollView.setFillViewport(true);
					scrollView.setLayoutParams(makeFrameLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					LinearLayout layout = new LinearLayout(UIVpnActivity.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					scrollView.addView(layout, makeFrameLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

					setupCredentialView(layout, mAuthenticateKeystore);
					setContentView(scrollView);
					initializeControlsFromSettings();
					updateUIState();					
				}
			}
		});
	}
	
	/**
	 * Hides the soft keyboard from the focused view, if there is one.
	 */
	protected void uiHideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null)
        {
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}
	
	
	/**
	 * After a server form has been processed, the profile is reloaded from the keystore, where
	 * secureSaveVpnSettings stored it; otherwise it comes from the injected JSON. The connection
	 * starts afterwards.
	 */
	@Override
	public void uiInitiateEnrollment() 
	{
		debugLog("Entering uiInitiateEnrollment()");
		runOnUiThread(new Runnable() {
			@Override public void run() {
				//
				// Reload everything from the keystore if 
				// we have processed the perp request, otherwise use
				// the injected profile.
				//
				if (inPerpProcessing())
				{
					loadProfileFromKeystore();
				}
				else
				{
		            loadProfileFromInjectedJSON();					
				}
				if (atlasCertEnrollmentMode())
				{
					uiShowProgressWidget(VPN_PROGRESS_INITIALIZING);
				}
		        doVpnConnection();
			}
		});
	}
	
	//
	// Reloads the injected profile, carrying over the certificate or
	// pre-shared key from the profile stored in the keystore.
	//
	@Override
	public void uiNewConfig()
	{
		debugLog("Entering uiNewConfig()");
		runOnUiThread(new Runnable() 
		{
			@Override public void run() {
				// The stored profile is loaded only to be kept in tempSettings; mSettings is then
				// replaced by the injected profile.
				loadProfileFromKeystore();
				VpnSetting tempSettings = mSettings;
				loadProfileFromInjectedJSON();
				loadPendingCertificate();

				// If both profiles use a certificate, the stored certificate is written to the
				// cache file, read back into the new settings with its password, and the file is
				// deleted. If neither uses one, the stored pre-shared key is kept. In mixed cases
				// the new profile stays as it is.
				if (tempSettings != null)
				{
					if (tempSettings.useCertificate())
					{
						if (mSettings.useCertificate()) 
						{
							tempSettings.saveP12File(getP12TempFile());
							try {
								byte[] data = FileContent.getBinaryData(getP12TempFile());
								if (data != null)
								{
									mSettings.setP12Data(data);
									mSettings.setP12Password(tempSettings.getP12Password());
								}
							} catch (IOException e) {
							    debugLog("IOException error");
								// ignore
							}
							getP12TempFile().delete();
						}
					}
					else if (!mSettings.useCertificate())
					{
						mSettings.setPresharedKey(tempSettings.getPresharedKey());
					}
				}
				setupVpn(mCreateVpnProfileButtonClick);
				initializeControlsFromSettings();
				updateUIState();
			}
		});
	}
	
	/**
	 * Shows the busy dialog while a pending connection resumes.
	 */
	@Override
    public void uiResumeConnectionPending()
    {
        showBusyDialog();
    }
	
	/**
	 * Edit form built from the stored profile: a server-style reauth form in cert-enrollment mode,
	 * otherwise the full profile form, whose OK reconnects.
	 */
	@Override
	public void uiShowEditSettings() {
		debugLog("Entering uiShowEditSettings()");
		runOnUiThread(new Runnable() {
			@Override public void run() {
				loadProfileFromKeystore();
				loadPendingCertificate();

				if (mSettings.isAtlasCertEnrollmentMode())
				{
					try
					{
						submitEditSettingsToUI();
					}
					catch (JSONException e)
					{
						trapError("Failed to create re-auth Perp UI", e);
					}
				}
				else
				{
					setupVpn(mUpdateVpnProfileButtonClick);
					initializeControlsFromSettings();
					updateUIState();					
				}
			}
		});
	}
	
	/**
	 * New-policy page with a button that reloads the settings.
	 */
	@Override
	public void uiShowNewPolicySettings() {
		debugLog("Entering uiShowNewPolicySettings()");
		runOnUiThread(new Runnable() {
			@Override public void run() {
				loadPendingCertificate();
				ScrollView scrollView = new ScrollView(UIVpnActivity.this);
				scrollView.setFillViewport(true);
				scrollView.setLayoutParams(makeFrameLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				LinearLayout layout = new LinearLayout(UIVpnActivity.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				scrollView.addView(layout, makeFrameLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				setupNewPolicySettings(layout);
				setContentView(scrollView);
			}
		});
	}
	
	/**
	 * Form filled from the stored profile, with a message that the credentials may have changed.
	 */
	@Override
	public void uiShowVpnPasswordChanged() {
		debugLog("Entering uiShowVpnPasswordChanged()");
		runOnUiThread(new Runnable() {
			@Override public void run() {
				loadProfileFromKeystore();
				loadPendingCertificate();
				setupVpn(mUpdateVpnProfileButtonClick);
				initializeControlsFromSettings();
				updateUIState();
				setErrorMessage(MSG_VPN_CREDENTIALS_CHANGED);
			}
		});
	}

    /*
	 * Shows the timeout screen: the PIN screen, the timeout perp,
	 * or the credential view asking to re-enter the credentials.
	 */
	@Override
	public void uiTimeout() {
		// In cert-enrollment mode, shows the PIN inactivity pad or the timeout form. In the other
		// mode, the stored profile is reloaded and shown as a timeout credential form.
		debugLog("Entering uiTimeout()");
		runOnUiThread(new Runnable() {
			@Override public void run() {
				if (atlasCertEnrollmentMode())
				{
					if (hasPinPolicy && pinWasCreated()) {
						showPinInactivityTimeoutScreen();
						// showPinInactivityTimeoutScreen posts to the UI thread; because this code
						// already runs there, the pad is created immediately, so mPinPadScreen
						// already refers to the new pad here.
						mPinPadScreen.setErrorMessage("Your session has expired.");
					}
					else
					{
						try
						{
							submitTimeoutPerpToUI();
						}
						catch (JSONException e)
						{
							trapError("Failed to create timeout Perp UI", e);
						}
					}
				}
				else
				{
					loadProfileFromKeystore();
	
					ScrollView scrollView = new ScrollView(UIVpnActivity.this);
					scrollView.setFillViewport(true);
					scrollView.setLayoutParams(makeFrameLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					LinearLayout layout = new LinearLayout(UIVpnActivity.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					scrollView.addView(layout, makeFrameLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					setupTimeoutView(layout, mAuthenticateTimeout);
					setContentView(scrollView);
					initializeControlsFromSettings();
					updateUIState();
					setErrorMessage("Timeout: please re-enter your credentials");				
				}
			}
		});
	}

	/**
	 * Unlock page for an existing keystore, built on the UI thread.
	 */
	@Override
	public void uiUnlockKeystore() {
		debugLog("Entering uiUnlockKeystore()");
		SecureActivityManager.v("uiUnlockKeystore()");
		runOnUiThread(new Runnable() {
			@Override public void run() {
				ScrollView scrollView = new ScrollView(UIVpnActivity.this);
				scrollView.setFillViewport(true);
				scrollView.setLayoutParams(makeFrameLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				LinearLayout layout = new LinearLayout(UIVpnActivity.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				scrollView.addView(layout, makeFrameLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				setupUnlockKeystore(layout);
				setContentView(scrollView);
			}
		});
	}

	/**
	 * Validates the secret from the current form with the timeout check.
	 */
	@Override
	public void validateUserCredentialForTimeout() {
		debugLog("RU: Entering validateUserCredentialForTimeout()");
		runValidateKeystoreCredentialForTimeout(getPasswordFromUI());
	}
    
	private final View.OnClickListener mInitiateEnrollmentButtonClick = new View.OnClickListener() {
		@Override public void onClick(View v) {
			Log.d(TAG, "Calling doVpnConnection() from mInitiateEnrollmentButtonClick()");
			doVpnConnection();
		}
	};
	
	/**
	 * Certificate profiles need a loaded P12 unless they use hybrid RSA; without one, a toast
	 * appears and nothing connects. Otherwise the state machine first validates the input, then
	 * the connection starts.
	 */
	private final View.OnClickListener mCreateVpnProfileButtonClick = new View.OnClickListener() {
		@Override public void onClick(View v) {
		    updateSettingsFromWidgets();

			if (mSettings.useCertificate() && !mSettings.isVpnAuthMethodHybridRSA() && !mSettings.wasP12Loaded()) {
				Toast.makeText(UIVpnActivity.this, "P12 certificate was not loaded", Toast.LENGTH_LONG).show();
			} else {
		        state().validateVpnUserInput();
				doVpnConnection();
			}
		}
	};
	/**
	 * OK on the update form: copy the form and reconnect, with no keystore check.
	 */
	private final View.OnClickListener mUpdateVpnProfileButtonClick = new View.OnClickListener() {
		@Override public void onClick(View v) {
	    	updateSettingsFromWidgets();
			doVpnConnection();
		}
	};
	/**
	 * OK on the credential form: copy the form, then validate the combined secret from
	 * getPasswordFromUI.
	 */
	private final View.OnClickListener mAuthenticateKeystore = new View.OnClickListener() {
		@Override public void onClick(View v) {
			updateSettingsFromWidgets();
			runValidateKeystoreCredential(getPasswordFromUI());
		}
	};
	
	/**
	 * OK on the timeout form: the flow moves on only when the copied credentials are present and
	 * pass the timeout check.
	 */
	private final View.OnClickListener mAuthenticateTimeout = new View.OnClickListener() {
		@Override public void onClick(View v) {
			updateSettingsFromWidgets();
			if (hasCredentialsFromWidget() && isValidCredentialForTimeout()) {
			    state().uisubmitted();
			}
		}
	};
	private ProgressDialog mBusyDialog = null;
	
	
	/**
	 * Submit on a server form. With a network, it builds the reply, copies any username and
	 * password from it into mSettings, sends it to native, shows a waiting message and starts the
	 * timer that PerpCallBack stops when the reply arrives. Without a network, only a toast is
	 * shown.
	 */
	private final PerpScreen.ActionListener mAtlasPerpActionListener = 
	        new PerpScreen.ActionListener() 
	        {
				@Override
				public void onClickMainButton(Map<String, IMAndroidWidget> widgetsMap) 
				{
					//
					// We'll build the JSON UI response payload here and send it to native
					//
					if (checkAndWarnConnectivity(UIVpnActivity.this))  //false if no network
					{
						String jsonResponse = buildUIResponseJSON(widgetsMap, getKeystoreManager());
						setNewCredsFromResponse(jsonResponse);
						VpnManagerJNI.setPerpResponse(jsonResponse);
						uiShowProgressWidget(VPN_PROGRESS_WAITING_FOR_GATEWAY);
						startAtlasConnectionTimer();
					}
				}
	        };

	/**
	 * Submit on the reauth form: settings come from the form, the username from the keystore when
	 * the profile has no username field, then keystore validation runs if the network is up.
	 */
	private final PerpScreen.ActionListener mReauthActionListener = 
	        new PerpScreen.ActionListener() 
	        {
				@Override
				public void onClickMainButton(Map<String, IMAndroidWidget> widgetsMap) 
				{
				    // Some care needs to be taken in this flow
					updateSettingsFromPerpWidgets(widgetsMap);

					IMAndroidWidget password = widgetsMap.get("password");
					if (mSettings.authenticationNeedsUsername())
					{
					    debugLog("Username = " + widgetsMap.get("username").getValue());
					}
					else
					{
						String username = getAssertSingleUserModeKeystoreUserName(getKeystoreManager());
						debugLog("Setting username from keystore: " + username);
						mSettings.setUsername(username);
					}
					if (checkAndWarnConnectivity(UIVpnActivity.this))  //false if no network
					{
						runValidateKeystoreCredential(new SecureString(password.getValue().toCharArray()));
					}
				}
	        };
	        
            /**
             * Submit on the timeout form: settings come from the form, then the timeout-submitted
             * transition fires if the network is up.
             */
            private final PerpScreen.ActionListener mTimeoutActionListener = 
                    new PerpScreen.ActionListener() 
                    {
                        @Override
                        public void onClickMainButton(Map<String, IMAndroidWidget> widgetsMap) 
                        {
                            // Some care needs to be taken in this flow
                            updateSettingsFromPerpWidgets(widgetsMap);

                            IMAndroidWidget password = widgetsMap.get("password");

                            if (checkAndWarnConnectivity(UIVpnActivity.this))  //false if no network
                            {
                                state().uisubmitted();
                            }
                        }
                    };

	/**
	 * Submit on the edit-settings form: reconnect with the form values.
	 */
	private final PerpScreen.ActionListener mEditSettingsListener = 
	        new PerpScreen.ActionListener() 
	        {
				@Override
				public void onClickMainButton(Map<String, IMAndroidWidget> widgetsMap) 
				{
					//
					// Update the local instance of the settings and connect
					//
					updateSettingsFromPerpWidgets(widgetsMap);
					doVpnConnection();
				}
	        };
    /**
     * Exit button of the external validation failure screen.
     */
    private final PerpScreen.ActionListener mExtValExitActionListener =
            new PerpScreen.ActionListener()
            {
                @Override
                public void onClickMainButton(Map<String, IMAndroidWidget> widgetsMap)
                {
                    forceExitApplication();
                }
            };	        

	//
	// Handlers for the actions completed on the PIN pad screen
	//
	private PinPadScreen.OnPinActionCompleted pinPadScreenActions =
	        new PinPadScreen.OnPinActionCompleted()
	        {
				// PIN pad callbacks, each run on a background progress task. For login,
				// validatePin throws on a wrong PIN, which hides progress and reports failure. On
				// success the pad is told, the state machine succeeds and the pad reference is
				// dropped.
				@Override
				public void onLoginPinEntered(final String pin, final OnAuthenticationResult resultCallback)
				{
					debugLog("!!!!!!!!!  Running onLoginPinEntered actions for pin: " + pin);
					runInProgressThread(new IWork()
					{
						@Override
						public void doWork(KeystoreProgressOperation progress)
						{
							try
							{
								uiShowProgressWidget("Authenticating PIN...");
								getKeystoreManager().validatePin(pin.toCharArray());
								debugLog("PinPadScreen.OnPinActionCompleted - Validation Success!!!!!");
								resultCallback.onPinValidationSuccess();
								state().succeed();
								mPinPadScreen = null;
							}
							catch (IKeystoreManagerException e)
							{
								uiHideProgressWidget();
								debugLog("PinPadScreen.OnPinActionCompleted - Validation Failed!!!!!");
								resultCallback.onPinValidationFailure(e);
							}
						}
					});
				}

				@Override
				public void onNewPinCreated(final String pin)
				{
					debugLog("!!!!!!!!!  Running onPinCreated actions for pin: " + pin);
					runInProgressThread(new IWork()
					{
						@Override
						public void doWork(KeystoreProgressOperation progress)
						{
							try
							{
								// Moves the keystore from the last validated password to the new
								// PIN, then writes the marker blob, so pinWasCreated becomes true
								// only after updatePin has succeeded. An empty stored password
								// finishes the activity instead. Errors are only printed and no
								// state changes.
								char[] vpnPassword = loadLastValidatedAtlasCred().toString().toCharArray();
								if (vpnPassword.length != 0)
								{
									uiShowProgressWidget("Switching authentication to PIN mode");
									getKeystoreManager().updatePin(vpnPassword, pin.toCharArray());
									getKeystoreManager().savePublicBlob(PUBLIC_BLOB_PIN_SETUP, new byte[] { 1 });
									Log.d(TAG, "[tid=" + Thread.currentThread().getId() + "] The PIN was set");
									state().pincreated();
								}
								else
								{
									debugLog("vpnPassword is EMPTY !!!!!!!!!!!!!!!!!!!");
									finish();
								}
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
					});
				}

				@Override
				public void onSubmitPinRecoveryRequest()
				{
					// The flag is set before the recovery transition so that processPerpUIRequest
					// and processRecoveryResponseEvent take their reset-PIN branches.
					setInForgotPinRecoveryRequest();
					state().recovery();
				}

				@Override
				public void onTimeoutPinEntered(final String pin, final OnAuthenticationResult resultCallback)
				{
					debugLog("!!!!!!!!!  Running onTimeoutPinEntered actions for pin: " + pin);
					runInProgressThread(new IWork()
					{
						@Override
						public void doWork(KeystoreProgressOperation progress)
						{
							try
							{
								uiShowProgressWidget("Authenticating PIN...");
								getKeystoreManager().validatePin(pin.toCharArray());
								debugLog("PinPadScreen.OnPinActionCompleted - Validation Success!!!!!");
								resultCallback.onPinValidationSuccess();
								// After a correct timeout PIN, the reply to the server is built
								// from the stored last validated password rather than from a form,
								// then sent with the timer started.
								if (checkAndWarnConnectivity(UIVpnActivity.this))  //false if no network
								{
									// respond with the stored credentials
									VpnManagerJNI.setPerpResponse(buildUIResponseJSON(null, getKeystoreManager()));
									uiShowProgressWidget(VPN_PROGRESS_WAITING_FOR_GATEWAY);
									startAtlasConnectionTimer();
								}
							}
							catch (IKeystoreManagerException e)
							{
								uiHideProgressWidget();
								debugLog("PinPadScreen.OnPinActionCompleted - Validation Failed!!!!!");
								resultCallback.onPinValidationFailure(e);
							}
						}
					});
				}

				@Override
				public void onUpdatePinForRecovery(final String newPin, final String recoveryBlob)
				{
					debugLog("!!!!!!!!!  Running onUpdatePinForRecovery actions for Pin: " + newPin);
					runInProgressThread(new IWork()
					{
						@Override
						public void doWork(KeystoreProgressOperation progress)
						{
							try
							{
								uiShowProgressWidget("Updating PIN...");
								getKeystoreManager();
								KeystoreManagerJNI ksmi = KeystoreManagerJNI.getInstance(getApplication());
								// The new PIN becomes the keystore passphrase through the recovery
								// blob. Then the used token is deleted, a recovery user created
								// for the PIN, the forgot-PIN flag cleared and the password from
								// mSettings saved as the last validated credential. Only then is
								// the client cancelled and the state machine moved to succeed.
								ksmi.useRecoveryToUpdatePassphraseForAtlas(newPin, recoveryBlob);
								ksmi.deletePublicBlob(getKeystoreLocation().getAbsolutePath(), "lockoutRecoveryTokenBlob");
								ksmi.createRecoveryUserForAtlas(newPin.toCharArray());
								clearInForgotPinRecoveryRequest();
								getKeystoreManager().saveBlob("last_validated_atlas_cred_blob", mSettings.getPassword().utf8());
								Log.d(TAG, "[tid=" + Thread.currentThread().getId() + "] The old PIN was updated with new Pin");
								doCancelVpnClient();
								state().succeed();
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
					});
				}

				@Override
				public void onUpdatePinWithNewPin(final String oldPin, final String newPin)
				{
					debugLog("!!!!!!!!!  Running onUpdatePinWithNewPin actions for oldPin: " + oldPin + " newPin: " + newPin);
					runInProgressThread(new IWork()
					{
						@Override
						public void doWork(KeystoreProgressOperation progress)
						{
							try
							{
								uiShowProgressWidget("Updating PIN...");
								// Changes the PIN from old to new; errors are only printed.
								getKeystoreManager().updatePin(oldPin.toCharArray(), newPin.toCharArray());
								Log.d(TAG, "[tid=" + Thread.currentThread().getId() + "] The old PIN was updated with new Pin");
								state().succeed();
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
					});
				}

				@Override
				public void onValidatePin(final String pin, final OnAuthenticationResult resultCallback)
				{
					debugLog("!!!!!!!!!  Running onValidatePin actions for pin: " + pin);
					runInProgressThread(new IWork()
					{
						@Override
						public void doWork(KeystoreProgressOperation progress)
						{
							try
							{
								uiShowProgressWidget("Validating PIN...");
								// Checks a PIN and reports only through the callback, without any
								// state transition.
								getKeystoreManager().validatePin(pin.toCharArray());
								uiHideProgressWidget();
								debugLog("PinPadScreen.OnValidatePin - Validation Success!!!!!");
								resultCallback.onPinValidationSuccess();
							}
							catch (IKeystoreManagerException e)
							{
								uiHideProgressWidget();
								debugLog("PinPadScreen.OnValidatePin - Validation Failed!!!!!");
								resultCallback.onPinValidationFailure(e);
							}
						}
					});
				}
	        };
	
	/*
	 * Perp Callback function is called for VPN events.
	 */
	public static void PerpCallBack(int mainEvent,int event,String payload, Context that)
	{
	    // Static entry point for native events, called through the listener registered in
	    // setupGlobalVpnConnectionListener, so the context is a UIVpnActivity. After handling, the
	    // connection timer is stopped unless a branch cleared stopTimer.
	    boolean stopTimer = true;
	    UIVpnActivity uiVpnActivity = (UIVpnActivity)that;
	   
	    debugLog("XXXXXXXXXX - PerpCallBack mainEvent=" + mainEvent + ", event=" + event);
	    
		// mainEvent 0 carries request/response sub-events; any other mainEvent is a
		// connection-state change numbered by event.
		if (mainEvent == VPNC_PERP_EVENT_FAIL) 
		{
			switch (event) 
			{

            case VPNC_PERP_EVENT_SET_CONFIG: 
            {

                debugLog("PerpCallBack() process >>>>>!!!!! VPNC_PERP_EVENT_SET_CONFIG !!!!!<<<<< event");
            	    uiVpnActivity.processSetConfigEvent(payload);
                break;
            }
			case VPNC_PERP_EVENT_RECOVERY_RESPONSE: 
			{
				debugLog("PerpCallBack() process >>>>>!!!!! VPNC_PERP_EVENT_RECOVERY_RESPONSE!!!!!<<<<< event");
				uiVpnActivity.processRecoveryResponseEvent(payload);
				break;
			}
            case VPNC_PERP_EVENT_AUTHENTICATION_SUCCESS: 
            {
                debugLog("RU: PerpCallBack() process >>>>>!!!!! VPNC_PERP_EVENT_AUTHENTICATION_SUCCESS !!!!!<<<<< event");
                uiVpnActivity.processAtlasAuthSuccessEvent(payload);
                break;
            }
            case VPNC_PERP_EVENT_FAIL: 
            {
            	    debugLog("PerpCallBack() process >>>>>!!!!! VPNC_PERP_EVENT_FAIL !!!!!<<<<< event");
                break;
            }
            case VPNC_PERP_EVENT_DISPLAY_UI: 
            {
            	    debugLog("RU: PerpCallBack() process >>>>>!!!!! VPNC_PERP_EVENT_DISPLAY_UI !!!!!<<<<< event: " + payload);
                  // With a cached candidate credential, a request to show UI means that credential
                  // was refused, so the flow fails instead of showing a form.
                  if (uiVpnActivity.hasCachedCandidateCredentialForAtlas())
                  {
                      debugLog("RU: - handling cached credentials with failed Atlas auth");
                      debugLog("- free up the perp thread - !!!!! we transition the state machine now. So, is this safe?");
                      uiVpnActivity.uiHideProgressWidget();
                      uiVpnActivity.state().fail();
                  }
                  else
                  {
            	      debugLog("RU: Calling processPerpUIRequest()");
            	      // The perp transition happens before the form is rendered.
            	      uiVpnActivity.state().perp();
                      uiVpnActivity.processPerpUIRequest(payload);
                  }
                break;
            }
            
            case VPNC_PERP_EVENT_DEFER_AUTH_UI: 
            {
            	    debugLog("PerpCallBack() process >>>>>!!!!! VPNC_PERP_EVENT_DEFER_AUTH_UI !!!!!<<<<< event");
                break;
            }
            case VPNC_PERP_EVENT_GENERATE_CERT:
            {
            	    debugLog("PerpCallBack() process >>>>>!!!!! VPNC_PERP_EVENT_GENERATE_CERT !!!!!<<<<< event");	
                break;
            }
            case VPNC_PERP_EVENT_INSTALL_CERT: 
            {
            	    debugLog("PerpCallBack() process >>>>>!!!!! VPNC_PERP_EVENT_INSTALL_CERT !!!!!<<<<< event");
                break;
            }
            case VPNC_PERP_EVENT_SUCCESS:
            {
                debugLog("PerpCallBack() process >>>>>!!!!! VPNC_PERP_EVENT_SUCCESS !!!!!<<<<< event");
                // Clearing the flag makes uiInitiateEnrollment use the injected profile again.
                uiVpnActivity.mInPerpProcessing = false;
                break;
            }
            
            case VPNC_PERP_EVENT_EXTERNAL_VALIDATION_FAILURE:
            {
                debugLog("PerpCallBack() process >>>>>!!!!!VPNC_PERP_EVENT_EXTERNAL_VALIDATION_FAILURE !!!!! <<<<< event");
                
                // Progress and the soft keyboard are hidden so the blocking screen is fully
                // visible.
                uiVpnActivity.uiHideProgressWidget();
                uiVpnActivity.uiHideKeyboard();
                uiVpnActivity.processExternalValidationFailureEvent(payload);
                break;
            }
            default:
                debugLog("PerpCallBack() got unknown event: " + String.valueOf(event));
                break;

            }
		} 
		else
		{
			switch (event) 
			{
            // Following the log labels, 3 is disconnecting, 4 is connected and 5 is failure;
            // states 1, 2 and 3 keep the timer running.
            case 3: 
            {
            	    debugLog("PerpCallBack() process >>>>>!!!!! UI_STATE_DISCONNECTING !!!!!<<<<< event");
                stopTimer = false; 
                break;
            }
            case 1:
            case 2: 
            {
                stopTimer = false;
                break;
            }
            case 4: 
            {
            	    debugLog("PerpCallBack() process >>>>>!!!!! UI_STATE_CONNECTED !!!!!<<<<< event");
				// On connection, the gateway auth time is saved before the connected transition.
				uiVpnActivity.saveLastSuccessfulGatewayAuthTime();
            	    uiVpnActivity.state().connected();
                break;
            }
            case 5: 
            {
                int failCode = VpnManagerJNI.getFailureCode();
                debugLog("PerpCallBack() process >>>>>!!!!! UI_STATE_FAIL !!!!!<<<<< event - code: " + failCode);
            
                  // Failure codes 3 and 13 keep the timer running and wait for the server to
                  // prompt a retry through a request event; any other code shows the failure
                  // dialog, which exits.
                  if ((failCode == 3) || (failCode == 13))
                  {
                      // The user is prompted to retry via the perp callback mechanism.
                      debugLog("UIVpnActivity- perp callback received code: " + String.valueOf(failCode));
                      stopTimer = false;
                  }
                  else
                  {
                  			uiVpnActivity.processVpnEventStateFail(failCode);
                  }          	        
                break;
            }
			default:
			{
			    noop();
			}
			}
		}
		
		// Stops the connection timer for every event except those that cleared stopTimer above.
		if (stopTimer) uiVpnActivity.stopAtlasConnectionTimer();
	}

	
}
