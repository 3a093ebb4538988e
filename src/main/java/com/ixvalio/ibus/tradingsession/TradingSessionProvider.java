package com.ixvalio.ibus.tradingsession;

import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.TradingSessionID;
import com.ixvalio.messages.structures.TradingSession;
import java.util.List;

/**
 * Gives the trading sessions.
 */
public interface TradingSessionProvider {

    /**
     * Look-up of a single trading session by its identifier.
     */
    TradingSession getTradingSessionByTradingSessionID(TradingSessionID tradingSessionID);

    /**
     * @param asLookUp true to get light trading sessions fit for a look-up list
     */
    List<TradingSession> getTradingSessionsByQuery(Query query, boolean asLookUp);
}
