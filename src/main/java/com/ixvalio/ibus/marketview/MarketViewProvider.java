package com.ixvalio.ibus.marketview;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Channel;
import com.ixvalio.messages.structures.Market;
import com.ixvalio.messages.structures.MarketViewChangeReport;
import java.util.List;
import java.util.Map;

/**
 * Keeps the market views of the users: markets and the channels they are made of.
 */
public interface MarketViewProvider {

    /**
     * @param customFields custom fields of the request, passed through to the provider
     */
    List<Market> getMarkets(UserID userID, Map<String, Object> customFields);

    /**
     * Each change is made on behalf of requester and returns a report of it.
     */
    MarketViewChangeReport createMarketView(Market market, UserID requester);

    MarketViewChangeReport updateMarketView(Market market, UserID requester);

    MarketViewChangeReport deleteMarketView(Market market, UserID requester);

    /**
     * Channel changes apply to the given market.
     */
    MarketViewChangeReport addChannel(Market market, Channel channel, UserID requester);

    MarketViewChangeReport updateChannel(Market market, Channel channel, UserID requester);

    MarketViewChangeReport removeChannel(Market market, Channel channel, UserID requester);
}
