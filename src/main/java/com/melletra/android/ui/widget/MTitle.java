/*
 * Renders a title description as a large white TextView that fills its parent's width and centres
 * its label, leaving 12dp below it both as margin and as bottom padding. The view is made once, on
 * the first getView, and tagged with the widget id. getValue returns an empty string since a title
 * takes no input.
 */
package com.melletra.android.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melletra.android.ui.Util;
import com.melletra.android.ui.builder.AndroidStyle;
import com.melletra.android.ui.model.IWidget;
import com.melletra.android.ui.model.WidgetTitle;

public class MTitle extends AbstractAndroidWidget<WidgetTitle, TextView> {

	// Hold the Android context.
	private Context mCtx;
		
	// Hold a reference to the widget title description (i.e. JSON or XML).
	private WidgetTitle mWidgetDescription;

	// Holds a reference to the action to be done when the view is clicked.
	private View.OnClickListener mAction;
	
	public MTitle(final Context ctx,final IWidget w,final AndroidStyle s,final View.OnClickListener oc) {
		super((WidgetTitle)w);
		mCtx = ctx;
		mWidgetDescription = (WidgetTitle)w;
		mAction = oc;
	}
	
	@Override
	protected TextView createConcreteView() {
		
		TextView tv = new TextView(mCtx);
	    tv.setText(mWidgetDescription.getLabel());
		// The text appearance is applied before setTextColor because the Large appearance carries
		// a colour of its own that would otherwise replace the white.
		tv.setTextAppearance(mCtx,android.R.style.TextAppearance_Large);
	    tv.setTextColor(Color.WHITE);
	    
	    
	    // Frame layout params...
    	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
    			FrameLayout.LayoutParams.MATCH_PARENT,
    			FrameLayout.LayoutParams.WRAP_CONTENT);
    	
    	int bottomMargin = Util.getPixelsFromDp(mCtx, 12); 
    	layoutParams.bottomMargin = bottomMargin;
    	
    	layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    	tv.setLayoutParams(layoutParams);
      
    	tv.setGravity(Gravity.CENTER_HORIZONTAL);
    	// The guard keeps a title with no action from being marked clickable.
    	if(mAction!=null)
    		tv.setOnClickListener(mAction);
    	
    	int p = Util.getPixelsFromDp(mCtx, 4);
    	tv.setPadding(p, 0, p, Util.getPixelsFromDp(mCtx, 12));
    	
    	return tv;
	}


	@Override
	public String getValue() {
		return "";
	}
	
}
