/*
 * Declares the Diffie-Hellman steps for one client/server package pair; in DHProtocolParams the
 * server key comes first, then the client key, then calcDHSessionServerKey.
 */
package com.melletra.example.app.securechannel;

public interface IProtocolParams {
    /**
     * Diffie Hellman session key calculation.
     */
    public void calcDHSessionServerKey();

    public void generateClientPk();

    public void generateServerPk();

    public String getClientPackage();

    public byte[] getClientPk();

    public String getPairId();

    public String getServerPackage();

    public byte[] getServerPk();

    public void setClientPk(byte[] pk);

    public void setServerPk(byte[] pk);

}
