/*
 * Builds the disclaimer screen first with PerpScreen and, if that throws a JSONException or
 * IOException, with a hand-made ScrollView layout; both offer Accept and Reject. Accept sets
 * RESULT_OK, while Reject and the back button set RESULT_BACK_BTN_PRESSED, and a pause without
 * finishing sets RESULT_BACK_GROUNDED; each of these then finishes the activity. The window theme
 * is forced to UIWindowManager's global theme whenever a theme is applied.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melletra.android.ui.builder.PerpScreen;
import com.melletra.android.ui.builder.UIWindowManager;
import com.melletra.android.ui.widget.IMAndroidWidget;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * Shows the disclaimer placed in assets/melletra-map/disclaimer-content.txt (with an optional
 * title from assets/melletra-map/disclaimer-label.txt) and reports through the activity result
 * whether the user accepted or rejected it.
 */
public class DisclaimerActivity extends Activity {

    private static final boolean ENABLE_DEBUG = false;
    private void debugLog(final String text) {
    }

    /**
     * Shown as the disclaimer text when disclaimer-content.txt cannot be read.
     */
    static final String ERROR_NO_DISCLAIMER = "Internal Error: disclaimer policy is missing";

    /**
     * If this method is called, then the disclaimer was accepted by the user.
     */
    private void acceptDisclaimer() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Null until initPerpScreen runs, so setupPerpUserInterface initializes it before calling
     * getPerpScreen.
     */
    private PerpScreen mPerpScreen;

    private PerpScreen getPerpScreen() {
        return mPerpScreen;
    }
    /**
     * generateDisclaimer can throw JSONException, which makes onCreate switch to the fallback
     * layout.
     */
    private void initPerpScreen() throws JSONException {
        mPerpScreen = PerpScreen.generateDisclaimer();
    }

    private FrameLayout.LayoutParams makeFrameLayout(int width, int height) {
        return new FrameLayout.LayoutParams(width, height);
    }

    private LinearLayout.LayoutParams makeLinearLayout(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Fallback layout: the scroll view fills the window and setFillViewport stretches its content,
     * so when the text is short the weighted details text pushes the button bar to the bottom.
     */
    private void setupDisclaimer(String label, String details)
    {
        debugLog("setupDisclaimer - fallback legacy ui - begin");
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(makeFrameLayout(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        setupLinearLayout(scrollView, label, details);

        setContentView(scrollView);


    }

    private void setupLinearLayout(ScrollView scrollView, String label, String details) {
        // LinearLayout for all items
        LinearLayout mainVerticalLayout = new LinearLayout(this);
        mainVerticalLayout.setOrientation(LinearLayout.VERTICAL);
        // The inner layout wraps its height, so it can grow taller than the window and scroll.
        scrollView.addView(mainVerticalLayout, makeFrameLayout(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        scrollView.setBackgroundColor(Color.BLACK);

        // The title and its separator line are added only for a non-empty label; a missing label
        // asset yields null and skips both.
        if (label != null && label.length() > 0 ) {
            TextView widget = new TextView(this);
            widget.setText(label);
            // 1.4 times the TextView's default size in pixels, e.g. a 20 px default becomes 28 px.
            widget.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (widget.getTextSize() * 1.4));
            widget.setPadding(12, 6, 6, 6);
            widget.setTypeface(null, Typeface.BOLD);
            widget.setTextColor(Color.WHITE);
            mainVerticalLayout.addView(widget, makeLinearLayout(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            View mLineView = new View(this);
            mLineView.setBackgroundColor(0xFF106510);
            // Separator line exactly 1 pixel high.
            mainVerticalLayout.addView(mLineView, makeLinearLayout(LinearLayout.LayoutParams.FILL_PARENT, 1));
        }

        {
            TextView widget = new TextView(this);
            widget.setText(details);
            widget.setPadding(12, 12, 12, 12);
            widget.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams params = makeLinearLayout(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 gives the details text all remaining vertical space in the column.
            params.weight = 1.0f;
            mainVerticalLayout.addView(widget, params);
        }

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonLayout.setBackgroundResource(android.R.drawable.bottom_bar);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        Button button = new Button(this);
        // Both buttons share this params object with weight 1, so they split the bar width
        // equally.
        LinearLayout.LayoutParams params = makeLinearLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        button.setText("Accept");
        buttonLayout.addView(button, params);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same effect as acceptDisclaimer: RESULT_OK, then finish.
                setResult(RESULT_OK);
                finish();
            }
        });

        Button button2 = new Button(this);
        button2.setText("Reject");
        buttonLayout.addView(button2, params);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                exitApplication();
            }
        });

        mainVerticalLayout.addView(buttonLayout, makeLinearLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Any exception from generating or building the PerpScreen is thrown before setContentView,
     * leaving the screen unset so onCreate can fall back. The details text fills the label keyed
     * "disclaimer", and the title may be null.
     */
    private void setupPerpUserInterface(String label, String details) throws JSONException, IOException {
        debugLog("setupPerpUserInterface - begin");
        initPerpScreen();
        getPerpScreen().setTitle(label).setLabel("disclaimer", details);
        Activity activity = this;
        PerpScreen.ActionListener actionListener = new PerpScreen.ActionListener() {
            public boolean onWidgetAction(final String action, final Map<String, IMAndroidWidget> dataMap) {
                boolean handled = true;
                if ( action.equals("reject") )
                {
                    exitApplication();
                }
                else if ( action.equals("accept") )
                {
                    acceptDisclaimer();
                }
                else
                {
                    // Actions other than "accept" and "reject" return false, marking them as
                    // unhandled.
                    handled = false;
                }
                return handled;
            }
        };
        View view = getPerpScreen().getView(activity, actionListener);
        setContentView(view);
        debugLog("setupPerpUserInterface - complete");
    }

    /**
     * Shared by the Reject buttons and the back button; it finishes with RESULT_BACK_BTN_PRESSED.
     */
    public void exitApplication() {
        setResult(MelletraCodes.RESULT_BACK_BTN_PRESSED);
        finish();
    }


    @Override
    public void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // The theme id passed in is ignored and replaced by the global one, so manifest themes
        // have no effect here; the window is then set up by UIWindowManager.
        super.onApplyThemeResource(theme, UIWindowManager.getGlobalThemeResourceId(), first);  
        UIWindowManager.initWindow(this);
    }

    /**
     * Treat the back button as a rejection.
     */
    @Override
    public void onBackPressed() {
        exitApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The label defaults to null when its asset is missing, while the details default to
        // ERROR_NO_DISCLAIMER, so some text is always shown.
        String label = AssetUtil.getStringFromAsset(this, "melletra-map/disclaimer-label.txt", null);

        String details = AssetUtil.getStringFromAsset(this, "melletra-map/disclaimer-content.txt", ERROR_NO_DISCLAIMER);

        // Only JSONException and IOException switch to the fallback layout; any other exception
        // propagates out of onCreate.
        try {
            setupPerpUserInterface(label, details);
        } catch (JSONException e) {
            setupDisclaimer(label, details);
        } catch (IOException e) {
            setupDisclaimer(label, details);
        }
    }

    @Override 
    public void onPause() {
        super.onPause();
        debugLog("onPause");
        // Leaving without finishing, such as for another app, counts as neither accept nor reject:
        // the activity closes with RESULT_BACK_GROUNDED.
        if ( !isFinishing() )
        {
            setResult(MelletraCodes.RESULT_BACK_GROUNDED);
            finish();
        }
    }
}
