package com.melletra.example.app.securechannel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import java.util.LinkedHashMap;

/**
 * Sender that talks to the provider named OTTER_TARGET in the server package. It adds state
 * queries and multiprocess session setup on top of the key exchange.
 */
public class OtterClient extends SecureChannelProviderSender {
    private static final String TAG = "OtterClient";
    private static final int CURSOR_COL_MP_DATA = 0;

    public OtterClient(Context cxt) {
        // Client and server package are both this app, so the authority is
        // "<pkg>.melletra.map.OtterProvider".
        super(cxt, DHProtocolParams.createForMpClient(cxt.getPackageName()), ProviderUri.OTTER_TARGET);
    }

    public OtterClient(Context cxt, String serverPackage) {
        // SSO variant with a separate server package, whose name forms the authority.
        super(cxt, DHProtocolParams.createForSSOClient(cxt.getPackageName(), serverPackage), ProviderUri.OTTER_TARGET);
    }

    /**
     * Perform a query for an integer value.
     *
     * @param request
     * @return integer value or 0 on bad query
     */
    private int doQuery(String request) {
        Cursor cursor = doProviderQuery(request);
        int result = 0;
        if (cursor != null) {
            // The cursor is already on its first row. A null cursor gives 0, which callers read as
            // false.
            result = cursor.getInt(CURSOR_COL_MP_DATA);
            cursor.close();
        }
        return result;
    }

    /**
     * Casts {@linkplain #getParams()} to a {@link IMultiprocessParams} object.
     * @return params object
     */
    private IMultiprocessParams getMpParams() {
        return (IMultiprocessParams) getParams();
    }


    /**
     * <p>
     * Performs a database query to determine if the connected
     * service is requesting a secure data wipe.
     * </p>
     *
     * @return true if requested
     */
    public boolean getIsDataWipeRequested() {
        // Only the value 1 counts as a wipe request.
        return doQuery(ProviderUri.REQUEST_IS_DATA_WIPE_NEEDED) == 1;
    }

    /**
     * Exchange data tokens and generate session id on other process.
     * After the DB query returns, sends the data back via setData.
     *
     * @return boolean success
     */
    public boolean initializeSecurityJniMultiprocessData() {
        boolean setMpDataSuccess = false;
        // The key exchange must finish before session data is requested. Its
        // IllegalArgumentException reaches the caller here, unlike in the SSO variant.
        swapExchangeParams();
        Cursor cursor = doProviderQuery(ProviderUri.REQUEST_MP_DATA);
        if (cursor != null) {
            // Column 0 holds Base64 text, which is decoded before it is stored.
            byte[] mpData = extractBytesFromCursor(cursor, CURSOR_COL_MP_DATA);
            setMpDataSuccess = getMpParams().setMultiprocessData(mpData);
            cursor.close();
        }
        return setMpDataSuccess;
    }

    /**
     * Initialize multiprocess data via an SSO ticket.
     *
     * After the key exchange, the ticket is sent Base64 encoded as a query parameter,
     * and the returned data is stored together with the ticket.
     *
     * @param sso
     * @return boolean true if success
     */
    public boolean initializeSecurityJniMultiprocessDataSSO(byte[] sso) {
        boolean bRet;
        try {
            swapExchangeParams();
            // Base64.DEFAULT adds line breaks, and appendQueryParameter percent-encodes them in
            // the URI.
            String ticketStr = Base64.encodeToString(sso, Base64.DEFAULT);
            // Insertion order sets the order of the query parameters. getBaseRequest empties this
            // map.
            LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
            map.put(ProviderUri.REQUEST_MP_DATA_SSO_TICKET_PARAM, ticketStr);
            Cursor cursor = doProviderQueryWithParams(ProviderUri.REQUEST_MP_DATA_SSO, map);
            if (cursor != null) {
                byte[] mpData = extractBytesFromCursor(cursor, CURSOR_COL_MP_DATA);
                // The data returned for the ticket is stored together with the ticket.
                bRet = getMpParams().setMultiprocessDataSSO(mpData, sso);
                cursor.close();
            } else {
                bRet = false;
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Got IllegalArgumentException from swapExchangeParams - returning false");
            bRet = false;
        }

        return bRet;
    }

    /**
     * Find if a given state is set.
     *
     * @param state
     * @return true if requested
     */
    public boolean requestStateBool(String state) {
        int iRet = 0;
        Cursor cursor = doProviderQuery(ProviderUri.REQUEST_SAM_STATE);
        if (cursor != null) {
            // The state name is a column in the single row of the state query.
            int ndx = cursor.getColumnIndex(state);
            iRet = cursor.getInt(ndx);
            cursor.close();
        }
        // Only the value 1 counts as set. A null cursor gives false.
        return iRet == 1;
    }

    /**
     * Find if a given custom state is set.
     *
     * @param state
     * @return true if requested
     */
    public boolean requestStateBoolExt(String state) {
        String uri = ProviderUri.REQUEST_CUSTOM_STATE;
        // The state name goes in as the selection argument, not in the path.
        Cursor cursor = doProviderQuery(uri, state);
        boolean bRet = false;
        if (cursor != null) {
            int ndx = cursor.getColumnIndex("state_val");
            String iRetStr = cursor.getString(ndx);
            // Only "true", in any case, gives true. A null value gives false.
            bRet = Boolean.parseBoolean(iRetStr);
            cursor.close();

        }
        return bRet;
    }

    /**
     * Find the value of a given state.
     *
     * @param state
     * @return string of state from passed in column name or null if state is not found
     */
    public String requestStateString(String state) {
        String sRet = null;
        Cursor cursor = doProviderQuery(ProviderUri.REQUEST_SAM_STATE);
        if (cursor != null) {
            int ndx = cursor.getColumnIndex(state);
            if (ndx >= 0) {
                sRet = cursor.getString(ndx);
            }
            cursor.close();
        }
        return sRet;
    }

    /**
     * Update the sam state value associated with the passed in state.
     *
     * @param state
     * @param value
     */
    public void updateState(String state, boolean value) {
        ContentValues cv = new ContentValues();
        // The column name is the state, and the value is stored as a boolean.
        cv.put(state, value);
        doProviderUpdate(ProviderUri.UPDATE_SAM_STATE, cv);
    }
}
