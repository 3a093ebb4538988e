package com.ixvalio.ibus.checking;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.SecurityMessage;

/**
 * Custom checks of incoming messages. Each method returns the reason to refuse the message, or
 * null when it is accepted.
 */
public interface MessageCheckingProvider {

    /**
     * Check applied to the message alone; a non-null text refuses it.
     */
    String checkMessage(Message message);

    /**
     * @param order the order acted on, or null for a new order
     */
    String checkMessageForOrder(Order order, Message message);

    /**
     * @param rfq the request for quote acted on, or null for a new request
     */
    String checkMessageForRFQ(RequestForQuote rfq, SecurityMessage message);
}
