/*
 * Holds one reference to each shared engine component, from authentication and directory lookup to
 * pegging, RFQ, spread and transaction control, each behind a getter and a setter that store and
 * return it unchanged. Nothing is created here: every field stays null until its setter runs, and
 * a getter returns whatever was last set, null included. Six getters carry @Override and so serve
 * IBusRegistry, which gives registry users the directory, distribution, instrument, node, peering
 * and RFQ components. start and stop only log, and start warns when one of three core providers is
 * absent.
 */
package com.ixvalio.ibus;

import com.ixvalio.ibus.aggregation.AggregationController;
import com.ixvalio.ibus.aggregation.MarketDataDestinationProvider;
import com.ixvalio.ibus.auth.AuthenticationProvider;
import com.ixvalio.ibus.blotter.ConversationBlotterProvider;
import com.ixvalio.ibus.blotter.OrderBlotterProvider;
import com.ixvalio.ibus.blotter.RequestForQuoteBlotterProvider;
import com.ixvalio.ibus.blotter.StrategyBlotterProvider;
import com.ixvalio.ibus.blotter.TradeBlotterProvider;
import com.ixvalio.ibus.checking.MessageCheckingProvider;
import com.ixvalio.ibus.compat.UserCompatibilityProvider;
import com.ixvalio.ibus.directory.DirectoryProvider;
import com.ixvalio.ibus.directory.DirectoryProviderChangeNotifier;
import com.ixvalio.ibus.enriching.MessageEnricher;
import com.ixvalio.ibus.execution.ExecutionController;
import com.ixvalio.ibus.execution.ExecutionProvider;
import com.ixvalio.ibus.feed.FeedProvider;
import com.ixvalio.ibus.holiday.HolidayProvider;
import com.ixvalio.ibus.instruments.InstrumentProvider;
import com.ixvalio.ibus.instruments.InstrumentProviderChangeNotifier;
import com.ixvalio.ibus.ordercontrol.MatchingProvider;
import com.ixvalio.ibus.ordercontrol.OrderController;
import com.ixvalio.ibus.peer.PeeringController;
import com.ixvalio.ibus.pegging.PeggingController;
import com.ixvalio.ibus.pegging.PeggingProvider;
import com.ixvalio.ibus.remoting.RemotingController;
import com.ixvalio.ibus.replication.NodeController;
import com.ixvalio.ibus.rfq.RFQController;
import com.ixvalio.ibus.rfq.RFQExpirationProvider;
import com.ixvalio.ibus.routing.DistributionProvider;
import com.ixvalio.ibus.routing.ExecutionAuthorityProvider;
import com.ixvalio.ibus.spread.SpreadProvider;
import com.ixvalio.ibus.stp.StpController;
import com.ixvalio.ibus.tradingsession.TradingSessionProvider;
import com.ixvalio.ibus.txn.TxnController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public bus: the providers, controllers and listeners the engine and its plug-ins share.
 */
public class IBus implements IBusRegistry {

	/**
	 * Static, so every bus instance shares it; only start and stop write to it.
	 */
	private static final Logger log = LoggerFactory.getLogger(IBus.class);

	/**
	 * Plain fields, neither volatile nor guarded by a lock: a reference set after the bus has been
	 * handed to other threads is not guaranteed to be visible to them, so wiring should finish
	 * before the bus is shared.
	 */
	private AggregationController aggregationController;
	private AuthenticationProvider authenticationProvider;
	private ConversationBlotterProvider conversationBlotterProvider;
	private DirectoryProvider directoryProvider;
	private DirectoryProviderChangeNotifier directoryProviderChangeNotifier;
	private DistributionProvider distributionProvider;
	private ExecutionController executionController;
	private ExecutionProvider executionProvider;
	private FeedProvider feedProvider;
	private HolidayProvider holidayProvider;
	private InstrumentProvider instrumentProvider;
	private InstrumentProviderChangeNotifier instrumentProviderChangeNotifier;
	private MarketDataDestinationProvider marketDataDestinationProvider;
	private MatchingProvider matchingProvider;
	private MessageCheckingProvider messageCheckingProvider;
	private MessageEnricher messageEnricher;
	private NodeController nodeController;
	private OrderBlotterProvider orderBlotterProvider;
	/**
	 * Typed as Object, so any listener is accepted without a compile-time check, and whoever reads
	 * it back through getOrderCommandListener must cast it to the type it expects.
	 */
	private Object orderCommandListener;
	private OrderController orderController;
	private PeeringController peeringController;
	private PeggingController peggingController;
	private PeggingProvider peggingProvider;
	private RFQController rfqController;
	private RFQExpirationProvider rfqExpirationProvider;
	private RemotingController remotingController;
	private RequestForQuoteBlotterProvider requestForQuoteBlotterProvider;
	/**
	 * Named for routing though its type is ExecutionAuthorityProvider; getRoutingProvider and
	 * setRoutingProvider read and write it under that name.
	 */
	private ExecutionAuthorityProvider routingProvider;
	private SpreadProvider spreadProvider;
	private StpController stpController;
	private StrategyBlotterProvider strategyBlotterProvider;
	private TradeBlotterProvider tradeBlotterProvider;
	private TradingSessionProvider tradingSessionProvider;
	private TxnController txnController;
	private UserCompatibilityProvider userCompatibilityProvider;

	/**
	 * Returns the field as is, with no default or lazy creation, so it is null until
	 * setAggregationController has run; the other getters behave the same way.
	 */
	public AggregationController getAggregationController() {
		return aggregationController;
	}

	/**
	 * Overwrites any earlier reference without validation, and a null argument simply clears the
	 * field; each setter here follows this rule.
	 */
	public void setAggregationController(AggregationController aggregationController) {
		this.aggregationController = aggregationController;
	}

	public AuthenticationProvider getAuthenticationProvider() {
		return authenticationProvider;
	}

	public void setAuthenticationProvider(AuthenticationProvider authenticationProvider) {
		this.authenticationProvider = authenticationProvider;
	}

	public ConversationBlotterProvider getConversationBlotterProvider() {
		return conversationBlotterProvider;
	}

	public void setConversationBlotterProvider(ConversationBlotterProvider conversationBlotterProvider) {
		this.conversationBlotterProvider = conversationBlotterProvider;
	}

	/**
	 * One of the six IBusRegistry getters; code holding only the registry reaches the directory
	 * provider through this method and gets null until setDirectoryProvider runs.
	 */
	@Override
	public DirectoryProvider getDirectoryProvider() {
		return directoryProvider;
	}

	public void setDirectoryProvider(DirectoryProvider directoryProvider) {
		this.directoryProvider = directoryProvider;
	}

	public DirectoryProviderChangeNotifier getDirectoryProviderChangeNotifier() {
		return directoryProviderChangeNotifier;
	}

	/**
	 * Stored apart from the directory provider: setting one never sets the other, so both must be
	 * wired when both are needed.
	 */
	public void setDirectoryProviderChangeNotifier(DirectoryProviderChangeNotifier directoryProviderChangeNotifier) {
		this.directoryProviderChangeNotifier = directoryProviderChangeNotifier;
	}

	@Override
	public DistributionProvider getDistributionProvider() {
		return distributionProvider;
	}

	public void setDistributionProvider(DistributionProvider distributionProvider) {
		this.distributionProvider = distributionProvider;
	}

	public ExecutionController getExecutionController() {
		return executionController;
	}

	public void setExecutionController(ExecutionController executionController) {
		this.executionController = executionController;
	}

	/**
	 * Also checked by start, which only warns when it is null, so this getter can still return
	 * null on a started bus.
	 */
	public ExecutionProvider getExecutionProvider() {
		return executionProvider;
	}

	public void setExecutionProvider(ExecutionProvider executionProvider) {
		this.executionProvider = executionProvider;
	}

	public FeedProvider getFeedProvider() {
		return feedProvider;
	}

	public void setFeedProvider(FeedProvider feedProvider) {
		this.feedProvider = feedProvider;
	}

	public HolidayProvider getHolidayProvider() {
		return holidayProvider;
	}

	public void setHolidayProvider(HolidayProvider holidayProvider) {
		this.holidayProvider = holidayProvider;
	}

	/**
	 * Registry getter for one of the three providers start checks; a null here is logged at start
	 * but not refused.
	 */
	@Override
	public InstrumentProvider getInstrumentProvider() {
		return instrumentProvider;
	}

	public void setInstrumentProvider(InstrumentProvider instrumentProvider) {
		this.instrumentProvider = instrumentProvider;
	}

	public InstrumentProviderChangeNotifier getInstrumentProviderChangeNotifier() {
		return instrumentProviderChangeNotifier;
	}

	/**
	 * Kept apart from the instrument provider itself, like the directory notifier; start does not
	 * check it.
	 */
	public void setInstrumentProviderChangeNotifier(InstrumentProviderChangeNotifier instrumentProviderChangeNotifier) {
		this.instrumentProviderChangeNotifier = instrumentProviderChangeNotifier;
	}

	public MarketDataDestinationProvider getMarketDataDestinationProvider() {
		return marketDataDestinationProvider;
	}

	public void setMarketDataDestinationProvider(MarketDataDestinationProvider marketDataDestinationProvider) {
		this.marketDataDestinationProvider = marketDataDestinationProvider;
	}

	public MatchingProvider getMatchingProvider() {
		return matchingProvider;
	}

	public void setMatchingProvider(MatchingProvider matchingProvider) {
		this.matchingProvider = matchingProvider;
	}

	public MessageCheckingProvider getMessageCheckingProvider() {
		return messageCheckingProvider;
	}

	public void setMessageCheckingProvider(MessageCheckingProvider messageCheckingProvider) {
		this.messageCheckingProvider = messageCheckingProvider;
	}

	public MessageEnricher getMessageEnricher() {
		return messageEnricher;
	}

	public void setMessageEnricher(MessageEnricher messageEnricher) {
		this.messageEnricher = messageEnricher;
	}

	/**
	 * Registry getter for the node controller; the registry view exposes it even though start
	 * never checks it.
	 */
	@Override
	public NodeController getNodeController() {
		return nodeController;
	}

	public void setNodeController(NodeController nodeController) {
		this.nodeController = nodeController;
	}

	public OrderBlotterProvider getOrderBlotterProvider() {
		return orderBlotterProvider;
	}

	public void setOrderBlotterProvider(OrderBlotterProvider orderBlotterProvider) {
		this.orderBlotterProvider = orderBlotterProvider;
	}

	/**
	 * Returns Object, so the caller chooses the cast; a wrong cast fails only at run time with
	 * ClassCastException.
	 */
	public Object getOrderCommandListener() {
		return orderCommandListener;
	}

	public void setOrderCommandListener(Object orderCommandListener) {
		this.orderCommandListener = orderCommandListener;
	}

	public OrderController getOrderController() {
		return orderController;
	}

	public void setOrderController(OrderController orderController) {
		this.orderController = orderController;
	}

	/**
	 * Registry getter for the peering controller, returning null until setPeeringController runs.
	 */
	@Override
	public PeeringController getPeeringController() {
		return peeringController;
	}

	public void setPeeringController(PeeringController peeringController) {
		this.peeringController = peeringController;
	}

	public PeggingController getPeggingController() {
		return peggingController;
	}

	public void setPeggingController(PeggingController peggingController) {
		this.peggingController = peggingController;
	}

	public PeggingProvider getPeggingProvider() {
		return peggingProvider;
	}

	public void setPeggingProvider(PeggingProvider peggingProvider) {
		this.peggingProvider = peggingProvider;
	}

	/**
	 * Registry getter whose field is written by setRfqController below, the setter name differing
	 * in case from this getter.
	 */
	@Override
	public RFQController getRFQController() {
		return rfqController;
	}

	public void setRfqController(RFQController rfqController) {
		this.rfqController = rfqController;
	}

	public RFQExpirationProvider getRFQExpirationProvider() {
		return rfqExpirationProvider;
	}

	/**
	 * Stores a provider separate from the RFQ controller; setting the controller leaves this field
	 * as it was.
	 */
	public void setRFQExpirationProvider(RFQExpirationProvider rfqExpirationProvider) {
		this.rfqExpirationProvider = rfqExpirationProvider;
	}

	public RemotingController getRemotingController() {
		return remotingController;
	}

	public void setRemotingController(RemotingController remotingController) {
		this.remotingController = remotingController;
	}

	public RequestForQuoteBlotterProvider getRequestForQuoteBlotterProvider() {
		return requestForQuoteBlotterProvider;
	}

	public void setRequestForQuoteBlotterProvider(RequestForQuoteBlotterProvider requestForQuoteBlotterProvider) {
		this.requestForQuoteBlotterProvider = requestForQuoteBlotterProvider;
	}

	/**
	 * Returns the ExecutionAuthorityProvider held in routingProvider, so callers looking for an
	 * execution authority use this routing name.
	 */
	public ExecutionAuthorityProvider getRoutingProvider() {
		return routingProvider;
	}

	public void setRoutingProvider(ExecutionAuthorityProvider routingProvider) {
		this.routingProvider = routingProvider;
	}

	public SpreadProvider getSpreadProvider() {
		return spreadProvider;
	}

	public void setSpreadProvider(SpreadProvider spreadProvider) {
		this.spreadProvider = spreadProvider;
	}

	public StpController getStpController() {
		return stpController;
	}

	public void setStpController(StpController stpController) {
		this.stpController = stpController;
	}

	public StrategyBlotterProvider getStrategyBlotterProvider() {
		return strategyBlotterProvider;
	}

	public void setStrategyBlotterProvider(StrategyBlotterProvider strategyBlotterProvider) {
		this.strategyBlotterProvider = strategyBlotterProvider;
	}

	public TradeBlotterProvider getTradeBlotterProvider() {
		return tradeBlotterProvider;
	}

	public void setTradeBlotterProvider(TradeBlotterProvider tradeBlotterProvider) {
		this.tradeBlotterProvider = tradeBlotterProvider;
	}

	public TradingSessionProvider getTradingSessionProvider() {
		return tradingSessionProvider;
	}

	public void setTradingSessionProvider(TradingSessionProvider tradingSessionProvider) {
		this.tradingSessionProvider = tradingSessionProvider;
	}

	/**
	 * Apart from the three checked in start, no method of the bus reads a stored reference itself;
	 * each is only handed back through its getter.
	 */
	public TxnController getTxnController() {
		return txnController;
	}

	public void setTxnController(TxnController txnController) {
		this.txnController = txnController;
	}

	public UserCompatibilityProvider getUserCompatibilityProvider() {
		return userCompatibilityProvider;
	}

	/**
	 * Last setter of the bus; like the others it may be called again at any time, replacing the
	 * stored compatibility provider for every later getter call.
	 */
	public void setUserCompatibilityProvider(UserCompatibilityProvider userCompatibilityProvider) {
		this.userCompatibilityProvider = userCompatibilityProvider;
	}

	/**
	 * Starts the public bus. The directory, instrument and execution providers are the ones the
	 * engine cannot run without, so a missing one is reported here.
	 */
	public void start() {
		// Only these three are checked, and a null among them is only logged: start still goes on
		// to log success and returns normally, without throwing.
		if (directoryProvider == null || instrumentProvider == null || executionProvider == null) {
			log.warn("IBus started without directory, instrument or execution provider");
		}
		// Logged on every call, as start keeps no started flag and may be run more than once.
		log.info("IBus started");
	}

	/**
	 * Only logs: the stored references are not cleared, so the getters still return them after
	 * stop and a later start sees the same wiring.
	 */
	public void stop() {
		log.info("IBus stopped");
	}

}
