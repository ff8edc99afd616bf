/*
 * A WebView subclass whose constructors pass straight to WebView's, plus an empty inner
 * HitTestResult class that hides WebView's nested type of that name.
 */
package com.melletra.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SampleWebView extends WebView
{

	public SampleWebView(Context context) {
		super(context);
	}
	
	public SampleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SampleWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public class HitTestResult {}

}
