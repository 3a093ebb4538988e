package com.ixvalio.ibus.replication;

import com.ixvalio.ibus.store.TransactionData;

/**
 * Receives the transaction data to replicate to other nodes.
 */
public interface ReplicationAcceptor {

	void replicate(TransactionData transactionData);

	/**
	 * halt takes no argument, so it stops replication as a whole rather than one transaction.
	 */
	void halt();
}
