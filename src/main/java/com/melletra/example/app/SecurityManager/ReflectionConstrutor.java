/*
 * Creates an instance of a class chosen by name through reflection with its no-argument
 * constructor, and returns the given default when loading or building fails.
 */
package com.melletra.example.app.SecurityManager;

class ReflectionConstrutor<Typed>
{
	private static final String MELLETRA_PACKAGE = "com.melletra.example.app.SecurityManager";

	/**
	 * Resolved inside MELLETRA_PACKAGE, e.g. "Foo" loads
	 * "com.melletra.example.app.SecurityManager.Foo".
	 */
	Typed loadClass(final String className, final Typed defaultInstance)
	{
		return loadFullClass(MELLETRA_PACKAGE + "." + className, defaultInstance);
	}

	Typed loadFullClass(final String fullQualifiedClassName, final Typed defaultInstance)
	{
		Typed toReturn;

		try
		{
			final Class<?> stringSecureClass = Class.forName(fullQualifiedClassName);
			toReturn = (Typed) stringSecureClass.newInstance();
		}catch(final RuntimeException e) {
			throw e;
		}catch (final Throwable e){
			toReturn = defaultInstance;
		}
		return toReturn;
	}
}
