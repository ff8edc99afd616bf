package com.melletra.example.app.SecurityManager;

import android.content.Intent;

/**
 * Provides encapsuation to the underlying Intent object, although this interface
 * already defeats that purpose. The main intent of this structure is to provide
 * common getters to allow interception of outgoing text messages and emails.
 * 
 */
public interface IWrappedIntent 
{
    /**
     * If true, then interception policy will not be applied and will be sent
     * plaintext (sans internal messaging fingerprint).
     */
    boolean isSecureTargeted();
    
    /**
     * True, if this is a Melletra intent, a.k.a., it has ".melletra" internal
     * message mode and secure flags.
     */
    boolean isMelletraIntent();
    
    /**
     * true if this intent is to be used to attempt a text message send
     * out.
     */
    boolean isSendingText();
    
    /**
     * true if this is to be used to attempt to send an email message.
     */
    boolean isSendingEmail();
    
    /**
     * Returns the original, pre wrapped app intent.
     */
    Intent getAppIntent();
    
    /**
     * Allows writing objects that may be the product of a configuration update
     * of the encapsulated app intent to be written to the original structure.
     * This basically does a full update to instance variables.
     */
    Intent asAndroidIntent();
}
