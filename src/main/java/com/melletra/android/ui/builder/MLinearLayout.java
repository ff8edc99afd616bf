package com.melletra.android.ui.builder;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.melletra.android.ui.Util;

/**
 * LinearLayout factory that configures some default values.
 */
public class MLinearLayout {

	private Context mCtx;
	
	/**
	 * Constructor
	 * @param ctx Context object
	 */
	public MLinearLayout(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Creates a linear layout with default parameters.
	 * @return
	 */
	public LinearLayout getLinearLayout() {
		// Full parent width with wrap-content height, so it can grow inside the ScrollView that
		// holds it.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		
		LinearLayout el = new LinearLayout(mCtx);
		el.setLayoutParams(params);
		el.setOrientation(1);	// vertical
		el.setFocusableInTouchMode(false);		
		// Same 14 dp inset on all four sides, each converted through the density helper.
		el.setPadding(Util.getPixelsFromDp(mCtx, 14), Util.getPixelsFromDp(mCtx, 14),
				Util.getPixelsFromDp(mCtx, 14), Util.getPixelsFromDp(mCtx, 14));
		
		return el;
	}
	
}
