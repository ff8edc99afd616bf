package com.melletra.example.app.SecurityManager;

/**
 * Implemented by objects that are capable of managing a session timeout.
 * Session mean, succesfully logged in, but currently in some kind of
 * idle, out-of-app state.
 * 
 * ITimeout is broken into three different states of operation: Entering
 * a "session", while in a session, leaving a session.
 * 
 * Entering: tasks are to be done to prepare the app or service layer.
 *  
 * While: to check if a session has expired.
 *  
 * Leaving: tasks are to be done when the timeout has indeed completed.
 */
public interface ITimeout 
{
    /**
     * Enter, prepare any surrogate tasks.
     * 
     */
    void enter();

    /**
     * Provides the decision. 
     * 
     * @return true if session has expired, or we need re-authenticate.
     */
    boolean hasExpired();

    /**
     * Leave.  Performs cleanup.
     * 
     */
    void leave();
}
