/*
 * Answers a request for a list of RFQs by picking a source from the message's numeric request
 * type. The engine's RFQ book covers all RFQs, those owned by the user, or those the user may
 * quote on, and each book entry is converted to a bean. The blotter provider covers search by
 * query or by id. Any exception raised while choosing or fetching is caught and answered with one
 * KO packet flagged as last. Otherwise the results go back as OK packets routed to the sender.
 * Both blotter calls are timed by static latency monitors shared by every instance.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.ibus.blotter.RequestForQuoteBlotterProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.RequestForQuoteList;
import com.ixvalio.messages.structures.RequestForQuoteListRequest;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.commands.user.UserCommand;
import com.ixvalio.st.common.data.utils.RequestForQuoteUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.rfq.RFQRequestForQuoteImpl;
import com.ixvalio.st.rfq.RfqEngineRfqBook;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a RequestForQuoteListRequest: retrieves the matching requests for quote
 * and sends them back to the requester as RequestForQuoteList packets.<br>
 */
public class RequestForQuoteListRequestCommand extends UserCommand<RequestForQuoteListRequest> {
    /**
     * Serves as the logger name and as the value returned by getName.
     */
    private static final String NAME = "RequestForQuoteListRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);
    /** Maximum packet length */
    private final int maxPacketLength;
    /** Retrieves requests for quote by query and id */
    private final RequestForQuoteBlotterProvider requestForQuoteBlotterProvider;
    /** Book of the engine's RFQs */
    private final RfqEngineRfqBook rfqEngineRfqBook;
    /**
     * Static, so one monitor aggregates query timings across all commands; the monitor below does
     * the same for lookups by id.
     */
    private final static LatencyMonitor requestForQuoteBlotterProviderQueryLatencyMonitor =
            Monitor.getLatencyMonitor("RequestForQuoteBlotterProvider_getRequestForQuotesByQueryProcessingLatency");
    private final static LatencyMonitor requestForQuoteBlotterProviderQueryByIdLatencyMonitor =
                    Monitor.getLatencyMonitor("RequestForQuoteBlotterProvider_getRequestForQuotesByIdProcessingLatency");

    @Override
    protected Logger getLog() {
        return log;
    }

    /**
     * maxPacketLength is the chunk size used later when the results are split into reply packets.
     */
    public RequestForQuoteListRequestCommand(RequestForQuoteListRequest message,
                                      UsersManager usersManager,
                                      RequestForQuoteBlotterProvider requestForQuoteBlotterProvider,
                                      int maxPacketLength,
                                      RfqEngineRfqBook rfqEngineRfqBook) {
        super(message);
        this.requestForQuoteBlotterProvider = requestForQuoteBlotterProvider;
        this.maxPacketLength = maxPacketLength;
        this.rfqEngineRfqBook = rfqEngineRfqBook;
    }

    @Override
    protected void execute() {
        // Starts empty, so a request that matches nothing (including a by-id request carrying
        // neither id) is still answered with an empty OK reply rather than a rejection.
        List<RequestForQuote> requestForQuotes = new ArrayList<RequestForQuote>();
        if (getLog().isDebugEnabled()) {
            getLog().debug("sendRequestForQuoteListRequest ==> " + message);
        }
        Exception reason = null;
        try {
            final int requestType = message.getRequestType().getValue();
            // When the fetch flags are unset they default to true; fetchVersions is passed to the
            // provider exactly as read.
            final boolean fetchUser =
                message.isSetFetchUser() ? message.getFetchUser() : true;
            final boolean fetchInstrument =
                message.isSetFetchInstrument() ? message.getFetchInstrument() : true;
            final UserID userID = message.getUserID();

            List<RFQRequestForQuoteImpl> foundRequestForQuotes = null;
            // Request types handled: 50 query, 51 by owner, 52 quotable by user, 53 by id, 54
            // whole book; any other value throws and ends in a rejection.
            switch (requestType) {
                case 54: // all RFQs of the book
                    foundRequestForQuotes = rfqEngineRfqBook.getAllRequestForQuotes();
                    for (RequestForQuote requestForQuote : foundRequestForQuotes) {
                        requestForQuotes.add(RequestForQuoteUtil.toRequestForQuoteBean(requestForQuote));
                    }
                    break;
                case 51: // RFQs owned by the user
                    foundRequestForQuotes = rfqEngineRfqBook.getRfqByOwner(userID);
                    for (RequestForQuote requestForQuote : foundRequestForQuotes) {
                        requestForQuotes.add(RequestForQuoteUtil.toRequestForQuoteBean(requestForQuote));
                    }
                    break;
                case 52: // RFQs the user may quote on, unless the user is an LP
                    // A user for whom isLP is true gets an empty list for this request type.
                    if (!usersManager.isLP(userID)) {
                        foundRequestForQuotes = rfqEngineRfqBook.getAllRequestForQuotes();
                        for (RFQRequestForQuoteImpl rfq : foundRequestForQuotes) {
                            // The authorized quoter always qualifies, even if listed as discarded;
                            // any other user must not be discarded and must fall within the RFQ's
                            // distribution as judged by RFQHelper.
                            if (userID.equals(rfq.getAuthorizedQuoter()) || (!rfq.getDiscardedQuoters().contains(userID) 
                                && RFQHelper.isUserIdInDistrib(rfq.getDistrib(), userID, usersManager))) {
                                requestForQuotes.add(RequestForQuoteUtil.toRequestForQuoteBean(rfq));
                            }
                        }
                    }
                    break;
                case 50: // by query
                    final Query query = message.getQuery();
                    List<RequestForQuote> requestForQuotesQ = null;
                    // Stopping in finally closes the timing even when the provider throws.
                    requestForQuoteBlotterProviderQueryLatencyMonitor.start();
                    try {
                        requestForQuotesQ = 
                            requestForQuoteBlotterProvider.getRequestForQuotesByQuery(
                                query,
                                fetchUser,
                                fetchInstrument,
                                message.getFetchVersions());
                    } finally {
                        requestForQuoteBlotterProviderQueryLatencyMonitor.stop();
                    }
                    requestForQuotes.addAll(requestForQuotesQ);
                    break;
                case 53: // by id
                    final RFQID rfqID = message.getRFQID();
                    final ClientRFQID clientRFQID = message.getClientRFQID();
                    if (rfqID != null || clientRFQID != null) {
                        requestForQuoteBlotterProviderQueryByIdLatencyMonitor.start();
                        try {
                            // Replaces the list rather than appending, so the result is exactly
                            // what the provider returns for the given ids.
                            requestForQuotes = requestForQuoteBlotterProvider.getRequestForQuotesByID(
                                rfqID,
                                clientRFQID);
                        } finally {
                            requestForQuoteBlotterProviderQueryByIdLatencyMonitor.stop();
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled Request Type in OrderListRequest: " + requestType);
            }
        } catch (final Exception ex) {
            log.error("Error while processing orderlist: " + message, ex);
            reason = ex;
        }

        // Only one reply path runs: the list on success, or a single KO packet carrying the
        // exception text.
        if (reason == null) {
            log.info(requestForQuotes.size() + " requestForQuotes found for " + message);
            sendRequestForQuotesListBack(requestForQuotes, reason);
        } else {
            rejectRequestForQuoteListRequest(reason.toString());
        }
    }

    /**
     * Sends the found requests for quote back, split into packets of at most maxPacketLength.
     */
    private void sendRequestForQuotesListBack(List<RequestForQuote> input, Exception reason) {
        // Per the method's contract, each chunk holds at most maxPacketLength entries; with 250
        // RFQs and a length of 100, three packets carrying 100, 100 and 50 are sent.
        final List<List<RequestForQuote>> split = Tools.splitList(input, maxPacketLength);

        for (int i = 0; i != split.size(); i++) {
            List<RequestForQuote> requestForQuotes = split.get(i);
            RequestForQuoteList ol = STMessageFactory.newRequestForQuoteList();
            ol.setRequestForQuotes(requestForQuotes);
            ol.setRFQLReqID(message.getRFQLReqID());
            ol.copyCustomFieldsFrom(message);
            // Targets the reply at the requester's sub id so routing delivers it back to the
            // sender.
            ol.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
            if (reason != null) {
                rejectRequestForQuoteListRequest(reason.getMessage());
            } else {
                ol.setStatus(QueryStatus.OK());
            }
            // Only the final chunk is flagged last; with three chunks, i equals 2 only on the
            // third pass, which lets the requester know the list is complete.
            ol.setLastPacket((i == (split.size() - 1)));
            log.info(requestForQuotes.size() + " requestForQuotes found for " + ol);
            // Sent through the command's transaction field, whereas the rejection path uses
            // AbstractTransaction.getCurrent().
            transaction.sendMessage(ol);
        }
    }

    /**
     * Send Rejection to requester
     */
    private void rejectRequestForQuoteListRequest(final String reason) {
        // Marks the command as rejected before the reply goes out.
        commandRejected = true;
        log.warn(new StringBuilder()
        .append("Invalid OrderListRequest: ")
        .append(reason)
        .append(": ")
        .append(message)
        .toString());
        RequestForQuoteList ol = STMessageFactory.newRequestForQuoteList();
        ol.setRFQLReqID(message.getRFQLReqID());
        ol.copyCustomFieldsFrom(message);
        ol.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        // A rejection is a single KO packet, so it is flagged as last to close the request on the
        // requester's side.
        ol.setStatus(QueryStatus.KO());
        ol.setReason(reason.toString());
        ol.setLastPacket(true);
        AbstractTransaction.getCurrent().sendMessage(ol);
    }

    /**
     * External rejections reuse the same KO reply; the Throwable form passes the exception's
     * message as the reason.
     */
    @Override
    public void reject(String s) {
        rejectRequestForQuoteListRequest(s);
    }

    @Override
    public void reject(Throwable e) {
        rejectRequestForQuoteListRequest(e.getMessage());
    }

    @Override
    public String getName() {
        return NAME;
    }
}
