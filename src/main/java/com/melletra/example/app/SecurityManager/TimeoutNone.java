package com.melletra.example.app.SecurityManager;

/**
 * The <code>{@link TimeoutNone}</code> implements {@link ITimeout}
 * interface, it is used when Inactivity Timeout should not be enforced.
 * 
 */
public class TimeoutNone implements ITimeout {

    /**
     * A <code>none</code> implementation of {@link ITimeout#enter()} method.
     */
	@Override
	public void enter() { 
	}

    /**
     * A <code>none</code> implementation of {@link ITimeout#hasExpired()} method.
     */
	@Override
	public boolean hasExpired() { 
		// Never expires, so this implementation never triggers an inactivity reauthentication.
		return false;
	}

    /**
     * A <code>none</code> implementation of {@link ITimeout#leave()} method.
     */
	@Override
	public void leave() { 
	}

}
