/*
 * Mutable result of parsing a screen: widgets keep insertion order in one list and buttons in
 * another, while the title reference is stored separately and only set through setTitle. setError
 * depends on a Title widget already being in the widget list, since that is where the error widget
 * is placed.
 */
package com.melletra.android.ui.model;

import java.util.ArrayList;
import java.util.List;

public class UIDescription implements IUIDescription
{
    public UIDescription()
    {
        super();
        mTitle = null;
        mWidgets = new ArrayList<IWidget>();
        mButtons = new ArrayList<IWidget>();
    }
    
    private IWidget findErrorWidget()
    {
        for (IWidget widget : mWidgets)
        {
            if(widget.getType() == IWidget.WidgetType.Error)
            {
                return widget;
            }
        }
        
        return null;
    }
        
    /**
     * Rebuilds the list so the new error widget follows each Title widget and any earlier Error
     * widgets are dropped; with no Title in the list, the error widget is not added. The field
     * gets a new list, so a list obtained earlier from getWidgets no longer reflects the change.
     */
    private void putErrorWidget(IWidget errorWidget)
    {
        List<IWidget> newWidgetList = new ArrayList<IWidget>();
                
        //Insert error widget after title widget
        for (IWidget widget : mWidgets)
        {
            if (widget.getType() == IWidget.WidgetType.Title)
            {
                newWidgetList.add(widget);
                newWidgetList.add(errorWidget);
            }
            else if(widget.getType() != IWidget.WidgetType.Error)
            {
                newWidgetList.add(widget);
            }
        }
                
        mWidgets = newWidgetList;
    }
    
    public void addButton(IWidget button)
    {
        if (button != null)
        {
            mButtons.add(button);
        }
        else
        {
            throw new IllegalArgumentException("null input");
        }
    }
        
    public void addWidget(IWidget widget)
    {
        if (widget != null)
        {
            mWidgets.add(widget);
        }
        else
        {
            throw new IllegalArgumentException("null input");
        }
    }
    
    @Override
    public List<IWidget> getButtons()
    {
        return mButtons;
    }
    
    @Override
    public IWidget getTitle()
    {
        return mTitle;
    }
    
    @Override
    public List<IWidget> getWidgets()
    {
        return mWidgets;
    }
        
    /**
     * Only acts when no error widget exists yet, so an existing one keeps its old text. A message
     * rejected by the label check in WidgetMessage throws IllegalArgumentException.
     */
    @Override
    public void setError(String errorString)
    {
        IWidget errorWidget = findErrorWidget();

        if (errorWidget == null)
        {
            errorWidget = new WidgetError(errorString, "error");
            putErrorWidget(errorWidget);
        }
    }
    
    public void setTitle(IWidget title)
    {
        mTitle = title;
    }

    private IWidget mTitle = null;
    private List<IWidget> mWidgets = null;
    private List<IWidget> mButtons = null;
}
