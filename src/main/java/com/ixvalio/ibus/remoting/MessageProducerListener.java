package com.ixvalio.ibus.remoting;

import com.ixvalio.messages.Message;

/**
 * Sees every message the server sends.
 */
public interface MessageProducerListener {

    /**
     * Called for each outgoing message, with the message itself.
     */
    void onMessage(Message message);
}
