/*
 * A checked IOException subtype signalling that no policy could be obtained, with an optional
 * message.
 */
package com.melletra.android.policy;

import java.io.IOException;

public class PolicyNotFoundException extends IOException {

    public static final long serialVersionUID = 1L;

    public PolicyNotFoundException(){
        super();
    }

    public PolicyNotFoundException(String message){
        super(message);
    }
}
