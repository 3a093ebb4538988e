package com.ixvalio.ibus.routing;

import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.RequestForQuote;
import java.util.List;

/**
 * Chooses who produces the market data of a request and who is asked to quote a request for
 * quote.
 */
public interface DistributionProvider {

    /**
     * @param potentialProducers the end points able to produce the market data
     * @return the producers to subscribe to
     */
    List<DistribEndPoint> getProducers(MarketDataRequest marketDataRequest, List<DistribEndPoint> potentialProducers);

    /**
     * Unlike getProducers, no candidate list is given; quoters are chosen from the request alone.
     */
    List<DistribEndPoint> getQuoters(RequestForQuote requestForQuote);
}
