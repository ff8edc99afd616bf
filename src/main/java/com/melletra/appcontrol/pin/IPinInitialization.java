package com.melletra.appcontrol.pin;

/**
 * This generated interface defines the pin initialization steps required for an app when launching to have access to a keystore
 */
public interface IPinInitialization {
	/**
	 * Message ids passed to displayRequestUserEnterPin to say which prompt or error to show.
	 */
	public static final int ENTER_INITIAL_PIN   = 1;
	public static final int ENTER_USER_PIN      = 2;
	public static final int INITIAL_PIN_TOO_SHORT = 3;
	public static final int RE_ENTER_INITIAL_PIN = 4;
	public static final int INITIAL_PINS_NOT_MATCH = 5;
	public static final int PIN_INVALID = 6;
	public static final int PIN_EXPIRED = 7;
	public static final int PIN_NOT_NEW = 8;
	public static final int ENTER_INITIAL_UPDATE_PIN = 9;
	public static final int UPDATE_PIN_TOO_SHORT = 10;
	public static final int RE_ENTER_UPDATE_PIN = 11;
	public static final int UPDATE_PINS_NOT_MATCH = 12;
	public static final int ENTER_OLD_PIN = 13;
	public static final int OLD_PIN_INVALID_FOR_UPDATE = 14;
	
	void saveOldValidatedPin(); // Save the validated old pin before it is updated
	void validateUserInput(); // validate supplied pin
	/**
	 * MapPinFSM may call checkPinsMatch and checkPinTooShort twice for one event, so each must
	 * give the same answer when repeated.
	 */
	boolean checkPinsMatch(); // needed to verify re-entered pin has the same value as the first entered pin
	boolean checkPinTooShort(); // ensure the user supplied pin meets the minimum length
	void doApplicationStartup(); // trigger application startup
	void updateKeystorePin(); // change pin on existing keystore
	void createInitialKeystore(); // trigger initial creation of keystore
	void displayRequestUserEnterPin(int msgid); // Display a message on the UI for requesting user to enter their pin (initial, or subsequent) 
	void signalAppIsRunning(); // Let the system know the app is finished with pin initialization 
	/**
	 * Shown when a PIN is near expiry; the user's answer is expected back as
	 * UserEnteredContinueNoUpdate or UserRequestUpdatePin.
	 */
	void displayUserUpdateChoice();
	boolean hasValidKeystore(); // Check whether a valid keystore already exists
}
