package com.ixvalio.ibus.txn;

/**
 * Notified of each transaction phase; onBeforeCommitTransaction may veto the commit.
 */
public interface TxnListener {

	void onAfterBeginTransaction();

	/**
	 * The only phase callback that can stop the transaction; the after-callbacks declare no
	 * checked exception.
	 */
	void onBeforeCommitTransaction() throws TxnException;

	void onAfterCommitTransaction();

	void onAfterRollbackTransaction();
}
