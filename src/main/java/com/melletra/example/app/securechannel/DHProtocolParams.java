package com.melletra.example.app.securechannel;

import com.melletra.security.app.IKeystoreManagerException;

/**
 * Holds the Diffie-Hellman state for one client/server pair. Every native call is keyed by the
 * pair id, so both sides must build the same id. Each public key can be set at most once.
 */
public class DHProtocolParams implements IProtocolParams, IMultiprocessParams {

    private static final String TAG = "DHProtocolParams";

    private final String mClientPackage;
    private final String mServerPackage;

    private byte[] mClientPk;
    private String mPairId;
    private byte[] mServerPk;


    /**
     * Package-private constructor.
     * @param pairId
     * @param clientPkg
     * @param serverPkg
     */
    DHProtocolParams(final String pairId, final String clientPkg, final String serverPkg) {
        this.mPairId = pairId;
        this.mClientPackage = clientPkg;
        this.mServerPackage = serverPkg;
    }

    /**
     *
     * @param clientPkg
     * @param serverPkg
     * @return DHProtocolParams for ISecureChannelSender
     */
    public static DHProtocolParams createClient(final String clientPkg, final String serverPkg) {
        // The pair id is "client:server", for example "a.b:c.d". createServer builds it from the
        // same arguments, so the sender and the receiver agree on it.
        return new DHProtocolParams(generatePairId(clientPkg, serverPkg), clientPkg, serverPkg);
    }

    /**
     * Multiprocess data initialization args for Client-Type objects.
     * @param clientPackage
     * @return DHProtocolParams for ISecureChannelSender.
     */
    public static DHProtocolParams createForMpClient(final String clientPackage) {
        // For package p the id is "p.forClient:p.forClient", and p is both the client package and
        // the server package.
        final String clientPairPhrase = clientPackage + ".forClient";
        final String serverPairPhrase = clientPackage + ".forClient";
        return new DHProtocolParams(generatePairId(serverPairPhrase, clientPairPhrase), clientPackage, clientPackage);
    }

    /**
     * Multiprocess data initialization args for Server-Type objects.
     * @param serverPackage
     * @return DHProtocolParams for ISecureChannelReceiver.
     */
    public static DHProtocolParams createForMpServer(final String serverPackage) {
        // For package p the id is "p.forServer:p.forServer", which differs from the client id for
        // the same package.
        final String clientPairPhrase = serverPackage + ".forServer";
        final String serverPairPhrase = serverPackage + ".forServer";
        return new DHProtocolParams(generatePairId(serverPairPhrase, clientPairPhrase), serverPackage, serverPackage);
    }

    /**
     * Gives "c.forClient:s.forClient", which is a different id from the one createClient builds
     * for the same packages.
     */
    public static DHProtocolParams createForSSOClient(String clientPackage, String serverPackage) {
        String clientPairPhrase = clientPackage + ".forClient";
        final String serverPairPhrase = serverPackage + ".forClient";
        return new DHProtocolParams(generatePairId(clientPairPhrase, serverPairPhrase), clientPackage, serverPackage);
    }

    /**
     *
     * @param clientPkg
     * @param serverPkg
     * @return DHProtocolParams for ISecureChannelReceiver.
     */
    public static DHProtocolParams createServer(final String clientPkg, final String serverPkg) {
        return new DHProtocolParams(generatePairId(clientPkg, serverPkg), clientPkg, serverPkg);
    }

    /**
     * The id is used exactly as given, so both sides must pass the same string.
     */
    public static DHProtocolParams createWithCustomId(final String overridePairId, final String clientPackage, final String serverPackage) {
        return new DHProtocolParams(overridePairId, clientPackage, serverPackage);
    }

    /**
     * Neither part is escaped, so "a:b" with "c" and "a" with "b:c" both give "a:b:c".
     */
    private static String generatePairId(final String client, final String server) {
        return String.format("%s:%s", client, server);
    }

    /**
     * Throws if the field already holds a value. This makes fields that are set after construction
     * write-once.
     */
    private void simulateFinality(Object obj) {
        if (obj != null) {
            throw new IllegalArgumentException("Finality enforcement: attempt to modify object.");
        }
    }
    private void validateNotNull(Object obj) {
        if (null == obj) {
            throw new IllegalArgumentException("Object is null!");
        }
    }


    @Override
    public void calcDHSessionServerKey() {
        if (mClientPk == null) {
            throw new IllegalArgumentException("Client Public Key not set!");
        }
        SecureFileTransferDH.calculateServerSessionKey(getPairId(), mClientPk);
    }

    @Override
    public void generateClientPk() {
        // the server public key must already be set
        validateNotNull(mServerPk);
        // mClientPk may only be set once
        simulateFinality(mClientPk);

        // The client key is derived from the server key, so generateServerPk or setServerPk must
        // run first. A second call throws IllegalArgumentException.
        mClientPk = SecureFileTransferDH.getClientPublicKey(mPairId, mServerPk);

    }

    @Override
    public void generateServerPk() {
        // mServerPk may only be set once
        simulateFinality(mServerPk);

        // A second call throws IllegalArgumentException.
        mServerPk = SecureFileTransferDH.getServerPublicKey(mPairId);

    }

    @Override
    public String getClientPackage() {
        return mClientPackage;
    }

    @Override
    public byte[] getClientPk() {
        // Returns the field itself, which is null until a key is set.
        return mClientPk;
    }

    @Override
    public byte[] getMultiprocessData() {
        return SecureFileTransferDH.getMultiProcessData(getPairId());
    }

    /**
     * <p>Generate shared multi process data using the get/set SSO methods.</p>
     *
     * @param ssoTicket   - sso ticket information from other side
     * @param clientLogin
     * @return session data
     * @throws IKeystoreManagerException
     */
    @Override
    public byte[] getMultiprocessDataSSO(byte[] ssoTicket, final String clientLogin)
            throws IKeystoreManagerException {
        return SecureFileTransferDH.getMultiProcessDataSSO(getPairId(), ssoTicket, clientLogin);
    }

    @Override
    public String getPairId() {
        return mPairId;
    }

    @Override
    public String getServerPackage() {
        return mServerPackage;
    }

    @Override
    public byte[] getServerPk() {
        return mServerPk;
    }

    @Override
    public void setClientPk(byte[] pk) {
        // mClientPk may only be set once
        simulateFinality(mClientPk);

        // Passing null passes the check and leaves the key settable again.
        mClientPk = pk;
    }

    /*
     * Instead of sending initial message/key exchange, set the shared key data immediately.
     */
    @Override
    public boolean setMultiprocessData(byte[] sessionId) {
        // The other process must hold params with the same pair id.
        return SecureFileTransferDH.setMultiProcessData(getPairId(), sessionId);
    }

    /**
     * Stores the multiprocess data for this pair, using the data returned by the other side and
     * the ticket it was returned for, via
     * {@link SecureFileTransferDH#setMultiProcessDataSSO(String, byte[], byte[])}.
     *
     * @param id
     * @param ticket
     * @return true if successful, false if not
     */
    @Override
    public boolean setMultiprocessDataSSO(byte[] id, byte[] ticket) {
        return SecureFileTransferDH.setMultiProcessDataSSO(getPairId(), id, ticket);
    }

    @Override
    public void setServerPk(byte[] pk) {
        // mServerPk may only be set once
        simulateFinality(mServerPk);

        // Passing null passes the check and leaves the key settable again.
        mServerPk = pk;
    }

}
