/*
 * Collects a transaction's outgoing messages in instance collections and sends them later in one
 * batch. stackMessage sorts each message: snapshots with an RFQID go to the quote list, other
 * snapshots go to a map keeping the latest per request and target, and everything else goes to the
 * main list. In the main list, report types are fanned out to extra recipients, and every message
 * and copy is duplicated for each supervisor. sendMessages drains the main list, the snapshots and
 * the quotes in that order, and clearMessages resets all four collections. The static provider,
 * users manager and supervision provider must be set before stacking.
 */
package com.ixvalio.core.transaction;

import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.supervision.SupervisionProvider;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TransactionID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CheckPoint;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.StrategyReport;
import com.ixvalio.messages.structures.TradeInformation;
import com.ixvalio.messaging.checkpoint.CheckPointProvider;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.AbstractActiveStacker;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.MessageStacker;
import com.ixvalio.st.orchestration.AbstractOrchestrator;
import com.ixvalio.st.usermgt.UsersManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Class used to stack and apply supervision on messages. */
public class SimpleMessageStacker implements MessageStacker {

    /** Last operator provider. */
    public static OldLastOperatorProvider lastOperatorProvider = new SimpleOldLastOperatorProviderImpl();

    /** Provider of the supervision users. */
    public static SupervisionProvider supervisionProvider;

    /** The user manager gives informations on client connexions */
    public static UsersManager usersManager;

    /** Aggregation engine. */
    public static AggregationEngine aggregationEngine;

    /**
     * Store the list of MDS messages to send. Messages are keyed by
     * MDReqID concatenated with the target UserID, so a later snapshot
     * replaces an earlier one.
     */
    private final Map<String, MarketDataSnapshot> mdsToBeSent = new HashMap<String, MarketDataSnapshot>();

    /** Store the list of quote to be sent **/
    private final List<MarketDataSnapshot> quoteToBeSent = new ArrayList<MarketDataSnapshot>();

    /** List of messages to be sent to users. */
    private final List<Message> messagesToBeSent = new ArrayList<Message>();

    /** List of messages to be sent to be stored. */
    private final List<Message> messagesToBeStored = new ArrayList<Message>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearMessages() {
        // The stored list is cleared too, so the next getMessagesToBeStored copies afresh.
        messagesToBeSent.clear();
        messagesToBeStored.clear();
        mdsToBeSent.clear();
        quoteToBeSent.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendMessages(BaseInvokationService invokationService, TransactionID transactionID, long storageTime,
            Map<SecurityID, List<TradeInformation>> tradesInformationBySecurityID, List<CheckPoint> lstCP) {
        // sends all regular messages
        for (Message msg : messagesToBeSent) {
            // execution report
            if (msg.getCodecType() == 62) {
                ExecutionReport er = (ExecutionReport) msg;
                // Only execution reports get probes, stamped from the storage time.
                AbstractActiveStacker.setProbesIfNeeded(er, storageTime);
            }
            // Each message receives this batch's checkpoints before it is sent.
            CheckPointProvider.getInstance().copyCheckPoints(lstCP, msg);
            invokationService.sendMessage(msg);
        }

        // sends all MDS
        for (MarketDataSnapshot mds : mdsToBeSent.values()) {
            if (tradesInformationBySecurityID != null) {
                SecurityID secID = mds.getSecurityDefinition().getSecurityID();
                List<TradeInformation> tradeInfos = tradesInformationBySecurityID.get(secID);
                // Trade information is attached only when a map was given and it holds an entry
                // for the snapshot's security; otherwise the snapshot keeps whatever it had.
                if (tradeInfos != null) {
                    mds.setTradeInformations(tradeInfos);
                }
            }
            CheckPointProvider.getInstance().copyCheckPoints(lstCP, mds);
            // When an aggregation engine is set, snapshots are handed to it instead of to the
            // invocation service.
            if (aggregationEngine != null) {
                aggregationEngine.onMarketDataSnapshot(mds);
            } else {
                invokationService.sendMessage(mds);
            }
        }

        // Quotes are sent in stacking order, without the checkpoint copying or the trade
        // information applied to snapshots.
        for (MarketDataSnapshot quote : quoteToBeSent) {
            invokationService.sendMessage(quote);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stackMessage(Message msg) {
        switch (msg.getCodecType()) {
        // market data snapshot
        case 59:
            MarketDataSnapshot mds = (MarketDataSnapshot) msg;
            if (mds.getRFQID() != null) {
                quoteToBeSent.add(mds);
            } else {
                // The key joins the MDReqID value with the target's string form, so stacking a
                // second snapshot for the same request and target overwrites the first.
                mdsToBeSent.put(mds.getMDReqID().getValue() + "" + mds.getMessageRouting().getTargetSubID(), mds);
            }
            break;
        // execution report
        case 62:
            // The original is added before its extra copies, so it precedes them and their
            // supervisor copies in the send order.
            messagesToBeSent.add(msg);
            addOthersTargets((ExecutionReport) msg);
            break;

        // strategy report
        case 340:
            messagesToBeSent.add(msg);
            addOthersTargets((StrategyReport) msg);
            break;

        default:
            // Messages of other types are not fanned out to extra targets but still receive
            // supervisor copies.
            messagesToBeSent.add(msg);
            applySupervision(msg);
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enhanceMessage(Message msg) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Lists the main messages, the snapshots and the quotes under separate headings; the
        // stored list is not shown.
        StringBuffer buf = new StringBuffer();
        buf.append("\n " + this.getClass().getName() + " trading:");
        for (Message msg : messagesToBeSent) {
            buf.append("\n   - " + msg);
        }
        buf.append("\n " + this.getClass().getName() + " data:");
        for (MarketDataSnapshot mds : mdsToBeSent.values()) {
            buf.append("\n   - " + mds);
        }
        buf.append("\n " + this.getClass().getName() + " quote:");
        for (MarketDataSnapshot quote : quoteToBeSent) {
            buf.append("\n   - " + quote);
        }

        return buf.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Message> getMessagesToBeStored() {
        // The stored list is filled from the main list only while it is empty, so messages stacked
        // after the first fill are missing until clearMessages runs. Snapshots and quotes are
        // never included.
        if (messagesToBeStored.isEmpty()) {
            messagesToBeStored.addAll(messagesToBeSent);
        }
        return messagesToBeStored;
    }

    /**
     * Generates other ER packets to be sent: one per last operator, old last
     * operator and client.
     * 
     * @param msg
     *            The original message.
     */
    private void addOthersTargets(ExecutionReport msg) {
        // Supervision runs on the original and on each copy, so supervisors get one copy per
        // recipient. For example, with original target A, an extra copy for last operator B and
        // supervisor S, the list grows after the original by S-for-A, then B, then S-for-B.
        applySupervision(msg);
        UserID originalTarget = msg.getMessageRouting().getTargetSubID();
        UserID lastOperatorID = msg.getLastOperatorID();
        UserID oldLastOperatorID = lastOperatorProvider.getOldLastOperatorID(msg);

        // The last operator and the old last operator are skipped when they equal the
        // orchestrator's own user ID, a check MessageDuplicator does not make; the client is only
        // checked for being connected.
        if (lastOperatorID != null && !lastOperatorID.equals(originalTarget)
                && !lastOperatorID.equals(AbstractOrchestrator.orchestratorUserID)) {
            ExecutionReport otherTarget1 = msg.clone();
            otherTarget1.getMessageRouting().setTargetSubID(lastOperatorID);
            messagesToBeSent.add(otherTarget1);
            applySupervision(otherTarget1);
        }

        // With the default provider, the old last operator is null unless the order is
        // transactional, which skips this copy.
        if (oldLastOperatorID != null && !oldLastOperatorID.equals(lastOperatorID)
                && !oldLastOperatorID.equals(originalTarget)
                && !oldLastOperatorID.equals(AbstractOrchestrator.orchestratorUserID)) {
            ExecutionReport otherTarget2 = msg.clone();
            otherTarget2.getMessageRouting().setTargetSubID(oldLastOperatorID);
            messagesToBeSent.add(otherTarget2);
            applySupervision(otherTarget2);
        }

        UserID clientID = msg.getClient();
        if (clientID != null && !clientID.equals(originalTarget) && !clientID.equals(lastOperatorID)
                && !clientID.equals(oldLastOperatorID) && usersManager.isConnected(clientID)) {
            ExecutionReport otherTarget3 = msg.clone();
            otherTarget3.getMessageRouting().setTargetSubID(clientID);
            messagesToBeSent.add(otherTarget3);
            applySupervision(otherTarget3);
        }
    }

    /**
     * Generates other strategy report packets to be sent: one per last
     * operator, old last operator and client.
     * 
     * @param msg
     *            The original message.
     */
    private void addOthersTargets(StrategyReport msg) {
        // Same fan-out as for execution reports, with the old last operator resolved from the
        // strategy instead of from the order.
        applySupervision(msg);
        UserID originalTarget = msg.getMessageRouting().getTargetSubID();
        UserID lastOperatorID = msg.getLastOperatorID();
        UserID oldLastOperatorID = lastOperatorProvider.getOldLastOperatorID(msg);

        if (lastOperatorID != null && !lastOperatorID.equals(originalTarget)
                && !lastOperatorID.equals(AbstractOrchestrator.orchestratorUserID)) {

            StrategyReport otherTarget1 = msg.clone();
            otherTarget1.getMessageRouting().setTargetSubID(lastOperatorID);
            messagesToBeSent.add(otherTarget1);
            applySupervision(otherTarget1);
        }

        if (oldLastOperatorID != null && !oldLastOperatorID.equals(lastOperatorID)
                && !oldLastOperatorID.equals(originalTarget)
                && !oldLastOperatorID.equals(AbstractOrchestrator.orchestratorUserID)) {
            StrategyReport otherTarget2 = msg.clone();
            otherTarget2.getMessageRouting().setTargetSubID(oldLastOperatorID);
            messagesToBeSent.add(otherTarget2);
            applySupervision(otherTarget2);
        }

        UserID clientID = msg.getClient();
        // The client copy requires a client that differs from all three earlier recipients and is
        // currently connected.
        if (clientID != null && !clientID.equals(originalTarget) && !clientID.equals(lastOperatorID)
                && !clientID.equals(oldLastOperatorID) && usersManager.isConnected(clientID)) {
            StrategyReport otherTarget3 = msg.clone();
            otherTarget3.getMessageRouting().setTargetSubID(clientID);
            messagesToBeSent.add(otherTarget3);
            applySupervision(otherTarget3);
        }
    }

    /**
     * Either does nothing or add a copy of message for all supervisors. The
     * target is set with supervisors'IDs. The field supervisedSubID is used to
     * store the original target.
     * 
     * @param message
     *            The message for which supervision can be applied.
     */
    @Override
    public void applySupervision(Message message) {
        // Each supervisor gets a clone whose target is the supervisor and whose supervisedSubID
        // records the original target. These clones go straight into the main list without being
        // supervised again, so supervision never recurses, and an empty set adds nothing.
        Set<UserID> supervisors = supervisionProvider.getSupervisors(message);
        for (UserID supervisorID : supervisors) {
            Message clonedMessage = message.clone();
            clonedMessage.getMessageRouting().setTargetSubID(supervisorID);
            clonedMessage.getMessageRouting().setSupervisedSubID(message.getMessageRouting().getTargetSubID());
            messagesToBeSent.add(clonedMessage);
        }
    }

}
