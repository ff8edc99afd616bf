/*
 * Common contract for parsed screen elements: each widget reports an id, a kind and whether it
 * takes user input, and its label can be replaced after creation.
 */
package com.melletra.android.ui.model;

public interface IWidget
{
    public enum WidgetType
    {
        Button("button"),
        TextInput("input"),
        PasswordInput("password"),
        TextArea("message"),
        Legal("legal"),
        Pin("pin"),
        Error("error"),
        Title("title"),
        Invalid("invalid");
        
        @Override
        public String toString()
        {
            return mStringType;
        }
        
        /**
         * Matches the wire string exactly and case-sensitively, so "Button" or null yield Invalid
         * rather than Button.
         */
        public static WidgetType fromString(String newTypeString)
        {
            for (WidgetType type : WidgetType.values())
            {
                if (type.toString().equals(newTypeString))
                {
                    return type;
                }
            }
            
            return Invalid;
        }
        
        private WidgetType(String t)
        {
            mStringType = t;
        }
        
        /**
         * Wire name taken from the JSON type field, also returned by toString.
         */
        private String mStringType = null;
    };

    public String getId();
    
    public boolean isInputType();
    
    public WidgetType getType();
    
    public void setLabel(String label);
}
