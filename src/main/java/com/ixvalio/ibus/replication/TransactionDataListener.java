package com.ixvalio.ibus.replication;

import com.ixvalio.ibus.store.TransactionData;

/**
 * Receives the data of each committed transaction.
 */
public interface TransactionDataListener {

	/**
	 * InMemoryTransactionalStore calls this on each storage listener after storing, outside its
	 * lock.
	 */
	void onTransactionData(TransactionData transactionData);
}
