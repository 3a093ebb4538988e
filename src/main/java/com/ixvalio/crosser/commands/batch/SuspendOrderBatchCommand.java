/*
 * Suspends, in bulk, every order in the crosser order book that an STQL query matches, by building
 * an OrderSuspendRequest for each match and running an OrderSuspendRequestCommand on it. execute()
 * walks the book one security at a time, holding that instrument and a persisting transaction
 * around the suspends of its matching orders, so a failure rolls back only that security. IDs of
 * suspended orders collect in suspendedOrders. An ExecutionBatchReport goes out only when the
 * command came from an OrderSuspendRequestBatch message. Who appears as sender depends on whether
 * an operator was given.
 */
package com.ixvalio.crosser.commands.batch;

import com.ixvalio.crosser.commands.OrderCommand;
import com.ixvalio.crosser.commands.OrderSuspendRequestCommand;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.stql.STQLObjectFilter;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionBatchReport;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelRequestBatch;
import com.ixvalio.messages.structures.OrderSuspendRequest;
import com.ixvalio.messages.structures.OrderSuspendRequestBatch;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.concurrent.SafeIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuspendOrderBatchCommand extends Command {
    private static final String NAME = "SuspendOrderBatchCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);
    
    /**
     * Not final because the message constructor assigns it only after its sender checks pass.
     */
    private Query query;
    private final UserID operatorID;

    /**
     * Filled during execute(); the IDs of a rolled-back security are removed again.
     */
    private final List<OrderID> suspendedOrders = new ArrayList<OrderID>();
    /**
     * Non-null only for the message constructor; it gates both the report and the copying of
     * custom fields.
     */
    private final OrderSuspendRequestBatch osrb;

    public SuspendOrderBatchCommand(Query query) {
        // Only this constructor captures the current transaction.
        this.transaction = AbstractTransaction.getCurrent();
        osrb = null;
        this.query = query;
        this.operatorID = null;

        if (query == null) {
            refuseExecution(OrderCancelRequestBatch.class.getName() + " must contain a Query.");
        }
    }

    public SuspendOrderBatchCommand(final UserID operatorID, final Query query) {
        osrb = null;
        this.query = query;
        this.operatorID = operatorID;

        if (query == null) {
            refuseExecution(OrderCancelRequestBatch.class.getName() + " must contain a Query.");
        }
    }

    /**
     * The sender sub ID must be present and known to usersManager before the query is read; on
     * either failure the query is never assigned.
     */
    public SuspendOrderBatchCommand(OrderSuspendRequestBatch message) {
        if (message.getMessageRouting().getSenderSubID() == null) {
            refuseExecution(OrderSuspendRequestBatch.class.getName() + " must contain a SenderSubID");
        } else if (usersManager.getUser(message.getMessageRouting().getSenderSubID()) == null) {
            refuseExecution("Unknown senderSubId");
        } else {
            query = message.getQuery();
            if (query == null) {
                refuseExecution(OrderSuspendRequestBatch.class.getName() + " must contain a Query.");
            }
        }
        // The batch sender becomes the operator in every case, so each request is sent by the
        // sender and carries the OrderID.
        this.operatorID = message.getMessageRouting().getSenderSubID();
        osrb = message;
    }

    @Override
    protected void execute() {
        try {
            // With a null query this throws NullPointerException, caught below and reported as KO.
            STQLObjectFilter<Order> filter = new STQLObjectFilter<Order>(this.query.toString());
            final CrosserOrderBook orderBook = OrderCommand.orderBook;
            
            final List<OrderID> suspendedOrdersTmp = new ArrayList<OrderID>();
            // Closed in the outer finally whatever happens inside the loop.
            final SafeIterator<Map.Entry<SecurityID, List<Order>>> ordersBySecurityID = orderBook.getOrdersBySecurityID();
            
            try {
                for (Map.Entry<SecurityID, List<Order>> entry : ordersBySecurityID) {
                    final SecurityID securityID = entry.getKey();

                    // The instrument is held for all matching orders of this security and released
                    // in the inner finally.
                    transaction.acquireInstrument(securityID);
                    try {
                        
                        transaction.beginPersistingTransaction();
                        try {
                            // The orders are copied, so the loop runs over a fixed snapshot while
                            // the suspend commands execute.
                            List<Order> ordersBySecurity = new ArrayList<Order>(entry.getValue());
                            for (final Order order : ordersBySecurity) {
                                if (filter.isMatch(order)) {
                                    // The execution group lock is looked up for the order and
                                    // later attached to its suspend command.
                                    ExecutionGroupLock executionGroup = OrderCommand.executionGroupProvider.getExecutionGroup(order);
                                    if (log.isDebugEnabled()) {
                                        log.debug("Deleting " + OrderUtil.toOrderBeanString(order));
                                    }
                                    // The request is built from the order's security definition.
                                    OrderSuspendRequest osr = STMessageFactory.newOrderSuspendRequest(order.getSecurityDefinition());
                                    // Both the original and the new client order ID are set to the
                                    // order's current client order ID.
                                    osr.setOrigClOrdID(order.getClientOrderID());
                                    osr.setClOrdID(order.getClientOrderID());
                                    // With no operator, the request is sent as if by the order's
                                    // owner. With an operator, the operator is the sender and the
                                    // request also carries the OrderID.
                                    if (operatorID == null) {
                                        osr.getMessageRouting().setSenderSubID(order.getOwner().getUserID());
                                    } else {
                                        osr.getMessageRouting().setSenderSubID(operatorID);
                                        osr.setOrderID(order.getOrderID());
                                    }
                                    // The owner ID is set in both cases, naming the order's owner
                                    // alongside the sender.
                                    osr.setOwnerID(order.getOwner().getUserID());
                                    // The batch's custom fields are copied only when the command
                                    // came from a batch message.
                                    if(osrb != null) {
                                        osr.copyCustomFieldsFrom(osrb);
                                    }
                                    OrderSuspendRequestCommand suspendOrderCommand = new OrderSuspendRequestCommand(osr);
                                    suspendOrderCommand.setExecutionGroupLock(executionGroup);
                                    suspendOrderCommand.process();
                                    
                                    // The temporary list holds only this security's IDs, so a
                                    // rollback can remove exactly those.
                                    suspendedOrdersTmp.add(order.getOrderID());
                                    suspendedOrders.add(order.getOrderID());
                                }
                            }

                            transaction.commitPersistingTransaction();
                        } catch (final Exception e) {
                            log.error("Cannot batch suspend orders. ", e);
                            // Only this security is rolled back; earlier commits stand and the
                            // loop continues.
                            transaction.rollbackPersistingTransaction();
                            suspendedOrders.removeAll(suspendedOrdersTmp);
                        }
                    } finally {
                        transaction.releaseInstrument(securityID);
                        // Cleared for each security, so a later rollback touches nothing already
                        // committed.
                        suspendedOrdersTmp.clear();
                    }
                }
            } finally {
                ordersBySecurityID.close();
            }
            
            // OK even when some securities were rolled back, since those failures are only logged.
            sendExecutionBatchReport(Status.OK(), null);
        } catch (final Exception e) {
            // Covers errors outside the per-security catch, such as a null query.
            final String reason = "Cannot execute query :" + query;
            log.error(reason, e);
            sendExecutionBatchReport(Status.KO(), reason);
        }
    }

    private void sendExecutionBatchReport(Status status, String reason) {
        // Commands built from a bare Query never report.
        if(osrb == null) {
            return;
        }
        
        ExecutionBatchReport report = STMessageFactory.newExecutionBatchReport(status);
        // The report is addressed to the batch sender and echoes its BatchReqID.
        report.getMessageRouting().setTargetSubID(osrb.getMessageRouting().getSenderSubID());
        report.setBatchReqID(osrb.getBatchReqID());
        report.setReason(reason);
        
        AbstractTransaction.getCurrent().sendMessage(report);
    }

    public List<OrderID> getSuspendedOrders() {
        return suspendedOrders;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    protected void acquireLocks() {

    }

    @Override
    protected void releaseLocks() {

    }
    
    @Override
    public void reject(Throwable e) {
        log.error("", e);
        // Only the exception message, which can be null, becomes the reason.
        reject(e.getMessage());
    }

    @Override
    public void reject(String s) {
        // Flags the rejection and sends a KO report when a batch message exists.
        commandRejected = true;
        sendExecutionBatchReport(Status.KO(), s);
    }

}
