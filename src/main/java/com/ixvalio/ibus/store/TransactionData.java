/*
 * Mutable record of what one transaction wrote, filled through setters after construction; only
 * the transaction ID is fixed. Every list field starts as Collections.emptyList(), so a reader can
 * loop over a list that was never set without a null check. Each single-object field stays null
 * until set. InMemoryTransactionalStore.store reads orders, pending trades and trades from it, and
 * its replication path reads orders, pending trades and RFQs.
 */
package com.ixvalio.ibus.store;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.SecurityID;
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
import com.ixvalio.messages.structures.Strategy;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TransactionElement;
import java.util.Collections;
import java.util.List;

/**
 * What one committed transaction wrote: the objects, the messages sent and the request that caused it. Stored and replicated as a whole.
 */
public class TransactionData {
	/**
	 * Set only by the constructor and has no setter, so it stays the same for the life of the
	 * object.
	 */
	private TransactionID transactionID;
	private SecurityID securityID;
	private Integer sourceID;
	private ExecutionGroupLock executionGroupLock;
	/**
	 * The default empty list cannot be added to, so a caller must set its own list before adding
	 * orders. The store skips an order with a null ID and keeps or drops the others by status.
	 */
	private List<Order> orders = Collections.emptyList();
	/**
	 * The store removes each ID found here from its pending trades, and it does so after adding
	 * this transaction's pending trades. So if a pending trade and a trade both carry ID 7 in one
	 * transaction, trade 7 ends up not pending.
	 */
	private List<Trade> trades = Collections.emptyList();
	/**
	 * The store keeps these by trade ID, so a pending trade whose ID is already held replaces the
	 * earlier one.
	 */
	private List<PendingTrade> pendingTrades = Collections.emptyList();
	private List<OrchestrationState> orchestrationStates = Collections.emptyList();
	/**
	 * During replication the RFQ ID counter is raised to the largest ID seen here, so each RFQ ID
	 * must parse as a long; a null ID is passed over.
	 */
	private List<RequestForQuote> rfqs = Collections.emptyList();
	private List<Negotiation> negotiations = Collections.emptyList();
	private List<Message> messages = Collections.emptyList();
	private List<TransactionElement> transactionElements = Collections.emptyList();
	private MarketDataRequest marketDataRequest;
	private CancelMarketDataRequest cancelMarketDataRequest;
	private InstrumentStats instrumentStats;
	private Strategy strategy;
	private Conversation conversation;
	private Message incomingMessage;

	public TransactionData(TransactionID transactionID) {
		this.transactionID = transactionID;
	}

	public TransactionID getTransactionID() {
		return transactionID;
	}

	public SecurityID getSecurityID() {
		return securityID;
	}

	public void setSecurityID(SecurityID securityID) {
		this.securityID = securityID;
	}

	public Integer getSourceID() {
		return sourceID;
	}

	public void setSourceID(Integer sourceID) {
		this.sourceID = sourceID;
	}

	public ExecutionGroupLock getExecutionGroupLock() {
		return executionGroupLock;
	}

	public void setExecutionGroupLock(ExecutionGroupLock executionGroupLock) {
		this.executionGroupLock = executionGroupLock;
	}

	public List<Order> getOrders() {
		return orders;
	}

	/**
	 * The list must not be null, because store() loops over it and toString() calls size() on it.
	 */
	public void setOrders(List<Order> orders) {
		this.orders = orders;
	}

	public List<Trade> getTrades() {
		return trades;
	}

	public void setTrades(List<Trade> trades) {
		this.trades = trades;
	}

	public List<PendingTrade> getPendingTrades() {
		return pendingTrades;
	}

	public void setPendingTrades(List<PendingTrade> pendingTrades) {
		this.pendingTrades = pendingTrades;
	}

	public List<OrchestrationState> getOrchestrationStates() {
		return orchestrationStates;
	}

	public void setOrchestrationStates(List<OrchestrationState> orchestrationStates) {
		this.orchestrationStates = orchestrationStates;
	}

	public List<RequestForQuote> getRFQs() {
		return rfqs;
	}

	public void setRFQs(List<RequestForQuote> rfqs) {
		this.rfqs = rfqs;
	}

	public List<Negotiation> getNegotiations() {
		return negotiations;
	}

	public void setNegotiations(List<Negotiation> negotiations) {
		this.negotiations = negotiations;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	public List<TransactionElement> getTransactionElements() {
		return transactionElements;
	}

	public void setTransactionElements(List<TransactionElement> transactionElements) {
		this.transactionElements = transactionElements;
	}

	public MarketDataRequest getMarketDataRequest() {
		return marketDataRequest;
	}

	public void setMarketDataRequest(MarketDataRequest marketDataRequest) {
		this.marketDataRequest = marketDataRequest;
	}

	public CancelMarketDataRequest getCancelMarketDataRequest() {
		return cancelMarketDataRequest;
	}

	public void setCancelMarketDataRequest(CancelMarketDataRequest cancelMarketDataRequest) {
		this.cancelMarketDataRequest = cancelMarketDataRequest;
	}

	public InstrumentStats getInstrumentStats() {
		return instrumentStats;
	}

	public void setInstrumentStats(InstrumentStats instrumentStats) {
		this.instrumentStats = instrumentStats;
	}

	public Strategy getStrategy() {
		return strategy;
	}

	public void setStrategy(Strategy strategy) {
		this.strategy = strategy;
	}

	public Conversation getConversation() {
		return conversation;
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	public Message getIncomingMessage() {
		return incomingMessage;
	}

	public void setIncomingMessage(Message incomingMessage) {
		this.incomingMessage = incomingMessage;
	}

	@Override
	public String toString() {
		// Prints the sizes of five of the eight lists, not their contents. For two orders and no
		// trades it shows orders=2 and trades=0.
		return "TransactionData{transactionID=" + transactionID + ", securityID=" + securityID + ", orders=" + orders.size()
				+ ", trades=" + trades.size() + ", pendingTrades=" + pendingTrades.size() + ", rfqs=" + rfqs.size()
				+ ", messages=" + messages.size() + "}";
	}
}
