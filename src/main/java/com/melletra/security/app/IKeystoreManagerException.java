/*
 * Exception that carries a numeric error code next to its message, with the known codes defined as
 * constants here. Constructors given no code set ERR_UNKNOWN, and getCode is how callers tell the
 * cases apart.
 */
package com.melletra.security.app;

public class IKeystoreManagerException extends Exception {
	private static final long serialVersionUID = 1L;
	public static final int ERR_OK = 0;
	public static final int ERR_UNKNOWN = 1;
	public static final int ERR_OLD_PIN_INVALID = 2;
    public static final int ERR_PIN_INVALID = 4;
    /**
     * Codes are not consecutive (no constant here uses 3, 5 to 10 or 17), so compare against the
     * named constants rather than ranges.
     */
    public static final int ERR_REQUIRE_PASS_UPDATE = 12;
    public static final int ERR_WARN_PASS_EXPIRY = 13;
    public static final int ERR_USER_LOCKED_OUT = 14;
    public static final int ERR_WARN_LOCKOUT_IMMINENT = 15;
    public static final int ERR_NOT_FOUND = 16;

	public static final int ERR_KEYSTORE_MISSING = 18;
	public static final int ERR_SSO_UNINITIALIZED = 19;
	public static final int ERR_SSO_TICKET_INVALID = 20;
	public static final int ERR_SSO_TICKET_EXPIRED = 21;
	public static final int ERR_KEYSTORE_UNINITIALIZED = 22;
	
    public static final int ERR_PASS_IS_NOT_NEW = 11; 
    // error code for when new passphrase is same as
    // the current, existing passphrase
    
	private int mCode;

	public IKeystoreManagerException() {
		super();
		this.mCode = ERR_UNKNOWN;
	}
	
	public IKeystoreManagerException(int code, String desc) {
		super(desc);
		this.mCode = code;
	}

	public IKeystoreManagerException(String kDesc) {
		super(kDesc);
		this.mCode = ERR_UNKNOWN;
	}

	/**
	 * Copies the message and code only; e is not set as the cause.
	 */
	public IKeystoreManagerException (IKeystoreManagerException e) {
		super(e.getMessage());
		this.mCode = e.getCode();
	}

	public int getCode(){
		return mCode;
	}
}
