package com.ixvalio.ibus.monitoring;

import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.structures.NewOrderSingle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the entering time of each new order until its first execution report gives the round trip time.
 */
public class RoundTripTimeManager {

	private final ConcurrentHashMap<ClientOrderID, Long> enteringTimes = new ConcurrentHashMap<ClientOrderID, Long>();

	public void register(NewOrderSingle newOrderSingle, long enteringTime) {
		if (newOrderSingle.getClOrdID() != null) {
			// Orders without a client order id are not timed; a repeated id replaces the earlier
			// time.
			enteringTimes.put(newOrderSingle.getClOrdID(), enteringTime);
		}
	}

	/**
	 * Returns the entering time once: the order is forgotten after this call.
	 */
	public Long getEnteringTime(ClientOrderID clientOrderID) {
		// Null for a null id, an unknown order or one whose time was already taken.
		return clientOrderID == null ? null : enteringTimes.remove(clientOrderID);
	}
}
