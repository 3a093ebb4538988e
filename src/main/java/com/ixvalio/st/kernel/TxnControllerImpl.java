/*
 * Implements the transaction controller by forwarding each call to the calling thread's
 * AbstractTransaction, obtained through getCurrent, so begin, commit, rollback and ID lookup all
 * act on that thread's nested persistence transaction manager.
 */
package com.ixvalio.st.kernel;

import com.ixvalio.ibus.txn.TxnController;
import com.ixvalio.messages.fields.TransactionID;
import com.ixvalio.messages.structures.TransactionElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of interface, used to open/commit/rollback transactions.
 * @see com.ixvalio.ibus.txn.TxnController
 */
public class TxnControllerImpl implements TxnController {

    private static final Logger LOG = LoggerFactory.getLogger(TxnControllerImpl.class);

    @Override
    public void beginTransaction() {
        AbstractTransaction.getCurrent().beginPersistingTransaction();
    }

    @Override
    public void commitTransaction() {
        AbstractTransaction.getCurrent().commitPersistingTransaction();
    }

    @Override
    public void rollbackTransaction() {
        AbstractTransaction.getCurrent().rollbackPersistingTransaction();
    }

    @Override
    public TransactionID getCurrentTransactionID() {
        return AbstractTransaction.getCurrent().getTransactionID();
    }

    @Override
    public void addTransactionElement(TransactionElement transactionElement) {
        // Elements without custom fields are dropped with a warning and never reach the
        // transaction; the check runs before getCurrent, so no transaction is looked up for them.
        if (!transactionElement.hasCustomFields()) {
            LOG.warn("TransactionElement cannot be added to transaction as it contains no data");
            return;
        }
        AbstractTransaction.getCurrent().addTransactionElement(transactionElement);
    }


}
