package com.melletra.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Extend the class with an EditText.
 * <p>
 * This is used to capture the back key press while the keyboard is shown, so that a
 * common handler can act on it.
 */
public class MEditText extends EditText {

	public MEditText(Context context) {
		super(context);
	}

	public MEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Dispatches back key events to the root view, which is expected to have a handler
	 * for the return pressed action.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		// We want to override any onKeyPreIme that is triggered from the KeyEvent.KEYCODE_BACK
		// event and pass that to the root view manually by calling dispatchKeyEvent.
		boolean isOverride = false;
		// Returning true consumes the back key before the keyboard acts on it, so the root view's
		// handler runs instead; both press and release are forwarded.
		if(keyCode == KeyEvent.KEYCODE_BACK) {

			// Send the key event to the rootview.
			getRootView().dispatchKeyEvent(event);
			isOverride = true;
		}
		// Other keys return false and go through normal keyboard handling.
		return isOverride;
	}
}
