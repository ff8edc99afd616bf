/*
 * Keeps the same away-from-app timeout as Timeout, but stores its state as a JSON blob in the
 * keystore holding a version, the expiration period in milliseconds and the last time the app was
 * left. leave, expire and hasExpired do nothing unless the keystore is authenticated; when it is,
 * each reloads the blob into mJSONObj. leave and expire then write the blob back, and the write
 * clears mJSONObj. Because the period is read from the blob, a stored blob keeps its own period
 * until it is missing or unreadable and gets rebuilt.
 */
package com.melletra.example.app.SecurityManager;

import com.melletra.android.utils.clock.IClock;
import com.melletra.security.app.IKeystoreManager;
import com.melletra.security.app.IKeystoreManagerException;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeoutSerialized implements ITimeout {
    private static final boolean ENABLE_DEBUG = false;
    private static final String TAG = "TimeoutSerialized";
    
    private static final String BLOB_SESSION_TIMEOUT = "map_app_login_session_timeout";
    private static final String VERSION = "version";
    private static final String EXPIRATION_PERIOD = "expiration_period";
    private static final String LAST_TIME_ENTERED = "last_time_entered";
    private static final String VERSION_STRING = "1.0";

    private static final int MS_PER_MINUTE = 60 * 1000; // 60 seconds times 1000 ms per second
    /**
     * Static, like mKeystoreManager, so each new instance overwrites the value every instance
     * uses; it holds minutes, converted only when a fresh blob is built.
     */
    private static long mAwayFromAppTimeout;
    private IClock mClock;

    private static IKeystoreManager mKeystoreManager = null;

    /**
     * Working copy of the blob, valid only between loadFromKeystore and saveToKeystore, which sets
     * it back to null.
     */
    private JSONObject mJSONObj;
    private String tJSONString;
    
    public TimeoutSerialized(IKeystoreManager keystore, int awayFromAppTimeoutMinutes, IClock clock) {
        mClock = clock;
    	mAwayFromAppTimeout = awayFromAppTimeoutMinutes;

    	mKeystoreManager = keystore;
    }

    private void debugLog(String message) {
    }

    /**
     * Reads the period from the loaded blob, not from the constructor argument; a missing key
     * gives 0, which makes any recorded stamp count as expired at once.
     */
    private long getAwayFromAppTimeout() {
        long expirationPeriod = 0;
        
        try {
        	expirationPeriod = mJSONObj.getLong(EXPIRATION_PERIOD);
        }
        catch (JSONException e) {
        	debugLog("Got JSONException: " + e.getMessage());
        }
        
        return expirationPeriod;
    }

    /**
     * Divides by 1000.0, giving seconds; it is 0 when the blob has no stamp.
     */
    private double getElapsedTimeMs() {
        return getLastTimeEntered() == null ? 0 : (mClock.elapsedRealtime() - getLastTimeEntered()) / 1000.0;
    }

    /**
     * Returns null when the key is absent, as in a freshly built blob, because getLong then throws
     * and the exception is ignored.
     */
    private Long getLastTimeEntered() {
    	Long lastTimeEntered = null;
    	debugLog("Entering getLastTimeEntered()");
    	
    	try {
    		//
    		// return value may be null: if so getLong will throw JSON Exception
    		//
    		lastTimeEntered = new Long(mJSONObj.getLong(LAST_TIME_ENTERED));
    	}
    	catch (JSONException e) {
    	}

    	return(lastTimeEntered);
    }
    
    private String getVersion() {
    	String version = "Version Not Found !!!!!!!!!";
    	try {
    		debugLog("Entering getVersion()");
        	loadFromKeystore();

        	version = mJSONObj.getString(VERSION);
        }
        catch (JSONException e) {
        	debugLog("Got JSONException: " + e.getMessage());
        }
        
    	return(version);
    }
    
    /**
     * Sets version 1.0 and the period in milliseconds, for example 15 minutes becomes 900000, but
     * adds no last-time entry.
     */
    private void initializeJSON() {
    	try {
    		debugLog("Entering initializeJSON()");

    		mJSONObj.put(VERSION, VERSION_STRING);
    		mJSONObj.put(EXPIRATION_PERIOD, mAwayFromAppTimeout * MS_PER_MINUTE);
        	
    		debugLog("Entering initializeJSON() - DONE");
    	}
    	catch (JSONException e) {
    		debugLog("Got JSONException: " + e.getMessage());
    	}
    }
    
    private boolean isKeystoreAuthed() {
    	return(mKeystoreManager.isAuthenticated());
    }
    
    /**
     * A missing blob and an unparsable one are both replaced by a fresh object from
     * initializeJSON, so hasExpired then finds no stamp and returns false.
     */
    private void loadFromKeystore() {
    	try {
    		debugLog("Entering loadFromKeystore() - calling loadTimeoutBlob()");
    		String tJSONString = loadTimeoutBlob(mKeystoreManager);
    		if (tJSONString != null) {
    			mJSONObj = new JSONObject(tJSONString);
    			debugLog("loadFromKeystore - Retrieved object: " + mJSONObj.toString());
    		}
    		else {
    			mJSONObj = new JSONObject();
    			initializeJSON();
    		}
    	}
    	catch (JSONException e) {
    		debugLog("loadFromKeystore - Exception: " + e.getMessage());
    		mJSONObj = new JSONObject();
    		initializeJSON();
    	}
    }

	/**
	 * Returns null when loadBlob throws, which loadFromKeystore treats as no saved state; the
	 * bytes are decoded with the platform default charset, the same one writeTimeoutBlob encodes
	 * with.
	 */
	private String loadTimeoutBlob(IKeystoreManager keystore) {
    	String tJSONString = null;
    	try {
        	debugLog("Entering loadTimeoutBlob()");

        	byte[] timeoutBuff = keystore.loadBlob(BLOB_SESSION_TIMEOUT);
        	debugLog("loadTimeoutBlob - keystore.loadBlob(BLOB_SESSION_TIMEOUT) - got string: " + new String(timeoutBuff));          	
           	tJSONString = new String(timeoutBuff);
    	}
   		catch( IKeystoreManagerException e) {
   			debugLog("loadTimeoutBlob - keystore.loadBlob(BLOB_SESSION_TIMEOUT) - got exception: " + e.getMessage() + ", code: " + e.getCode());          	
   		}
   		
   		return(tJSONString);
	}
    
    /**
     * Keeps the serialized text in tJSONString, writes it, then drops mJSONObj, so the next
     * operation must reload from the keystore.
     */
    private void saveToKeystore() {
	    tJSONString = mJSONObj.toString();
	    debugLog("saveToKeystore - Saving object: " + tJSONString);

	    writeTimeoutBlob(mKeystoreManager, mJSONObj.toString());
	    
	    //
	    // dispose of JSON object when done with it
	    //
	    mJSONObj = null;
    }
    
    /**
     * Stores the stamp as a number; a null argument would take the put(String, Object) overload,
     * which in org.json removes the key.
     */
    private void setLastTimeEntered(Long lastTimeEntered) {
    	try {
    		debugLog("Entering setLastTimeEntered()");
    		//
    		// lastTimeEntered may be null, if so use .put(String, Object)
    		//
      	    mJSONObj.put(LAST_TIME_ENTERED, (lastTimeEntered == null) ? null : lastTimeEntered.longValue());
    		debugLog("setLastTimeEntered() - DONE");
    	}
        catch (JSONException e) {
    		debugLog("Got JSONException: " + e.getMessage());
    	}
    }
    
    /**
     * A failed save is only logged and is not reported to the caller.
     */
    private void writeTimeoutBlob(IKeystoreManager keystore, String tstr) {
 	    byte[] timeoutBuff = tstr.getBytes();
   	      	
    	try {
    		debugLog("writeTimeoutBlob - keystore.saveBlob(BLOB_SESSION_TIMEOUT");
    		keystore.saveBlob(BLOB_SESSION_TIMEOUT, timeoutBuff);
    	}
    	catch( IKeystoreManagerException e) {
    		debugLog("writeTimeoutBlob - saveBlob fail. err code=" + e.getCode());
    	}
    }

    @Override
    public void enter() {
		leave();
	}

    /**
     * Sets the stamp to now minus the stored period minus one second and saves it; with a 900000
     * ms period at time 2000000 the stamp is 1099000, so a later hasExpired sees 2000000 >=
     * 1999000.
     */
    void expire() {
    	//
    	// update state only if the KS is authed
    	//
        if (isKeystoreAuthed() == true) {
	    	debugLog("Entering TimeoutSerialized.expire()");

	    	//
	    	// we must obtain the inactivity timeout logic/counter from the encrypted KS blob
	    	//
	    	loadFromKeystore();
    	
    		Long expireTime = mClock.elapsedRealtime() - (getAwayFromAppTimeout() + 1000);
	    	debugLog("Expire time = " + expireTime);
	    
	    	setLastTimeEntered(expireTime);
	    	
	    	//
	    	// must write the current expiration time to the KS before returning
	    	//
	    	saveToKeystore();
        }
    }
   
    @Override
    public boolean hasExpired() {
    	boolean hasExpired = false;
    	
        // When the keystore is not authenticated, nothing is read and the result is false.
        if (isKeystoreAuthed() == true) {
        	debugLog("Entering TimeoutSerialized.hasExpired()");
        	//
        	// we must obtain the inactivity timeout logic/counter from the encrypted KS blob
        	//
        	loadFromKeystore();

        	if (getLastTimeEntered() != null) {
            	debugLog(TAG + ".hasExpired() - getLastTimeEntered(): " + getLastTimeEntered());
            	
    	        long currentTime = mClock.elapsedRealtime();
    	        
    	        // A current time earlier than the stored stamp is reported as expired straight
    	        // away.
    	        if (currentTime < getLastTimeEntered()) {
    	        	debugLog(TAG + ".hasExpired() - returning true - clock reset");	
    	        	return(true);
    	        }
    	        
    	        debugLog(TAG + ".hasExpired() - currentTime (" + currentTime + ") >= " + (getLastTimeEntered() + getAwayFromAppTimeout()));
    	        hasExpired = (currentTime >= getLastTimeEntered() + getAwayFromAppTimeout());

    	        debugLog(TAG + ".hasExpired() - returning " + hasExpired);
            }
        	else {
  	            debugLog("Attempt to Retrieve getLastTimeEntered. - returned null");	
        	}
        }
        
        return(hasExpired);
    }

    @Override
    public void leave() {
    	//
    	// update state only if the KS is authed
    	//
        if (isKeystoreAuthed() == true) {
        	debugLog("Entering TimeoutSerialized.leave()");
         	//
        	// we must obtain the inactivity timeout logic/counter from the encrypted KS blob
        	//
        	loadFromKeystore();

        	// The stamp is the clock's elapsed-realtime value, kept in the blob so it outlives
        	// this instance.
        	Long leaveTime = mClock.elapsedRealtime();
        	debugLog("(Inactivity) Leave time = " + leaveTime);
        	setLastTimeEntered(leaveTime);
        	
        	//
        	// write out current inactivity left time after updating it
        	//
        	saveToKeystore();
        	debugLog("Entering TimeoutSerialized.leave() - DONE");
        }
    }

    @Override
    public String toString() {
        return String.format(
            "{ mLastTimeEntered=%s, hasExpired()=%s, getElapsedTime()=%.2f}",
            getLastTimeEntered(),
            hasExpired(),
            getElapsedTimeMs()
        );
    }
}
