/*
 * Builds a masked, single-line password field from an input description: an MEditText whose hint
 * is the label, sized and placed by the style's input entries, with a 12dp bottom margin. getValue
 * reads the typed text back through getView, so calling it before anything else also creates the
 * view.
 */
package com.melletra.android.ui.widget;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.melletra.android.ui.Util;
import com.melletra.android.ui.builder.AndroidStyle;
import com.melletra.android.ui.model.IWidget;
import com.melletra.android.ui.model.WidgetInput;

public class MPasswordInput extends AbstractAndroidWidget<WidgetInput, EditText> {

	private Context mCtx = null;
	private WidgetInput mWidgetDescription = null;
	private AndroidStyle mStyle = null;
	private View.OnClickListener mAction;
	
	public MPasswordInput(Context ctx, IWidget w, AndroidStyle s, View.OnClickListener oc) {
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
	    
	    // setRawInputType changes the keyboard type without touching the view's transformation
	    // method, so masking has to be set explicitly on the next line.
	    editText.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    
	    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to a full-screen editor in
	    // landscape, so the field itself stays visible.
	    editText.setImeOptions(EditorInfo.IME_ACTION_NONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	    return editText;
	    
	}

	@Override
	public String getValue() {
		return getView().getText().toString();
	}

}
