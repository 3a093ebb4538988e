/*
 * Answers a trade-list query from the TradeBlotterProvider. Only request type 50 is handled: the
 * provider is queried with the request's fetch flags while a shared latency monitor times the
 * call. The trades are split into chunks of maxPacketLength and each chunk goes out as an OK
 * TradeList addressed to the sender, with only the final chunk flagged as the last packet. Any
 * throwable during the lookup becomes a single KO TradeList, including a missing provider or an
 * unhandled request type.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.blotter.TradeBlotterProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TradeList;
import com.ixvalio.messages.structures.TradeListRequest;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradeListRequestCommand extends UserCommand<TradeListRequest> {
    private static final String NAME = "TradeListRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    private final TradeBlotterProvider tradeBlotterProvider;
    /**
     * Chunk size passed to Tools.splitList, bounding how many trades go into one outgoing
     * TradeList.
     */
    private final int maxPacketLength;

    /**
     * Static, so one monitor is shared by every instance of this command.
     */
    private final static LatencyMonitor tradeBlotterLatencyMonitor = Monitor
            .getLatencyMonitor("TradeBlotterProvider_getTradesByQueryProcessingLatency");

    public TradeListRequestCommand(TradeListRequest message, TradeBlotterProvider tradeBlotterProvider, int maxPacketLength) {
        super(message);
        this.tradeBlotterProvider = tradeBlotterProvider;
        this.maxPacketLength = maxPacketLength;
    }

    @Override
    protected void execute() {

        List<Trade> trades = new ArrayList<>();

        Throwable exceptionOccured = null;
        log.info("sendTradeListRequest ==> " + message);
        try {
            if (tradeBlotterProvider == null) {
                throw new RuntimeException("This node has no Trade Blotter Provider");
            }
            int requestType = message.getRequestType().getValue();
            // Unset flags default to fetching user and instrument but not versions.
            boolean fetchUser = message.isSetFetchUser() ? message.getFetchUser() : true;
            boolean fetchInstrument = message.isSetFetchInstrument() ? message.getFetchInstrument() : true;
            boolean fetchVersions = message.isSetFetchVersions() ? message.getFetchVersions() : false;
            // Process the request
            switch (requestType) {
            case 50:
                tradeBlotterLatencyMonitor.start();
                try {
                    trades = tradeBlotterProvider.getTradesByQuery(message.getQuery(), fetchUser, fetchInstrument, fetchVersions);
                } finally {
                    // Stopping in finally keeps start and stop paired even when the query throws.
                    tradeBlotterLatencyMonitor.stop();
                }
                break;
            default:
                // Should not happen
                throw new IllegalArgumentException("Unhandled Trade Request type: " + message.getRequestType());
            }
        } catch (Throwable ex) {
            // Catching Throwable turns every failure, errors included, into a rejection; the
            // detail goes only to the log, and the client sees a generic reason.
            log.error("Error while processing tradelist: " + message, ex);
            exceptionOccured = ex;
        }
        // Sending happens outside the try, so a failure while sending the list is not turned into
        // a rejection here.
        if (exceptionOccured == null) {
            log.info(trades.size() + " trades found for " + message.getQuery().getValue());
            sendTradeListBack(message, trades);
        } else {
            rejectTradeListRequest("Technical incident");
        }

    }

    /**
     * Packet can be huge and must be splitted
     * 
     * @param msg
     * @param allTrades
     */
    private void sendTradeListBack(TradeListRequest msg, List<Trade> allTrades) {
        List<List<Trade>> split = Tools.splitList(allTrades, maxPacketLength);
        // An empty result is split into one empty chunk, so a single empty packet flagged as last
        // is sent.
        for (int i = 0; i != split.size(); i++) {
            TradeList tl = STMessageFactory.newTradeList();
            tl.setTrades(split.get(i));
            tl.setTLReqID(msg.getTLReqID());
            tl.copyCustomFieldsFrom(msg);
            tl.getMessageRouting().setTargetSubID(msg.getMessageRouting().getSenderSubID());
            tl.setStatus(QueryStatus.OK());
            // With three chunks, packets i = 0, 1 and 2 are sent and only i = 2 is marked last,
            // since 2 == 3 - 1.
            tl.setLastPacket(i == split.size() - 1);
            AbstractTransaction.getCurrent().sendMessage(tl);
        }
    }

    /**
     * Sends one KO packet flagged as last, carrying the reason and no trades, after setting the
     * inherited commandRejected flag.
     */
    private void rejectTradeListRequest(String reason) {
        commandRejected = true;
        log.warn("Invalid TradeListRequest: " + reason + ": " + message);

        TradeList tl = STMessageFactory.newTradeList();
        tl.setTLReqID(message.getTLReqID());
        tl.copyCustomFieldsFrom(message);
        tl.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        tl.setStatus(QueryStatus.KO());
        tl.setReason(reason);
        tl.setLastPacket(true);
        AbstractTransaction.getCurrent().sendMessage(tl);
    }

    @Override
    public void reject(String reason) {
        rejectTradeListRequest(reason);

    }

    @Override
    public void reject(Throwable ex) {
        // The reason is the throwable's message, which can be null.
        rejectTradeListRequest(ex.getMessage());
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
