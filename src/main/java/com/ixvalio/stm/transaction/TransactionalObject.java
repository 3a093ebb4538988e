package com.ixvalio.stm.transaction;

import com.ixvalio.st.kernel.AbstractTransaction;

/**
 * An object that can be attached to a transaction.
 */
public interface TransactionalObject
{
    /**
     * Called when the object is attached to a transaction
     * 
     * @param transaction
     *            the transaction
     */
    void setTransaction(AbstractTransaction transaction);

    /**
     * Gets the transaction the transactional object is attached to, null if
     * none
     * 
     * @return the attached transaction if any
     */
    AbstractTransaction getTransaction();

    /**
     * Commits the object
     */
    void commit();

    /**
     * Rolls back the object
     */
    void rollback();
}
