/*
 * Starts the crosser trading engine inside the STTP server framework. Initialization wires the
 * components in dependency order through an SCROSSER assembler: statistics, pending trades and the
 * RFQ and quote books first, then the order book, matching manager and presenter that the later
 * handlers and failover share. The matching book factory and the order matcher provider must be
 * set through their setters before initialization, since both are read there. Start and stop drive
 * only the aggregation engine, and recovery runs separately through startFailOver.
 */
package com.ixvalio.crosser;

import com.ixvalio.crosser.commands.DefaultCommandFactory;
import com.ixvalio.crosser.failover.FailoverManager;
import com.ixvalio.crosser.failover.TradingReplicationHandler;
import com.ixvalio.crosser.instruments.InstrumentStatsManager;
import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.matching.OrderMatcherProvider;
import com.ixvalio.crosser.matching.PendingTradeManager;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.crosser.order.MatchingBookFactory;
import com.ixvalio.crosser.order.MatchingManager;
import com.ixvalio.crosser.order.OrderPresenter;
import com.ixvalio.crosser.stm.OrderTransactionHandler;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.ordercontrol.OrderController;
import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.st.commands.CommonCommandFactory;
import com.ixvalio.st.kernel.AbstractSTTPServer;
import com.ixvalio.st.rfq.QuoteBook;
import com.ixvalio.st.rfq.RfqEngineRfqBook;
import com.ixvalio.st.server.STTPInvoker;
import com.ixvalio.st.usermgt.CompatibilityManager;

public class STTPServer extends AbstractSTTPServer {
	
	/**
	 * Built during initialization, so it is null before that.
	 */
	private CrosserOrderBook orderBook;
	
	/**
	 * Created at the end of initialization; startFailOver relies on it when the store does not
	 * reload directly in memory.
	 */
	private FailoverManager failoverManager;

	private CommonCommandFactory commandFactory;
	
	private MatchingBookFactory matchingBookFactory;
	
	private OrderMatcherProvider orderMatcherProvider;

	@Override
	protected void initializeEngineAndClustering() throws Exception {
		initializeCommonComponents();
		initializeCommonNonStatelessComponents();		
		STTPServerSCrosserAssembler scrosserAssembler = new STTPServerSCrosserAssembler(this, STTPServerSCrosserAssembler.CrosserBasedEngineType.SCROSSER);
		InstrumentStatsManager instrumentStatsManager = scrosserAssembler.createInstrumentStatsManagerAndSetDependencies();
		PendingTradeManager pendingTradeManager = scrosserAssembler.createPendingTradeManagerAndSetDependencies();
		RfqEngineRfqBook rfqEngineRfqBook = scrosserAssembler.createRfqEngineRfqBookAndSetDependencies();
		QuoteBook rfqEngineQuoteBook = scrosserAssembler.createQuoteBookAndSetDependencies();
		scrosserAssembler.createRFQControllerAndSetDependencies(rfqEngineRfqBook, rfqEngineQuoteBook);
		// The STP controller shares the statistics manager created above.
		scrosserAssembler.createStpControllerAndSetDependencies(instrumentStatsManager);
		orderBook = scrosserAssembler.createCrosserOrderBookAndSetDependencies();
		// Uses the factory given to setMatchingBookFactory, and passes null if that setter was
		// never called.
		MatchingManager matchingManager = scrosserAssembler.createMatchingManagerAndSetDependencies(matchingBookFactory);
		OrderPresenter orderPresenter = scrosserAssembler.createOrderPresenterAndSetDependencies(matchingManager, orderBook);		
		scrosserAssembler.createExecutionControllerAndSetDependencies(pendingTradeManager, matchingManager);
		scrosserAssembler.createStopOrderManagerAndSetDependencies(orderBook, matchingManager);
		// This is a static field, so the provider applies to every Transaction in the process.
		Transaction.orderMatcherProvider= orderMatcherProvider;
		OrderController orderController= new OrderControllerImpl(orderBook);
		// Order control on the bus is served from here by a controller over the book built above.
		iBus.setOrderController(orderController);
		
		CompatibilityManager compatibilityManager = scrosserAssembler.createCompatibilityManagerAndSetDependencies();
		
		// The command factory receives the RFQ book built above, along with the bus, user and
		// cluster configuration.
		commandFactory = new DefaultCommandFactory(internalIBus, iBus,
				usersManager, basePeerInvokationDispatcher,
				compatibilityManager, internalIBus.getAggregationEngine(),
				clusterConfiguration, remotingConfiguration.getMaxPacketLength(),
				incomingMarketDataFilter, engineConfiguration,
				internalIBus.getExecutionGroupProvider(), rfqEngineRfqBook);
		
		sttpInvoker = new STTPInvoker(commandFactory, engineConfiguration,
				clusterConfiguration.getNodeName(), roundTripTimeManager,
				internalIBus.getExecutionGroupProvider(), iBus.getRoutingProvider(), useAsSimulator, null);
		// The invoker is started before the transaction handlers are built, because the
		// conversation handler below takes its queue from the invoker's worker.
		sttpInvoker.start();
		
		OrderTransactionHandler orderTransactionHandler = scrosserAssembler.createOrderTransactionHandlerAndSetDependencies(orderBook, orderPresenter);
		scrosserAssembler.createRFQEngineRFQTransactionHandlerAndSetDependencies(rfqEngineRfqBook);
		scrosserAssembler.createRFQOrderTransactionHandlerAndSetDependencies();
		createConversationTransactionHandler(createConversationBook()).setQueue(sttpInvoker.getGroupIDBasedmultiSessionWorker());
		// The failover manager and the replication handler below are built from the same order
		// book, presenter, transaction handler and pending trade objects, so recovery and live
		// replication act on one shared state.
		this.failoverManager = new FailoverManager(iBus.getInstrumentProvider(), orderBook, orderPresenter, internalIBus.getExecutionGroupProvider(),
				usersManager, orderTransactionHandler, replicationHandler, pendingTradeManager, OrderMatcher.pendingTradeTransactionHandler);
		this.failoverManager.setClusterConfiguration(clusterConfiguration);
		this.failoverManager.setTransactionalStore(internalIBus.getTransactionalStore());
		TradingReplicationHandler tradingReplicationHandler = new TradingReplicationHandler(iBus.getInstrumentProvider(), orderBook, orderPresenter, internalIBus.getExecutionGroupProvider(),
				usersManager, orderTransactionHandler, replicationHandler, pendingTradeManager, OrderMatcher.pendingTradeTransactionHandler);
		// The same handler is registered both as a transaction data listener here and with the
		// transactional store below, so it receives transaction data from both.
		this.replicationHandler.addTransactionDataListener(tradingReplicationHandler);
		tradingReplicationHandler.setReplicationSessionProvider(internalIBus.getReplicationSessionProvider());	
		tradingReplicationHandler.setAggregationEngine(internalIBus.getAggregationEngine());	
		
		internalIBus.getTransactionalStore().setTransactionDataListener(tradingReplicationHandler);	
		}

	

	

	@Override
	protected void startEngineAndClustering() throws Exception {
		internalIBus.getAggregationEngine().start();
	}

	@Override
	protected void stopEngineAndClustering() throws Exception {
		internalIBus.getAggregationEngine().stop();
	}

	public CrosserOrderBook getOrderBook() {
		return orderBook;
	}

	@Override
	public CommonCommandFactory getCommandFactory() {
		return commandFactory;
	}

	
	@Override
	protected void startFailOver() throws Exception {
		TransactionalStore transactionalStore = internalIBus.getTransactionalStore();
		// When the store reloads directly in memory, fetching its active context is the only step
		// taken; otherwise the failover manager rebuilds state by replaying the transactional
		// logs.
		if(transactionalStore.isReloadingDirectlyInMemory())
			transactionalStore.getActiveContext();
		else
			failoverManager.synchronizeTopologyFromTransactionalLogs();		
	}

	public void setMatchingBookFactory(MatchingBookFactory matchingFactory) {
		this.matchingBookFactory= matchingFactory;		
	}

	public void setOrderMatcherProvider(OrderMatcherProvider orderMatcherProvider) {
		this.orderMatcherProvider= orderMatcherProvider;		
	}

}
