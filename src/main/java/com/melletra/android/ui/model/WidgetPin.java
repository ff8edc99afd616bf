/*
 * Text input reporting the Pin type, otherwise identical to WidgetInput.
 */
package com.melletra.android.ui.model;

public class WidgetPin extends WidgetInput
{
    public WidgetPin(String label, String id)
    {
        super(label, id);
    }
    
    @Override
    public WidgetType getType()
    {
        return WidgetType.Pin;
    }
}
