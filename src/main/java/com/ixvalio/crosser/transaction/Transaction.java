/*
 * Per-thread transaction that holds static collaborators shared by every instance. The transaction
 * manager it builds depends on whether replication is active, and trade acknowledgements are
 * either handed to the transacted-operations stacker or fired straight away, depending on the
 * persisting transaction level.
 */
package com.ixvalio.crosser.transaction;

import com.ixvalio.crosser.controller.ExecutionControllerImpl;
import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.matching.OrderMatcherProvider;
import com.ixvalio.crosser.order.StopOrderManager;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.InactiveTransactionManager;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.TransactionManager;

public class Transaction extends AbstractTransaction {

    public static ExecutionControllerImpl executionManager;
    public static OrderMatcherProvider orderMatcherProvider;
    public static StopOrderManager stopOrderManager;

    public static void init() {
        // Each thread gets its own Transaction, created lazily on first access with the next ID,
        // so init must run before transac is read.
        transac = new ThreadLocal<AbstractTransaction>() {
            @Override
            protected AbstractTransaction initialValue() {
                final Transaction transaction = new Transaction();
                transaction.setId(getNextID());
                return transaction;
            }
        };
    }

    protected Transaction() {
        super();
    }

    @Override
    protected TransactionManager newTransactionManager() {
        if (!replicationHandler.isActive()) {
            return new InactiveTransactionManager(this);
        } else {
            return new TransacStoreTransactionManager(this);
        }
    }

    @Override
    public void fireOnTradeToAcknowledge(final PendingTrade tradeForConfirmation) {
        // Example: at level 0 the trade goes directly to executionManager; at level 1 or deeper it
        // goes to the stacker of the current transacted operations.
        if(persistenceTransactionManager.getTransactionLevel() > 0) {
            getTransactedOperationsStacker().fireOnTradeToAcknowledge(tradeForConfirmation);
        } else {
            executionManager.fireOnTradeToAcknowledge(tradeForConfirmation);
        }
    }

    public OrderMatcher getOrderMatcher(final SecurityDefinition secDef) {
        return orderMatcherProvider.getOrderMatcher(secDef);
    }
}
