package com.ixvalio.stm.datamodel;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.structures.Position;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.stm.transaction.listener.TransactionListener;

/**
 * This is the interface of a transactional position.
 *
 */
public interface TransactionalPosition extends Position, TransactionalObject, TransactionListener {

    /**
     * @return the execution group reentrant lock that should be used by the LRT
     * to execute transaction using this transactional Position.
     */
    ExecutionGroupLock getExecutionGroupLock();

}
