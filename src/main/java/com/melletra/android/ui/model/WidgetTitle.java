/*
 * Screen heading widget with a label and a fixed id; the parser places it first in the widget
 * list.
 */
package com.melletra.android.ui.model;

public class WidgetTitle implements IWidget
{
    /**
     * Null or whitespace-only titles throw IllegalArgumentException; there is no id parameter, the
     * id is fixed to "title".
     */
    public WidgetTitle(String title)
    {
        if (title == null || title.trim().length() == 0)
        {
            throw new IllegalArgumentException("Invalid label: empty or null");
        }
        
        mId = "title";
        mLabel = title;
    }
    
    @Override
    public String getId()
    {
        return mId;
    }
    
    public String getLabel()
    {
        return mLabel;
    }
    
    @Override
    public WidgetType getType()
    {
        return WidgetType.Title;
    }
    
    @Override
    public boolean isInputType()
    {
        return false;
    }
    
    @Override
    public void setLabel(String newLabel)
    {
        mLabel = newLabel;
    }
    
    private String mLabel = "";
    private String mId = "";
}
