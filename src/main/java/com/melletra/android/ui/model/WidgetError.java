/*
 * Message widget reporting the Error type, inheriting the label check of WidgetMessage.
 */
package com.melletra.android.ui.model;

public class WidgetError extends WidgetMessage
{
    public WidgetError(String label, String id)
    {
        super(label, id);
    }
    
    @Override
    public WidgetType getType()
    {
        return WidgetType.Error;
    }
}
