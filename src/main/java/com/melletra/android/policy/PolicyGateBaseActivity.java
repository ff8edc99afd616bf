/*
 * Base activity for policy screens. It clears the "policy.in.ui.screen" flag in the global map
 * state whenever it finishes, and it sends the user to the home screen on back press.
 */
package com.melletra.android.policy;

import android.app.Activity;
import android.content.Intent;

public class PolicyGateBaseActivity extends Activity {

    private IPolicyContext mPolCtx;

    private void forceStartHomeScreen() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private IPolicyContext getPolicyContext() {
        if (mPolCtx == null) {
            // Built from this activity alone, so it carries the no-op upgrade manager.
            mPolCtx = new PolicyContext(this);
        }
        return mPolCtx;
    }

    protected void dismissApplication() {
        forceStartHomeScreen();
        exitPolicyActivity();
    }

    protected void exitPolicyActivity() {
        getPolicyContext().getGlobalMapState().setCustom("policy.in.ui.screen", false);
        finish();
    }

    @Override
    public void onBackPressed() {
        dismissApplication();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen without finishing also closes it, so a paused policy screen is not
        // left running in the background.
        if (!isFinishing()) {
            exitPolicyActivity();
        }
    }


}
