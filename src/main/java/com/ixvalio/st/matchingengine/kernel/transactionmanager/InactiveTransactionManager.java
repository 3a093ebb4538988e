/*
 * Transaction manager for the inactive mode. Begin, commit and nextCommitWillBeTheLast always
 * report true, rollback does nothing and the level never changes, so every call behaves as an
 * outermost one with no bookkeeping. Objects are never attached, and the stacker is an
 * InactiveStacker.
 */
package com.ixvalio.st.matchingengine.kernel.transactionmanager;

import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalObject;

public class InactiveTransactionManager extends TransactionManager {
		
	public InactiveTransactionManager(AbstractTransaction aTransaction) {
		super(aTransaction);
	}
	
	@Override
	protected TransactedOperationsStacker newStacker() {
		return new InactiveStacker(transaction);
	}
	
	@Override
	public boolean isActive() {
		return false;
	}
	
	@Override
	public boolean beginTransaction() {
		return true;
	}

	@Override
	public boolean commitTransaction() {
		return true;
	}
	
	@Override
	public void rollbackTransaction() {
		//do nothing		
	}
	
	@Override
	public boolean nextCommitWillBeTheLast() {
		return true;
	}

	@Override
	public boolean attachIfNeeded(TransactionalObject transactedObject) {
		// Returning false means objects are never bound to the transaction or recorded for commit
		// or rollback.
		return false;
	}

	@Override
	public boolean attachIfNeeded(TransactionalObject transactedSource, TransactionalObject transactedObject) {
		return false;
	}

}
