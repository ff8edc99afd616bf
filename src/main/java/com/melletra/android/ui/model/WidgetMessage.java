/*
 * Read-only text widget storing a label and id; it is the base for the error and legal widgets,
 * which only change the reported type.
 */
package com.melletra.android.ui.model;

import com.melletra.commons.lang.StringUtils;

public class WidgetMessage implements IWidget
{
    /**
     * A label rejected by StringUtils.isTrimmedEmpty causes IllegalArgumentException, and every
     * subclass inherits this check.
     */
    public WidgetMessage(String label, String id)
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
    
    /**
     * Base type TextArea, which the parser's "message" type maps to; subclasses override it.
     */
    @Override
    public WidgetType getType()
    {
        return WidgetType.TextArea;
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
