package com.ixvalio.services;

import com.ixvalio.messages.Message;

/**
 * A stage of the message invocation chain: takes a message for processing or delivery.
 */
public interface BaseInvokationService {

	void sendMessage(Message message);
}
