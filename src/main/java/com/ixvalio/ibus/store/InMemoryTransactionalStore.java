package com.ixvalio.ibus.store;

import com.ixvalio.ibus.replication.TransactionDataListener;
import com.ixvalio.messages.fields.AbstractStringField;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.ExecutionID;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TransactionID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.Trade;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transactional store held in memory: it keeps the live orders and pending trades written by each transaction, hands out increasing identifiers and reports every stored transaction to its storage listeners (the systems reading what is stored: blotters, back office).
 * It has no log to replay and no other node writes to it, so its transaction data listener never hears of anything.
 */
public class InMemoryTransactionalStore implements TransactionalStore, TransactionDataListener {

	private static final Logger log = LoggerFactory.getLogger(InMemoryTransactionalStore.class);

	/**
	 * Each counter starts at 0, so the first ID of each kind is "1"; every ID is the decimal
	 * string of its counter.
	 */
	private final AtomicLong orderIDs = new AtomicLong();
	private final AtomicLong executionIDs = new AtomicLong();
	private final AtomicLong tradeIDs = new AtomicLong();
	private final AtomicLong rfqIDs = new AtomicLong();
	private final AtomicLong conversationIDs = new AtomicLong();
	private final AtomicLong transactionIDs = new AtomicLong();

	/**
	 * Guarded by this. Re-putting the same ID keeps the order's first position, while a remove
	 * followed by a put moves it to the end.
	 */
	private final Map<OrderID, Order> activeOrders = new LinkedHashMap<OrderID, Order>();
	private final Map<TradeID, PendingTrade> pendingTrades = new LinkedHashMap<TradeID, PendingTrade>();
	/**
	 * Counts calls to store; read only by toString.
	 */
	private long storedTransactions;

	private volatile TransactionDataListener transactionDataListener;
	/**
	 * Replaced as a whole, never changed in place here. Being volatile, store sees the latest list
	 * without locking.
	 */
	private volatile List<TransactionDataListener> storageListeners = Collections.emptyList();

	@Override
	public void store(TransactionData transactionData) {
		// Only the map updates are locked. Listeners run afterwards, so two concurrent stores may
		// notify in a different order than they were applied.
		synchronized (this) {
			for (Order order : transactionData.getOrders()) {
				// An order without an ID cannot be keyed, so it is neither added nor removed.
				if (order.getOrderID() == null) {
					continue;
				}
				// The last state written wins: a terminal status removes the order, any other
				// status puts it back.
				if (isAlive(order.getOrdStatus())) {
					activeOrders.put(order.getOrderID(), order);
				} else {
					activeOrders.remove(order.getOrderID());
				}
			}
			// Pending trades are added before trades remove theirs, so a trade settled in the same
			// transaction leaves no pending entry.
			for (PendingTrade pendingTrade : transactionData.getPendingTrades()) {
				pendingTrades.put(pendingTrade.getTradeID(), pendingTrade);
			}
			for (Trade trade : transactionData.getTrades()) {
				pendingTrades.remove(trade.getTradeID());
			}
			storedTransactions++;
		}
		if (log.isDebugEnabled()) {
			log.debug("Stored " + transactionData);
		}
		// A listener exception reaches the caller after the data is stored, and the listeners
		// after it are skipped.
		for (TransactionDataListener listener : storageListeners) {
			listener.onTransactionData(transactionData);
		}
	}

	/**
	 * Transaction data replicated from the master: the order, trade and RFQ IDs handed out after a take-over follow the replicated ones.
	 */
	@Override
	public void onTransactionData(TransactionData transactionData) {
		// Nothing is stored here; only the counters move.
		for (Order order : transactionData.getOrders()) {
			follow(orderIDs, order.getOrderID());
		}
		for (PendingTrade pendingTrade : transactionData.getPendingTrades()) {
			follow(tradeIDs, pendingTrade.getTradeID());
		}
		for (RequestForQuote rfq : transactionData.getRFQs()) {
			follow(rfqIDs, rfq.getRFQID());
		}
	}

	/** An order written without an ID, as store() skips it, moves nothing. */
	private static void follow(AtomicLong ids, AbstractStringField replicated) {
		if (replicated != null) {
			// max keeps each counter from going back. A counter of 5 given "12" becomes 12, so the
			// next ID is "13"; given "3" it stays 5. A non-numeric ID throws
			// NumberFormatException.
			ids.accumulateAndGet(Long.parseLong(replicated.getValue()), Math::max);
		}
	}

	private static boolean isAlive(OrdStatus status) {
		// Compared by reference, so a status is terminal only when it is the same object these
		// methods return. A null status counts as alive.
		return status != OrdStatus.CANCELED() && status != OrdStatus.EXPIRED() && status != OrdStatus.FILLED()
				&& status != OrdStatus.REJECTED() && status != OrdStatus.REPLACED() && status != OrdStatus.DONE_FOR_DAY();
	}

	@Override
	public synchronized ContextData getActiveContext() {
		// Copied under the lock, so the caller can iterate while stores go on.
		return new ContextData(new ArrayList<Order>(activeOrders.values()),
				new ArrayList<PendingTrade>(pendingTrades.values()));
	}

	/**
	 * The engine state lives in this process, so a start rebuilds the books from the active context.
	 */
	@Override
	public boolean isReloadingDirectlyInMemory() {
		return false;
	}

	/**
	 * Must not be null, since store iterates it. The list is kept, not copied.
	 */
	public void setStorageListeners(List<TransactionDataListener> storageListeners) {
		this.storageListeners = storageListeners;
	}

	@Override
	public void setTransactionDataListener(TransactionDataListener transactionDataListener) {
		this.transactionDataListener = transactionDataListener;
	}

	@Override
	public OrderID getNextOrderID() {
		// incrementAndGet gives each caller a distinct ID without locking.
		return OrderID.createOrderID(String.valueOf(orderIDs.incrementAndGet()));
	}

	@Override
	public ExecutionID getNextExecutionID() {
		return ExecutionID.createExecutionID(String.valueOf(executionIDs.incrementAndGet()));
	}

	@Override
	public TradeID getNextTradeID() {
		return TradeID.createTradeID(String.valueOf(tradeIDs.incrementAndGet()));
	}

	@Override
	public RFQID getNextRequestForQuoteID() {
		return RFQID.createRFQID(String.valueOf(rfqIDs.incrementAndGet()));
	}

	@Override
	public ConversationID getNextConversationID() {
		return ConversationID.createConversationID(String.valueOf(conversationIDs.incrementAndGet()));
	}

	@Override
	public TransactionID getNextTransactionID() {
		return TransactionID.createTransactionID(String.valueOf(transactionIDs.incrementAndGet()));
	}

	@Override
	public synchronized String toString() {
		return "InMemoryTransactionalStore{transactions=" + storedTransactions + ", activeOrders=" + activeOrders.size()
				+ ", pendingTrades=" + pendingTrades.size() + "}";
	}
}
