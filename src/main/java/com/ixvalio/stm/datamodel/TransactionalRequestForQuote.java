package com.ixvalio.stm.datamodel;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.stm.transaction.listener.TransactionListener;

/**
 * This is the interface of a transactional RequestForQuote.
 *
 */
public interface TransactionalRequestForQuote
extends RequestForQuote, TransactionalObject, TransactionListener {

    /**
     * 
     * @return the execution group reentrant lock that should be used by the LRT to execute transaction using this transactional RequestForQuote.
     */
    ExecutionGroupLock getExecutionGroupLock();

    /**
     * Client RFQ ID at the start of the current transaction.
     */
    ClientRFQID getInitialClientRFQID();

    /**
     * RFQ status at the start of the current transaction, before uncommitted changes.
     */
    RFQStatus getInitialRFQStatus();

}
