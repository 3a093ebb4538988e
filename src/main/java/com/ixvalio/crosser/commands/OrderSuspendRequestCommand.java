/*
 * Suspends a live order. It uses the same guard sequence as the resume command: lookup, optional
 * message check, same-security check and ClOrdID uniqueness, with the difference that an order
 * already SUSPENDED is refused. Inside one persisting transaction, the order is first removed from
 * the presenter, then stamped, set to SUSPENDED and written. The opposite side is matched only if
 * the book change triggered stop orders, and the execution report is sent after that matching. On
 * failure the transaction is rolled back, and a rejection is sent only when storage does not
 * handle messaging.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderSuspendRequest;
import com.ixvalio.monitoring.DataMonitor;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.util.DateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderSuspendRequestCommand extends OrderCommand<OrderSuspendRequest> {
    private static final String NAME = "OrderSuspendRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);
    private static final LatencyMonitor latencyMonitor = Monitor.getLatencyMonitor("SuspendOrderLatency");
    private static final DataMonitor dataMonitor = Monitor.getDataMonitor("SuspendOrderNumber");

    public OrderSuspendRequestCommand(OrderSuspendRequest msg) {
        super(msg);
    }

    @Override
    protected void execute() {
        // These run before any check, so rejected requests are counted and timed too.
        dataMonitor.increment(1);
        latencyMonitor.start();
        try {

            if (getOrder() == null) {
                reject("Order not found for message: " + message);
                return;
            }

            if (messageCheckingProvider != null) {
                String reason = null;
                messageCheckingOrderLatencyMonitor.start();
                try {
                    reason = messageCheckingProvider.checkMessageForOrder(order, getMessage());
                } finally {
                    messageCheckingOrderLatencyMonitor.stop();
                }
                if (reason != null) {
                    reject(reason);
                    return;
                }
            }

            if (!checkOrderAndMsgHaveSameSecurity()) {
                return;
            }

            ClientOrderID clientOrderID = message.getClOrdID();
            if ((clientOrderID != null) && (message.getOrigClOrdID() != null)
                    && !clientOrderID.equals(message.getOrigClOrdID())) {
                Order existingOrder = orderBook.getOrder(message.getMessageRouting().getSenderSubID(),
                        message.getClOrdID());
                if (existingOrder != null) {
                    UserID ownerID = order.getOwner().getUserID();
                    reject("An order with ClOrdID " + clientOrderID
                            + " already exists for " + ownerID);
                    return;
                }
            }

            // Repeating a suspend is refused, and this happens before any transaction is opened.
            if ((order.getOrdStatus() == OrdStatus.SUSPENDED())) {
                reject("Order is already suspended.");
                return;
            }

            transaction.beginPersistingTransaction();
            try {
                // The order is taken off the presenter before its fields change, whereas resume
                // shows the order after writing it.
                orderPresenter.destroyOrder(order);

                DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
                order.setDate(now);
                order.setTimeStamp(now);
                order.copyCustomFieldsFrom(message);
                order.setOrdStatus(OrdStatus.SUSPENDED());
                order.getFailoverData().setLastAckedOrdStatus(OrdStatus.SUSPENDED());
                if (message.getOrigClOrdID() != null)
                    order.setOrigClientOrderID(message.getOrigClOrdID());
                order.setClientOrderID(message.getClOrdID());
                // Unlike resume, LastOperatorID is always set to the sender's sub ID, even when
                // the sender is the owner.
                order.setLastOperatorID(message.getMessageRouting().getSenderSubID());
                order.setInitialDate(now);

                transaction.writeOrder(order);
                MatchingBook matchingBook = matchingManager.getMatchingBook(order.getSecurityDefinition().getSecurityID());
                // The return value tells whether any stop order fired; the opposite side is
                // matched only in that case, otherwise no matching runs here.
                boolean orderTriggered = Transaction.stopOrderManager.triggerOnMartket(matchingBook);
                // match against the opposite side only if stop orders were triggered
                if (orderTriggered) {
                    OrderMatcher orderMatcher = transaction.getOrderMatcher(matchingBook.getSecurityDefinition());
                    orderMatcher.match(matchingBook, oppositeSide());
                }
                // The execution report is sent after any triggered matching, but still inside the
                // persisting transaction.
                sendExecutionReport();
                aggregationEngine.forceResendMarketDataSnapshot(getSecurityDefinition().getSecurityID(), null);
                transaction.commitPersistingTransaction();
            } catch (Throwable e) {
                log.error("Cannot resume order. ", e);
                transaction.rollbackPersistingTransaction();
                // When storage handles messaging, no reject is sent from here and the failure is
                // only logged and rolled back.
                if (!engineConfiguration.isStorageHandleMessaging())
                    reject("Cannot Suspend order. " + e.getMessage());
            }
        } finally {
            latencyMonitor.stop();
        }
    }

    private Side oppositeSide() {
        // Any side other than BUY maps to BUY; for example, a BUY order gives SELL and a SELL
        // order gives BUY.
        return Side.BUY().equals(order.getSide()) ? Side.SELL() : Side.BUY();
    }

    @Override
    public Order getOrder() {
        if (order == null) {
            if (message.getOrderID() != null) {
                order = orderBook.getOrder(message.getOrderID());
            } else if (message.getOrigClOrdID() != null) {
                // Falls back to the sender's sub ID when the request names no owner, as in the
                // resume command.
                order = orderBook.getOrder(getOwnerID(), message.getOrigClOrdID());
            }
        }
        return order;
    }

    private UserID getOwnerID() {
        if (message.getOwnerID() != null)
            return message.getOwnerID();
        else return message.getMessageRouting().getSenderSubID();
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
