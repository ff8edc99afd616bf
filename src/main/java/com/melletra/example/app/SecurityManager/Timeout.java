/*
 * Tracks how long the app has been away, using the injected clock. leave() and enter() both stamp
 * the current elapsed-realtime, and hasExpired() compares the time since that stamp with the
 * timeout. beginReauthentication clears the stamp, so nothing expires until the next leave.
 */
package com.melletra.example.app.SecurityManager;

import com.melletra.android.utils.clock.IClock;

public class Timeout implements ITimeout {
    private static final boolean ENABLE_DEBUG = false;
    private static final String TAG = "Timeout";
    
    private static final int MS_PER_MINUTE = 60 * 1000; // 60 seconds times 1000 ms per second
    private Long mLastTimeEntered;
    private long mAwayFromAppTimeout;
    private IClock mClock;

    public Timeout(int awayFromAppTimeoutMinutes, IClock clock) {
        mLastTimeEntered = null;
        // Minutes are converted to milliseconds, for example 5 gives 300000.
        mAwayFromAppTimeout = awayFromAppTimeoutMinutes * MS_PER_MINUTE;
        mClock = clock;
    }

    private void debugLog(String message) {
    }

    private long getAwayFromAppTimeout() {
        return mAwayFromAppTimeout;
    }

    private double getElapsedTimeMs() {
        // Divides by 1000.0, so the value is in seconds; it is 0 when no stamp exists.
        return mLastTimeEntered == null ? 0 : (mClock.elapsedRealtime() - mLastTimeEntered) / 1000.0;
    }

    void beginReauthentication() {
        mLastTimeEntered = null;
    }

	@Override
	public void enter() {
		leave();
	}
	
    void expire() {
        // Places the stamp one second beyond the timeout: with a 300000 ms timeout at time 1000000
        // the stamp is 699000, and 1000000 >= 999000, so hasExpired is true.
        mLastTimeEntered = mClock.elapsedRealtime() - (getAwayFromAppTimeout() + 1000);
    }

    @Override
    public boolean hasExpired() {
    	boolean hasExpired = false;
    	
        if (mLastTimeEntered != null) {
        	debugLog(TAG + ".hasExpired() - mLastTimeEntered: " + mLastTimeEntered);
        	
	        long currentTime = mClock.elapsedRealtime();
	        
	        // A clock that reads earlier than the stamp also counts as expired; with no stamp the
	        // result stays false.
	        if (currentTime < mLastTimeEntered || currentTime >= mLastTimeEntered + getAwayFromAppTimeout()) {
	        	hasExpired = true;   
	        }
        }
        
        return hasExpired;
    }

    @Override
    public void leave() {
        mLastTimeEntered = mClock.elapsedRealtime();
        debugLog(TAG + ".leave() - mLastTimeEntered: " + mLastTimeEntered);
    }

    @Override
    public String toString() {
        return String.format(
            "{ mLastTimeEntered=%s, hasExpired()=%s, getElapsedTime()=%.2f}",
            mLastTimeEntered,
            hasExpired(),
            getElapsedTimeMs()
        );
    }
}
