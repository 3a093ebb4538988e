/*
 * Admits a new single order into the crosser: checkMessage applies cheap field checks, then
 * execute runs the optional custom checker and a duplicate ClOrdID lookup before building the
 * order in newOrder. Order creation, persistence, acknowledgement, matching and the final
 * cancel-or-schedule decision all run inside one persisting transaction that is committed at the
 * end or rolled back on any Throwable. Shared state such as order, transaction, orderBook and
 * orderPresenter is inherited from OrderCommand and filled in as execute proceeds. Both reject
 * overloads end in sendERRejected, which flags the command as rejected and sends a REJECTED
 * execution report.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.pegging.PeggingListener;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.structures.AbsoluteDate;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.monitoring.DataMonitor;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.orchestrator.MessagesBuilder;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.common.data.utils.STDateUtil;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.AbstractActiveStacker;
import com.ixvalio.st.orchestration.AbstractOrchestrator;
import com.ixvalio.util.DateUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("nls")
public class NewOrderSingleCommand extends OrderCommand<NewOrderSingle> {

    /**
     * Serves both as the logger name and as the value returned by getName.
     */
    private static final String NAME = "NewOrderSingleCommand";
    private static final String INTERNAL_ERROR = "Internal error";
    private static final Logger log = LoggerFactory.getLogger(NAME);
    private static final LatencyMonitor latencyMonitor = Monitor.getLatencyMonitor("CreateOrderLatency");
    private static final DataMonitor dataMonitor = Monitor.getDataMonitor("CreateOrderNumber");

    /**
     * Null when the single-argument constructor is used; newOrder copies it onto the order only
     * when non-null, while every rejection report carries it even when null.
     */
    private final NegoID orchestrationParentID;

    public NewOrderSingleCommand(NewOrderSingle nos) {
        this(null, nos);
    }

    public NewOrderSingleCommand(NegoID orchestrationParentID, NewOrderSingle nos) {
        super(nos);
        this.orchestrationParentID = orchestrationParentID;
    }

    @Override
    public void checkMessage() {
        // Superclass checks run first, and a refusal there stops further checks so only the first
        // reason is reported.
        super.checkMessage();

        if (isRefused()) {
            return;
        }

        // Stored in the inherited clOrdID field before the null check, so a missing ID leaves that
        // field null.
        clOrdID = message.getClOrdID();
        if (clOrdID == null) {
            refuseExecution("No ClOrdId in message");
            return;
        }

        // A missing quantity is refused the same way as an explicit zero.
        if ((message.getOrderQty() == null) || Quantity.ZERO.equals(message.getOrderQty())) {
            refuseExecution("Quantity cannot be zero");
            return;
        }

        // An absent ExecAuthority is accepted; a present one must equal the crosser user ID.
        if ((message.getExecAuthority() != null) && !AbstractOrchestrator.crosserUserID.equals(message.getExecAuthority())) {
            refuseExecution("Only local orders can be accepted");
            return;
        }
    }

    @Override
    protected void execute() {
        // The counter is incremented for every attempt, rejected ones included, and the latency
        // timer is stopped in the outer finally so early returns are still measured.
        latencyMonitor.start();
        dataMonitor.increment(1);

        if (log.isDebugEnabled()) {
            log.debug("Starting NewOrderSingle processing: " + message);
        }
        try {
            if (messageCheckingProvider != null) {
                String reason = null;
                // The checker call is timed on its own; its finally stops that timer even if the
                // checker throws, but such an exception is not caught in this method and only the
                // outer finally runs.
                messageCheckingOrderLatencyMonitor.start();
                try {
                    reason = messageCheckingProvider.checkMessageForOrder(null, getMessage());
                } finally {
                    messageCheckingOrderLatencyMonitor.stop();
                }
                if (reason != null) {
                    reject(reason);
                    return;
                }
            }

            // Duplicates are keyed by sender sub ID plus ClOrdID, so the same ClOrdID from two
            // different sub IDs creates two orders.
            Order existingOrder = orderBook.getOrder(message.getMessageRouting().getSenderSubID(), message.getClOrdID());
            if (existingOrder != null) {
                reject(
                    "An order with ClOrdID " +
                    message.getClOrdID() +
                    " already exists for " +
                    message.getMessageRouting().getSenderSubID());
                return;
            }

            // From here on, each step runs inside the persisting transaction, so a Throwable
            // anywhere below rolls back the writes and sends an internal-error rejection.
            transaction.beginPersistingTransaction();
            try {
                newOrder();
                // First write persists the order as built by newOrder, with status NEW or
                // SUSPENDED.
                transaction.writeOrder(order);

                // acknowledge the order unless it is a contribution
                List<ExecutionCondition> executionConditions = message.getExecutionConditions();
                // A null list is not a contribution, so an order without execution conditions
                // is acknowledged here.
                if (executionConditions == null || !executionConditions.contains(ExecutionCondition.Contribute())) {
                    sendExecutionReport();
                }

                // Becomes true only when the order reaches the presenter and the matcher, so that
                // the market data snapshot is resent.
                boolean mustSendMds = false;

                // A non-best OnlyBest order is cancelled before it reaches the presenter or
                // matcher, so it needs no destroyOrder or snapshot resend; it is written again as
                // CANCELED and ARCHIVED, reported a second time, and removed from the book.
                if (order.hasExecutionCondition(ExecutionCondition.OnlyBest()) && !isBestOrder()) {
                    order.setOrdStatus(OrdStatus.CANCELED());
                    order.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());
                    transaction.writeOrder(order);

                    sendExecutionReport();

                    orderBook.removeOrder(order);
                } else {
                    // Suspended, StopLimit and StopLoss orders stay in the order book without
                    // being shown or matched.
                    if (OrdStatus.SUSPENDED() != order.getOrdStatus() &&
                        order.getOrdType() != OrdType.StopLimit() &&
                        order.getOrdType() != OrdType.StopLoss()) {
                        orderPresenter.addOrder(order);

                        mustSendMds = true;

                        MatchingBook matchingBook = matchingManager.getMatchingBook(order.getSecurityDefinition().getSecurityID());
                        // The stop order manager is called with this security's matching book
                        // before the matcher runs on the new order's side.
                        Transaction.stopOrderManager.triggerOnMartket(matchingBook);
                        OrderMatcher orderMatcher = transaction.getOrderMatcher(matchingBook.getSecurityDefinition());
                        orderMatcher.match(matchingBook, order.getSide());
                    }

                    // Any IOC or FOK quantity left after matching will not rest, so the last
                    // acknowledged status becomes CANCELED and the order is hidden from the
                    // presenter.
                    if (TimeInForce.IOC() == order.getTimeInForce() || TimeInForce.FOK().equals(order.getTimeInForce())) {
                        order.getFailoverData().setLastAckedOrdStatus(OrdStatus.CANCELED());
                        orderPresenter.hideOrder(order);
                    }

                    if (mustCancelOrderImmediately()) {
                        // send OrdStatus Cancelled and remove the order from the book, as well as its
                        // admin attributes
                        mustSendMds = order.getOrdStatus() == OrdStatus.PARTIALLY_FILLED();

                        order.setOrdStatus(OrdStatus.CANCELED());
                        order.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());
                        transaction.writeOrder(order);

                        sendExecutionReport();
                        // Removal from the book comes before the presenter destroys the order, so
                        // both views drop it within the same transaction.
                        orderBook.removeOrder(order);

                        orderPresenter.destroyOrder(order);

                        if (mustSendMds) {
                            aggregationEngine.forceResendMarketDataSnapshot(getSecurityDefinition().getSecurityID(), null);
                        }
                    } else {
                        // An expiration command is built for orders with an expiry timestamp or
                        // DAY time in force; DAY orders only keep it attached to the order, while
                        // others such as GTD are also registered with the ExpirationManager.
                        if (order.getExpireTimeStamp() != null || order.getTimeInForce() == TimeInForce.DAY()) {
                            OrderExpirationCommand cmd = new OrderExpirationCommand(
                                (CrosserOrder) order,
                                executionGroupLock,
                                OrderCommand.replicationHandler);
                            if (order.getTimeInForce() != TimeInForce.DAY()) {
                                ExpirationManager.getInstance().add(cmd);
                            }
                            ((CrosserOrder) order).setExpirableCommand(cmd);
                        }

                        // Resend the snapshot for resting orders that reached the presenter.
                        if (mustSendMds) {
                            aggregationEngine.forceResendMarketDataSnapshot(getSecurityDefinition().getSecurityID(), null);
                        }
                    }
                }
                // Commit happens only after every write and message above has been issued.
                transaction.commitPersistingTransaction();
            } catch (Throwable t) {
                // The Throwable is logged here and again by reject, and the rejection report
                // carries only the generic internal-error text.
                log.error("", t);
                transaction.rollbackPersistingTransaction();
                reject(t);
            }
        } finally {
            // Runs on every exit, including the early returns for refused or duplicate orders.
            latencyMonitor.stop();
        }
        if (log.isDebugEnabled()) {
            log.debug("Finished NewOrderSingle processing: " + message);
        }
    }

    /**
     * Builds a CrosserOrder from the message and adds it to the order book as the last step, so
     * anything thrown earlier, such as a GTD order without an expiry time, leaves the book
     * unchanged and is handled by the catch in execute.
     */
    private void newOrder() throws Exception {
        order = new CrosserOrder(executionGroupLock, orderTransactionHandler);
        // The fresh order ID also becomes the initial failover version ID further down.
        order.setOrderID(transactionalStore.getNextOrderID());

        order.setSecurityDefinition(sd);

        order.setOrigClientOrderID(null);
        order.setClientOrderID(message.getClOrdID());
        order.setExecAuthority(message.getExecAuthority());
        order.setSide(message.getSide());
        order.setOwner(sender);
        order.setDistrib(STMessageFactory.newDistrib());
        order.setCurrency(message.getCurrency());

        // A missing time in force defaults to GTC, and only GTD requires an expiry timestamp.
        TimeInForce timeInForce = message.getTimeInForce();
        if (timeInForce != null) {
            order.setTimeInForce(timeInForce);

            if (TimeInForce.GTD() == timeInForce) {
                AbsoluteDate expireTimeStamp = message.getExpireTimeStamp();
                if (expireTimeStamp == null) {
                    throw new IllegalArgumentException("Missing expireTimeStamp");
                }
                // A relative expiry is converted to an absolute one before it is stored, so
                // expiration works with absolute times.
                order.setExpireTimeStamp(STDateUtil.makeAbsoluteIfRelative(expireTimeStamp));
            }
        } else {
            order.setTimeInForce(TimeInForce.GTC());
        }

        // A new order starts fully open: leaves quantity equals the ordered quantity and cumulated
        // quantity is zero.
        order.setQuantity(message.getOrderQty());
        order.setLeavesQuantity(message.getOrderQty());
        order.setCumulatedQuantity(Quantity.ZERO);
        // One timestamp feeds all four date fields, so they start out equal.
        DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
        order.setDate(now);
        order.setInitialDate(now);
        order.setTimeStamp(now);
        order.setCreationDate(now);

        if (message.getClient() != null) {
            order.setClient(message.getClient());
        }

        order.setLocallyTradable(true);

        // With a zero count, the order's execution conditions are left unset rather than set to an
        // empty list.
        if (message.getExecutionConditionCount() != 0) {
            order.setExecutionConditions(message.getExecutionConditions());
        }

        // A zero iceberg peak is treated the same as an absent one.
        if (message.getIcebergPeak() != null && !message.getIcebergPeak().equalsToZero()) {
            order.setIcebergPeak(message.getIcebergPeak());
        }

        if (message.isSetIcebergRefillPeriod()) {
            order.setIcebergRefillPeriod(message.getIcebergRefillPeriod());
        }

        if (message.getMinQty() != null) {
            order.setMinimumQuantity(message.getMinQty());
        }
        if (message.isSetAcknowledgeOnTradeTimeout()) {
            order.setAcknowledgeOnTradeTimeout(message.getAcknowledgeOnTradeTimeout());
        }
        if (message.isSetDark()) {
            order.setDark(message.getDark());
        }
        if (message.isSetIndicative()) {
            order.setIndicative(message.getIndicative());
        }
        if (message.getMDEntryID() != null) {
            order.setMDEntryID(message.getMDEntryID());
        }

        // The suspended flag picks the initial status, which later keeps the order out of the
        // presenter and matching in execute.
        if (message.getSuspended()) {
            order.setOrdStatus(OrdStatus.SUSPENDED());
        } else {
            order.setOrdStatus(OrdStatus.NEW());
        }

        if (message.getTradingConditionCount() != 0) {
            order.setTradingConditions(message.getTradingConditions());
        }
        if (message.isSetCounterpartMsg()) {
            order.setCounterpartMsg(message.getCounterpartMsg());
        }
        if (message.isSetTriggerPriceType()) {
            order.setTriggerPriceType(message.getTriggerPriceType());
        }

        if (orchestrationParentID != null) {
            order.setOrchestrationParentID(orchestrationParentID);
        }

        if (message.getClientRFQID() != null) {
            order.setClientRFQID(message.getClientRFQID());
        }

        // Failover data starts at version equal to the order ID, ACTIVE, with no reserved quantity
        // and NEW as the last acknowledged status, suspended orders included.
        FailoverData failoverData = order.getFailoverData();
        failoverData.setVersionID(order.getOrderID());
        failoverData.setDBStatus(OrderUtil.DBStatus.ACTIVE());
        failoverData.setReservedQty(Quantity.ZERO);
        failoverData.setLastAckedOrdStatus(OrdStatus.NEW());

        order.copyCustomFieldsFrom(message);

        // Without an order type the order is a Limit at the message price; otherwise the type code
        // selects which price fields are copied, and market types take no price at all.
        OrdType ordType = message.getOrdType();
        if (ordType != null) {
            order.setOrdType(ordType);
            switch (ordType.getValue()) {
                case '1':
                case 'K':
                    // Market Order & Market Order To Limit
                    break;
                case '3':
                    // Stop Order
                    order.setStopPrice(message.getStopPx());
                    break;
                case '4':
                    // Stop Limit Order
                    order.setStopPrice(message.getStopPx());
                    order.setPrice(message.getPrice());
                    break;
                case 'P':
                    // Pegged Order
                    order.setPeggingKey(message.getPeggingKey());
                    order.setDiscretionOffsetValue(message.getDiscretionOffsetValue());

                    // Listeners hear of a pegging key only when the book has no order with it yet;
                    // the check runs before addOrder, so the new order itself is not counted.
                    if ((peggingListeners != null) && !orderBook.hasPegginKey(order.getPeggingKey())) {
                        for (PeggingListener peggingListener : peggingListeners) {
                            peggingListener.onNewKey(order.getPeggingKey());
                        }
                    }

                    ((CrosserOrder) order).setLimitPrice(message.getPrice());
                    // The limit price and pegging key are set first because the pegging provider
                    // computes the peg price from the order.
                    Price pegPrice = peggingProvider.getPrice(order);
                    order.setPegPrice(pegPrice);
                    break;
                default:
                    order.setPrice(message.getPrice());
                    break;
            }
        } else {
            order.setOrdType(OrdType.Limit());
            order.setPrice(message.getPrice());
        }
        orderBook.addOrder(order);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Rejects the command after an internal error
     */
    @Override
    public void reject(Throwable e) {
        log.error("Order command rejected: ", e);
        // Only the generic internal-error text reaches the report; the Throwable's details go to
        // the log alone.
        sendERRejected(INTERNAL_ERROR);
    }

    /**
     * Rejects the command with the given reason
     * 
     * @param reason
     *            - The reason why the command was refused
     */
    @Override
    public void reject(String reason) {
        sendERRejected(reason);
    }

    private void sendERRejected(String reason) {
        // The flag is set before the report is built, so the command counts as rejected even if
        // sending fails.
        commandRejected = true;
        log.error("Order command rejected: " + reason + ": " + message);

        // The report is built from the incoming message, not from the order, which may not exist
        // yet when checks fail.
        ExecutionReport er = MessagesBuilder.newExecutionReport(message);
        er.setOrchestrationParentID(orchestrationParentID);
        er.setExecType(ExecType.REJECTED());
        er.setOrdStatus(OrdStatus.REJECTED());
        er.setReason(reason);

        AbstractActiveStacker.setProbesIfNeeded(er, 0);

        transaction.sendMessage(er);
    }

    @Override
    protected Logger getLog() {
        return log;
    }
}
