package com.ixvalio.ibus.pegging;

import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.structures.Order;

/**
 * Gives the current price of a pegged order.
 */
public interface PeggingProvider {

    /**
     * @return the peg price, or null when none is known
     */
    Price getPrice(Order order);
}
