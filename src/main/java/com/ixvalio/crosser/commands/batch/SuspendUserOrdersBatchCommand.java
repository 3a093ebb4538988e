/*
 * Suspends every order of one owner on behalf of an operator and counts how many suspend commands
 * ran. For each security in which the owner has orders, execute() holds the instrument and a
 * persisting transaction while an OrderSuspendRequestCommand runs for each order. Each security is
 * committed or rolled back as a unit. No report message is sent; callers read the count through
 * getSuspendedOrders().
 */
package com.ixvalio.crosser.commands.batch;

import com.ixvalio.crosser.commands.OrderCommand;
import com.ixvalio.crosser.commands.OrderSuspendRequestCommand;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderSuspendRequest;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.commands.batch.BatchCommandsUtils;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuspendUserOrdersBatchCommand extends Command {

    private static final String NAME = "SuspendUserOrdersBatchCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    private final UserID ownerID;
    private final UserID operatorID;
    /**
     * The number of suspend commands processed; a rolled-back security resets it to zero.
     */
    private int suspendedOrders = 0;

    public SuspendUserOrdersBatchCommand(final UserID operatorID, UserID ownerID) {
        // Captured at construction and used in execute() for the persisting transactions.
        this.transaction = AbstractTransaction.getCurrent();
        this.operatorID = operatorID;
        this.ownerID = ownerID;
    }

    @Override
    protected void acquireLocks() {

    }

    @Override
    protected void execute() {

        for (final SecurityID secID : OrderCommand.orderBook.getOrderSecurityIdsByOwner(ownerID)) {

            // The instrument is acquired through the transaction current at execution time, while
            // persisting work uses the stored one.
            AbstractTransaction.getCurrent().acquireInstrument(secID);
            transaction.beginPersistingTransaction();
            try {
                // Fetched inside the try, so a lookup failure also leads to a rollback.
                List<Order> orderByOwnerAndSecID = OrderCommand.orderBook.getOrdersByOwnerAndSecurityID(ownerID, secID);
                for (Order order : orderByOwnerAndSecID) {
                    ExecutionGroupLock executionGroup = OrderCommand.executionGroupProvider.getExecutionGroup(order);
                    OrderSuspendRequest osr = BatchCommandsUtils.prepareOrderSuspendRequest(order, operatorID);
                    OrderSuspendRequestCommand suspendOrderCommand = new OrderSuspendRequestCommand(osr);
                    suspendOrderCommand.setExecutionGroupLock(executionGroup);
                    suspendOrderCommand.process();
                    // Counted once process() returns, whether or not that suspend was rejected.
                    suspendedOrders++;
                }
                transaction.commitPersistingTransaction();
            } catch (final Exception e) {
                log.error("Cannot batch delete orders. ", e);
                transaction.rollbackPersistingTransaction();
                // Resets the whole count rather than this security's share, so it also drops
                // orders suspended for securities already committed.
                suspendedOrders = 0;
            } finally {
                // The instrument is released whether the security committed or rolled back.
                AbstractTransaction.getCurrent().releaseInstrument(secID);
            }

        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void reject(Throwable e) {
        // Rejection only sets the flag; this command sends no report.
        commandRejected = true;
    }

    @Override
    public void reject(String s) {
        commandRejected = true;
    }

    @Override
    protected void releaseLocks() {

    }

    @Override
    protected Logger getLog() {
        return log;
    }

    public int getSuspendedOrders() {
        return suspendedOrders;
    }

}
