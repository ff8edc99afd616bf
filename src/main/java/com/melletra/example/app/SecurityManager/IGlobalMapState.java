/*
 * Declares paired setters and getters for boolean flags looked up by key, plus a separate
 * pin-screen flag.
 */
package com.melletra.example.app.SecurityManager;

public interface IGlobalMapState 
{
    void setCustom(String key, boolean value);
    boolean getCustom(String key);

    void setInPinScreen(boolean trueState);
    boolean getInPinScreen();
}
