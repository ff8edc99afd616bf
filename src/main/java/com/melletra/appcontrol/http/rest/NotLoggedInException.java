/*
 * Checked exception, created with or without a detail message; the fixed serialVersionUID keeps
 * its serialized form stable.
 */
package com.melletra.appcontrol.http.rest;

public class NotLoggedInException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotLoggedInException() {
        super();
    }
    
    public NotLoggedInException(String detailMessage) {
        super(detailMessage);
    }
}
