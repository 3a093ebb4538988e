/*
 * Tracks how deeply in-memory transactions are nested, so that only the outermost begin, commit or
 * rollback does real work and inner calls only move the level counter up or down. The outermost
 * begin starts the stacker. The outermost commit notifies listeners, flushes the stacker, commits
 * every attached TransactionalObject and then flushes queued messages. The outermost rollback
 * rolls back attached objects and discards the stacked operations. A nested rollback sets
 * mustRollback so that the later outer commit fails. Registering a listener also writes orders,
 * RFQs, strategies and conversations to the stacker with a fresh version or sequence number.
 */
package com.ixvalio.st.matchingengine.kernel.transactionmanager;

import com.ixvalio.exception.IxvaLioException;
import com.ixvalio.ibus.txn.TxnException;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.persistence.PersistenceException;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.datamodel.TransactionalConversation;
import com.ixvalio.stm.datamodel.TransactionalOrder;
import com.ixvalio.stm.datamodel.TransactionalRequestForQuote;
import com.ixvalio.stm.datamodel.TransactionalStrategy;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.stm.transaction.listener.TransactionListener;
import com.ixvalio.util.DateUtil;

public abstract class AbstractActiveTransactionManager extends TransactionManager {

	/**
	 * Set only by a nested rollback and checked by the outermost commit, which then throws instead
	 * of persisting. It is cleared on an outermost begin, in commit's finally block and in reset.
	 */
	private boolean mustRollback = false;
		
	public AbstractActiveTransactionManager(AbstractTransaction aTransaction) {
		super(aTransaction);

	}
	
	@Override
	public boolean isActive() {
		return true;
	}
				
	@Override
	public boolean beginTransaction() {
		boolean res = false;
		// Only the step from level 0 starts the stacker. Nested begins just increment, so begin
		// followed by begin gives levels 1 and 2 and returns true then false.
		if (transacLevel == 0) {
			try {
				transactedOperationsStacker.begin();
				mustRollback = false;
				res = true;

				//notify StartStopTxn listeners once the transaction has been started 
				fireAfterBeginTransaction(); 

			} catch (Exception e) {
				// reset transaction level (really we don't have other choice than reset 'transacLevel')
				transacLevel = 0;		
				// The throw skips the increment below, so a failed start leaves the level at 0 and
				// the next begin tries again from scratch.
				throw new PersistenceException("Persistence error ", e);
			}
		}
		transacLevel++;
		return res;
	}	

	@Override
	public boolean commitTransaction() {
		boolean res = true;
		// An evicted manager skips all commit work and only decrements the level. It returns false
		// and leaves fields and listeners untouched.
		if (evicted) {
			transacLevel--;
			return false;
		}
		else {
			res = false;
		}
		// Only the outermost level commits. At level 2, commit returns false and leaves level 1,
		// and the next commit does the work and ends at level 0.
		if (transacLevel == 1) {
			try {
				if (mustRollback) {
					throw new PersistenceException("Nested transaction rolled back.");
				}
				// The order matters: a before-commit listener can still abort through
				// TxnException, the stacker persists before any object commits, and messages go
				// out last, only after everything has committed.
				fireBeforeCommit();
				transactedOperationsStacker.flush();
				fireCommit();
				// now commit all fields changes
				for (TransactionalObject transactedObject : fields) {
					transactedObject.commit();
				}
				// Both lists are cleared only on success. If anything above throws, the attached
				// objects stay recorded for the rollback that follows.
				fields.clear();
				listeners.clear();

				// now inform listeners (like SST )				
				transactedOperationsStacker.flushMessages();

				// The level is reset only on success. After any exception it stays at 1, so the
				// caller's rollbackTransaction takes the outermost path.
				transacLevel = 0;
				res = true;
			} catch (PersistenceException p) {
				// A PersistenceException passes through unchanged, while a TxnException or any
				// other Throwable is wrapped, so callers only ever see PersistenceException.
				throw p;
			}  catch (TxnException t) {
				// throw an exception to rollback txn
				throw new PersistenceException("TxnException thrown. A rollback will be done", t);
			} catch (Throwable t) {
				throw new PersistenceException("Persistence error ", t);
			} finally {
				// Runs whether the commit succeeded or threw, so the next transaction never
				// inherits the flag.
				mustRollback = false;
			}
		}
		else {
			transacLevel--;
		}
		return res;
	}
	
	@Override
	public boolean nextCommitWillBeTheLast() {
		// first perform also the before commit processing
		if (transacLevel == 1) {

			// Orchestrator notifications are drained only when the next commit is the real one, as
			// part of the work done before commit.
			transactedOperationsStacker.processOrchestratorNotifications(); 
		}
		
		if (transacLevel == 1) {
			return true;
		}
		
		return false;
	}
		
	@Override
	public void rollbackTransaction() {
		// At the outermost level every attached object is rolled back, listeners get
		// onRollbackTransaction first and onAfterRollbackTransaction last, and the stacker is
		// cleared without sending its messages.
		if (transacLevel == 1) {
			try {
				// no need to commit anything for the store because nothing could have been written again the store
				// except in case of a rollback inside another rollback i.e. a rollback inside a catch!!!!
				// so just clean the stacker and the fields
				fireRollback();
				for (TransactionalObject transactedObject : fields) {
					try
					{
						// A failure from one object is swallowed so that the remaining objects are
						// still rolled back.
						transactedObject.rollback();
					} catch (Throwable e)
					{}
				}
				fields.clear();
				transactedOperationsStacker.clear(); // don't bother to flush messages to listeners because of the rollback
				transacLevel = 0;
			} catch (Exception e) {
				throw new PersistenceException("Persistence error ", e);
			} finally {
				try {
					// The nested finally blocks make sure after-rollback listeners run even if
					// cleanup threw, and that the listener list is emptied even if one of those
					// listeners throws.
					fireOnAfterRollback();
				}
				finally {
					listeners.clear();
				}
			
			}
		} else {
			// A nested rollback unwinds one level by throwing. For example, a rollback at level 2
			// leaves level 1 and sets the flag, so the outer commit then throws "Nested
			// transaction rolled back".
			mustRollback = true;
			transacLevel--;
			throw new IxvaLioException("Transaction rollbacked");
		}
	}
	
	@Override
	public void reset() {
		super.reset();
		// The superclass clears the level, fields, stacker and listeners, and this also drops the
		// pending rollback mark.
		mustRollback = false;
	}
	
	@Override
	public final boolean attachIfNeeded(TransactionalObject transactedObject) {
		// Does not check the level. An unowned object is bound and recorded once, an object
		// already owned by this transaction returns true without being added again, and one owned
		// by another transaction returns false.
		if (transactedObject.getTransaction() == null) {
			transactedObject.setTransaction(transaction);
			fields.add(transactedObject);

			return true;
		} 
		else if (transactedObject.getTransaction() != transaction) {
			return false;
		}
		return true;

	}
	
	@Override
	public final boolean attachIfNeeded(TransactionalObject transactedSource, TransactionalObject transactedField) {
		// Attaches nothing and returns false while no transaction is open. A null source is
		// skipped, and an ownership conflict throws instead of returning false; the source may
		// already be attached when the field check throws.
		boolean transacStarted = transacLevel > 0;
		if (transacStarted) {
			if (transactedSource != null) {
				if (transactedSource.getTransaction() == null) {
					transactedSource.setTransaction(transaction);
					fields.add(transactedSource);
				}
				else if (transactedSource.getTransaction() != transaction) {
					throw new IllegalStateException("Source already attached to another transaction");
				}
			}
			if (transactedField.getTransaction() == null) {
				transactedField.setTransaction(transaction);
				fields.add(transactedField);
			}
			else if (transactedField.getTransaction() != transaction) {
				throw new IllegalStateException("Transacted field already attached to another transaction");
			}
		}
		return transacStarted;
	}

	@Override
	public void addTransactionListener(TransactionListener listener) {
		super.addTransactionListener(listener);
		// Each registration bumps the object. An order or RFQ that already has a versionID gets
		// the next ID from the store and keeps the old one as previous, a strategy's sequence
		// number 4 becomes 5 before it is written, and registering the same object twice bumps it
		// twice.
		if (listener instanceof TransactionalOrder) {
			TransactionalOrder order = (TransactionalOrder)listener;
			OrderID versionID = order.getFailoverData().getVersionID();
			if (versionID != null) {
				// move to a new versionID, keeping the current one as previous
				OrderID nextOrderID = transaction.getTransactionalStore().getNextOrderID();
				order.getFailoverData().setPreviousVersionID(versionID);
				order.getFailoverData().setVersionID(nextOrderID);
			}
			getTransactedOperationsStacker().writeOrder(order);
			order.setTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
		} else if (listener instanceof TransactionalRequestForQuote) {
			TransactionalRequestForQuote rfq = (TransactionalRequestForQuote)listener;
			RFQID versionID = rfq.getFailoverData().getVersionID();
			if (versionID != null) {
				// move to a new versionID, keeping the current one as previous
				RFQID nextRFQID = transaction.getTransactionalStore().getNextRequestForQuoteID();
				rfq.getFailoverData().setPreviousVersionID(versionID);
				rfq.getFailoverData().setVersionID(nextRFQID);
			}
			getTransactedOperationsStacker().writeRFQ(rfq);
			rfq.setTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
		} else if (listener instanceof TransactionalStrategy) {
			TransactionalStrategy strategy = (TransactionalStrategy) listener;
			strategy.setTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));			
			strategy.getFailoverData().setSeqNum(strategy.getFailoverData().getSeqNum() + 1);
			getTransactedOperationsStacker().writeStrategy(strategy);
		} else if (listener instanceof TransactionalConversation) {
			TransactionalConversation conversation = (TransactionalConversation) listener;
			conversation.setTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));			
			conversation.setSeqNum(conversation.getSeqNum() + 1);
			getTransactedOperationsStacker().writeConversation(conversation);
		}
	}
}
