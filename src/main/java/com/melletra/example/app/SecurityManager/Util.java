/*
 * Collects fixed colours, text sizes, margins and status codes, plus static factories that build
 * the app's Android views in code, and small helpers for reading attachment URIs, building file
 * URIs, reading an activity's task affinity and packing error intents. The scroll helpers work as
 * a pair: createScrollView makes the ScrollView, and addLinearLayoutToScrollView gives it its
 * single vertical LinearLayout and gradient background, into which the labels, text views and
 * buttons built here can be added. As an Activity subclass it also caches the application label in
 * onCreate for subclasses to read. None of the static helpers keep state between calls.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melletra.commons.io.UtilStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Containing generic utility methods and constants
 * 
 */
public class Util extends Activity {

	/**
	 * Log tag used only by getActivityAffinity when the package lookup fails.
	 */
	private final static String TAG = "EXAMPLESOFT_UTIL";
	private static final boolean ENABLE_DEBUG = false;
	
	/**
	 * Intent extra key under which createErrorIntent stores one of the RESULT_ codes as an int.
	 */
	public static final String EXTRA_SFT_STATUS = "moc_sft_status";
	
	public static final String TITLE_SECURE_FILE_TRANSFER = "Examplesoft MAP Secure File Transfer";
	public static final String MELLETRA_APP_TITLE = "Examplesoft MAP Authentication";
	
	public static final int RESULT_OK = Activity.RESULT_OK;
	/**
	 * Status codes 0x1001 to 0x1003 are 4097 to 4099, so they cannot clash with RESULT_OK, which
	 * Android defines as -1.
	 */
	public static final int RESULT_DST_NOT_FOUND = 0x1001;
	public static final int RESULT_FILE_IO_ERROR = 0x1002;
	public static final int RESULT_INVALID_KEY = 0x1003;
	
	/* 
	 * GUI constants 
	 */
	public static final int COLOR_TRANSPARENT = Color.TRANSPARENT;
	
	public static final int COLOR_SCR_BACKGROUND 	= Color.rgb(0x80, 0x80, 0x80);
	/**
	 * Despite its name, this colour is also the text colour of the application label and of every
	 * view from createMelletraTextView.
	 */
	public static final int COLOR_BTN_BACKGROUND 	= Color.rgb(0, 1, 49);
	public static final int COLOR_BTN_FOREGROUND 	= Color.rgb(0xFF, 0xFF, 0xFF);
	public static final int COLOR_ERR_FOREGROUND 	= Color.rgb(0x80, 0x00, 0x00);	
	public static final int COLOR_ERR_BACKGROUND = Color.rgb(0xFF, 0xFF, 0xFF);
	public static final int COLOR_PIN_FOREGROUND = Color.rgb(0x42, 0x9D, 0xC0);
	
	// these are for the top task bar
	public static final int COLOR_OPTION_BAR_BACK 	= Color.argb(255, 24, 125, 128);
	public static final int COLOR_OPTION_BAR_FORE 	= Color.rgb(0xFF, 0xFF, 0xFF);
	public static final int COLOR_OPTION_BAR_DIV	= Color.argb(255, 40, 141, 144);
	
	// this is the outside app background color
	/**
	 * Each end of GRAD_COLORS is 0xFF000000 | 0x00187D80 = 0xFF187D80, which is argb(255, 24, 125,
	 * 128), the same colour as COLOR_OPTION_BAR_BACK, with white in the middle. Each scroll view
	 * that addLinearLayoutToScrollView styles gets its own drawable built from GRAD_COLORS.
	 */
	public static final int[] 		GRAD_COLORS		 	= {0xFF000000 | 0x00187D80, 0xFFFFFFFF, 0xFF000000 | 0x00187D80};
	
	// standard label text size
	public static final int STANDARD_TEXT_SIZE		 = 18;
	/**
	 * Sizes are applied in sp units, so they scale with the user's font-size setting; this one is
	 * for the application label, while STANDARD_TEXT_SIZE is for text views and action buttons.
	 */
	public static final int APP_LABEL_TEXT_SIZE		 = 25;
	
	/* 
	 * debugging helper functions 
	 */
	public static void debugLogIntentData(String className, Intent intent) {
		// Hands only the intent to SecureActivityManager.debugLogIntentData, which receives no
		// class name.
		SecureActivityManager.debugLogIntentData(intent);
	}
	public static void debugLog(String className, String msg) {
	}
	
	/**
	 * Stays null until onCreate has run, so a subclass calling getApplicationLabel before
	 * super.onCreate gets null.
	 */
	private String mApplicationLabel = null;
	protected String getApplicationLabel() { return mApplicationLabel; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Activity requires the super call; the label lookup after it uses this activity as the
		// Context, so it names this app's own package.
		super.onCreate(savedInstanceState);
		mApplicationLabel = getApplicationLabelForContext(this);
	}
	
	/* ------------------------------------------------------------------------------------ */
	public static LayoutParams getMelletraTextViewLayoutParams() {
		// Margins are raw pixels, not dp: 20 on the left, top and right and 6 below, with full
		// parent width and a height sized to the text.
		LayoutParams lParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	lParams.setMargins(20, 20, 20, 6);	    	
    	return lParams;
	}
	public static LayoutParams getMelletraButtonLayoutParams() {
		LayoutParams lParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	// Top and bottom margins of 3 pixels add up in a vertical LinearLayout, leaving 6 pixels
    	// between two stacked buttons that use these parameters.
    	lParams.setMargins(20, 3, 20, 3);	    	
    	return lParams;
	}
	public static LinearLayout createMelletraTopLevelLinearLayout(Context c) {
		LinearLayout linearLayout = new LinearLayout(c);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// Fills the parent both ways and stacks children from the top over COLOR_SCR_BACKGROUND.
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		linearLayout.setGravity(Gravity.TOP);
		linearLayout.setBackgroundColor(COLOR_SCR_BACKGROUND);
		return linearLayout;
	}
	public static TextView createMelletraApplicationLabelText(Context c) {
		TextView tv = new TextView(c);
		// -1 equals View.NO_ID, so the view is created without an id and findViewById cannot
		// locate it.
		tv.setId(-1);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, APP_LABEL_TEXT_SIZE); 
		tv.setTypeface(null, Typeface.BOLD);
		tv.setClickable(false);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Util.COLOR_BTN_BACKGROUND);
		tv.setBackgroundColor(Util.COLOR_TRANSPARENT);
		// Shows the label from getApplicationLabelForContext, which is "(unknown)" when the
		// package lookup fails.
		tv.setText(getApplicationLabelForContext(c));
		return tv;
	}
	/**
	 * Same margins as getMelletraTextViewLayoutParams: 20 pixels on the left, top and right and 6
	 * below.
	 */
	public static LayoutParams getMelletraAppLabelLayoutParams() {
		LayoutParams lParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	lParams.setMargins(20, 20, 20, 6);
    	return lParams;
	}
	/**
	 * Looks up ApplicationInfo for the context's own package; on NameNotFoundException ai stays
	 * null and the placeholder "(unknown)" is returned instead of an exception.
	 */
	public static String getApplicationLabelForContext(Context c) {
		String label = "(unknown)";
		PackageManager pm = c.getPackageManager();
		String packageName = c.getPackageName();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			// silently ignore
		}
		if (ai != null) {
			label = (String)pm.getApplicationLabel(ai);
		}
		return label;
	}
	
	public static TextView createMelletraTextView(Context c, CharSequence text) {
		TextView tv = new TextView(c);
		tv.setClickable(false);
		tv.setFocusable(false);
		tv.setTextColor(Util.COLOR_BTN_BACKGROUND);
		tv.setBackgroundColor(Util.COLOR_TRANSPARENT);
		tv.setGravity(Gravity.CENTER);
		tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));			
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, STANDARD_TEXT_SIZE);	
		tv.setText((CharSequence)text);
		
		return tv;
	}
	
	/**
	 * Returns FrameLayout parameters, not a layout; ScrollView extends FrameLayout, so the scroll
	 * helpers use these for the scroll view and for its child.
	 */
	public static FrameLayout.LayoutParams makeFrameLayout(int w, int h) {
		return new FrameLayout.LayoutParams(w, h);
	}
	
	/**
	 * Reads the whole attachment into memory; failures from openInputStream or the copy propagate
	 * as IOException, and closing a ByteArrayOutputStream has no effect, so toByteArray still
	 * returns the data.
	 */
	public static byte[] readBytesFromAttachment(Context c, Uri attachmentUri) throws IOException
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();	
	    InputStream is = c.getContentResolver().openInputStream(attachmentUri);
		UtilStream.copy(is, baos);
		baos.close();
		return baos.toByteArray();
	}
	
	/**
	 * Unlike readBytesFromAttachment, an IOException here is caught and printed and the method
	 * returns null, so callers must check for null.
	 */
	public static char[] readCharsFromAttachment(Context c, Uri attachmentUri)
	{
		char chars[] = null;
		try {
		    InputStream is = c.getContentResolver().openInputStream(attachmentUri);
		    String text = UtilStream.getText(is);
		    chars = text.toCharArray();
		}
        catch (IOException e) {
        	e.printStackTrace();
        }
		return chars;
	}
	
	/**
	 * Splits the path on "/" and appends each piece as a path segment under the file scheme;
	 * appendPath percent-encodes each segment, so a space in a name becomes %20.
	 */
	public static Uri buildFileUriFromPath(String path)
	{
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("file");
        String segments[] = path.split("/");
        for (String segment : segments) {
        	if (segment != null) {
        		uriBuilder.appendPath(segment);
        	}
        }
        Uri uri = uriBuilder.build();      
        return uri;
	}
	
	public static ScrollView createScrollView(Context c) {
		ScrollView scrollView = new ScrollView(c);
		// Fill-viewport stretches the single child to at least the visible height, so short
		// content still spans the screen.
		scrollView.setFillViewport(true);
		scrollView.setLayoutParams(makeFrameLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		return scrollView;
	}
	
	/**
	 * A ScrollView accepts only one direct child, so call this once per scroll view; a second call
	 * makes addView throw IllegalStateException.
	 */
	public static LinearLayout addLinearLayoutToScrollView(Context c, ScrollView scrollView) {
		LinearLayout linearLayout = new LinearLayout(c);
		linearLayout.setOrientation(LinearLayout.VERTICAL);		
		scrollView.addView(linearLayout, makeFrameLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Each scroll view gets its own gradient instance, with dithering enabled.
		GradientDrawable gradient = new GradientDrawable(Orientation.TOP_BOTTOM, GRAD_COLORS);
		gradient.setDither(true);
		// The gradient sits on the ScrollView behind the LinearLayout, which is given no
		// background of its own here.
		scrollView.setBackgroundDrawable(gradient);
		
		return linearLayout;
	}
	
	/**
	 * Finds this activity's entry among the package's declared activities by class name and
	 * returns its taskAffinity, or null when no entry matches or the package lookup fails.
	 */
	public static String getActivityAffinity(Activity act) {
		String targetAffinity = null;
		PackageManager pm = act.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(act.getPackageName(), PackageManager.GET_ACTIVITIES);
			ActivityInfo[] activities = pi.activities;
			for (ActivityInfo ai : activities) {
				if (ai.name.equals(act.getComponentName().getClassName())) {
					targetAffinity = ai.taskAffinity;
					break;
				}
			}
		} catch (NameNotFoundException e) {
			Log.v(TAG, e.getMessage());
		}		
		return targetAffinity;
	}
	
	/**
	 * Builds an explicit intent for cls carrying the status code; for example,
	 * RESULT_FILE_IO_ERROR puts 4098 under EXTRA_SFT_STATUS.
	 */
	public static Intent createErrorIntent(Context c, int code, Class<? extends Activity> cls) {
		Intent i = new Intent(c, cls);
    	i.putExtra(EXTRA_SFT_STATUS, code);    	
    	return i;
	}
	
	/**
	 * Copies the field's characters into a new array separate from the Editable, so clearing the
	 * array leaves the field unchanged; an empty field yields a zero-length array and a null field
	 * yields null.
	 */
	public static char[] getCharsFromEditTextCopy(EditText editText) {
		char[] result = null;
		if (editText != null) {
			Editable editable = editText.getText();
			result = new char[editable.length()];
			editable.getChars(0, editable.length(), result, 0);	
		}
		return result;
	}
	
	/**
	 * @param c context
	 * @param label button text
	 * @param action click listener
	 */
	public static Button createMelletraActionButton (Context c, String label, OnClickListener action) {
		Button b       =  new Button (c);		
		// Uses wrap-content parameters rather than getMelletraButtonLayoutParams; a caller that
		// adds the button with addView(view, params) replaces them.
		b.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		b.setText(label);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, STANDARD_TEXT_SIZE);
		b.setTypeface(null, Typeface.BOLD);
		b.setFocusable(false);
		b.setOnClickListener(action);
		return b;
	}
	
}
