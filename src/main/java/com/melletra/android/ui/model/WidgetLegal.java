/*
 * Message widget reporting the Legal type, with the same label check as WidgetMessage.
 */
package com.melletra.android.ui.model;

public class WidgetLegal extends WidgetMessage
{
    public WidgetLegal(String label, String id)
    {
        super(label, id);
    }
    
    @Override
    public WidgetType getType()
    {
        return WidgetType.Legal;
    }
}
