package com.ixvalio.stubs;

import com.ixvalio.ibus.aggregation.MarketDataDestinationProvider;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.SecurityMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the market data routing system for running the server without it: routes a
 * market data request to the source user set for its instrument, else to the default source.
 */
public class InMemoryMarketDataDestinationProvider implements MarketDataDestinationProvider {

	private final Map<String, UserID> destinations = new HashMap<String, UserID>();
	private UserID defaultDestination = UserID.createUserID("feed");

	/** Source user ID by security ID. */
	public synchronized void setDestinations(Map<String, String> destinationsBySecurityID) {
		destinations.clear();
		for (Map.Entry<String, String> entry : destinationsBySecurityID.entrySet()) {
			destinations.put(entry.getKey(), UserID.createUserID(entry.getValue()));
		}
	}

	/** Source user ID of the instruments without their own (default "feed"; empty for none). */
	public void setDefaultDestination(String userID) {
		this.defaultDestination = userID == null || userID.isEmpty() ? null : UserID.createUserID(userID);
	}

	public synchronized UserID getDestination(Message message) {
		if (message instanceof SecurityMessage && ((SecurityMessage) message).getSecurityDefinition() != null) {
			UserID destination = destinations.get(
					String.valueOf(((SecurityMessage) message).getSecurityDefinition().getSecurityID()));
			if (destination != null) {
				return destination;
			}
		}
		return defaultDestination;
	}
}
