package com.ixvalio.ibus.stp;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Trade;
import java.util.List;

/**
 * JMX access to trade creation, correction and cancellation.
 */
public interface StpControllerMBean {

    /**
     * Same operations as StpController, but none declares a checked exception.
     */
    List<Trade> cancelTrade(UserID modifier, Trade trade);

    List<Trade> correctTrade(UserID modifier, Trade trade);

    Trade createTrade(UserID modifier, Trade trade);
}
