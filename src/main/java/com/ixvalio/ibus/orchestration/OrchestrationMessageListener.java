package com.ixvalio.ibus.orchestration;

import com.ixvalio.messages.Message;

/**
 * Sees the messages going into and out of the orchestrator.
 */
public interface OrchestrationMessageListener {

    /**
     * Called for each message into and out of the orchestrator.
     */
    void onIncomingMessage(Message message);

    void onOutGoingMessage(Message message);
}
