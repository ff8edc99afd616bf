package com.melletra.commons.validation;

import com.melletra.commons.message.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ValidationException is a convenient way to store a list of errors occurred while validating some input data.
 *
 */
public class ValidationException extends Exception implements IMessageProvider
{
    /**
     * Errors are collected with addError and raised together by check().
     */
    private static final long serialVersionUID = 1L;

    private ArrayList<ValidationError> mErrors = new ArrayList<ValidationError>();

    /**
     * ValidationException constructor.
     */
    public ValidationException()
    {
        super();
    }

    /**
     * ValidationException constructor.
     * 
     * @param errors a list of errors in the ValidationError format.
     */
    public ValidationException(final List<ValidationError> errors)
    {
        // The given list is copied, so later changes to it do not affect this exception; a null
        // list throws NullPointerException.
        mErrors = new ArrayList<ValidationError>(errors);
    }

    /**
     * Adds an error in the list of errors to return to the user.
     * 
     * @param code the error code.
     * @param source the error source (for example the JSON field related to the error).
     * @param message the error message.
     */
    public void addError(final int code, final String source, final String message)
    {
        mErrors.add(new ValidationError(code, source, message));
    }

    /**
     * Checks if there are errors.
     * 
     * @throws ValidationException
     */
    public void check() throws ValidationException
    {
        // The exception throws itself; with an empty list this returns normally.
        if (mErrors.size() > 0)
        {
            throw this;
        }
    }

    /**
     * Return a list of all the errors that occurred during user's input validation.
     * 
     * @return a list of errors in the ValidationError format.
     */
    public List<ValidationError> getErrors()
    {
        // Callers get a read-only view that still shows errors added later.
        return Collections.unmodifiableList(mErrors);
    }

    /**
     * @see com.melletra.commons.validation.IMessageProvider#getMainMessage()
     */
    public String getMainMessage()
    {
        // The first error's message is the main one; the fixed text is used only when there are no
        // errors.
        return mErrors.size() > 0 ? mErrors.get(0).getMessage() : "Validation Error";
    }

    /**
     * @see com.melletra.commons.validation.IMessageProvider#getMessages()
     */
    @Override
    public List<IMessage> getMessages()
    {
        // A new list is built on every call, so callers can change it without touching the stored
        // errors.
        ArrayList<IMessage> erros = new ArrayList<IMessage>();
        for (ValidationError error : mErrors)
        {
            erros.add(error);
        }
        return erros;
    }
}
