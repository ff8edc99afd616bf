package com.melletra.android.ui.widget;

import android.content.Context;
import android.view.View;

import com.melletra.android.ui.builder.AndroidStyle;
import com.melletra.android.ui.model.IWidget;

/**
 * This factory builds the specialized android component that corresponds to the widget model and type.
 * 
 * This method should be extended as we add more widget types e.g. png/ jpg, etc..
 * 
 *
 */
public class UIAndroidWidgetFactory {

	/**
	 * This is the factory api.  Based on the incoming widget type, we build the Android Widget version.
	 * 
	 * @param ctx is the android context.
	 * @param w is the Widget object we want to represent.
	 * @param s is the style sheet used to modify the look and feel of the component.
	 * @param oc is the OnClickListener interface.
	 * @return the android widget for the given widget type.
	 */
	public static IMAndroidWidget buildWidget(final Context ctx, final IWidget w,final AndroidStyle s, final View.OnClickListener oc) {
		
		IMAndroidWidget widget = null;
		// A null w throws NullPointerException here, and so does a null type, since switching on a
		// null enum throws.
		switch (w.getType()) {
    		case Button:
    			// Each constructor casts w to its own model class, so the type must match the
    			// model or a ClassCastException follows.
    			widget = new MButton(ctx, w, s, oc);
    			break;
    			
    		case TextInput:
    			widget = new MTextInput(ctx, w, s, oc);
    			break;
    			
    		case Pin:
    			widget = new MPinInput(ctx, w, s, oc);
    			break;
    			
    		case PasswordInput:
    			widget = new MPasswordInput(ctx, w, s, oc);
    			break;
    			
    		case TextArea:
    			widget = new MText(ctx, w, s, oc);
    			break;
    			
    		case Legal:
    			widget = new MLegal(ctx, w, s, oc);
    			break;
    			
    		case Error:
    			widget = new MError(ctx, w, s, oc);
    			break;
    			 
    		case Title:
    			widget = new MTitle(ctx, w, s, oc);
    			break;
    			
			default:
				// Any type without a case throws, so widget is never null on return; the message
				// carries the id, not the type.
				throw new RuntimeException("UIAdnroidWidgetFactory - unknown widget Type: " + w.getId());
    	}
		return widget;
	}
	
}
