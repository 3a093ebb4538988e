package com.ixvalio.stm.transaction.listener;

/**
 * A transaction event listener
 */
public interface TransactionListener
{
    /**
     * Called every time a transaction is committed
     */
    void onCommitTransaction();

    /**
     * Called every time a transaction is rolled back
     */
    void onRollbackTransaction();

    /**
     * Called after a transactional rollback
     */
    void onAfterRollbackTransaction();
}
