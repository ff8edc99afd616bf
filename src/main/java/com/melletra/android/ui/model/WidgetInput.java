/*
 * Plain text-entry widget and the only widget kind here whose isInputType returns true, which
 * WidgetPassword and WidgetPin inherit.
 */
package com.melletra.android.ui.model;

import com.melletra.commons.lang.StringUtils;

public class WidgetInput implements IWidget
{
    /**
     * A label rejected by StringUtils.isTrimmedEmpty causes IllegalArgumentException; the id is
     * stored unchecked.
     */
    public WidgetInput(String label, String id)
    {
        if (StringUtils.isTrimmedEmpty(label))
        {
            throw new IllegalArgumentException("Empty/null label");
        }
        
        mId = id;
        mLabel = label;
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
        return WidgetType.TextInput;
    }
    
    @Override
    public boolean isInputType()
    {
        return true;
    }
    
    /**
     * No check here, so a blank label can be set after construction.
     */
    @Override
    public void setLabel(String newLabel)
    {
        mLabel = newLabel;
    }
    
    private String mLabel = "";
    private String mId = "";
}
