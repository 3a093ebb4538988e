/*
 * Wires the crosser engine into a server by creating each component and assigning it to static
 * fields on command, matcher, transaction and handler classes, so those classes share one instance
 * of each component across the whole process. The constructor does the fixed part in order: it
 * caches the two buses, installs the crosser object factory, calls Transaction.init(), then fills
 * the aggregation, lifecycle, matching-provider, pegging, order, RFQ and contribution contexts.
 * The public create methods are left to the caller. Several of them take what others return (order
 * book, matching manager, pending trade manager, RFQ books), so those must be created first.
 * Because every target is static, a second assembler overwrites the wiring of the first.
 */
package com.ixvalio.crosser;

import com.ixvalio.core.transaction.SimpleMessageStacker;
import com.ixvalio.crosser.aggregation.SimpleCrosserAggregationEngine;
import com.ixvalio.crosser.commands.EngineResumeCommand;
import com.ixvalio.crosser.commands.EngineSuspendCommand;
import com.ixvalio.crosser.commands.ExecutableMDSCommand;
import com.ixvalio.crosser.commands.InstrumentResumeCommand;
import com.ixvalio.crosser.commands.InstrumentSuspendCommand;
import com.ixvalio.crosser.commands.OrderCommand;
import com.ixvalio.crosser.commands.OrderListRequestCommand;
import com.ixvalio.crosser.commands.PeggingKeyChangeCommand;
import com.ixvalio.crosser.controller.ExecutionControllerImpl;
import com.ixvalio.crosser.controller.PeggingControllerImpl;
import com.ixvalio.crosser.instruments.InstrumentStatsManager;
import com.ixvalio.crosser.instruments.InstrumentStatsManagerImpl;
import com.ixvalio.crosser.matching.Allocator;
import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.matching.PendingTradeManager;
import com.ixvalio.crosser.negotiation.NegotiationControllerImpl;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.crosser.order.MatchingBookFactory;
import com.ixvalio.crosser.order.MatchingManager;
import com.ixvalio.crosser.order.OrderPresenter;
import com.ixvalio.crosser.order.StopOrderManager;
import com.ixvalio.crosser.stm.ContributionsHandler;
import com.ixvalio.crosser.stm.OrderTransactionHandler;
import com.ixvalio.crosser.stm.PendingTradeTransactionHandler;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.IBus;
import com.ixvalio.ibus.InternalIBus;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.ordercontrol.STMatchingProviderAware;
import com.ixvalio.ibus.pegging.PeggingController;
import com.ixvalio.ibus.rfq.RFQController;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.st.kernel.AbstractSTTPServer;
import com.ixvalio.st.rfq.QuoteBook;
import com.ixvalio.st.rfq.RequestForQuoteControllerImpl;
import com.ixvalio.st.rfq.RfqEngineRfqBook;
import com.ixvalio.st.rfq.stm.RFQEngineRFQTransactionHandler;
import com.ixvalio.st.rfq.stm.RFQOrderTransactionHandler;
import com.ixvalio.st.rfqengine.commands.RFQCommand;
import com.ixvalio.st.usermgt.CompatibilityManager;

/**
 * Configures an STServer to use SCrosser components.
 * <p>
 * Each created/obtained component has its dependencies set using setters.
 * </p>
 * <p>
 * Note: Static Context Monster! It will hurt... Please be patient if you saw
 * it. :-)
 * </p>
 * 
 */
public class STTPServerSCrosserAssembler {

	/**
	 * Kept only so the create methods can reach the server's managers, listeners and replication
	 * handler after construction.
	 */
	private final AbstractSTTPServer server;
	/**
	 * Read only when the order transaction handler is created, to decide whether RFQCommand also
	 * receives it.
	 */
	private final CrosserBasedEngineType engineType;

	/**
	 * Kind of crosser-based engine being assembled.
	 * 
	 */
	public enum CrosserBasedEngineType {
		/**
		 * The two values differ only in that SCROSSER routes RFQCommand to the crosser's
		 * OrderTransactionHandler.
		 */
		SCROSSER, XSCROSSER
	}

	/**
	 * Both buses are read once from the server here and reused by every setup step, so later
	 * replacing a bus on the server does not reach this assembler.
	 */
	private final IBus iBus;
	private final InternalIBus internalIBus;

	public STTPServerSCrosserAssembler(AbstractSTTPServer server,
			CrosserBasedEngineType cbET) {

		this.server = server;
		this.engineType = cbET;
		this.iBus = server.getIBus();
		this.internalIBus = server.getInternalIBus();

		// The allocation provider is replaced only when the internal bus supplies one; with null,
		// Allocator keeps whatever static value it already held.
		if (internalIBus.getAllocationProvider() != null) {
			Allocator.allocationProvider = internalIBus.getAllocationProvider();
		}

		// Installed before any component is built, so every object created during the rest of the
		// wiring comes after this factory is in place.
		STMessageFactory.setObjectFactory(new SCrosserObjectFactory());

		Transaction.init();
		setAggregationEngineContext();

		createMarketLifeCycleManagerAndSetDependencies();

		// Must run before setOrderMatcherContext, which reads iBus.getMatchingProvider(); if the
		// bus had no provider, OrderMatcher would otherwise receive null instead of the
		// STMatchingProvider installed here.
		createSTMatchingProviderAndSetDependencies();

		createPeggingControllerAndSetDependencies();

		setOrderCommandContext();
		setOrderMatcherContext();
		setRfqContext();

		setExecutableCommandContext();
		setContributionHandlerDependencies();

		// Same pegging provider that setOrderCommandContext gives to OrderCommand, read again from
		// the public bus.
		PeggingKeyChangeCommand.peggingProvider = iBus.getPeggingProvider();

		// SimpleMessageStacker gets the crosser's last-operator provider through a static field,
		// so it applies process-wide.
		SCrosserOldLastOperatorProvider scrosserOldLastOperatorPrv = new SCrosserOldLastOperatorProvider();
		SimpleMessageStacker.lastOperatorProvider = scrosserOldLastOperatorPrv;
	}

	/**
	 * One ContributionsHandler is both registered for user connection events and shared with
	 * ExecutableMDSCommand; its static order book and matching manager are filled in later by the
	 * create methods.
	 */
	private void setContributionHandlerDependencies() {
		ContributionsHandler contributionsHandler = new ContributionsHandler();
		this.server.getUsersManager().addUserConnectionListener(contributionsHandler);
		ExecutableMDSCommand.contributionsHandler = contributionsHandler;
	}

	private void setExecutableCommandContext() {
		ExecutableMDSCommand.transactionalStore = internalIBus.getTransactionalStore();
	}

	/**
	 * Create the MarketLifeCycleManager and set its dependencies.
	 */
	private void createMarketLifeCycleManagerAndSetDependencies() {
		// create
		MarketLifeCycleManager marketLifeCycleManager = new MarketLifeCycleManager();

		// set dependencies
		OrderMatcher.marketLifeCycleManager = marketLifeCycleManager;
		// The lifecycle manager created just above is shared by OrderMatcher and all four engine
		// and instrument suspend/resume commands, so they see the same market state.
		InstrumentResumeCommand.marketLifeCycleManager = marketLifeCycleManager;
		InstrumentSuspendCommand.marketLifeCycleManager = marketLifeCycleManager;
		EngineSuspendCommand.marketLifeCycleManager = marketLifeCycleManager;
		EngineResumeCommand.marketLifeCycleManager = marketLifeCycleManager;

		// Only a SimpleCrosserAggregationEngine receives the lifecycle manager; any other engine
		// type on the bus is left untouched, and the same check guards the stats and matching
		// manager injections below.
		if (internalIBus.getAggregationEngine() instanceof SimpleCrosserAggregationEngine) {
			((SimpleCrosserAggregationEngine) internalIBus.getAggregationEngine())
					.setMarketLifeCycleManager(marketLifeCycleManager);
		}
	}

	/**
	 * RFQ commands read directory, distribution and compatibility providers from the public bus
	 * and listener lists and replication from the server.
	 */
	private void setRfqContext() {
		RFQCommand.directoryProvider = iBus.getDirectoryProvider();
		RFQCommand.distributionProvider = iBus.getDistributionProvider();
		RFQCommand.matchingListeners = server.getMatchingListeners();
		RFQCommand.replicationHandler = server.getReplicationHandler();
		RFQCommand.quoteListeners = server.getQuoteListeners();
		RFQCommand.userCompatibilityProvider = iBus.getUserCompatibilityProvider();
	}

	/**
	 * One aggregation engine instance from the internal bus is shared by these three commands;
	 * OrderCommand gets the same engine in setOrderCommandContext.
	 */
	private void setAggregationEngineContext() {
		AggregationEngine aggregationEngine = internalIBus.getAggregationEngine();
		PeggingKeyChangeCommand.aggregationEngine = aggregationEngine;
		InstrumentResumeCommand.aggregationEngine = aggregationEngine;
		EngineResumeCommand.aggregationEngine = aggregationEngine;
	}

	private void setOrderCommandContext() {
		OrderCommand.aggregationEngine = internalIBus.getAggregationEngine();
		OrderCommand.executionGroupProvider = internalIBus.getExecutionGroupProvider();
		OrderCommand.engineConfiguration = server.getEngineConfiguration();
		OrderCommand.transactionalStore = internalIBus.getTransactionalStore();
		OrderCommand.replicationHandler = server.getReplicationHandler();
		OrderCommand.peggingListeners = server.getPeggingListeners();
		OrderCommand.peggingProvider = iBus.getPeggingProvider();
	}

	private void setOrderMatcherContext() {
		OrderMatcher.matchingProvider = iBus.getMatchingProvider();
		OrderMatcher.executionProvider = iBus.getExecutionProvider();
		OrderMatcher.transactionalStore = internalIBus.getTransactionalStore();
	}

	/**
	 * The pegging controller is only published on the public bus; no static field receives it.
	 */
	private void createPeggingControllerAndSetDependencies() {
		PeggingController peggingController = new PeggingControllerImpl();
		iBus.setPeggingController(peggingController);
	}

	/**
	 * Returns the manager so the caller can pass it to createStpControllerAndSetDependencies; it
	 * is also exposed on the internal bus and shared by five classes.
	 */
	public InstrumentStatsManager createInstrumentStatsManagerAndSetDependencies() {
		InstrumentStatsManager instrumentStatsManager = new InstrumentStatsManagerImpl(iBus.getInstrumentProvider(),
				server.getInstrumentStatsEnricher());
		internalIBus.setInstrumentStatsController(instrumentStatsManager);

		if (internalIBus.getAggregationEngine() instanceof SimpleCrosserAggregationEngine) {
			((SimpleCrosserAggregationEngine) internalIBus.getAggregationEngine())
					.setInstrumentStatsManager(instrumentStatsManager);
		}

		OrderMatcher.instrumentStatsManager = instrumentStatsManager;
		PendingTradeManager.instrumentStatsManager = instrumentStatsManager;
		InstrumentResumeCommand.instrumentStatsManager = instrumentStatsManager;
		InstrumentSuspendCommand.instrumentStatsManager = instrumentStatsManager;
		NegotiationControllerImpl.instrumentStatsManager = instrumentStatsManager;

		return instrumentStatsManager;
	}

	/**
	 * Needs the InstrumentStatsManager returned by createInstrumentStatsManagerAndSetDependencies,
	 * so that call must come first.
	 */
	public void createStpControllerAndSetDependencies(final InstrumentStatsManager instrumentStatsManager) {
		iBus.setStpController(
				new StpControllerImpl(iBus.getTradeBlotterProvider(), instrumentStatsManager, internalIBus.getAggregationEngine()));
	}

	/**
	 * OrderCommand and OrderMatcher share one PendingTradeManager, while the transaction handler
	 * wrapping it goes only to OrderMatcher; the returned manager is needed later by
	 * createExecutionControllerAndSetDependencies.
	 */
	public PendingTradeManager createPendingTradeManagerAndSetDependencies() {
		PendingTradeManager pendingTradeManager = new PendingTradeManager(iBus.getExecutionProvider());
		OrderCommand.pendingTradeManager = pendingTradeManager;
		OrderMatcher.pendingTradeManager = pendingTradeManager;

		PendingTradeTransactionHandler pendingTradeTransactionHandler = new PendingTradeTransactionHandler(pendingTradeManager);
		OrderMatcher.pendingTradeTransactionHandler = pendingTradeTransactionHandler;

		return pendingTradeManager;
	}

	private void createSTMatchingProviderAndSetDependencies() {
		STMatchingProvider stMatchingProvider = new STMatchingProvider();
		server.setStMatchingProvider(stMatchingProvider);
		// Three cases: with no provider on the bus the STMatchingProvider becomes it; an
		// STMatchingProviderAware provider keeps its place and receives the ST one; any other
		// provider is left alone, and the ST provider is then only set on the server.
		if (iBus.getMatchingProvider() == null) {
			iBus.setMatchingProvider(stMatchingProvider);
		} else if (iBus.getMatchingProvider() instanceof STMatchingProviderAware) {
			STMatchingProviderAware stMatchingProviderAware = (STMatchingProviderAware) iBus.getMatchingProvider();
			stMatchingProviderAware.setSTMatchingProvider(stMatchingProvider);
		}
	}

	/**
	 * One order book is shared by eight classes; the caller passes it on to the stop order
	 * manager, order presenter and order transaction handler.
	 */
	public CrosserOrderBook createCrosserOrderBookAndSetDependencies() {
		CrosserOrderBook orderBook = new CrosserOrderBook();
		OrderCommand.orderBook = orderBook;
		OrderMatcher.orderBook = orderBook;
		PeggingKeyChangeCommand.orderBook = orderBook;
		InstrumentResumeCommand.orderBook = orderBook;
		InstrumentSuspendCommand.orderBook = orderBook;
		OrderListRequestCommand.orderBook = orderBook;
		ExecutableMDSCommand.orderBook = orderBook;
		ContributionsHandler.orderBook = orderBook;

		return orderBook;
	}

	/**
	 * Needs the pending trade manager and matching manager from their create methods.
	 */
	public void createExecutionControllerAndSetDependencies(PendingTradeManager pendingTradeManager,
			MatchingManager matchingManager) {

		ExecutionControllerImpl executionController = new ExecutionControllerImpl(pendingTradeManager, internalIBus.getAggregationEngine(),
				matchingManager, server.getExecutionListener());
		// The public bus receives whatever the server's createExecutionController builds from the
		// implementation, while the internal bus and Transaction get the implementation itself.
		iBus.setExecutionController(server.createExecutionController(executionController));

		internalIBus.setInternalExecutionController(executionController);
		Transaction.executionManager = executionController;
	}

	/**
	 * Needs the order book and matching manager created earlier; the stop order manager is
	 * reachable only through this Transaction static.
	 */
	public void createStopOrderManagerAndSetDependencies(CrosserOrderBook orderBook, MatchingManager matchingManager) {
		// set directly on the Transaction class
		Transaction.stopOrderManager = new StopOrderManager(orderBook, matchingManager);
	}

	/**
	 * The matching manager is built from the given factory and must exist before the stop order
	 * manager, execution controller and order presenter can be created.
	 */
	public MatchingManager createMatchingManagerAndSetDependencies(MatchingBookFactory matchingBookFactory) {
		MatchingManager matchingManager = new MatchingManager(matchingBookFactory);

		OrderCommand.matchingManager = matchingManager;
		PeggingKeyChangeCommand.matchingManager = matchingManager;
		InstrumentResumeCommand.matchingManager = matchingManager;
		EngineResumeCommand.matchingManager = matchingManager;

		if (internalIBus.getAggregationEngine() instanceof SimpleCrosserAggregationEngine) {
			((SimpleCrosserAggregationEngine) internalIBus.getAggregationEngine())
					.setMatchingManager(matchingManager);
		}

		ExecutableMDSCommand.matchingManager = matchingManager;
		ContributionsHandler.matchingManager = matchingManager;

		return matchingManager;
	}

	/**
	 * The presenter combines the matching manager, order book and transactional store, and is
	 * shared by OrderCommand, OrderMatcher and ExecutableMDSCommand.
	 */
	public OrderPresenter createOrderPresenterAndSetDependencies(MatchingManager matchingManager,
			CrosserOrderBook orderBook) {

		OrderPresenter orderPresenter = new OrderPresenter(matchingManager, orderBook, internalIBus.getTransactionalStore());
		OrderCommand.orderPresenter = orderPresenter;
		OrderMatcher.orderPresenter = orderPresenter;
		ExecutableMDSCommand.orderPresenter = orderPresenter;

		return orderPresenter;
	}

	public CompatibilityManager createCompatibilityManagerAndSetDependencies() {
		CompatibilityManager compatibilityManager = new CompatibilityManager(server.getUsersManager(), iBus.getUserCompatibilityProvider());
		OrderMatcher.compatibilityManager = compatibilityManager;
		return compatibilityManager;
	}

	public OrderTransactionHandler createOrderTransactionHandlerAndSetDependencies(CrosserOrderBook orderBook,
			OrderPresenter orderPresenter) {

		OrderTransactionHandler orderTransactionHandler = new OrderTransactionHandler(orderBook, orderPresenter,
				server.getInternalIBus().getExecutionGroupProvider());

		OrderCommand.orderTransactionHandler = orderTransactionHandler;

		// In SCROSSER mode RFQCommand uses this handler, but
		// createRFQOrderTransactionHandlerAndSetDependencies writes the same static field, so
		// whichever of the two runs last wins.
		if (engineType.equals(CrosserBasedEngineType.SCROSSER)) {
			RFQCommand.orderTransactionHandler = orderTransactionHandler;
		}

		ExecutableMDSCommand.orderTransactionHandler = orderTransactionHandler;

		return orderTransactionHandler;
	}

	/**
	 * The RFQ book must exist before the RFQ controller and the RFQ transaction handler, both of
	 * which take it.
	 */
	public RfqEngineRfqBook createRfqEngineRfqBookAndSetDependencies() {
		RfqEngineRfqBook rfqEngineRfqBook = new RfqEngineRfqBook(internalIBus.getExecutionGroupProvider());
		RFQCommand.rfqBook = rfqEngineRfqBook;
		return rfqEngineRfqBook;
	}

	public QuoteBook createQuoteBookAndSetDependencies() {
		QuoteBook rfqEngineQuoteBook = new QuoteBook();
		RFQCommand.quoteBook = rfqEngineQuoteBook;
		return rfqEngineQuoteBook;
	}

	/**
	 * Takes both books from the two preceding create methods; the controller is published on the
	 * public bus and in RFQCommand.
	 */
	public RFQController createRFQControllerAndSetDependencies(RfqEngineRfqBook rfqEngineRfqBook,
			QuoteBook rfqEngineQuoteBook) {

		RFQController rfqController = new RequestForQuoteControllerImpl(internalIBus.getExecutionGroupProvider(), rfqEngineRfqBook,
				rfqEngineQuoteBook, server.getUsersManager(), iBus.getRFQExpirationProvider(), iBus.getUserCompatibilityProvider(),
				server.getReplicationHandler());
		iBus.setRfqController(rfqController);

		RFQCommand.rfqController = rfqController;

		return rfqController;
	}

	public RFQEngineRFQTransactionHandler createRFQEngineRFQTransactionHandlerAndSetDependencies(RfqEngineRfqBook rfqEngineRfqBook) {

		RFQEngineRFQTransactionHandler rfqEngineRFQTransactionHandler = new RFQEngineRFQTransactionHandler(rfqEngineRfqBook,
				internalIBus.getExecutionGroupProvider());

		// The handler's queue is the server invoker's group-ID-based multi-session worker, so the
		// server's invoker must already exist.
		rfqEngineRFQTransactionHandler.setQueue(server.getSttpInvoker().getGroupIDBasedmultiSessionWorker());

		RFQCommand.rfqTransactionHandler = rfqEngineRFQTransactionHandler;
		return rfqEngineRFQTransactionHandler;
	}

	public RFQOrderTransactionHandler createRFQOrderTransactionHandlerAndSetDependencies() {
		RFQOrderTransactionHandler rfqOrderTransactionHandler = new RFQOrderTransactionHandler(internalIBus.getExecutionGroupProvider());
		// Overwrites RFQCommand.orderTransactionHandler, including the OrderTransactionHandler set
		// there in SCROSSER mode.
		RFQCommand.orderTransactionHandler = rfqOrderTransactionHandler;
		return rfqOrderTransactionHandler;
	}
}
