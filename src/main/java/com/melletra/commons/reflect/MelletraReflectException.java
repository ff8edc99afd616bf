/*
 * Checked exception raised by the Reflect helpers; it carries only a message, with no underlying
 * cause attached.
 */
package com.melletra.commons.reflect;

public class MelletraReflectException extends Exception
{
    private static final long serialVersionUID = 0x0000000000000001L;

    public MelletraReflectException()
    {
        super();
    }

    public MelletraReflectException(final String message)
    {
        super(message);
    }
}
