/*
 * Stacker for the inactive mode, where nearly every operation does nothing, getTransactionID
 * returns null and getOrders returns an empty list, so no work is buffered. The exception is
 * flush(TransactionData), which writes ready-made transaction data straight to the transactional
 * store, timing the call, and then hands it to the replicator when one is set.
 * InactiveTransactionManager creates this stacker from newStacker.
 */
package com.ixvalio.st.matchingengine.kernel.transactionmanager;

import com.ixvalio.ibus.replication.ReplicationAcceptor;
import com.ixvalio.ibus.store.TransactionData;
import com.ixvalio.ibus.store.TransactionalStore;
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
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.persistence.PersistenceException;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.Collection;
import java.util.Collections;

public class InactiveStacker extends TransactedOperationsStacker {
	/**
	 * Static, so timings from every instance are collected under one named monitor.
	 */
	private static final LatencyMonitor storeLatencyMonitor = Monitor.getLatencyMonitor("TransactionalStore_storeProcessingLatency");

	public InactiveStacker(AbstractTransaction aTransaction) {
		super(aTransaction);
	}
	/**
	 * Nothing is buffered, so there is nothing to flush without explicit transaction data.
	 */
	@Override
	public void flush() throws Exception {
	}

	@Override
	public void flush(TransactionData transactionData) throws Exception {
		// store transaction in the transactional store
		TransactionalStore transacStore = transaction.getTransactionalStore();
		// Only the store call is timed, and stop runs in finally, so a failing store still closes
		// the measurement. Replication is not timed.
		storeLatencyMonitor.start();
		try {
			transacStore.store(transactionData);
		}
		catch (Throwable t) {
			// Any Throwable, errors included, is wrapped. Because the exception propagates, data
			// that failed to store is never replicated.
			throw new PersistenceException("Cannot persist data to TransactionalStore", t);
		}
		finally {
			storeLatencyMonitor.stop();
		}
		// replicate if a replicator is configured
		ReplicationAcceptor replicator = transaction.getReplicator();
		// Without a replicator the data is only stored. Exceptions from replicate propagate
		// unwrapped.
		if (replicator != null) {
			replicator.replicate(transactionData);
		}		
	}

	@Override
	public void writeOrder(Order order) {}

	@Override
	public void writeRFQ(RequestForQuote quoteRequest) {}

	@Override
	public void writeTrade(Trade trade) {}

	@Override
	public void clear() {}

	@Override
	public void sendMessage(Message msg) {}

	@Override
	public void notifyOrchestrator(StructureInterface structureInterface) {}

	@Override
	public void fireStpNotification(SecurityDefinition secDef, Trade trade) {}

	@Override
	public void writeNegotiation(Negotiation negotiation) {}

	@Override
	public void processOrchestratorNotifications() {}

	@Override
	public void writeCancelMarketDataRequest(
			CancelMarketDataRequest cancelMarketDataRequest) {}

	@Override
	public void writeMarketDataRequest(MarketDataRequest marketDataRequest) {}

	@Override
	public void fireOnTradeToAcknowledge(PendingTrade tradeForConfirmation) {}

	@Override
	public void writeInstrumentStats(InstrumentStats instrumentStats) {}

	@Override
	public void writePendingTrade(PendingTrade pendingTrade) {}

	@Override
	public void writeOrchestrationState(OrchestrationState orchestrationState) {}

	@Override
	public void begin() {}

	@Override
	public TransactionID getTransactionID() {
		// Callers must cope with a null transaction ID in this mode.
		return null;
	}

	@Override
	public void addTransactionElement(TransactionElement transacElem) {}

	@Override
	public Collection<Order> getOrders() {
		// The returned empty list is immutable, so callers cannot add orders to it.
		return Collections.emptyList();
	}

	@Override
	public void writeStrategy(Strategy strategy) {}

	@Override
	public void enhanceMessage(Message msg) {}

	@Override
	public void writeConversation(Conversation conversation) {}

	@Override
	public void flushMessages() {}

	@Override
	public void applySupervision(Message message) {}

}
