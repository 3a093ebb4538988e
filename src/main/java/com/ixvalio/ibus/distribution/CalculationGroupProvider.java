/*
 * Contract for placing a market data request into a calculation group, given the sources serving
 * it, and for releasing it when the request is cancelled. It is also told of user connections and
 * disconnections, and lets listeners register for calculation group changes.
 */
package com.ixvalio.ibus.distribution;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.MarketDataRequest;
import java.util.Collection;

/**
 * Assigns market data requests to calculation groups.
 */
public interface CalculationGroupProvider {

	CalculationGroup assignCalculationGroup(MarketDataRequest mdr, Collection<UserID> sources);

	void unassignCalculationGroup(CancelMarketDataRequest cmdr);

	void addCalculationGroupListener(CalculationGroupListener listener);

	void onUserConnection(UserID userID);

	void onUserDisconnection(UserID userID);
}
