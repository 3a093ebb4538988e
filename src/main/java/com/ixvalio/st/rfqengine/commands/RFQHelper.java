/*
 * Static helpers that RFQ commands call inside a transaction. They expand an RFQ's distrib into
 * concrete quoter IDs and send quote requests, snapshots and status reports to connected,
 * compatible users. They also cancel an RFQ's quotes and orders, test quoter eligibility, and
 * register or remove quote expiration commands. Directory lookups go through the static provider
 * on RFQCommand, which must be set first. Messages go to the caller's transaction, and new version
 * IDs come from that transaction's store.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.ibus.compat.UserCompatibilityProvider;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.rfq.RFQExpirationProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.PartyID;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.QuoteExecType;
import com.ixvalio.messages.fields.QuoteStatus;
import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.QuoteRequest;
import com.ixvalio.messages.structures.QuoteStatusReport;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;
import com.ixvalio.orchestrator.MessagesBuilder;
import com.ixvalio.orchestrator.RFQMessagesBuilder;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.matchingengine.exception.DistributionException;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.rfq.QuoteBook;
import com.ixvalio.st.rfq.RFQRequestForQuoteImpl;
import com.ixvalio.st.rfq.stm.datamodel.QuoteImpl;
import com.ixvalio.st.usermgt.ChannelDistributionServices;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.stm.datamodel.OrderImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RFQHelper {

    /**
     * Copies the current version into previous before drawing a fresh ID from the store; doing the
     * two steps the other way round would lose the old version.
     */
    public static void incrementRFQVersionID(RFQRequestForQuoteImpl rfq, AbstractTransaction transaction) {
        rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
        rfq.getFailoverData().setVersionID(transaction.getTransactionalStore().getNextRequestForQuoteID());
    }
    
    /**
     * Targets come from the distrib passed in, not the RFQ's own. Each expanded quoter gets a
     * request only if it is connected, is not a liquidity provider and can trade with the
     * requester on this security.
     */
    public static void sendQuoteRequests(final Distrib distrib, RFQRequestForQuoteImpl rfq, UserCompatibilityProvider userCompatibilityProvider, UsersManager usersManager, AbstractTransaction transaction) {
        final UserID requesterId = rfq.getRequester().getUserID();
        final List<UserID> expandedDistrib = getExpandedDistrib(distrib, requesterId);
        for (UserID target : expandedDistrib) {
            if (usersManager.isConnected(target) && !usersManager.isLP(target)) {
                if (userCompatibilityProvider.canTrade(requesterId, null, target, null, rfq.getSecurityDefinition())) {
                    final QuoteRequest qr = RFQMessagesBuilder.buildQuoteRequestForQuoter(rfq, target, false);
                    transaction.sendMessage(qr);
                }
            }
        }
    }

    /**
     * Cancel all the quotes belonging to this RFQ with a QuoteStatusReport.
     *
     * @return the number of quotes cancelled
     */
    public static int cancelQuotes(RFQRequestForQuoteImpl rfq, QuoteBook quoteBook, AbstractTransaction transaction, DateField timestamp) throws Exception {
        // Quotes are first detached from the RFQ. Each one is then removed from the quote book,
        // and its owner gets a CANCELED report repeating its bid and offer prices, quantities,
        // client and custom fields, stamped with the given time. When there are no quotes, nothing
        // is sent and 0 is returned.
        final Collection<QuoteImpl> cancelledQuotes = rfq.cancelQuotes(true);
        for (final QuoteImpl cancelled : cancelledQuotes) {
            quoteBook.removeQuote(cancelled);
            final QuoteStatusReport qsr = STMessageFactory.newQuoteStatusReport(rfq.getSecurityDefinition(),cancelled.getQuoteID(), rfq.getRFQID(), QuoteExecType.CANCELED(), QuoteStatus.CANCELED());
            qsr.getMessageRouting().setTargetSubID(cancelled.getOwner());
            qsr.setClient(cancelled.getClient());
            qsr.setOfferPrice(cancelled.getOfferPrice());
            qsr.setOfferQuantity(cancelled.getOfferQuantity());
            qsr.setBidPrice(cancelled.getBidPrice());
            qsr.setBidQuantity(cancelled.getBidQuantity());
            qsr.setTimeStamp(timestamp);
            qsr.copyCustomFieldsFrom(cancelled);
            transaction.sendMessage(qsr);
        }
        return cancelledQuotes.size();
    }
    
    /**
     * For each order, the RFQ's reference is cleared before the order leaves the quote book. The
     * order is then marked CANCELED and ARCHIVED, given a new version ID with the old one kept as
     * previous, and written. Only the requester order also gets a CANCELED execution report,
     * carrying the RFQ's trade ID. The reason text always names RFQ expiration, whatever the
     * caller.
     */
    public static void cancelOrders(RFQRequestForQuoteImpl rfq, QuoteBook quoteBook, AbstractTransaction transaction, DateField timestamp) {
        if (rfq.getRequesterOrder() != null) {
            OrderImpl ro = rfq.getRequesterOrder();
            rfq.setRequesterOrder(null);
            quoteBook.removeQuoteOrder(ro);
            ro.setOrdStatus(OrdStatus.CANCELED());
            ro.getFailoverData().setPreviousVersionID(ro.getFailoverData().getVersionID());
            ro.getFailoverData().setVersionID(transaction.getTransactionalStore().getNextOrderID());
            ro.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());
            ro.setReason("Cancelled due to RFQ expiration");
            ro.setTimeStamp(timestamp);
            transaction.writeOrder(ro);

            ExecutionReport requesterER = MessagesBuilder.newExecutionReport(ro);
            requesterER.setOrdStatus(OrdStatus.CANCELED());
            requesterER.setExecType(ExecType.CANCELED());
            requesterER.setTradeID(rfq.getTradeID());
            transaction.sendMessage(requesterER);
        }

        if (rfq.getQuoterOrder() != null) {
            OrderImpl qo = rfq.getQuoterOrder();
            rfq.setQuoterOrder(null);
            quoteBook.removeQuoteOrder(qo);
            qo.setOrdStatus(OrdStatus.CANCELED());
            qo.getFailoverData().setPreviousVersionID(qo.getFailoverData().getVersionID());
            qo.getFailoverData().setVersionID(transaction.getTransactionalStore().getNextOrderID());
            qo.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());
            qo.setReason("Cancelled due to RFQ expiration");
            qo.setTimeStamp(timestamp);
            transaction.writeOrder(qo);

        }
    }    
    
    /**
     * The requester is added to the expanded list, which leaves it out, so it receives the
     * snapshot too without the liquidity-provider and compatibility filters applied to quoters.
     * The snapshot is fetched again for each target before that target's sub ID is set.
     */
    public static void sendQuotesSnapshot(RFQRequestForQuoteImpl rfq, UserCompatibilityProvider userCompatibilityProvider, UsersManager usersManager, AbstractTransaction transaction) {
        final UserID requesterId = rfq.getRequester().getUserID();
        List<UserID> targets = RFQHelper.getExpandedDistrib(rfq.getDistrib(), requesterId);
        targets.add(requesterId);
        
        for(UserID target : targets) {
            if (usersManager.isConnected(target)) {
                if (target.equals(requesterId) || (!usersManager.isLP(target) && userCompatibilityProvider.canTrade(requesterId, null, target, null, rfq.getSecurityDefinition()))) {
                    final MarketDataSnapshot newMds = rfq.getAsNewMarketDataSnapshot();
                    newMds.getMessageRouting().setTargetSubID(target);
                    transaction.sendMessage(newMds);                
                }
            }
        }
    }
    
    /**
     * Takes the {@link Distrib} object provided in the {@code RequestForQuote} and expands the
     * {@link DistribEndPoint} objects.
     *
     * @param distrib
     * @param exclude UserID object to exclude from the expansion
     * @return List of {@code UserID} which all the quoters for this particular {@code RequestForQuote}
     */
    public static List<UserID> getExpandedDistrib(final Distrib distrib, final UserID exclude) {
        // Falls back to every directory user when the distrib is null, empty or holds only the
        // root user group. Otherwise ChannelDistributionServices expands the end points and each
        // result is cast to UserID, so the expansion must yield user end points only. Both
        // branches drop the excluded user and liquidity providers. The result is a fresh list that
        // callers such as sendQuotesSnapshot extend.
        final List<UserID> userIDs;
        if (distrib == null || distrib.getEndPointCount() == 0 || (distrib.getEndPointCount() == 1 && distrib.getEndPoints().get(0).getPartyID().equals(RFQCommand.directoryProvider.getRootUserGroup().getUserGroupID()))) {
            final List<User> users = RFQCommand.directoryProvider.getAllUsers();
            userIDs = new ArrayList<>(users.size());
            for (final User user : users) {
                final UserID userID = user.getUserID();
                if ((exclude != null && exclude.equals(userID)) || Profile.LIQUIDITY_PROVIDER().equals(user.getProfile())) { //skip the excluded user and liquidity providers
                    continue;
                }
                userIDs.add(userID);
            }
        } else {
            final List<DistribEndPoint> distribEndPoints = ChannelDistributionServices.expandParties(distrib.getEndPoints());
            userIDs = new ArrayList<>(distribEndPoints.size());
            for (final DistribEndPoint dep : distribEndPoints) {
                final UserID userID = (UserID) dep.getPartyID();
                final User user = RFQCommand.directoryProvider.getUser(userID);
                if ((exclude != null && exclude.equals(userID)) || Profile.LIQUIDITY_PROVIDER().equals(user.getProfile())) { //skip the excluded user and liquidity providers
                    continue;
                }
                userIDs.add(userID);
            }
        }
        return userIDs;
    }        
    
    /**
     * An authorized quoter restricts the RFQ to that single user and the discarded list is
     * ignored. Without one, anyone not discarded qualifies: with discarded {Q2}, Q1 is allowed and
     * Q2 is not.
     */
    public static boolean isAllowedQuoter(RFQRequestForQuoteImpl rfq, UserID userID) {
        if (rfq.getAuthorizedQuoter() != null) {
            return rfq.getAuthorizedQuoter().equals(userID);
        } else {
            return !rfq.getDiscardedQuoters().contains(userID);
        }
    }    
    
    /**
     * Filters quoters the same way as sendQuoteRequests but uses the RFQ's own distrib. Each
     * report carries the RFQ's current status and names triggeringUser as sender.
     */
    public static void notifyQuotersOfRFQStatus(UserID triggeringUser, RFQRequestForQuoteImpl rfq, UserCompatibilityProvider userCompatibilityProvider, UsersManager usersManager, AbstractTransaction transaction, String reason, String comments, RFQExecType execType){
        List<UserID> expandedDistrib = RFQHelper.getExpandedDistrib(rfq.getDistrib(), rfq.getRequester().getUserID());
        final UserID requesterId = rfq.getRequester().getUserID();

        for (final UserID target : expandedDistrib) {
            if (usersManager.isConnected(target) && !usersManager.isLP(target)) {
                if (userCompatibilityProvider.canTrade(requesterId, null, target, null, rfq.getSecurityDefinition())) {
                    final RFQReport report = RFQMessagesBuilder.buildRFQReportForQuoter(rfq, target, rfq.getRFQStatus(), execType, reason, comments);
                    report.getMessageRouting().setSenderSubID(triggeringUser);
                    transaction.sendMessage(report);
                }
            }
        }
        
    } 
    
    /**
     * An empty end-point list admits every user; distrib itself must not be null. End points are
     * handled by codec type. For 199 the party is compared directly with userID. For 200 it is
     * cast to UserGroupID, resolved through the users manager and searched recursively. Any other
     * codec type is skipped. The root group gets no special case here.
     */
    public static boolean isUserIdInDistrib(final Distrib distrib, final UserID userID, UsersManager userManager) throws DistributionException {
        if (distrib.getEndPointCount() == 0) {
            return true;
        }

        for (final DistribEndPoint dep : distrib.getEndPoints()) {
            final PartyID partyId = dep.getPartyID();
            if (partyId.getCodecType() == (short) 199) {
                if (userID.equals(partyId)) {
                    return true;
                } else {
                    continue;
                }
            } else if (partyId.getCodecType() == (short) 200) {
                final UserGroupID groupID = (UserGroupID) partyId;
                final UserGroup userGroup = userManager.getUserGroup(groupID);
                if (isUserIdInUserGroup(userID, userGroup)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Checks direct child users before recursing into child groups, returning at the first match.
     */
    private static boolean isUserIdInUserGroup(UserID userID, UserGroup userGroup) {
        for (User user : userGroup.getChildrenUsers()) {
            if (user.getUserID().equals(userID)) {
                return true;
            }
        }

        for (UserGroup usergroup : userGroup.getChildrenGroups()) {
            if (isUserIdInUserGroup(userID, usergroup)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Attaches the command to the quote before registering it with the ExpirationManager
     * singleton, so removeExpirationCommand can later reach it through the quote.
     */
    public static void setExpirationCommandForQuote(QuoteImpl quote, RFQRequestForQuoteImpl rfq,RFQExpirationProvider rfqExpirationProvider, UsersManager usersManager, UserCompatibilityProvider userCompatibilityProvider,ReplicationHandler replicationHandler, QuoteBook quoteBook, ExecutionGroupLock executionGroupLock) {
        QuoteExpirationCommand cmd = new QuoteExpirationCommand(rfq, quote, rfqExpirationProvider, usersManager, userCompatibilityProvider, replicationHandler, quoteBook);
        cmd.setExecutionGroupLock(executionGroupLock);
        quote.setQuoteExpirationCommand(cmd);
        ExpirationManager.getInstance().add(cmd);
    }
    
    /**
     * Removes whichever command setExpirationCommandForQuote stored on the quote.
     */
    public static void removeExpirationCommand(QuoteImpl origQuote) {
        ExpirationManager.getInstance().remove(origQuote.getQuoteExpirationCommand());
    }    
    
}
