package com.melletra.security.app;

/**
 * A failed step of the StateMachine. It carries the keystore's code, so callers that catch
 * IKeystoreManagerException see the same codes.
 */
public class StateMachineException extends IKeystoreManagerException {
	private static final long serialVersionUID = 1L;

	public StateMachineException(int code, String desc) {
		super(code, desc);
	}

	public StateMachineException(IKeystoreManagerException e) {
		super(e);
	}
}
