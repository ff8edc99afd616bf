/*
 * A checked exception for rejected data-model input, plus static guards that throw it with the
 * caller's message when a string fails the named check.
 */
package com.melletra.appcontrol.model;

import com.melletra.commons.lang.StringUtils;

public class InvalidDataModelInput extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidDataModelInput() {
		super();
	}

	public InvalidDataModelInput(String message) {
		super(message);
	}
	
	/**
	 * Only a null value fails this guard; any non-null string, including an empty one, passes.
	 */
	public static void checkNonNull( String value, String message) throws InvalidDataModelInput {
		if( value == null) {
			throw new InvalidDataModelInput( message );
		}
	}

	
	/**
	 * The message is passed through unchanged, so callers choose the text the exception will
	 * carry.
	 */
	public static void checkNotEmpty( String value, String message) throws InvalidDataModelInput {
		if(StringUtils.isEmpty(value) ) {
			throw new InvalidDataModelInput( message );
		}
	}
	

	public static void checkNotTrimmedNotEmpty( String value, String message) throws InvalidDataModelInput {
		if(StringUtils.isTrimmedEmpty(value) ) {
			throw new InvalidDataModelInput( message );
		}
	}
}
