/*
 * Rebuilds CrosserOrder instances on a backup server from orders read from the store or replicated
 * from another server, and hands them to a subclass to place in the order book. loadOrder is the
 * shared path. It creates an execution group lock and, when a source ID and session provider
 * exist, ties the lock to that source. It then reuses or creates the CrosserOrder and resolves its
 * owner and security through CrosserOrderDuplicator. Finally it passes the order to the abstract
 * loadOrderInCrosserOrderBook. The store, cluster configuration, session provider and aggregation
 * engine arrive through setters after construction, so they stay null until set.
 */
package com.ixvalio.crosser.failover;

import com.ixvalio.crosser.matching.PendingTradeManager;
import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.crosser.order.OrderPresenter;
import com.ixvalio.crosser.stm.OrderTransactionHandler;
import com.ixvalio.crosser.stm.PendingTradeTransactionHandler;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.ibus.instruments.InstrumentProvider;
import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.ibus.store.stamp.ReplicationSessionProvider;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.st.config.clustering.ClusterConfiguration;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.usermgt.UsersManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used during failover to restore exactly the same state on the backup server.
 */
public abstract class AbstractFailoverManager {

	private final static Logger log = LoggerFactory.getLogger(AbstractFailoverManager.class.getSimpleName());

	protected final InstrumentProvider instrumentProvider;
	protected final ExecutionGroupProvider executionGroupProvider;
	protected final CrosserOrderBook crosserOrderBook;
	protected final OrderPresenter crosserOrderPresenter;
	/**
	 * Injected by setter rather than the constructor; FailoverManager reads the active context
	 * from it, so it must be set before synchronizeTopologyFromTransactionalLogs is called.
	 */
	protected TransactionalStore transactionalStore;
	protected ClusterConfiguration clusterConfiguration;

	protected OrderTransactionHandler orderTransactionHandler;
	protected final UsersManager usersManager;
	protected final ReplicationHandler replicationHandler;
	protected PendingTradeManager pendingTradeManager;
	protected PendingTradeTransactionHandler pendingTradeTransactionHandler;
	/**
	 * Optional: while it is null, loadOrder skips assigning execution group locks to a source and
	 * TradingReplicationHandler skips releasing them.
	 */
	protected ReplicationSessionProvider replicationSessionProvider;
	/**
	 * Injected by setter; TradingReplicationHandler forwards replicated market data requests and
	 * cancels to it without a null check.
	 */
	protected AggregationEngine aggregationEngine;

	public AbstractFailoverManager(InstrumentProvider instrumentProvider,
			CrosserOrderBook crosserOrderBook,
			OrderPresenter crosserOrderPresenter,
			ExecutionGroupProvider executionGroupProvider,
			UsersManager usersManager,
			OrderTransactionHandler orderTransactionHandler,
			ReplicationHandler replicationHandler,
			PendingTradeManager pendingTradeManager,
			PendingTradeTransactionHandler pendingTradeTransactionHandler) {
		this.instrumentProvider = instrumentProvider;
		this.crosserOrderBook = crosserOrderBook;
		this.crosserOrderPresenter = crosserOrderPresenter;
		this.executionGroupProvider = executionGroupProvider;
		this.orderTransactionHandler = orderTransactionHandler;
		this.usersManager = usersManager;
		this.replicationHandler = replicationHandler;
		this.pendingTradeManager = pendingTradeManager;
		this.pendingTradeTransactionHandler = pendingTradeTransactionHandler;
	}

	protected abstract void loadOrderInCrosserOrderBook(Order order, ExecutionGroupLock executionGroupLock);

	public void loadOrder(Order order, Integer sourceID) {
		// A new execution group is created for every load, even when the order already exists in
		// the book.
		ExecutionGroupLock executionGroup = executionGroupProvider.createExecutionGroup(order);
		if (sourceID != null && replicationSessionProvider != null) {
			replicationSessionProvider.assignExecutionGroupLock(executionGroup, sourceID);
		}

		// Returns the in-book instance when one matches, so the update below mutates that live
		// object in place rather than a copy.
		CrosserOrder existingOrder = getExistingOrder(order, executionGroup);
		CrosserOrder crosserOrder = CrosserOrderDuplicator.updateCrosserOrder(order, existingOrder, orderTransactionHandler, usersManager, instrumentProvider);

		// The owner and security definition are looked up locally by CrosserOrderDuplicator and
		// come back null when the local managers do not know them; such orders are logged and not
		// placed in the book.
		if (crosserOrder.getOwner() == null) {
			log.warn("Order " + order + " cannot be reloaded as the user " + order.getOwner()
					+ " doesn't exist");
			return;
		}

		if (crosserOrder.getSecurityDefinition() == null) {
			log.warn("Order " + order + " cannot be reloaded as the security definition "
					+ order.getSecurityDefinition() + " doesn't exist");
			return;
		}

		loadOrderInCrosserOrderBook(crosserOrder, executionGroup);
	}

	/**
	 * Retrieve the existing order from the {@link CrosserOrderBook}, or create a new one if none is found
	 * 
	 * @return Order
	 */
	protected CrosserOrder getExistingOrder(Order order, ExecutionGroupLock executionGroupLock) {
		// Looks up by order ID first, then falls back to owner user ID plus client order ID; only
		// when both miss is a fresh CrosserOrder built on the given lock. The order must carry an
		// owner, because the fallback dereferences it.
		CrosserOrder existingOrder = (CrosserOrder) crosserOrderBook.getOrder(order.getOrderID());

		if (existingOrder == null) {
			existingOrder = (CrosserOrder) crosserOrderBook.getOrder(order.getOwner().getUserID(), order.getClientOrderID());
		}
		if (existingOrder == null) {
			existingOrder = new CrosserOrder(executionGroupLock, orderTransactionHandler);
		}
		return existingOrder;
	}

	protected boolean isActiveOrder(Order order) {
		// Any status other than these four terminal ones counts as active; statuses are compared
		// with != against the OrdStatus accessors rather than with equals.
		if (OrdStatus.CANCELED() != order.getOrdStatus() &&
				OrdStatus.REJECTED() != order.getOrdStatus() &&
				OrdStatus.FILLED() != order.getOrdStatus() &&
				OrdStatus.EXPIRED() != order.getOrdStatus()) {
			return true;
		}
		return false;
	}

	/**
	 * @param transactionalStore the transactionalStore to set
	 */
	public void setTransactionalStore(TransactionalStore transactionalStore) {
		this.transactionalStore = transactionalStore;
	}

	/**
	 * @param clusterConfiguration the clusterConfiguration to set
	 */
	public void setClusterConfiguration(ClusterConfiguration clusterConfiguration) {
		this.clusterConfiguration = clusterConfiguration;
	}

	public void setReplicationSessionProvider(ReplicationSessionProvider replicationSessionProvider) {
		this.replicationSessionProvider = replicationSessionProvider;
	}

	/**
	 * @param aggregationEngine the aggregationEngine to set
	 */
	public void setAggregationEngine(AggregationEngine aggregationEngine) {
		this.aggregationEngine = aggregationEngine;
	}

}
