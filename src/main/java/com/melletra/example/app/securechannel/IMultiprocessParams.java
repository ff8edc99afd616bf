package com.melletra.example.app.securechannel;

import com.melletra.security.app.IKeystoreManagerException;

/**
 * Shares a session between two processes. One side calls a get method and sends the result, and
 * the other side passes it to the matching set method. The SSO pair also carries the ticket.
 */
public interface IMultiprocessParams {

    /**
     * <p>Generate shared multi process data using the get/set methods.
     * It's assumed that the caller will fetch the resulting sessionId and send it to the other process
     * for {@link #setMultiprocessData(byte[])}</p>
     *
     * @return session data
     */
    public byte[] getMultiprocessData();

    /**
     * <p>Generate shared multi process data using the get/set SSO methods.</p>
     *
     * @param ssoTicket   - sso ticket information from other side
     * @param clientLogin
     * @return session data
     * @throws IKeystoreManagerException
     */
    public byte[] getMultiprocessDataSSO(byte[] ssoTicket, String clientLogin)
            throws IKeystoreManagerException;

    /**
     * <p>Receive shared multi process data using the get/set methods</p>
     *
     * @param sessionId
     */
    public boolean setMultiprocessData(final byte[] sessionId);

    /**
     * Receive the shared multi process data using the get/set SSO ticket methods.
     * @param id
     * @param ticket
     * @return true if success, false if not
     */
    public boolean setMultiprocessDataSSO(final byte[] id, final byte[] ticket);
}
