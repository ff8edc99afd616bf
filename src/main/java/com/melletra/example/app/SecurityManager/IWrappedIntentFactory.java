/*
 * Declares one no-argument method that returns an IWrappedIntent instance.
 */
package com.melletra.example.app.SecurityManager;

public interface IWrappedIntentFactory 
{
    public IWrappedIntent build();
}
