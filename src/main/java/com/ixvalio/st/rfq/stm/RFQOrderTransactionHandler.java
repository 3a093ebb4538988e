package com.ixvalio.st.rfq.stm;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.stm.datamodel.TransactionalOrder;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;

/**
 * A transaction listener that, on commit, removes orders in final states from their ExecutionGroups
 * and, on rollback of an order with status '5', removes its ClientOrderID mapping using
 * {@link com.ixvalio.ibus.executiongroup.ExecutionGroupProvider#remove(com.ixvalio.messages.fields.UserID, com.ixvalio.messages.fields.ClientOrderID)}
 */
public class RFQOrderTransactionHandler implements TransactionalFieldListener<TransactionalOrder> {
    private final ExecutionGroupProvider executionGroupProvider;


    /**
     * Creates an instance of the listener
     * @param executionGroupProvider The {@link com.ixvalio.ibus.executiongroup.ExecutionGroupProvider} instance that is injected
     */
    public RFQOrderTransactionHandler(final ExecutionGroupProvider executionGroupProvider) {
        this.executionGroupProvider = executionGroupProvider;
    }

    @Override
    public void onAfterRollback(TransactionalOrder value) {
        // no actions are required
    }

    @Override
    public void onRollback(final TransactionalOrder order) {
        OrdStatus ordStatus = order.getOrdStatus();

        // Only status '5' needs cleanup on rollback: its ClientOrderID mapping is released.
        switch (ordStatus.getValue()) {
            case '5':
                executionGroupProvider.remove(order.getOwner().getUserID(), order.getClientOrderID());
                break;

            default:
                break;
        }
    }

    @Override
    public void onCommit(final TransactionalOrder order) {
        OrdStatus ordStatus = order.getOrdStatus();

        // On commit, orders with status '2', '4', '8' or 'C' are detached from their execution
        // group; any other status leaves it attached.
        switch (ordStatus.getValue()) {
            case '2' :
            case '4' :
            case '8' :
            case 'C' :
                final ExecutionGroupLock executionGroupLock = order.getExecutionGroupLock();
                executionGroupProvider.remove(order, executionGroupLock);
                break;

            default:
                break;
        }
    }
}
