package com.melletra.android.ui.widget;

import android.view.View;

import com.melletra.android.ui.model.IWidget;

/**
 * Abstract class that generifies the Widgets and Android Views.
 */
public abstract class AbstractAndroidWidget<W extends IWidget, V extends View> implements IMAndroidWidget {

	// Holds the meta data for the widget.
	private W mWidget;
	
	// Holds the concrete implementation of the android view.
	private V mAndroidView;
	
	/**
	 * Abstract class that generifies the Widgets and Android Views.
	 * @param widget
	 */
	protected AbstractAndroidWidget(final W widget) {
		mWidget = widget;
	}
	
	/**
	 * Build the concrete widget at runtime.
	 */
	protected abstract V createConcreteView();
	
	/**
	 * Return the view that corresponds to this widget.
	 */
	@Override
	public V getView() {
		// The view is built on the first call only and reused afterwards, so every caller shares
		// one instance.
		if(mAndroidView==null) {
			mAndroidView = createConcreteView();
			// createConcreteView must not return null; the tag carries the widget id so the view
			// can be matched to its widget.
			mAndroidView.setTag(mWidget.getId());
		}
		return mAndroidView;
	}
	
	/**
	 * Return the widget meta data.
	 */
	@Override
	public W getWidgetDescription() {
		return mWidget;
	}
}
