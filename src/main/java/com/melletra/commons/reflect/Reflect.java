/*
 * Static helpers for reflective lookups and field access, each reporting a failure as a
 * MelletraReflectException whose message names the class, field or method involved. The field
 * lookups and getInnerClass search only members declared directly on the given class, never
 * superclasses, while retrieveClassMethod first resolves the class through getClassForName and
 * then asks getMethod. The three accessors call setAccessible(true) before touching the field, so
 * private fields can be read and written, and setFieldObject reads the value back to confirm the
 * write.
 */
package com.melletra.commons.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Static helpers that wrap reflection and turn every failure into a MelletraReflectException.
 */
public final class Reflect
{
    private Reflect()
    {
        // not instantiable
    }

    /**
     * Class.forName loads and initializes the class; any failure, such as an unknown name or an
     * error in a static initializer, becomes a MelletraReflectException naming the class, and the
     * original exception is dropped.
     */
    public static Class getClassForName(final String name) throws MelletraReflectException
    {
        try
        {
            return Class.forName(name);
        }
        catch (final Exception e)
        {
            throw new MelletraReflectException("getClassForName() failed on: " + name);
        }
    }

    public static int getFieldInt(final Object object, final Field field) throws MelletraReflectException
    {
        // Field.getInt also accepts byte, short and char fields by widening them; a long, float or
        // reference field makes it throw, which becomes a MelletraReflectException. For a static
        // field the object argument is ignored.
        field.setAccessible(true);

        try
        {
            return field.getInt(object);
        }
        catch (final Exception e)
        {
            throw new MelletraReflectException("getFieldInt() failed on: " + field.getName() + ", " + e.getMessage());
        }
    }

    public static Object getFieldObject(final Object target, final Field field) throws MelletraReflectException
    {
        field.setAccessible(true);

        Object result;
        try
        {
            result = field.get(target);
        }
        catch (final Exception e)
        {
            throw new MelletraReflectException("getFieldObject() #1 failed on: " + field.getName() + ", " + e.getMessage());
        }
        // A field that holds null is reported as a failure, so this method never returns null; the
        // "#2" message tells this case apart from an access error ("#1").
        if (null != result)
        {
            return result;
        }
        else
        {
            throw new MelletraReflectException("getFieldObject() #2 failed on: " + field.getName());
        }
    }

    public static Class getInnerClass(final Class outerClass, final String simpleName) throws MelletraReflectException
    {
        // Declared classes are matched by binary name, e.g. simpleName "Inner" on a.b.Outer looks
        // for "a.b.Outer$Inner"; only classes declared directly on outerClass are searched, so a
        // class nested one level deeper is not found.
        final String name = outerClass.getName() + "$" + simpleName;
        for (final Class klass : outerClass.getDeclaredClasses())
        {
            if (klass.getName().equals(name))
            {
                return klass;
            }
        }
        throw new MelletraReflectException("getInnerClass() failed on: " + name);
    }

    public static Field getNonStaticField(final Class klass, final String name) throws MelletraReflectException
    {
        for (final Field field : klass.getDeclaredFields())
        {
            if (!field.getName().equals(name))
            {
                continue;
            }
            final int modifiers = field.getModifiers();
            // A field with the right name that is static is skipped, so the lookup fails instead
            // of returning it.
            if (0 != (modifiers & Modifier.STATIC))
            {
                continue;
            }
            return field;
        }
        throw new MelletraReflectException("getNonStaticField() failed on: " + name);
    }

    public static Field getStaticField(final Class klass, final String name) throws MelletraReflectException
    {
        for (final Field field : klass.getDeclaredFields())
        {
            if (!field.getName().equals(name))
            {
                continue;
            }
            final int modifiers = field.getModifiers();
            // The mirror of getNonStaticField: an instance field with the right name is skipped.
            if (0 == (modifiers & Modifier.STATIC))
            {
                continue;
            }
            return field;
        }
        throw new MelletraReflectException("getStaticField() failed on: " + name);
    }

    /**
     * A null params array is accepted by getMethod as a method with no parameters; getMethod finds
     * only public methods, including inherited ones. A failure in getClassForName is caught here
     * too and rethrown with the same message.
     */
    public static Method retrieveClassMethod(String className, String methodName, Class[] params) throws MelletraReflectException
    {
        Method method;

        try
        {
            final Class klass = Reflect.getClassForName(className);
            method = klass.getMethod(methodName, params);
        }
        catch (final Exception e)
        {
            throw new MelletraReflectException(e.getMessage());
        }
        return method;
    }

    /**
     * The read-back check compares with equals for primitive fields, so the value must be the
     * field's own wrapper type: an Integer stored into a long field is widened by set, but the
     * read-back Long is not equal to it and the call fails. A null value for a primitive field
     * makes set throw, which is also reported as a failure.
     */
    public static void setFieldObject(final Object target, final Field field, final Object object) throws MelletraReflectException
    {
        field.setAccessible(true);

        try
        {
            field.set(target, object);

            // The value is read back and compared by reference, or by value for primitive fields;
            // the exception thrown here is caught below and replaced by one with the same message.
            if (field.getType().isPrimitive() ? !object.equals(field.get(target)) : field.get(target) != object)
            {
                throw new MelletraReflectException("setFieldObject() failed on: " + field.getName());
            }
        }
        catch (final Exception e)
        {
            throw new MelletraReflectException("setFieldObject() failed on: " + field.getName());
        }
    }
}
