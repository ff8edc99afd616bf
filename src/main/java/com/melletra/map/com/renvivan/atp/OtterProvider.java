/*
 * Extends the key-exchange provider with URIs under its own authority that expose multiprocess
 * data, a static security-state object, a wipe flag and custom named flags. query and update try
 * the local matcher first and pass unmatched URIs to the superclass. Because getAuthority is
 * overridden, the superclass's key-exchange URIs are registered under this same authority.
 * onCreate must run before query or update, since it builds sUriMatcher and sets mSamState. The
 * state object is created lazily with a timeout chosen from MapVersionProvider.getPassTimeout().
 */
package com.melletra.map.com.renvivan.atp;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.melletra.android.utils.clock.ClockSystem;
import com.melletra.compat.FWUriCompat;
import com.melletra.example.app.SecurityManager.GlobalSamState;
import com.melletra.example.app.SecurityManager.ITimeout;
import com.melletra.example.app.SecurityManager.SecurityPolicyManager;
import com.melletra.example.app.SecurityManager.Timeout;
import com.melletra.example.app.SecurityManager.TimeoutNone;
import com.melletra.example.app.SecurityManager.VpnManagerJNI;
import com.melletra.example.app.securechannel.IMultiprocessParams;
import com.melletra.example.app.securechannel.ProviderUri;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

public class OtterProvider extends SecureChannelProviderReceiver {
	
	public static final String TAG = "OtterProvider";
	/**
	 * These are the column names of the two-column cursor returned for a custom state query.
	 */
	public static final String CURSOR_STATE_NAME = "state_name";
	public static final String CURSOR_STATE_VAL = "state_val";
	/**
	 * These codes belong to this class's own matcher, so their overlap with the superclass codes
	 * has no effect.
	 */
	private static final int REQUEST_MP_DATA = 1;
	private static final int REQUEST_SAM_STATE = 2;
	private static final int UPDATE_SAM_STATE = 3;
	private static final int REQUEST_IS_DATA_WIPE_NEEDED = 4;
	private static final int REQUEST_CUSTOM_STATE = 5;
    private static final int REQUEST_MP_DATA_SSO = 6;
	private static final String COL_NAME_REQUEST_MP_DATA = "mp_data";
    private static final String COL_NAME_REQUEST_MP_DATA_SSO = "mp_data_sso";
	private static final String COL_NAME_REQUEST_IS_DATA_WIPE_NEEDED = "is_wipe_data_needed";	
	/**
	 * This is static, so resetTimeoutProvider can reach it before any provider instance exists,
	 * and every instance shares it.
	 */
	private static GlobalSamState mSamState;
	private UriMatcher sUriMatcher;
	
	private static final boolean ENABLE_DEBUG = false;

	private int convertBool(boolean b) {
		return (b) ? 1 : 0;
	}

	/**
	 * The flags are written as 1 or 0 into one row, and mRow must stay in the same order as
	 * col_names. state_mp_data_ready comes from SecurityPolicyManager, not from the state object.
	 */
	private Cursor createSamStateCursor(GlobalSamState sam_state) {
		Object[] mRow = new Object[] {
				convertBool(sam_state.getInLockout()), convertBool(sam_state.getInPinScreen()),
				convertBool(sam_state.getInReauthentication()), convertBool(sam_state.getInDisclaimer()),
				convertBool(sam_state.getInAppStartup()), convertBool(sam_state.pinTimeoutHasExpired()),
				convertBool(sam_state.getInDataWipedScreen()), convertBool(isMpDataReady()),
				convertBool(sam_state.getInGeofencingScreen()), convertBool(sam_state.getInAppShutdown()) };

		String[] col_names = new String[] { "state_in_lockout", "state_in_pin",
				"state_in_reauth", "state_in_disclaimer",
				"state_in_app_startup", "state_pin_timeout_expired",
				"state_in_data_wiped", "state_mp_data_ready",
				"state_in_geofencing", "state_in_app_shutdown" };

		MatrixCursor mc = new MatrixCursor(col_names);
		mc.addRow(mRow);
		return mc;
	}
	
	private Cursor createSamStateCursorCustom(GlobalSamState sam_state, String key) {
		String[] col_names = new String[] { CURSOR_STATE_NAME, CURSOR_STATE_VAL };

		MatrixCursor mc = new MatrixCursor(col_names);
		// The value column holds whatever getCustom returns for the key.
		mc.addRow(new Object[] {key, sam_state.getCustom(key)});
		
		return mc;
	}

	private static void debugLog(String msg) {
		if (ENABLE_DEBUG)
			Log.v(TAG, msg);
	}
	
	private static boolean extractBoolFromCV(ContentValues cv) {
		// A missing or non-boolean value makes getAsBoolean return null, and unboxing that null
		// throws.
		return cv.getAsBoolean(extractStateFromCV(cv));
	}
	
	private static String extractStateFromCV(ContentValues cv) {
		// Takes the first key in the values' iteration order, so callers should send exactly one
		// entry. An empty ContentValues throws NoSuchElementException.
		return cv.valueSet().iterator().next().getKey();
	}

	private static GlobalSamState getSamState() {
		if (mSamState == null) {
			int ino_timeout = MapVersionProvider.getPassTimeout();
			ITimeout timeout_provider;

			// A timeout of 0 selects TimeoutNone. Any other value builds a Timeout using the
			// system clock.
			if (ino_timeout == 0) {
				debugLog("getSamState() - using TimeoutNone");
				timeout_provider = new TimeoutNone();
			} else {
				timeout_provider = new Timeout(ino_timeout, ClockSystem.INSTANCE);
			}

			mSamState = new GlobalSamState(timeout_provider);
		}

		return mSamState;
	}

	private boolean isMpDataReady() {
		return SecurityPolicyManager.isServicesInitialized();
	}

	private int isWipeRequested() {
		return convertBool(VpnManagerJNI.getWipeRequest());
	}

	private int processUpdateCustomState(ContentValues cv) {
		String key = extractStateFromCV(cv);
		boolean val = extractBoolFromCV(cv);
		mSamState.setCustom(key, val);
		
		// Custom keys report 0 as the update count, while named states report 1.
		return 0;
	}
	
	private int processUpdateSamState(ContentValues cv) {
		int res = 1;

		// Keys are checked in this fixed order and only the first present key is applied. The two
		// pin-timeout keys only need to be present; their values are ignored.
		if (cv.containsKey("state_pin_timeout_enter")) {
			mSamState.pinTimeoutEnter();
		} else if (cv.containsKey("state_pin_timeout_leave")) {
			mSamState.pinTimeoutLeave();
		} else if (cv.containsKey("state_in_reauth")) {
			// Passing a non-boolean value here throws on unboxing, as in extractBoolFromCV.
			boolean in_reauth = cv.getAsBoolean("state_in_reauth");
			mSamState.setInReauthentication(in_reauth);
		} else if (cv.containsKey("state_in_lockout")) {
			boolean in_lockout = cv.getAsBoolean("state_in_lockout");
			mSamState.setInLockout(in_lockout);
		} else if (cv.containsKey("state_in_pin")) {
			boolean in_pin = cv.getAsBoolean("state_in_pin");
			mSamState.setInPinScreen(in_pin);
		} else if (cv.containsKey("state_in_disclaimer")) {
			boolean in_disclaimer = cv.getAsBoolean("state_in_disclaimer");
			mSamState.setInDisclaimer(in_disclaimer);
		} else if (cv.containsKey("state_in_app_startup")) {
			boolean in_app_startup = cv.getAsBoolean("state_in_app_startup");
			mSamState.setInAppStartup(in_app_startup);
		} else if (cv.containsKey("state_in_data_wiped")) {
			boolean in_data_wiped = cv.getAsBoolean("state_in_data_wiped");
			mSamState.setInDataWipedScreen(in_data_wiped);
		} else if (cv.containsKey("state_in_app_shutdown")) {
			boolean in_app_shutdown = cv.getAsBoolean("state_in_app_shutdown");
			mSamState.setInAppShutdown(in_app_shutdown);
		} else if (cv.containsKey("state_in_geofencing")) {
			boolean in_geofencing = cv.getAsBoolean("state_in_geofencing");
			mSamState.setInGeofencingScreen(in_geofencing);
		} else {
			// Any key not in this chain is treated as a custom state flag.
			res = processUpdateCustomState(cv);
		} 
		
		return res;
	}
	
	private void registerLocalUris(String authority) {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Each path takes one trailing segment. For the two mp_data paths, that segment is read as
		// the sender package.
		sUriMatcher.addURI(authority, "request_mp_data/*", REQUEST_MP_DATA);
        sUriMatcher.addURI(authority, "request_mp_data_sso/*", REQUEST_MP_DATA_SSO);
		sUriMatcher.addURI(authority, "request_sam_state/*", REQUEST_SAM_STATE);
		sUriMatcher.addURI(authority, "update_sam_state/*", UPDATE_SAM_STATE);
		sUriMatcher.addURI(authority, "request_is_data_wipe_needed/*", REQUEST_IS_DATA_WIPE_NEEDED);
		sUriMatcher.addURI(authority, "request_custom_state/*", REQUEST_CUSTOM_STATE);
	}
	
	public static void resetTimeoutProvider(ITimeout timeout_provider) {
		// getSamState creates the state if needed, so this works before onCreate.
		getSamState().setPinTimeout(timeout_provider);
	}

	@Override
	protected String getAuthority(Context context) {
		return ProviderUri.getOtterAuthority(context.getPackageName());
	}

	@Override
	public boolean onCreate() {
		super.onCreate();

		// This reuses a state already created through resetTimeoutProvider instead of replacing
		// it.
		mSamState = getSamState();

		String authority = getAuthority(getContext());
		registerLocalUris(authority);

		debugLog("onCreate() - mSamState = " + mSamState + ", authority = "
				+ authority);

		return true;
	}

	@Override
	public void onLowMemory() {
		debugLog("onLowMemory()");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;

		switch (sUriMatcher.match(uri)) {
		case REQUEST_MP_DATA:
			debugLog("query called for mp_data. uri=[" + uri.toString() + "]");
			String sender = uri.getLastPathSegment();
			// Params come from the superclass factory, keyed by the sender and this package.
			IMultiprocessParams multiprocessParams = (IMultiprocessParams) this
					.createProtocolParams(sender);
			// Null data produces a null cursor.
			c = createSingleRowReturnCursor(
					multiprocessParams.getMultiprocessData(),
					COL_NAME_REQUEST_MP_DATA);
			break;
        case REQUEST_MP_DATA_SSO:
            sender = uri.getLastPathSegment();
            IMultiprocessParams params = (IMultiprocessParams) createProtocolParams(sender);
            byte[] mp_data = null;
            // Only the sso_ticket parameter is used. The ticket is Base64-decoded and passed with
            // this package name.
            for(String name: FWUriCompat.getQueryParameterNames(uri)){
                if(name.equals("sso_ticket")) {
                    String ssoTicket = uri.getQueryParameter(name);
                    try {
                        mp_data = params.getMultiprocessDataSSO(Base64.decode(ssoTicket, Base64.DEFAULT), this.getContext().getPackageName());
                    } catch (IllegalArgumentException iae) {
                        // After a bad Base64 ticket or a keystore failure, mp_data stays null and
                        // the query returns a null cursor. The same happens when no ticket is
                        // given.
                        Log.v("OtterProvider", iae.getMessage());
                    } catch (IKeystoreManagerException kme) {
                        Log.v("OtterProvider", kme.getMessage() + ", code: " + kme.getCode());
                    }
                }
            }
            c = createSingleRowReturnCursor(mp_data, COL_NAME_REQUEST_MP_DATA);
            break;
		case REQUEST_SAM_STATE:
			c = createSamStateCursor(mSamState);
			break;
		case REQUEST_IS_DATA_WIPE_NEEDED:
			c = createSingleIntValCursor(isWipeRequested(), COL_NAME_REQUEST_IS_DATA_WIPE_NEEDED);
			break;
		case REQUEST_CUSTOM_STATE:
			// The selection argument carries the custom key name, not an SQL clause.
			c = createSamStateCursorCustom(mSamState, selection);
			break;
		default:
			// Unmatched URIs go to the superclass, which serves the key-exchange and verify paths
			// under the same authority.
			c = super.query(uri, projection, selection, selectionArgs,
					sortOrder);
			break;
		}

		return c;
	}
	
	@Override
	public void shutdown() {
		debugLog("shutdown()");
		super.shutdown();
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] selectionArgs) {
		
		int res = 0; 
		
		switch (sUriMatcher.match(uri)) {
		case UPDATE_SAM_STATE:
			res = processUpdateSamState(values);
			break;
		default:
			// Everything except update_sam_state is delegated to the superclass, including
			// send_sender_key.
			res = super.update(uri, values, where, selectionArgs);
		}
		
		return res;
	}
}
