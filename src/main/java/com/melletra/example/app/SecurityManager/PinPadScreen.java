/*
 * Builds a PIN entry screen for an Activity entirely in code. It records digits typed on an
 * on-screen keypad and moves through a PinAction state machine covering login, timeout re-entry,
 * PIN creation, PIN change and PIN recovery. State changes go through setPinAction, which rebuilds
 * the layout, installs it as the content view and then resets title, input, error label and button
 * visibility on the new views. The OK key routes through executeOkAction, which either advances to
 * a confirm step locally or hands the entered PIN to the OnPinActionCompleted callback. PIN checks
 * report back through the shared onAuthenticationResult listener, which switches to the UI thread
 * and moves to a lockout, next-step or error state. mPinCode, mPinToValidate and mPinCodeOriginal
 * carry the PIN across steps, and the view fields are reassigned whenever a layout containing them
 * is generated.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melletra.security.app.IKeystoreManagerException;

/***
 * <p>
 * This class creates a PIN pad layout so users can enter their app login PIN, create a new PIN, update
 * PIN with a new one, etc. The view is drawn in accordance with device orientation at the time the
 * screen is generated.
 * </p>
 * <p>
 * In case of orientation change the {@link #onConfigurationChanged} method regenerates the PIN pad view
 * and sets the current view to the new layout.
 * </p>
 */
public final class PinPadScreen {
    /**
     * When false, debugLog writes nothing, so none of the debug messages reach the log.
     */
    private static final boolean ENABLE_DEBUG = false;
    /**
     * Translucent highlight shown while a key is held; the alpha 255 * 2 / 5 uses integer math and
     * gives 102 out of 255.
     */
    private static final int COLOR_BACKGROUND_PRESSED = Color.argb(255 * 2 / 5, 51, 181, 229);
    private static final int COLOR_BACKGROUND_ERROR = Color.rgb(128, 0, 0);
    private static final String MSG_CANCEL = "Cancel";
    private static final String MSG_DELETE = "Delete";
    private static final String MSG_EXIT = "Exit";
    private static final String MSG_FORGOT_PIN = "Forgot your PIN?";
    private static final String MSG_RECOVER_PIN = "Reset PIN";
    private static final String MSG_LOCKOUT_PROMPT = "App has been locked due to too many failed login attempts.";
    private static final String MSG_LOCKOUT_EXIT = MSG_LOCKOUT_PROMPT + "\n\nPlease click '" + MSG_EXIT +
            "' and relaunch to recover.";
    private static final String MSG_LOCKOUT_RECOVER = MSG_LOCKOUT_PROMPT + "\n\n" +
            "Please click '" + MSG_RECOVER_PIN + "' to reset your PIN by providing valid VPN username and " +
            "password.";
    private static final String MSG_LOCKOUT_ACTION_EXIT = "\n\nPlease click '" + MSG_EXIT + "' and relaunch " +
             "to recover.";
    private static final String MSG_LOCKOUT_ACTION_RESET = "\n\nPlease click '" + MSG_RECOVER_PIN + "' to reset " +
            "your PIN by providing valid VPN username and password.";
    /**
     * Format template filled with mPinMinLength by the OK listener; a minimum of 4 yields " Please
     * enter 4 digit PIN.", which is appended to the invalid-PIN message.
     */
    private static final String MSG_PIN_LENGTH = " Please enter %d digit PIN.";
    private static final String MSG_RECOVERY_PROMPT = "You can reset your app login PIN by confirming your " +
            "identity. You will be prompted to provide your VPN username and password. Upon successful " +
            "authentication you will be able to choose a new PIN for app login.\n\n" +
            "If you would like to proceed click '" + MSG_RECOVER_PIN + "'.\n\n" +
            "If you came here by mistake click '" + MSG_CANCEL +"'.";
    private static final String MSG_TITLE_CREATE_PIN = "Create PIN for app login";
    private static final String MSG_TITLE_CREATE_CONFIRM_PIN = "Confirm PIN for app login";
    private static final String MSG_TITLE_CHANGE_CURRENT_PIN = "Enter your current PIN";
    private static final String MSG_TITLE_CHANGE_NEW_PIN = "Enter new PIN";
    private static final String MSG_TITLE_CHANGE_CONFIRM_PIN = "Confirm new PIN";
    private static final String MSG_TITLE_LOGIN_PIN = "Enter PIN";
    private static final String MSG_TITLE_LOCKOUT_PROMPT = "App locked";
    private static final String ERR_INVALID_PIN_CODE = "Invalid PIN.";
    private static final String ERR_PINS_DONT_MATCH = "Entries did not match. Try again.";
    public static final String TAG = "PinPadScreen";
    /**
     * Base margin in unscaled units; the root padding passes it through scaledInt, while the
     * delete button uses it directly as a pixel margin.
     */
    private static final int SIZE_LAYOUT_MARGIN = 36;
    public static final String ERR_INACTIVITY_TIMEOUT = "Your session has expired.";
    public static final String ERR_VPN_SESSION_EXPIRED = "Your VPN session has expired.";

    // Orientation fields
    private boolean mOrientationPortrait = true;
    /**
     * scaledDensity captured by checkDeviceOrientation and mapped to a size factor by scaledInt;
     * the default of 1 applies until metrics are read, or if reading them fails.
     */
    private double mDensity = 1;

    // PIN Pad related fields

    private String mPinCode = "";   // PIN code entered by user
    /**
     * Holds the first entry of a new PIN while the user retypes it in a CONFIRM step; it is
     * cleared to empty on a mismatch.
     */
    private String mPinToValidate = "";   // PIN code currently being validated/confirmed by user
    /**
     * Set only when the current PIN is reported valid during CHANGE_CURRENT, and later passed as
     * the first argument of onUpdatePinWithNewPin.
     */
    private String mPinCodeOriginal = ""; // Original PIN code for PIN update
    /**
     * Bounds checked by isValidPin; both start at 4 and change only through setLength, which keeps
     * the maximum at least as large as the minimum.
     */
    private int mPinMinLength = 4;
    private int mPinMaxLength = 4;
    private TextView tvTitle = null;
    private TextView tvError = null;
    /**
     * Kept apart from tvError so the message survives a layout rebuild; getRootLayout shows it on
     * the new label when it is non-empty.
     */
    private String mErrorMessage = "";
    private TextView tvInput = null;
    private Button btnCancel = null;
    private Button btnForgotPin = null;

    /**
     * Host Activity used to create views, reach system services, call setContentView and post to
     * the UI thread. The lockout Exit button also casts it to VpnActivityBase, so it must be that
     * type when that button is pressed.
     */
    private Activity mCtx = null;
    private PinAction mPinAction = null;
    /**
     * Value supplied by the four-argument constructor and forwarded unchanged to
     * onUpdatePinForRecovery.
     */
    private String mPinRecoveryBlob = null;
    /**
     * Receives all results; it is assigned in the constructor after the first layout is built,
     * which works because listeners read it only when clicked.
     */
    private OnPinActionCompleted mOnActionCompleted = null;
    /**
     * Root of the most recently generated screen; getLayout returns it.
     */
    private ViewGroup mPinPadLayout = null;

    // region Debugging
    private static void debugLog(String msg) {
        if (ENABLE_DEBUG) Log.d(TAG, msg);
    }

    private void debugCurrentPin() {
        debugLog(mPinCode.length() == 0
                ? "PIN code is empty"
                : "PIN: " + mPinCode);
    }

    // endregion Debugging

    public enum PinAction {
        /**
         * executeOkAction and the authentication listener chain the steps: CREATE_NEW leads to
         * CREATE_CONFIRM, CHANGE_CURRENT to CHANGE_NEW to CHANGE_CONFIRM, and RECOVERY_NEW to
         * RECOVERY_CONFIRM. RECOVERY_PROMPT, LOCKOUT_PROMPT and LOCKOUT_EXIT show text screens
         * without a keypad.
         */
        CREATE_NEW,
        CREATE_CONFIRM,
        LOGIN,
        CHANGE_CURRENT,
        CHANGE_NEW,
        CHANGE_CONFIRM,
        TIMEOUT_VPN,
        TIMEOUT_INACTIVITY,
        RECOVERY_PROMPT,
        RECOVERY_NEW,
        RECOVERY_CONFIRM,
        LOCKOUT_PROMPT,
        LOCKOUT_EXIT
    }

    // region Private methods

    private void addDigit(String digit) {
        // Digits beyond mPinMaxLength are dropped silently. The display gains one asterisk per
        // accepted digit so its length matches mPinCode; with a maximum of 4, a fifth press leaves
        // "1234" and "****" as they were.
        if (mPinCode.length() < mPinMaxLength) {
            mPinCode += digit;
            if (tvInput != null) {
                String text = tvInput.getText().toString();
                tvInput.setText(text + "*");
            }
        }
        debugCurrentPin();
    }

    private void checkDeviceOrientation() {
        try {
            // Set device orientation
            Display display = mCtx.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // For scaling calculation
            mDensity = metrics.scaledDensity;

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            // A square screen counts as portrait, since equal height and width satisfy the
            // comparison.
            mOrientationPortrait = (height >= width);

            debugLog("mOrientationPortrait: " + mOrientationPortrait
                    + ". Screen size (H x W): " + height + " x " + width + " Density: " + mDensity);

        } catch (Exception e) {
            // On failure the previous orientation and density stay in effect, starting from
            // portrait and density 1.
            e.printStackTrace();
        }
    }

    private OnClickListener delButtonListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDigit();
            }
        };
    }

    private void deleteDigit() {
        // Haptic feedback is given even when there is nothing to delete; the error label is
        // cleared only when a digit was actually removed.
        vibrate();
        if (mPinCode.length() > 0) {
            mPinCode = mPinCode.substring(0, mPinCode.length() - 1);
            if (tvInput != null) {
                String text = tvInput.getText().toString();
                // Drops the last asterisk so the masked text stays the same length as mPinCode.
                tvInput.setText(text.substring(0, text.length() -1 ));
            }
            resetErrorMessage();
            debugCurrentPin();
        }
    }

    private void executeOkAction() {
        // Just execute the appropriate action and let the other side handle all other issues (if any)
        switch (mPinAction) {
            case TIMEOUT_VPN:
                debugLog("Executing onTimeoutPinEntered callback action...");
                mOnActionCompleted.onTimeoutPinEntered(mPinCode, onAuthenticationResult);
                break;

            case TIMEOUT_INACTIVITY:
            case LOGIN:
                debugLog("Executing onLoginPinEntered callback action...");
                mOnActionCompleted.onLoginPinEntered(mPinCode, onAuthenticationResult);
                break;

            case CREATE_NEW:
                // The first entry is stored before setPinAction rebuilds the pad and clears
                // mPinCode for the confirmation entry.
                mPinToValidate = mPinCode;
                setPinAction(PinAction.CREATE_CONFIRM);
                break;

            case CREATE_CONFIRM:
                if (mPinToValidate.equals(mPinCode)) {
                    debugLog("Executing onNewPinCreated callback action...");
                    mOnActionCompleted.onNewPinCreated(mPinCode);
                } else {
                    // On a mismatch the user starts over at the new-PIN step. The error is set
                    // after setPinAction because setPinAction clears any error message.
                    mPinToValidate = "";
                    setPinAction(PinAction.CREATE_NEW);
                    setErrorMessage(ERR_PINS_DONT_MATCH);
                }
                break;

            case CHANGE_CURRENT:
                debugLog("Executing onValidatePin callback action...");
                mOnActionCompleted.onValidatePin(mPinCode, onAuthenticationResult);
                break;

            case CHANGE_NEW:
                mPinToValidate = mPinCode;
                setPinAction(PinAction.CHANGE_CONFIRM);
                break;

            case CHANGE_CONFIRM:
                if (mPinToValidate.equals(mPinCode)) {
                    debugLog("Executing onUpdatePinWithNewPin callback action...");
                    // onPinValidationSuccess filled mPinCodeOriginal when the current PIN was
                    // accepted, so the callback receives both the old PIN and the confirmed new
                    // one.
                    mOnActionCompleted.onUpdatePinWithNewPin(mPinCodeOriginal, mPinCode);
                } else {
                    mPinToValidate = "";
                    setPinAction(PinAction.CHANGE_NEW);
                    setErrorMessage(ERR_PINS_DONT_MATCH);
                }
                break;

            case RECOVERY_NEW:
                // Recovery uses the same two-entry pattern, but the confirmed PIN is sent together
                // with mPinRecoveryBlob instead of a previous PIN.
                mPinToValidate = mPinCode;
                setPinAction(PinAction.RECOVERY_CONFIRM);
                break;

            case RECOVERY_CONFIRM:
                if (mPinToValidate.equals(mPinCode)) {
                    debugLog("Executing onUpdatePinForRecovery callback action...");
                    mOnActionCompleted.onUpdatePinForRecovery(mPinCode, mPinRecoveryBlob);
                } else {
                    mPinToValidate = "";
                    setPinAction(PinAction.RECOVERY_NEW);
                    setErrorMessage(ERR_PINS_DONT_MATCH);
                }
                break;

            default:
                debugLog("!!! ERROR: PIN ACTION IS UNKNOWN !!!");
        }
    }

    // region Generating layout

    private ViewGroup generateLockoutPrompt() {
        // getRootLayout supplies the title and error label placed above the message.
        LinearLayout layout = getRootLayout();

        // Label
        TextView tvLockoutMsg = new TextView(mCtx);
        // LOCKOUT_EXIT tells the user to exit; any other action reaching this method gets the
        // reset wording.
        if (PinAction.LOCKOUT_EXIT == mPinAction) {
            tvLockoutMsg.setText(MSG_LOCKOUT_EXIT);
        } else {
            tvLockoutMsg.setText(MSG_LOCKOUT_RECOVER);
        }
        tvLockoutMsg.setPadding(scaledInt(20), 0, scaledInt(20), scaledInt(16));
        ScrollView sv = new ScrollView(mCtx);
        // A height of 0 with weight 100 gives the scroll view the vertical space left after the
        // title, error label and buttons, so a long message scrolls instead of pushing the buttons
        // off-screen.
        LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 100);
        sv.setLayoutParams(svParams);
        sv.addView(tvLockoutMsg);
        layout.addView(sv);

        // Add buttons
        LinearLayout buttonsLayout = new LinearLayout(mCtx);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonsLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonsLayout.setLayoutParams(buttonsLayoutParams);
        buttonsLayout.setPadding(0, scaledInt(60), 0, 0);

        // Exit button
        Button btnExit = new Button(mCtx, null, android.R.attr.buttonStyleSmall);
        LinearLayout.LayoutParams exitButtonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 50);
        btnExit.setLayoutParams(exitButtonParams);
        btnExit.setText(MSG_EXIT);
        btnExit.setTextAppearance(mCtx,android.R.style.TextAppearance_Medium);
        // The cast to VpnActivityBase happens at click time and requires the host Activity to be
        // of that type.
        btnExit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VpnActivityBase) mCtx).forceExitApplication();
            }
        });
        buttonsLayout.addView(btnExit);

        // Recover button
        if (PinAction.LOCKOUT_PROMPT == mPinAction) {
            Button btnRecover = new Button(mCtx, null, android.R.attr.buttonStyleSmall);
            LinearLayout.LayoutParams recoverButtonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 50);
            btnRecover.setLayoutParams(recoverButtonParams);
            btnRecover.setText(MSG_RECOVER_PIN);
            btnRecover.setTextAppearance(mCtx, android.R.style.TextAppearance_Medium);
            btnRecover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnActionCompleted.onSubmitPinRecoveryRequest();
                }
            });
            buttonsLayout.addView(btnRecover);
        }
        layout.addView(buttonsLayout);

        return layout;
    }

    /**
     * Generates PIN pad layout. Produces different layouts for landscape and portrait orientation
     */
    private ViewGroup generatePinPad() {
        LinearLayout root = getRootLayout();
        // Both branches build fresh display, action-button and keypad views, which reassigns
        // tvInput, btnCancel and btnForgotPin to the new instances.
        if (isOrientationPortrait()) {
            debugLog("Generating portrait layout...");

            root.addView(getPinDisplayLayout());
            root.addView(getActionButtonsLayout());
            root.addView(getPinPadLayout());
        } else {
            debugLog("Generating landscape layout...");

            // Landscape puts the display and buttons in the left half and the keypad in the right
            // half; a width of 0 with weight 50 each, out of a weight sum of 100, splits the row
            // evenly.
            LinearLayout llMain = new LinearLayout(mCtx);
            llMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            llMain.setOrientation(LinearLayout.HORIZONTAL);
            llMain.setBaselineAligned(false);
            llMain.setWeightSum(100.0f);

            // Top layout
            LinearLayout topLayout = new LinearLayout(mCtx);
            LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
            topLayout.setLayoutParams(topLayoutParams);
            topLayout.setOrientation(LinearLayout.VERTICAL);
            topLayout.addView(getPinDisplayLayout());
            topLayout.addView(getActionButtonsLayout());
            llMain.addView(topLayout);

            // Bottom layout
            LinearLayout bottomLayout = new LinearLayout(mCtx);
            bottomLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
            bottomLayoutParams.setMargins(0, 0, 0, 0);
            bottomLayout.setLayoutParams(bottomLayoutParams);
            bottomLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            bottomLayout.addView(getPinPadLayout());
            llMain.addView(bottomLayout);

            root.addView(llMain);
        }

        return root;
    }

    private ViewGroup generateRecoveryPrompt() {
        // Same structure as the lockout prompt: a scrolling message fills the remaining space,
        // with a button row beneath it.
        LinearLayout layout = getRootLayout();

        // Label
        TextView tvRecMsg = new TextView(mCtx);
        tvRecMsg.setText(MSG_RECOVERY_PROMPT);
        tvRecMsg.setPadding(scaledInt(20), 0, scaledInt(20), scaledInt(16));

        ScrollView sv = new ScrollView(mCtx);
        LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 100);
        sv.setLayoutParams(svParams);
        sv.setVerticalScrollBarEnabled(true);
        sv.setVerticalFadingEdgeEnabled(false);
        sv.addView(tvRecMsg);
        layout.addView(sv);

        // Add buttons
        LinearLayout buttonsLayout = new LinearLayout(mCtx);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonsLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonsLayout.setLayoutParams(buttonsLayoutParams);
        buttonsLayout.setPadding(0, scaledInt(60), 0, 0);

        // Cancel button
        Button btnCancel = new Button(mCtx, null, android.R.attr.buttonStyleSmall);
        LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 50);
        btnCancel.setLayoutParams(cancelButtonParams);
        btnCancel.setText(MSG_CANCEL);
        btnCancel.setTextAppearance(mCtx,android.R.style.TextAppearance_Medium);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPinAction(PinAction.LOGIN);
            }
        });
        buttonsLayout.addView(btnCancel);

        // Recover button
        Button btnRecover = new Button(mCtx, null, android.R.attr.buttonStyleSmall);
        LinearLayout.LayoutParams recoverButtonParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 50);
        btnRecover.setLayoutParams(recoverButtonParams);
        btnRecover.setText(MSG_RECOVER_PIN);
        btnRecover.setTextAppearance(mCtx,android.R.style.TextAppearance_Medium);
        btnRecover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recovery request is passed to the callback owner; this class does not change
                // state on this click.
                mOnActionCompleted.onSubmitPinRecoveryRequest();
            }
        });
        buttonsLayout.addView(btnRecover);
        layout.addView(buttonsLayout);

        return layout;
    }

    private LinearLayout getActionButtonsLayout() {
        // Action buttons
        LinearLayout llButtons = new LinearLayout(mCtx);
        llButtons.setOrientation(LinearLayout.HORIZONTAL);
        llButtons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        llButtons.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Cancel button
        btnCancel = new Button(mCtx, null, android.R.attr.buttonStyleSmall);
        LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnCancel.setLayoutParams(cancelButtonParams);
        btnCancel.setText(MSG_CANCEL);
        btnCancel.setTextAppearance(mCtx, android.R.style.TextAppearance_Large);
        btnCancel.setBackgroundColor(Color.TRANSPARENT);
        btnCancel.setOnTouchListener(touchListener(btnCancel));
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling a PIN change falls back to the login pad, and setPinAction clears the
                // entered PIN and the error.
                setPinAction(PinAction.LOGIN);
            }
        });
        llButtons.addView(btnCancel);

        // Forgot PIN button
        btnForgotPin = new Button(mCtx, null, android.R.attr.buttonStyleSmall);
        LinearLayout.LayoutParams forgotPinParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnForgotPin.setLayoutParams(forgotPinParams);
        btnForgotPin.setText(MSG_FORGOT_PIN);
        btnForgotPin.setBackgroundColor(Color.TRANSPARENT);
        btnForgotPin.setOnTouchListener(touchListener(btnForgotPin));
        btnForgotPin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the recovery explanation screen, which offers Cancel back to login or
                // Reset PIN.
                setPinAction(PinAction.RECOVERY_PROMPT);
            }
        });
        llButtons.addView(btnForgotPin);
        return (llButtons.getChildCount() == 0 ? null : llButtons);
    }

    private RelativeLayout getPinDisplayLayout() {
        // Text box to display PIN pad input
        RelativeLayout relativeLayout = new RelativeLayout(mCtx);
        relativeLayout.setPadding(0, 0, 0, scaledInt(20));
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Password string
        tvInput = new TextView(mCtx);
        RelativeLayout.LayoutParams tvLayoutParams;
        tvLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tvLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tvInput.setLayoutParams(tvLayoutParams);

        tvInput.setPadding(0, scaledInt(20), 0, 0);
        // A fixed id lets the delete button and the border line position themselves against this
        // view through RelativeLayout rules.
        tvInput.setId(1);
        tvInput.setText("");
        tvInput.setGravity(Gravity.CENTER_HORIZONTAL);
        tvInput.setSingleLine(true);
        // setTextSize takes scaled pixels, so the value from scaledInt is further multiplied by
        // the system's scaled density.
        tvInput.setTextSize(scaledInt(50));

        relativeLayout.addView(tvInput);

        // Delete button
        ImageButton btnDel = new ImageButton(mCtx);
        RelativeLayout.LayoutParams delBtnParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Aligned to the right edge of the input text and centred vertically, so the delete button
        // overlays the right end of the masked PIN row.
        delBtnParams.addRule(RelativeLayout.ALIGN_RIGHT, tvInput.getId());
        delBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        delBtnParams.setMargins(0,0,SIZE_LAYOUT_MARGIN,0);
        btnDel.setLayoutParams(delBtnParams);
        // Content descriptions exist from API level 4 (DONUT) onwards, which is why the version is
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
            btnDel.setContentDescription(MSG_DELETE);
        }
        btnDel.setBackgroundColor(Color.TRANSPARENT);
        btnDel.setBackgroundResource(android.R.drawable.ic_input_delete);
        btnDel.setOnClickListener(delButtonListener());
        relativeLayout.addView(btnDel);

        // Border line
        TextView tvLine = new TextView(mCtx);
        RelativeLayout.LayoutParams lineLayoutParams;
        // A bar two pixels high, aligned with the bottom of the input text, draws an underline
        // beneath the PIN.
        lineLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);
        lineLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, tvInput.getId());
        tvLine.setLayoutParams(lineLayoutParams);
        tvLine.setGravity(Gravity.BOTTOM);
        tvLine.setBackgroundColor(Color.argb(255 * 2 / 5, 255, 255, 255));

        relativeLayout.addView(tvLine);

        return relativeLayout;
    }

    private Button getPinPadButton(final String s) {
        // Digit keys clear the current error before appending, so the error disappears as soon as
        // typing resumes.
        return getPinPadButton(s, new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetErrorMessage();
                addDigit(s);
            }
        });
    }

    private Button getPinPadButton(final String s, OnClickListener listener) {
        // Shared styling for every keypad key, with sizes passed through scaledInt; at density 1.5
        // the factor is 0.7, so the 48 minimum becomes 34 (33.6 rounded).
        Button button = new Button(mCtx);
        button.setText(s);
        button.setTextSize(scaledInt(32));
        button.setSingleLine(true);
        button.setPadding(scaledInt(40), scaledInt(10), scaledInt(40), scaledInt(10));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setMinimumHeight(scaledInt(48));
        button.setMinimumWidth(scaledInt(48));
        button.setOnTouchListener(touchListener(button));
        button.setOnClickListener(listener);
        return button;
    }

    private Button getPinPadButtonNone() {
        // The blank key in the bottom-left corner keeps the last row three keys wide, so 0 sits
        // under 8.
        Button btn = getPinPadButton("", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // DO NOTHING
            }
        });
        // Replaces the highlighting listener set by getPinPadButton, so touching the blank key
        // neither vibrates nor highlights.
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        return btn;
    }

    private LinearLayout getPinPadLayout() {
        // Builds a grid of three keys by four rows as horizontal rows inside a vertical layout;
        // each digit key appends its own label through addDigit.
        LinearLayout layout = new LinearLayout(mCtx);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // first row
        LinearLayout ll = new LinearLayout(mCtx);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(getPinPadButton("1"));
        ll.addView(getPinPadButton("2"));
        ll.addView(getPinPadButton("3"));
        layout.addView(ll);

        // second row
        ll = new LinearLayout(mCtx);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(getPinPadButton("4"));
        ll.addView(getPinPadButton("5"));
        ll.addView(getPinPadButton("6"));
        layout.addView(ll);

        // third row
        ll = new LinearLayout(mCtx);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(getPinPadButton("7"));
        ll.addView(getPinPadButton("8"));
        ll.addView(getPinPadButton("9"));
        layout.addView(ll);

        // last row
        ll = new LinearLayout(mCtx);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(getPinPadButtonNone());
        ll.addView(getPinPadButton("0"));
        // The confirm key uses okButtonListener instead of addDigit, so its label is never added
        // to the PIN.
        ll.addView(getPinPadButton("0K", okButtonListener()));
        layout.addView(ll);

        return layout;
    }

    private LinearLayout getRootLayout() {
        // Refreshes orientation and density before any scaledInt call below, so padding and sizes
        // match the current screen.
        checkDeviceOrientation();

        LinearLayout layout = new LinearLayout(mCtx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        layout.setPadding(scaledInt(SIZE_LAYOUT_MARGIN), scaledInt(SIZE_LAYOUT_MARGIN), scaledInt(SIZE_LAYOUT_MARGIN), scaledInt(SIZE_LAYOUT_MARGIN));
        // The tag marks this screen's root; onConfigurationChanged searches the window for it to
        // decide whether to rebuild.
        layout.setTag(TAG);

        // Title
        tvTitle = new TextView(mCtx);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, 0, 0, 4);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setLayoutParams(titleParams);
        tvTitle.setTextAppearance(mCtx, android.R.style.TextAppearance_Large);
        // The title depends on mPinAction, so the action must be set before any layout is
        // generated.
        setTitle();
        tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(tvTitle);

        // Error message label
        tvError = new TextView(mCtx);
        LinearLayout.LayoutParams errParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        errParams.setMargins(0, 0, 0, scaledInt(12));
        tvError.setPadding(scaledInt(6), scaledInt(6), scaledInt(6), scaledInt(6));
        tvError.setMaxLines(2);
        tvError.setEllipsize(TextUtils.TruncateAt.END);
        tvError.setLayoutParams(errParams);
        tvError.setTextAppearance(mCtx, android.R.style.TextAppearance_Small);
        tvError.setBackgroundColor(COLOR_BACKGROUND_ERROR);
        // A stored message is shown again on the rebuilt label. With no message the label is made
        // invisible rather than gone, so it keeps its space in the layout.
        if (mErrorMessage.length() == 0) {
            resetErrorMessage();
        } else {
            tvError.setText(mErrorMessage);
        }
        tvError.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(tvError);

        return layout;
    }

    private void hideKeyboard() {
        // InputMethodManager is available from API level 3 (CUPCAKE), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            // Hide soft keyboard first if present
            InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Only a focused view provides a window token to pass; with no focus, nothing is
            // hidden.
            View view = mCtx.getCurrentFocus();
            if (view != null) {
                debugLog("Hiding soft keyboard");
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private boolean isOrientationPortrait() {
        return mOrientationPortrait;
    }

    private boolean isValidPin() {
        // The range is inclusive: with a minimum of 4 and a maximum of 6, "1234" and "123456" pass
        // while "123" fails.
        return (mPinCode.length() >= mPinMinLength && mPinCode.length() <= mPinMaxLength);
    }

    private OnClickListener okButtonListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length rules apply only to steps that set a new PIN; login, timeout and
                // current-PIN entries go to executeOkAction at any length, including empty.
                switch (mPinAction) {
                    case CREATE_NEW:
                    case CREATE_CONFIRM:
                    case CHANGE_NEW:
                    case CHANGE_CONFIRM:
                    case RECOVERY_NEW:
                    case RECOVERY_CONFIRM:
                        if (isValidPin()) {
                            executeOkAction();
                        } else { // Invalid PIN
                            // The message quotes only the minimum; a minimum of 4 gives "Invalid
                            // PIN. Please enter 4 digit PIN.", and the typed digits are discarded.
                            setErrorMessage(ERR_INVALID_PIN_CODE + String.format(MSG_PIN_LENGTH, mPinMinLength));
                            resetEnteredPin();
                        }
                        break;
                    default:
                        executeOkAction();
                }
            }
        };
    }

    /**
     * Scales a size value by a factor derived from the screen density.
     *
     * @param i size to scale
     * @return scaled size
     */
    private int scaledInt(int i) {
        // The factor comes from the first threshold the density does not exceed. Density 2 gives
        // 0.8, so 36 becomes 29 (28.8 rounded); density 3 gives 1, so 36 stays 36.
        double factor;
        if (mDensity <= 0.75) { // 0.75 density
            factor = 0.4;
        } else if (mDensity <= 1) { // 1 density
            factor = 0.5;
        } else if (mDensity <= 1.5) { // 1.5 density
            factor = 0.7;
        } else if (mDensity <= 2) { // xhdpi - 2 density
            factor = 0.8;
        } else {
            factor = 1;
        }

        return (int) Math.round(i * factor);
    }

    private void setActionButtons() {
        // Cancel button is used for app sign on PIN change only
        if (btnCancel != null) {
            if (PinAction.CHANGE_CURRENT == mPinAction
                    || PinAction.CHANGE_NEW == mPinAction
                    || PinAction.CHANGE_CONFIRM == mPinAction) {
                btnCancel.setVisibility(View.VISIBLE);
            } else {
                btnCancel.setVisibility(View.GONE);
            }
        }
        // Show alternative action for users who forgot their PIN
        if (btnForgotPin != null) {
            // The forgot-PIN link appears only on the plain login pad, not during timeout
            // re-entry.
            if (PinAction.LOGIN == mPinAction) {
                btnForgotPin.setVisibility(View.VISIBLE);
            } else {
                btnForgotPin.setVisibility(View.GONE);
            }
        }
    }

    private void setMaxLength(int i) {
        // The maximum never falls below the minimum: with a minimum of 6, setMaxLength(4) gives 6,
        // while setMaxLength(8) gives 8.
        if (i > mPinMinLength) {
            mPinMaxLength = i;
        } else {
            mPinMaxLength = mPinMinLength;
        }
    }

    private void setMinLength(int i) {
        // Does not adjust mPinMaxLength; setLength always follows this call with setMaxLength,
        // which keeps the maximum at or above the minimum.
        mPinMinLength = i;
    }

    private void setTitle() {
        // Set appropriate title
        switch (mPinAction) {
            case CREATE_NEW:
                setTitle(MSG_TITLE_CREATE_PIN);
                break;
            case CREATE_CONFIRM:
                setTitle(MSG_TITLE_CREATE_CONFIRM_PIN);
                break;
            case LOGIN:
            case TIMEOUT_INACTIVITY:
            case TIMEOUT_VPN:
                setTitle(MSG_TITLE_LOGIN_PIN);
                break;
            case CHANGE_CURRENT:
                setTitle(MSG_TITLE_CHANGE_CURRENT_PIN);
                break;
            case CHANGE_NEW:
                setTitle(MSG_TITLE_CHANGE_NEW_PIN);
                break;
            case CHANGE_CONFIRM:
                setTitle(MSG_TITLE_CHANGE_CONFIRM_PIN);
                break;
            case RECOVERY_PROMPT:
                setTitle(MSG_FORGOT_PIN);
                break;
            case RECOVERY_NEW:
                setTitle(MSG_TITLE_CHANGE_NEW_PIN);
                break;
            case RECOVERY_CONFIRM:
                setTitle(MSG_TITLE_CHANGE_CONFIRM_PIN);
                break;
            case LOCKOUT_PROMPT:
            case LOCKOUT_EXIT:
                setTitle(MSG_TITLE_LOCKOUT_PROMPT);
                break;
            default:
                setTitle("No title for " + mPinAction);
        }
    }

    private OnTouchListener touchListener(final Button button) {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every branch returns false, so the event is not consumed and the button's click
                // listener still runs.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    button.setBackgroundColor(Color.TRANSPARENT);
                    return false;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Vibration and highlight start on press, and the highlight is removed on
                    // release.
                    vibrate();
                    button.setBackgroundColor(COLOR_BACKGROUND_PRESSED);
                    return false;
                }
                return false;
            }
        };
    }

    private void vibrate() {
        // 3ms of vibration for button touches
        try {
            // Any exception from the service lookup or the vibrate call is caught and logged only
            // in debug mode, so haptics never make a key press fail.
            Vibrator v = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(3);
        } catch (Exception e) {
            debugLog("Vibration attempt failed");
        }
    }

    // region Callback interfaces

    interface OnPinActionCompleted {
        /**
         * Methods that take an OnAuthenticationResult receive onAuthenticationResult, whose
         * callbacks move this screen to its next state. The other methods receive final results (a
         * new PIN, an updated PIN or a recovery request), and this class takes no further step
         * after calling them.
         */
        void onLoginPinEntered(String pinCode, UIVpnActivity.OnAuthenticationResult listener);
        void onNewPinCreated(String pinCode);
        void onSubmitPinRecoveryRequest();
        void onTimeoutPinEntered(String pinCode, UIVpnActivity.OnAuthenticationResult listener);
        void onUpdatePinForRecovery(String pinCode, String pinRecoveryBlob);
        void onUpdatePinWithNewPin(String pinCodeOriginal, String pinCodeNew);
        void onValidatePin(String pinCode, UIVpnActivity.OnAuthenticationResult listener);
    }

    /**
     * Shared by login, timeout and current-PIN validation. Both callbacks post their work with
     * runOnUiThread because they rebuild or edit views and may be called from another thread.
     */
    private UIVpnActivity.OnAuthenticationResult onAuthenticationResult = new UIVpnActivity.OnAuthenticationResult() {
        @Override
        public void onPinValidationFailure(final IKeystoreManagerException ex) {
            mCtx.runOnUiThread(new Runnable() {
                public void run() {
                    debugLog("UIVpnActivity.OnAuthenticationResult onAuthenticationResult - onPinValidationFailure(" +
                            ex.getCode() + ") - reset error message");
                    // Code 14 is routed to the lockout screens, as the inline comment describes.
                    // Timeout states go to LOCKOUT_EXIT, which offers only Exit; all other states
                    // get LOCKOUT_PROMPT with Reset PIN.
                    if (ex.getCode() == 14) {
                        // App is locked: timeout related input leads to exit, otherwise to the lockout prompt
                        if (PinAction.TIMEOUT_INACTIVITY == mPinAction
                                || PinAction.TIMEOUT_VPN == mPinAction) {
                            setPinAction(PinAction.LOCKOUT_EXIT);
                        } else {
                            setPinAction(PinAction.LOCKOUT_PROMPT);
                        }
                    } else {
                        // Normal PIN related error
                        if (PinAction.LOGIN == mPinAction) {
                            // Restores the title for the current step before showing the error;
                            // the pad stays in place and only the entered PIN is cleared.
                            setTitle(MSG_TITLE_LOGIN_PIN);
                        } else if (PinAction.CHANGE_CURRENT == mPinAction) {
                            setTitle(MSG_TITLE_CHANGE_CURRENT_PIN);
                        }
                        resetEnteredPin();
                        // The error stays visible until the next digit or delete press clears it.
                        setErrorMessage(ERR_INVALID_PIN_CODE);
                    }
                }
            });
        }

        @Override
        public void onPinValidationSuccess() {
            mCtx.runOnUiThread(new Runnable() {
                public void run() {
                    // Current PIN is correct. Request change to a new PIN
                    debugLog("UIVpnActivity.OnAuthenticationResult onAuthenticationResult - onPinValidationSuccess()");
                    // Success is acted on only during CHANGE_CURRENT. It relies on mPinCode still
                    // holding the submitted PIN, which is copied into mPinCodeOriginal before
                    // setPinAction clears it.
                    if (PinAction.CHANGE_CURRENT == mPinAction) {
                        mPinCodeOriginal = mPinCode;
                        setPinAction(PinAction.CHANGE_NEW);
                    }
                }
            });
        }
    };

    // endregion Callback interfaces

    // endregion Private methods

    // region Public methods

    /***
     * This is required. Use this layout as application's main content view.
     * @return ViewGroup
     */
    public ViewGroup getLayout() {
        // Hides any soft keyboard before handing the layout over. The constructor does not set the
        // content view, so the caller installs this layout the first time; setPinAction installs
        // later ones itself.
        hideKeyboard();
        return mPinPadLayout;
    }

    public PinAction getPinAction() {
        return mPinAction;
    }

    /***
     * PinPadScreen.onConfigurationChanged() is executed when device orientation is changed and it takes
     * full responsibility for resetting the layout.
     * NOTE !!!
     * It will only perform layout change if PinPadScreen is currently selected view, otherwise it will
     * simply return.
     * @param newConfig - New onConfigurationChanged
     */
    public void onConfigurationChanged(Configuration newConfig) {

        // Only the current window's views are searched; the tag set by getRootLayout identifies
        // this screen's layout.
        View prev = mCtx.getWindow().getDecorView().getRootView();
        if (prev.findViewWithTag(TAG) != null) {
            debugLog("Orientation changed: " + (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape"));
            // Same layout choice as setPinAction, but the action is kept as it is and
            // getRootLayout supplies the title.
            switch (mPinAction) {
                case RECOVERY_PROMPT:
                    mPinPadLayout = generateRecoveryPrompt();
                    break;
                case LOCKOUT_PROMPT:
                case LOCKOUT_EXIT:
                    mPinPadLayout = generateLockoutPrompt();
                    break;
                default:
                    mPinPadLayout = generatePinPad();
                    break;
            }
            // Re-applies the stored error so the label on the rebuilt view becomes visible.
            if (!TextUtils.isEmpty(mErrorMessage)) {
                setErrorMessage(mErrorMessage);
            }
            setActionButtons();
            // Entered digits are discarded on rotation, because the new input display starts
            // empty.
            resetEnteredPin();
            // Goes through getLayout so the soft keyboard is also hidden.
            mCtx.setContentView(getLayout());
        } else {
            debugLog("PinPadScreen is NOT the current view!");
        }
    }

    public void resetEnteredPin() {
        // Clears both the digits and the masked display; it also works before any pad exists,
        // because tvInput is null-checked.
        mPinCode = "";
        if (tvInput != null) {
            tvInput.setText("");
        }
    }

    public void resetErrorMessage() {
        // The label becomes invisible but keeps its space in the layout.
        mErrorMessage = "";
        if (tvError != null) {
            tvError.setText("");
            tvError.setVisibility(View.INVISIBLE);
        }
    }

    public void setErrorMessage(String message) {
        // The message is stored even when no label exists yet, so the next generated layout shows
        // it.
        mErrorMessage = message;
        if (tvError != null && message != null) {
            tvError.setText(message);
            tvError.setVisibility(View.VISIBLE);
        }
    }

    public void setLength(int length) {
        // Fixed length: both bounds become length, so setLength(6) accepts only six digits.
        setMinLength(length);
        setMaxLength(length);
    }

    public void setLength(int minLength, int maxLength) {
        // The minimum is set first so that setMaxLength can clamp against it; setLength(6, 4) ends
        // with both bounds at 6.
        setMinLength(minLength);
        setMaxLength(maxLength);
    }

    /**
     * The layout is generated first so the title, input, error and button fields point at the new
     * views. It is then installed, and the title, PIN, error and button visibility are reset on
     * it. Any error to show must therefore be set after this call.
     */
    public void setPinAction(PinAction action) {
        debugLog("Setting PIN action to: " + action);
        // Set fields
        // Display PIN Pad
        mPinAction = action;
        switch (mPinAction) {
            case RECOVERY_PROMPT:
                mPinPadLayout = generateRecoveryPrompt();
                break;

            case LOCKOUT_PROMPT:
            case LOCKOUT_EXIT:
                mPinPadLayout = generateLockoutPrompt();
                break;

            default:
                mPinPadLayout = generatePinPad();
                break;
        }

        // The content view is replaced immediately, unlike in the constructor, which leaves that
        // to the caller of getLayout.
        mCtx.setContentView(mPinPadLayout);

        // Reset labels
        setTitle();
        resetEnteredPin();
        resetErrorMessage();
        setActionButtons();
    }

    public void setTitle(String message) {
        // The null check lets this be called before any layout exists.
        if (tvTitle != null) {
            tvTitle.setText(message);
        }
    }

    // endregion Public methods

    // region Constructors

    public PinPadScreen(Activity activity, PinAction pinAction, OnPinActionCompleted onPinActionCompleted) {
        // Without a recovery blob, onUpdatePinForRecovery receives null for it.
        this(activity, pinAction, onPinActionCompleted, null);
    }

    public PinPadScreen(Activity activity, PinAction pinAction, OnPinActionCompleted onPinActionCompleted, String pinRecoveryBlob) {
        // The initial layout is built immediately: LOCKOUT_PROMPT gets the prompt screen here, and
        // every other action, including LOCKOUT_EXIT and RECOVERY_PROMPT, gets the keypad.
        debugLog("PinPadScreen called. PIN action: " + pinAction);
        // Set fields
        mCtx = activity;
        mPinAction = pinAction;
        if (PinAction.LOCKOUT_PROMPT == mPinAction) {
            mPinPadLayout = generateLockoutPrompt();
        } else {
            mPinPadLayout = generatePinPad();
        }
        mOnActionCompleted = onPinActionCompleted;
        mPinRecoveryBlob = pinRecoveryBlob;
        // Applies visibility to the buttons just built; getRootLayout has already set the title
        // from mPinAction.
        setActionButtons();
    }

    // endregion Constructors
}
