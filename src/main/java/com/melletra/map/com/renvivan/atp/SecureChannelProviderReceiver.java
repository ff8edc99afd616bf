/*
 * Content provider that runs a two-step key exchange with other packages. A caller queries
 * request_receiver_key/<package> to get the server public key as Base64, then calls update on
 * send_sender_key/<package> with its own key under "sender_key" so the server side computes the
 * session key. request_verify returns a fixed status and version. Both key steps first check that
 * the package named in the URI belongs to the calling UID. Each call obtains its params from
 * createProtocolParams rather than from a field of this class. Subclasses override getAuthority
 * and extend query and update.
 */
package com.melletra.map.com.renvivan.atp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.util.Base64;
import android.util.Log;

import com.melletra.example.app.securechannel.DHProtocolParams;
import com.melletra.example.app.securechannel.IProtocolParams;
import com.melletra.example.app.securechannel.ProviderUri;

public class SecureChannelProviderReceiver extends ContentProvider {
	private static final String DEFAULT_AUTHORITY = "com.melletra.default.provider";
	/**
	 * This version string is returned in the verify response.
	 */
	private static final String CURRENT_VERSION = "1";
	private static final int REQUEST_RECEIVER_KEY = 1;
	private static final int SEND_SENDER_KEY = 2;
	private static final int REQUEST_VERIFY = 3;
	private static final String TAG = "Melletra ContentProvider";
	private UriMatcher mUriMatcher;

	private static final String[] COL_NAMES_REQUEST_KEY = { "receiver_key" };
	private static final String[] COL_NAMES_VERIFY = { "status", "version" };
	
	private static final boolean ENABLE_DEBUG = false;

	private Cursor createCursorWithServerPk(byte[] server_pk) {
		// A flag value of 0 is Base64.DEFAULT.
		Object[] row = new Object[] { Base64.encodeToString(server_pk, 0) };
		MatrixCursor mc = new MatrixCursor(COL_NAMES_REQUEST_KEY);
		mc.addRow(row);
		return mc;
	}
	
	private Cursor createVerifyResponse() {
		Object[] row = new Object[] { "OK", CURRENT_VERSION };
		MatrixCursor mc = new MatrixCursor(COL_NAMES_VERIFY);
		mc.addRow(row);
		return mc;
	}

	private static void debugLog(String msg) {
		if (ENABLE_DEBUG)
			Log.d(TAG, msg);
	}

	/**
	 * Compares the package claimed in the URI with the packages sharing the Binder calling UID. A
	 * null sender or an unknown UID gives false.
	 */
	private boolean isCallerPackage(String sender) {
		if (sender == null)
			return false;
		String[] pkgs = this.getContext().getPackageManager()
				.getPackagesForUid(Binder.getCallingUid());
		if (pkgs == null)
			return false;
		for (String p : pkgs) {
			if (sender.equals(p))
				return true;
		}
		return false;
	}
	
	private void registerSupportedUris(String authority) {
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(authority, "request_receiver_key/*", REQUEST_RECEIVER_KEY);
		mUriMatcher.addURI(authority, "send_sender_key/*", SEND_SENDER_KEY);
		// This path takes no trailing segment, unlike the two key paths.
		mUriMatcher.addURI(authority, "request_verify", REQUEST_VERIFY);
	}

	/**
	 * Builds server-side params for the sender and this package. Subclasses inherit this factory.
	 */
	protected IProtocolParams createProtocolParams(String sender) {
		return DHProtocolParams.createServer(sender,
				this.getMyPackageName(this.getContext()));
	}
	
	protected Cursor createSingleIntValCursor(int val, String name) {
		Object[] row = new Object[] { val };
		MatrixCursor mc = new MatrixCursor(new String[] { name });
		mc.addRow(row);
		return mc;
	}

	protected Cursor createSingleRowReturnCursor(
			byte[] multiprocess_data, String col_name) {
		if (multiprocess_data == null) {
			// Returning null makes the caller's query return a null cursor.
			return null;
		}

		// Base64.DEFAULT inserts line breaks into long output.
		Object[] row = new Object[] { Base64.encodeToString(
				multiprocess_data, Base64.DEFAULT) };
		MatrixCursor mc = new MatrixCursor(new String[] { col_name });
		mc.addRow(row);
		return mc;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// delete, getType and insert are fixed stubs that return 0, an empty string and null.
		return 0;
	}

	protected String getAuthority(Context context) {
		return ProviderUri.getAuthority(context.getPackageName());
	}

	protected String getMyPackageName(Context context) {
		return context.getPackageName();
	}

	@Override
	public String getType(Uri uri) {
		return "";
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	
	@Override
	public boolean onCreate() {
		// getAuthority is virtual, so a subclass's authority is the one registered here.
		String authority = this.getAuthority(this.getContext());
		this.registerSupportedUris(authority);
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		debugLog("onLowMemory()");
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;

		switch(mUriMatcher.match(uri)){
		case REQUEST_RECEIVER_KEY:
			{
				String sender = uri.getLastPathSegment();
				debugLog(String.format("query() - REQUEST_RECEIVER_KEY - sender=[" + sender + "]"));
				// A rejected sender breaks out of the switch with c still null.
				if (!isCallerPackage(sender))
					break;
				IProtocolParams params = this.createProtocolParams(sender);
				// The server key is generated before it is read into the cursor.
				params.generateServerPk();
				c = createCursorWithServerPk(params.getServerPk());			
			}
			break;
		case REQUEST_VERIFY:
			{
				debugLog(String.format("query() - REQUEST_VERIFY"));
				c = createVerifyResponse();
			}
			break;
		// Unmatched URIs return null.
		default:
			break;
		}

		return c;
	}

	@Override
	public void shutdown() {
		debugLog("shutdown()");
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] selectionArgs) {
		int num_updated = 0; 

		switch(mUriMatcher.match(uri)){
		case SEND_SENDER_KEY:
			{
				String sender = uri.getLastPathSegment();
				debugLog(String.format("update() - SEND_SENDER_KEY - sender=[" + sender + "]"));
				if (!isCallerPackage(sender))
					break;
				IProtocolParams params = this.createProtocolParams(sender);
				// The client key is set before calcDHSessionServerKey runs, since that calculation
				// needs it.
				byte[] client_pk = values.getAsByteArray("sender_key");
				params.setClientPk(client_pk);
				params.calcDHSessionServerKey();
				// Returns 1 after the session key is calculated. It returns 0 for a rejected
				// sender or an unmatched URI.
				num_updated++;
			}
			break;
		default:
			break;
		}

		return num_updated;
	}
}
