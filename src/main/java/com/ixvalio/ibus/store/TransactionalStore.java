package com.ixvalio.ibus.store;

import com.ixvalio.ibus.replication.TransactionDataListener;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.ExecutionID;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TransactionID;

/**
 * Store of committed transactions and source of the engine identifiers; fail-over reads the active context back from it.
 */
public interface TransactionalStore {

	/**
	 * Takes a committed transaction; fail-over reads the active context back from what the store
	 * was given.
	 */
	void store(TransactionData transactionData);

	ContextData getActiveContext();

	boolean isReloadingDirectlyInMemory();

	void setTransactionDataListener(TransactionDataListener transactionDataListener);

	/**
	 * The engine identifiers are handed out by the store, one per call.
	 */
	OrderID getNextOrderID();

	ExecutionID getNextExecutionID();

	TradeID getNextTradeID();

	RFQID getNextRequestForQuoteID();

	ConversationID getNextConversationID();

	TransactionID getNextTransactionID();
}
