package com.melletra.appcontrol.lockout;

/**
 * Callbacks that MapLockoutFSM runs as transition actions. Each one runs after the FSM has left
 * its current state and before the next state is set.
 */
public interface ILockout {

	// prompt codes passed to displayRequestUserRecoveryPin()
	public static final int ENTER_NEW_RECOVERY_PIN = 1;
	/**
	 * The NEEDS_* and TOO_SHORT codes are sent from the GetNewPin state, one per failed policy
	 * event. The FSM stays in GetNewPin while they are shown.
	 */
	public static final int NEW_RECOVERY_PIN_NEEDS_ALPHA = 4;
	public static final int NEW_RECOVERY_PIN_NEEDS_LOWER = 7;
	public static final int NEW_RECOVERY_PIN_NEEDS_NUMBER = 3;
	public static final int NEW_RECOVERY_PIN_NEEDS_SPECIAL = 5;
	public static final int NEW_RECOVERY_PIN_NEEDS_UPPER = 6;
	public static final int NEW_RECOVERY_PIN_TOO_SHORT = 2;
	/**
	 * Sent after a failed confirmation. The FSM then goes back to GetNewPin, so the next pin is
	 * checked against policy again.
	 */
	public static final int PINS_NOT_MATCH = 8;
	public static final int RE_ENTER_NEW_RECOVERY_PIN = 9;
	public static final int ENTER_RECOVERY_PIN = 10;
	

	/**
	 * doApplicationFinish() is called when the user dismisses the
	 * final lockout instruction, and does whatever is required to
	 * finish the application.
	 */
	public abstract void doApplicationFinish();
	
	/**
	 * displayRequestUserRecoveryPin(prompt) should display the prompt 
	 * specified and ask the user for a recovery pin.
	 */
	public abstract void displayRequestUserRecoveryPin(int prompt);
	
	/**
	 * doProcessLockoutSendEmail() is called once the re-entered pin
	 * matches the initial pin, and starts the lockout email process.
	 * The FSM is then in the ProcessInitialLockout state.
	 */
	public abstract void doProcessLockoutSendEmail();
	
	/**
	 * displayUserPreEmailSplash() displays a splash to the user 
	 * that tells the user what happens when the email gets sent.
	 */
	public abstract void displayUserPreEmailSplash();
	
	/**
	 * displayUserFinalLockoutInstruction() is called when the initial
	 * lockout processing is done, to display the final lockout
	 * instructions to the user.
	 */
	public abstract void displayUserFinalLockoutInstruction();

	/**
	 * checkPinAgainstPolicyRequirements() gets called
	 * when the userEnteredPin event is fired in the GetNewPin state.
	 * It should call one of the fsm.userEnteredPinNoAlpha() ..
	 * fsm.userEnteredPinTooShort() methods if the entered pin doesn't
	 * conform to policy, or call the fsm.userEnteredGoodPin() method
	 * otherwise.
	 */
	public abstract void checkPinAgainstPolicyRequirements();
	

	/**
	 * checkPinsMatch() gets called when the fsm.userEnteredPin() event
	 * is handled in the GetUserConfirmNewRecoveryPin state.
	 * @return true if the re-entered pin matches the initial pin,
	 *  false otherwise
	 */
	public abstract boolean checkPinsMatch();
	
	/** 
	 * saveInitialPin() gets called only in the FSM GetNewPin state,
	 * and is expected to copy the current pin value, so that it can be
	 * compared by the checkPinsMatch() method later.
	 */
	public abstract void saveInitialPin();
}
