package com.melletra.android.ui.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class MFrameLayout {

	private Context mCtx;
	public static final int TOP_LEVEL = 1;
	public static final int BUTTON_LEVEL = 2;
	
	public MFrameLayout(Context ctx) {
		mCtx = ctx;
	}
	
	public FrameLayout getFrameLayout(final int level) {
		
	    // TODO: get this from a stylesheet...
	    // TODO: this implementation does not support button level
	    FrameLayout frameLayout = new FrameLayout(mCtx);
	    // A new frame layout filling its parent in both directions is built on every call.
	    frameLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
	    return frameLayout;
	    
    }

}
