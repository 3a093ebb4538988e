/*
 * Handles a NewOrderSingle sent against an existing RFQ. The message may first be enriched and
 * checked, then the RFQ is looked up, it must not be locked by a pending trade ID, and the order
 * must come from the RFQ's requester. For the requester, one persisting transaction builds a
 * fill-or-kill order, acknowledges it, picks an opposite quote (by MDEntryID or the best one) and
 * requires the same price and the same quantity, unless the quote quantity is null. A match either
 * fills both sides at once, writes a trade and removes the RFQ, or, when the quote asks for
 * acknowledgement, suspends a quote order and locks the RFQ with a trade ID. A mismatch cancels
 * the order and a thrown error rolls the transaction back.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.ibus.execution.MatchingListener;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.orchestrator.MessagesBuilder;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.AbstractActiveStacker;
import com.ixvalio.st.orchestration.AbstractOrchestrator;
import com.ixvalio.st.rfq.stm.datamodel.QuoteImpl;
import com.ixvalio.stm.datamodel.FailoverDataImpl;
import com.ixvalio.stm.datamodel.OrderImpl;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.util.DateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * execute a new order for a RFQ session
 */

public class RFQNewOrderSingleCommand extends RFQCommand<NewOrderSingle> {
    /**
     * Used both as the command name returned by getName and as the logger name.
     */
    private static final String NAME = "RFQNewOrderSingleCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    /**
     * Times only the enrichment call; it is stopped in a finally block so an exception from the
     * enricher is still measured.
     */
    private static final LatencyMonitor messageEnricherRFQLatencyMonitor = Monitor.getLatencyMonitor("MessageEnricher_enrichMessageForRFQProcessingLatency");

    /**
     * Requester order built by newOrder; it stays null until executeRequesterNewOrderSingle runs,
     * and every later private method reads it without a null check.
     */
    protected OrderImpl order;
    /**
     * Stays null unless the two-argument constructor is used; newOrder copies it onto the order,
     * but executeRequesterNewOrderSingle then replaces that value with the RFQ's orchestration
     * parent ID.
     */
    NegoID parentOrchestrationID = null;

    /**
     * Chains to the one-argument constructor first, so the ExecAuthority check runs before the
     * parent ID is stored.
     */
    public RFQNewOrderSingleCommand(NewOrderSingle msg, NegoID parentOrchestrationID) {
        this(msg);
        this.parentOrchestrationID = parentOrchestrationID;
    }

    /**
     * Any non-null ExecAuthority other than the crosser user ID causes refuseExecution to be
     * called while the command is still being built.
     */
    public RFQNewOrderSingleCommand(NewOrderSingle msg) {
        super(msg);
        if (message.getExecAuthority() != null && !AbstractOrchestrator.crosserUserID.equals(message.getExecAuthority())) {
            // Passthrough is not supported for RFQ
            refuseExecution("Passthrough RFQ not supported");
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void execute() {

        // Enrichment is optional. A null result, a result of another codec type, or one that fails
        // checkMessage is only logged and dropped, so no reject report is sent in those three
        // cases.
        if (messageEnricher != null) {
            Message enrichedMsg = null;
            messageEnricherRFQLatencyMonitor.start();
            try {
                enrichedMsg = messageEnricher.enrichMessageForRFQ(getMessage(), rfq);
            } finally {
                messageEnricherRFQLatencyMonitor.stop();
            }
            if (enrichedMsg == null) {
                log.warn("Enriched NewOrderSingle message is null. It will be ignored.");
                return;
            }
            if (enrichedMsg.getCodecType() != NewOrderSingle.CODEC_TYPE) {
                log.warn("Enriched NewOrderSingle message must be of type NewOrderSingle. This message will be ignored: '" + enrichedMsg + "'");
                return;
            }
            String errMsg = null;
            if ((errMsg = checkMessage(enrichedMsg)) != null) {
                log.error("Enriched NewOrderSingle message is NOT valid (hence will be ignored) for the following reason: '" + errMsg + "'");
                return;
            }
            // From here on the RFQ lookup, the checks and newOrder all read the enriched message.
            setMessage((NewOrderSingle) enrichedMsg);
        }

        // getRequestForQuote resolves the RFQ from the message's RFQID on first use; an absent or
        // unknown ID is rejected.
        if (getRequestForQuote() == null) {
            reject("Unable to find RFQ with RFQID " + getRFQID());
            return;
        }

        // A non-null reason from the checking provider becomes the reject text.
        if (messageCheckingProvider != null) {
            String reason = null;
            messageCheckingRFQLatencyMonitor.start();
            try {
                reason = messageCheckingProvider.checkMessageForRFQ(rfq, getMessage());
            } finally {
                messageCheckingRFQLatencyMonitor.stop();
            }
            if (reason != null) {
                reject(reason);
                return;
            }
        }

        // A non-null trade ID is set only when a quote awaiting acknowledgement has matched, so
        // any further order on that RFQ is refused until the ID is cleared.
        if (rfq.getTradeID() != null) {
            // reject NewOrderSingle if RFQ is locked for acknowledgment
            reject("RFQ is locked because waiting for acknowledgment");
            return;
        }

        // A null SenderSubID, or one that differs from the RFQ requester's user ID, is rejected.
        // Quoters therefore cannot send a NewOrderSingle through this command.
        UserID senderId = message.getMessageRouting().getSenderSubID();
        // check sender
        if (senderId != null && senderId.equals(rfq.getRequester().getUserID())) {
            // requester
            executeRequesterNewOrderSingle();
        } else {
            reject("Only the requester can send a NOS related to a RFQ; received from=" + senderId);
        }

    }

    private void executeRequesterNewOrderSingle() {
        // Every write and outgoing message below goes through this transaction. Each early return
        // commits it, and the catch block rolls it back.
        transaction.beginPersistingTransaction();

        QuoteImpl oppositeQuote;
        try {

            // When the RFQ is not yet attached to a transaction, its failover version moves on:
            // the old version becomes the previous one and a fresh RFQ ID becomes the current one.
            if (((TransactionalObject) rfq).getTransaction() == null) {
                rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
                rfq.getFailoverData().setVersionID(transaction.getTransactionalStore().getNextRequestForQuoteID());
            }

            // The order is created, written and acknowledged as NEW before any quote is chosen. A
            // requester whose order finds no quote therefore gets a NEW report followed by a
            // CANCELED one.
            newOrder();

            // Overrides the parent ID that newOrder set from the constructor argument.
            order.setOrchestrationParentID(rfq.getOrchestrationParentID());

            transaction.writeOrder(order);

            sendExecutionReport();

            // A supplied MDEntryID targets one specific quote on the opposite side. Without it,
            // the best opposite quote for the order's side is taken.
            if (order.getMDEntryID() != null) {
                oppositeQuote = rfq.pollOppositeQuoteByMDEntryID(order.getMDEntryID(), order.getSide());
                if (oppositeQuote == null) {
                    cancelRequesterNewOrderSingle("No quote to be executed, bad MDEntryID");
                    transaction.commitPersistingTransaction();
                    return;
                }
            } else {
                oppositeQuote = rfq.pollBestOppositeQuote(order.getSide());
                if (oppositeQuote == null) {
                    cancelRequesterNewOrderSingle("No quote to be executed");
                    transaction.commitPersistingTransaction();
                    return;
                }
            }

            // only allow execution at the same price
            Price quotePrice;
            Quantity quoteQuantity;
            // A buy order hits the quote's offer and a sell order hits its bid. For example, a buy
            // of 10 at 101.5 matches a quote offering 10 at 101.5, while a buy of 5 at that price
            // is cancelled.
            if (order.getSide() == Side.BUY()) {
                quotePrice = oppositeQuote.getOfferPrice();
                quoteQuantity = oppositeQuote.getOfferQuantity();
            } else {
                quotePrice = oppositeQuote.getBidPrice();
                quoteQuantity = oppositeQuote.getBidQuantity();
            }
            if (quotePrice.equals(order.getPrice())) {
                // only allow execution at the same quantity if quantity is filled
                if (quoteQuantity == null || quoteQuantity.equals(order.getQuantity())) {
                    DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
                    // at this stage the matching is successfull
                    if (oppositeQuote.getAcknowledgeOnTrade()) {
                        matchQuoteWithTradeAcknowledgementFromQuoter(oppositeQuote, now);

                    } else {
                        matchQuote(oppositeQuote, now);
                    }
                } else {
                    cancelRequesterNewOrderSingle("No quote to be executed at this price / quantity");
                }
            } else {
                cancelRequesterNewOrderSingle("No quote to be executed at this price / quantity");
            }

            transaction.commitPersistingTransaction();

        } catch (Throwable e) {
            log.error("Cannot execute RFQ. ", e);
            transaction.rollbackPersistingTransaction();
            if (!engineConfiguration.isStorageHandleMessageSending()) {
                reject("Cannot execute RFQ. " + e.getMessage());
            }
        }
    }

    /**
     * Immediate match: fills the requester order, turns the quote into a filled quote order,
     * closes the RFQ and publishes the trade. The caller commits the transaction afterwards.
     */
    private void matchQuote(QuoteImpl oppositeQuote, DateField now) throws Exception {
        // case 1 : directly match the quote with the requesterOrder
        // Client uses the one of the rfq nego
        if (order.getClient() == null) {
            // A client missing from the order is taken from the RFQ.
            order.setClient(rfq.getClient());
        }

        // NewOrderSingle is set to filled
        order.setOrdStatus(OrdStatus.FILLED());
        // The whole quantity executes, so leaves becomes zero, cumulated equals the order
        // quantity, and the stored order is marked archived.
        order.setLeavesQuantity(Quantity.ZERO);
        order.setCumulatedQuantity(order.getQuantity());
        order.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());
        order.setTimeStamp(now);
        order.setTransactTimeStamp(now);
        // quote is removed
        rfq.removeQuoteImpl(oppositeQuote, true);
        // The quote leaves both the RFQ and the quote book before a quote order is built from it.
        quoteBook.removeQuote(oppositeQuote);
        // a quote order is created (CMS reason)
        Order quoteOrder = createOrderFrom(oppositeQuote, now);
        // then writes order to DB
        transaction.writeOrder(order);
        transaction.writeOrder(quoteOrder);

        // set RFQ status
        rfq.setTransactTimeStamp(now);
        // The RFQ is marked executed and written before the trade is built.
        rfq.setRFQStatus(RFQStatus.EXECUTED_ME());
        transaction.writeRFQ(rfq);

        // notify STP modules
        Trade trade = createTrade(quoteOrder, OrderUtil.toOrderBean(order), transactionalStore.getNextTradeID());
        // The trade pairs the quote order with a bean copy of the requester order under a fresh
        // trade ID, and is sent to STP modules within the transaction.
        transaction.fireStpNotification(getSecurityDefinition(), trade);

        // send ExecutionReports
        sendExecutionReports(quoteOrder, order, trade);
        // retrieve the expiration manager for rfqs and quotes and remove each
        // command from it
        ExpirationManager.getInstance().remove(rfq.getProposedPriceExpirable());
        // Removing the RFQ and quote expirables keeps their expiry from firing on an RFQ that is
        // already executed.
        ExpirationManager.getInstance().remove(rfq.getRequestForQuoteExpirable());
        ExpirationManager.getInstance().remove(oppositeQuote.getQuoteExpirationCommand());

        // cancel all quotes related to the rfq via the RFQHelper class
        RFQHelper.cancelQuotes(rfq, quoteBook, transaction, now);

        // remove rfq from memory
        rfqBook.removeRfq(rfq);
        // Runs after the RFQ is removed from the book and the other quotes are cancelled, so the
        // report reflects the final MATCHED state for the quote owner.
        sendRFQReports(oppositeQuote.getOwner(), "MATCHED");

        // The trade record is written last, after every order, RFQ and report step above.
        transaction.writeTrade(trade);

    }

    /**
     * Pending match: binds the requester order and a suspended quote order to the RFQ and waits
     * for the quoter's acknowledgement, with no trade written yet.
     */
    private void matchQuoteWithTradeAcknowledgementFromQuoter(QuoteImpl oppositeQuote, DateField now) {
        // quote to be acknowledged locks the RFQ for further NewOrderSingle received
        rfq.setRequesterOrder(order);
        rfq.setTransactTimeStamp(now);
        // Setting this non-null trade ID is what makes execute reject later orders on the same
        // RFQ.
        rfq.setTradeID(transactionalStore.getNextTradeID());
        // case 2 : match the NewOrderSingleImpl with the quote and wait for
        // acknowledgment from the owner of the quote
        // Client of the order is the client of the rfq
        if (order.getClient() == null) {
            order.setClient(rfq.getClient());
        }

        // the NewOrderSingleImpl awaits the counterpart acknowledgement
        order.setOrdStatus(OrdStatus.AWAITS_COUNTERPART_ACKNOWLEDGEMENT());
        order.setTimeStamp(now);
        order.setTransactTimeStamp(now);

        // quote is removed
        rfq.removeQuoteImpl(oppositeQuote, true);
        quoteBook.removeQuote(oppositeQuote);

        // a quote order is created (CMS reason)
        OrderImpl quoteOrder = createOrderFrom(oppositeQuote, now);
        // the order must stay until this is acknowledged (so added to quoteBook)
        quoteBook.addQuoteOrder(quoteOrder);
        // the order must have an execution group (even if it is suspended)
        executionGroupProvider.add(quoteOrder, executionGroupLock);
        // the quoter order is stored in the RFQ
        rfq.setQuoterOrder(quoteOrder);

        // Overrides the FILLED status set by createOrderFrom, while leaves stays zero and
        // cumulated equals quantity.
        quoteOrder.setOrdStatus(OrdStatus.SUSPENDED());
        quoteOrder.setTimeStamp(now);
        quoteOrder.setTransactTimeStamp(now);
        // then writes order to DB

        transaction.writeOrder(order);
        transaction.writeOrder(quoteOrder);

        // new version of the RFQ
        rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
        // The version moves on again here, even if it already moved at the start of the
        // transaction.
        rfq.getFailoverData().setVersionID(transactionalStore.getNextRequestForQuoteID());

        // writes RFQ to DB
        transaction.writeRFQ(rfq);

        // send ExecutionReports
        // send er to requester
        ExecutionReport requesterER = MessagesBuilder.newExecutionReport(order);
        // Both reports use exec type FILL and carry the pending trade ID. The requester sees
        // awaits counterpart acknowledgement and the quoter sees suspended.
        requesterER.setOrdStatus(OrdStatus.AWAITS_COUNTERPART_ACKNOWLEDGEMENT());
        requesterER.setExecType(ExecType.FILL());
        requesterER.setTradeID(rfq.getTradeID());
        transaction.sendMessage(requesterER);
        // send er to quoter
        ExecutionReport quoterER = MessagesBuilder.newExecutionReport(quoteOrder);
        quoterER.setOrdStatus(OrdStatus.SUSPENDED());
        quoterER.setExecType(ExecType.FILL());
        quoterER.setTradeID(rfq.getTradeID());
        transaction.sendMessage(quoterER);

        // Listeners are told about the pre-trade after both reports are queued.
        for (MatchingListener listener : matchingListeners) {
            listener.onAcknowledgeablePreTrade(order, quoteOrder);
        }
    }

    /**
     * Cancels only the requester order, with the reason stored in its text. The quote and the RFQ
     * are untouched, and the caller commits.
     */
    private void cancelRequesterNewOrderSingle(String reason) {
        // nothing to execute, the NewOrderSingleImpl is cancelled
        order.setOrdStatus(OrdStatus.CANCELED());
        order.setText(reason);
        transaction.writeOrder(order);
        ExecutionReport er = MessagesBuilder.newExecutionReport(order);
        transaction.sendMessage(er);
    }

    /**
     * Built while the order is still NEW, so the requester gets an acknowledgement before the
     * matching outcome.
     */
    private void sendExecutionReport() {
        // sending execution report
        ExecutionReport er = MessagesBuilder.newExecutionReport(order);
        transaction.sendMessage(er);
    }

    /**
     * Builds the requester order from the message and the resolved RFQ, and assigns it a new order
     * ID.
     */
    private void newOrder() throws Exception {
        order = new OrderImpl(executionGroupLock, orderTransactionHandler);
        order.setOrderID(transactionalStore.getNextOrderID());
        order.setOrchestrationParentID(parentOrchestrationID);
        order.setSecurityDefinition(instrumentProvider.getInstrumentBySecurityID(message.getSecurityDefinition().getSecurityID()));
        order.setOrigClientOrderID(message.getClOrdID());
        order.setClientOrderID(message.getClOrdID());
        order.setSide(message.getSide());
        order.setOwner(sender);
        order.setDistrib(STMessageFactory.newDistrib());
        order.setCurrency(message.getCurrency());

        // order type
        OrdType ordType = message.getOrdType();
        if (ordType != null) {
            order.setOrdType(ordType);
            // Market, market-to-limit and stop-loss orders get an unbounded price: positive
            // infinity for a buy and negative infinity for a sell. Other types keep the message
            // price, and a missing type defaults to Limit.
            if (OrdType.Market().equals(ordType) || OrdType.MarketToLimit().equals(ordType) || OrdType.StopLoss().equals(ordType)) {
                // take the most expensive price
                if (Side.BUY().equals(order.getSide())) {
                    order.setPrice(Price.POSITIVE_INFINITY);
                } else {
                    order.setPrice(Price.NEGATIVE_INFINITY);
                }
            } else {
                order.setPrice(message.getPrice());
            }
        } else {
            order.setOrdType(OrdType.Limit());
            order.setPrice(message.getPrice());
        }

        // set by default FillOrKill
        order.setTimeInForce(TimeInForce.FOK());

        // quantities
        order.setQuantity(message.getOrderQty());
        // Nothing has executed yet, so leaves equals the order quantity and cumulated is zero.
        order.setLeavesQuantity(message.getOrderQty());
        order.setCumulatedQuantity(Quantity.ZERO);
        // A single timestamp feeds all four date fields.
        DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
        order.setDate(now);
        order.setInitialDate(now);
        order.setTimeStamp(now);
        order.setCreationDate(now);

        // The client may be null here; both match paths fill it from the RFQ.
        order.setClient(message.getClient());
        order.setLocallyTradable(false);
        order.setSide(message.getSide());
        // NewOrderSingleImpl Internal information only
        order.setStopPrice(message.getStopPx());

        order.setOrdStatus(OrdStatus.NEW());

        order.setExecutionConditions(message.getExecutionConditions());
        order.setIcebergPeak(message.getIcebergPeak());
        // The iceberg refill period, dark flag and indicative flag are copied only when they are
        // set on the message.
        if (message.isSetIcebergRefillPeriod()) {
            order.setIcebergRefillPeriod(message.getIcebergRefillPeriod());
        }
        order.setMinimumQuantity(message.getMinQty());
        
        order.setAcknowledgeOnTradeTimeout(message.getAcknowledgeOnTradeTimeout());

        if (message.isSetDark()) {
            order.setDark(message.getDark());
        }

        // indicative flag of parent order
        if (message.isSetIndicative()) {
            order.setIndicative(message.getIndicative());
        }

        order.setMDEntryID(message.getMDEntryID());

        // ClientRFQID
        if (message.getClientRFQID() != null) {
            order.setClientRFQID(message.getClientRFQID());
        }

        // RFQID
        RFQID rfqid = rfq.getRFQID();
        // The RFQID comes from the resolved RFQ rather than straight from the message.
        order.setRFQID(rfqid);
        FailoverData failoverDataImpl = new FailoverDataImpl(order);
        order.setFailoverData(failoverDataImpl);
        // The first failover version of the order is its own order ID, stored as ACTIVE.
        order.getFailoverData().setVersionID(order.getOrderID());
        order.getFailoverData().setDBStatus(OrderUtil.DBStatus.ACTIVE());
        
        // Custom fields are copied in this order: proposed bid, proposed offer, the RFQ, then the
        // message.
        if (null != rfq.getProposedBid()) {
            order.copyCustomFieldsFrom(rfq.getProposedBid());
        }

        if (null != rfq.getProposedOffer()) {
            order.copyCustomFieldsFrom(rfq.getProposedOffer());
        }

        order.copyCustomFieldsFrom(rfq);
        order.copyCustomFieldsFrom(message);
    }

    /**
     * Builds the quoter's order on the opposite side, at the price and quantity of the quote side
     * being hit, with a new order ID, a client order ID made from the quote ID, and the owner
     * resolved through the directory.
     */
    private OrderImpl createOrderFrom(QuoteImpl oppositeQuote, DateField now) {
        // create a new order from the quote and set it to filled

        OrderImpl quoteOrder = new OrderImpl(executionGroupLock, orderTransactionHandler);
        quoteOrder.setQuoteID(oppositeQuote.getQuoteID());
        quoteOrder.setOrderID(transactionalStore.getNextOrderID());
        quoteOrder.setSecurityDefinition(instrumentProvider.getInstrumentBySecurityID(message.getSecurityDefinition().getSecurityID()));
        quoteOrder.setRFQID(getRFQID());
        quoteOrder.setClientOrderID(ClientOrderID.createClientOrderID(oppositeQuote.getQuoteID().getValue()));

        quoteOrder.setOwner(directoryProvider.getUser(oppositeQuote.getOwner()));
        quoteOrder.setClient(oppositeQuote.getClient());

        quoteOrder.setOrdType(OrdType.Limit());
        quoteOrder.setTimeInForce(TimeInForce.GTC());

        Price quotePrice;
        Quantity quoteQuantity;

        // Example: a requester BUY gives a SELL quote order at the quote's offer price and offer
        // quantity. A requester SELL gives a BUY at the bid.
        if (order.getSide() == Side.BUY()) {
            quoteOrder.setSide(Side.SELL());
            quotePrice = oppositeQuote.getOfferPrice();
            quoteQuantity = oppositeQuote.getOfferQuantity();
        } else {
            quoteOrder.setSide(Side.BUY());
            quotePrice = oppositeQuote.getBidPrice();
            quoteQuantity = oppositeQuote.getBidQuantity();
        }

        quoteOrder.setPrice(quotePrice);
        quoteOrder.setQuantity(quoteQuantity);
        // NB : even if the quote crossed with the NewOrderSingleImpl or with another
        // quote it is still considered FILLED for CMS
        quoteOrder.setOrdStatus(OrdStatus.FILLED());
        quoteOrder.setLeavesQuantity(Quantity.ZERO);
        quoteOrder.setCumulatedQuantity(quoteOrder.getQuantity());
        quoteOrder.setTransactTimeStamp(now);
        quoteOrder.setTimeStamp(now);
        quoteOrder.setDate(now);
        quoteOrder.setInitialDate(now);
        quoteOrder.setCreationDate(now);
        FailoverData failoverDataImpl = new FailoverDataImpl(quoteOrder);
        quoteOrder.setFailoverData(failoverDataImpl);
        quoteOrder.getFailoverData().setVersionID(quoteOrder.getOrderID());
        quoteOrder.getFailoverData().setDBStatus(OrderUtil.DBStatus.ACTIVE());

        // AcknowledgeOnTrade
        if (oppositeQuote.getAcknowledgeOnTrade()) {
            // Marks the quote order with the acknowledge-on-trade execution condition.
            quoteOrder.setExecutionCondition(ExecutionCondition.AcknowledgeOnTrade());
        }
        
        quoteOrder.copyCustomFieldsFrom(oppositeQuote);
        
        return quoteOrder;
    }

    /**
     * Flags the command as rejected and sends a REJECTED report built from the incoming message.
     * It keeps the message ClOrdID, clears OrigClOrdID and sets probes with zero.
     */
    @Override
    public void reject(String reason) {
        commandRejected = true;
        ExecutionReport er = MessagesBuilder.newExecutionReport(message);

        er.setReason(reason);
        er.setOrdStatus(OrdStatus.REJECTED());
        er.setExecType(ExecType.REJECTED());
        er.setClOrdID(message.getClOrdID());
        er.setOrigClOrdID(null);
        AbstractActiveStacker.setProbesIfNeeded(er, 0L);
        transaction.sendMessage(er);
    }

    /**
     * Looks the RFQ up only once. A message without an RFQID leaves both rfqID and rfq null, so
     * the method returns null.
     */
    @Override
    public RequestForQuote getRequestForQuote() {
        if (rfq == null) {
            rfqID = message.getRFQID();
            if (rfqID != null) {
                rfq = rfqBook.getRfq(rfqID);
            }
        }
        return rfq;
    }

    @Override
    protected Logger getLog() {
        return log;
    }
}
