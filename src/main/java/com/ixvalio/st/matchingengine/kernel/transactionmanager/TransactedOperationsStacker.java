/*
 * Sink for the operations of one transaction: the write methods record domain structures, the
 * send, notify and fire methods queue notifications, and the manager drives the lifecycle.
 * AbstractActiveTransactionManager calls begin at the outermost start, flush and then
 * flushMessages at the outermost commit, clear on rollback, and processOrchestratorNotifications
 * from nextCommitWillBeTheLast. TransactionManager.reset also calls clear. Each implementation
 * decides whether these calls buffer or do nothing, and InactiveStacker ignores everything except
 * flush(TransactionData).
 */
package com.ixvalio.st.matchingengine.kernel.transactionmanager;

import com.ixvalio.ibus.store.TransactionData;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.TransactionID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.Conversation;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.Negotiation;
import com.ixvalio.messages.structures.OrchestrationState;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.Strategy;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TransactionElement;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.Collection;

public abstract class TransactedOperationsStacker {
	
	/**
	 * Bound once at construction, and used by subclasses to reach the transactional store and the
	 * replicator.
	 */
	protected final AbstractTransaction transaction;
	
	public TransactedOperationsStacker(AbstractTransaction aTransaction) {
		transaction = aTransaction;
	}
	
	/**
	 * Called on rollback and reset, and must drop buffered work without sending any of it.
	 */
	public abstract void clear();

	public abstract void writeOrder(Order order);

	public abstract void writeTrade(Trade trade);
	
	public abstract void writeNegotiation(Negotiation negotiation);
	
	public abstract void writeRFQ(RequestForQuote quoteRequest);

	public abstract void sendMessage(Message msg);

	public abstract void notifyOrchestrator(StructureInterface structureInterface);
	
	public abstract void fireStpNotification(SecurityDefinition secDef, Trade trade);
	
	/**
	 * Called only after every attached object has committed, and never on rollback.
	 */
	public abstract void flushMessages();

	/**
	 * Called during the outermost commit before objects commit. Any exception it throws is wrapped
	 * by the manager into a PersistenceException.
	 */
	public abstract void flush() throws Exception;

	/**
	 * Takes already-built transaction data; InactiveStacker stores it and then replicates it.
	 */
	public abstract void flush(TransactionData transactionData) throws Exception;

	public abstract void processOrchestratorNotifications();

	public abstract void writeMarketDataRequest(
			MarketDataRequest marketDataRequest);

	public abstract void writeCancelMarketDataRequest(
			CancelMarketDataRequest cancelMarketDataRequest);

	public abstract void writeInstrumentStats(InstrumentStats instrumentStats);
	
	public abstract void fireOnTradeToAcknowledge(PendingTrade tradeForConfirmation);
	
	public abstract void writePendingTrade(PendingTrade pendingTrade);
	
	public abstract void writeOrchestrationState(OrchestrationState orchestrationState);
	
	public abstract void enhanceMessage(Message msg);

	public abstract void begin();

	public abstract TransactionID getTransactionID();

	public abstract void addTransactionElement(TransactionElement transacElem);

	public abstract Collection<Order> getOrders();

	public abstract void writeStrategy(Strategy strategy);

	public abstract void writeConversation(Conversation conversation);

	public abstract void applySupervision(Message message); 
}
