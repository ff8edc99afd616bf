/*
 * Button element: a non-input widget holding a display label and a caller-supplied id.
 */
package com.melletra.android.ui.model;

public class WidgetButton implements IWidget
{
    /**
     * Rejects null or whitespace-only text; the id is not checked and may be null.
     */
    public WidgetButton(String buttonText, String id)
    {
        if (buttonText == null || buttonText.trim().length() == 0)
        {
            throw new IllegalArgumentException("Invalid label: empty or null");
        }
        
        mId = id;
        mLabel = buttonText;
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
        return WidgetType.Button;
    }
    
    @Override
    public boolean isInputType()
    {
        return false;
    }
    
    /**
     * Unlike the constructor, accepts any value, including null or blank.
     */
    @Override
    public void setLabel(String newLabel)
    {
        mLabel = newLabel;
    }

    private String mLabel = "";
    private String mId = "";
}
