/*
 * Handles a request to cancel a resting order. It looks the order up and runs checks, and any
 * failed check sends a rejection report and stops. It then stamps the order and drops its
 * scheduled expiration, all inside one persisting transaction. If a trade on the order is still
 * pending, the cancel is only recorded as acknowledged and the order is hidden; otherwise the
 * order is marked cancelled, archived and removed. Matching re-runs when the cancel releases stop
 * orders or pending trades, and non-stop orders force a market data snapshot; any failure rolls
 * back and becomes a rejection.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelRequest;
import com.ixvalio.monitoring.DataMonitor;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.orchestrator.MessagesBuilder;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.util.DateUtil;
import com.ixvalio.util.Expirable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderCancelRequestCommand extends OrderCommand<OrderCancelRequest> {

    private static final String NAME = "OrderCancelRequestCommand";

    private static final Logger log = LoggerFactory.getLogger(NAME);

    private static final LatencyMonitor latencyMonitor = Monitor.getLatencyMonitor("DeleteOrderLatency");

    private static final DataMonitor dataMonitor = Monitor.getDataMonitor("DeleteOrderNumber");

    /**
     * Stored on the order as its reason on success; when null, the default owner-cancel text is
     * used instead.
     */
    private final String reason;

    public OrderCancelRequestCommand(final OrderCancelRequest msg) {
        // Delegates with a null reason, so a successful cancel records the owner-cancel text.
        this(msg, null);
    }

    public OrderCancelRequestCommand(final OrderCancelRequest msg, final String reason) {
        super(msg);
        this.reason = reason;
    }

    @Override
    protected void execute() {
        // Counted and timed before any check so rejected requests are included; the outer finally
        // stops the latency timer on every return path.
        dataMonitor.increment(1L);
        latencyMonitor.start();
        try {

            // getOrder resolves and caches the order from the message; without one there is
            // nothing to cancel, and the rejection is built from the message's own fields.
            if (getOrder() == null) {
                reject("Order not found for message: " + message);
                return;
            }

            // The optional checker returns a rejection text, or null to let the request through;
            // its latency is timed separately and the timer stops even if it throws.
            if (messageCheckingProvider != null) {
                String checkingReason = null;
                messageCheckingOrderLatencyMonitor.start();
                try {
                    checkingReason = messageCheckingProvider.checkMessageForOrder(order, getMessage());
                } finally {
                    messageCheckingOrderLatencyMonitor.stop();
                }
                if (checkingReason != null) {
                    reject(checkingReason);
                    return;
                }
            }
            // Both checks send their own rejection before returning false, so nothing more happens
            // here. An acknowledged cancelled, expired or done-for-day status means termination is
            // already under way.
            if (!checkOrderAndMsgHaveSameSecurity() || !checkOrderHasBeenTerminated()) {
                return;
            }
            // Every order write and outgoing message below joins one persisting transaction,
            // committed at the end or rolled back in the catch.
            transaction.beginPersistingTransaction();
            try {
                DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
                order.setDate(now);
                order.setTimeStamp(now);
                order.copyCustomFieldsFrom(message);
                if (reason != null) {
                    order.setReason(reason);
                } else {
                    order.setReason("Canceled by the owner");
                }
                // The original client ID is replaced only when the request supplies one, while the
                // new client ID is always taken from the request.
                if (message.getOrigClOrdID() != null) {
                    order.setOrigClientOrderID(message.getOrigClOrdID());
                }
                order.setClientOrderID(message.getClOrdID());
                order.setLastOperatorID(message.getMessageRouting().getSenderSubID());
                // Removing the scheduled expiration and flagging it cancelled both matter: if the
                // expiration still runs, its expire method sees the flag and returns without
                // touching the order.
                Expirable expirableCommand = ((CrosserOrder) order).getExpirableCommand();
                if (expirableCommand != null) {
                    ExpirationManager.getInstance().remove(expirableCommand);
                    ((OrderExpirationCommand) expirableCommand).setCanceled(true);
                }
                boolean mustTriggerMatching;
                // With a trade still pending, the order is neither archived nor removed from the
                // book. Only its acknowledged status becomes cancelled and it is hidden, and the
                // pending-trade manager reports whether rejecting the unconfirmed trades requires
                // matching to run again.
                if (pendingTradeManager.hasPendingTrade(order)) {
                    FailoverData failoverData = order.getFailoverData();
                    failoverData.setLastAckedOrdStatus(OrdStatus.CANCELED());
                    orderPresenter.hideOrder(order);

                    mustTriggerMatching = pendingTradeManager.rejectNonConfirmedPendingTradesAfterCancel(order,
                            "Subject order was deleted before the trade could be confirmed");
                    transaction.writeOrder(order);
                    // While a third-party trade or a counterpart acknowledgement is outstanding,
                    // the owner receives a pending-cancel report instead of a final cancel.
                    if (pendingTradeManager.isInThirdPartyPendingTrade(order) || pendingTradeManager.isWaitingAck(order)) {
                        ExecutionReport er = MessagesBuilder.newExecutionReport(order);
                        er.setOrdStatus(OrdStatus.AWAITS_COUNTERPART_ACKNOWLEDGEMENT());
                        er.setExecType(ExecType.PENDING_CANCEL());
                        transaction.sendMessage(er);
                    }
                } else {
                    // No pending trade means the cancel is final: the status is set both on the
                    // order and as the acknowledged failover status, the record is archived, and
                    // the order leaves the book and the presentation.
                    order.setOrdStatus(OrdStatus.CANCELED());
                    order.getFailoverData().setLastAckedOrdStatus(OrdStatus.CANCELED());
                    order.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());
                    orderBook.removeOrder(order);
                    orderPresenter.destroyOrder(order);
                    // Removing the order can change this security's market, so stop orders are
                    // checked against the book; matching runs later only if one was triggered.
                    MatchingBook matchingBook = matchingManager.getMatchingBook(order.getSecurityDefinition().getSecurityID());
                    boolean orderTriggered = false;
                    if (matchingBook != null) {
                        orderTriggered = Transaction.stopOrderManager.triggerOnMartket(matchingBook);
                    }

                    transaction.writeOrder(order);
                    sendExecutionReport();
                    mustTriggerMatching = orderTriggered;
                }

                // The side passed is the opposite of the cancelled order's: a cancelled BUY passes
                // SELL, and any other side passes BUY.
                if (mustTriggerMatching) {
                    MatchingBook matchingBook = matchingManager.getMatchingBook(order.getSecurityDefinition().getSecurityID());
                    OrderMatcher orderMatcher = transaction.getOrderMatcher(matchingBook.getSecurityDefinition());
                    orderMatcher.match(matchingBook, oppositeSide());
                }

                // Only order types other than stop-limit and stop-loss force a fresh market data
                // snapshot for the security.
                if (order.getOrdType() != OrdType.StopLimit() && order.getOrdType() != OrdType.StopLoss()) {
                    aggregationEngine.forceResendMarketDataSnapshot(getSecurityDefinition().getSecurityID(), null);
                }

                transaction.commitPersistingTransaction();
            } catch (Throwable e) {
                log.error("Cannot delete order. ", e);
                transaction.rollbackPersistingTransaction();
                reject("Cannot delete order. " + e.getMessage());
            }
        } finally {
            latencyMonitor.stop();
        }
    }


    /**
     * Returns SELL for a BUY order and BUY for anything else, including a null side.
     */
    private Side oppositeSide() {
        if (Side.BUY().equals(order.getSide())) {
            return Side.SELL();
        } else {
            return Side.BUY();
        }
    }


    @Override
    protected Logger getLog() {
        return log;
    }

    /**
     * An explicit owner in the message takes priority; otherwise the routing's sender sub-ID is
     * treated as the owner.
     */
    public UserID getOwnerID() {
        if (message.getOwnerID() != null) {
            return message.getOwnerID();
        }
        return message.getMessageRouting().getSenderSubID();
    }

    /**
     * Resolves the order lazily and caches it. It looks up by exchange order ID when present, else
     * by original client order ID scoped to the owner, falling back to the sender sub-ID when no
     * owner is given. With neither ID it stays null, and a null result is looked up again on the
     * next call.
     */
    @Override
    public Order getOrder() {
        if (order == null) {
            if (message.getOrderID() != null) {
                order = orderBook.getOrder(message.getOrderID());
            } else if (message.getOrigClOrdID() != null) {
                if (message.getOwnerID() != null) {
                    order = orderBook.getOrder(message.getOwnerID(), message.getOrigClOrdID());
                } else {
                    order = orderBook.getOrder(message.getMessageRouting().getSenderSubID(), message.getOrigClOrdID());
                }
            }
        }

        return order;
    }

    @Override
    public void reject(Throwable t) {
        this.getLog().warn(this.toString() + " command rejected : ", t);
        reject("Unexpected error. See server log for details: " + t);
    }

    /**
     * Builds the rejection from the message and, when the order is known, overlays the order's
     * identifiers, quantities, prices and custom fields so the client sees its current state.
     * Otherwise only the last operator is set, from the sender. ExecType is always REJECTED, and
     * OrdStatus is the order's status, or REJECTED when no order was found.
     */
    @Override
    public void reject(String rejectReason) {
        this.getLog().warn(this.toString() + " command rejected : " + rejectReason);

        ExecutionReport report = MessagesBuilder.newExecutionReport(message);
        Order o = getOrder();

        if (o != null) {
            report.setOrderID(o.getOrderID());
            report.setSide(o.getSide());
            report.setExecutionConditions(o.getExecutionConditions());
            report.setOrderQty(o.getQuantity());
            report.setPrice(o.getPrice());
            report.setCumQty(o.getCumulatedQuantity());
            report.setIcebergPeak(o.getIcebergPeak());
            report.setAvgPx(o.getPrice());
            report.setLeavesQty(o.getLeavesQuantity());
            report.setClient(o.getClient());
            report.setOwnerID(o.getOwner().getUserID());
            report.setLastOperatorID(o.getLastOperatorID());
            report.setTimeInForce(o.getTimeInForce());
            // The report's custom fields are cleared first so only the order's own set remains.
            if (o.hasCustomFields()) {
                report.clearCustomFields();
                report.copyCustomFieldsFrom(o);
            }
            report.setOrchestrationParentID(o.getOrchestrationParentID());
            report.setExecAuthority(o.getExecAuthority());
        } else {
            report.setLastOperatorID(this.message.getMessageRouting().getSenderSubID());
        }
        report.setExecType(ExecType.REJECTED());
        report.setOrdStatus(getOrderStatus());
        report.setClOrdID(getClientOrderID());
        // OrigClOrdID carries the order's current client ID when the order exists, otherwise it
        // echoes the request's value.
        if (getOrder() != null) {
            report.setOrigClOrdID(getOrder().getClientOrderID());
        } else {
            report.setOrigClOrdID(getMessage().getOrigClOrdID());
        }
        report.setReason(rejectReason);
        transaction.sendMessage(report);
    }


    public ClientOrderID getClientOrderID() {
        return getMessage().getClOrdID();
    }

    @Override
    public String getName() {
        return NAME;
    }
}
