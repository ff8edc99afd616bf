package com.melletra.appcontrol.app.market;

import com.melletra.appcontrol.model.InvalidDataModelInput;

/**
 * Extends InvalidDataModelInput, so code catching the model error also catches this.
 */
public class InvalidDataError extends InvalidDataModelInput {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Basic Constructor.
	 */
	public InvalidDataError() {}
	/**
	 * Basic Constructor.
	 * 
	 * @param detailMessage the detail message for this exception.
	 */
	public InvalidDataError(String detailMessage) {
		super(detailMessage);
	}
}
