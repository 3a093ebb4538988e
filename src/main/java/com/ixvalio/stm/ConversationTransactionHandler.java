/*
 * Keeps the conversation book and the execution groups consistent when a transaction on a
 * conversation ends. ConversationImpl forwards its commit and rollback events here. On rollback, a
 * conversation whose status had no initial value is removed from the book, its execution group and
 * its queue session. A conversation that did have one is put back into the book if it is missing.
 * On commit, a conversation absent from the book loses its execution group entry and queue
 * session.
 */
package com.ixvalio.stm;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.ConversationStatus;
import com.ixvalio.st.messenger.ConversationBook;
import com.ixvalio.stm.datamodel.TransactionalConversation;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;
import com.ixvalio.util.concurrent.queue.MultiSessionsBlockingQueue;

public class ConversationTransactionHandler implements TransactionalFieldListener<TransactionalConversation>
{
    private final ConversationBook conversationBook;
    private final ExecutionGroupProvider executionGroupProvider;
    /**
     * Set only through setQueue, so it must be set before any commit or rollback reaches this
     * handler; otherwise removeSession receives null.
     */
    private MultiSessionsBlockingQueue<ExecutionGroupLock, Message> queue;

    public ConversationTransactionHandler(ConversationBook conversationBook,
            ExecutionGroupProvider executionGroupProvider)
    {
        this.conversationBook = conversationBook;
        this.executionGroupProvider = executionGroupProvider;
    }

    public void onAfterRollback(TransactionalConversation value)
    {
        // nothing to do
    }

    public void onRollback(TransactionalConversation conversation)
    {
        ConversationStatus initialStatus = conversation.getInitialConversationStatus();
        ExecutionGroupLock executionGroupLock = conversation.getExecutionGroupLock();

        // A null initial status means the status had no value before this transaction, so the book
        // entry, group membership and queue session are all undone.
        if (initialStatus == null)
        {
            // This conversation hasn't been saved to book
            conversationBook.removeConversation(conversation);
            executionGroupProvider.remove(conversation, executionGroupLock);
            executionGroupProvider.removeSession(queue, executionGroupLock);
        }
        else if (conversationBook.getConversation(conversation.getConversationID()) == null)
        {
            // re-adding the conversation
            conversationBook.addConversation(conversation);
        }
    }

    public void onCommit(TransactionalConversation conversation)
    {
        ExecutionGroupLock executionGroupLock = conversation.getExecutionGroupLock();
        // Only conversations missing from the book are released; a booked one keeps its group and
        // session.
        if (!isInTheBook(conversation))
        {
            // This conversation hasn't been saved to book yet
            executionGroupProvider.remove(conversation, executionGroupLock);
            executionGroupProvider.removeSession(queue, executionGroupLock);
        }
    }

    protected boolean isInTheBook(TransactionalConversation conversation)
    {
        if (conversationBook.getConversation(conversation.getConversationID()) != null)
        {
            return true;
        }
        return false;
    }

    public void setQueue(MultiSessionsBlockingQueue<ExecutionGroupLock, Message>  queue)
    {
        this.queue = queue;
    }

}
