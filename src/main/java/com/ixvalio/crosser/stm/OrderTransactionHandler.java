/*
 * Keeps the order book and order presenter in step with the outcome of transactions on orders.
 * Rollback removes the order for a set of statuses, after-rollback adds a smaller set back or
 * releases the execution-group lock of an order with no status, and commit refreshes the client
 * order ID entry for three statuses.
 */
package com.ixvalio.crosser.stm;

import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.crosser.order.OrderPresenter;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.stm.datamodel.TransactionalOrder;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;

public class OrderTransactionHandler implements TransactionalFieldListener<TransactionalOrder> {

    private final CrosserOrderBook orderBook;

    private final OrderPresenter orderPresenter;

    private final ExecutionGroupProvider executionGroupProvider;

    public OrderTransactionHandler(final CrosserOrderBook orderBook, final OrderPresenter orderPresenter, final ExecutionGroupProvider executionGroupProvider) {
        this.orderBook = orderBook;
        this.orderPresenter = orderPresenter;
        this.executionGroupProvider = executionGroupProvider;
    }

    @Override
    public void onRollback(final TransactionalOrder transactionalOrder) {
        final OrdStatus ordStatus = transactionalOrder.getOrdStatus();
        // An order with no status is left untouched here; onAfterRollback handles that case by
        // releasing its lock.
        if (ordStatus == null) {
            return;
        }
        switch (ordStatus.getValue()) {
            case '0':
            case '1':
            case '2':
            case '4':
            case '5':
            case '6':
            case 'A':
            case 'E':
                orderBook.removeOrder(transactionalOrder);
                orderPresenter.destroyOrder(transactionalOrder);
                break;
        }
    }

    @Override
    public void onCommit(final TransactionalOrder transactionalOrder) {
        final OrdStatus ordStatus = transactionalOrder.getOrdStatus();
        // Only statuses '1', '5' and '6' refresh the client order ID in the book; every other
        // status needs nothing on commit.
        switch (ordStatus.getValue()) {
            case '1':
            case '5':
            case '6':
                orderBook.updateClientOrderID(transactionalOrder);
                break;
        }
    }

    @Override
    public void onAfterRollback(final TransactionalOrder transactionalOrder) {
        final OrdStatus ordStatus = transactionalOrder.getOrdStatus();
        if (ordStatus == null) {
            // A status-less order is not added back; instead it is removed from the
            // execution-group provider together with the lock it held.
            final ExecutionGroupLock executionGroupLock = transactionalOrder.getExecutionGroupLock();
            executionGroupProvider.remove(transactionalOrder, executionGroupLock);
            return;
        }
        switch (ordStatus.getValue()) {
            // Statuses '2' and '4' are removed in onRollback but are not listed here, so such
            // orders are not put back into the book or presenter.
            case '0':
            case '1':
            case '5':
            case '6':
            case 'A':
            case 'E':
                orderBook.addOrder(transactionalOrder);
                orderPresenter.addOrder(transactionalOrder);
                break;
            default:
                break;
        }
    }
}
