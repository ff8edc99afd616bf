/*
 * Turns an error description into a TextView that shows its label as bold white text on a red
 * background, centred across, with a 12dp bottom margin and 6dp padding. The base class calls
 * createConcreteView once, on the first getView, and tags the result with the widget id. getValue
 * returns an empty string because an error banner holds no input.
 */
package com.melletra.android.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melletra.android.ui.Util;
import com.melletra.android.ui.builder.AndroidStyle;
import com.melletra.android.ui.model.IWidget;
import com.melletra.android.ui.model.WidgetError;

public class MError extends AbstractAndroidWidget<WidgetError, TextView> {

	// Hold the Android context.
	private Context mCtx;
		
	// Hold a reference to the widget error description (i.e. JSON or XML).
	private WidgetError mWidgetDescription;

	// Holds a reference to the action to be done when the view is clicked.
	private View.OnClickListener mAction;
	
	public MError(final Context ctx, final IWidget w, final AndroidStyle s, final View.OnClickListener oc) {
		// The cast throws ClassCastException if the description handed in is not a WidgetError;
		// the same object is also kept typed in mWidgetDescription.
		super((WidgetError)w);
		mCtx = ctx;
		mWidgetDescription = (WidgetError)w;
		mAction = oc;
	}
	
	@Override
	protected TextView createConcreteView() {

		TextView tv = new TextView(mCtx);
	    tv.setText(mWidgetDescription.getLabel());
	    tv.setTextColor(Color.WHITE);
	    tv.setTypeface(Typeface.DEFAULT_BOLD);
	    tv.setBackgroundColor(Color.RED);
	    
    	// Build the layout...
    	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
    			UIStyleObj.FrameLayoutStyle.LAYOUT_WIDTH,
    			FrameLayout.LayoutParams.WRAP_CONTENT);
    	
    	int bottomMargin = Util.getPixelsFromDp(mCtx, 12); 
    	layoutParams.bottomMargin = bottomMargin;
    	
    	// Layout gravity places the view within its frame, while setGravity below centres the
    	// label text inside the view itself.
    	layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    	tv.setLayoutParams(layoutParams);
    	tv.setGravity(Gravity.CENTER_HORIZONTAL);
      
    	// The guard keeps a view with no action from being marked clickable, which
    	// setOnClickListener does even when given null.
    	if(mAction!=null)
    		tv.setOnClickListener(mAction);
    	
    	int p = Util.getPixelsFromDp(mCtx, 6);
    	tv.setPadding(p, p, p, p);
    	
    	return tv;
	}


	@Override
	public String getValue() {
		return "";
	}
	
}
