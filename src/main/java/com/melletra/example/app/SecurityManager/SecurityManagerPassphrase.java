/*
 * Builds a passphrase-entry screen entirely in code and gives subclass activities, such as
 * SecurityManagerTimeout, shared helpers for driving it. Subclasses call initInitialView first,
 * because almost every other UI helper dereferences the views it creates, and then pick a prompt
 * with setUserPrompts. Pressing Enter on the keyboard or tapping the Enter button both end in the
 * abstract onPinEntered, while setErrorMessage shows results and getCurrentPinCopy reads the typed
 * passphrase. Two flags decide which items the options menu offers, and those items route to the
 * abstract change and reset handlers.
 */
package com.melletra.example.app.SecurityManager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melletra.commons.lang.SecureString;

/**
 * This class provides the common code shared between the login, setup and timeout activities
 * of the Melletra Passphrase Activity.
 * <p>
 */
public abstract class SecurityManagerPassphrase extends SecurityManagerCommon
{
	// User input prompts
	public static final String GET_USER_INIT_PIN			= "Please create your initial passphrase:";
    public static final String GET_USER_CONFIRM_INIT_PIN	= "Please confirm your initial passphrase:";
    public static final String GET_USER_OLD_PIN				= "Please enter your old passphrase:";
    public static final String GET_USER_NEW_PIN				= "Please create your new passphrase:";
    public static final String GET_USER_CONFIRM_NEW_PIN		= "Please confirm your new passphrase:";
    public static final String GET_USER_PIN					= "Please enter your passphrase:";
    
    // State machine input types
    protected static final int INPUT_LOGIN                   = 0;
    /**
     * Together with INPUT_LOGIN these are the state codes passed to setUserPrompts;
     * INPUT_CREATE_LOGIN, both recovery states and INPUT_LOCKOUT_COMPLETE have no prompt there and
     * make it throw.
     */
    protected static final int INPUT_CHG_LOGIN_OLD           = 1;
    protected static final int INPUT_CHG_LOGIN_NEW           = 2;
    protected static final int INPUT_CHG_LOGIN_CONFIRM       = 3;
    protected static final int INPUT_CREATE_LOGIN            = 4;
    protected static final int INPUT_NEW_LOGIN               = 5;
    protected static final int INPUT_NEW_LOGIN_CONFIRM       = 6;
    protected static final int INPUT_TIMEOUT_LOGIN           = 7;
    protected static final int INPUT_NEW_PIN_FOR_RECOVERY    = 8;
    protected static final int INPUT_CONFIRM_PIN_FOR_RECOVERY= 9;
    protected static final int INPUT_LOCKOUT_COMPLETE        = 10;
    protected static final int INPUT_UPGRADE_LOGIN_NEW       = 11;
    protected static final int INPUT_UPGRADE_LOGIN_CONFIRM   = 12;
    
    // Colors
    private static final int COLOR_SCR_BACKGROUND = Color.rgb(128, 128, 128);
    
    /**
     * Also used as the instruction text colour in initInitialView, not only for buttons.
     */
    private static final int COLOR_BTN_BACKGROUND = Color.rgb(0, 1, 49);
    private static final int COLOR_BTN_FOREGROUND = Color.rgb(255, 255, 255);
    
    /**
     * The white error background is applied only while a non-empty message is shown;
     * setErrorMessage switches back to COLOR_TRANSPARENT when the message is cleared.
     */
    private static final int COLOR_ERR_FOREGROUND = Color.rgb(128, 0, 0);
    private static final int COLOR_ERR_BACKGROUND = Color.rgb(255, 255, 255);
    
    private static final int COLOR_PIN_FOREGROUND = Color.rgb(66, 157, 192);
    private static final int COLOR_TRANSPARENT = 0x00000000;
    
    private static final int COLOR_OPTION_BAR_BACK = Color.argb(255, 24, 125, 128);
    private static final int COLOR_OPTION_BAR_FORE = Color.rgb(255, 255, 255);
    private static final int COLOR_OPTION_BAR_DIV  = Color.argb(255, 40, 141, 144);
    
    private static final int [] GRAD_COLORS = { 0xFF187D80, 0xFFFFFFFF, 0xFF187D80 };
    private static final GradientDrawable COLOR_GRADIENT = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, GRAD_COLORS);
    
    /**
     * Item ids added in onCreateOptionsMenu and matched again in onOptionsItemSelected, so the two
     * values must stay distinct.
     */
    private static final int OPT_CHANGE_PASSPHRASE  = 1;
    private static final int OPT_RESET_PASSPHRASE   = 2;
    
    // Messages    
	// Login State Messages
    public static final String MSG_LOGIN = "Verifying passphrase.\n\nPlease wait...";

    // Additional informational messages
    public static final String MSG_INFO_POLICY_UPGRADE		= "The security policy has been updated.";

    public static final String MSG_ERR_OLD_PIN_INVALID		= "Invalid passphrase. Please try again.";
    public static final String MSG_ERR_PASS_IS_NOT_NEW		= "Passphrase has already been used. Please choose another.";
    public static final String MSG_ERR_REQUIRE_PASS_UPDATE	= "Passphrase has expired. You must choose a new passphrase.";
    /**
     * Ends with a trailing space and is returned unchanged by getErrMessage(13).
     */
    public static final String MSG_ERR_WARN_PASS_EXPIRY		= "Warning: Your passphrase will expire in ";
	public static final String MSG_ERR_PIN_MISMATCH			= "Passphrases must match.";
	public static final String MSG_ERR_PIN_INVALID			= "Invalid passphrase. Please try again.";
	public static final String MSG_ERR_UNKNOWN				= "Unknown error occured.";
    
    /**
     * Labels swapped onto the single Enter button by setUserPrompts and by the two Enter-handler
     * methods.
     */
    protected static final String BTN_STR_LOGIN     = "Login";
    protected static final String BTN_STR_CONFIRM   = "Confirm";
    protected static final String BTN_STR_ENTER     = "Enter";
    protected static final String BTN_STR_CREATE    = "Create";
    protected static final String BTN_STR_SUBMIT    = "Submit";
    protected static final String BTN_STR_DISMISS   = "Dismiss";
    protected static final String BTN_STR_UPDATE_LATER = "Update Later";
	
	// Member variables
	private EditText mPinPadTxt;
	private TextView mErrTxt;
	private TextView mInstructionTxt;
	private Button mBtnEnter;
	/**
	 * Horizontal bar that centres the Enter button below the passphrase field.
	 */
	private LinearLayout ebl;
	private LinearLayout lltopLevel = null;
	private LinearLayout lltopLevelLockoutView = null;
	
	private Button mBtnChgPin;		
	private Button mBtnResetPin;
	
	/**
	 * Read only when onCreateOptionsMenu builds the menu, so they must be set before that point
	 * for the items to appear.
	 */
	private boolean mIsChangePinButtonEnabled = false;
	private boolean mIsResetPinButtonEnabled = false;
	
    /**
     * Wipes the passphrase contents and returns null, so a caller can write pin =
     * clearPinReturnNull(pin) and drop its reference in the same statement; a null argument is
     * accepted and simply returns null.
     */
    protected static SecureString clearPinReturnNull(SecureString pin)
    {
    	if (pin != null)
    	{
	    	pin.clear();
    	}
    	return null;
    }
    
    protected static String getMsgUserInitPin()
    {
    	return GET_USER_INIT_PIN;
    }
    
    protected static String getMsgUserNewPin()
    {
    	return GET_USER_NEW_PIN;
    }
    
    /////////// Overridable functions that we can use to re-use our code.
    
    /* Override this to give an option to change the pin */
    protected abstract void onChangePinRequest();
    
    /**
     * Hides the instruction and input field (INVISIBLE keeps their layout space), relabels the
     * button "Update Later" and sends its clicks to onSkipUpdate instead of onPinEntered;
     * resetEnterBtnHandler undoes every one of these changes.
     */
    protected void changeEnterBtnHandler()
    {
    	// Change the Enter Button action.
    	mInstructionTxt.setVisibility(View.INVISIBLE);
    	mPinPadTxt.setVisibility(View.INVISIBLE);
    	mBtnEnter.setText(BTN_STR_UPDATE_LATER);
    	mBtnEnter.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	onSkipUpdate();
    	    }
    	});  
    }
    
    /**
     * Empties the field's Editable in place and refocuses it so the user can type again straight
     * after a failed attempt.
     */
    protected void clearPinPadText()
    {
    	mPinPadTxt.getText().clear();
    	mPinPadTxt.requestFocus();
    }
    
    /**
     * Gives every button created here the same look: wrap-content size, 18sp bold text and the
     * supplied click listener.
     */
    protected Button createButton(String text, View.OnClickListener listener)
    {
    	Button bt = new Button( this);
    	bt.setLayoutParams( new LinearLayout.LayoutParams(   
				    	   		LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT));
		bt.setText( text);
		bt.setTextSize( TypedValue.COMPLEX_UNIT_SP, 18	);	
		bt.setTypeface( null, Typeface.BOLD);			
		bt.setOnClickListener( listener );
		return bt;
    }
    
    /**
     * Uses INVISIBLE rather than GONE, so the rows below keep their positions; enablePinPad
     * restores both views.
     */
    protected void disablePinPad()
    {
    	mPinPadTxt.setVisibility( View.INVISIBLE);
    	mBtnEnter.setVisibility( View.INVISIBLE);
    }
    
    /**
     * Only records the flag; the menu item is added when onCreateOptionsMenu next runs.
     */
    protected void enableChangePinButton( boolean enable )
    {
    	mIsChangePinButtonEnabled = enable;
    }
    
    protected void enablePinPad()
    {
		mPinPadTxt.setVisibility( View.VISIBLE);
		mBtnEnter.setVisibility( View.VISIBLE);
    }
    
    protected void enableResetPinButton( boolean enable )
    {
    	mIsResetPinButtonEnabled = enable;
    }
    
    /**
     * The caller owns the returned SecureString and must clear it, as onPinEntered in
     * SecurityManagerTimeout does in its finally block.
     */
    protected SecureString getCurrentPinCopy()
    {
    	return new SecureString(Util.getCharsFromEditTextCopy(mPinPadTxt));
    }
    
    /**
     * Maps error codes 2, 4, 11, 12 and 13 to user messages, with 2 and 4 giving identical text;
     * any other code, for example 14, throws a RuntimeException, so callers must filter codes
     * first.
     */
    protected String getErrMessage(int errCode)
    {
    	switch(errCode)
		{
			case 4:
				return MSG_ERR_OLD_PIN_INVALID;
				
			case 11:
				return MSG_ERR_PASS_IS_NOT_NEW;
				
			case 12:
				return MSG_ERR_REQUIRE_PASS_UPDATE;
				
			case 13:
				return MSG_ERR_WARN_PASS_EXPIRY;

			// Standard error messages.
			case 2:
				return MSG_ERR_PIN_INVALID;
			
			default:
				throw new RuntimeException( "Unknown Keystore Pin error");
		}
    }
    
    /**
     * Hides the soft keyboard using the window token of whichever view has focus and does nothing
     * when no view is focused; HIDE_NOT_ALWAYS leaves a keyboard that was explicitly forced open.
     */
    protected void hideKeyboard()
    {
    	InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	View v = this.getCurrentFocus();
    	
    	if( v != null)
    	{
    		im.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    }
    
    /**
     * The order of the addView calls fixes the vertical order: label, error line, instructions,
     * passphrase field and button bar; the finished tree becomes the content view at the end.
     */
    protected void initInitialView()
    {
    	////////////// Keyboard page
        lltopLevel = new LinearLayout(this);
        lltopLevel.setOrientation(LinearLayout.VERTICAL);
        lltopLevel.setLayoutParams(new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT, 
        		LinearLayout.LayoutParams.FILL_PARENT));
        lltopLevel.setGravity(Gravity.TOP);
        lltopLevel.setBackgroundColor( COLOR_SCR_BACKGROUND);
        
         // Add the Melletra Label
        TextView tv = Util.createMelletraApplicationLabelText(this);
        
		LinearLayout.LayoutParams lp;	        
	    lp = new LinearLayout.LayoutParams(   
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
	    // setMargins takes raw pixels, so these spacings do not scale with screen density.
	    lp.setMargins( 20, 20, 20, 6);
	    lltopLevel.addView( tv, lp );
        
	    // Add error text
	    mErrTxt = new EditText(this);
        lp = new LinearLayout.LayoutParams(   
			LinearLayout.LayoutParams.FILL_PARENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins( 3, 3, 3, 3);
        // Fixed ids 3, 2 and 1 tell apart the error, instruction and passphrase views.
        mErrTxt.setId( 3);
        // Not clickable or focusable, so this view is display-only and focus stays on the
        // passphrase field.
        mErrTxt.setClickable( false );
        mErrTxt.setFocusable( false );
        mErrTxt.setGravity( Gravity.CENTER );
        mErrTxt.setTextColor( COLOR_ERR_FOREGROUND);
        mErrTxt.setBackgroundColor( COLOR_TRANSPARENT);

        lltopLevel.addView( mErrTxt, lp );
        
	    // Add the instructions
        mInstructionTxt = new EditText(this);
        lp = new LinearLayout.LayoutParams(   
			LinearLayout.LayoutParams.FILL_PARENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins( 20, 3, 20, 3);
        mInstructionTxt.setLayoutParams(lp);
        mInstructionTxt.setId( 2);
        mInstructionTxt.setClickable( false );
        mInstructionTxt.setFocusable( false );
        mInstructionTxt.setTextColor( COLOR_BTN_BACKGROUND);
        mInstructionTxt.setBackgroundColor( COLOR_TRANSPARENT);
        mInstructionTxt.setGravity( Gravity.CENTER );
        mInstructionTxt.setTypeface( Typeface.defaultFromStyle(Typeface.BOLD));
        
        // Disable suggestions and sentence capitalization
        int inputType = mInstructionTxt.getInputType();
        // Example: ORs in TYPE_TEXT_FLAG_NO_SUGGESTIONS and masks out
        // TYPE_TEXT_FLAG_CAP_SENTENCES, leaving the other input-type bits as they were.
        mInstructionTxt.setInputType( ( inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) & ~InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // Added without a params argument; it uses the layout params assigned to it earlier.
        lltopLevel.addView( mInstructionTxt);

	    // Add the pin pad
        mPinPadTxt = new EditText(this);
        lp = new LinearLayout.LayoutParams(   
			LinearLayout.LayoutParams.FILL_PARENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins( 20, 6, 20, 6);
        mPinPadTxt.setId( 1);
        mPinPadTxt.setSingleLine();
        mPinPadTxt.setGravity( Gravity.CENTER);
        // setRawInputType picks the keyboard type without installing a transformation, which is
        // why masking is set explicitly on the next line.
        mPinPadTxt.setRawInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPinPadTxt.setTransformationMethod( PasswordTransformationMethod.getInstance());
        mPinPadTxt.setCursorVisible(true);
        mPinPadTxt.setTextSize( TypedValue.COMPLEX_UNIT_SP, 20);
        mPinPadTxt.setTypeface( Typeface.defaultFromStyle(Typeface.BOLD));
        mPinPadTxt.setIncludeFontPadding(false);
        mPinPadTxt.setTextColor( COLOR_PIN_FOREGROUND);
		// Asks the soft keyboard not to show its own action for Enter; Enter reaches the key
		// listener below as a plain key event.
		mPinPadTxt.setImeOptions( EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        
        mPinPadTxt.setOnKeyListener( new View.OnKeyListener()
		{
			public boolean onKey( View v, int keyCode, KeyEvent event)
			{
				boolean retval = false;
				
				// Acting only on ACTION_DOWN runs onPinEntered once per press instead of twice
				// (down and up). Returning true consumes Enter so no newline is inserted, while
				// every other key returns false and edits text normally.
				if ( event.getAction() == KeyEvent.ACTION_DOWN)
				{
					switch( keyCode)
					{
						case KeyEvent.KEYCODE_ENTER:
							onPinEntered();
							retval = true;
							break;
							
						default:
							break;
					}
				}
				return retval;
			}
		
        });
        mPinPadTxt.requestFocus();
        
        lltopLevel.addView( mPinPadTxt, lp );

	    // Add the button bar
        ebl = new LinearLayout(this);
        lp = new LinearLayout.LayoutParams(   
			LinearLayout.LayoutParams.FILL_PARENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins( 20, 3, 20, 3);
        ebl.setLayoutParams(lp);

        // Add the Enter button
        mBtnEnter = createButton( BTN_STR_ENTER, new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
            	onPinEntered();
            }	
        });
        
        // Keeps the button out of the focus order so focus and the keyboard stay on the passphrase
        // field.
        mBtnEnter.setFocusable( false );
       
        ebl.setGravity(Gravity.CENTER);
        ebl.addView(mBtnEnter);
        lltopLevel.addView(ebl);
	      
        setContentView(lltopLevel);
    }
    

    /**
     * True once initInitialView has run; resetWidgetContent in SecurityManagerTimeout checks it
     * before clearing widgets.
     */
    protected boolean isUiCreated()
    {
    	return mPinPadTxt != null;
    }    
    
    protected abstract void onPinEntered();
    
    /* Override this to handle a reset passphrase request */
    protected abstract void onResetPinRequest();
    
    protected abstract void onSkipUpdate();

    /**
     * Restores the state changed by changeEnterBtnHandler: both views visible, label "Enter" and
     * clicks routed back to onPinEntered.
     */
    protected void resetEnterBtnHandler()
    {
    	// Restore the Enter Button action.
    	mInstructionTxt.setVisibility(View.VISIBLE);
    	mPinPadTxt.setVisibility(View.VISIBLE);
    	mBtnEnter.setText( BTN_STR_ENTER);
    	mBtnEnter.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	onPinEntered();
    	    }
    	});  
    }
    
    protected void setEnterButtonLabel(String label)
    {
    	mBtnEnter.setText( label);
    }
    
    /**
     * Passes through getErrMessage, so an unmapped code throws before any text changes.
     */
    protected void setErrorMessage(int errCode)
    {
    	setErrorMessage( getErrMessage( errCode ));
    }
    protected void setErrorMessage(String msg)
    {
    	setErrorMessage( msg, /* show a toast*/ true);
    }
    /**
     * The text is always set first, even to null. A non-empty message turns the background white,
     * sets the error indicator and optionally shows a short toast; null or "" (as
     * resetWidgetContent passes) resets the background to transparent and removes the error
     * indicator.
     */
    protected void setErrorMessage(String msg, boolean fShowToast)
    {
    	mErrTxt.setText( msg);
    	if ( msg != null && msg.length() > 0)
    	{
    		if (fShowToast)
    		{
    			Toast.makeText( getBaseContext(), msg, Toast.LENGTH_SHORT).show();
    		}
    		mErrTxt.setBackgroundColor( COLOR_ERR_BACKGROUND);
    		mErrTxt.setError( msg);
    	}
    	else
    	{
    		mErrTxt.setBackgroundColor( COLOR_TRANSPARENT);
    		mErrTxt.setError( null);
    	}
    }
    
    protected void setInstructionMessage(String msg)
    {
    	mInstructionTxt.setText( msg );
    }
    
    /**
     * Sets the button label and instruction for a state; for example, INPUT_TIMEOUT_LOGIN, as used
     * by SecurityManagerTimeout, shows "Login" above the session-expired prompt. The new-login and
     * upgrade states share the same prompts.
     */
    protected void setUserPrompts(int state)
    {
        switch (state)
        {
           case INPUT_LOGIN:
               setEnterButtonLabel( BTN_STR_LOGIN);
               setInstructionMessage(GET_USER_PIN);
               break;
               
           case INPUT_TIMEOUT_LOGIN:
               setEnterButtonLabel(BTN_STR_LOGIN);
               setInstructionMessage("Your session has expired.\nPlease enter your passphrase:");
               break;
               
           case INPUT_CHG_LOGIN_OLD:
               setEnterButtonLabel(BTN_STR_LOGIN);
               setInstructionMessage(GET_USER_OLD_PIN);
               break;
               
           case INPUT_CHG_LOGIN_NEW:
               setEnterButtonLabel(BTN_STR_CREATE);
               setInstructionMessage(getMsgUserNewPin());
               break;
               
           case INPUT_CHG_LOGIN_CONFIRM:
               setEnterButtonLabel(BTN_STR_CONFIRM);
               setInstructionMessage(GET_USER_CONFIRM_NEW_PIN);
               break;
               
           case INPUT_NEW_LOGIN:
           case INPUT_UPGRADE_LOGIN_NEW:
               setEnterButtonLabel(BTN_STR_CREATE);
               setInstructionMessage(getMsgUserInitPin());
               break;
               
           case INPUT_NEW_LOGIN_CONFIRM:
           case INPUT_UPGRADE_LOGIN_CONFIRM:
               setEnterButtonLabel(BTN_STR_CONFIRM);
               setInstructionMessage(GET_USER_CONFIRM_INIT_PIN);
               break;
               
            // States that have no prompt fall through to default and throw with the state number
            // in the message.
            case INPUT_CREATE_LOGIN:           /* Bad Key Sequences */
            case INPUT_NEW_PIN_FOR_RECOVERY:
            case INPUT_LOCKOUT_COMPLETE:
            case INPUT_CONFIRM_PIN_FOR_RECOVERY:
            default:
                throw new RuntimeException("Bad Keystore state: "+state);
        }
    }

	/* Menu handling */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Items are added only for enabled flags; returning true lets the menu be built even when
    	// it ends up empty.
    	if ( mIsChangePinButtonEnabled)
    	{
	        menu.add(Menu.NONE, OPT_CHANGE_PASSPHRASE  , Menu.NONE, "Change Passphrase");
    	}
    	if ( mIsResetPinButtonEnabled)
    	{
	        menu.add(Menu.NONE, OPT_RESET_PASSPHRASE  , Menu.NONE, "Reset Passphrase");
    	}
        return true;
    }

    @Override
    protected void onDelayedCreate(Bundle savedState) 
    {
        super.onDelayedCreate(savedState);
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	// Runs after super.onPause so the keyboard does not stay up over whatever screen comes
    	// next.
    	hideKeyboard();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean retval = true;

        switch (item.getItemId())
        {
        	
	        case OPT_CHANGE_PASSPHRASE:
	        	onChangePinRequest();
	        	break;
	        	
	        case OPT_RESET_PASSPHRASE:
	        	onResetPinRequest();
	        	break;
	  
	        default:
	        	// Ids this class did not add go to the superclass, and its result is returned.
	        	retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }
    
    /**
     * Returning false when neither flag is set stops the menu from being shown at all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Only pre-pare the menu if the change or reset pin button is enabled.
    	return mIsChangePinButtonEnabled || mIsResetPinButtonEnabled;
    }
}
