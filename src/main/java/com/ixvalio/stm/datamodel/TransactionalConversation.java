package com.ixvalio.stm.datamodel;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.fields.ConversationStatus;
import com.ixvalio.messages.structures.Conversation;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.stm.transaction.listener.TransactionListener;

/**
 * This is the interface of a transactional conversation.
 *
 */
public interface TransactionalConversation
extends Conversation, TransactionalObject, TransactionListener {

    /**
     * 
     * @return the execution group reentrant lock that should be used by the LRT to execute transaction using this transactional Conversation.
     */
    ExecutionGroupLock getExecutionGroupLock();

    /**
     * Status held at the start of the current transaction, for comparison with the current status.
     */
    ConversationStatus getInitialConversationStatus();

}
