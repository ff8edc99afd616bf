package com.melletra.android.ui.widget;

import android.view.View;

import com.melletra.android.ui.model.IWidget;

/**
 *This is an interface that implements the minimum level of a widget.
 */
public interface IMAndroidWidget {
	
	/**
	 * Returns the android view that represents this widget.
	 */
	public View getView();
	
	/**
	 * Returns the Widget description, i.e. the meta data of the widget.
	 */
	public IWidget getWidgetDescription();
	
	/**
	 * Returns the user input value from the Widget (if any).
	 */
	public String getValue();
	
}
