package com.ixvalio.ibus.enriching;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.RequestForQuote;

/**
 * Enriches messages before the server processes or sends them. Each method returns the message
 * to use instead, or null to keep the original.
 */
public interface MessageEnricher {

    /**
     * @param order the order concerned, or null
     */
    Message enrichMessageForOrder(Message message, Order order);

    /**
     * @param rfq the request for quote concerned, or null for a new request
     */
    Message enrichMessageForRFQ(Message message, RequestForQuote rfq);
}
