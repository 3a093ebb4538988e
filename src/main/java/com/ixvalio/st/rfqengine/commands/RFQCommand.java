/*
 * Base for RFQ engine commands that act on one request for quote. It finds the RFQ for an incoming
 * order or execution report, checks whether a quoter may answer it, builds the trade between two
 * matched orders and sends the resulting execution and RFQ reports. Collaborators live in static
 * fields shared by every command. Subclasses fill the rfq field, and the report, trade and distrib
 * methods all read it, so it must be set before they run. Outgoing messages go through the
 * inherited transaction.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.ibus.compat.UserCompatibilityProvider;
import com.ixvalio.ibus.directory.DirectoryProvider;
import com.ixvalio.ibus.execution.MatchingListener;
import com.ixvalio.ibus.rfq.QuoteListener;
import com.ixvalio.ibus.rfq.RFQController;
import com.ixvalio.ibus.routing.DistributionProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.PartyID;
import com.ixvalio.messages.fields.PostTradeStatus;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.SecurityMessage;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;
import com.ixvalio.orchestrator.MessagesBuilder;
import com.ixvalio.orchestrator.RFQMessagesBuilder;
import com.ixvalio.st.commands.rfq.AbstractRFQCommand;
import com.ixvalio.st.common.data.utils.RequestForQuoteUtil;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.rfq.QuoteBook;
import com.ixvalio.st.rfq.RFQRequestForQuoteImpl;
import com.ixvalio.st.rfq.RfqEngineRfqBook;
import com.ixvalio.st.rfq.stm.RFQEngineRFQTransactionHandler;
import com.ixvalio.stm.datamodel.TransactionalOrder;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;
import com.ixvalio.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RFQCommand<T extends SecurityMessage> extends AbstractRFQCommand<T> {

    private final Logger log = LoggerFactory.getLogger(getName());
    /**
     * RFQ this command acts on, filled by subclasses. Only getRFQID guards against null; the
     * report, trade and distrib methods dereference it directly.
     */
    protected RFQRequestForQuoteImpl rfq;
    /**
     * Shared by all RFQ commands and assigned from outside. They are static, not final and used
     * without null checks, so each must be set before any command that needs it executes.
     * RFQHelper also reads directoryProvider from here.
     */
    public static DirectoryProvider directoryProvider;
    public static UserCompatibilityProvider userCompatibilityProvider;
    public static TransactionalFieldListener<TransactionalOrder> orderTransactionHandler;
    public static ReplicationHandler replicationHandler;
    public static DistributionProvider distributionProvider;
    public static List<MatchingListener> matchingListeners;
    public static RfqEngineRfqBook rfqBook;
    public static QuoteBook quoteBook;
    public static RFQEngineRFQTransactionHandler rfqTransactionHandler;
    public static List<QuoteListener> quoteListeners;
    public static RFQController rfqController;

    public RFQCommand(T msg) {
        super(msg);
    }

    public static RequestForQuote getRequestForQuote(NewOrderSingle message) {
        return getRequestForQuote(message.getRFQID(),
                message.getMessageRouting().getSenderSubID(), message.getClientRFQID());
    }

    public static RequestForQuote getRequestForQuote(ExecutionReport message) {
        return getRequestForQuote(message.getRFQID(),
                message.getMessageRouting().getSenderSubID(), message.getClientRFQID());
    }

    /**
     * Prefers the RFQID already on the message. Only when that is null does it look up by the pair
     * of sender sub ID and client RFQ ID; for example, a message with no RFQID, sender U1 and
     * client id C7 is resolved as (U1, C7).
     */
    private static RequestForQuote getRequestForQuote(final RFQID quoteID, final UserID userID, final ClientRFQID clientRFQID) {
        RFQID rfqID = quoteID;
        //check the quote ID
        RequestForQuote rfq;
        if (rfqID != null) {
            //already set
            rfq = rfqBook.getRfq(rfqID);
        } else {
            //use client id
            rfq = rfqBook.getRfq(userID, clientRFQID);
        }
        return rfq;
    }

    @Override
    public RFQID getRFQID() {
        return rfq == null ? null : rfq.getRFQID();
    }

    @Override
    public SecurityDefinition getSecurityDefinition() {
        return getMessage().getSecurityDefinition();
    }
    
    /**
     * Sent only while the requester is connected. The report carries the RFQ's current status and
     * client together with the given quoter, exec type and reason.
     */
    protected void sendRFQReportToRequester(final UserID quoterId, final RFQExecType execType, String reason){
        if (usersManager.isConnected(rfq.getRequester().getUserID()) || usersManager.isConnected(rfq.getRequester().getUserID())
        ) {
            final RFQReport reportForRequester = RFQMessagesBuilder.buildRFQReportForRequester(rfq, quoterId, rfq.getClient(), rfq.getRFQStatus(), execType, reason);
            transaction.sendMessage(reportForRequester);
        }
    }
    

    /**
     * Each order gets its own fill report naming the other order's owner as counterpart, and o2's
     * report is sent before o1's.
     */
    protected void sendExecutionReports(Order o1, Order o2, Trade trade) {
        sendExecutionReportFILL(o2, trade, o1);
        sendExecutionReportFILL(o1, trade, o2);
    }
    

    /**
     * Always reports a complete fill: leaves quantity is zero, and last shares and price come from
     * the trade. The exec ID follows the side of version, so a BUY order gets the trade's buyer
     * exec ID and any other side gets the seller exec ID.
     */
    private void sendExecutionReportFILL(Order version, Trade trade, Order counterpart) {
        ExecutionReport er = MessagesBuilder.newExecutionReport(version);
        er.setCounterpart(counterpart.getOwner().getUserID());
        er.setLastPx(trade.getPrice());
        er.setLeavesQty(Quantity.ZERO);
        er.setLastShares(trade.getQuantity());
        er.setCounterpartClient(counterpart.getClient());
        er.setTradeID(trade.getTradeID());
        er.setExecID(Side.BUY().equals(version.getSide()) ? trade.getBuyerExecID() : trade.getSellerExecID());

        transaction.sendMessage(er);
    }

    
    /**
     * The requester gets an OK report first. Then every connected quoter in the expanded distrib,
     * which leaves out the requester and liquidity providers, gets a MATCHED report: EXECUTED_ME
     * if it equals quoterCounterpart and EXECUTED_OTHER otherwise. Every one of these reports
     * names quoterCounterpart as sender sub ID.
     */
    protected void sendRFQReports(UserID quoterCounterpart, String reason){
        sendRFQReportToRequester(quoterCounterpart, RFQExecType.OK(), reason);
        
        List<UserID> expandedDistrib = RFQHelper.getExpandedDistrib(rfq.getDistrib(), rfq.getRequester().getUserID());
        for (UserID target : expandedDistrib) {
            if (usersManager.isConnected(target)) {
                RFQReport rfqReport = RFQMessagesBuilder.buildRFQReportForQuoter(rfq, target, (target.equals(quoterCounterpart)
                        ? RFQStatus.EXECUTED_ME()
                        : RFQStatus.EXECUTED_OTHER()),
                        RFQExecType.OK(), "MATCHED", reason);
                rfqReport.getMessageRouting().setSenderSubID(quoterCounterpart);
                transaction.sendMessage(rfqReport);
            }
        }        
    }

    /**
     * A new ID is drawn from the store's sequence only when tradeId is null. o2 decides the sides:
     * if o2 buys it becomes the buyer and o1 the seller, otherwise the reverse. Price, quantity
     * and, when present, the transact timestamp also come from o2, with the current time used when
     * there is no timestamp. The trade starts as PENDING and holds a bean copy of the RFQ.
     */
    protected Trade createTrade(Order o1, Order o2, TradeID tradeId) throws Exception {
        Trade trade;
        if(tradeId == null) {
           trade = STMessageFactory.newTrade(transactionalStore.getNextTradeID());
        } else {
            trade = STMessageFactory.newTrade(tradeId);
        }
        if (Side.BUY().equals(o2.getSide())) {
            trade.setBuyerOrder(o2);
            trade.setSellerOrder(o1);
        } else {
            trade.setBuyerOrder(o1);
            trade.setSellerOrder(o2);
        }
        
        trade.setRequestForQuote(RequestForQuoteUtil.toRequestForQuoteBean(rfq));
        
        DateField transactTimeStamp = o2.getTransactTimeStamp();
        if (transactTimeStamp!=null) {
            trade.setDate(transactTimeStamp);
        } else {
            trade.setDate(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
        }
        
        trade.setPostTradeStatus(PostTradeStatus.PENDING());
        trade.setPrice(o2.getPrice());
        trade.setQuantity(o2.getQuantity());
        trade.setSecurityDefinition(rfq.getSecurityDefinition());
        return trade;
    }
    

    /**
     * Returns null when the quoter may answer, otherwise a reason text. A null distrib, or one
     * whose single end point is the root user group, lets any compatible quoter in. Otherwise the
     * quoter must be a user end point or sit somewhere inside a group end point. A distrib with an
     * empty end-point list matches no one and yields the not-in-distrib message.
     */
    protected String isQuoterInDistrib(final UserID quoterId) {
        final Distrib distrib = rfq.getDistrib();
        final UserID requesterId = rfq.getRequester().getUserID();
        if (distrib != null) {
            // check if distrib = site
            if (distrib.getEndPointCount() == 1) {
                DistribEndPoint dep = distrib.getEndPoints().get(0);
                if (dep.getPartyID().equals(directoryProvider.getRootUserGroup().getUserGroupID())) {
                    return checkCompatibility(quoterId, requesterId);
                }
            }
            // check other distrib
            for (final DistribEndPoint dep : new ArrayList<>(distrib.getEndPoints())) {
                if (containsUserID(dep.getPartyID(), quoterId)) {
                    return checkCompatibility(quoterId, requesterId);
                }
            }
        } else {
            return checkCompatibility(quoterId, requesterId);
        }

        return "Quoter " + quoterId + " is not in the distrib";
    }

    /**
     * Null means success, as isQuoterInDistrib expects. Compatibility is tested from the requester
     * toward the quoter on the RFQ's security, with no client given on either side.
     */
    private String checkCompatibility(UserID quoterId, UserID requesterId) {
        if (userCompatibilityProvider.canTrade(requesterId, null, quoterId, null, rfq.getSecurityDefinition())) {
            return null;
        } else {
            return "Quoter " + quoterId + " is not compatible with " + requesterId;
        }
    }

    /**
     * Any party that is not a UserID is cast to UserGroupID, so end points must be one of these
     * two kinds. A group is resolved through the directory and then searched recursively.
     */
    private boolean containsUserID(PartyID partyID, UserID target) {
        if (partyID instanceof UserID) {
            return partyID.equals(target);
        } else {
            UserGroupID groupID = (UserGroupID) partyID;
            UserGroup group = directoryProvider.getUserGroup(groupID);
            return containsUserID(group, target);
        }
    }

    /**
     * Checks the direct child users first, then descends into each child group, and stops at the
     * first match.
     */
    private boolean containsUserID(UserGroup group, UserID target) {
        for (User user : group.getChildrenUsers()) {
            if (user.getUserID().equals(target)) {
                return true;
            }
        }
        for (UserGroup userGroup : group.getChildrenGroups()) {
            if (containsUserID(userGroup, target)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Logger getLog() {
        return log;
    }




}
