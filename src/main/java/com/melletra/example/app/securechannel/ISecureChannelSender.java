package com.melletra.example.app.securechannel;

import java.io.IOException;

public interface ISecureChannelSender {

    /**
     * Sends a source file to the destination file with secure channel protection.
     *
     * @param sourceFile
     * @param destFile
     * @return session key data
     * @throws IOException
     */
    public byte[] sendFile(String sourceFile, String destFile) throws IOException;

    /**
     * Exchange public keys between Sender and Receiver.
     */
    public void swapExchangeParams();

    /**
     * Retrieve the ProtocolParams object member.
     *
     * @return
     */
    public IProtocolParams getParams();
}
