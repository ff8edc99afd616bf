/*
 * Shows an error screen whose headline and detail text come from the launching Intent's extras.
 * When those extras are absent it falls back to an "Application is disabled." headline and a
 * message built from the app expiration start and end date strings. Dismiss calls
 * dismissApplication, and if the kill-process extra is present, the process is terminated when the
 * activity pauses while finishing.
 */
package com.melletra.example.app.SecurityManager;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletra.android.policy.PolicyGateBaseActivity;
import com.melletra.misc.StaticMethods;

/**
 * Display a generic error message. The strings to be displayed are:
 *      com.melletra.blocked.app.splash the main message to be displayed.
 *      com.melletra.blocked.app.msg the detail part of the message to be displayed.
 */
public class DefaultErrorSplashActivity extends PolicyGateBaseActivity {
    private static final String APP_EXPIRATION_SPLASH = "Application is disabled.";
    public static final String EXTRA_MELLETRA_BLOCKED_APP_SPLASH = "com.melletra.blocked.app.splash";
    public static final String EXTRA_MELLETRA_BLOCKED_APP_MSG ="com.melletra.blocked.app.msg";
    public static final String EXTRA_MELLETRA_KILL_PROCESS_ON_EXIT = "com.melletra.blocked.app.killproc";

    /**
     * The two %s slots are filled with getStartDateString and then getEndDateString.
     */
    private static final String APP_EXPIRATION_MSG = "Your administrator has configured this application to be used from %s to %s.";

    /**
     * Returns the application expiration message.
     */
    private static String getAppExpirationMsg() {
        // Called on every onCreate, even when the details extra is supplied, so the expiration
        // manager is read each time the screen opens.
        IMapPolicy.IAppExpiration appExpiration = SecurityPolicyManager.getAppExpirationManager();
        return String.format(APP_EXPIRATION_MSG, appExpiration.getStartDateString(), appExpiration.getEndDateString());
    }

    private void setupView(String msg, String details) {
        UI ui = new UI(this, 2);
        LinearLayout linearLayout = ui.getLinearLayoutRoot();

        ui.addMelletraApplicationLabelText(linearLayout);

        TextView errorText = ui.addErrorMessageWidget(linearLayout);
        ui.setErrorMessage(errorText, msg);

        ui.addInstructionWidget(linearLayout, details);

        LinearLayout buttonBar = ui.addLinearLayout(linearLayout);
        ui.addButtonWidget("Dismiss", buttonBar, new UI.BtnHandler() {
            @Override
            public void doWork() {
                dismissApplication();
            }
        });
        ui.setView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appExpirationMsg = getAppExpirationMsg();
        Intent callingIntent = getIntent();
        // hasExtra tests only the key: an extra present with a null or non-String value yields
        // null from getStringExtra instead of the fallback text.
        String msg = callingIntent.hasExtra(EXTRA_MELLETRA_BLOCKED_APP_SPLASH) ? callingIntent.getStringExtra(
                EXTRA_MELLETRA_BLOCKED_APP_SPLASH) : APP_EXPIRATION_SPLASH;
                String details = callingIntent.hasExtra(EXTRA_MELLETRA_BLOCKED_APP_MSG) ? callingIntent.getStringExtra(
                        EXTRA_MELLETRA_BLOCKED_APP_MSG) : appExpirationMsg;
                setupView(msg, details);
    }

    @Override 
    public void onPause() {
        super.onPause();
        // Only the presence of the kill extra counts, not its value; isFinishing keeps a pause
        // caused by going to the background from terminating the app.
        if(isFinishing() && getIntent().hasExtra(EXTRA_MELLETRA_KILL_PROCESS_ON_EXIT))
            StaticMethods.terminateThisApp(getApplicationContext());
    }
}
