package com.melletra.example.app.securechannel;

/**
 * Receiver side of the exchange. The parameters travel as a single int in each direction.
 */
public interface ISecureChannelReceiver {

    /**
     * Exchange parameters of the receiver side.
     *
     * @return integer for parameter exchange.
     */
    public int getReceiverExchangeParams();

    /**
     * Set the exchange parameters of the sender side.
     *
     * @param sim
     */
    public void setSenderExchangeParams(int sim);
}
