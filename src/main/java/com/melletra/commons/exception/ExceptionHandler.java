/*
 * Static sinks for caught throwables; both read a non-null throwable's class name and message and
 * return without rethrowing.
 */
package com.melletra.commons.exception;

public class ExceptionHandler {
	public static void shouldNeverHappen(Throwable t) {
		if (t != null) {
			String name = t.getClass().getName();
			String message = t.getMessage();
		}
	}

	public static void silentlyIgnore(Throwable t) {
		if (t != null) {
			String name = t.getClass().getName();
			String message = t.getMessage();
		}
	}
}
