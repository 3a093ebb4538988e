/*
 * Cleans up pending trades after a transaction rollback: a trade that has no confirmation yet is
 * dropped from the pending-trade manager, while confirmed trades are kept.
 */
package com.ixvalio.crosser.stm;

import com.ixvalio.crosser.matching.PendingTradeManager;
import com.ixvalio.stm.datamodel.TransactionalPendingTrade;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;

public class PendingTradeTransactionHandler implements TransactionalFieldListener<TransactionalPendingTrade> {

    private final PendingTradeManager pendingTradeManager;

    public PendingTradeTransactionHandler(final PendingTradeManager pendingTradeManager) {
        this.pendingTradeManager = pendingTradeManager;
    }

    @Override
    public void onRollback(final TransactionalPendingTrade transactionalPendingTrade) {
    }

    @Override
    public void onAfterRollback(final TransactionalPendingTrade transactionalPendingTrade) {
        // The early return leaves trades with a confirmation, whatever its value, registered with
        // the manager.
        if (transactionalPendingTrade.getTradeConfirmation() == null) {
            pendingTradeManager.removePendingTrade(transactionalPendingTrade);
            return;
        }
    }

    @Override
    public void onCommit(final TransactionalPendingTrade transactionalPendingTrade) {
        // Commit takes no action for any value, and none when the
        // confirmation is null.
        if (transactionalPendingTrade.getTradeConfirmation() == null) {
            return;
        }
        switch (transactionalPendingTrade.getTradeConfirmation().getValue()) {
            default:
                // noop
        }
    }
}
