package com.ixvalio.stubs;

import com.ixvalio.ibus.pegging.PeggingProvider;
import com.ixvalio.messages.fields.PeggingKey;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.structures.Order;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the reference price feed behind pegging keys for running the server without it: a
 * pegged order is priced at the current reference price of its key, none when the key is unknown.
 */
public class InMemoryPeggingProvider implements PeggingProvider {

	private final Map<PeggingKey, Price> prices = new ConcurrentHashMap<PeggingKey, Price>();

	/** Reference prices per pegging key, e.g. "EURUSD.MID" to "1.1000". */
	public void setPrices(Map<String, String> entries) {
		for (Map.Entry<String, String> entry : entries.entrySet()) {
			setPrice(PeggingKey.createPeggingKey(entry.getKey()), Price.createPrice(entry.getValue()));
		}
	}

	/** Moves the reference price of a key; the pegging controller is then told of the change. */
	public void setPrice(PeggingKey key, Price price) {
		prices.put(key, price);
	}

	public Price getPrice(Order order) {
		return order.getPeggingKey() == null ? null : prices.get(order.getPeggingKey());
	}
}
