/*
 * Lets plug-in code open, commit or roll back a transaction, read its identifier and add elements
 * to it.
 */
package com.ixvalio.ibus.txn;

import com.ixvalio.messages.fields.TransactionID;
import com.ixvalio.messages.structures.TransactionElement;

/**
 * Transaction control offered to plug-ins.
 */
public interface TxnController {

	void beginTransaction();

	void commitTransaction();

	void rollbackTransaction();

	TransactionID getCurrentTransactionID();

	void addTransactionElement(TransactionElement transactionElement);
}
