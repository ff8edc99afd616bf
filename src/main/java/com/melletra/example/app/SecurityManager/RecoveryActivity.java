package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletra.android.ui.builder.PerpJsonBuilder;
import com.melletra.android.ui.builder.PerpScreen;
import com.melletra.android.ui.builder.PerpScreen.ActionListener;
import com.melletra.android.ui.builder.UIWindowManager;
import com.melletra.android.ui.widget.IMAndroidWidget;
import com.melletra.appcontrol.recovery.IRecovery;
import com.melletra.appcontrol.recovery.MapRecoveryFSM;
import com.melletra.commons.lang.SecureString;
import com.melletra.example.app.SecurityManager.UI.BtnHandler;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.security.app.PassphrasePolicy;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * Drives keystore recovery. The state machine is built with this activity so it can call the
 * IRecovery view methods below as recovery moves from step to step.
 */
public class RecoveryActivity extends Activity implements IRecovery {

  /**
   * When false, debugLog prints nothing and the state machine runs with its debug flag off.
   */
  private static final boolean ENABLE_DEBUG = false;

  private static final String TAG = "MELLETRA_RECOVERY";

  // Strings to be displayed to the user if needed
  private static final String INITIAL_RECOVERY_INSTRUCTION = "Please enter your recovery passphrase to begin the Recovery process.";
  private static final String EXIT_INSTRUCTION_VPN = "You have successfully completed the Recovery process. Please tap OK and enter your Vpn Credentials.";
  private static final String EXIT_INSTRUCTION =
      "You have successfully completed the Recovery process. Please exit the application and relaunch. Your recovery passphrase is now your new passphrase.";
  private static final String INVALID_USER_ERR = "The username you entered is invalid. Please try again.";
  private static final String INVALID_PASSPHRASE_ERR =
      "Your username and/or passphrase was invalid. Please try again.";
  // The hint for the passphrase field
  private static final String RECOVERY_PASSWORD_HINT = "Recovery Password";

  // Recovery data read from the attachment of the launching intent
  private char[] mData;
  // Instructions to be displayed to the user
  private TextView mInstructionWidget = null;
  // Passphrase input field
  private EditText mPassphraseWidget = null;
  // Button of the legacy UI
  private Button mDismissBtn = null;
  // The copy of the passphrase will be in here after it is entered. It
  // is stored so that it can be wiped.
  private SecureString mPassphrase = null;
  // The old passphrase severs as the passphrase used to open the keystore
  // before recovery salvaged the contents
  private SecureString mOldPassphrase;
  // State machine for the recovery activity
  private MapRecoveryFSM mStateMachine = null;
  // Convenience field to hold reference to this activity.
  private Activity mThisActivity = null;
  // Reference class for the keystore manager.
  private KeystoreManagerJNI mKeystoreManager = null;
  private File keystore = null;

  // Passphrase policy of this version
  private static PassphrasePolicy mPassphrasePolicy =
      MapVersionProvider.getPassphrasePolicy();

  private static final String MAIN_BUTTON_NAME = "mainButton";

  /**
   * The key to return via the Intent when recovery is successful and the application has
   * VPN functionality enabled.
   */
  public static final String EXTRA_MELLETRA_RECOVERY_SUCCESS = "melletra_recovery_success";

  private UI ui = null;

  /**
   * Perp screens set the UI helper and the widget fields only here, after rendering. Until then
   * they stay null.
   */
  private PerpScreen.RenderCompleteListener mRenderCompleteListener =
      new PerpScreen.RenderCompleteListener() {
        @Override
        public void onRenderComplete(Map<String, IMAndroidWidget> widgetMap) {
          ui = new UI(RecoveryActivity.this, 2);
          initWidgetsFromPerpWidgets(widgetMap);
        }
      };

  /**
   * Contructs the recovery activity with a new state machine instance.
   */
  public RecoveryActivity() {
    // Instantiate the state machine
    mStateMachine = new MapRecoveryFSM(this);
    // Set debug to whatever the ENABLE_DEBUG is set to
    mStateMachine.setDebugFlag(ENABLE_DEBUG);
  }

  /**
   * Will log a debug message to Log.d if the ENABLE_DEBUG field is true.
   * @param message - The message to print iff ENABLE_DEBUG is true
   */
  private void debugLog(String message) {
    if (ENABLE_DEBUG) {
      Log.d(TAG, message);
    }
  }

  /**
   * Removes the lockout completed blob from the keystore path if it exists.
   */
  private void deleteLockoutCompletedBlob() {
    // A failed delete is only logged, so the success screen is still built when the blob is
    // missing or cannot be removed.
    try {
      mKeystoreManager.deletePublicBlob(mKeystoreManager.getKeystorePath(),
          "lockout_complete_blob");
    } catch (final IKeystoreManagerException e) {
      Log.v(TAG,
          "Got exception while trying to deleteLOCKOUT_COMPLETE_BLOB: message: "
              + e.getMessage());
    }
  }

  /**
   * Ends the recovery activity with a kill call killing recovery's pid.
   */
  private void exitApplication() {
    // The flags are set and the keystore is shut down before finish() and the kill, because
    // nothing after killProcess runs.
    MelletraSupportInitializer.setInAppStartup(true);
    MelletraSupportInitializer.pinTimeoutEnter();
    KeystoreManagerJNI.shutdownKeystore();
    finish();
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  /**
   * Ends the recovery activity and relaunches the landing page. Used
   * when VPN functionality is enabled for the application.
   */
  private void finishRecovery() {
    // With a VPN policy the process is kept alive. The launch activity is restarted with the
    // success extra, and the old passphrase is handed to VpnActivityBase.
    if (SecureActivityManager.hasVpnPolicy()) {
      PackageManager pm = this.getPackageManager();
      // The package must declare a launch activity, otherwise this returns null.
      Intent intent = pm.getLaunchIntentForPackage(this.getPackageName());
      VpnActivityBase.setOldKeystorePassword(mOldPassphrase);
      debugLog("finishRecovery - Sticking melletra_recovery_success into the intent!");
      intent.putExtra(EXTRA_MELLETRA_RECOVERY_SUCCESS, "dummy");
      this.startActivity(intent);
      MelletraSupportInitializer.setStateInLockout(false);
      MelletraSupportInitializer.pinTimeoutEnter();
      finish();
    } else {
      exitApplication();
    }
  }

  /**
   * Initializes the keystore manager instance if necessary and
   * returns its instance.
   *
   * @return the keystore manager instance
   */
  private KeystoreManagerJNI getKeystoreManager() {
    if (mKeystoreManager == null) {
      mKeystoreManager = KeystoreManagerJNI.getInstance(this);
    }
    return mKeystoreManager;
  }

  /**
   * Used in the PERP UI to initialize the member widgets from the perp widget
   * map that is provided once the perp screen is rendered.
   *
   * @param widgetMap - the widget map available once the perp view is rendered
   */
  private void initWidgetsFromPerpWidgets(Map<String, IMAndroidWidget> widgetMap) {
    // "password" matches the name passed to addPasswordInput in submitInitialPerpScreen. A missing
    // widget leaves the field as it was.
    IMAndroidWidget passphraseWidget = widgetMap.get("password");
    if (passphraseWidget != null) {
      mPassphraseWidget = (EditText) passphraseWidget.getView();
    }

    // The invalid-passphrase and invalid-user views write to this field, so it must be set before
    // the state machine reports a failure.
    IMAndroidWidget messageWidget = widgetMap.get("message");
    if (messageWidget != null) {
      mInstructionWidget = (TextView) messageWidget.getView();
    }
  }

  /**
   * Base for keystore work shown behind a progress dialog. Its completion and error hooks are
   * empty, so results are reported only through the state machine inside doWork.
   */
  abstract class KeystoreProgressOperation extends MelletraProgressDialog {

    KeystoreProgressOperation() {
      super(RecoveryActivity.this,
          "Recovery in progress.\nThis may take several seconds.\n\nPlease wait...");
    }

    @Override
    protected void onActionCompleted() {}

    protected void postErrorMessage(String message) {}

    protected void postErrorMessage(int errorCode) {}
  }

  /**
   * Takes the passphrase that was collected and passes it into a background
   * operation along with a call to Keystore manager to process the recovery.
   * Upon error the state machine is moved into failure, upon success
   * into success.
   */
  private void processPassphrase() {
    KeystoreProgressOperation r = new KeystoreProgressOperation() {
      @Override
      protected void doWork() {
        // For versions of the product with VPN, we need to hold onto the old passphrase
        if (SecureActivityManager.hasVpnPolicy()) {
          // Copied before the try, because the finally block wipes mPassphrase. finishRecovery
          // later needs this copy.
          mOldPassphrase = mPassphrase.copy();
        }
        try {
          // Uses the recovery data read in onCreate. createRecoveryUser runs only if
          // processRecovery returns without throwing.
          mKeystoreManager.processRecovery(mPassphrase.getArr(), new String(mData));
          final String initialRecoveryUserCertPem = AssetUtil.
              getStringFromAsset(mThisActivity, "melletra-map/keystore_recovery.pem", null);

          mKeystoreManager.createRecoveryUser(mPassphrase.getArr(), initialRecoveryUserCertPem);
          // Change state to cause next screen to be displayed
          state().success();
        } catch (final IKeystoreManagerException e) {
          // Every IKeystoreManagerException ends in fail(). Codes other than 4 are also logged.
          switch (e.getCode()) {
            case 4:
              break;
            default:
              Log.d(TAG, "Unknown error returned from processPassphrase() - message: " + e.getMessage());
              break;
          }
          // Change state into general failure
          state().fail();
        } catch (Exception e) {
          // Change state into general failure
          state().fail();
        } finally {
          // The passphrase has been consumed so we can wipe it
          mPassphrase.clear();
          // Nulled after wiping, so every submission must build a new SecureString before calling
          // processPassphrase.
          mPassphrase = null;
        }
      }
    };
    // Execute using our progress dialog
    r.execute();
  }

  /**
   * Renders the given perp screen.
   * @param screen - the generated perp screen
   * @param activity - the activity to render on - will be the recovery activity
   * @param actionListener - custom action listener that gets triggered on widget action
   */
  private void renderPerpScreen(PerpScreen screen, Activity activity, ActionListener actionListener) {
    // Rendering happens on the UI thread. mRenderCompleteListener fills in the widget fields once
    // it is done.
    screen.renderPerpViewOnUIThread(activity, actionListener, mRenderCompleteListener);
  }

  /**
   * Helper to access the state machine for recovery.
   * @return the recovery state machine
   */
  private MapRecoveryFSM state() {
    return mStateMachine;
  }
  /**
   * Renders the screen requesting the original users password. This screen
   * fires the processPassphrase method upon button click.
   *
   * @param userName  - the username
   * @param message - The message to show
   * @throws IOException
   * @throws JSONException
   */
  private void submitInitialPerpScreen(final String userName, final String message)
      throws IOException, JSONException {
    PerpScreen.ensurePerpScreenEnabled(this); // This will throw if not enabled
    final PerpJsonBuilder perpJsonBuilder = new PerpJsonBuilder();
    perpJsonBuilder.setTitle(Util.getApplicationLabelForContext(this))
        .addMessage(message)
        .addPasswordInput("password", RECOVERY_PASSWORD_HINT)
        .addButton(MAIN_BUTTON_NAME, "Enter");
    PerpScreen perpScreen =
        PerpScreen.generateFromJson(perpJsonBuilder.buildJson().toString());

    ActionListener listener = new ActionListener() {
      @Override
      public boolean onWidgetAction(String widgetName, Map<String, IMAndroidWidget> widgetMap) {
        // Reads the field set by the render-complete listener. The copy lets the passphrase be
        // wiped after processing.
        mPassphrase = new SecureString(Util.getCharsFromEditTextCopy(mPassphraseWidget));
        processPassphrase();
        // Clearing the input does not affect processPassphrase, which already holds its own copy.
        ui.clearInputTextRequestFocus(mPassphraseWidget);
        return true;
      }
    };
    renderPerpScreen(perpScreen, this, listener);
  }

  /**
   * Renders the successful recovery screen as a perp screen. The button to
   * finish recovery is rendered into this view.
   * @param instruction - the text to display
   * @throws IOException
   * @throws JSONException
   */
  private void submitSuccessfulRecoveryScreen(final String instruction) throws IOException, JSONException {
    PerpScreen.ensurePerpScreenEnabled(this); // This will throw if not enabled
    final PerpJsonBuilder perpJsonBuilder = new PerpJsonBuilder();
    perpJsonBuilder.setTitle(Util.getApplicationLabelForContext(this))
        .addMessage(instruction)
        .addButton(MAIN_BUTTON_NAME, "Enter");
    PerpScreen perpScreen =
        PerpScreen.generateFromJson(perpJsonBuilder.buildJson().toString());

    ActionListener listener = new ActionListener() {
      @Override
      public boolean onWidgetAction(String widgetName, Map<String, IMAndroidWidget> widgetMap) {
        finishRecovery();
        return true;
      }
    };
    renderPerpScreen(perpScreen, this, listener);
  }

  /**
   * Creates the initial view requesting the recovery passphrase, falling
   * back to the legacy UI when the perp screen can not be used.
   */
  @Override
  public void createInitialView() {
    // Only JSON or IO failures fall back to the legacy UI. Any other exception from building the
    // perp screen propagates.
    try {
      submitInitialPerpScreen("", INITIAL_RECOVERY_INSTRUCTION);
    } catch (JSONException|IOException e) {
      debugLog("createInitialView - falthrough to legacy ui");
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ui = new UI(mThisActivity, 1);

          LinearLayout ll = ui.addLinearLayout();

          ui.addMelletraApplicationLabelText(ll);

          mInstructionWidget = ui.addInstructionWidget(ll, INITIAL_RECOVERY_INSTRUCTION);
          mPassphraseWidget = ui.setupInputField(ll, "Recovery Passphrase");

          LinearLayout ll2 = ui.addLinearLayout(ll);
          mDismissBtn = ui.addButtonWidget("Enter", ll2, new BtnHandler() {
            @Override
            public void doWork() {
              // Reading and clearing the field are posted to the UI thread, whatever thread runs
              // BtnHandler.doWork.
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  mPassphrase = new SecureString(Util.getCharsFromEditTextCopy(mPassphraseWidget));
                  processPassphrase();
                  ui.clearInputTextRequestFocus(mPassphraseWidget);
                }
              });
            }
          });
          ui.setView();
        }
      });
    }
  }

  /**
   * Shows the invalid password error to the user.
   */
  @Override
  public void displayInvalidPassphraseView() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // mInstructionWidget must already have been set by the render-complete listener or by the
        // legacy UI.
        mInstructionWidget.setText(INVALID_PASSPHRASE_ERR);
      }
    });
  }

  /**
   * Shows the invalid user error to the user.
   */
  @Override
  public void displayInvalidUserView() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mInstructionWidget.setText(INVALID_USER_ERR);
      }
    });
  }

  /**
   * Upon success of the recovery, this alerts the user of success.
   * In the legacy UI it also erases the lockout completed blob and adds a
   * button that either returns to the landing page (VPN, with the old
   * passphrase handed over) or exits the application.
   */
  @Override
  public void showSuccessfulRecoveryExit() {
    try {
      if (SecureActivityManager.hasVpnPolicy()) {
        submitSuccessfulRecoveryScreen(EXIT_INSTRUCTION_VPN);
      } else {
        submitSuccessfulRecoveryScreen(EXIT_INSTRUCTION);
      }
    } catch (JSONException|IOException e) {
      debugLog("showSuccessfulRecoveryExit - falthrough to legacy ui");
      // Posted to the UI thread because this can be reached through state().success() inside
      // KeystoreProgressOperation.doWork.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ui = new UI(mThisActivity, 1);

          LinearLayout ll = ui.addLinearLayout();

          ui.addMelletraApplicationLabelText(ll);
          if (SecureActivityManager.hasVpnPolicy()) {
            mInstructionWidget = ui.addInstructionWidget(
                ll, EXIT_INSTRUCTION_VPN);
          } else {
            mInstructionWidget = ui.addInstructionWidget(
                ll, EXIT_INSTRUCTION);
          }

          LinearLayout ll2 = ui.addLinearLayout(ll);
          // Removed as soon as the legacy success screen is built, before the user taps Ok.
          deleteLockoutCompletedBlob();
          mDismissBtn = ui.addButtonWidget("Ok", ll2, new BtnHandler() {
            @Override
            public void doWork() {
              // VPN version we return to the landing page with some extras
              if (SecureActivityManager.hasVpnPolicy()) {
                // Repeats the VPN branch of finishRecovery; keep the two in step.
                PackageManager pm = mThisActivity.getPackageManager();
                Intent intent =
                    pm.getLaunchIntentForPackage(mThisActivity.getPackageName());
                VpnActivityBase.setOldKeystorePassword(mOldPassphrase);
                intent.putExtra(EXTRA_MELLETRA_RECOVERY_SUCCESS, "dummy");
                mThisActivity.startActivity(intent);
                MelletraSupportInitializer.setStateInLockout(false);
                MelletraSupportInitializer.pinTimeoutEnter();
                mThisActivity.finish();
              } else {
                // Run the application finish handler code for other versions
                exitApplication();
              }
            }
          });
          ui.setView();
        }
      });
    }
  }

  /**
   * Called to ensure that the theme is correct.
   */
  @Override
  public void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
    // The resid passed in is ignored and the global theme is always applied, before the window is
    // initialized.
    super.onApplyThemeResource(theme, UIWindowManager.getGlobalThemeResourceId(), first);
    UIWindowManager.initWindow(this);
  }

  /**
   * Initialized recovery activity.
   * @param savedInstanceState
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be set before the state machine starts, since the view callbacks build their UI with
    // it.
    mThisActivity = this;

    debugLog("Entering RecoveryActivity onCreate()");

    MelletraSupportInitializer.initGlobalSamState(mThisActivity);

    // Initialize the keystore manager
    mKeystoreManager = KeystoreManagerJNI.getInstance(this);

    // Initialize any other security services
    SecurityPolicyManager.initializeSecurityServices();

    // Read in the data blob from the attachment of the launching intent
    final Intent intent = getIntent();
    // Taken from the launching intent's data URI. processPassphrase reads it later, so it must be
    // filled before start().
    mData = Util.readCharsFromAttachment(this, intent.getData());

    debugLog("onCreate() starting the state machine");
    // Started last, once the keystore manager and the recovery data are in place.
    mStateMachine.enterStartState();
    state().start();
  }

  /**
   * Helper destroyed called.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Exits the application when it loses focus without a VPN policy.
   */
  @Override
  protected void onPause() {
    super.onPause();
    // Without a VPN policy, any pause kills the process, so recovery has to finish in one
    // uninterrupted visit.
    if (!SecureActivityManager.hasVpnPolicy()) {
      exitApplication();
    }
  }

  /**
   * Helper override of on stop.
   */
  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Dismisses any progress task before finishing.
   */
  @Override
  public void finish() {
    // Every exit path goes through finish(), so no progress dialog is left showing after the
    // activity ends.
    MelletraProgressDialog.dismissProgressTask();
    super.finish();
  }
}
