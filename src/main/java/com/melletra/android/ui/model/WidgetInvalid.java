/*
 * Placeholder widget for the Invalid type: fixed id, no label, not an input.
 */
package com.melletra.android.ui.model;

public class WidgetInvalid implements IWidget
{
    public WidgetInvalid()
    {
    }
    
    @Override
    public String getId()
    {
        return "<invalid id>";
    }
    
    @Override
    public boolean isInputType()
    {
        return false;
    }
    
    @Override
    public WidgetType getType()
    {
        return WidgetType.Invalid;
    }
    
    /**
     * Ignores the value because this widget keeps no label.
     */
    @Override
    public void setLabel(String newLabel)
    {
    }
}
