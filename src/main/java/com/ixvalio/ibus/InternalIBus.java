/*
 * Holds references to the engine-side providers and controllers. Each slot starts null and changes
 * only through its matching setter, which stores whatever it is given, null included, and replaces
 * the previous value. Getters return the stored reference as is, so a caller sees null for any
 * slot never set. start() and stop() do no wiring or teardown: start only logs, adding a warning
 * when the transactional store or execution group provider is still null at that moment, and stop
 * only logs. Components implementing InternalIBusRegistryAware receive the instance through
 * setInternalIBusRegistry.
 */
package com.ixvalio.ibus;

import com.ixvalio.ibus.administrative.AdministrativeMessageListener;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.allocation.AllocationProvider;
import com.ixvalio.ibus.chat.ChatProvider;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.ibus.marketview.MarketViewProvider;
import com.ixvalio.ibus.negotiation.NegotiationController;
import com.ixvalio.ibus.orchestration.OrchestratorRuleListProvider;
import com.ixvalio.ibus.ordercontrol.InternalExecutionController;
import com.ixvalio.ibus.position.PositionProvider;
import com.ixvalio.ibus.replication.ReplicationController;
import com.ixvalio.ibus.stats.InstrumentStatsController;
import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.ibus.store.stamp.ReplicationSessionProvider;
import com.ixvalio.ibus.supervision.SupervisionProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal bus: the engine-side providers and controllers not exposed to plug-ins.
 */
public class InternalIBus {

	private static final Logger log = LoggerFactory.getLogger(InternalIBus.class);

	/**
	 * These fields are plain references with no locking or volatile marking. Values set on one
	 * thread have no visibility guarantee for readers on another unless the caller supplies its
	 * own ordering.
	 */
	private AdministrativeMessageListener administrativeMessageListener;
	private AggregationEngine aggregationEngine;
	private AllocationProvider allocationProvider;
	private ChatProvider chatProvider;
	private ExecutionGroupProvider executionGroupProvider;
	private InstrumentStatsController instrumentStatsController;
	/**
	 * Typed as Object, so the compiler checks nothing about what is stored here and readers must
	 * cast the result of the getter.
	 */
	private Object instrumentStatsProvider;
	private InternalExecutionController internalExecutionController;
	private MarketViewProvider marketViewProvider;
	private NegotiationController negotiationController;
	/**
	 * Typed as Object like the instrument stats provider, so any object is accepted and callers
	 * cast on read.
	 */
	private Object negotiationDataProvider;
	/**
	 * This field and rfqOrchestratorRuleListProvider share one type, so passing a provider to the
	 * wrong setter still compiles; only the setter name keeps the order and RFQ rule lists apart.
	 */
	private OrchestratorRuleListProvider orderOrchestratorRuleListProvider;
	private PositionProvider positionProvider;
	private OrchestratorRuleListProvider rfqOrchestratorRuleListProvider;
	private ReplicationController replicationController;
	private ReplicationSessionProvider replicationSessionProvider;
	/**
	 * Also typed as Object, with the same lack of type checking on set and get.
	 */
	private Object riskLimitProvider;
	private SupervisionProvider supervisionProvider;
	private TransactionalStore transactionalStore;

	/**
	 * Returns null until setAdministrativeMessageListener has been called.
	 */
	public AdministrativeMessageListener getAdministrativeMessageListener() {
		return administrativeMessageListener;
	}

	public void setAdministrativeMessageListener(AdministrativeMessageListener administrativeMessageListener) {
		this.administrativeMessageListener = administrativeMessageListener;
	}

	public AggregationEngine getAggregationEngine() {
		return aggregationEngine;
	}

	public void setAggregationEngine(AggregationEngine aggregationEngine) {
		this.aggregationEngine = aggregationEngine;
	}

	public AllocationProvider getAllocationProvider() {
		return allocationProvider;
	}

	public void setAllocationProvider(AllocationProvider allocationProvider) {
		this.allocationProvider = allocationProvider;
	}

	public ChatProvider getChatProvider() {
		return chatProvider;
	}

	public void setChatProvider(ChatProvider chatProvider) {
		this.chatProvider = chatProvider;
	}

	public ExecutionGroupProvider getExecutionGroupProvider() {
		return executionGroupProvider;
	}

	/**
	 * This is one of the two slots start() inspects. Setting it only after start() has run does
	 * not bring back or clear the warning that was already logged.
	 */
	public void setExecutionGroupProvider(ExecutionGroupProvider executionGroupProvider) {
		this.executionGroupProvider = executionGroupProvider;
	}

	public InstrumentStatsController getInstrumentStatsController() {
		return instrumentStatsController;
	}

	public void setInstrumentStatsController(InstrumentStatsController instrumentStatsController) {
		this.instrumentStatsController = instrumentStatsController;
	}

	public Object getInstrumentStatsProvider() {
		return instrumentStatsProvider;
	}

	/**
	 * Accepts any object, including null.
	 */
	public void setInstrumentStatsProvider(Object instrumentStatsProvider) {
		this.instrumentStatsProvider = instrumentStatsProvider;
	}

	public InternalExecutionController getInternalExecutionController() {
		return internalExecutionController;
	}

	public void setInternalExecutionController(InternalExecutionController internalExecutionController) {
		this.internalExecutionController = internalExecutionController;
	}

	public MarketViewProvider getMarketViewProvider() {
		return marketViewProvider;
	}

	public void setMarketViewProvider(MarketViewProvider marketViewProvider) {
		this.marketViewProvider = marketViewProvider;
	}

	public NegotiationController getNegotiationController() {
		return negotiationController;
	}

	public void setNegotiationController(NegotiationController negotiationController) {
		this.negotiationController = negotiationController;
	}

	public Object getNegotiationDataProvider() {
		return negotiationDataProvider;
	}

	/**
	 * Accepts any object, including null.
	 */
	public void setNegotiationDataProvider(Object negotiationDataProvider) {
		this.negotiationDataProvider = negotiationDataProvider;
	}

	public OrchestratorRuleListProvider getOrderOrchestratorRuleListProvider() {
		return orderOrchestratorRuleListProvider;
	}

	public void setOrderOrchestratorRuleListProvider(OrchestratorRuleListProvider orderOrchestratorRuleListProvider) {
		this.orderOrchestratorRuleListProvider = orderOrchestratorRuleListProvider;
	}

	public PositionProvider getPositionProvider() {
		return positionProvider;
	}

	public void setPositionProvider(PositionProvider positionProvider) {
		this.positionProvider = positionProvider;
	}

	public OrchestratorRuleListProvider getRFQOrchestratorRuleListProvider() {
		return rfqOrchestratorRuleListProvider;
	}

	/**
	 * Stored separately from the order orchestrator rule list, even though both slots have the
	 * same type.
	 */
	public void setRFQOrchestratorRuleListProvider(OrchestratorRuleListProvider rfqOrchestratorRuleListProvider) {
		this.rfqOrchestratorRuleListProvider = rfqOrchestratorRuleListProvider;
	}

	public ReplicationController getReplicationController() {
		return replicationController;
	}

	public void setReplicationController(ReplicationController replicationController) {
		this.replicationController = replicationController;
	}

	public ReplicationSessionProvider getReplicationSessionProvider() {
		return replicationSessionProvider;
	}

	public void setReplicationSessionProvider(ReplicationSessionProvider replicationSessionProvider) {
		this.replicationSessionProvider = replicationSessionProvider;
	}

	public Object getRiskLimitProvider() {
		return riskLimitProvider;
	}

	/**
	 * Accepts any object, including null.
	 */
	public void setRiskLimitProvider(Object riskLimitProvider) {
		this.riskLimitProvider = riskLimitProvider;
	}

	public SupervisionProvider getSupervisionProvider() {
		return supervisionProvider;
	}

	public void setSupervisionProvider(SupervisionProvider supervisionProvider) {
		this.supervisionProvider = supervisionProvider;
	}

	public TransactionalStore getTransactionalStore() {
		return transactionalStore;
	}

	/**
	 * Checked by start() only at the moment start() is called, together with the execution group
	 * provider.
	 */
	public void setTransactionalStore(TransactionalStore transactionalStore) {
		this.transactionalStore = transactionalStore;
	}

	/**
	 * Starts the internal bus. The engine cannot store transactions without a transactional store.
	 */
	public void start() {
		// A missing store or provider only produces a warning. Start neither throws nor stops, and
		// the info line below is logged either way. The message does not say which of the two is
		// missing, so a reader has to check both slots.
		if (transactionalStore == null || executionGroupProvider == null) {
			log.warn("InternalIBus started without transactional store or execution group provider");
		}
		log.info("InternalIBus started");
	}

	/**
	 * Leaves every reference in place, so getters keep returning the same objects after stop.
	 */
	public void stop() {
		log.info("InternalIBus stopped");
	}

}
