package com.melletra.android.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletra.android.ui.Util;
import com.melletra.android.ui.builder.AndroidStyle;
import com.melletra.android.ui.model.IWidget;
import com.melletra.android.ui.model.WidgetMessage;

/**
 * Plain white text view showing the message label; it gathers no input.
 */
public class MText extends AbstractAndroidWidget<WidgetMessage, TextView> {

	// Hold the Android context.
	private Context mCtx;
		
	// Hold a reference to the widget message description (i.e. JSON or XML).
	private WidgetMessage mWidgetDescription;

	// Holds a reference to the action to be done when the view is clicked.
	private View.OnClickListener mAction;
	
	public MText(final Context ctx, final IWidget w, final AndroidStyle s, final View.OnClickListener oc) {
		super((WidgetMessage)w);
		mCtx = ctx;
		mWidgetDescription = (WidgetMessage)w;
		mAction = oc;
	}
	
	@Override
	protected TextView createConcreteView() {

		TextView tv = new TextView(mCtx);
	    tv.setText(mWidgetDescription.getLabel());
	    tv.setTextColor(Color.WHITE);
	    
	    
	    // Frame layout params...
    	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
    			UIStyleObj.TextAreaStyle.LAYOUT_WIDTH,
    			LinearLayout.LayoutParams.WRAP_CONTENT);
    	
    	// Bottom margin spaces this text from the widget below.
    	int bottomMargin = Util.getPixelsFromDp(mCtx, 12); 
    	layoutParams.bottomMargin = bottomMargin;
   	
    	tv.setLayoutParams(layoutParams);
      
    	// Skipped when null, since setting any listener also makes the view clickable.
    	if(mAction!=null)
    		tv.setOnClickListener(mAction);
    	
    	int p = Util.getPixelsFromDp(mCtx, 4);
    	tv.setPadding(p, p, p, p);
    	return tv;
	}


	@Override
	public String getValue() {
		// Always an empty string; MLegal overrides this with null.
		return "";
	}
	
}
