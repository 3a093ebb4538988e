package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.UserID;

/**
 * Tells where a routed market data request goes.
 */
public interface MarketDataDestinationProvider {

	/**
	 * The user the routed request is sent to.
	 */
	UserID getDestination(Message message);
}
