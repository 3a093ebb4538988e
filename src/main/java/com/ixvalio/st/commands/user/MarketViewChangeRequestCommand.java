/*
 * Applies one market view change, picked by a change type character, through the
 * MarketViewProvider: create, rename or delete a view, or add, update or remove a channel. Each
 * call is timed by its own latency monitor. The provider builds the report, and this command fills
 * in the request ID, the routing back to the sender and the custom fields before sending it
 * through the current transaction. Any throwable from the switch sends a KO report with the
 * exception message instead and marks the command rejected.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.marketview.MarketViewProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.MarketViewChangeStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Channel;
import com.ixvalio.messages.structures.Market;
import com.ixvalio.messages.structures.MarketViewChangeReport;
import com.ixvalio.messages.structures.MarketViewChangeRequest;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketViewChangeRequestCommand extends UserCommand<MarketViewChangeRequest> {

    private static final String NAME = "MarketViewChangeRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    // global dependencies
    private final MarketViewProvider marketViewProvider;

    /**
     * There is one static monitor per change type, shared by all instances, so each operation's
     * latency is tracked apart from the others.
     */
    private static final LatencyMonitor createMarketViewLatencyMonitor = Monitor.getLatencyMonitor("MarketViewProvider_createMarketViewProcessingLatency");
    private static final LatencyMonitor renameMarketViewLatencyMonitor = Monitor.getLatencyMonitor("MarketViewProvider_renameMarketViewProcessingLatency");
    private static final LatencyMonitor deleteMarketViewLatencyMonitor = Monitor.getLatencyMonitor("MarketViewProvider_deleteMarketViewProcessingLatency");
    private static final LatencyMonitor addChannelLatencyMonitor = Monitor.getLatencyMonitor("MarketViewProvider_addChannelProcessingLatency");
    private static final LatencyMonitor updateChannelLatencyMonitor = Monitor.getLatencyMonitor("MarketViewProvider_updateChannelProcessingLatency");
    private static final LatencyMonitor removeChannelLatencyMonitor = Monitor.getLatencyMonitor("MarketViewProvider_removeChannelProcessingLatency");

    public MarketViewChangeRequestCommand(MarketViewChangeRequest message, MarketViewProvider marketViewProvider) {
        super(message);
        this.marketViewProvider = marketViewProvider;
    }

    @Override
    protected void execute() {

        UserID senderSubID = message.getMessageRouting().getSenderSubID();

        // Stays null until a case assigns the provider's report.
        MarketViewChangeReport report = null;

        try {
            // Cases compare against character literals '0' to '5'; for example, change type '3' is
            // the value 51.
            switch (message.getMarketViewChangeType().getValue()) {
                case '0': { // Create MarketView

                    Market market = message.getMarket();

                    // The monitor starts before the try and stops in finally, so a throwing
                    // provider still closes the timing.
                    createMarketViewLatencyMonitor.start();

                    try {
                        report = marketViewProvider.createMarketView(market, senderSubID);
                    } finally {
                        createMarketViewLatencyMonitor.stop();
                    }

                    break;
                }
                case '1': { // rename marketview

                    Market market = message.getMarket();

                    renameMarketViewLatencyMonitor.start();

                    try {
                        // Rename is carried out by the provider's updateMarketView.
                        report = marketViewProvider.updateMarketView(market, senderSubID);
                    } finally {
                        renameMarketViewLatencyMonitor.stop();
                    }

                    break;
                }
                case '2': { // Delete MarketView

                    Market market = message.getMarket();

                    deleteMarketViewLatencyMonitor.start();

                    try {
                        report = marketViewProvider.deleteMarketView(market, senderSubID);
                    } finally {
                        deleteMarketViewLatencyMonitor.stop();
                    }

                    break;
                }
                case '3': { // Add Channel

                    Market market = message.getMarket();
                    // The channel cases pass both the market and the channel, each read from the
                    // request.
                    Channel channel = message.getChannel();

                    addChannelLatencyMonitor.start();
                    try {
                        report = marketViewProvider.addChannel(market, channel, senderSubID);
                    } finally {
                        addChannelLatencyMonitor.stop();
                    }

                    break;
                }
                case '4': { //Update Channel

                    Market market = message.getMarket();
                    Channel channel = message.getChannel();

                    updateChannelLatencyMonitor.start();

                    try {
                        report = marketViewProvider.updateChannel(market, channel, senderSubID);
                    } finally {
                        updateChannelLatencyMonitor.stop();
                    }

                    break;
                }
                case '5': { //Remove Channel

                    Market market = message.getMarket();
                    Channel channel = message.getChannel();

                    removeChannelLatencyMonitor.start();
                    try {
                        report = marketViewProvider.removeChannel(market, channel, senderSubID);
                    } finally {
                        removeChannelLatencyMonitor.stop();
                    }

                    break;
                }
            }
        } catch (Throwable e) {
            log.error("Error while processing MarketViewChangeRequest: ", e);
            rejectMarketViewChangeRequest(e.getMessage());
            // Returning keeps the success path from also touching and sending a report.
            return;
        }

        // These fields are set after the provider returns, so they override any request ID, target
        // or custom fields the provider put in the report.
        report.setMVCReqID(message.getMVCReqID());
        report.getMessageRouting().setTargetSubID(senderSubID);
        report.copyCustomFieldsFrom(message);

        AbstractTransaction.getCurrent().sendMessage(report);
    }

    private void rejectMarketViewChangeRequest(String reason) {
        // The base-class flag is set both for provider failures and for rejects coming through the
        // overrides.
        commandRejected = true;
        UserID senderSubID = message.getMessageRouting().getSenderSubID();

        MarketViewChangeReport report = STMessageFactory.newMarketViewChangeReport();
        report.setStatus(MarketViewChangeStatus.KO());
        report.setReason(reason);
        report.setMVCReqID(message.getMVCReqID());
        report.getMessageRouting().setTargetSubID(senderSubID);

        AbstractTransaction.getCurrent().sendMessage(report);
    }

    @Override
    public void reject(String s) {
        rejectMarketViewChangeRequest(s);
    }

    @Override
    public void reject(Throwable e) {
        // Delegates through reject(String), so the KO report is built in one place.
        reject(e.getMessage());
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
