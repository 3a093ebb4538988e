/*
 * Boots and shuts down a server process inside a Spring application context. Setters and the
 * context supply listeners, providers and configurations, and initialize wires them in a fixed
 * order before start brings up fail-over, the engine callbacks and the network adapters. Most
 * wiring goes one of two ways: it is pushed into beans found by type in the context (bus
 * registries, cluster configuration, matching provider, inbound invoker, lifecycle callbacks), or
 * it is stored in static fields of command, transaction and stacker classes, which makes those
 * settings process-wide. Subclasses supply engine and clustering setup, fail-over and the command
 * factory, and use the protected helpers to build the shared components. Remoting comes up in two
 * stages: adapters are initialized during initialize and are started only through
 * RemotingControllerImpl.enableRemoting.
 */
package com.ixvalio.st.kernel;

import com.ixvalio.core.peering.PeeringControllerImpl;
import com.ixvalio.core.transaction.SimpleMessageStacker;
import com.ixvalio.ibus.CircuitBreakerProvider;
import com.ixvalio.ibus.GuardedInvocationHandler;
import com.ixvalio.ibus.IBus;
import com.ixvalio.ibus.IBusRegistryAware;
import com.ixvalio.ibus.InitializingEngine;
import com.ixvalio.ibus.InitializingIBusRegistry;
import com.ixvalio.ibus.InternalIBus;
import com.ixvalio.ibus.InternalIBusRegistryAware;
import com.ixvalio.ibus.administrative.AdministrativeMessageListener;
import com.ixvalio.ibus.aggregation.AggregationController;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.aggregation.IncomingMarketDataFilter;
import com.ixvalio.ibus.aggregation.MarketDataWorkflowListener;
import com.ixvalio.ibus.auth.AuthenticationListener;
import com.ixvalio.ibus.config.ConfigurationAware;
import com.ixvalio.ibus.directory.DirectoryProviderChangeListener;
import com.ixvalio.ibus.directory.DirectoryProviderChangeNotifier;
import com.ixvalio.ibus.directory.DirectoryProviderValidator;
import com.ixvalio.ibus.distribution.MarketDataTransformer;
import com.ixvalio.ibus.execution.ExecutionController;
import com.ixvalio.ibus.execution.ExecutionListener;
import com.ixvalio.ibus.execution.ExecutionProvider;
import com.ixvalio.ibus.execution.MatchingListener;
import com.ixvalio.ibus.execution.MonitoredExecutionProvider;
import com.ixvalio.ibus.execution.OCOMatchingListener;
import com.ixvalio.ibus.execution.TradeEnricher;
import com.ixvalio.ibus.feed.MarketListener;
import com.ixvalio.ibus.instruments.InstrumentProviderChangeListener;
import com.ixvalio.ibus.instruments.InstrumentProviderChangeNotifier;
import com.ixvalio.ibus.monitoring.RoundTripTimeManager;
import com.ixvalio.ibus.negotiation.NegotiationListener;
import com.ixvalio.ibus.orchestration.OrchestrationMessageListener;
import com.ixvalio.ibus.orchestration.OrderOrchestrationListener;
import com.ixvalio.ibus.orchestration.RFQOrchestrationListener;
import com.ixvalio.ibus.orchestration.StrategyOrchestrationListener;
import com.ixvalio.ibus.ordercontrol.MatchingProvider;
import com.ixvalio.ibus.ordercontrol.STMatchingProviderAware;
import com.ixvalio.ibus.peer.PeerStatusListener;
import com.ixvalio.ibus.peer.PeeringController;
import com.ixvalio.ibus.pegging.PeggingListener;
import com.ixvalio.ibus.remoting.InitializingRemoting;
import com.ixvalio.ibus.remoting.MessageProducerListener;
import com.ixvalio.ibus.remoting.RemotingController;
import com.ixvalio.ibus.remoting.RemotingMessageListener;
import com.ixvalio.ibus.replication.ActivationListener;
import com.ixvalio.ibus.replication.ReplicationAcceptor;
import com.ixvalio.ibus.replication.SynchronizationListener;
import com.ixvalio.ibus.replication.TransactionDataListener;
import com.ixvalio.ibus.rfq.QuoteListener;
import com.ixvalio.ibus.rpc.RPCBeanProvider;
import com.ixvalio.ibus.stats.InstrumentStatsEnricher;
import com.ixvalio.ibus.stp.StpNotificationListener;
import com.ixvalio.ibus.timing.DayChangeListener;
import com.ixvalio.ibus.txn.TxnController;
import com.ixvalio.ibus.txn.TxnListener;
import com.ixvalio.ibus.workflow.OrderWorkflowListener;
import com.ixvalio.ibus.workflow.RFQWorkflowListener;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.codecs.DynamicFieldCodec;
import com.ixvalio.messaging.MarketDatasFilter;
import com.ixvalio.messaging.STTPInAware;
import com.ixvalio.messaging.ServerAdapter;
import com.ixvalio.messaging.peer2peer.AbstractPeerManager;
import com.ixvalio.messaging.peer2peer.PeerManagerListener;
import com.ixvalio.messaging.peer2peer.RemotingMessageHandler;
import com.ixvalio.messaging.web.WebServer;
import com.ixvalio.orchestrator.MessagesBuilder;
import com.ixvalio.orchestrator.multileg.MultiLegHandlerRetrievalStrategy;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.services.ServiceException;
import com.ixvalio.st.aggregation.AbstractAggregationEngine;
import com.ixvalio.st.aggregation.AggregationControllerImpl;
import com.ixvalio.st.aggregation.MarketTracker;
import com.ixvalio.st.aliveorders.DefaultAliveOrdersCompiler;
import com.ixvalio.st.commands.AdministrativeMessageCommand;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.commands.CommonCommandFactory;
import com.ixvalio.st.commands.marketdata.MarketDataCommand;
import com.ixvalio.st.commands.marketdata.MarketDataSnapshotCommand;
import com.ixvalio.st.commands.rfq.AbstractRFQCommand;
import com.ixvalio.st.commands.rpc.RPCRequestCommand;
import com.ixvalio.st.commands.user.ChatActionCommand;
import com.ixvalio.st.commands.user.ConversationListRequestCommand;
import com.ixvalio.st.commands.user.PositionListRequestCommand;
import com.ixvalio.st.config.clustering.ClusterConfiguration;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.config.remoting.RemotingConfiguration;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.matchingengine.kernel.TimeManager;
import com.ixvalio.st.matchingengine.kernel.transactionmanager.AbstractActiveStacker;
import com.ixvalio.st.messenger.ConversationBook;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.server.MessageBroker;
import com.ixvalio.st.server.STTPInvoker;
import com.ixvalio.st.stp.StpNotifier;
import com.ixvalio.st.usermgt.ChannelDistributionServices;
import com.ixvalio.st.usermgt.ChannelDistributionValidator;
import com.ixvalio.st.usermgt.UserConnectionListener;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.stm.ConversationTransactionHandler;
import com.ixvalio.system.jmx.container.AutodetectMBeanFactory;
import com.ixvalio.system.license.LicenseManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds every collaborator as a field so the lifecycle methods can reach them in order: the
 * setters fill the fields, initialize wires them together, start launches them and stop tears them
 * down.
 */
public abstract class AbstractSTTPServer implements ApplicationContextAware {

    /**
     * The logger is looked up by the fixed name "AbstractSTTPServer" rather than by class, so
     * messages from every subclass go to this same logger.
     */
    private static final Logger log = LoggerFactory.getLogger("AbstractSTTPServer");

    /**
     * Set true only at the end of a successful start and false by stop. Whether initialize runs is
     * decided by initialized, not by this flag.
     */
    protected boolean started;
    /**
     * Created in initializeRemoting as a MessageBroker. It is then handed to the aggregation
     * engine, the TimeManager and AbstractTransaction, so all of them share this one dispatcher.
     */
    protected BaseInvokationService basePeerInvokationDispatcher;
    protected WebServer webServer;
    protected IBus iBus;
    protected InternalIBus internalIBus;
    protected ApplicationContext applicationContext;
    protected AutodetectMBeanFactory autodetectMBeanFactory;
    protected MultiLegHandlerRetrievalStrategy multiLegHandlerRetrievalStrategy;

    /**
     * The setters store these lists without copying them. Several loops below iterate lists with
     * no null check: transaction data, activation, synchronization and STP listeners, and the
     * instrument and directory change listeners whenever their notifier exists. Those lists must
     * be set before initialize. Peer status, peer manager and user connection lists may stay null.
     */
    protected List<PeerStatusListener> peerStatusListeners;
    protected List<PeerManagerListener> peerManagerListeners;
    protected List<MatchingListener> matchingListeners;
    protected List<StpNotificationListener> stpNotificationListeners;
    protected List<AuthenticationListener> authenticationListeners;
    protected List<PeggingListener> peggingListeners;
    protected List<RemotingMessageListener> remotingMessageListeners;
    protected List<ActivationListener> activationListeners;
    protected List<TransactionDataListener> transactionDataListeners;
    protected List<SynchronizationListener> synchronizationListeners;
    protected List<MessageProducerListener> messageProducerListeners;
    protected List<UserConnectionListener> userConnectionListeners;
    protected List<QuoteListener> quoteListeners;
    protected List<OrchestrationMessageListener> orchestrationMessageListeners;
    protected List<InstrumentProviderChangeListener> instrumentProviderChangeListeners;
    protected List<DirectoryProviderChangeListener> directoryProviderChangeListeners;
    protected List<TxnListener> txnListeners;
    protected List<NegotiationListener> negotiationListeners;

    protected OrderOrchestrationListener orderOrchestrationListener;
    protected RFQOrchestrationListener rfqOrchestrationListener;
    protected StrategyOrchestrationListener strategyOrchestrationListener;
    protected MarketDataWorkflowListener marketDataWorkflowListener;
    protected ExecutionListener executionListener;
    protected OCOMatchingListener ocoMatchingListener;
    protected RemotingMessageHandler remotingMessageHandler;
    protected InstrumentStatsEnricher instrumentStatsEnricher;
    protected RFQWorkflowListener rfqWorkflowListener;
    protected OrderWorkflowListener orderWorkflowListener;
    protected AdministrativeMessageListener administrativeMessageListener;
    
    /**
     * Holds objects outside the Spring context that still need the bus registry.
     * injectIBusRegistry serves them after the beans and then clears the list, so anything added
     * after that pass never receives the registry from this class.
     */
    protected final List<IBusRegistryAware> notBeanIBusRegistryAware = new ArrayList<IBusRegistryAware>();
    /**
     * Holds objects outside the Spring context that need the cluster configuration.
     * injectClusterConfiguration serves them and then clears the list, so each object added before
     * initialize receives the configuration once.
     */
    protected final List<ConfigurationAware> notBeanConfigurationAware = new ArrayList<ConfigurationAware>();

    /**
     * Each configuration defaults to a fresh object, so the toString dumps and the reads during
     * initialize work even when no setter is called. The setters replace these objects.
     */
    protected RemotingConfiguration remotingConfiguration = new RemotingConfiguration();
    protected EngineConfiguration engineConfiguration = new EngineConfiguration();
    protected ClusterConfiguration clusterConfiguration = new ClusterConfiguration();

    /**
     * Defaults to an immutable empty list, so the adapter loops in initRemoting, stopRemoting and
     * enableRemoting do nothing when no adapters are configured. setServerAdapters replaces the
     * list without copying it.
     */
    protected List<ServerAdapter> serverAdapters = Collections.emptyList();
    protected MatchingProvider stMatchingProvider;
    /**
     * The factory methods createExecutionController and createPeeringController create these
     * handlers. enableGuardedComponents enables both together.
     */
    protected GuardedInvocationHandler executionControllerHandler;
    protected GuardedInvocationHandler peeringControllerHandler;
    protected UsersManager usersManager;
    protected CircuitBreakerProvider circuitBreakerProvider;
    protected STTPInvoker sttpInvoker;
    protected AbstractPeerManager peerManager;
    protected ReplicationAcceptor replicationAcceptor;
    protected MarketDatasFilter marketDatasFilter;
    protected IncomingMarketDataFilter incomingMarketDataFilter;
    protected StpNotifier stpNotifier;
    protected TradeEnricher tradeEnricher;
    /**
     * Only startTimeManager creates this. stopTimeManager checks for null, so stop still works
     * when initialize failed before reaching the time manager.
     */
    private TimeManager timeManager;
    protected ReplicationHandler replicationHandler;
    /**
     * Built lazily by getMonitoredExecutionProvider on its first call and reused after that.
     */
    protected ExecutionProvider monitoredExecProvider;
    /**
     * Set as the very last step of initialize, so a failure in any earlier step leaves it false
     * and the next start reruns initialize. stop does not clear it, so a start after a stop skips
     * initialize.
     */
    private boolean initialized;
    /**
     * This static handle lets getCmdFactory reach the command factory without holding a reference.
     * initialize sets it, so if several servers share a process, the most recently initialized one
     * is used.
     */
    private static AbstractSTTPServer instance;
    protected RoundTripTimeManager roundTripTimeManager;

    // Parameter that indicate that server is used in order to build
    // a market simulator
    protected final boolean useAsSimulator =
            Boolean.valueOf(System.getProperty("useAsSimulator", "false"));

    /**
     * Each step relies on objects made by earlier steps. Remoting setup comes first because it
     * builds the dispatcher and the message handler that the time manager and the aggregation
     * engine take. The license is checked before engine setup, and the LicenseManager is started
     * after it. Registry, invoker and configuration injection happen before the buses start, and
     * the guarded controllers are enabled only after the engine has started. An exception aborts
     * the remaining steps and leaves initialized false.
     */
    public void initialize() throws Exception {
        log.info("Initializing STTP Server: " + this.getClass().getName());

        // Writes the static field through this, which is the same as assigning
        // AbstractSTTPServer.instance.
        this.instance = this;

        initializeRemoting();
        initializeLicense();
        initializeEngineAndClustering();
        // Hands the provider given to setStMatchingProvider to every STMatchingProviderAware bean.
        // If no provider was set, each bean receives null.
        injectSTMatchingProvider();
        // pre initialize license manager
        LicenseManager.getInstance().start();
        injectIBusRegistry();
        injectInternalIBusRegistry();
        injectSTTPIn();
        injectConfigurations();
        // The registries and configuration have already been injected at this point, so every
        // aware bean holds them before IBus.start and InternalIBus.start run.
        startIBus();
        // Validation runs after the buses have started. A directory provider rejected by
        // DirectoryProviderValidator throws ServiceException, and initialize then stops before the
        // time manager and the engine are started.
        checkIBusComponents();
        startTimeManager();
        startEngineAndClustering();

        // Both guarded handlers must exist by this point. peeringControllerHandler comes from
        // createPeeringController, which initializeCommonComponents calls.
        // executionControllerHandler comes from createExecutionController.
        enableGuardedComponents();

        // Adapters are only initialized here. They start accepting traffic later, when
        // enableRemoting runs.
        initRemoting();

        // InitializingIBusRegistry callbacks run once per initialize call. By then the buses, the
        // engine and the adapter init have completed.
        notifyAfterRegistryStarted();

        // MBeans are detected from the application context as the final wiring step, after every
        // component above has been created and started.
        this.autodetectMBeanFactory = new AutodetectMBeanFactory(this.applicationContext);
        this.autodetectMBeanFactory.loadMBeans();

        this.initialized = true;
    }

    /**
     * Calls init on each adapter in list order. An exception stops the remaining adapters and
     * aborts initialize.
     */
    private void initRemoting() {
        for (final ServerAdapter adapter : this.serverAdapters) {
            adapter.init();
        }
    }

    /**
     * Only calls check on the shared LicenseManager. Starting the manager is a separate step later
     * in initialize, and stop stops it.
     */
    private void initializeLicense() {
        final LicenseManager licenseManager = LicenseManager.getInstance();
        licenseManager.check();
    }

    /**
     * Runs initialize first if it has not completed, so one start call is enough. Fail-over starts
     * before the InitializingEngine beans are notified. Remoting is enabled only when the engine
     * configuration allows it, through the bus's remoting controller, which
     * initializeCommonComponents sets to a RemotingControllerImpl. The class-name and
     * configuration dumps are logged last, and started turns true only if every step succeeded.
     */
    public void start() throws Exception {

        if (!this.initialized) {
            initialize();
        }

        startFailOver();
        notifyAfterEngineStarted();
        // With remoting disabled in the configuration, adapters stay initialized but not started
        // until some caller invokes enableRemoting on the controller.
        if (this.engineConfiguration.isRemotingEnabled()) {
            iBus.getRemotingController().enableRemoting();
        }

        // The dumps read iBus and internalIBus directly, so both buses must be set by this point.
        dumpIBusClassesNames();
        dumpConfigurableComponents();

        this.started = true;
    }

    /**
     * Validates only the directory provider. Any ServiceException it throws propagates out of
     * initialize.
     */
    private void checkIBusComponents() throws ServiceException {
        DirectoryProviderValidator.validate(iBus.getDirectoryProvider());
    }

    /**
     * Shutdown order: time manager, adapters and web server, engine and clustering, then both
     * buses, and the LicenseManager last. An exception from any step skips the later steps, so
     * started stays true and the license manager keeps running.
     */
    public void stop() throws Exception {
        stopTimeManager();
        stopRemoting();
        stopEngineAndClustering();
        stopIBus();
        this.started = false;
        LicenseManager.getInstance().stop();
    }

    /**
     * Logs the toString of the three configurations, the feed provider, the transactional store
     * and each adapter. The feed provider and the store must be non-null here. The market data
     * filter is optional and is logged only when set.
     */
    private void dumpConfigurableComponents() {
        log.info("Start configuration components dump");
        log.info(clusterConfiguration.toString());
        log.info(remotingConfiguration.toString());
        log.info(engineConfiguration.toString());
        log.info(iBus.getFeedProvider().toString());
        log.info(internalIBus.getTransactionalStore().toString());
        if (this.marketDatasFilter != null) {
            log.info(this.marketDatasFilter.toString());
        }
        for (ServerAdapter serverAdapter : serverAdapters) {
            log.info(serverAdapter.toString());
        }
        log.info("End of configuration components dump");
    }

    /**
     * Logs the implementation class behind each bus component and listener field. Null components
     * are skipped inside dumpClassName, and each listener list prints on a single line.
     */
    private void dumpIBusClassesNames() {
        log.info("Injected IBus classes:");
        dumpClassName("authenticationProvider", iBus.getAuthenticationProvider());
        dumpClassName("directoryProvider", iBus.getDirectoryProvider());
        dumpClassName("distributionProvider", iBus.getDistributionProvider());
        dumpClassName("executionProvider", iBus.getExecutionProvider());
        dumpClassName("feedProvider", iBus.getFeedProvider());
        dumpClassName("holidayProvider", iBus.getHolidayProvider());
        dumpClassName("instrumentProvider", iBus.getInstrumentProvider());
        dumpClassName("matchingProvider", iBus.getMatchingProvider());
        dumpClassName("messageCheckingProvider", iBus.getMessageCheckingProvider());
        dumpClassName("orderBlotterProvider", iBus.getOrderBlotterProvider());
        dumpClassName("peggingProvider", iBus.getPeggingProvider());
        dumpClassName("rfqExpirationProvider", iBus.getRFQExpirationProvider());
        dumpClassName("executionAuthorityProvider", iBus.getRoutingProvider());
        dumpClassName("spreadProvider", iBus.getSpreadProvider());
        dumpClassName("tradeBlotterProvider", iBus.getTradeBlotterProvider());
        dumpClassName("userCompatibilityProvider", iBus.getUserCompatibilityProvider());
        dumpClassName("marketDataDestinationProvider", iBus.getMarketDataDestinationProvider());

        dumpClassName("multiLegHandlerRetrievalStrategy", multiLegHandlerRetrievalStrategy);
        dumpClassName("requestForQuoteBlotterProvider", iBus.getRequestForQuoteBlotterProvider());
        dumpClassName("RFQExpirationProvider", iBus.getRFQExpirationProvider());
        dumpClassName("spreadProvider", iBus.getSpreadProvider());

        dumpClassName("orderCommandListener", iBus.getOrderCommandListener());
        dumpClassName("peerStatusListeners", peerStatusListeners);
        dumpClassName("peerManagerListeners", peerManagerListeners);
        dumpClassName("matchingListeners", matchingListeners);
        dumpClassName("stpNotificationListeners", stpNotificationListeners);
        dumpClassName("authenticationListeners", authenticationListeners);
        dumpClassName("peggingListeners", peggingListeners);
        dumpClassName("remotingMessageListeners", remotingMessageListeners);
        dumpClassName("activationListeners", activationListeners);
        dumpClassName("transactionDataListeners", transactionDataListeners);
        dumpClassName("synchronizationListeners", synchronizationListeners);
        dumpClassName("messageProducerListeners", messageProducerListeners);
        dumpClassName("userConnectionListeners", userConnectionListeners);
        dumpClassName("orderOrchestrationListener", orderOrchestrationListener);
        dumpClassName("rfqOrchestrationListener", rfqOrchestrationListener);
        dumpClassName("marketDataWorkflowListener", marketDataWorkflowListener);
        dumpClassName("quoteListeners", quoteListeners);
        dumpClassName("orchestrationMessageListeners", orchestrationMessageListeners);
        dumpClassName("executionListener", executionListener);
        dumpClassName("ocoMatchingListener", ocoMatchingListener);
        dumpClassName("instrumentStatsEnricher", instrumentStatsEnricher);
        dumpClassName("messageEnricher", iBus.getMessageEnricher());
        dumpClassName("administrativeMessageListener", administrativeMessageListener);
        dumpClassName("instrumentProviderChangeListeners", instrumentProviderChangeListeners);
        dumpClassName("directoryProviderChangeListeners", directoryProviderChangeListeners);

        dumpClassName("allocationProvider", internalIBus.getAllocationProvider());
        dumpClassName("executionGroupProvider", internalIBus.getExecutionGroupProvider());
        dumpClassName("instrumentStatsProvider", internalIBus.getInstrumentStatsProvider());
        dumpClassName("marketViewProvider", internalIBus.getMarketViewProvider());
        dumpClassName("negotiationDataProvider", internalIBus.getNegotiationDataProvider());
        dumpClassName("riskLimitProvider", internalIBus.getRiskLimitProvider());
        dumpClassName("administrativeMessageListener", internalIBus.getAdministrativeMessageListener());
    }

    @SuppressWarnings({"unchecked"})
    protected void dumpClassName(String iBusComponentInterface, Object iBusComponent) {
        if (iBusComponent == null) {
            return;
        }
        if (iBusComponent instanceof List) {
            List<Object> iBusListenersList = (List<Object>) iBusComponent;
            if (iBusListenersList.size() > 0) {
                // The isFirst flag places ", " only between elements, never before the first one.
                boolean isFirst = true;
                final StringBuilder msg = new StringBuilder(iBusComponentInterface + " -> ");
                for (Object listener : iBusListenersList) {
                    if (isFirst) {
                        msg.append(listener.getClass().getCanonicalName());
                        isFirst = false;
                    } else  {
                        msg.append(", ").append(listener.getClass().getCanonicalName());
                    }
                }
                log.info("{}", msg);
            }
        } else {
            log.info(iBusComponentInterface + " -> " + iBusComponent.getClass().getCanonicalName());
        }
    }

    /**
     * TimeManager wraps the dispatcher, so this must run after initializeRemoting has created it.
     * Every DayChangeListener bean in the context is registered before start, so all of them are
     * attached by the time the manager starts.
     */
    protected void startTimeManager() {
        this.timeManager = new TimeManager(basePeerInvokationDispatcher);
        Map<String, DayChangeListener> dayChangeListeners =
                this.applicationContext.getBeansOfType(DayChangeListener.class);
        if(dayChangeListeners != null) {
            for (DayChangeListener listener : dayChangeListeners.values()) {
                this.timeManager.addDayChangeListener(listener);
            }
        }
        timeManager.start();
    }

    protected void stopTimeManager() {
        // Guards against stop being called when startTimeManager never ran, for example after an
        // early failure in initialize.
        if (this.timeManager != null) {
            this.timeManager.stop();
        }
    }

    /**
     * Called from initialize after the time manager starts and before the guarded controllers are
     * enabled and the adapters initialized.
     */
    protected abstract void startEngineAndClustering() throws Exception;

    /**
     * Called from stop after the adapters and web server are stopped and before the two buses
     * stop.
     */
    protected abstract void stopEngineAndClustering() throws Exception;

    /**
     * Called from start, after initialize has completed and before InitializingEngine beans are
     * notified and remoting is enabled.
     */
    protected abstract void startFailOver() throws Exception;


    public boolean isStarted() {
        return started;
    }

    /**
     * Must be called before initialize: initializeRemoting reads the auto-login flag from this
     * configuration.
     */
    public void setRemotingConfiguration(RemotingConfiguration remotingConfiguration) {
        this.remotingConfiguration = remotingConfiguration;
    }

    public void setPeerStatusListeners(List<PeerStatusListener> peerStatusListeners) {
        this.peerStatusListeners = peerStatusListeners;
    }


    /**
     * Stores the listeners in a static field of MarketTracker, so they apply to the whole process
     * rather than to this server alone.
     */
    public void setMarketTrackers(List<MarketListener> marketListeners) {
        MarketTracker.setMarketListeners(marketListeners);
    }

    public void setOrderOrchestrationListener(OrderOrchestrationListener listener) {
        this.orderOrchestrationListener = listener;
    }

    public void setRFQOrchestrationListener(RFQOrchestrationListener listener) {
        this.rfqOrchestrationListener = listener;
    }
    
    /**
     * Requires peerManager to be set beforehand, because the first line dereferences it. Builds
     * the message handler with the remoting message listeners and gives the optional market data
     * filter the peer manager. Creates the MessageBroker dispatcher from the peer manager, the
     * filter (possibly null), the producer listeners and the engine configuration. Installs the
     * handler as the interceptor on every adapter before initRemoting later calls init on them.
     * The three injections at the end need the dispatcher and the internal bus.
     */
    private void initializeRemoting() {
    	this.peerManager.setAutoLogin(this.remotingConfiguration.isAutoLogin());
        this.remotingMessageHandler = new RemotingMessageHandler();
        this.remotingMessageHandler.setMessageListeners(remotingMessageListeners);

        if (marketDatasFilter != null) {
            this.marketDatasFilter.setPeerManager(peerManager);
        }

        // The dispatcher must exist before injectBaseInvokationService below and before
        // startTimeManager, which both use it.
        this.basePeerInvokationDispatcher = new MessageBroker(peerManager,
                marketDatasFilter,
                messageProducerListeners,
                engineConfiguration);
        
        for (ServerAdapter adapter : this.serverAdapters) {
            adapter.setRemotingMessageInterceptor(remotingMessageHandler);
        }
        injectBaseInvokationService();
        injectMarketDataTransformer();
        injectRPCBeanProvider();
    }

    /**
     * Returns the single bean of the given type, or null when there is none or more than one. For
     * example, two MarketDataTransformer beans produce a warning listing both and a null result,
     * so the caller injects nothing.
     */
    private <T> T findBean(Class<T> beanClass) {
        Map<String, T> beans = applicationContext.getBeansOfType(beanClass);
        if (beans.isEmpty()) {
            return null;
        }
        if (beans.size() > 1) {
            log.warn("Several beans implementing " + beanClass + ", no injection: " + beans);
            return null;
        }
        return beans.values().iterator().next();
    }

    private void injectRPCBeanProvider() {
        // Assigned even when findBean returns null, so zero or several RPCBeanProvider beans reset
        // RPCRequestCommand's static provider to null.
        RPCRequestCommand.beanProvider = findBean(RPCBeanProvider.class);
        if (RPCRequestCommand.beanProvider != null) {
            log.info(RPCRequestCommand.beanProvider + " injected in " + RPCRequestCommand.class);
        }
    }

    /**
     * Skips when the internal bus has no aggregation engine. When there is no transformer bean, or
     * more than one, the engine's current transformer is left unchanged.
     */
    private void injectMarketDataTransformer() {
        AggregationEngine aggregationEngine = internalIBus.getAggregationEngine();
        if (aggregationEngine == null) {
            return;
        }
        MarketDataTransformer marketDataTransformer = findBean(MarketDataTransformer.class);
        if (marketDataTransformer != null) {
            aggregationEngine.setMarketDataTransformer(marketDataTransformer);
            log.info(marketDataTransformer + " injected in " + aggregationEngine);
        }
    }

    /**
     * Requires the internal bus to expose an aggregation engine, because the result of
     * getAggregationEngine is dereferenced directly.
     */
    protected void injectBaseInvokationService() {
        this.internalIBus
                .getAggregationEngine()
                .setBaseInvokationService(basePeerInvokationDispatcher);
    }

    /**
     * Each adapter is stopped inside its own try block, so a failure is logged and the remaining
     * adapters still stop. webServer.stop sits outside any catch, so its exception reaches stop
     * and skips the engine, bus and license shutdown.
     */
    public void stopRemoting() throws Exception {
        for (ServerAdapter adapter : this.serverAdapters) {
            try {
                adapter.stop();
            } catch (Throwable e) {
                log.error("Problem while shutting down adapter", e);
            }
        }
        if (this.webServer != null) {
            this.webServer.stop();
        }
    }

    //
    // engine specific stuff
    //

    public void setEngineConfiguration(EngineConfiguration engineConfiguration) {
        // Replaces the default configuration. Many components copy this reference during
        // initialize, so it must be set before then.
        this.engineConfiguration = engineConfiguration;
    }
    
    /**
     * Must be set before initialize: the node name and the configuration injected into
     * ConfigurationAware beans are read from this object.
     */
    public void setClusterConfiguration(ClusterConfiguration clusterConfiguration) {
        this.clusterConfiguration = clusterConfiguration;
    }

    /**
     * Called from initialize after remoting setup and the license check, and before registry
     * injection and IBus.start. The dispatcher and message handler exist at this point, but the
     * buses have not been started.
     */
    protected abstract void initializeEngineAndClustering() throws Exception;

    /**
     * Uses replicationHandler, so it must run after initializeCommonComponents has created it.
     * transactionDataListeners must be non-null. Installs a new transaction controller on the bus
     * and fills static fields of AbstractTransaction and AbstractRFQCommand, which every instance
     * of those classes in the process then shares.
     */
    protected void initializeCommonNonStatelessComponents() {
        for (TransactionDataListener listener : this.transactionDataListeners) {
            this.replicationHandler.addTransactionDataListener(listener);
        }

        final TxnController transactionController = new TxnControllerImpl();
        iBus.setTxnController(transactionController);

        // These statics are read directly from the buses at this moment, so replacing a provider
        // on a bus afterwards does not update them.
        AbstractTransaction.peerManager = peerManager;
        AbstractTransaction.transactionalStore = internalIBus.getTransactionalStore();
        AbstractRFQCommand.transactionalStore = internalIBus.getTransactionalStore();
        AbstractTransaction.instrumentProvider = iBus.getInstrumentProvider();
        AbstractRFQCommand.executionGroupProvider = internalIBus.getExecutionGroupProvider();
        AbstractRFQCommand.engineConfiguration = engineConfiguration;
        AbstractRFQCommand.rfqExpirationProvider = iBus.getRFQExpirationProvider();
    }
    
    //
    // building common (engine <-> simulator) components
    //
    protected void initializeCommonComponents() {
        // The ReplicationHandler is created first because the user manager, the market data
        // commands and AbstractTransaction all take it. It becomes both the bus's node controller
        // and the internal bus's replication controller.
        this.replicationHandler = new ReplicationHandler(engineConfiguration,
                clusterConfiguration.getNodeName());
        iBus.setNodeController(this.replicationHandler);
        internalIBus.setReplicationController(this.replicationHandler);

        for (ActivationListener listener : this.activationListeners) {
            this.replicationHandler.addActivationListener(listener);
        }
        for (SynchronizationListener listener : this.synchronizationListeners) {
            this.replicationHandler.addSynchronizationListener(listener);
        }

        // The engine configuration decides whether STP notification is synchronous.
        // stpNotificationListeners must be non-null, because the loop below iterates it without a
        // check.
        this.stpNotifier = new StpNotifier(this.iBus, engineConfiguration.isSynchronousStpNotification());
        this.stpNotifier.setStpNotificationListeners(this.stpNotificationListeners);

        for (StpNotificationListener element : this.stpNotificationListeners) {
            log.info("Installing STP listener: " + element);
        }
        // start later calls enableRemoting on this controller when remoting is enabled in the
        // engine configuration.
        iBus.setRemotingController(new RemotingControllerImpl());

        // Must follow the ReplicationHandler creation, because the UsersManager constructor
        // receives it. createPeeringController below needs the resulting usersManager.
        createAndSetUserManager();

        // Created before the static assignment to AbstractTransaction further down, which takes
        // this instance.
        this.roundTripTimeManager = new RoundTripTimeManager();

        // Returns a proxy whose handler is enabled later by enableGuardedComponents in initialize.
        iBus.setPeeringController(createPeeringController());

        // The users manager is registered with the peer manager ahead of the configured
        // peerManagerListeners.
        this.peerManager.addPeerManagerListener(this.usersManager);

        if (peerStatusListeners != null) {
            for (PeerStatusListener element : this.peerStatusListeners) {
                log.info("Adding peer status listener: " + element);
                this.usersManager.addPeerStatusListener(element);
            }
        }
        if (this.peerManagerListeners != null) {
            for (PeerManagerListener listener : this.peerManagerListeners) {
                this.peerManager.addPeerManagerListener(listener);
            }
        }

        // The instrument change listener list is needed only when the bus provides a notifier.
        // With a non-null notifier, the list must be non-null.
        final InstrumentProviderChangeNotifier instrumentProviderChangeNotifier = iBus.getInstrumentProviderChangeNotifier();
        if (instrumentProviderChangeNotifier != null) {
            for (InstrumentProviderChangeListener listener : instrumentProviderChangeListeners) {
                instrumentProviderChangeNotifier.addInstrumentProviderChangeListener(listener);
            }
        }

        // Same rule for directory changes: with a non-null notifier,
        // directoryProviderChangeListeners must be set.
        final DirectoryProviderChangeNotifier directoryProviderChangeNotifier = iBus.getDirectoryProviderChangeNotifier();
        if (directoryProviderChangeNotifier != null) {
            for (DirectoryProviderChangeListener listener : directoryProviderChangeListeners) {
                directoryProviderChangeNotifier.addDirectoryProviderChangeListener(listener);
            }
        }

        // The aggregation controller wraps whatever engine the internal bus holds at this moment.
        AggregationController aggregationController = new AggregationControllerImpl(internalIBus.getAggregationEngine());
        iBus.setAggregationController(aggregationController);

        // From here on the method only assigns static fields. These values are shared by every
        // instance of the receiving classes in the process, and initializing a second server in
        // the same process overwrites them.
        AbstractActiveStacker.tradeEnricher = tradeEnricher;
        AbstractActiveStacker.executionGroupProvider = internalIBus.getExecutionGroupProvider();

        AbstractTransaction.baseInvokationService = basePeerInvokationDispatcher;
        AbstractTransaction.engineConfiguration = engineConfiguration;
        AbstractTransaction.executionGroupProvider = internalIBus.getExecutionGroupProvider();
        AbstractTransaction.replicator = this.replicationAcceptor;
        AbstractTransaction.replicationHandler = replicationHandler;
        AbstractTransaction.roundTripTimeManager = roundTripTimeManager;
        AbstractTransaction.stpNotifier = this.stpNotifier;
        AbstractTransaction.txnListeners = this.txnListeners;
        AbstractTransaction.messageEnricher = iBus.getMessageEnricher();
        AdministrativeMessageCommand.administrativeMessageListener = administrativeMessageListener;

        Command.instrumentProvider = iBus.getInstrumentProvider();
        Command.messageCheckingProvider = iBus.getMessageCheckingProvider();
        Command.orderController = iBus.getOrderController();
        Command.usersManager = usersManager;
        Command.messageEnricher = iBus.getMessageEnricher();

        ExpirationManager.engineConfiguration = engineConfiguration;

        // The market data commands get the replication handler as their node controller, the same
        // object the bus uses.
        MarketDataCommand.aggregationEngine = internalIBus.getAggregationEngine();
        MarketDataCommand.engineConfiguration = engineConfiguration;
        MarketDataCommand.nodeController = replicationHandler;

        // The incoming market data filter is optional, so null is stored as is when no filter was
        // set.
        MarketDataSnapshotCommand.incomingMarketDataFilter = incomingMarketDataFilter;

        // The boolean is copied once, so later changes to the engine configuration do not reach
        // MessagesBuilder.
        MessagesBuilder.lightSecurityDefinition = engineConfiguration.isLightSecurityDefinition();

        PositionListRequestCommand.positionProvider = internalIBus.getPositionProvider();

        SimpleMessageStacker.usersManager = usersManager;
        SimpleMessageStacker.supervisionProvider = internalIBus.getSupervisionProvider();

        ChatActionCommand.chatProvider = internalIBus.getChatProvider();
        ChatActionCommand.executionGroupProvider = internalIBus.getExecutionGroupProvider();

        ConversationListRequestCommand.conversationBlotterProvider = iBus.getConversationBlotterProvider();

        AbstractAggregationEngine.usersManager = usersManager;
    }

    /**
     * Creates one book and stores it in both chat and conversation-list commands. Pass the
     * returned book to createConversationTransactionHandler so the transaction handler works on
     * that same book.
     */
    protected ConversationBook createConversationBook() {
        final ConversationBook conversationBook = new ConversationBook();
        ChatActionCommand.conversationBook = conversationBook;
        ConversationListRequestCommand.conversationBook = conversationBook;
        return conversationBook;
    }

    /**
     * The handler works on the given book and the internal bus's execution group provider, and is
     * stored as ChatActionCommand's static transaction handler.
     */
    protected ConversationTransactionHandler createConversationTransactionHandler(ConversationBook conversationBook) {
        final ConversationTransactionHandler conversationTransactionHandler =
                new ConversationTransactionHandler(conversationBook, internalIBus.getExecutionGroupProvider());
        ChatActionCommand.conversationTransactionHandler = conversationTransactionHandler;
        return conversationTransactionHandler;
    }

    /**
     * Must run after the ReplicationHandler exists and after peerManager is set, since both go
     * into the constructor along with the bus providers, the aggregation engine and the engine
     * configuration. The node name comes from the cluster configuration. authenticationListeners
     * is passed through unchanged. The new manager is also stored in two static fields for channel
     * distribution.
     */
    protected void createAndSetUserManager() {
        this.usersManager = new UsersManager(LicenseManager.getInstance(),
                iBus.getDirectoryProvider(),
                iBus.getUserCompatibilityProvider(),
                iBus.getAuthenticationProvider(),
                this.peerManager,
                this.replicationHandler,
                internalIBus.getAggregationEngine(),
                this.engineConfiguration);
        this.usersManager.setNodeName(clusterConfiguration.getNodeName());
        this.usersManager.setAuthenticationListeners(this.authenticationListeners);
        // The alive-orders compiler is built from this node's name and the internal bus's
        // transactional store.
        this.usersManager.setAliveOrdersCompiler(new DefaultAliveOrdersCompiler(clusterConfiguration.getNodeName(), internalIBus.getTransactionalStore()));

        ChannelDistributionValidator.usersManager = usersManager;
        ChannelDistributionServices.usersManager = usersManager;

        // User connection listeners are optional. A null list simply registers none.
        if (this.userConnectionListeners != null) {
            for (UserConnectionListener userConnectionListener : this.userConnectionListeners) {
                this.usersManager.addUserConnectionListener(userConnectionListener);
            }
        }
    }

    public IBus getIBus() {
        return iBus;
    }

    public InternalIBus getInternalIBus() {
        return internalIBus;
    }

    /**
     * The public bus starts before the internal one. stopIBus stops them in that same order.
     */
    protected void startIBus() throws Exception {
        iBus.start();
        internalIBus.start();
    }

    private void stopIBus() throws Exception {
        iBus.stop();
        internalIBus.stop();
    }

    /**
     * Both buses must be set before initialize, since nearly every wiring step reads them.
     */
    public void setIBus(IBus bus) {
        iBus = bus;
    }

    public void setInternalIBus(InternalIBus internalIBus) {
        this.internalIBus = internalIBus;
    }

    public AbstractPeerManager getPeerManager() {
        return peerManager;
    }

    /**
     * Stored without copying. The same list object is handed to the StpNotifier in
     * initializeCommonComponents.
     */
    public void setStpNotificationListeners(List<StpNotificationListener> stpNotificationListeners) {
        this.stpNotificationListeners = stpNotificationListeners;
    }

    /**
     * Appends to the list given by setStpNotificationListeners, so that list must already be set
     * and must accept additions.
     */
    public void addStpNotificationListener(StpNotificationListener listener) {
        this.stpNotificationListeners.add(listener);
    }
    // AOP support

    public ExecutionController createExecutionController(ExecutionController executionController) {
        // Wraps the given controller in a GuardedInvocationHandler and returns a JDK dynamic proxy
        // that implements only ExecutionController, so every call goes through the handler. The
        // handler is kept for enableGuardedComponents. Calling this again replaces the stored
        // handler, and only the latest one gets enabled.
        executionControllerHandler = new GuardedInvocationHandler(executionController, "Attempt to access IBus execution controller before it is fully initialized.");
        return (ExecutionController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ExecutionController.class},
                executionControllerHandler);
    }

    protected PeeringController createPeeringController() {
        // Built from usersManager and peerManager, so createAndSetUserManager must already have
        // run. The handler is kept for enableGuardedComponents, and the returned proxy implements
        // only PeeringController.
        final PeeringControllerImpl peeringController = new PeeringControllerImpl(usersManager, peerManager);
        peeringControllerHandler = new GuardedInvocationHandler(peeringController, "Attempt to access IBus peering controller before it is fully initialized.");
        return (PeeringController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{PeeringController.class},
                peeringControllerHandler);
    }

    /**
     * Spring calls this when it creates the bean. Every bean lookup in this class reads from the
     * stored context, so it must be set before initialize.
     */
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Gives the public bus to every IBusRegistryAware bean, then to the non-bean objects, and then
     * empties that list so a repeated initialize does not inject them again.
     */
    private void injectIBusRegistry() {
        log.info("Injecting IbusRegistry");

        final Map<String, IBusRegistryAware> beans =
                applicationContext.getBeansOfType(IBusRegistryAware.class);

        for (IBusRegistryAware bean : beans.values()) {
            bean.setIBusRegistry(iBus);
        }

        for(IBusRegistryAware ibra: notBeanIBusRegistryAware) {
            ibra.setIBusRegistry(iBus);
        }
        notBeanIBusRegistryAware.clear();
    }

    /**
     * Internal registry injection covers context beans only. There is no non-bean list for
     * InternalIBusRegistryAware.
     */
    private void injectInternalIBusRegistry() {
        Map<String, InternalIBusRegistryAware> beans =
                applicationContext.getBeansOfType(InternalIBusRegistryAware.class);
        for (InternalIBusRegistryAware bean : beans.values()) {
            bean.setInternalIBusRegistry(internalIBus);
        }
    }

    /**
     * Only the cluster configuration is injected into ConfigurationAware objects.
     */
    private void injectConfigurations() {
        injectClusterConfiguration();
    }

    /**
     * Serves the context beans first, then the non-bean objects, and then clears that list so each
     * non-bean object receives the configuration once.
     */
    private void injectClusterConfiguration() {
        log.info("Injecting ClusterConfiguration");

        final Map<String, ConfigurationAware> beans =
                applicationContext.getBeansOfType(ConfigurationAware.class);

        for (ConfigurationAware bean : beans.values()) {
            bean.setClusterConfiguration(this.clusterConfiguration);
        }

        for(ConfigurationAware conf: notBeanConfigurationAware) {
            conf.setClusterConfiguration(this.clusterConfiguration);
        }
        notBeanConfigurationAware.clear();
    }

    /**
     * Every STMatchingProviderAware bean in the context receives the same provider instance.
     */
    private void injectSTMatchingProvider() {
        Map<String, STMatchingProviderAware> beans =
                applicationContext.getBeansOfType(STMatchingProviderAware.class);
        for (STMatchingProviderAware bean : beans.values()) {
            bean.setSTMatchingProvider(stMatchingProvider);
        }
    }

    /**
     * Called at the end of initialize, after the buses, the engine and adapter init.
     */
    private void notifyAfterRegistryStarted() {
        Map<String, InitializingIBusRegistry> beans =
                applicationContext.getBeansOfType(InitializingIBusRegistry.class);
        for (InitializingIBusRegistry initializingIBusRegistry : beans.values()) {
            initializingIBusRegistry.afterRegistryStarted();
        }
    }

    /**
     * Called from start after fail-over has started and before remoting is enabled.
     */
    private void notifyAfterEngineStarted() {
        Map<String, InitializingEngine> beans =
                applicationContext.getBeansOfType(InitializingEngine.class);
        for (InitializingEngine initializingEngine : beans.values()) {
            initializingEngine.afterEngineStarted();
        }
    }

    /**
     * Called from enableRemoting after every adapter and the web server have started, and only by
     * the first successful caller.
     */
    protected void notifyAfterRemotingEnabled() {
        Map<String, InitializingRemoting> beans =
                applicationContext.getBeansOfType(InitializingRemoting.class);
        for (InitializingRemoting bean : beans.values()) {
            bean.afterRemotingEnabled();
        }
    }

    /**
     * Enables the peering handler first, then the execution handler. If either field is still
     * null, this throws and initialize aborts.
     */
    private void enableGuardedComponents() {
        peeringControllerHandler.enable();
        executionControllerHandler.enable();
    }

    /**
     * An inner class, so it reads the enclosing server's adapters and web server at the moment
     * enableRemoting is called.
     */
    public final class RemotingControllerImpl implements RemotingController {
        private final AtomicBoolean remotingStarted = new AtomicBoolean();
        private final Logger logRemoting = LoggerFactory.getLogger("RemotingController");

        @Override
        public void enableRemoting() {
            // compareAndSet lets only the first caller flip the flag from false to true, so
            // adapters start once even when calls are repeated or concurrent. The flag is never
            // reset, so after stopRemoting a later enableRemoting only logs the warning. If an
            // adapter throws, the flag is already true and a retry also only warns.
            if (remotingStarted.compareAndSet(false, true)) {
                logRemoting.info("Enabling remoting...");
                for (ServerAdapter adapter : serverAdapters) {
                    adapter.start();
                }
                // The web server is optional and starts after the adapters.
                if (webServer != null) {
                    webServer.start();
                }
                notifyAfterRemotingEnabled();

                logRemoting.info("Remoting enabled.");
            } else {
                logRemoting.warn("Remoting already enabled.");
            }
        }
    }

    public void setPeggingListeners(List<PeggingListener> peggingListeners) {
        this.peggingListeners = peggingListeners;
    }

    public void setRemotingMessageListeners(List<RemotingMessageListener> remotingMessageListeners) {
        this.remotingMessageListeners = remotingMessageListeners;
    }

    public void setActivationListeners(List<ActivationListener> activationListeners) {
        this.activationListeners = activationListeners;
    }

    public void setTransactionDataListeners(List<TransactionDataListener> transactionDataListeners) {
        this.transactionDataListeners = transactionDataListeners;
    }

    public void setAuthenticationListeners(List<AuthenticationListener> authenticationListeners) {
        this.authenticationListeners = authenticationListeners;
    }

    /**
     * Gives each STTPInAware bean the current sttpInvoker field value together with the peer
     * manager.
     */
    private void injectSTTPIn() {
        log.info("Injecting STTPIn");

        final Map<String, STTPInAware> beans = applicationContext.getBeansOfType(STTPInAware.class);

        for (STTPInAware bean : beans.values()) {
            bean.setIn(sttpInvoker, peerManager);
        }
    }

    /**
     * Must be set before initialize, so initializeRemoting can attach the interceptor and
     * initRemoting can call init on each adapter.
     */
    public void setServerAdapters(List<ServerAdapter> serverAdapters) {
        this.serverAdapters = serverAdapters;
    }

    public void setWebServer(WebServer webServer) {
        this.webServer = webServer;
    }


    public void setSynchronizationListeners(List<SynchronizationListener> synchronizationListeners) {
        this.synchronizationListeners = synchronizationListeners;
    }

    public void setPeerManagerListeners(List<PeerManagerListener> peerManagerListeners) {
        this.peerManagerListeners = peerManagerListeners;
    }

    public void setMatchingListeners(List<MatchingListener> matchingListeners) {
        this.matchingListeners = matchingListeners;
    }

    public void setOcoMatchingListener(OCOMatchingListener ocoMatchingListener) {
        this.ocoMatchingListener = ocoMatchingListener;
    }

    public UsersManager getUsersManager() {
        return usersManager;
    }

    public void setMarketDatasFilter(MarketDatasFilter marketDatasFilter) {
        this.marketDatasFilter = marketDatasFilter;
    }

    public void setIncomingMarketDataFilter(IncomingMarketDataFilter incomingMarketDataFilter) {
        this.incomingMarketDataFilter = incomingMarketDataFilter;
    }

    public StpNotifier getStpNotifier() {
        return stpNotifier;
    }

    public void setReplicationAcceptor(ReplicationAcceptor replicationAcceptor) {
        this.replicationAcceptor = replicationAcceptor;
    }

    public void setQuoteListeners(List<QuoteListener> quoteListeners) {
        this.quoteListeners = quoteListeners;
    }

    public void setMessageProducerListeners(List<MessageProducerListener> messageProducerListeners) {
        this.messageProducerListeners = messageProducerListeners;
    }

    public void setUserConnectionListeners(List<UserConnectionListener> userConnectionListeners) {
        this.userConnectionListeners = userConnectionListeners;
    }

    public void setOrchestrationMessageListeners(List<OrchestrationMessageListener> orchestrationMessageListeners) {
        this.orchestrationMessageListeners = orchestrationMessageListeners;
    }

    public void setExecutionListener(ExecutionListener executionListener) {
        this.executionListener = executionListener;
    }

    public void setInstrumentStatsEnricher(InstrumentStatsEnricher instrumentStatsEnricher) {
        this.instrumentStatsEnricher = instrumentStatsEnricher;
    }

    public void setTradeEnricher(TradeEnricher tradeEnricher) {
        this.tradeEnricher = tradeEnricher;
    }

    public ReplicationHandler getReplicationHandler() {
        return replicationHandler;
    }

    public void setMarketDataWorkflowListener(MarketDataWorkflowListener marketDataWorkflowListener) {
        this.marketDataWorkflowListener = marketDataWorkflowListener;
    }

    /**
     * Must be set before initialize: initializeRemoting, the MessageBroker and the users manager
     * all take this peer manager.
     */
    public void setPeerManager(AbstractPeerManager peerManager) {
        this.peerManager = peerManager;
    }

    public void setInstrumentProviderChangeListeners(List<InstrumentProviderChangeListener> instrumentProviderChangeListeners) {
        this.instrumentProviderChangeListeners = instrumentProviderChangeListeners;
    }

    public void setDirectoryProviderChangeListeners(List<DirectoryProviderChangeListener> directoryProviderChangeListeners) {
        this.directoryProviderChangeListeners = directoryProviderChangeListeners;
    }

    public void setTxnListeners(List<TxnListener> txnListeners) {
        this.txnListeners = txnListeners;
    }

    public void setNegotiationListeners(List<NegotiationListener> negotiationListeners) {
        this.negotiationListeners = negotiationListeners;
    }

    public abstract CommonCommandFactory getCommandFactory();

    /**
     * Resolves through the static instance, so it works only after some server's initialize has
     * run. It returns the factory of the most recently initialized server.
     */
    public static CommonCommandFactory getCmdFactory() {
        return instance.getCommandFactory();
    }

    public void setDynamicFieldCodec(DynamicFieldCodec dynamicFieldCodec) {
        // Registers the codec with the static message factory as soon as the setter is called, not
        // during initialize, so it affects the whole process.
        STMessageFactory.registerDynamicFieldCodec(dynamicFieldCodec);
    }

    public MultiLegHandlerRetrievalStrategy getMultiLegHandlerRetrievalStrategy() {
        return multiLegHandlerRetrievalStrategy;
    }

    public void setMultiLegHandlerRetrievalStrategy(MultiLegHandlerRetrievalStrategy multiLegHandlerRetrievalStrategy) {
        this.multiLegHandlerRetrievalStrategy = multiLegHandlerRetrievalStrategy;
    }

    public void setRfqWorkflowListener(RFQWorkflowListener rfqWorkflowListener) {
        this.rfqWorkflowListener = rfqWorkflowListener;
    }

    public void setOrderWorkflowListener(OrderWorkflowListener orderWorkflowListener) {
        this.orderWorkflowListener = orderWorkflowListener;
    }

    public void setAdministrativeMessageListener(AdministrativeMessageListener administrativeMessageListener) {
        this.administrativeMessageListener = administrativeMessageListener;
    }

    public void setCircuitBreakerProvider(CircuitBreakerProvider circuitBreakerProvider) {
        this.circuitBreakerProvider = circuitBreakerProvider;
    }

    /**
     * The first call wraps the execution provider the bus holds at that moment. Later calls return
     * the same wrapper, even if the bus's execution provider is changed afterwards.
     */
    protected ExecutionProvider getMonitoredExecutionProvider() {
        if (this.monitoredExecProvider == null) {
            this.monitoredExecProvider = new MonitoredExecutionProvider(this.iBus.getExecutionProvider());
        }
        return this.monitoredExecProvider;
    }

    public void setStMatchingProvider(MatchingProvider stMatchingProvider) {
        this.stMatchingProvider = stMatchingProvider;
    }

    public EngineConfiguration getEngineConfiguration() {
        return engineConfiguration;
    }

    /**
     * Returns the injected list itself rather than a copy, so changes made by callers are seen
     * here. The other list getters behave the same way.
     */
    public List<OrchestrationMessageListener> getOrchestrationMessageListeners() {
        return orchestrationMessageListeners;
    }

    public MarketDataWorkflowListener getMarketDataWorkflowListener() {
        return marketDataWorkflowListener;
    }

    public BaseInvokationService getBasePeerInvokationDispatcher() {
        return basePeerInvokationDispatcher;
    }

    public STTPInvoker getSttpInvoker() {
        return sttpInvoker;
    }

    public ExecutionListener getExecutionListener() {
        return executionListener;
    }

    public List<PeggingListener> getPeggingListeners() {
        return peggingListeners;
    }

    public InstrumentStatsEnricher getInstrumentStatsEnricher() {
        return instrumentStatsEnricher;
    }

    public List<MatchingListener> getMatchingListeners() {
        return matchingListeners;
    }

    public List<QuoteListener> getQuoteListeners() {
        return quoteListeners;
    }

    public OrderWorkflowListener getOrderWorkflowListener() {
        return orderWorkflowListener;
    }

    public RFQWorkflowListener getRfqWorkflowListener() {
        return rfqWorkflowListener;
    }

    protected List<NegotiationListener> getNegotiationListeners() {
        return negotiationListeners;
    }

    public void setStrategyOrchestrationListener(StrategyOrchestrationListener strategyOrchestrationListener) {
        this.strategyOrchestrationListener = strategyOrchestrationListener;
    }
}
