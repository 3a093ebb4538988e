/*
 * Resumes, in bulk, every order in the crosser order book that an STQL query matches, by building
 * an OrderResumeRequest for each match and running an OrderResumeRequestCommand on it. execute()
 * walks the book one security at a time, holding that instrument and a persisting transaction
 * around the resumes of its matching orders, so a failure rolls back only that security. IDs of
 * resumed orders collect in resumedOrders for callers. An ExecutionBatchReport is sent only when
 * the command was built from an OrderResumeRequestBatch message.
 */
package com.ixvalio.crosser.commands.batch;

import com.ixvalio.crosser.commands.OrderCommand;
import com.ixvalio.crosser.commands.OrderResumeRequestCommand;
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
import com.ixvalio.messages.structures.OrderResumeRequest;
import com.ixvalio.messages.structures.OrderResumeRequestBatch;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.commands.batch.BatchCommandsUtils;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.concurrent.SafeIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResumeOrderBatchCommand extends Command {
    private static final String NAME = "ResumeOrderBatchCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);
    
    /**
     * Not final because the message constructor assigns it only after its sender checks pass; on a
     * failed check it is never assigned.
     */
    private Query query;
    private final UserID operatorID;

    /**
     * Filled during execute(); the IDs of a security whose persisting transaction was rolled back
     * are removed again.
     */
    private final List<OrderID> resumedOrders = new ArrayList<OrderID>();
    /**
     * Set only by the message constructor; while it is null, sendExecutionBatchReport() sends
     * nothing.
     */
    private final OrderResumeRequestBatch orrb;

    public ResumeOrderBatchCommand(Query query) {
        // This constructor binds the command to the transaction current on the calling thread.
        this.transaction = AbstractTransaction.getCurrent();
        orrb = null;
        this.query = query;
        this.operatorID = null;

        if (query == null) {
            refuseExecution(OrderCancelRequestBatch.class.getName() + " must contain a Query.");
        }
    }

    public ResumeOrderBatchCommand(final UserID operatorID, final Query query) {
        orrb = null;
        this.query = query;
        this.operatorID = operatorID;

        if (query == null) {
            refuseExecution(OrderCancelRequestBatch.class.getName() + " must contain a Query.");
        }
    }

    /**
     * The sender sub ID must be present and known to usersManager before the query is read.
     */
    public ResumeOrderBatchCommand(OrderResumeRequestBatch message) {
        if (message.getMessageRouting().getSenderSubID() == null) {
            refuseExecution(OrderResumeRequestBatch.class.getName() + " must contain a SenderSubID");
        } else if (usersManager.getUser(message.getMessageRouting().getSenderSubID()) == null) {
            refuseExecution("Unknown senderSubId");
        } else {
            query = message.getQuery();
            if (query == null) {
                refuseExecution(OrderResumeRequestBatch.class.getName() + " must contain a Query.");
            }
        }
        // The batch sender becomes the operator in every case and is passed to each prepared
        // resume request.
        this.operatorID = message.getMessageRouting().getSenderSubID();
        orrb = message;
    }

    @Override
    protected void execute() {
        try {
            // With a null query this line throws NullPointerException, which lands in the outer
            // catch and produces a KO report.
            STQLObjectFilter<Order> filter = new STQLObjectFilter<Order>(this.query.toString());
            final CrosserOrderBook orderBook = OrderCommand.orderBook;
            
            final List<OrderID> resumedOrdersTmp = new ArrayList<OrderID>();
            // Closed in the outer finally, whatever happens inside the loop.
            final SafeIterator<Map.Entry<SecurityID, List<Order>>> ordersBySecurityID = orderBook.getOrdersBySecurityID();
            
            try {
                for (Map.Entry<SecurityID, List<Order>> entry : ordersBySecurityID) {
                    final SecurityID securityID = entry.getKey();

                    // The instrument is held for the whole security and released in the inner
                    // finally, even when its persisting transaction fails.
                    transaction.acquireInstrument(securityID);
                    try {
                        
                        transaction.beginPersistingTransaction();
                        try {
                            // The orders are copied into a new list, so the loop runs over a fixed
                            // snapshot while the resume commands execute.
                            List<Order> ordersBySecurity = new ArrayList<Order>(entry.getValue());
                            for (final Order order : ordersBySecurity) {
                                if (filter.isMatch(order)) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("Deleting " + OrderUtil.toOrderBeanString(order));
                                    }
                                    OrderResumeRequest osr = BatchCommandsUtils.prepareOrderResumeRequest(order, operatorID, orrb);
                                    ExecutionGroupLock executionGroup = OrderCommand.executionGroupProvider.getExecutionGroup(order);
                                    OrderResumeRequestCommand resumeOrderCommand = new OrderResumeRequestCommand(osr);
                                    // Each resume runs under the execution group lock the provider
                                    // returns for that order.
                                    resumeOrderCommand.setExecutionGroupLock(executionGroup);
                                    resumeOrderCommand.process();
                                    
                                    // Recorded in both lists; the temporary one holds only the
                                    // current security's IDs, so they can be taken back out on
                                    // rollback.
                                    resumedOrdersTmp.add(order.getOrderID());
                                    resumedOrders.add(order.getOrderID());
                                }
                            }

                            transaction.commitPersistingTransaction();
                        } catch (final Exception e) {
                            log.error("Cannot batch resume orders. ", e);
                            // The rollback covers this security only. Securities committed earlier
                            // stay resumed, and the loop moves on to the next security.
                            transaction.rollbackPersistingTransaction();
                            resumedOrders.removeAll(resumedOrdersTmp);
                        }
                    } finally {
                        transaction.releaseInstrument(securityID);
                        // Cleared for each security, so a later rollback removes nothing that was
                        // already committed.
                        resumedOrdersTmp.clear();
                    }
                }
            } finally {
                ordersBySecurityID.close();
            }
            
            // OK is sent even if some securities were rolled back, because per-security failures
            // are only logged.
            sendExecutionBatchReport(Status.OK(), null);
        } catch (final Exception e) {
            // Reached for errors outside the per-security catch, such as a null query or a failure
            // of the iterator.
            final String reason = "Cannot execute query :" + query;
            log.error(reason, e);
            sendExecutionBatchReport(Status.KO(), reason);
        }
    }

    private void sendExecutionBatchReport(Status status, String reason) {
        // Commands built from a bare Query, with or without an operator, never report.
        if (orrb == null) {
            return;
        }
        
        ExecutionBatchReport report = STMessageFactory.newExecutionBatchReport(status);
        // The report goes back to the batch sender and echoes its BatchReqID.
        report.getMessageRouting().setTargetSubID(orrb.getMessageRouting().getSenderSubID());
        report.setBatchReqID(orrb.getBatchReqID());
        report.setReason(reason);
        
        AbstractTransaction.getCurrent().sendMessage(report);
    }

    public List<OrderID> getResumedOrders() {
        return resumedOrders;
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
        // Passes only the exception message, which can be null, as the report reason.
        reject(e.getMessage());
    }

    @Override
    public void reject(String s) {
        // Marks the rejection and sends a KO report with the given reason, when there is a batch
        // message to answer.
        commandRejected = true;
        sendExecutionBatchReport(Status.KO(), s);
    }

}
