/*
 * Runs the app's lockout and recovery-passphrase flow as an Activity that serves as the ILockout
 * callback target of a MapLockoutFSM. User entries arrive through onPinEntered, which wraps the
 * typed text in a SecureString and fires userEnteredPin. The state machine then calls back into
 * the display, policy-check, pin-storage and email methods here. Each screen is first built as a
 * JSON-described PerpScreen, and a JSONException or IOException switches to a hand-built layout
 * from the UI helper. Completion of the lockout phase is stored as a public blob in the keystore,
 * and onCreate reads it to choose between the splash screen and the initial entry flow.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletra.android.ui.builder.PerpJsonBuilder;
import com.melletra.android.ui.builder.PerpScreen;
import com.melletra.android.ui.builder.UIWindowManager;
import com.melletra.android.ui.widget.IMAndroidWidget;
import com.melletra.appcontrol.lockout.ILockout;
import com.melletra.appcontrol.lockout.MapLockoutFSM;
import com.melletra.commons.lang.SecureString;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.security.app.PassphrasePolicy;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * Implements ILockout so the MapLockoutFSM built in the constructor can call back into this
 * instance as its transitions fire; the rest of the class only feeds events in through state().
 */
public class LockoutActivity extends Activity implements ILockout {

	private static final String TAG = "MELLETRA_LOCKOUT";

	// /////////////////////////////////////////////////////////
	// BEGIN STRING RESOURCES USED THROUGHOUT THE ACTIVITY

	private static final String INITIAL_LOCKED_OUT_MSG = "This app has been locked. "
			+ "To unlock it, first set the passphrase you want to use.";

	private static final String LOCKED_OUT_SPLASH = "This Application is locked out. "
			+ "If you are seeing this screen, it is most likely due to the fact "
			+ "that your application contains multiple processes which need "
			+ "to be shutdown separately. In this case, you may see this screen "
			+ "multiple times. You simply need to tap Exit each time in order "
			+ "to exit the app gracefully.";

	private static final String LOCKOUT_COMPLETE_MSG = "You have successfully completed the initial lockout phase of recover. "
			+ "You must now contact your systems administrator in order to "
			+ "continue with the recovery process. After successfully authenticating "
			+ "with your systems administrator, you will receive an email with attachment. "
			+ "Upon clicking the attachment, you will be prompted, once again, "
			+ "for your new recovery passphrase, after which, authorization will be validated. "
			+ "Your new recovery passphrase will become your new passphrase.";

	private static final String MSG_VALIDATE_FIPS = "Validating Melletra encryption module.\n\nPlease wait...";

	// /////////////////////////////// // BEGIN ERROR/INSTRUCTION MESSAGES
	private static final String MSG_ERR_PIN_TOO_SHORT = "Your new passphrase was too short";
	private static final String MSG_ERR_PIN_NEEDS_NUM = "Your new passphrase must include a number";
	private static final String MSG_ERR_PIN_NEEDS_ALPHA = "Your new passphrase must include an alpha character";
	private static final String MSG_ERR_PIN_NEEDS_SPECIAL = "Your new passphrase must include a special character";
	private static final String MSG_ERR_PIN_NEEDS_UPPER = "Your new passphrase must include one upper case character";
	private static final String MSG_ERR_PIN_NEEDS_LOWER = "Your new passphrase must include one lower case character";
	private static final String MSG_CONFIRM_USER_NEW_RECOV_PIN = "Please confirm your new recovery passphrase";
	private static final String MSG_GET_AGAIN_USER_NEW_RECOV_PIN = "Please re-enter your new recovery passphrase";

	private static final String MSG_ERR_FINAL_LOCKOUT = "";
	private static final String MSG_ERR_LOCKED_OUT = "Too many failed attempts";
	private static final String MSG_ERR_PRE_EMAIL_SPLASH = "";
	private static final String MSG_ERR_SPLASH_LOCK_OUT = "Application is locked";
	private static final String MSG_ERR_PINS_NOT_MATCH = "Your entries do not match";

	private static final String MSG_GET_USER_NEW_RECOV_PIN = "Please enter your new recovery passphrase";
	private static final String MSG_GET_NEW_USER_NEW_RECOV_PIN = "Please re-enter a new recovery passphrase";
	private static final String MSG_GET_USER_RECOV_PIN = "Please enter your recovery passphrase";
	private static final String MSG_ERR_RESTARTING_RECOVERY = "Restarting password recovery";

	private static final String PERP_SCREEN_LOCKOUT = "lockoutScreen";

	private static final String RECOVER_FROM_SPLASH = "First set the passphrase you want to use.";

	private static final String LOCKOUT_SPLASH = "This app is locked. "
			+ "If you need to set a new recovery passphrase before unlocking the app, "
			+ "tap Recover.\n\nOtherwise, tap Dismiss. "
			+ "Your support team will send you an email containing the file you need to unlock the app.";

	static final String PASSWORD_HINT = "Passphrase";
	private static final String EMAIL_TYPE = "message/rfc822";
	private static final String PRE_EMAIL_INSTRUCTIONS = "You have successfully set the passphrase. Next, "
			+ "you need to send an email to your support team. Click OK, and the app "
			+ "will create this email for you.\n\nBe sure to send the email before closing your email app.";

	/**
	 * Serves as both the blob's name and its content: saveLockoutCompleteBlob stores this string's
	 * own bytes, and prevLockoutProcessCompletedSuccessfully reports completion only when the
	 * loaded bytes decode back to this same text.
	 */
	public static final String LOCKOUT_COMPLETE_BLOB = "lockout_complete_blob";

	// END STRING RESOURCES USED THROUGHOUT THE ACTIVITY
	// /////////////////////////////////////////////////////////////

	private static PassphrasePolicy sPassphrasePolicy = null;

	/**
	 * Created in the constructor rather than in onCreate, so it exists before any lifecycle
	 * callback; state() is the accessor the rest of the class uses.
	 */
	private MapLockoutFSM mStateMachine = null;
	private File keystore;
	/**
	 * Assigned in onCreate; the blob helpers and both background operations dereference it, so
	 * none of them may run before onCreate.
	 */
	private KeystoreManagerJNI mKeystoreManager = null;
	private String mKeystoreLocationPath = null;
	private Activity mThisActivity = null;

	/**
	 * Receives the first entry when saveInitialPin moves it out of mPassphrase; checkPinsMatch
	 * compares against it and doProcessLockoutSendEmail wipes it.
	 */
	private SecureString mInitialPin;
	/**
	 * Assigned from processLockout in doProcessLockoutSendEmail and read by sendEmail when the
	 * body is built.
	 */
	private String mRecoveryData; // recovery data appended to the lockout email

	/**
	 * Replaced by the render-complete listener and by every legacy layout, so it belongs to
	 * whichever screen was built last.
	 */
	private UI ui = null;

	/**
	 * These view references are rebound after every render, so they always point at the most
	 * recently shown screen's views, or at an older screen's when the newer one lacks that view.
	 */
	private TextView mErrWidget = null;
	private TextView mInstructionWidget = null;

	private EditText mPassphraseWidget = null;
	private Button mDismissBtn = null;
	/**
	 * Latest entry, replaced on every onPinEntered and wiped after processLockout.
	 */
	private SecureString mPassphrase = null;
	/**
	 * Set once the pre-email OK button has started the email chooser; it keeps onPause from
	 * finishing the activity while the mail app is in front, and onResume turns it into
	 * doneProcessingInitialLockout.
	 */
	private boolean hasSentEmail = false;
	/**
	 * Set in the constructor, while mThisActivity is only set in onCreate; the legacy runnables
	 * use mThisActivity.
	 */
	private Activity mActivity = null;

	private PerpScreen mPerpScreen;
	/**
	 * These ids are shared by the JSON builders, the action listeners and
	 * initWidgetsFromPerpWidgets, so renaming one requires matching changes in each.
	 */
	static final String PERP_SCREEN_ID_PASSWORD = "password";
	static final String PERP_SCREEN_ID_MAIN_BUTTON = "mainButton";
	private static final String PERP_SCREEN_ID_RECOVER_BUTTON = "recoverButton";

	/**
	 * Listener for the passphrase-entry screen built by submitInitialPerpScreen: any widget action
	 * counts as a submitted entry, and returning true reports it handled.
	 */
	private PerpScreen.ActionListener mPerpActionListener = new PerpScreen.ActionListener() {
		@Override
		public boolean onWidgetAction(String widgetId,
				Map<String, IMAndroidWidget> widgetMap) {

			// We don't use the results of a particular widget.
			// so just handle whatever the widget.
			onPinEntered();
			return true;
		}
	};
	
	/**
	 * Runs after each PerpScreen rendered through renderPerpScreen, giving the legacy helper a
	 * fresh UI object and rebinding the widget fields to the new views so later updates reach the
	 * visible screen.
	 */
	private PerpScreen.RenderCompleteListener mRenderCompleteListener = new PerpScreen.RenderCompleteListener() {
		@Override
		public void onRenderComplete(Map<String, IMAndroidWidget> widgetMap) {
			ui = new UI(LockoutActivity.this, 2);
			initWidgetsFromPerpWidgets(widgetMap);
		}
	};

	/**
	 * Debug output of the state machine is switched off here, before any event is fired.
	 */
	public LockoutActivity() {
		super();
		Log.d(TAG,
				"Entering LockoutActivit() constructor- instantiating MapLockoutFSM"
						+ " - with object: " + this);
		mStateMachine = new MapLockoutFSM(this);

		// logging
		mStateMachine.setDebugFlag(false);
		mActivity = this;
	}

	@SuppressWarnings("unused")
	private static void ignoreError(String s) {

	}

	/**
	 * Renders the passphrase-entry screen with the given error and instruction. If building or
	 * rendering throws JSONException or IOException, it builds an entry layout on the UI thread
	 * instead, and that layout shows its own fixed texts rather than the arguments.
	 */
	private void createInitialView(String message, String errMsgParam) {
		try {
			submitInitialPerpScreen(message, errMsgParam);
		} catch (JSONException | IOException e) {
			ignoreError("createInitialView - falling back to legacy UI");
			runOnUiThread(new Runnable() {
				public void run() {
					ui = new UI(mThisActivity, 2);
					LinearLayout root = ui.getLinearLayoutRoot();
					ui.addMelletraApplicationLabelText(root);
					mErrWidget = ui.addErrorMessageWidget(root);
					ui.setErrorMessage(mErrWidget, "Locked Out!");
					mInstructionWidget = ui.addInstructionWidget(root,
							INITIAL_LOCKED_OUT_MSG);
					mPassphraseWidget = ui.addInputWidget(root,
							new UI.BtnHandler() {
								public void doWork() {
									// Both the input widget's handler and the Enter button submit
									// the entry and then clear and refocus the field.
									onPinEntered();
									ui.clearInputTextRequestFocus(mPassphraseWidget);
								}
							});
					LinearLayout horz = ui.addLinearLayout(root);
					ui.addButtonWidget("Enter", horz, new UI.BtnHandler() {
						public void doWork() {
							onPinEntered();
							ui.clearInputTextRequestFocus(mPassphraseWidget);
						}
					});
					ui.setView();
				}
			});
		}
	}

	/**
	 * Default entry screen, chosen by onCreate when no completed lockout is recorded.
	 */
	private void createInitialView() {
		createInitialView(MSG_ERR_LOCKED_OUT, INITIAL_LOCKED_OUT_MSG);
	}

	/**
	 * Immutable pair of error text and instruction text for one status code.
	 */
	private static class ErrorTextData {

		private final String mErrorMsg;
		private final String mInstruction;

		public ErrorTextData(String errorMsg, String instruction) {
			mErrorMsg = errorMsg;
			mInstruction = instruction;
		}

		public String error() {
			return mErrorMsg;
		}

		public String instruction() {
			return mInstruction;
		}

	}

	/**
	 * Maps display status codes to texts. Codes 1, 9 and 10 are prompts with an empty error, 2 to
	 * 7 are policy failures asking for a re-entry, and 8 is a mismatch asking for a new
	 * passphrase. Any other code gives two empty strings. This scale differs from the 0 to 6
	 * results in checkPinAgainstPolicyRequirements: for example, 2 here means too short, while 2
	 * there means no alpha character.
	 */
	private ErrorTextData getErrorTextData(int pinCheckStatusCode) {
		String error;
		String instruction;
		switch (pinCheckStatusCode) {
		case 1:
			error = MSG_ERR_PRE_EMAIL_SPLASH;
			instruction = MSG_GET_USER_NEW_RECOV_PIN;
			break;
		case 2:
			error = MSG_ERR_PIN_TOO_SHORT;
			instruction = MSG_GET_AGAIN_USER_NEW_RECOV_PIN;
			break;
		case 3:
			error = MSG_ERR_PIN_NEEDS_NUM;
			instruction = MSG_GET_AGAIN_USER_NEW_RECOV_PIN;
			break;
		case 4:
			error = MSG_ERR_PIN_NEEDS_ALPHA;
			instruction = MSG_GET_AGAIN_USER_NEW_RECOV_PIN;
			break;
		case 5:
			error = MSG_ERR_PIN_NEEDS_SPECIAL;
			instruction = MSG_GET_AGAIN_USER_NEW_RECOV_PIN;
			break;
		case 6:
			error = MSG_ERR_PIN_NEEDS_UPPER;
			instruction = MSG_GET_AGAIN_USER_NEW_RECOV_PIN;
			break;
		case 7:
			error = MSG_ERR_PIN_NEEDS_LOWER;
			instruction = MSG_GET_AGAIN_USER_NEW_RECOV_PIN;
			break;
		case 8:
			error = MSG_ERR_PINS_NOT_MATCH;
			instruction = MSG_GET_NEW_USER_NEW_RECOV_PIN;
			break;
		case 9:
			error = MSG_ERR_PRE_EMAIL_SPLASH;
			instruction = MSG_CONFIRM_USER_NEW_RECOV_PIN;
			break;
		case 10:
			error = MSG_ERR_PRE_EMAIL_SPLASH;
			instruction = MSG_GET_USER_RECOV_PIN;
			break;
		default:
			error = "";
			instruction = "";
			break;
		}

		return new ErrorTextData(error, instruction);
	}

	/**
	 * Re-renders the whole entry screen with the texts for the code. If that fails, it updates the
	 * existing legacy widgets in place and empties the field.
	 */
	public void displayRequestUserRecoveryPin(int pinCheckStatusCode) {

		ErrorTextData textData = getErrorTextData(pinCheckStatusCode);

		try {
			submitInitialPerpScreen(textData.error(), textData.instruction());
		} catch (JSONException | IOException e) {
			// Ignore
			ignoreError("Fall through to legacy UI");
			// This path writes into ui, mErrWidget, mInstructionWidget and mPassphraseWidget from
			// an earlier screen, so those must already be set.
			displayRequestUserRecoveryPinLegacy(pinCheckStatusCode);
			clearPinPadText();
		}
	}

	/**
	 * Uses the same code table as getErrorTextData but writes into the current widgets; unknown
	 * codes are only logged, and the shown texts stay as they were.
	 */
	public void displayRequestUserRecoveryPinLegacy(int pinCheckStatusCode) {
		switch (pinCheckStatusCode) {
		case 1:
			ui.setErrorMessage(mErrWidget, "");
			ui.setInstructionMessage(mInstructionWidget,
					MSG_GET_USER_NEW_RECOV_PIN);

			break;
		case 2:
			ui.setErrorMessage(mErrWidget, MSG_ERR_PIN_TOO_SHORT);
			ui.setInstructionMessage(mInstructionWidget,
					MSG_GET_AGAIN_USER_NEW_RECOV_PIN);
			break;
		case 3:
			ui.setErrorMessage(mErrWidget, MSG_ERR_PIN_NEEDS_NUM);
			ui.setInstructionMessage(mInstructionWidget,
					MSG_GET_AGAIN_USER_NEW_RECOV_PIN);
			break;
		case 4:
			ui.setErrorMessage(mErrWidget, MSG_ERR_PIN_NEEDS_ALPHA);
			ui.setInstructionMessage(mInstructionWidget,
					MSG_GET_AGAIN_USER_NEW_RECOV_PIN);
			break;
		case 5:
			ui.setErrorMessage(mErrWidget, MSG_ERR_PIN_NEEDS_SPECIAL);
			ui.setInstructionMessage(mInstructionWidget,
					MSG_GET_AGAIN_USER_NEW_RECOV_PIN);
			break;
		case 6:
			ui.setErrorMessage(mErrWidget, MSG_ERR_PIN_NEEDS_UPPER);
			ui.setInstructionMessage(mInstructionWidget,
					MSG_GET_AGAIN_USER_NEW_RECOV_PIN);
			break;
		case 7:
			ui.setErrorMessage(mErrWidget, MSG_ERR_PIN_NEEDS_LOWER);
			ui.setInstructionMessage(mInstructionWidget,
					MSG_GET_AGAIN_USER_NEW_RECOV_PIN);
			break;
		case 8:
			ui.setErrorMessage(mErrWidget, MSG_ERR_PINS_NOT_MATCH);
			ui.setInstructionMessage(mInstructionWidget,
					MSG_GET_NEW_USER_NEW_RECOV_PIN);
			break;
		case 9:
			ui.setErrorMessage(mErrWidget, MSG_ERR_PRE_EMAIL_SPLASH);
			ui.setInstructionMessage(mInstructionWidget,
					MSG_CONFIRM_USER_NEW_RECOV_PIN);
			break;
		case 10:
			ui.setErrorMessage(mErrWidget, MSG_ERR_PRE_EMAIL_SPLASH);
			ui.setInstructionMessage(mInstructionWidget,
					MSG_GET_USER_RECOV_PIN);
			break;
		default:

			Log.d(TAG, "Got unknown error message(): " + pinCheckStatusCode);
			break;
		}
	}

	/**
	 * All PerpScreens pass through here so that mRenderCompleteListener rebinds the widget fields
	 * after each render.
	 */
	private void renderPerpScreen(PerpScreen perpScreen, Activity caller,
			final PerpScreen.ActionListener actionListener) {

		perpScreen.renderPerpViewOnUIThread(caller, actionListener, 
				mRenderCompleteListener);
	}

	/**
	 * Looks views up by the ids the builders use ("password", "error", "message"); an id the
	 * screen lacks leaves that field on its previous view.
	 */
	private void initWidgetsFromPerpWidgets(Map<String, IMAndroidWidget> widgetMap) {
		IMAndroidWidget widget = widgetMap.get(PERP_SCREEN_ID_PASSWORD);
		if (widget != null) {
			mPassphraseWidget = (EditText) widget.getView();
		}
		widget = widgetMap.get("error");
		if (widget != null) {
			mErrWidget = (TextView) widget.getView();
		}
		widget = widgetMap.get("message");
		if (widget != null) {
			mInstructionWidget = (TextView) widget.getView();
		}
	}

	/**
	 * Builds an ACTION_SEND intent of type message/rfc822, addressed to the policy's lockout
	 * address with the policy's subject. Its body is the asset text, a platform line, an
	 * application-label line and then mRecoveryData.
	 */
	private void sendEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		PassphrasePolicy policy = getPassphrasePolicy();

		emailIntent.setType(EMAIL_TYPE);
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { policy.requireLockoutEmailAddr() });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				policy.requireLockoutEmailSubj());

		final String buf = AssetUtil.getStringFromAsset(this,
				"melletra-map/lockout-email-body.txt", null)
				+ "\n\nPlatform: Android"
				+ "\nApplication: "
				+ Util.getApplicationLabelForContext(this) + "\n\n"
				+ mRecoveryData;
		emailIntent.putExtra(Intent.EXTRA_TEXT, buf);
		try {
			// Shown through a chooser; if no activity can take the intent, the failure is only
			// logged and the flow continues.
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException e) {
			Log.d("XXXXXXXXXXXXXXXXXXXXXXXXXXX", "No email applicaiton found");
		}
	}

	/**
	 * Fetches the policy on first use and caches it in a static field, so every instance in the
	 * process shares one policy object.
	 */
	private static PassphrasePolicy getPassphrasePolicy() {
		if (sPassphrasePolicy == null)
			sPassphrasePolicy = MapVersionProvider.getPassphrasePolicy();
		return sPassphrasePolicy;
	}

	/**
	 * Final screen with the title, an error line, the body and phone texts, and one Dismiss
	 * button; its listener overrides onClickMainButton rather than onWidgetAction.
	 */
	private void submitFinalLockoutPerpScreen(final String body,
			final String phoneMsg) throws IOException, JSONException {

		PerpScreen.ensurePerpScreenEnabled(this);
		PerpJsonBuilder json = new PerpJsonBuilder();
		json.setTitle(Util.getApplicationLabelForContext(this))
				.addError(MSG_ERR_FINAL_LOCKOUT).addMessage(body)
				.addMessage(phoneMsg)
				.addButton(PERP_SCREEN_ID_MAIN_BUTTON, "Dismiss");
		renderPerpScreen(PerpScreen.generateFromJson(json.buildJson().toString()), this, new PerpScreen.ActionListener() {

			@Override
			public void onClickMainButton(
					Map<String, IMAndroidWidget> widgetMap) {
				onDismiss();
			}
		});
	}

	/**
	 * Entry screen with the title, error, instruction, a password input with the hint, and an
	 * Enter button; every action goes to mPerpActionListener.
	 */
	private void submitInitialPerpScreen(final String error,
			final String instructions) throws IOException, JSONException {
		PerpScreen.ensurePerpScreenEnabled(this);
		PerpJsonBuilder jsonb = new PerpJsonBuilder();

		jsonb.setTitle(Util.getApplicationLabelForContext(this))
				.addError(error)
				.addMessage(instructions)
				.addPasswordInput(PERP_SCREEN_ID_PASSWORD, PASSWORD_HINT)
				.addButton(PERP_SCREEN_ID_MAIN_BUTTON, "Enter");
		renderPerpScreen(PerpScreen.generateFromJson(jsonb.buildJson().toString()), this, mPerpActionListener);
	}

	/**
	 * Splash shown when a previous lockout is recorded, offering Dismiss and Recover; the legacy
	 * fallback labels the second button "Recovery".
	 */
	public void createSplashView() {
		try {
			submitSplashPerpScreen();
		} catch (JSONException | IOException e) {
			ignoreError("createSplashView - falling back to legacy UI");
			runOnUiThread(new Runnable() {
				public void run() {
					ui = new UI(mThisActivity, 2);
					LinearLayout root = ui.getLinearLayoutRoot();
					ui.addMelletraApplicationLabelText(root);
					mErrWidget = ui.addErrorMessageWidget(root);
					ui.setErrorMessage(mErrWidget, "Locked Out!");
					mInstructionWidget = ui.addInstructionWidget(root,
							LOCKOUT_SPLASH);
					LinearLayout horz = ui.addLinearLayout(root);

					ui.addButtonWidget("Dismiss", horz, new UI.BtnHandler() {
						public void doWork() {
							onDismiss();
						}
					});
					ui.addButtonWidget("Recovery", horz, new UI.BtnHandler() {
						public void doWork() {
							onCreateNewRecoveryPin();
						}
					});

					ui.setView();
				}
			});
		}
	}

	private void submitSplashPerpScreen() throws IOException, JSONException {
		PerpScreen.ensurePerpScreenEnabled(this);
		PerpJsonBuilder jsonb = new PerpJsonBuilder();
		jsonb.setTitle(Util.getApplicationLabelForContext(this))
				.addError(MSG_ERR_SPLASH_LOCK_OUT)
				.addMessage(MSG_ERR_SPLASH_LOCK_OUT)
				.addMessage(LOCKOUT_SPLASH)
				.addButton(PERP_SCREEN_ID_MAIN_BUTTON, "Dismiss")
				.addMinorButton(PERP_SCREEN_ID_RECOVER_BUTTON, "Recover");
		renderPerpScreen(PerpScreen.generateFromJson(jsonb.buildJson().toString()), this, new PerpScreen.ActionListener() {

			@Override
			public boolean onWidgetAction(String widgetId,
					Map<String, IMAndroidWidget> widgetMap) {

				boolean wasWidgetHandled = true;

				// Routes by widget id; any other id returns false, reporting the action unhandled.
				if (widgetId.equals(PERP_SCREEN_ID_MAIN_BUTTON)) {
					onDismiss();
				} else if (widgetId.equals(PERP_SCREEN_ID_RECOVER_BUTTON)) {
					onCreateNewRecoveryPin();
				} else {
					wasWidgetHandled = false;
				}

				return wasWidgetHandled;
			}
		});
	}

	/**
	 * isLockoutComplete() Returns whether a previous lockout process has been
	 * completed, as recorded by the lockout-complete blob in the keystore.
	 */
	private boolean isLockoutComplete() {
		return prevLockoutProcessCompletedSuccessfully();
	}

	/**
	 * Recover handler: goes back to the passphrase-entry screen with a restarting-recovery error
	 * and the set-your-passphrase instruction; no state-machine event is fired here.
	 */
	private void onCreateNewRecoveryPin() {
		createInitialView(MSG_ERR_RESTARTING_RECOVERY, RECOVER_FROM_SPLASH);
		ui.setInstructionMessage(mInstructionWidget, RECOVER_FROM_SPLASH);
	}

	/**
	 * Dismiss handler: if the keystore blob shows the lockout completed, sets
	 * RESULT_USER_LOCKOUT_COMPLETE first; otherwise it finishes with whatever result was set
	 * before.
	 */
	private void onDismiss() {
		if (this.isLockoutComplete()) {
			setResult(MelletraCodes.RESULT_USER_LOCKOUT_COMPLETE);
		}
		finish();
	}

	/**
	 * Failures are only logged, and a missing blob makes onCreate take the initial-lockout path on
	 * the next launch.
	 */
	private void saveLockoutCompleteBlob() {
		try {
			mKeystoreManager.savePublicBlob(
					mKeystoreManager.getKeystorePath(),
					LOCKOUT_COMPLETE_BLOB,
					LOCKOUT_COMPLETE_BLOB.getBytes());
		} catch (IKeystoreManagerException e) {
			Log.v(TAG, "Got exception when trying to save LOCKOUT_COMPLETE_BLOB");
		}
	}

	/**
	 * Returns false when the blob is absent, when its content differs, or when the keystore
	 * throws; for example, stored bytes of "lockout_complete_blob" yield true.
	 */
	private boolean prevLockoutProcessCompletedSuccessfully() {
		boolean isSuccess = false;
		try {
			final byte[] blob = mKeystoreManager.loadPublicBlob(
					mKeystoreManager.getKeystorePath(),
					LOCKOUT_COMPLETE_BLOB);
			if (blob != null) {
				String s = new String(blob);
				// Both this decoding and getBytes in saveLockoutCompleteBlob use the platform
				// default charset, so the stored and expected texts are encoded the same way.
				isSuccess = s.equals(LOCKOUT_COMPLETE_BLOB);
			}

		} catch (IKeystoreManagerException e) {
			Log.v(TAG, e.getMessage());
		}

		return isSuccess;
	}

	/**
	 * Pre-email screen with the instructions and an Ok button whose click sends the email and sets
	 * hasSentEmail.
	 */
	private void submitPreEmailPerpScreen() throws IOException, JSONException {
		PerpScreen.ensurePerpScreenEnabled(this);
		PerpJsonBuilder json = new PerpJsonBuilder();
		json.setTitle(Util.getApplicationLabelForContext(this))
				.addError(MSG_ERR_PRE_EMAIL_SPLASH)
				.addMessage(PRE_EMAIL_INSTRUCTIONS)
				.addButton(PERP_SCREEN_ID_MAIN_BUTTON, "Ok");

		renderPerpScreen(PerpScreen.generateFromJson(json.buildJson().toString()), this, new PerpScreen.ActionListener() {
			@Override
			public void onClickMainButton(
					Map<String, IMAndroidWidget> widgetMap) {
				sendEmail();
				// startActivity returns before this activity is paused, so the flag is already
				// true when onPause runs, even if no email app was found.
				hasSentEmail = true;
			}
		});
	}

	/**
	 * Entry point for the pre-email step; the legacy fallback offers the same Ok action.
	 */
	public void displayUserPreEmailSplash() {
		try {
			submitPreEmailPerpScreen();
		} catch (JSONException | IOException e) {
			ignoreError("displayUserPreEmailSplash - falling back to legacy UI");
			runOnUiThread(new Runnable() {
				public void run() {
					ui = new UI(mThisActivity, 2);
					LinearLayout root = ui.getLinearLayoutRoot();
					ui.addMelletraApplicationLabelText(root);

					mInstructionWidget = ui.addInstructionWidget(root,
							PRE_EMAIL_INSTRUCTIONS);
					LinearLayout horz = ui.addLinearLayout(root);
					mDismissBtn = ui.addButtonWidget("Ok", horz,
							new UI.BtnHandler() {
								public void doWork() {
									sendEmail();
									hasSentEmail = true;
								}
							});
					ui.setView();
				}
			});
		}
	}

	/**
	 * Shows the final instructions from an asset plus the policy's phone message, then records
	 * completion in the keystore blob.
	 */
	public void displayUserFinalLockoutInstruction() {
		final String body = AssetUtil.getStringFromAsset(mActivity,
				"melletra-map/lockout-message.txt", null);
		PassphrasePolicy policy = getPassphrasePolicy();
		final String phoneMsg = policy.requireLockoutPhoneNumber();

		try {
			submitFinalLockoutPerpScreen(body, phoneMsg);
			// Reached only if the screen was submitted without an exception; on the fallback path
			// the blob is saved inside the UI runnable instead.
			saveLockoutCompleteBlob();
		} catch (JSONException | IOException e) {
			ignoreError("displayUserFinalLockoutInstruction - falling back to legacy UI");
			runOnUiThread(new Runnable() {
				public void run() {
					ui = new UI(mThisActivity, 1);
					LinearLayout root = ui.addLinearLayout();

					ui.addMelletraApplicationLabelText(root);
					mInstructionWidget = ui.addInstructionWidget(root, body);

					getPassphrasePolicy();
					ui.addInstructionWidget(root, phoneMsg);
					saveLockoutCompleteBlob();

					mDismissBtn = ui.addButtonWidget("Dismiss", root,
							new UI.BtnHandler() {
								public void doWork() {
									onDismiss();
								}
							});

					ui.setView();
				}
			});
		}
	}

	/**
	 * Base for the two background keystore tasks: subclasses supply doWork and start with
	 * execute(). The constructor hands this activity and the waiting message to the superclass,
	 * and the completion and error hooks are empty, so outcomes surface only through the
	 * state-machine events each doWork fires.
	 */
	abstract class KeystoreProgressOperation extends
			MelletraProgressDialog {
		KeystoreProgressOperation() {

			super(
					LockoutActivity.this,
					"Processing New Recovery Passphrase.\nThis may take up to a minute.\n\nPlease wait...");
		}

		@Override
		protected void onActionCompleted() {

		}

		protected void postErrorMessage(final String msg) {

		}

		protected void postErrorMessage(int msgResId) {

		}
	}

	/**
	 * Calls processLockout with the current passphrase and the recovery public key from an asset,
	 * keeps the returned data for the email, then fires successSendEmail.
	 */
	public void doProcessLockoutSendEmail() {
		new KeystoreProgressOperation() {
			@Override
			protected void doWork() {
				final String publicKey = AssetUtil.getStringFromAsset(
						mThisActivity, "melletra-map/keystore_recovery.pem",
						null);
				try {
					mRecoveryData = mKeystoreManager.processLockout(
							mPassphrase.getArr(), publicKey);
					// Fired only after mRecoveryData is assigned; if processLockout throws, the
					// error is logged and no event is fired.
					state().successSendEmail();

				} catch (IKeystoreManagerException e) {
					Log.d(TAG, "processLockout returned exception: "
							+ e.getMessage());
				} finally {
					// Runs whatever the outcome, wiping and dropping both entries, so any retry
					// needs fresh passphrases from the user.
					mPassphrase.clear();
					mPassphrase = null;
					mInitialPin.clear();
					mInitialPin = null;
				}
			}
		}.execute();
	}

	public void doApplicationFinish() {
		// stub for now.
	}

	/**
	 * Checks the current entry against the policy and fires the event matching the result, 0
	 * meaning acceptable; a result outside 0 to 6 fires nothing.
	 */
	public void checkPinAgainstPolicyRequirements() {

		new KeystoreProgressOperation() {

			@Override
			protected void doWork() {
				final int policyCheckStatus = MapVersionProvider
						.checkPinAgainstPolicy(mPassphrase.getArr());
				switch (policyCheckStatus) {
				case 0:
					state().userEnteredGoodPin();
					break;
				case 1:
					state().userEnteredPinTooShort();
					break;
				case 2:
					state().userEnteredPinNoAlpha();
					break;
				case 3:
					state().userEnteredPinNoUpper();
					break;
				case 4:
					state().userEnteredPinNoLower();
					break;
				case 5:
					state().userEnteredPinNoNum();
					break;
				case 6:
					state().userEnteredPinNoSpecial();
					break;
				}
			}

		}.execute();
	}

	/**
	 * Moves the entry without copying and nulls mPassphrase, so the next onPinEntered does not
	 * wipe the saved first entry when it clears the old value.
	 */
	public void saveInitialPin() {
		mInitialPin = mPassphrase;
		mPassphrase = null;
	}

	/**
	 * Both entries must be set: saveInitialPin and a later onPinEntered have to run before this
	 * check.
	 */
	@Override
	public boolean checkPinsMatch() {
		boolean r = false;
		if (mInitialPin.isEqual(mPassphrase)) {
			r = true;
		}
		return r;
	}

	/**
	 * Order matters here: the keystore manager must exist before the blob check, and the screen is
	 * chosen first, then the state machine is told which entry path applies.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Melletra MAP Authentication");
		mThisActivity = this;

		mStateMachine.enterStartState();
		mKeystoreManager = KeystoreManagerJNI.getInstance(this /* context */);

		if (prevLockoutProcessCompletedSuccessfully()) {
			createSplashView();
			state().enterFromSplashScreen();
		} else {
			createInitialView();
			state().enterFromInitialLockout();
		}
	}

	@Override
	public void onApplyThemeResource(Resources.Theme t, int resId, boolean first) {
		// Replaces the requested theme id with the global one, then sets up the window.
		super.onApplyThemeResource(t, UIWindowManager.getGlobalThemeResourceId(), first);

		UIWindowManager.initWindow(this);

	}

	/**
	 * Shuts down the native keystore library and clears the lockout-state flag before finishing
	 * with the given result.
	 */
	public void exitApplication(int resultCode) {
		KeystoreManagerJNI.shutdownLibrary();
		MelletraSupportInitializer.setStateInLockout(false);

		setResult(resultCode);
		finish();
	}

	/**
	 * Needs mPassphraseWidget to be bound by a rendered or legacy entry screen.
	 */
	protected void clearPinPadText() {
		mPassphraseWidget.getText().clear();
		mPassphraseWidget.requestFocus();
	}

	/**
	 * Wipes the previous entry, copies the field's characters into a new SecureString, empties the
	 * field, then fires userEnteredPin; the state machine decides which check follows.
	 */
	private void onPinEntered() {
		// clear out the old password first
		if (mPassphrase != null) {
			mPassphrase.clear();
		}
		mPassphrase = null;

		mPassphrase = new SecureString (
				Util.getCharsFromEditTextCopy(mPassphraseWidget));

		clearPinPadText();
		final MapLockoutFSM machine = state();
		machine.userEnteredPin();
	}

	protected MapLockoutFSM state() {
		return mStateMachine;
	}

	/**
	 * Back leaves the flow entirely through exitApplication, which also shuts down the keystore
	 * library.
	 */
	public void onBackPressed() {
		exitApplication(MelletraCodes.RESULT_BACK_BTN_PRESSED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Any pause that is neither a finish nor the email hand-off ends the activity with
	 * RESULT_BACK_GROUNDED.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (!this.isFinishing() && !hasSentEmail) {
			MelletraSupportInitializer.setStateInLockout(false);
			setResult(MelletraCodes.RESULT_BACK_GROUNDED);

			finish();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fires the completion event once on returning from the mail app; resetting the flag makes
		// later pauses finish the activity again.
		if (hasSentEmail) {
			state().doneProcessingInitialLockout();
			hasSentEmail = false;
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Runs on every stop, including while the mail app covers this screen.
		MelletraSupportInitializer.setStateInLockout(false);

	}

	/**
	 * Every exit path in this class, through onDismiss, exitApplication or onPause, goes through
	 * this override.
	 */
	@Override
	public void finish() {
		// if weve got a progress dialog open, close it first, now.
		MelletraProgressDialog.dismissProgressTask();

		super.finish();
	}

}
