/*
 * Builds the passphrase screens in code and attaches them to the activity. The constructor creates
 * a root view chosen by viewType: a ScrollView, or a gray vertical LinearLayout. Callers then add
 * layouts with addLinearLayout and fill them with buttons, masked password fields and instruction
 * or error text. Finally, setView installs the root. The order is construct, add layouts and
 * widgets, then setView. setErrorMessage and setInstructionMessage post their work to the view's
 * thread, so they can be called after the screen is showing. Button clicks and the Enter key are
 * reported to callers through BtnHandler callbacks.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class UI
{
    // String constants //
    public static final String GET_USER_PIN = "Please enter your passphrase:";

    private static final String TAG = "MELLETRA_UI_BUILDER";

    // View Options //
    public static final int SCROLL_VIEW = 1;
    /**
     * These two values are the only ones the constructor acts on. Any other viewType leaves mRoot
     * null, so the layout-building calls and setView need one of these.
     */
    public static final int LINEAR_LAYOUT_VIEW = 2;


    /**
     * An ARGB int of 0 has alpha 0, so views given this background colour are fully transparent.
     */
    private static final int COLOR_TRANSPARENT = 0;


    private static final int COLOR_SCR_BACKGROUND = Color.rgb( 128, 128, 128 );     // gray
    private static final int COLOR_BTN_BACKGROUND = Color.rgb( 0, 1, 49 );          // navy
    private static final int COLOR_ERR_FOREGROUND = Color.rgb( 128, 0, 0);          // maroon
    private static final int COLOR_ERR_BACKGROUND = Color.rgb( 255, 255, 255);      // white
    /**
     * Used as the text colour of the password fields and of setupCaption's text.
     */
    private static final int COLOR_PIN_FOREGROUND = Color.rgb(66, 157, 192);

    /**
     * COLOR_GRADIENT is static, so every UI instance shares one drawable. Both root builders call
     * setDither on it.
     */
    private static final int[] GRAD_COLORS = new int[] {Color.rgb(24,125,128),Color.WHITE,Color.rgb(24,125,128)};
    private static final GradientDrawable COLOR_GRADIENT = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, GRAD_COLORS );

    // Variables //
    private ViewGroup mRoot = null;
    /**
     * Set only by the LINEAR_LAYOUT_VIEW path, where it is the same object as mRoot. In
     * SCROLL_VIEW mode it stays null.
     */
    private LinearLayout mRootll = null;
    /**
     * Every view built here uses this activity as its Context, and setView installs the root into
     * it.
     */
    private Activity mActivity = null;


    //
    // Constructor
    //
    public UI(Activity act, int viewType)
    {
        // Stored before the switch because makeScrollView and makeLinearLayoutView construct their
        // views with it.
        mActivity = act;

        switch ( viewType )
        {
            case SCROLL_VIEW:
                // Setup Scroll View
                makeScrollView();
                break;

            case LINEAR_LAYOUT_VIEW:
                // Setup Linear Layout
                makeLinearLayoutView();
                break;

            default:
                // Only logged. mRoot and mRootll both stay null, so no usable root exists for this
                // instance.
                Log.d( TAG, "Unknown view type" );
                break;
        }
    }


    ////////////////
    // Navigate Buttons
    ////////////////

    public static final String BTN_STR_UPDATE_LATER = "Update Later";
    /**
     * Label strings that callers can pass to addButtonWidget.
     */
    public static final String BTN_STR_CREATE = "Create";
    public static final String BTN_STR_ENTER = "Enter";
    public static final String BTN_STR_RECOVER = "Recover";
    public static final String BTN_STR_OK = "Ok";
    public static final String BTN_STR_DISMISS = "Dismiss";
    public static final String BTN_STR_CONFIRM = "Confirm";
    /**
     * No-argument callback, so a handler must capture any state it needs. It is run by a button
     * click in addButtonWidget and by an Enter key press in addInputWidget.
     */
    public interface BtnHandler
    {
        void doWork();
    }

    /**
     * The button is built by createButton with a click listener that just forwards to
     * handler.doWork(). It is then padded 20 px on each side and appended as the last child of
     * layout.
     */
    public Button addButtonWidget(String btnLabel, LinearLayout layout, final BtnHandler handler)
    {
        Button btn = createButton(btnLabel, new OnClickListener()
        {
            public void onClick(View v)
            {
                handler.doWork();
            }
        });


        // Not focusable, so focus navigation skips the button.
        btn.setFocusable(false);
        btn.setPadding(20, 20, 20, 20);
        // This sets gravity on the caller's layout, which centres every child of it, not just this
        // button.
        layout.setGravity(Gravity.CENTER);
        layout.addView( btn );
        return btn;
    }

    ////////////////
    // Input text widgets
    ////////////////
    public static final String GET_USER_INIT_PIN = "Please create your initial passphrase:";
    public static final String GET_USER_CONFIRM_INIT_PIN = "Please confirm your initial passphrase:";
    public static final String MSG_LOGIN = "Processing New Recovery Passphrase.\n"
            + "This may take up to a minute.\n\n"
            + "Please wait...";
    public static final String MSG_RECOVERY = "Recovery in progress.\nThis may take several seconds.\n\nPlease wait...";
    public static final String MSG_ERR_PIN_MISMATCH = "Passphrases must match.";
    /**
     * Holds a %d placeholder, so it must go through String.format. For example,
     * String.format(MSG_ERR_PIN_TOO_SHORT, 8) gives "Passphrase must be at least 8 characters
     * long."
     */
    public static final String MSG_ERR_PIN_TOO_SHORT = "Passphrase must be at least %d characters long.";
    public static final String MSG_ERR_PASS_NO_NUM = "Passphrase requires at least 1 number.";
    public static final String MSG_ERR_PASS_NO_ALPHA = "Passphrase requires at least 1 alphabetic character.";
    public static final String MSG_ERR_PASS_NO_SPECIAL = "Passphrase requires at least 1 special character.";
    public static final String MSG_ERR_PIN_POLICY_FAIL = "Passphrase needs to be more complex.";
    public static final String MSG_ERR_UNKNOWN = "Unknown error occured.";

    // input_type
    public final static int INPUT_LOGIN = 0;
    public final static int INPUT_CHG_LOGIN_OLD = 1;
    public final static int INPUT_CHG_LOGIN_NEW = 2;
    public final static int INPUT_CHG_LOGIN_CONFIRM = 3;
    public final static int INPUT_CREATE_LOGIN = 4;
    public final static int INPUT_NEW_LOGIN = 5;
    public final static int INPUT_NEW_LOGIN_CONFIRM = 6;
    public final static int INPUT_TIMEOUT_LOGIN = 7;

    /**
     * Appends a single-line, masked, bold 20sp password field with 20 px side margins and 6 px
     * vertical margins. The key listener runs enterHandler on Enter and consumes that event. Every
     * other key returns false, so the field's default handling, such as typing, still applies.
     */
    public EditText addInputWidget( LinearLayout layout, final BtnHandler enterHandler )
    {
        EditText etv;
        etv = new EditText( mActivity );

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParam.setMargins(20, 6, 20, 6);

        // Set the basic settings for the edit field
        etv.setId(1);
        etv.setSingleLine();
        etv.setGravity( Gravity.CENTER );
        etv.setRawInputType(0x81);
        // Masks only what is drawn. getText still returns the typed characters, which is what
        // getEditTextContent reads.
        etv.setTransformationMethod(PasswordTransformationMethod.getInstance());
        etv.setCursorVisible( true );
        etv.setTextSize( TypedValue.COMPLEX_UNIT_SP, 20 );
        etv.setTypeface( Typeface.defaultFromStyle(Typeface.BOLD) );
        etv.setIncludeFontPadding(false); // This will remove all the extra padding.
        etv.setTextColor( COLOR_PIN_FOREGROUND);
        etv.setImeOptions( EditorInfo.IME_FLAG_NO_ENTER_ACTION );
        etv.setOnKeyListener(new OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)            {
                // Matching only ACTION_DOWN means one Enter press runs the handler once, not again
                // on key up. The key-up event is not consumed.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    enterHandler.doWork();
                    return true;
                }
                return false;
            }
        });

        layout.addView( etv, layoutParam );


        return etv;
    }

    /**
     * setupBody sets 28 px text with no padding. This overrides it with scale-aware 18sp text and
     * 10 px padding on every side.
     */
    public TextView addInstructionWidget( LinearLayout layout, String text )
    {
        TextView tv = setupBody( layout, text );
        tv.setTextSize( TypedValue.COMPLEX_UNIT_SP, 18 );
        tv.setPadding(10, 10, 10, 10);
        return tv;
    }

    /**
     * Starts with the placeholder text "Error Messages:" in maroon. It is replaced when
     * setErrorMessage is first called.
     */
    public  TextView addErrorMessageWidget( LinearLayout layout )
    {
        TextView tv;
        tv = setupBody( layout, "Error Messages:" );
        tv.setTextSize( TypedValue.COMPLEX_UNIT_SP, 18 );
        tv.setTextColor( COLOR_ERR_FOREGROUND );

        return tv;
    }

    /**
     * Clearing before requesting focus leaves the cursor in an empty field, ready for the
     * passphrase to be typed again.
     */
    public void clearInputTextRequestFocus( EditText etv )
    {
        etv.setText( "" );
        etv.requestFocus();
    }

    /**
     * Posts the update to tvMsg's message queue, so it can be called from a non-UI thread.
     * Non-empty text sets the message, shows a short Toast, gives a white background and sets the
     * error indicator. null or "" clears the text, makes the background transparent and removes
     * the error indicator.
     */
    public void setErrorMessage( final TextView tvMsg, final String text )
    {
        tvMsg.post( new Runnable()
        {
            public void run()
            {
                tvMsg.setText( text );

                if ((null != text) && (0 < text.length()))
                {
                    // Make a status/print message.
                    Toast.makeText(mActivity.getBaseContext(), text, Toast.LENGTH_SHORT).show();

                    tvMsg.setBackgroundColor( COLOR_ERR_BACKGROUND );
                    tvMsg.setError( text );
                }
                else
                {
                    tvMsg.setBackgroundColor( COLOR_TRANSPARENT );
                    tvMsg.setError( null );
                }
            }
        } );
    }

    /**
     * Posted like setErrorMessage, but only replaces the text, with no Toast, background or error
     * change.
     */
    public void setInstructionMessage( final TextView tvMsg, final String text )
    {
        tvMsg.post( new Runnable()
        {
            public void run()
            {
                tvMsg.setText( text );
            }
        } );
    }

    /**
     * Returns null only when the field itself is null. Otherwise it returns the unmasked current
     * text, which may be empty.
     */
    public static String getEditTextContent( EditText etv )
    {

        return ( null != etv ) ? etv.getText().toString() : null;
    }

    /**
     * Only creates the dialog, so the caller must call show(). okHandler must be non-null because
     * the "Ok" button runs it unconditionally.
     */
    public static AlertDialog buildInformationalDialog(final Context context, String title, String message, final Runnable okHandler) {
        return new AlertDialog.Builder( context )
                            .setTitle( title )
                            .setMessage( message )
                            .setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog, int which ) {
                                    okHandler.run();
                                }
                            } ).create();
    }
    // Private Methods //

    private FrameLayout.LayoutParams makeFrameLayout(int width, int height)
    {
        return new FrameLayout.LayoutParams(width, height);
    }


    private LinearLayout.LayoutParams makeLinearLayout(int width, int height)
    {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * setFillViewport(true) stretches the single child to the viewport height when its content is
     * shorter. This path leaves mRootll null.
     */
    private void makeScrollView() {
        mRoot = new ScrollView(mActivity);
        ((ScrollView)mRoot).setFillViewport( true );
        mRoot.setLayoutParams( makeFrameLayout( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
    }

    private void makeLinearLayoutView()
    {
        mRootll = new LinearLayout(mActivity);
        mRootll.setOrientation( LinearLayout.VERTICAL );
        mRootll.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT) );
        mRootll.setGravity( Gravity.TOP );
        COLOR_GRADIENT.setDither( true );
        // The whole screen gets a solid gray background here. addLinearLayout sets the same colour
        // again on mRoot.
        mRootll.setBackgroundColor(COLOR_SCR_BACKGROUND);
        mRoot = mRootll;
    }

    /**
     * Adds the application label text across the layout's width, with 20 px side and top margins
     * and a 6 px bottom margin.
     */
    public void addMelletraApplicationLabelText(LinearLayout layout){
        TextView applicationLabel = Util.createMelletraApplicationLabelText(mActivity);


        LinearLayout.LayoutParams appParm = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        appParm.setMargins(20, 20, 20, 6);
        layout.addView( applicationLabel, appParm);
    }

    // Helper function that adds the label tag to the layout.
    private TextView addInputLabel( LinearLayout layout, String text )
    {
        TextView labelText = new TextView( mActivity );
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParam.setMargins(20, 6, 20, 6);

        labelText.setText( text );
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        labelText.setTypeface(null, Typeface.BOLD);
        labelText.setTextColor(COLOR_BTN_BACKGROUND);
        labelText.setBackgroundColor(COLOR_TRANSPARENT);
        labelText.setGravity( Gravity.LEFT );
        labelText.setClickable(false);
        labelText.setFocusable(false);
        layout.addView( labelText, layoutParam );
        return labelText;
    }

    // Helper function that adds the EditText to the layout.
    private EditText addInputEditText( LinearLayout layout )
    {
        EditText etv;

        etv = new EditText( mActivity );


        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParam.setMargins(20, 6, 20, 6);




        // Set the basic settings for the edit field
        etv.setSingleLine();
        etv.setRawInputType(0x00000081);
        etv.setTransformationMethod(PasswordTransformationMethod.getInstance());
        etv.setCursorVisible( true );
        etv.setTextSize( TypedValue.COMPLEX_UNIT_SP, 20 );
        etv.setTypeface( Typeface.defaultFromStyle(Typeface.BOLD) );
        etv.setIncludeFontPadding(false); // This will remove all the extra padding.
        etv.setTextColor( COLOR_PIN_FOREGROUND );
        etv.setImeOptions( EditorInfo.IME_FLAG_NO_ENTER_ACTION );

        layout.addView( etv, layoutParam );

        return etv;
    }

    // Helper function that returns a button set to the defined label.
    private Button createButton( String lbl, OnClickListener handler )
    {
        Button btn = new Button( mActivity );
        btn.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
        btn.setText( lbl );
        btn.setTextSize( TypedValue.COMPLEX_UNIT_SP, 18 );
        btn.setTypeface( null, Typeface.BOLD );
        btn.setOnClickListener( handler );


        return btn;
    }

    /**
     * Shared base for instruction and error text. The 28 size is in raw pixels, so it does not
     * follow the user's font scale; both public callers replace it with 18sp.
     */
    private TextView setupBody( LinearLayout layout, String text )
    {
        TextView tv = new TextView( mActivity );
        tv.setText( text );
        tv.setTextSize( TypedValue.COMPLEX_UNIT_PX, 28 );
        tv.setTypeface( null, Typeface.BOLD );
        tv.setTextColor( COLOR_BTN_BACKGROUND );
        tv.setBackgroundColor(COLOR_TRANSPARENT);
        tv.setGravity( Gravity.CENTER );
        tv.setClickable(false);
        tv.setFocusable(false);
        layout.addView( tv, makeLinearLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
        return tv;
    }

    /**
     * Full-width caption with 20sp bold text in the PIN colour on a black background resource.
     */
    private TextView setupCaption( LinearLayout layout, String text )
    {
        TextView tv;


        tv = new TextView( mActivity );
        tv.setText( text );
        tv.setTextSize( TypedValue.COMPLEX_UNIT_SP, 20 );
        tv.setTextColor(COLOR_PIN_FOREGROUND);
        tv.setTypeface( null, Typeface.BOLD );
        tv.setBackgroundResource( android.R.color.black );



        layout.addView( tv, makeLinearLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );


        return tv;
    }


    /**
     * The label is added before the field, so in a vertical layout it sits directly above it. Only
     * the field is returned.
     */
    public EditText setupInputField( LinearLayout layout, String text )
    {
        EditText etv;

        addInputLabel(layout, text);
        etv = addInputEditText( layout );

        return etv;
    }


    /**
     * Adds a full-width vertical layout as a direct child of mRoot. A ScrollView accepts only one
     * direct child, so in SCROLL_VIEW mode this can be called once. In LINEAR_LAYOUT_VIEW mode
     * each call stacks another section below the previous ones.
     */
    public LinearLayout addLinearLayout()
    {
        LinearLayout layout;

        layout = new LinearLayout(mActivity);
        layout.setOrientation( LinearLayout.VERTICAL );
        mRoot.addView( layout, makeFrameLayout( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );

        COLOR_GRADIENT.setDither(true);
        mRoot.setBackgroundColor(COLOR_SCR_BACKGROUND);

        return layout;
    }

    /**
     * The nested layout's orientation is not set, so it keeps LinearLayout's default horizontal
     * orientation. Its children, such as several buttons, are placed side by side.
     */
    public LinearLayout addLinearLayout( LinearLayout layout )
    {
        LinearLayout childLayout = new LinearLayout( mActivity );

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        lp.setMargins( 20, 3, 20, 3 );

        childLayout.setLayoutParams( lp );

        layout.addView( childLayout );

        return childLayout;
    }


    /**
     * Returns null in SCROLL_VIEW mode. In LINEAR_LAYOUT_VIEW mode it returns the root itself.
     */
    public LinearLayout getLinearLayoutRoot()
    {
        return mRootll;
    }

    /**
     * Call after all widgets are added. When SecureActivityManager recognises the activity, the
     * root goes through that secure activity's own content-view setter instead of
     * Activity.setContentView.
     */
    public void setView()
    {
        if( SecureActivityManager.isSecureActivity( mActivity ) )
        {
            SecureActivityManager.getSecureActivity( mActivity ).setContentViewDirectMelletra( mRoot );
        }
        else
        {
            mActivity.setContentView( mRoot );
        }
    }
}
