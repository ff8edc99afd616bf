package com.melletra.security.app;

/**
 * The passphrase screens' state, kept in step with the keystore: 1 keystore exists, 2 no
 * keystore, 3 unlocked, 4 exit, 5 locked out. Each user step runs the keystore operation and
 * moves to the state that its outcome leaves.
 */
public class StateMachine {
	public static final int INIT = 0;
	public static final int KEYSTORE_EXISTS = 1;
	public static final int NO_KEYSTORE = 2;
	public static final int UNLOCKED = 3;
	public static final int EXIT = 4;
	public static final int LOCKED_OUT = 5;

	private final IKeystoreManager mKeystoreManager;
	private int mState = INIT;

	public StateMachine(IKeystoreManager keystoreManager) throws StateMachineException {
		if (keystoreManager == null) {
			throw new StateMachineException(IKeystoreManagerException.ERR_KEYSTORE_UNINITIALIZED, "No keystore manager.");
		}
		mKeystoreManager = keystoreManager;
		mState = readKeystoreState();
	}

	private int readKeystoreState() {
		if (!mKeystoreManager.exists()) {
			return NO_KEYSTORE;
		}
		if (mKeystoreManager.isKeystoreLocked()) {
			return LOCKED_OUT;
		}
		return mKeystoreManager.isAuthenticated() ? UNLOCKED : KEYSTORE_EXISTS;
	}

	private void expectState(int state) throws StateMachineException {
		if (mState != state) {
			throw new StateMachineException(IKeystoreManagerException.ERR_UNKNOWN, "Not allowed in state " + mState + ".");
		}
	}

	/**
	 * A failure is passed on with its code; the failure limit moves to LOCKED_OUT.
	 */
	private StateMachineException failed(IKeystoreManagerException e) {
		if (e.getCode() == IKeystoreManagerException.ERR_USER_LOCKED_OUT) {
			mState = LOCKED_OUT;
		}
		return e instanceof StateMachineException ? (StateMachineException) e : new StateMachineException(e);
	}

	public int getState() {
		return mState;
	}

	public void userEnteredPin(char[] pin) throws StateMachineException {
		expectState(KEYSTORE_EXISTS);
		try {
			mKeystoreManager.validatePin(pin);
			mState = UNLOCKED;
		} catch (IKeystoreManagerException e) {
			throw failed(e);
		}
	}

	public void userEnteredInitialPin(char[] pin) throws StateMachineException {
		expectState(NO_KEYSTORE);
		try {
			mKeystoreManager.createNewKeystore(pin);
			mState = UNLOCKED;
		} catch (IKeystoreManagerException e) {
			throw failed(e);
		}
	}

	public void userEnteredChangePinRequest(char[] oldPin, char[] newPin) throws StateMachineException {
		expectState(KEYSTORE_EXISTS);
		try {
			mKeystoreManager.updatePin(oldPin, newPin);
			mState = readKeystoreState();
		} catch (IKeystoreManagerException e) {
			throw failed(e);
		}
	}

	public void userEnteredResetKeystoreRequest() throws StateMachineException {
		try {
			mKeystoreManager.resetKeystore();
			mState = readKeystoreState();
		} catch (IKeystoreManagerException e) {
			throw failed(e);
		}
	}

	public void doHeadlessLogin() throws StateMachineException {
		expectState(KEYSTORE_EXISTS);
		try {
			mKeystoreManager.doHeadlessLogin();
			mState = readKeystoreState();
		} catch (IKeystoreManagerException e) {
			throw failed(e);
		}
	}

	public void doHeadlessKeyStoreCreation() throws StateMachineException {
		expectState(NO_KEYSTORE);
		try {
			mKeystoreManager.createNewKeystoreHeadless();
			mState = readKeystoreState();
		} catch (IKeystoreManagerException e) {
			throw failed(e);
		}
	}
}
