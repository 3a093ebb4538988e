/*
 * Transaction manager that Transaction picks when replication is active; its only customization is
 * to build an ActiveStacker bound to the same transaction whenever the base class asks for a new
 * stacker.
 */
package com.ixvalio.crosser.transaction;

import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.AbstractActiveTransactionManager;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.TransactedOperationsStacker;

public class TransacStoreTransactionManager extends AbstractActiveTransactionManager {

    public TransacStoreTransactionManager(AbstractTransaction aTransaction) {
        super(aTransaction);
    }

    @Override
    protected TransactedOperationsStacker newStacker() {
        return new ActiveStacker(transaction);
    }
}
