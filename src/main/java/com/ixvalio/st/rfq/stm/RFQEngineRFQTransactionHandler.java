/*
 * Keeps the RFQ book and execution groups consistent with how a transaction on an RFQ ends. On
 * rollback, an RFQ created in that transaction is taken out of the book and its group, while an
 * earlier RFQ is put back in the book or has its client ID mapping handled. On commit, an RFQ no
 * longer in the book is detached from its group, and a changed client ID releases the initial one
 * from the provider. On either path, when a group is left with nothing attached, its session is
 * removed from the queue given to setQueue.
 */
package com.ixvalio.st.rfq.stm;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.st.rfq.RFQRequestForQuoteImpl;
import com.ixvalio.st.rfq.RfqEngineRfqBook;
import com.ixvalio.stm.datamodel.TransactionalRequestForQuote;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;
import com.ixvalio.util.concurrent.queue.MultiSessionsBlockingQueue;

public class RFQEngineRFQTransactionHandler implements TransactionalFieldListener<TransactionalRequestForQuote> {
    private final ExecutionGroupProvider executionGroupProvider;
    private final RfqEngineRfqBook rfqBook;
    /**
     * Set through setQueue after construction; until then removeSession receives null.
     */
    private MultiSessionsBlockingQueue<ExecutionGroupLock, Message> queue;

    public RFQEngineRFQTransactionHandler(final RfqEngineRfqBook rfqBook, ExecutionGroupProvider executionGroupProvider) {
        this.rfqBook = rfqBook;
        this.executionGroupProvider = executionGroupProvider;
    }

    @Override
    public void onAfterRollback(TransactionalRequestForQuote value) {
    }

    @Override
    public void onRollback(final TransactionalRequestForQuote rfq) {
        final RFQStatus initialStatus = rfq.getInitialRFQStatus();
        if (initialStatus == null) { // rfq was created within the current transaction
            final ExecutionGroupLock executionGroupLock = rfq.getExecutionGroupLock();
            rfqBook.removeRfq((RFQRequestForQuoteImpl) rfq);
            // Detaches the RFQ from its group; the queue session is removed only once the group
            // has nothing attached.
            executionGroupProvider.remove(rfq, executionGroupLock);
            if (!executionGroupProvider.hasElementsAttached(executionGroupLock)) {
                executionGroupProvider.removeSession(queue, executionGroupLock);
            }
        } else {
            // re-add it to the book if it was removed from the pool
            if (rfqBook.getRfq(rfq.getRFQID()) == null) {
                // Restores both indexes through addRfq.
                rfqBook.addRfq((RFQRequestForQuoteImpl) rfq);
            } else {
                // it is still in the pool. Roll back the ClientRFQID;
                if(!rfq.getClientRFQID().equals(rfq.getInitialClientRFQID())) {
                    rfqBook.updateClientRFQID((RFQRequestForQuoteImpl)rfq);
                    // After re-keying the book, the provider's mapping for the RFQ's current
                    // client ID is also removed.
                    executionGroupProvider.remove(rfq.getRequester().getUserID(), rfq.getClientRFQID());
                }
            }
        }
    }

    @Override
    public void onCommit(final TransactionalRequestForQuote rfq) {
        // rfq was removed from the book within the current transaction - remove ExecutionGroup references properly
        if (rfqBook.getRfq(rfq.getRFQID()) == null) {
            final ExecutionGroupLock executionGroupLock = rfq.getExecutionGroupLock();
            executionGroupProvider.remove(rfq, executionGroupLock);
            if (!executionGroupProvider.hasElementsAttached(executionGroupLock)) {
                executionGroupProvider.removeSession(queue, executionGroupLock);
            }
        } else if (rfq.getInitialClientRFQID() != null && !rfq.getClientRFQID().equals(rfq.getInitialClientRFQID())) {
            // Example: initial client ID C1 and committed C2 for user U removes the (U, C1)
            // mapping; the null check skips RFQs that had no initial client ID.
            executionGroupProvider.remove(rfq.getRequester().getUserID(), rfq.getInitialClientRFQID());
        }
    }

    public void setQueue(MultiSessionsBlockingQueue<ExecutionGroupLock, Message> queue) {
        this.queue = queue;
    }
}
