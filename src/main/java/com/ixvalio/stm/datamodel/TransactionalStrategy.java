package com.ixvalio.stm.datamodel;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.fields.StrategyStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Strategy;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.stm.transaction.listener.TransactionListener;

/**
 * This is the interface of a transactional strategy.
 *
 */
public interface TransactionalStrategy
extends Strategy, TransactionalObject, TransactionListener {

    /**
     * 
     * @return the execution group reentrant lock that should be used by the LRT to execute transaction using this transactional Strategy.
     */
    ExecutionGroupLock getExecutionGroupLock();

    /**
     * Status at the start of the current transaction; null if no status field was ever set.
     */
    StrategyStatus getInitialStrategyStatus();
    
    /**
     * Operator ID at the start of the current transaction; null if it was never set.
     */
    UserID getInitialOperatorID();

}
