package com.melletra.commons.validation;

import com.melletra.commons.exception.ExceptionHandler;
import com.melletra.commons.message.ErrorMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class represents a validation error. It provides a convenient and simple way to store and manage all errors occurred during user's
 * request validation. It is a model class for ValidationException.
 * 
 * @see ValidationException
 */
public class ValidationError extends ErrorMessage
{
    /**
     * ValidationError constructor.
     * 
     * @param code an error code.
     * @param source an error source.
     * @param message a message explaining the error occurred.
     */
    public ValidationError(final int code, final String source, final String message)
    {
        super(code, source, message);
    }

    /**
     * Returns the error as a JSON object, or null if it could not be built.
     */
    public JSONObject toJson()
    {
        // Keys are code, source and message; e.g. code 3 with source "name" gives
        // {"code":3,"source":"name",...}, and a null source or message leaves that key out.
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("code", getCode());
            json.put("source", getSource());
            json.put("message", getMessage());
        }
        catch (final JSONException e)
        {
            // On failure the error goes to the handler and the caller gets null, so callers must
            // check the result.
            ExceptionHandler.shouldNeverHappen(e);
            json = null;
        }
        return json;
    }
}
