package com.ixvalio.st.matchingengine.kernel.transactionmanager;

import com.ixvalio.ibus.txn.TxnException;
import com.ixvalio.ibus.txn.TxnListener;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.stm.transaction.listener.TransactionListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles in memory transactions For now the transaction manager can be either active or inactive, Can become noop
 */
public abstract class TransactionManager {
	/**
	 * Base for the active and inactive managers; holds the nesting level, the attached objects and
	 * two listener groups.
	 */
	private static final Logger log = LoggerFactory.getLogger(TransactionManager.class);

	protected AbstractTransaction transaction;

	protected int transacLevel = 0;

	protected final TransactedOperationsStacker transactedOperationsStacker;

	/**
	 * Per-transaction listeners, cleared at the end of each outermost commit or rollback;
	 * neverDieListeners are kept across transactions.
	 */
	protected final List<TransactionListener> listeners = new ArrayList<TransactionListener>();

	protected final List<TxnListener> neverDieListeners = new ArrayList<TxnListener>();

	protected final List<TransactionalObject> fields = new ArrayList<TransactionalObject>();

	protected boolean evicted = false;

	public TransactionManager(AbstractTransaction aTransaction) {
		transaction = aTransaction;
		// newStacker is called from the constructor, so an override runs before subclass fields
		// are initialised and may read only the transaction.
		transactedOperationsStacker = newStacker();
	}

	protected abstract TransactedOperationsStacker newStacker();

	public TransactedOperationsStacker getTransactedOperationsStacker() {
		return transactedOperationsStacker;
	}

	public final int getTransactionLevel() {
		return transacLevel;
	}

	/**
	 * After evict, commits only lower the level and report false until attach is called.
	 */
	public void evict() {
		evicted = true;
	}

	public void reset() {
		transacLevel = 0;
		fields.clear();
		transactedOperationsStacker.clear();
		listeners.clear();
	}

	public void addTransactionListener(TransactionListener listener) {
		listeners.add(listener);
	}

	public void addNeverDieTransactionListeners(List<TxnListener> pListeners) {
		neverDieListeners.addAll(pListeners);
	}

	/**
	 * TransactionListener exceptions propagate and stop the loop; neverDie listener exceptions are
	 * logged and ignored so the rollback carries on.
	 */
	protected void fireRollback() {
		for (TransactionListener listener : listeners)
			listener.onRollbackTransaction();

		for (TxnListener listener : neverDieListeners) {
			try {
				listener.onAfterRollbackTransaction();
			} catch (Throwable ex) {
				log.error(
						"Error while notifying onAfterRollbackTransaction(). This exception is ignored and the rollback carries on",
						ex);
			}
		}
	}

	protected void fireOnAfterRollback() {
		for (TransactionListener listener : listeners)
			listener.onAfterRollbackTransaction();
	}

	/**
	 * Unlike the other fire methods, exceptions here propagate so that a listener can stop the
	 * commit.
	 */
	protected void fireBeforeCommit() throws TxnException {
		for (TxnListener listener : neverDieListeners) {
			listener.onBeforeCommitTransaction();
		}
	}

	protected void fireCommit() {
		for (TransactionListener listener : listeners)
			listener.onCommitTransaction();

		for (TxnListener listener : neverDieListeners) {
			try {
				listener.onAfterCommitTransaction();
			} catch (Throwable ex) {
				log.error(
						"Error while notifying onAfterCommitTransaction(). This exception is ignored and the transaction carries on",
						ex);
			}
		}
	}

	protected void fireAfterBeginTransaction() {
		for (TxnListener listener : neverDieListeners) {
			try {
				listener.onAfterBeginTransaction();
			} catch (Throwable ex) {
				log.error(
						"Error while notifying onAfterBeginTransaction(). This exception is ignored and the transaction carries on",
						ex);
			}
		}
	}

	public abstract boolean beginTransaction();

	public abstract boolean nextCommitWillBeTheLast();

	/**
	 * Returns <code>true</code> if the transaction effectively committed
	 * (carried out). Should be <code>false</code> if the transaction
	 * contributes to an already running transaction
	 */
	public abstract boolean commitTransaction();

	public abstract void rollbackTransaction();

	public abstract boolean isActive();

	/**
	 * Registers a given {@link TransactionalObject} into the transactional
	 * context and simulates a beginTransaction by calling
	 * {@link TransactionalObject#setTransaction(AbstractTransaction)}. Methods
	 * TM#<code>attachIfNeeded</code> and
	 * {@link AbstractTransaction#beginTransactionIfNeeded(TransactionalObject)}
	 * can be used in sequence over the same object, but only one will be
	 * effective (actually register the field into the transactional context).
	 * 
	 * @param transactedObject
	 *            meant to be attached to the transactional context
	 * 
	 * @return <code>true</code> in case of correct attachment,
	 *         <code>false</code> otherwise
	 */
	public abstract boolean attachIfNeeded(TransactionalObject transactedObject);

	/**
	 * Registers a given {@link TransactionalObject} into the transactional
	 * context and simulates a beginTransaction by calling
	 * {@link TransactionalObject#setTransaction(AbstractTransaction)}. Methods
	 * TM#<code>attachIfNeeded</code> and
	 * {@link AbstractTransaction#beginTransactionIfNeeded(TransactionalObject)}
	 * can be used in sequence over the same object, but only one will be
	 * effective (actually register the field into the transactional context).
	 * 
	 * @param transactedSource
	 *            can be {@code null} originator of the whole transaction (e.g.
	 *            an RFQ, a Relative...)
	 * @param transactedObject
	 *            meant to be attached to the transactional context
	 * 
	 * @return {@code true} in case of correct attachment, {@code false}
	 *         otherwise
	 */

	public abstract boolean attachIfNeeded(TransactionalObject transactedSource, TransactionalObject transactedObject);

	/**
	 * Linear scan of the listeners; returns null when no listed Order has this ID.
	 */
	public Order getOrderFromID(OrderID anOrderID) {
		Order order = null;
		for (TransactionListener listener : listeners)
			if (listener instanceof Order)
				if (((Order) listener).getOrderID().equals(anOrderID)) {
					order = (Order) listener;
					break;
				}
		return order;
	}

	public void attach() {
		this.evicted = false;
	}
}
