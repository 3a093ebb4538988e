package com.ixvalio.stm.transaction.listener;

import com.ixvalio.stm.transaction.TransactionalObject;

/**
 * A transactional value listener
 */
public interface TransactionalFieldListener<T extends TransactionalObject>
{
    /**
     * Called on a transactional rollback
     * 
     * @param source
     */
    void onRollback(T source);

    /**
     * Called after a transactional rollback
     * 
     * @param source
     */
    void onAfterRollback(T source);

    /**
     * Called on a transactional commit
     * 
     * @param source
     */
    void onCommit(T source);
}
