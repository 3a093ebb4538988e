/*
 * Hooks that update an instrument's statistics. Three get a created, corrected or cancelled trade
 * with the stats, and three get only the stats on market open, close or reset. None returns a
 * value, so changes land on the InstrumentStats passed in.
 */
package com.ixvalio.ibus.stats;

import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.messages.structures.Trade;

/**
 * Updates an instrument's statistics on trades and market events.
 */
public interface InstrumentStatsEnricher {

    void enrichInstrumentStatsOnTradeCreated(Trade trade, InstrumentStats instrumentStats);

    void enrichInstrumentStatsOnTradeCorrected(Trade trade, InstrumentStats instrumentStats);

    void enrichInstrumentStatsOnTradeCanceled(Trade trade, InstrumentStats instrumentStats);

    void enrichInstrumentStatsOnMarketOpen(InstrumentStats instrumentStats);

    void enrichInstrumentStatsOnMarketClose(InstrumentStats instrumentStats);

    void enrichInstrumentStatsOnReset(InstrumentStats instrumentStats);
}
