/*
 * Builds a masked, single-line PIN field that accepts only digits, set up like the password field
 * but with a phone keypad and an input filter. The view asks for focus as soon as it is created,
 * which happens on the first getView call. getValue reads the entered digits back as a string.
 */
package com.melletra.android.ui.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.melletra.android.ui.Util;
import com.melletra.android.ui.builder.AndroidStyle;
import com.melletra.android.ui.model.IWidget;
import com.melletra.android.ui.model.WidgetInput;

public class MPinInput extends AbstractAndroidWidget<WidgetInput, EditText> {

	private Context mCtx = null;
	private WidgetInput mWidgetDescription = null;
	private AndroidStyle mStyle = null;
	private View.OnClickListener mAction;
	
	public MPinInput(Context ctx, IWidget w, AndroidStyle s, View.OnClickListener oc) {
		super((WidgetInput) w);
		mCtx = ctx;
		mWidgetDescription = (WidgetInput)w;
		mStyle = s;
		mAction = oc;
	}
	
	@Override
	protected EditText createConcreteView() {
		
		EditText editText = new MEditText(mCtx);
	    editText.setHint(mWidgetDescription.getLabel());
	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
    			mStyle.getAndroidConstVal("input.layout_width"),
    			mStyle.getAndroidConstVal("input.layout_height"));
    	
    	layoutParams.gravity = mStyle.getAndroidConstVal("input.layout_gravity");
    	int bottomMargin = Util.getPixelsFromDp(mCtx, 12); 
    	layoutParams.bottomMargin = bottomMargin;
	    editText.setLayoutParams(layoutParams);
	    editText.setSingleLine(true);
	    
	    // TYPE_CLASS_PHONE brings up a phone keypad; because setRawInputType leaves the
	    // transformation alone, masking is applied explicitly on the next line.
	    editText.setRawInputType(InputType.TYPE_CLASS_PHONE|InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    
	    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    editText.setImeOptions(EditorInfo.IME_ACTION_NONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	    
		editText.setFocusable(true);
	    editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		editText.requestFocusFromTouch();
		
		// Reject any input that contains a non-digit character.
		editText.setFilters(new InputFilter[] { new InputFilter() {
	          // The filter runs on each edit with the inserted text in source from start to end;
	          // returning an empty string drops the whole insertion and returning null accepts it
	          // unchanged. For example, pasting "12a4" fails at 'a' and inserts nothing, while
	          // "1234" passes.
	          public CharSequence filter(CharSequence source,
	                                     int start,
	                                     int end,
	                                     Spanned dest,
	                                     int dstart,
	                                     int dend) {
	            for (int i = start; i < end; i++) {
	            	// Character.isDigit also accepts Unicode digits from other scripts, not only 0
	            	// to 9, so those pass the filter too.
	            	if (!Character.isDigit(source.charAt(i))) {
	            		return "";
	              	}
	            }
	        	return null;
	          }
	        }
	    });
	    
	    return editText;
	}

	@Override
	public String getValue() {
		return getView().getText().toString();
	}
	
}
