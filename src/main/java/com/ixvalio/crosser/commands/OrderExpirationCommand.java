/*
 * Expires one order at its expire timestamp, holding the execution group lock around the work
 * whether it is run as a command or through the expirable hooks. Only on the active replication
 * node, and only if the order has not been cancelled or already ended, it stamps the order inside
 * a persisting transaction. While a trade is pending it records done-for-day or expired only as
 * the acknowledged status and reserves the remaining quantity. Otherwise it sets that status,
 * archives and removes the order, reports it, re-runs matching when stop orders fire and resends
 * market data.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.MessagesBuilder;
import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.matching.PendingTradeManager;
import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.util.DateUtil;
import com.ixvalio.util.Expirable;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderExpirationCommand extends Command implements Expirable {

    private final CrosserOrder order;

    private static final String NAME = "OrderExpirationCommand";

    private static final Logger log = LoggerFactory.getLogger(NAME);

    /**
     * Set only after a successful expiry inside the transaction and cleared on failure; read
     * through isExpired.
     */
    protected AtomicBoolean isExpired = new AtomicBoolean(false);

    protected ReplicationHandler replicationHandler;

    /**
     * Copied from the static command fields when this object is built, so those must already be
     * assigned at that point.
     */
    private final PendingTradeManager pendingTradeManager = OrderCommand.pendingTradeManager;

    private final AggregationEngine aggregationEngine = OrderCommand.aggregationEngine;

    /**
     * Set by the cancel command and checked at the start of expire, so an order cancelled by its
     * owner is not expired afterwards.
     */
    private final AtomicBoolean canceled = new AtomicBoolean(false);

    public OrderExpirationCommand(CrosserOrder order, ExecutionGroupLock executionGroupLock,
            ReplicationHandler replicationHandler) {
        this.order = order;
        this.executionGroupLock = executionGroupLock;
        this.replicationHandler = replicationHandler;
    }

    @Override
    public Date getExpiration() {
        // The expiry instant is the order's expire timestamp, read as epoch milliseconds.
        return new Date(order.getExpireTimeStamp().getValue().getValueAsLong());
    }

    @Override
    public void countdown(int countdownValue) {

    }

    @Override
    public void lockBeforeExpiration() {
        // The transaction is taken from the current context here, before locking, because expire
        // uses it and none is set at construction.
        transaction = AbstractTransaction.getCurrent();
        executionGroupLock.lock();

    }

    @Override
    public void unlockAfterExpiration() {
        executionGroupLock.unlock();
    }

    @Override
    public void expire() {
        if (!replicationHandler.isActive()) { // if not replication master we drop the expiration
            return;
        }
        if (canceled.get()) {
            return;
        }
        // Cancelled, rejected, expired or filled orders are left untouched; any other status leads
        // to expiry.
        OrdStatus status = order.getOrdStatus();
        if (OrdStatus.CANCELED() == status || OrdStatus.REJECTED() == status || OrdStatus.EXPIRED() == status
                || OrdStatus.FILLED() == status) {
            // It is already terminated, hence nothing to be done
        } else {
            transaction.beginPersistingTransaction();
            try {
                DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
                order.setDate(now);
                order.setTimeStamp(now);
                order.setReason("Expired");

                // With a pending trade the live status is kept and the order stays in the book.
                // Only the acknowledged status changes, and the full remaining quantity is
                // reserved, so leaves of 40 give a reserved quantity of 40.
                if (pendingTradeManager.hasPendingTrade(order)) {
                    FailoverData failoverData = order.getFailoverData();
                    // DAY orders end as done-for-day; any other time in force ends as expired.
                    if (order.getTimeInForce() == TimeInForce.DAY()) {
                        failoverData.setLastAckedOrdStatus(OrdStatus.DONE_FOR_DAY());
                    } else {
                        failoverData.setLastAckedOrdStatus(OrdStatus.EXPIRED());
                    }
                    failoverData.setReservedQty(order.getLeavesQuantity());
                    transaction.writeOrder(order);
                } else {
                    if (order.getTimeInForce() == TimeInForce.DAY()) {
                        order.setOrdStatus(OrdStatus.DONE_FOR_DAY());
                        order.getFailoverData().setLastAckedOrdStatus(OrdStatus.DONE_FOR_DAY());
                    } else {
                        order.setOrdStatus(OrdStatus.EXPIRED());
                        order.getFailoverData().setLastAckedOrdStatus(OrdStatus.EXPIRED());
                    }
                    // Final expiry: the record is archived and the order leaves the book and the
                    // presentation before stop orders are checked against the changed market.
                    order.getFailoverData().setDBStatus(OrderUtil.DBStatus.ARCHIVED());
                    OrderCommand.orderBook.removeOrder(order);
                    OrderCommand.orderPresenter.destroyOrder(order);
                    MatchingBook matchingBook = OrderCommand.matchingManager.getMatchingBook(order.getSecurityDefinition().getSecurityID());
                    boolean orderTriggered = Transaction.stopOrderManager.triggerOnMartket(matchingBook);
                    transaction.writeOrder(order);
                    // Send back an execution report
                    ExecutionReport er = MessagesBuilder.newExecutionReport(order);
                    transaction.sendMessage(er);
                    // Matching runs for the side opposite the expired order only when a stop order
                    // fired.
                    if (orderTriggered) {
                        OrderMatcher orderMatcher = ((Transaction) transaction)
                                .getOrderMatcher(matchingBook.getSecurityDefinition());
                        orderMatcher.match(matchingBook, oppositeSide());
                    }
                    aggregationEngine.forceResendMarketDataSnapshot(order.getSecurityDefinition().getSecurityID(), null);
                }
                // The flag is set before commit; if commit throws, the catch clears it again.
                isExpired.set(true);

                transaction.commitPersistingTransaction();
            } catch (Throwable th) {
                log.error("Could not expire the Order " + order, th);
                isExpired.set(false);
                transaction.rollbackPersistingTransaction();
            }
        }
    }


    private Side oppositeSide() {
        if (Side.BUY().equals(order.getSide())) {
            return Side.SELL();
        } else {
            return Side.BUY();
        }
    }


    @Override
    public boolean isExpired() {
        return isExpired.get();
    }

    /**
     * Command locking reuses the expirable lock methods, so both entry points capture the
     * transaction and lock in the same way.
     */
    @Override
    protected void acquireLocks() {
        lockBeforeExpiration();
    }

    @Override
    protected void releaseLocks() {
        unlockAfterExpiration();
    }

    @Override
    protected void execute() {
        expire();
    }

    @Override
    protected Logger getLog() {

        return log;
    }

    /**
     * Rejection only marks the command rejected and logs it; no report is sent.
     */
    @Override
    public void reject(Throwable e) {
        this.commandRejected = true;
        this.getLog().error("Expiration failed ", e);
    }

    @Override
    public void reject(String s) {
        this.commandRejected = true;
        this.getLog().error("Expiration failed " + s);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public void setCanceled(boolean canceled) {
        this.canceled.set(canceled);
    }
}
