/*
 * Test double for AbstractTransaction: init installs a thread-local that creates one
 * TestTransaction per thread with an id from getNextID, and the begin, commit and rollback
 * overrides only count calls instead of driving the transaction manager, so tests can assert how
 * often each was requested and zero the counts with resetCounters.
 */
package com.ixvalio.st.kernel;

import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.AbstractActiveTransactionManager;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.TransactedOperationsStacker;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.TransactionManager;

import java.util.concurrent.atomic.AtomicInteger;

public class TestTransaction extends AbstractTransaction
{
    private AtomicInteger beginTransactionCounter = new AtomicInteger(0);
    private AtomicInteger commitTransactionCounter = new AtomicInteger(0);
    private AtomicInteger rollbackTransactionCounter = new AtomicInteger(0);
    
    public static void init()
    {
        // init must run before AbstractTransaction.getCurrent is used, since getCurrent reads this
        // static thread-local; calling it again installs a new thread-local, so each thread gets a
        // fresh instance on its next lookup.
        transac = new ThreadLocal<AbstractTransaction>()
        {
            @Override
            protected AbstractTransaction initialValue()
            {
                TestTransaction transaction = new TestTransaction();
                transaction.setId(getNextID());
                return transaction;
            }
        };
    }
    
    public void resetCounters()
    {
       beginTransactionCounter.set(0);
       commitTransactionCounter.set(0);
       rollbackTransactionCounter.set(0);
    }
    /** 
     * Only counts the begin calls.
     */
    @Override
    public void beginPersistingTransaction()
    {
        getBeginTransactionCounter().incrementAndGet();        
    }
    /** 
     * Only counts the commit calls.
     */
    @Override
    public void commitPersistingTransaction()
    {
        getCommitTransactionCounter().incrementAndGet();            
    }
    /**
     * Only counts the rollback calls.
     */
    @Override
    public void rollbackPersistingTransaction()
    {
        getRollbackTransactionCounter().incrementAndGet();        
    }
    
    @Override
    protected TransactionManager newTransactionManager() {
		// This runs from the AbstractTransaction constructor, so the manager receives this
		// instance before the counter fields above are initialized, while they are still null.
		return new AbstractActiveTransactionManager(this)
		{
            @Override
			protected TransactedOperationsStacker newStacker()
            {
                return null;
            }
		};
	}

    /**
     * Replacing a counter lets a test share one AtomicInteger across instances, for example
     * setting the same object on two threads' transactions and reading their combined begin count.
     */
    public void setBeginTransactionCounter(AtomicInteger beginTransactionCounter) {
        this.beginTransactionCounter = beginTransactionCounter;
    }

    public AtomicInteger getBeginTransactionCounter() {
        return beginTransactionCounter;
    }

    public void setCommitTransactionCounter(AtomicInteger commitTransactionCounter) {
        this.commitTransactionCounter = commitTransactionCounter;
    }

    public AtomicInteger getCommitTransactionCounter() {
        return commitTransactionCounter;
    }

    public void setRollbackTransactionCounter(AtomicInteger rollbackTransactionCounter) {
        this.rollbackTransactionCounter = rollbackTransactionCounter;
    }

    public AtomicInteger getRollbackTransactionCounter() {
        return rollbackTransactionCounter;
    }

    
    @Override
    public void fireOnTradeToAcknowledge(PendingTrade tradeForConfirmation) {
    }
}
