package com.ixvalio.stm.datamodel;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.stm.transaction.listener.TransactionListener;

/**
 * This is the interface of a transactional order.
 *
 */
public interface TransactionalOrder
extends Order, TransactionalObject, TransactionListener {

    /**
     * 
     * @return the execution group reentrant lock that should be used by the LRT to execute transaction using this transactional Order.
     */
    ExecutionGroupLock getExecutionGroupLock();

    /**
     * Status at the start of the current transaction, before uncommitted changes.
     */
    OrdStatus getInitialOrdStatus();

    /**
     * Client order ID at the start of the current transaction.
     */
    ClientOrderID getInitialClientOrderID();

    /**
     * Operator ID at the start of the current transaction.
     */
    UserID getInitialOperatorID();

}
