/*
 * Feeds an incoming market-data snapshot to the shared aggregation engine after recording
 * per-venue and all-venue counters for snapshot count, entry count and depth. When the static
 * incomingMarketDataFilter is set, the engine receives whatever snapshots the filter returns
 * instead of the original, which may be none or several. No node-activity or replication check is
 * made here.
 */
package com.ixvalio.st.commands.marketdata;

import com.ixvalio.ibus.aggregation.IncomingMarketDataFilter;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketDataSnapshotCommand extends MarketDataCommand<MarketDataSnapshot> {

    private static final String NAME = MarketDataSnapshotCommand.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(NAME);

    public static IncomingMarketDataFilter incomingMarketDataFilter;

    private static final LatencyMonitor latencyMonitor = Monitor.getLatencyMonitor("MdsProcessingLatency");

    public MarketDataSnapshotCommand() {
    }

    public MarketDataSnapshotCommand(MarketDataSnapshot message) {
        super(message);
    }

    @Override
    protected void execute() {
        UserID senderSubID = getMessage().getMessageRouting().getSenderSubID();

        // monitoring
        Monitor.getDataMonitor("IncomingMdsNumber,venue=" + senderSubID).increment(1L);
        Monitor.getDataMonitor("IncomingMdsNumber,venue=ALL").increment(1L);
        // Entries count both sides, while depth is the deeper side: 5 bids and 3 offers add 8
        // entries and a depth of 5.
        int nbEntries = getMessage().getBidEntryCount() + getMessage().getOfferEntryCount();
        Monitor.getDataMonitor("MarketDataEntryNumber,venue=" + senderSubID).increment(nbEntries);
        Monitor.getDataMonitor("MarketDataEntryNumber,venue=ALL").increment(nbEntries);
        int depth = Math.max(getMessage().getBidEntryCount(), getMessage().getOfferEntryCount());
        Monitor.getAverageDataMonitor("Depth,venue=" + senderSubID).addValue(depth);
        Monitor.getAverageDataMonitor("Depth,venue=ALL").addValue(depth);

        // Timing starts after the counters, so it measures only filtering and aggregation; the
        // finally block also stops it on the early return.
        latencyMonitor.start();
        try {
            if (incomingMarketDataFilter != null) {
                List<MarketDataSnapshot> snapshots = incomingMarketDataFilter.filter(message);
                for (MarketDataSnapshot marketDataSnapshot : snapshots) {
                    aggregationEngine.onMarketDataSnapshot(marketDataSnapshot);
                }
                return;
            }
            aggregationEngine.onMarketDataSnapshot(message);
        } finally {
            latencyMonitor.stop();
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Logger getLog() {
        return log;
    }
}
