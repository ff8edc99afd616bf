package com.melletra.android.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melletra.android.ui.builder.AndroidStyle;
import com.melletra.android.ui.model.IWidget;
import com.melletra.android.ui.model.WidgetButton;

/**
 * This class represents the Android version of the XML Description.
 */
public class MButton extends AbstractAndroidWidget<WidgetButton, Button> {

    // Hold the Android context.
    private Context mCtx;

    // Hold a reference to the widget button description (i.e. JSON or XML)
    private WidgetButton mBtnDescription;

    // Hold a reference to an android style so we can load gravity values, color, etc..
    private AndroidStyle mStyle;

    // Holds a reference to the action to be done when the button is pressed.
    private View.OnClickListener mAction;

    /**
     * This class represents the Android version of the XML or JSON Description.
     * <p>
     *
     * @param ctx  is the android context
     * @param w    is the Widget Button meta data
     * @param s    is an android style that keeps track of the gravity, color, etc..
     * @param oc   is the OnClickListener interface.
     */
    public MButton(Context ctx, IWidget w, AndroidStyle s, View.OnClickListener oc) {
        // The cast throws ClassCastException unless w is a WidgetButton; the factory only calls
        // this for the Button type.
        super((WidgetButton) w);
        mCtx = ctx;
        mBtnDescription = (WidgetButton) w;
        mStyle = s;
        mAction = oc;
    }

    /**
     * Return an instance of the Android version of the widget.
     */
    @Override
    protected Button createConcreteView() {
        Button btn = new Button(mCtx);
        btn.setText(mBtnDescription.getLabel());

        // Width, height and gravity are looked up in the style by key, so the style must define
        // all three button keys.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                mStyle.getAndroidConstVal("button.layout_width"),
                mStyle.getAndroidConstVal("button.layout_height"));

        layoutParams.gravity = mStyle.getAndroidConstVal("button.layout_gravity");
        // Weight is a LinearLayout param and only takes effect inside a LinearLayout parent;
        // buttons with weight 1 split spare row space equally.
        layoutParams.weight = 1;
        btn.setLayoutParams(layoutParams);

        //Click Handler
        btn.setOnClickListener(mAction);
        return btn;
    }

    @Override
    public String getValue() {
        // A button holds no user input, so the value is always empty.
        return "";
    }

}
