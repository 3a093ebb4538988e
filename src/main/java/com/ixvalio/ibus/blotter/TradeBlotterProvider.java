package com.ixvalio.ibus.blotter;

import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Trade;
import java.util.List;

/**
 * The trade history, where trades are also created, corrected and cancelled.
 */
public interface TradeBlotterProvider {

    /**
     * The fetch flags add the user, the instrument and earlier versions.
     */
    List<Trade> getTradesByQuery(Query query, boolean fetchUser, boolean fetchInstrument, boolean fetchVersions);

    /**
     * modifier is the user making the change.
     */
    Trade createTrade(UserID modifier, Trade trade);

    /**
     * @return the trades changed by the correction
     */
    List<Trade> correctTrade(UserID modifier, Trade trade);

    /**
     * @return the trades changed by the cancellation
     */
    List<Trade> cancelTrade(UserID modifier, Trade trade);
}
