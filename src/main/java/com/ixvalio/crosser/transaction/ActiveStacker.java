/*
 * Stacker used while replication is active: it sends the queued trade acknowledgements to the
 * execution controller and snapshots orders as bean copies.
 */
package com.ixvalio.crosser.transaction;

import com.ixvalio.core.transaction.SimpleMessageStacker;
import com.ixvalio.crosser.controller.ExecutionControllerImpl;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.AbstractActiveStacker;

public class ActiveStacker extends AbstractActiveStacker {

    private final ExecutionControllerImpl executionManager;

    public ActiveStacker(final AbstractTransaction aTransaction) {
        super(aTransaction);
        messageStacker = new SimpleMessageStacker();
        // The controller is read from Transaction's static field once, at construction, so that
        // field must be set before any stacker is built.
        executionManager = Transaction.executionManager;
    }

    @Override
    protected void fireTradesToAcknowledge() {
        // Trades are forwarded one by one in the iteration order of tradesToAcknowledge.
        for (final PendingTrade tradeToAck : tradesToAcknowledge) {
            executionManager.fireOnTradeToAcknowledge(tradeToAck);
        }
    }

    @Override
    protected Order cloneOrderForSnapshot(final Order aOrder) {
        return OrderUtil.toOrderBean(aOrder, true);
    }

}
