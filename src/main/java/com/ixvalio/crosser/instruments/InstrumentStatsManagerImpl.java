/*
 * Keeps one InstrumentStats per SecurityID in an in-memory concurrent cache, building each entry
 * on first use and naming it after the instrument's symbol. Trade and market events look up the
 * entry, let the InstrumentStatsEnricher update it in place, then write it through the current
 * AbstractTransaction, so those notify methods need a transaction already current on the calling
 * thread. Reset and invalidate instead acquire the instrument and run their own persisting
 * transaction, releasing the instrument in a finally block. fillMarketDataSnapshot reads the same
 * cached entries to populate outgoing snapshots.
 */
package com.ixvalio.crosser.instruments;

import com.ixvalio.exception.IxvaLioException;
import com.ixvalio.ibus.instruments.InstrumentProvider;
import com.ixvalio.ibus.stats.InstrumentStatsEnricher;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentStatsManagerImpl implements InstrumentStatsManager {

    private static Logger log = LoggerFactory.getLogger(InstrumentStatsManagerImpl.class);

    private final InstrumentProvider instrumentProvider;
    protected final InstrumentStatsEnricher instrumentStatsEnricher;
    /**
     * ConcurrentHashMap rejects null keys, so a null SecurityID throws on lookup rather than
     * creating an entry.
     */
    private final Map<SecurityID, InstrumentStats> instrumentStatsBySecurityID = new ConcurrentHashMap<SecurityID, InstrumentStats>();

    public InstrumentStatsManagerImpl(InstrumentProvider instrumentProvider, InstrumentStatsEnricher instrumentStatsEnricher) {
        this.instrumentProvider = instrumentProvider;
        this.instrumentStatsEnricher = instrumentStatsEnricher;
    }

    /**
     * get the InstrumentStats from the cache. If there is no InstrumentStats object attached to the securityID,
     * a new one is created.
     *
     * @param securityID The security ID, which is also the cache key
     * @return a InstrumentStats instance.
     */
    public InstrumentStats getInstrumentStats(SecurityID securityID) {

        // The lookup and the later put are separate calls, so the cache holds whichever entry was
        // put last for a given ID.
        InstrumentStats instrumentStats = instrumentStatsBySecurityID.get(securityID);
        if (instrumentStats == null) {
            instrumentStats = STMessageFactory.newInstrumentStats(securityID);
            // The entry is put in the cache only after its name is set, so an exception while
            // reading the definition leaves the cache unchanged.
            SecurityDefinition securityDefinition = instrumentProvider.getInstrumentBySecurityID(securityID);
            instrumentStats.setSecurityName(securityDefinition.getSymbol());
            instrumentStatsBySecurityID.put(securityID, instrumentStats); 
        }
        return instrumentStats;
    }

    @Override
    public void fillMarketDataSnapshot(MarketDataSnapshot mds) {

        // The instrument comes from the snapshot's own definition, so a snapshot for an instrument
        // with no statistics yet caches a fresh, unenriched entry as a side effect.
        SecurityID secID = mds.getSecurityDefinition().getSecurityID();
        InstrumentStats instrumentStats = getInstrumentStats(secID);
        mds.setLastPx(instrumentStats.getLastPx());
        mds.setLastSize(instrumentStats.getLastSize());
        mds.setHighPx(instrumentStats.getHighPx());
        mds.setLowPx(instrumentStats.getLowPx());
        mds.setOpenPx(instrumentStats.getOpenPx());
        mds.setClosePx(instrumentStats.getClosePx());
        mds.setNotNullClosePx(instrumentStats.getNotNullClosePx());
        mds.setLastPxDirection(instrumentStats.getLastPxDirection());
        mds.setLastNegoSize(instrumentStats.getLastNegoSize());
        mds.setVol(instrumentStats.getVol());
        mds.setNegotiationID(instrumentStats.getNegotiationID());
        mds.setNegotiationState(instrumentStats.getNegotiationState());
        DateField lastTradeDate = instrumentStats.getLastTradeDate();
        // The stats' DateField instance is shared, no new instance is created
        mds.setLastTradeDate(lastTradeDate);
    }

  

    /**
     * Callback method that allows InstrumentStats statistics calculation
     *
     * @param trade
     */
    @Override
    public void notifyTradeCreated(Trade trade) {
        SecurityID securityID;
        // A trade without its own security definition takes the instrument from its buyer order
        // instead.
        if(trade.getSecurityDefinition() != null) {
	        securityID = trade.getSecurityDefinition().getSecurityID();
        } else {
            securityID = trade.getBuyerOrder().getSecurityDefinition().getSecurityID();
        }
        
        InstrumentStats instrumentStats = getInstrumentStats(securityID);
        // The enricher changes the cached instance itself, so no put is needed afterwards; the
        // write then records the updated figures in the current transaction.
        instrumentStatsEnricher.enrichInstrumentStatsOnTradeCreated(trade, instrumentStats);
        AbstractTransaction.getCurrent().writeInstrumentStats(instrumentStats);
    }

	@Override
    public void notifyMarketOpened(SecurityID securityID) {
        // Same lookup, enrich and write sequence as for trades, keyed directly by the given
        // SecurityID.
        InstrumentStats instrumentStats = getInstrumentStats(securityID);
        instrumentStatsEnricher.enrichInstrumentStatsOnMarketOpen(instrumentStats);
        AbstractTransaction.getCurrent().writeInstrumentStats(instrumentStats);
    }

    @Override
    public void notifyMarketClosed(SecurityID securityID) {
        InstrumentStats instrumentStats = getInstrumentStats(securityID);
        instrumentStatsEnricher.enrichInstrumentStatsOnMarketClose(instrumentStats);
        AbstractTransaction.getCurrent().writeInstrumentStats(instrumentStats);
    }

    /**
     * Callback method that allows InstrumentStats statistics calculation
     *
     * @param trade
     */
    @Override
    public void notifyTradeCorrected(Trade trade) {
        SecurityID securityID;
        // Same fallback to the buyer order's instrument as for created trades.
        if(trade.getSecurityDefinition() != null) {
	        securityID = trade.getSecurityDefinition().getSecurityID();
        } else {
            securityID = trade.getBuyerOrder().getSecurityDefinition().getSecurityID();
        }
        
        InstrumentStats instrumentStats = getInstrumentStats(securityID);
        // Corrections go through the same cached instance, so they build on whatever earlier trade
        // events left in it.
        instrumentStatsEnricher.enrichInstrumentStatsOnTradeCorrected(trade, instrumentStats);
        AbstractTransaction.getCurrent().writeInstrumentStats(instrumentStats);
    }

    /**
     * Callback method that allows InstrumentStats statistics calculation
     *
     * @param trade
     */
    @Override
    public void notifyTradeCanceled(Trade trade) {
        SecurityID securityID;
        // Same fallback to the buyer order's instrument as for created trades.
        if(trade.getSecurityDefinition() != null) {
	        securityID = trade.getSecurityDefinition().getSecurityID();
        } else {
            securityID = trade.getBuyerOrder().getSecurityDefinition().getSecurityID();
        }
        
        InstrumentStats instrumentStats = getInstrumentStats(securityID);
        instrumentStatsEnricher.enrichInstrumentStatsOnTradeCanceled(trade, instrumentStats);
        AbstractTransaction.getCurrent().writeInstrumentStats(instrumentStats);
    }

    /**
     * Put the specified InstrumentStats objects into the cache
     * @param instrumentStatsList The InstrumentStats to put
     */
    public void invalidateInstrumentStats(List<InstrumentStats> instrumentStatsList) {
    	// Each entry is keyed by its own SecurityID, replacing any cached instance; if the list
    	// repeats an ID the last one wins, and an empty list changes nothing.
    	for (InstrumentStats instrumentStats : instrumentStatsList) {
            instrumentStatsBySecurityID.put(instrumentStats.getSecurityID(), instrumentStats);
        }
    }


    /**
     * Reload and updates this InstrumentStats into memory
     *
     * @param securityID the InstrumentStats security id to reload.
     */
    @Override
    public void invalidateInstrumentStats(SecurityID securityID) {
        // The instrument is acquired before the persisting transaction begins, and the finally
        // block releases it whether the begin, commit or rollback succeeds or throws.
        AbstractTransaction.getCurrent().acquireInstrument(securityID);
        try {
            AbstractTransaction.getCurrent().beginPersistingTransaction();
            try {
                InstrumentStats instrumentStats = getInstrumentStats(securityID);
                if (instrumentStats != null) {
                    instrumentStatsBySecurityID.put(securityID, instrumentStats);
                }
                AbstractTransaction.getCurrent().commitPersistingTransaction();
            } catch (Throwable t) {
                log.error("Cannot invalidate instrument stats [securityID #" + securityID + "]", t);
                AbstractTransaction.getCurrent().rollbackPersistingTransaction();
            }
        } finally {
            AbstractTransaction.getCurrent().releaseInstrument(securityID);
        }
    }

    public void resetInstrumentStats(SecurityID securityID) {
        // Uses the same acquire, begin, commit or rollback, release order as
        // invalidateInstrumentStats.
        AbstractTransaction.getCurrent().acquireInstrument(securityID);
        try {
            AbstractTransaction.getCurrent().beginPersistingTransaction();
            try {
                InstrumentStats instrumentStats = getInstrumentStats(securityID);
                // The reset is applied to the cached instance and written before commit, so a
                // failure rolls the write back with the rest of the transaction.
                instrumentStatsEnricher.enrichInstrumentStatsOnReset(instrumentStats);
                AbstractTransaction.getCurrent().writeInstrumentStats(instrumentStats);
                AbstractTransaction.getCurrent().commitPersistingTransaction();
            } catch (Throwable t) {
                log.error("Cannot reset instrument stats [securityID #" + securityID + "]", t);
                AbstractTransaction.getCurrent().rollbackPersistingTransaction();
            }
        } finally {
            AbstractTransaction.getCurrent().releaseInstrument(securityID);
        }
    }

    /**
     * Not implemented: always throws a IxvaLioException.
     * @param instrumentStats instrumentStats object to update in memory
     */
    public void updateInstrumentStats(InstrumentStats instrumentStats) {
        throw new IxvaLioException("Not implemented yet");
    }


}
