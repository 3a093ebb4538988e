package com.ixvalio.crosser.instruments;

import com.ixvalio.ibus.stats.InstrumentStatsController;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.Trade;

/**
 * Receives market and trade lifecycle events for instruments and uses them to keep per-instrument
 * statistics available for market data snapshots.
 */
public interface InstrumentStatsManager extends InstrumentStatsController {
	/**
	 * Gets the statistics of the instrument, created on first use
	 * 
	 * @param securityID
	 *            id of the instrument
	 */
	InstrumentStats getInstrumentStats(SecurityID securityID);

	/**
	 * Fills the given market data snapshot
	 * 
	 * @param mds
	 *            the bean to fill
	 */
	void fillMarketDataSnapshot(MarketDataSnapshot mds);

	/**
	 * Called each time a Trade is created
	 * 
	 * @param tradeInfos
	 *            trade infos to send to stats
	 */
	void notifyTradeCreated(Trade tradeInfos);

	/**
	 * Called each time a market is opened
	 * 
	 * @param securityID
	 *            id of the instrument
	 */
	void notifyMarketOpened(SecurityID securityID);

	/**
	 * Called each time a market is closed
	 * 
	 * @param securityID
	 *            id of the instrument
	 */
	void notifyMarketClosed(SecurityID securityID);

	/**
	 * Called when a trade is canceled
	 * 
	 * @param deletedTrade
	 *            trade details
	 */
	void notifyTradeCanceled(Trade deletedTrade);

	/**
	 * Called when a trade is corrected
	 * 
	 * @param updatedTrade
	 *            trade details
	 */
	void notifyTradeCorrected(Trade updatedTrade);

}
