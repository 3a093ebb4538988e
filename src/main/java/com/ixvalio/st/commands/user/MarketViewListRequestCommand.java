/*
 * Serves a market view list request: it takes the user ID from the message, or else the routing
 * sender sub-ID, copies the request's custom fields into a map, and asks the MarketViewProvider
 * for that user's markets while timing the call. On success it sends one MarketViewList with OK
 * status back to the sender sub-ID, tagged with the request's MVLReqID and custom fields. Any
 * throwable instead leads to a single KO MarketViewList. The two reject overloads and the failure
 * path all build that KO reply in rejectMarketViewListRequest, which also sets commandRejected.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.marketview.MarketViewProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Market;
import com.ixvalio.messages.structures.MarketViewList;
import com.ixvalio.messages.structures.MarketViewListRequest;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketViewListRequestCommand extends UserCommand<MarketViewListRequest> {
    private static final String              NAME      = "MarketViewListRequestCommand";
    private static final Logger              log       = LoggerFactory.getLogger(NAME);
    protected MarketViewProvider             marketViewProvider;
    /**
     * Static, so all instances of this command share one monitor; its start and stop bracket only
     * the provider call.
     */
    private static final LatencyMonitor      getMarketsLatencyMonitor = Monitor.getLatencyMonitor("MarketViewProvider_getMarketsProcessingLatency");

    public MarketViewListRequestCommand(MarketViewListRequest message, MarketViewProvider marketViewProvider) {
        super(message);
        this.marketViewProvider = marketViewProvider;
    }

    @Override
    protected void execute() {
        // Holds whatever the provider call threw; a non-null value is what sends the flow to the
        // KO reply instead of the OK list.
        Throwable reason = null;
        UserID userID;
        // An explicit user ID in the message takes precedence; without one, the sender sub-ID from
        // the routing is passed to the provider as the user.
        if (message.getUserID() != null) {
            userID = message.getUserID();
        } else {
            userID = message.getMessageRouting().getSenderSubID();
        }
        // Assigned before the try so the variable is definitely assigned when read after it.
        List<Market> markets = Collections.<Market> emptyList();
        getMarketsLatencyMonitor.start();
        try {
            // A fresh HashMap is filled from the message's custom fields; if a key repeats, the
            // later value replaces the earlier one.
            Map<String, Object> cfs = new HashMap<String, Object>();
            for (Map.Entry<String, Object> entry : message.getCustomFields()) {
                cfs.put(entry.getKey(), entry.getValue());
            }
            markets = marketViewProvider.getMarkets(userID, cfs);
        } catch (Throwable e) {
            reason = e;
            log.error("Error while retreiving markets for user #" + userID, e);
        }finally {
            // Runs on both the success and the failure path, so each start of the monitor is
            // matched by a stop.
            getMarketsLatencyMonitor.stop();
        }

        if (reason == null) {
            MarketViewList list = STMessageFactory.newMarketViewList();

            list.setStatus(QueryStatus.OK());
            list.setMarkets(markets);
            list.setMVLReqID(message.getMVLReqID());
            // The reply goes to the request's sender sub-ID even when the markets were fetched for
            // an explicit user ID.
            list.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
            // Custom fields are echoed only on this OK reply; the KO reply built in
            // rejectMarketViewListRequest does not copy them.
            list.copyCustomFieldsFrom(message);
            AbstractTransaction.getCurrent().sendMessage(list);
        } else {
            // The client gets a fixed reason; the exception's details go only to the error log
            // above.
            rejectMarketViewListRequest("Technical incident.");
        }
    }

    private void rejectMarketViewListRequest(String reason) {
        commandRejected = true;
        MarketViewList list = STMessageFactory.newMarketViewList();
        list.setReason(reason);
        list.setStatus(QueryStatus.KO());
        list.setMVLReqID(message.getMVLReqID());
        list.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        AbstractTransaction.getCurrent().sendMessage(list);
    }

    @Override
    public void reject(String s) {
        rejectMarketViewListRequest(s);
    }

    @Override
    public void reject(Throwable e) {
        // Uses only the throwable's message text as the reason, which is null when the throwable
        // carries no message.
        rejectMarketViewListRequest(e.getMessage());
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
