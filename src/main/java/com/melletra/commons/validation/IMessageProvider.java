package com.melletra.commons.validation;

import com.melletra.commons.message.IMessage;

import java.util.List;

/**
 * All object implementing this interface are capable of providing a clean and readable main message to the user (to be shown by a popup for
 * example).
 * 
 */
public interface IMessageProvider
{
    /**
     * Returns the main message
     * 
     * @return a human readable string
     */
    public String getMainMessage();

    /**
     * Returns the full list of messages.
     * 
     * @return a list of messages
     * @see com.melletra.commons.message.IMessage
     */
    public List<IMessage> getMessages();
}
