/*
 * Shows a screen built with UI telling the user that the app's data was wiped, with a Dismiss
 * button that finishes the activity. The screen is built from onCreate, and on every pause the
 * activity clears the wiped-screen state in MelletraSupportInitializer and finishes itself if it
 * is not already finishing, so it does not stay behind in the background.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The step called by the melletra Container when the Application data is wiped.
 */
public class DataWipedSplashActivity extends Activity {
    private static final String TAG = "MELLETRA_DATA_WIPED_ACTIVITY";

    /**
     * Shows the step.
     */
    private void displayDataWipedSplash(final Activity activity) {
        // onCreate already runs on the UI thread, so runOnUiThread executes the Runnable at once
        // rather than posting it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UI ui = new UI(activity, 2);
                LinearLayout linearLayout = ui.getLinearLayoutRoot();

                ui.addMelletraApplicationLabelText(linearLayout);

                TextView errorText = ui.addErrorMessageWidget(linearLayout);
                ui.setErrorMessage(errorText, "Your data has been wiped!");

                ui.addInstructionWidget(linearLayout,
                        "Your data has been wiped from this application due to a policy set by your systems administrator.\n\n");

                LinearLayout buttonBar = ui.addLinearLayout(linearLayout);
                ui.addButtonWidget("Dismiss", buttonBar, new UI.BtnHandler() {
                    @Override
                    public void doWork() {
                        finish();
                    }
                });

                ui.setView();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayDataWipedSplash(this);
    }

    /**
     * Go away when paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause, including the pause that follows pressing Dismiss.
        MelletraSupportInitializer.setStateInDataWipedScreen(false);
        // finish() is called only when the activity is not already finishing, such as when it is
        // sent to the background.
        if ( !isFinishing() )
        {
            finish(); // extra cancel.
        }
    }
}
