package com.ixvalio.ibus.distribution;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import java.util.Collection;

/**
 * Tells the sources of a request and the subscribers a snapshot goes to.
 */
public interface MarketDataDistributionProvider {

	/**
	 * Users the request's market data is taken from.
	 */
	Collection<UserID> getSources(MarketDataRequest mdr);

	/**
	 * Those of the given subscribers that receive this snapshot.
	 */
	Collection<UserID> getDistribution(MarketDataSnapshot mds, Collection<UserID> subscribers);
}
