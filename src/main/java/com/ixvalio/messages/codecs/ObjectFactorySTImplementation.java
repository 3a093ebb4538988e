package com.ixvalio.messages.codecs;

import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.DistribBean;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.messages.structures.InstrumentStatsBean;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataEntryBean;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderBean;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TradeBean;

/**
 * Allocator of the interface structures used by STMessageFactory. This default builds the plain
 * bean classes; engines extend it to build their own implementations.
 */
public class ObjectFactorySTImplementation {

	/**
	 * Every method allocates a new object on each call. An override changes only the class built
	 * for that one structure, and the others keep the bean defaults.
	 */
	public Order newOrder() {
		return new OrderBean();
	}

	public MarketDataEntry newMarketDataEntry() {
		return new MarketDataEntryBean();
	}

	public Distrib newDistrib() {
		return new DistribBean();
	}

	public InstrumentStats newInstrumentStats() {
		return new InstrumentStatsBean();
	}

	public Trade newTrade() {
		return new TradeBean();
	}
}
