/*
 * Base for commands that delete the orders matching a Query on behalf of an operator. There are
 * two ways in: a direct constructor given an operator and a query, or one built from an
 * OrderCancelRequestBatch that checks the sender and query first. Subclasses run one delete
 * command per order through processCommandInBatch, which uses the caller's lock and records each
 * order that was not rejected. Rejections set commandRejected and, only for batch-built commands,
 * send a KO ExecutionBatchReport back to the requester.
 */
package com.ixvalio.st.commands.batch;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionBatchReport;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelRequestBatch;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract deletion of the orders matching a query.
 */
public abstract class AbstractDeleteOrderBatchCommand extends Command {
    private static final String NAME = "DeleteOrderBatchCommand";
    protected static final Logger log = LoggerFactory.getLogger(AbstractDeleteOrderBatchCommand.NAME);

    /** The operator (may be different than owner) */
    protected final UserID operatorID;
    protected final boolean forceDestroy;
    protected Query query;
    protected String reason;
    /**
     * Batch request the command was built from; it is null for the direct constructor, and reports
     * are sent only when it is set.
     */
    protected OrderCancelRequestBatch ocrb;

    /**
     * Order IDs collected by subclasses; getDeletedOrders returns this same list, not a copy.
     */
    protected final List<OrderID> deletedOrders = new ArrayList<>();

    public AbstractDeleteOrderBatchCommand(final UserID operatorID, final Query query, final boolean forceDestroy,
            final String reason) {
        // A null query is refused through refuseExecution. This path has no batch message, so ocrb
        // stays null and rejections send no report.
        if (query == null)
            this.refuseExecution(OrderCancelRequestBatch.class.getName() + " must contain a Query.");
        this.query = query;
        this.operatorID = operatorID;
        this.forceDestroy = forceDestroy;
        this.reason = reason;
    }

    public AbstractDeleteOrderBatchCommand(final OrderCancelRequestBatch message, final boolean forceDestroy) {
        // The checks stop at the first failure, in this order: missing SenderSubID, unknown
        // sender, missing query. The query field is read from the message, by the assignment
        // inside the condition, only after both sender checks pass.
        if (message.getMessageRouting().getSenderSubID() == null)
            this.refuseExecution(OrderCancelRequestBatch.class.getName() + " must contain a SenderSubID");
        else if (this.usersManager.getUser(message.getMessageRouting().getSenderSubID()) == null)
            this.refuseExecution("Unknown senderSubId");
        else if ((this.query = message.getQuery()) == null)
            this.refuseExecution(OrderCancelRequestBatch.class.getName() + " must contain a Query.");
        // The operator is the requester itself; it is assigned even when a check above failed, so
        // it can be null.
        this.operatorID = message.getMessageRouting().getSenderSubID();
        this.forceDestroy = forceDestroy;
        this.ocrb = message;
    }

    public static void processCommandInBatch(final Order order, final List<OrderID> deletedOrdersByTransactionBuffer, final ExecutionGroupLock lock, final Command deleteOrderCommand) {
        if (AbstractDeleteOrderBatchCommand.log.isDebugEnabled())
            AbstractDeleteOrderBatchCommand.log.debug("Deleting " + OrderUtil.toOrderBeanString(order));
        // The per-order command gets the caller's execution-group lock before process(), so every
        // deletion in the batch runs under one lock held by the caller.
        deleteOrderCommand.setExecutionGroupLock(lock);
        deleteOrderCommand.process();
        // Only orders whose delete command was not rejected are recorded, so the buffer lists real
        // deletions.
        if (!deleteOrderCommand.isCommandRejected())
            deletedOrdersByTransactionBuffer.add(order.getOrderID());
    }

    public static void sendExecutionBatchReport(final Status status, final String reason, final OrderCancelRequestBatch ocrb) {
        if (ocrb == null)
            return; // built without a batch request, so there is nobody to
                    // report to
        final ExecutionBatchReport report = STMessageFactory.newExecutionBatchReport(status);
        // The report goes back to the batch requester and echoes its BatchReqID.
        report.getMessageRouting().setTargetSubID(ocrb.getMessageRouting().getSenderSubID());
        report.setBatchReqID(ocrb.getBatchReqID());
        report.setReason(reason);
        AbstractTransaction.getCurrent().sendMessage(report);
    }

    public List<OrderID> getDeletedOrders() {
        return this.deletedOrders;
    }

    @Override
    protected void acquireLocks() {
        // As this command make use of processCommand, it does not need to lock
        // anything
    }

    @Override
    protected void releaseLocks() {
        // As this command make use of processCommand, it does not need to unlock
        // anything
    }

    @Override
    public void reject(final Throwable e) {
        // The full stack trace is logged, then the string path handles the reply; the report
        // reason is the exception message, which can be null.
        AbstractDeleteOrderBatchCommand.log.error("", e);
        this.reject(e.getMessage());
    }

    @Override
    public void reject(final String s) {
        // The rejection is flagged first; the KO report goes out only when the command came from a
        // batch request.
        this.commandRejected = true;
        AbstractDeleteOrderBatchCommand.sendExecutionBatchReport(Status.KO(), s, this.ocrb);
    }

    @Override
    public String getName() {
        return AbstractDeleteOrderBatchCommand.NAME;
    }

    @Override
    protected Logger getLog() {
        return AbstractDeleteOrderBatchCommand.log;
    }
}
