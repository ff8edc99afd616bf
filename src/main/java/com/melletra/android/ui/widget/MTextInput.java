package com.melletra.android.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.melletra.android.ui.Util;
import com.melletra.android.ui.builder.AndroidStyle;
import com.melletra.android.ui.model.IWidget;
import com.melletra.android.ui.model.WidgetInput;

/**
 * This class represents the Android version of the widgets XML or JSON Description.
 */
public class MTextInput extends AbstractAndroidWidget<WidgetInput, EditText> {

	// Hold the Android context.
	private Context mCtx = null;
	
	// Hold a reference to the widget input description (i.e. JSON or XML).
	private WidgetInput mWidgetDescription = null;
	
	// Hold a reference to an android style so we can load gravity values, color, etc..
	private AndroidStyle mStyle = null;
	
	// Holds a reference to the click action.
	private View.OnClickListener mAction;
	
	
	/**
	 * This class represents the Android version of the widgets XML or JSON Description.
	 * @param ctx is the android context.
	 * @param w is the Widget Input meta data.
	 * @param s is an android style that keeps track of the gravity, color, etc..
	 * @param oc is the OnClickListener interface.
	 */
	public MTextInput(Context ctx, IWidget w, AndroidStyle s, View.OnClickListener oc) {
		// The cast throws ClassCastException unless w is a WidgetInput.
		super((WidgetInput) w);
		mCtx = ctx;
		mWidgetDescription = (WidgetInput)w;
		mStyle = s;
		mAction = oc;
	}
	
	/**
	 * Returns and instance of the Android EditText representation of the Widget descriptor.
	 */
	@Override
	protected EditText createConcreteView() {
		
		// Create and set the Widget Edit Description
		EditText editText = new MEditText(mCtx);
	    editText.setHint(mWidgetDescription.getLabel());
	    
	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
    			mStyle.getAndroidConstVal("input.layout_width"),
    			mStyle.getAndroidConstVal("input.layout_height"));
    	
    	layoutParams.gravity = mStyle.getAndroidConstVal("input.layout_gravity");
    	int bottomMargin = Util.getPixelsFromDp(mCtx, 12); 
    	layoutParams.bottomMargin = bottomMargin;
	    editText.setLayoutParams(layoutParams);

	    // Unlike the raw variant, setInputType also updates key handling. The visible-password
	    // variation with no-suggestions keeps the keyboard from offering word suggestions while
	    // the text stays readable.
	    editText.setInputType(InputType.TYPE_CLASS_TEXT| 
	    		InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
	    		InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    
	    // No extract UI keeps the field on screen in landscape; no action flag is set here, unlike
	    // the PIN and password inputs.
	    editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	    editText.setSingleLine(true);
	    editText.setTextColor(Color.WHITE);
        return editText;
	}

	@Override
	public String getValue() {
		// Calling this before the view exists builds it, and the result is an empty string.
		return getView().getText().toString();
	}
	
}
