/*
 * Text input reporting the PasswordInput type; the label check and input flag come from
 * WidgetInput.
 */
package com.melletra.android.ui.model;

public class WidgetPassword extends WidgetInput
{
    public WidgetPassword(String label, String id)
    {
        super(label, id);
    }
    
    @Override
    public WidgetType getType()
    {
        return WidgetType.PasswordInput;
    }
}
