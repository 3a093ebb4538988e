package com.ixvalio.stubs;

import com.ixvalio.ibus.stats.InstrumentStatsEnricher;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.messages.structures.Trade;

/**
 * Stand-in for the market statistics service for running the server without it: keeps the open,
 * high, low, last and close prices and the traded volume of an instrument's trades.
 */
public class InMemoryInstrumentStatsEnricher implements InstrumentStatsEnricher {

	public void enrichInstrumentStatsOnTradeCreated(Trade trade, InstrumentStats stats) {
		if (stats.getOpenPx() == null) {
			stats.setOpenPx(trade.getPrice());
		}
		if (stats.getHighPx() == null || trade.getPrice().compareTo(stats.getHighPx()) > 0) {
			stats.setHighPx(trade.getPrice());
		}
		if (stats.getLowPx() == null || trade.getPrice().compareTo(stats.getLowPx()) < 0) {
			stats.setLowPx(trade.getPrice());
		}
		stats.setLastPx(trade.getPrice());
		stats.setLastSize(trade.getQuantity());
		stats.setLastTradeDate(trade.getDate());
		stats.setVol(stats.getVol() == null ? trade.getQuantity() : stats.getVol().addQuantity(trade.getQuantity()));
	}

	/** A correction reprices the last trade; the volume is kept. */
	public void enrichInstrumentStatsOnTradeCorrected(Trade trade, InstrumentStats stats) {
		stats.setLastPx(trade.getPrice());
		stats.setLastSize(trade.getQuantity());
	}

	public void enrichInstrumentStatsOnTradeCanceled(Trade trade, InstrumentStats stats) {
		if (stats.getVol() != null) {
			stats.setVol(stats.getVol().substractQuantity(trade.getQuantity()));
		}
	}

	public void enrichInstrumentStatsOnMarketOpen(InstrumentStats stats) {
		enrichInstrumentStatsOnReset(stats);
	}

	public void enrichInstrumentStatsOnMarketClose(InstrumentStats stats) {
		stats.setClosePx(stats.getLastPx());
		if (stats.getLastPx() != null) {
			stats.setNotNullClosePx(stats.getLastPx());
		}
	}

	public void enrichInstrumentStatsOnReset(InstrumentStats stats) {
		stats.setOpenPx(null);
		stats.setHighPx(null);
		stats.setLowPx(null);
		stats.setLastPx(null);
		stats.setLastSize(null);
		stats.setVol(Quantity.ZERO);
	}
}
