/*
 * Resumes a suspended order. execute runs its guards in order: locating the order, the optional
 * message-checking provider, the same-security check, ClOrdID uniqueness, and the requirement that
 * the order be SUSPENDED; the first guard that fails ends the command. The state change then runs
 * inside one persisting transaction: the order is stamped, its status is set to REPLACED and it is
 * written, an execution report is sent, stop orders are triggered and the order's side is matched,
 * and a fresh market-data snapshot is forced. Any failure in that block rolls the whole
 * transaction back and rejects. The latency timer stops in the outer finally on every path.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderResumeRequest;
import com.ixvalio.monitoring.DataMonitor;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.util.DateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderResumeRequestCommand extends OrderCommand<OrderResumeRequest> {
    private static final String NAME = "OrderResumeRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);
    private static final LatencyMonitor latencyMonitor = Monitor.getLatencyMonitor("ResumeOrderLatency");
    private static final DataMonitor dataMonitor = Monitor.getDataMonitor("ResumeOrderNumber");

    public OrderResumeRequestCommand(OrderResumeRequest msg) {
        super(msg);
    }

    @Override
    protected void execute() {
        // The counter and the timer start before any check, so rejected requests are counted and
        // timed as well.
        dataMonitor.increment(1);
        latencyMonitor.start();
        try {

            // getOrder caches the looked-up order in the order field, and every later step reads
            // that field.
            if (getOrder() == null) {
                reject("Order not found for message: " + message);
                return;
            }

            if (messageCheckingProvider != null) {
                String reason = null;
                messageCheckingOrderLatencyMonitor.start();
                try {
                    // A non-null reason from the provider means refusal; the timer is stopped in
                    // finally even if the check throws.
                    reason = messageCheckingProvider.checkMessageForOrder(order, getMessage());
                } finally {
                    messageCheckingOrderLatencyMonitor.stop();
                }
                if (reason != null) {
                    reject(reason);
                    return;
                }
            }

            // On false this method just returns, and no reply is sent from here.
            if (!checkOrderAndMsgHaveSameSecurity()) {
                return;
            }

            ClientOrderID clientOrderID = message.getClOrdID();
            // Uniqueness is checked only when a new ClOrdID differs from the original. For
            // example, orig A and new B lead to a lookup of B under the sender's sub ID; if that
            // finds an order, the request is rejected.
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

            // Only an order whose status is SUSPENDED can be resumed; any other status is refused
            // before the transaction begins.
            if (order.getOrdStatus() != OrdStatus.SUSPENDED()) {
                reject("Order is not suspended.");
                return;
            }

            transaction.beginPersistingTransaction();
            try {
                // A single timestamp is reused for the date, the timestamp and the initial date,
                // so all three agree.
                DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
                order.setDate(now);
                order.setTimeStamp(now);
                order.copyCustomFieldsFrom(message);
                order.setOrdStatus(OrdStatus.REPLACED());
                // The failover data records the same REPLACED status as the order.
                order.getFailoverData().setLastAckedOrdStatus(OrdStatus.REPLACED());
                if (message.getOrigClOrdID() != null)
                    order.setOrigClientOrderID(message.getOrigClOrdID());
                order.setClientOrderID(message.getClOrdID());
                // LastOperatorID is recorded only when the sender is not the order's owner.
                if (!sender.equals(order.getOwner()))
                    order.setLastOperatorID(message.getMessageRouting().getSenderSubID());
                order.setInitialDate(now);

                transaction.writeOrder(order);
                sendExecutionReport();
                orderPresenter.showOrder(order);
                MatchingBook matchingBook = matchingManager.getMatchingBook(order.getSecurityDefinition().getSecurityID());
                // Stop orders are triggered before matching, so any that fire take part in the
                // match run on the resumed order's side.
                Transaction.stopOrderManager.triggerOnMartket(matchingBook);
                OrderMatcher orderMatcher = transaction.getOrderMatcher(matchingBook.getSecurityDefinition());
                orderMatcher.match(matchingBook, order.getSide());
                aggregationEngine.forceResendMarketDataSnapshot(getSecurityDefinition().getSecurityID(), null);
                transaction.commitPersistingTransaction();
            } catch (Throwable e) {
                log.error("Cannot resume order. ", e);
                transaction.rollbackPersistingTransaction();
                reject("Cannot Resume order. " + e.getMessage());
            }
        } finally {
            latencyMonitor.stop();
        }
    }

    /**
     * Lookup precedence is OrderID first, then OrigClOrdID under the explicit OwnerID or, if that
     * is absent, under the sender's sub ID. When neither ID is set the result stays null, and
     * execute rejects with "Order not found".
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
    protected Logger getLog() {
        return log;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
