package com.ixvalio.ibus.tradingsession;

import com.ixvalio.messages.structures.TradingSessionList;

/**
 * A trading session provider that also takes in the trading session lists sent to the server.
 */
public interface TradingSessionMaster extends TradingSessionProvider {

    /**
     * Takes a list sent to the server, besides serving the provider's look-ups.
     */
    void onTradingSessionList(TradingSessionList tradingSessionList);
}
