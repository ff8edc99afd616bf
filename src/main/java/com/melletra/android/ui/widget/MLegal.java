/*
 * Shows legal text exactly as MText does; only getValue differs, returning null rather than an
 * empty string.
 */
package com.melletra.android.ui.widget;

import android.content.Context;
import android.view.View;

import com.melletra.android.ui.builder.AndroidStyle;
import com.melletra.android.ui.model.IWidget;

public class MLegal extends MText {

	public MLegal(Context ctx, IWidget w, AndroidStyle s, View.OnClickListener oc) {
		super(ctx, w, s, oc);
	}
	
	@Override
	public String getValue() {
		return null;
	}
	
}
