/*
 * Contract for a parsed screen: title, ordered widgets, buttons, and error-message injection.
 */
package com.melletra.android.ui.model;

import java.util.List;

public interface IUIDescription
{
    public void setError(String error);
    
    public List<IWidget> getButtons();
    
    public IWidget getTitle();
    
    public List<IWidget> getWidgets();
}
