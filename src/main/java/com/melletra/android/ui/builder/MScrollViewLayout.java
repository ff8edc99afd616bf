package com.melletra.android.ui.builder;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/** 
 * ScrollView factory that configures some default values.
 */
public class MScrollViewLayout {
	
	private Context mCtx;

	/**
	 * Constructor
	 * @param ctx Context object
	 */
	public MScrollViewLayout(Context ctx) {
		mCtx = ctx;
	}
	
	/**
	 * Creates a scroll view with default parameters. Uses FrameLayout parameters for the top-level layout.
	 * @return
	 */
	public ScrollView getScrollViewLayout() {
		ScrollView scrollView = new ScrollView(mCtx);
		// Callers may replace these params; the main widget group sets its own FrameLayout params
		// right after creating it.
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.MATCH_PARENT));		
		return scrollView;
	}
}
