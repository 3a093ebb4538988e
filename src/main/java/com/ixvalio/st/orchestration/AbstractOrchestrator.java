/*
 * Connects the engine's stored structures with the orchestration listeners, in both directions.
 * Incoming structures enter through execute. It picks a handler by codec type, then by order, RFQ
 * or strategy status, reports the raw message to an optional message listener, and calls the
 * matching listener inside a latency measure. Outgoing requests go through the send methods. These
 * validate against stored orders and RFQs, stamp the orchestrator as sender, fill missing client
 * IDs, report the message and process a command built by the subclass. Per-object execution group
 * locks guard order changes.
 */
package com.ixvalio.st.orchestration;

import com.ixvalio.ibus.CircuitBreakerProvider;
import com.ixvalio.ibus.directory.DirectoryProvider;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.ibus.orchestration.InternalOrderOrchestrationController;
import com.ixvalio.ibus.orchestration.OrchestrationException;
import com.ixvalio.ibus.orchestration.OrchestrationMessageListener;
import com.ixvalio.ibus.orchestration.OrchestratorBookListener;
import com.ixvalio.ibus.orchestration.OrderOrchestrationController;
import com.ixvalio.ibus.orchestration.OrderOrchestrationListener;
import com.ixvalio.ibus.orchestration.RFQOrchestrationController;
import com.ixvalio.ibus.orchestration.RFQOrchestrationListener;
import com.ixvalio.ibus.orchestration.StrategyOrchestrationController;
import com.ixvalio.ibus.orchestration.StrategyOrchestrationListener;
import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelQuoteRequest;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.OrchestrationContext;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelReplaceRequest;
import com.ixvalio.messages.structures.OrderCancelRequest;
import com.ixvalio.messages.structures.OrderResumeRequest;
import com.ixvalio.messages.structures.OrderSuspendRequest;
import com.ixvalio.messages.structures.PendingData;
import com.ixvalio.messages.structures.QuoteRequest;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.SecurityMessage;
import com.ixvalio.messages.structures.Strategy;
import com.ixvalio.messages.structures.TradeAcknowledgement;
import com.ixvalio.messages.structures.TradeAcknowledgementReport;
import com.ixvalio.messages.structures.UpdateQuoteRequest;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.orchestrator.MessagesBuilder;
import com.ixvalio.orchestrator.RFQMessagesBuilder;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.commands.CommandFactory;
import com.ixvalio.st.common.data.utils.OrderStatusUtil;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.stm.datamodel.OrderImpl;
import com.ixvalio.stm.datamodel.RequestForQuoteImpl;
import com.ixvalio.stm.datamodel.StrategyImpl;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.util.UID;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the getCommand4 hooks, which turn each validated outgoing message into a
 * command, and retreiveOrder, which finds orders the normal lookup misses. This class keeps the
 * shared flow: validation, sender stamping, ID defaults, message reporting, and book listener
 * notification around those hooks.
 */
public abstract class AbstractOrchestrator implements OrderOrchestrationController, RFQOrchestrationController, InternalOrderOrchestrationController, StrategyOrchestrationController {

    /**
     * Key under which the parent market data request ID is forced onto market data reports and
     * snapshots before they are queued back to the orchestrator.
     */
    private static final String PARENT_ORCHESTRATION_ID_CUSTOM_FIELD = "MDS_PARENT_ORCHESTRATION_ID_CUSTOM_FIELD";

    protected static final Logger log = LoggerFactory.getLogger("Orchestrator");

    public static final String ORCHEST_DEBUG_LOGGER_CATEGORY = "SOR_DEBUG";

    /**
     * Read once per instance from the orchestratorSendChildER system property, and false unless
     * that property parses as true. When on, copies of child execution reports are also sent to
     * the owner or requester of the parent order or RFQ.
     */
    public boolean sendChildER = Boolean.parseBoolean(System.getProperty("orchestratorSendChildER", "false"));

    /**
     * Taken from the orchestratorUserID system property and defaulting to the string 0. Every
     * routing and ownership test below compares against this constant with equals, so a null ID on
     * the message side simply fails the test.
     */
    public static final UserID orchestratorUserID = UserID.createUserID(System.getProperty("orchestratorUserID", "0"));

    /**
     * Shared by all instances and null until init builds it. Each call to init replaces it with a
     * fresh user.
     */
    public static User orchestratorUser;

    /**
     * Taken from the crosserUserID system property and defaulting to the string -1. New order
     * singles targeted at this ID skip the directory lookup in validateNewOrderSingle.
     */
    public static final UserID crosserUserID = UserID.createUserID(System.getProperty("crosserUserID", "-1"));

    public static User crosserUser;

    /**
     * Each monitor is fetched once by name and shared statically. Every caller starts it just
     * before the measured call and stops it in a finally block, so a thrown exception still closes
     * the measurement.
     */
    protected static final LatencyMonitor directoryProviderLatencyMonitor = Monitor.getLatencyMonitor("DirectoryProvider_getUserProcessingLatency");
    protected static final LatencyMonitor outGoingLatencyMonitor = Monitor.getLatencyMonitor("RemotingMessageListener_onOutGoingMessageProcessingLatency");
    private static final LatencyMonitor rootUserGroupLatencyMonitor = Monitor.getLatencyMonitor("DirectoryProvider_getRootUserGroupProcessingLatency");

    protected static final LatencyMonitor orderOrchestrationLatencyMonitor = Monitor.getLatencyMonitor("OrderOrchestrationListener_onOriginOrderProcessingLatency");
    protected static final LatencyMonitor orderOrchestrationUpdateLatencyMonitor = Monitor.getLatencyMonitor("OrderOrchestrationListener_onOriginOrderUpdateProcessingLatency");
    protected static final LatencyMonitor orderOrchestrationCancelLatencyMonitor = Monitor.getLatencyMonitor("OrderOrchestrationListener_onOriginOrderCancelProcessingLatency");
    protected static final LatencyMonitor orderOrchestrationSuspendLatencyMonitor = Monitor.getLatencyMonitor("OrderOrchestrationListener_onOriginOrderSuspendProcessingLatency");
    protected static final LatencyMonitor orderOrchestrationResumeLatencyMonitor = Monitor.getLatencyMonitor("OrderOrchestrationListener_onOriginOrderResumeProcessingLatency");
    protected static final LatencyMonitor orderOrchestrationRoutedLatencyMonitor = Monitor.getLatencyMonitor("OrderOrchestrationListener_onRoutedExecutionReportProcessingLatency");

    protected static final LatencyMonitor rfqOnOriginLatencyMonitor = Monitor.getLatencyMonitor("RFQOrchestrationListener_onOriginQuoteRequestProcessingLatency");
    protected static final LatencyMonitor rfqOnOriginUpdateLatencyMonitor = Monitor.getLatencyMonitor("RFQOrchestrationListener_onOriginQuoteRequestUpdateProcessingLatency");
    protected static final LatencyMonitor rfqOnOriginCancelLatencyMonitor = Monitor.getLatencyMonitor("RFQOrchestrationListener_onOriginQuoteRequestCancelProcessingLatency");
    protected static final LatencyMonitor rfqOnOriginRequesterExecLatencyMonitor = Monitor.getLatencyMonitor("RFQOrchestrationListener_onOriginRequesterExecutionProcessingLatency");
    protected static final LatencyMonitor rfqOnRoutedRFQExecLatencyMonitor = Monitor.getLatencyMonitor("RFQOrchestrationListener_onRoutedRFQReportProcessingLatency");
    protected static final LatencyMonitor rfqOnRoutedMDSLatencyMonitor = Monitor.getLatencyMonitor("RFQOrchestrationListener_onRoutedMDSProcessingLatency");
    protected static final LatencyMonitor rfqOnRFQRoutedLatencyMonitor = Monitor.getLatencyMonitor("RFQOrchestrationListener_onRFQRoutedExecutionReportProcessingLatency");

    protected static final LatencyMonitor incomingLatencyMonitor = Monitor.getLatencyMonitor("RemotingMessageListener_onIncomingMessageProcessingLatency");
    protected static final LatencyMonitor marketDataRequestLatencyMonitor = Monitor.getLatencyMonitor("MarketDataOrchestrationListener_onMarketDataRequestProcessingLatency");
    protected static final LatencyMonitor cancelMarketDataRequestLatencyMonitor = Monitor.getLatencyMonitor("MarketDataOrchestrationListener_onCancelMarketDataRequestProcessingLatency");
    protected static final LatencyMonitor marketDataReportLatencyMonitor = Monitor.getLatencyMonitor("MarketDataOrchestrationListener_onMarketDataReportProcessingLatency");
    protected static final LatencyMonitor tradeAckReportRoutedLatencyMonitor = Monitor.getLatencyMonitor("OrderOrchestrationListener_onRoutedTradeAcknowledgementReportProcessingLatency");


    /**
     * True only when the message routing's target sub ID equals the orchestrator ID. The routing
     * object itself must be present, or the call fails before the comparison.
     */
    public static boolean isToOrchestrator(Message msg) {

        UserID targetSubID = msg.getMessageRouting().getTargetSubID();
        return orchestratorUserID.equals(targetSubID);

    }

    /**
     * An order counts as routed to the orchestrator when its exec authority is the orchestrator
     * ID.
     */
    public static boolean isRoutedToOrchestrator(Order order) {

        UserID execAuthority = order.getExecAuthority();
        return orchestratorUserID.equals(execAuthority);

    }

    public static boolean isRoutedToOrchestrator(RequestForQuote rfq) {

        UserID execAuthority = rfq.getExecAuthority();
        return orchestratorUserID.equals(execAuthority);

    }

    /**
     * The owner must be set, because its user ID is read without a null check.
     */
    public static boolean ownerIsOrchestrator(Order order) {

        User owner = order.getOwner();
        return orchestratorUserID.equals(owner.getUserID());

    }

    /**
     * For an RFQ the requester plays the owner's role, so this mirrors the order version.
     */
    public static boolean ownerIsOrchestrator(RequestForQuote rfq) {

        User owner = rfq.getRequester();
        return orchestratorUserID.equals(owner.getUserID());

    }

    /**
     * The three listeners are fixed at construction and any of them may be null. execute refuses
     * to dispatch only when all three are null.
     */
    protected final OrderOrchestrationListener orderListener;

    protected final RFQOrchestrationListener rfqListener;

    protected final StrategyOrchestrationListener strategyListener;

    protected final EngineConfiguration engineConfiguration;

    protected final DirectoryProvider directoryProvider;

    protected final TransactionalStore transactionalStore;

    /**
     * Set after construction through setCommandFactory. In this class it is read only by
     * sendRFQReportToOrigin, which needs it to be set before RFQ reports are sent.
     */
    protected CommandFactory commandFactory;

    protected final ExecutionGroupProvider executionGroupProvider;

    /**
     * Optional and registered later through registerOrchestrationBookListener. Every book
     * notification below is guarded by a null check, so leaving it unset just skips book updates.
     */
    protected OrchestratorBookListener orchestratorBookListener;

    /**
     * Optional hook that sees each incoming message before dispatch and each outgoing message
     * before its command is built. It is always called inside the matching latency measure.
     */
    protected OrchestrationMessageListener messageListener;

    /**
     * May be null. In that case validateNewOrderSingle, validateOrderCancelReplaceRequest and
     * validateOrderCancelRequest skip every circuit breaker check.
     */
    private final CircuitBreakerProvider circuitBreakerProvider;

    /**
     * Stores the collaborators only. The command factory, book listener and message listener are
     * wired later through their setters, and init must still run before the static users are read.
     */
    public AbstractOrchestrator(OrderOrchestrationListener orderOrchestrationListener, RFQOrchestrationListener rfqOrchestrationListener, EngineConfiguration engineConfiguration,
                                DirectoryProvider directoryProvider, TransactionalStore transactionalStore, ExecutionGroupProvider executionGroupProvider,
                                CircuitBreakerProvider circuitBreakerProvider, StrategyOrchestrationListener strategyListener) {
        this.engineConfiguration = engineConfiguration;
        this.directoryProvider = directoryProvider;
        this.orderListener = orderOrchestrationListener;
        this.rfqListener = rfqOrchestrationListener;
        this.transactionalStore = transactionalStore;
        this.executionGroupProvider = executionGroupProvider;
        this.circuitBreakerProvider = circuitBreakerProvider;
        this.strategyListener = strategyListener;
    }

    /**
     * The answer cannot change after construction because the listener field is final.
     */
    @Override
    public boolean isOrderOrchestratorListenerRegistered() {

        if (orderListener != null) {

            return true;
        }

        return false;
    }

    @Override
    public boolean isRFQOrchestratorListenerRegistered() {

        if (rfqListener != null) {

            return true;
        }

        return false;
    }

    // check all listener of the orchestrator are mapped
    public void init() {

        // init the orchestrator and crosser users
        orchestratorUser = STMessageFactory.newUser(orchestratorUserID, "Orchestrator");
        // Both static users are created fresh here. The orchestrator user is built just above with
        // the name Orchestrator.
        crosserUser = STMessageFactory.newUser(crosserUserID, "Crosser");

        // The root group is fetched under its own latency measure. Both static users then become
        // its children with the liquidity provider profile, the same profile
        // validateNewOrderSingle demands of any other target user.
        UserGroup rootGroup = null;
        rootUserGroupLatencyMonitor.start();
        try {
            rootGroup = directoryProvider.getRootUserGroup();
        } finally {
            rootUserGroupLatencyMonitor.stop();
        }

        orchestratorUser.setParentID(rootGroup.getUserGroupID());
        orchestratorUser.setParentName(rootGroup.getName());
        orchestratorUser.setProfile(Profile.LIQUIDITY_PROVIDER());

        crosserUser.setParentID(rootGroup.getUserGroupID());
        crosserUser.setParentName(rootGroup.getName());
        crosserUser.setProfile(Profile.LIQUIDITY_PROVIDER());
        // This check looks at the order and RFQ listeners only, not the strategy listener, and its
        // only effect is a log line.
        if ((!isOrderOrchestratorListenerRegistered()) && (!isRFQOrchestratorListenerRegistered())) {
            log.info("No OrderOrchestratorListener registered and no RFQOrchestratorListener registered.");
            return;
        }


    }

    /**
     * Stopping does nothing. No resources or locks are held between calls.
     */
    public void stop() {

    }

    /**
     * Single entry point for structures handed to the orchestrator. After dispatch, any structure
     * that no handler accepted is logged as unsupported rather than rejected with an exception.
     */
    public void execute(StructureInterface structureInterface) {
        if (orderListener == null && rfqListener == null && strategyListener == null) {
            // nobody is listening nothing can be done
            log.warn("No order/rfq/strategy listener defined, skipping : " + structureInterface);
            return;
        }
        // Starts true and becomes false only through the order handler, the RFQ handler or the
        // default case. For example, a strategy whose status is ignored still counts as executed
        // and is not logged.
        boolean executed = true;
        // dispatch on the codec type of the incoming structure
        switch (structureInterface.getCodecType()) {
            // Each codec value is paired with the concrete structure class it is cast to. A
            // structure whose codec value and class disagree fails here with a ClassCastException.
            case 12:
                executed = executeOrder((OrderImpl) structureInterface);
                break;
            case 62:
                executeExecutionReport((ExecutionReport) structureInterface);
                break;
            case 256:
                executed = executeRequestForQuote((RequestForQuoteImpl) structureInterface);
                break;
            case 76:
                executeRFQReport((RFQReport) structureInterface);
                break;
            case 59:
                executeMarketDataSnapshot((MarketDataSnapshot) structureInterface);
                break;
            case 341:
                executeStrategy((StrategyImpl) structureInterface);
                break;
            case 364:
                executeTradeAckReport((TradeAcknowledgementReport) structureInterface);
                break;
            default:
                executed = false;
                break;
        }
        if (executed == false) {
            log.warn("Unsupported message element:" + structureInterface);
        }
    }

    /**
     * Reports the acknowledgement report as incoming, then passes it to the order listener
     * together with the orchestration parent ID it carries.
     */
    private void executeTradeAckReport(TradeAcknowledgementReport tradeAckReport) {
        fireIncomingMessage(tradeAckReport);
        tradeAckReportRoutedLatencyMonitor.start();
        try {
            orderListener.onRoutedTradeAcknowledgementReport(tradeAckReport, tradeAckReport.getOrchestrationParentID());
        } finally {
            tradeAckReportRoutedLatencyMonitor.stop();
        }
    }

    /**
     * The order status character selects the listener callback. Any status not listed returns
     * false, so execute logs the order as unsupported.
     */
    private boolean executeOrder(OrderImpl orderImpl) {
        // dispatch on the order status
        switch (orderImpl.getOrdStatus().getValue()) {
            // For request-carrying statuses the request travels on the order itself. It is
            // reported, cast to the expected request type and passed on, then cleared in the
            // finally block, so the order never keeps it after dispatch, even when the listener
            // throws.
            case '6':
                orderOrchestrationCancelLatencyMonitor.start();
                try {
                    fireIncomingMessage(orderImpl.getMessage());
                    OrderCancelRequest ocr = (OrderCancelRequest) orderImpl.getMessage();
                    orderListener.onOriginOrderCancel(orderImpl, ocr);
                } finally {
                    orderOrchestrationCancelLatencyMonitor.stop();
                    orderImpl.setMessage(null); // unecessary long
                }
                return true;
            case 'E':
                orderOrchestrationUpdateLatencyMonitor.start();
                try {
                    fireIncomingMessage(orderImpl.getMessage());
                    OrderCancelReplaceRequest ocrr = (OrderCancelReplaceRequest) orderImpl.getMessage();
                    orderListener.onOriginOrderUpdate(orderImpl, ocrr);
                } finally {
                    orderOrchestrationUpdateLatencyMonitor.stop();
                    orderImpl.setMessage(null); // unecessary long
                }
                return true;
            // No incoming message is reported for this status. An order without an RFQID is a
            // plain origin order; otherwise the RFQ is looked up first and passed as is, even if
            // the lookup found nothing.
            case 'A':
                if (orderImpl.getRFQID() == null) {
                    orderOrchestrationLatencyMonitor.start();
                    try {
                        orderListener.onOriginOrder(orderImpl);
                    } finally {
                        orderOrchestrationLatencyMonitor.stop();
                    }
                } else {
                    // quote case
                    RequestForQuote rfq = getRFQbyID(orderImpl.getRFQID());
                    rfqOnOriginRequesterExecLatencyMonitor.start();
                    try {
                        rfqListener.onOriginRequesterExecution(orderImpl, rfq);
                    } finally {
                        rfqOnOriginRequesterExecLatencyMonitor.stop();
                    }
                }
                return true;
            // Same pattern as the cancel case: report, cast, dispatch, then clear the carried
            // request.
            case 'M':
                orderOrchestrationSuspendLatencyMonitor.start();
                try {
                    fireIncomingMessage(orderImpl.getMessage());
                    OrderSuspendRequest osr = (OrderSuspendRequest) orderImpl.getMessage();
                    orderListener.onOriginOrderSuspend(orderImpl, osr);
                } finally {
                    orderOrchestrationSuspendLatencyMonitor.stop();
                    orderImpl.setMessage(null); // unecessary long
                }
                return true;
            case 'N':
                orderOrchestrationResumeLatencyMonitor.start();
                try {
                    fireIncomingMessage(orderImpl.getMessage());
                    OrderResumeRequest orr = (OrderResumeRequest) orderImpl.getMessage();
                    orderListener.onOriginOrderResume(orderImpl, orr);
                } finally {
                    orderOrchestrationResumeLatencyMonitor.stop();
                    orderImpl.setMessage(null); // unecessary long
                }
                return true;
            default:
                return false;
        }

    }

    /**
     * Routed execution reports take one of two paths. Reports without an RFQID belong to child
     * orders of an order, and the rest belong to RFQ orchestration. Each path can forward a copy
     * to the parent's owner before the listener runs.
     */
    private void executeExecutionReport(ExecutionReport executionReport) {
        fireIncomingMessage(executionReport);

        // The parent ID is a NegoID. It is cast through Object to OrderID on the order path and to
        // RFQID on the RFQ path, so the RFQID field of the report decides which type it is taken
        // to be.
        NegoID orchestrationParentID = executionReport.getOrchestrationParentID();
        if (executionReport.getRFQID() == null) {

            // A clone is sent so the original report reaches the listener unchanged. The copy is
            // only sent when the parent exists, carries orchestration information and asks for
            // child lifecycle reporting. It is readdressed to the parent owner and sent through
            // the current transaction.
            if (sendChildER) {
                Order parentOrder = getOrderbyId((OrderID) (Object) orchestrationParentID);
                if (parentOrder != null && parentOrder.getOrchestrationInformation() != null) {
                    if (parentOrder.getOrchestrationInformation().getReportChildOrdersLifecycle()) {
                        ExecutionReport erRoutedOrder = executionReport.clone();
                        erRoutedOrder.getMessageRouting().setTargetSubID(parentOrder.getOwner().getUserID());
                        erRoutedOrder.setOwnerID(parentOrder.getOwner().getUserID());
                        erRoutedOrder.setOrchestrationParentID(orchestrationParentID);
                        AbstractTransaction.getCurrent().sendMessage(erRoutedOrder);
                    }
                }
            }

            // order case
            if (orchestratorBookListener != null) {
                // The child order is looked up again after the report. If it can no longer be
                // found the book is told it was deleted; otherwise the book gets the current
                // order.
                Order o = getOrderbyId(executionReport.getOrderID());
                if (o == null) {
                    orchestratorBookListener.onOrderDelete(executionReport.getOrderID());
                } else {
                    orchestratorBookListener.onOrderChange(o);
                }
            }
            // The listener runs after the book update, so book listeners already see the child's
            // new state.
            orderOrchestrationRoutedLatencyMonitor.start();
            try {
                orderListener.onRoutedExecutionReport(executionReport, orchestrationParentID);
            } finally {
                orderOrchestrationRoutedLatencyMonitor.stop();
            }
        } else {

            if (sendChildER) {

                // On the RFQ path the clone is made before the parent checks and is simply dropped
                // when no copy is sent.
                ExecutionReport erRoutedOrder = executionReport.clone();

                RequestForQuote parentRFQ = getRFQbyID((RFQID) (Object) orchestrationParentID);
                if (parentRFQ != null && parentRFQ.getOrchestrationInformation() != null) {
                    if (parentRFQ.getOrchestrationInformation().getReportChildOrdersLifecycle()) {

                        erRoutedOrder.getMessageRouting().setTargetSubID(parentRFQ.getRequester().getUserID());
                        erRoutedOrder.setOwnerID(parentRFQ.getRequester().getUserID());
                        erRoutedOrder.setOrchestrationParentID(orchestrationParentID);
                        AbstractTransaction.getCurrent().sendMessage(erRoutedOrder);
                    }
                }
            }

            // rfq case
            rfqOnRFQRoutedLatencyMonitor.start();
            try {
                // RFQ child reports go to the RFQ listener with the same parent ID, now read as an
                // RFQ ID.
                rfqListener.onRFQRoutedExecutionReport(executionReport, orchestrationParentID);
            } finally {
                rfqOnRFQRoutedLatencyMonitor.stop();
            }
        }

    }

    /**
     * Only three RFQ status characters are handled; any other returns false and execute logs the
     * RFQ as unsupported. Only the update branch carries a message on the RFQ, which is reported,
     * cast and cleared afterwards, like order requests.
     */
    private boolean executeRequestForQuote(RequestForQuoteImpl requestForQuoteImpl) {
        switch (requestForQuoteImpl.getRFQStatus().getValue()) {
            case '0':
                rfqOnOriginLatencyMonitor.start();
                try {
                    rfqListener.onOriginQuoteRequest(requestForQuoteImpl);
                } finally {
                    rfqOnOriginLatencyMonitor.stop();
                }
                return true;
            case '4':
                rfqOnOriginCancelLatencyMonitor.start();
                try {
                    rfqListener.onOriginQuoteRequestCancel(requestForQuoteImpl);
                } finally {
                    rfqOnOriginCancelLatencyMonitor.stop();
                }
                return true;
            case '2': // update quote
                rfqOnOriginUpdateLatencyMonitor.start();
                try {
                    fireIncomingMessage(requestForQuoteImpl.getMessage());
                    UpdateQuoteRequest update = (UpdateQuoteRequest) requestForQuoteImpl.getMessage();
                    rfqListener.onOriginQuoteRequestUpdate(requestForQuoteImpl, update);
                } finally {
                    rfqOnOriginUpdateLatencyMonitor.stop();
                    requestForQuoteImpl.setMessage(null); // unecessary long
                }
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Reports the RFQ report as incoming, then gives it to the RFQ listener with its orchestration
     * parent ID.
     */
    private void executeRFQReport(RFQReport rfqReport) {
        fireIncomingMessage(rfqReport);
        rfqOnRoutedRFQExecLatencyMonitor.start();
        try {
            rfqListener.onRoutedRFQReport(rfqReport, rfqReport.getOrchestrationParentID());
        } finally {
            rfqOnRoutedRFQExecLatencyMonitor.stop();
        }
    }

    /**
     * Routed quote snapshots are reported as incoming and then passed to the RFQ listener, without
     * any parent ID argument.
     */
    private void executeMarketDataSnapshot(MarketDataSnapshot mds) {
        fireIncomingMessage(mds);
        rfqOnRoutedMDSLatencyMonitor.start();
        try {
            rfqListener.onRoutedQuotes(mds);
        } finally {
            rfqOnRoutedMDSLatencyMonitor.stop();
        }
    }


    /**
     * Two strategy status characters are dispatched and every other value is silently ignored.
     * Unlike the order and RFQ paths, strategies get no latency measure and no incoming message
     * report.
     */
    private void executeStrategy(StrategyImpl strategy) {
        switch (strategy.getStrategyStatus().getValue()) {
            case '6':
                strategyListener.onOriginStrategyCancel(strategy);
                break;
            case '5':
                strategyListener.onOriginStrategy(strategy);
                break;
            default:
                // ignore
        }

    }

    /**
     * Does nothing without a message listener, and the incoming latency is only measured when a
     * listener is present.
     */
    private void fireIncomingMessage(Message message) {
        if (messageListener != null) {
            incomingLatencyMonitor.start();
            try {
                messageListener.onIncomingMessage(message);
            } finally {
                incomingLatencyMonitor.stop();
            }
        }
    }

    /**
     * Strips the security definition, routing and best aggregated prices from the context's
     * snapshot before a routed request is processed. It changes the caller's context object in
     * place and does nothing when the context has no snapshot.
     */
    protected void cleanUnecessarySnapshotInformation(OrchestrationContext orchestrationContext) {
        if (orchestrationContext.getMarketDataSnapshot() != null) {
            orchestrationContext.getMarketDataSnapshot().setSecurityDefinition(null);
            orchestrationContext.getMarketDataSnapshot().setMessageRouting(null);
            orchestrationContext.getMarketDataSnapshot().setBestAggregatedBid(null);
            orchestrationContext.getMarketDataSnapshot().setBestAggregatedOffer(null);
        }
    }

    /**
     * Status values are compared by identity, so a status counts only when it is the same instance
     * the OrdStatus factory methods return. PENDING_NEW, PENDING_REPLACE and PENDING_CANCEL give
     * true; every other status gives false.
     */
    protected boolean isPending(Order order) {
        OrdStatus status = order.getOrdStatus();
        if (status == OrdStatus.PENDING_NEW() || status == OrdStatus.PENDING_REPLACE() || status == OrdStatus.PENDING_CANCEL()) {
            return true;
        }
        return false;
    }

    /*
     * MESSAGES CALLBACK
     */

    @Override
    public void onMarketDataReport(MarketDataReport message, MDReqID parentOrchestrationID) {
        // Forces the parent request ID onto the report, replacing any earlier value under that
        // key, and queues it to the orchestrator through the current transaction. A current
        // transaction must therefore exist on this thread.
        message.forceCustomField(PARENT_ORCHESTRATION_ID_CUSTOM_FIELD, parentOrchestrationID);
        AbstractTransaction.getCurrent().notifyOrchestrator(message);
    }

    @Override
    public void onMarketDataSnapshot(MarketDataSnapshot message, MDReqID parentOrchestrationID) {
        // Same stamping and queuing as for market data reports, applied to snapshots.
        message.forceCustomField(PARENT_ORCHESTRATION_ID_CUSTOM_FIELD, parentOrchestrationID);
        AbstractTransaction.getCurrent().notifyOrchestrator(message);
    }

    /**
     * INTERNAL ROUTING
     */

    @Override
    public UserID getOrchestratorUserID() {
        // Returns the static ID, so every instance reports the same orchestrator user.
        return orchestratorUserID;
    }

    @Override
    public UserID getCrosserUserID() {
        return crosserUserID;
    }

    /**
     * Sends an execution report for an origin order back toward its owner. Lookup, validation,
     * sender stamping, reporting and command processing all run under the order's execution group
     * lock.
     */
    @Override
    public void sendExecutionReportToOrigin(ExecutionReport er, OrchestrationContext context) throws OrchestrationException {
        // The report must name its order; nothing else in it is used to find one.
        OrderID orderID = er.getOrderID();
        if (orderID == null) {
            throw new OrchestrationException("No OrderID set in ER message");
        }
        // The normal lookup is tried first and the subclass's retreiveOrder is the fallback. If
        // both return null, the report is rejected.
        Order orderToAckBack = getOrderbyId(orderID);

        if (orderToAckBack == null) {
            orderToAckBack = retreiveOrder(orderID);
        }

        if (orderToAckBack == null) {
            throw new OrchestrationException("No order found for orderID " + orderID);
        }

        // The lock is released in the finally block, so a failed validation or command still frees
        // the execution group.
        acquireLock(orderToAckBack);
        try {
            validateExecutionReport(er, orderToAckBack);
            // update SenderID for silent on parent ER
            // TODO should have the SenderID property
            er.getMessageRouting().setSenderSubID(orchestratorUserID);
            // A report without a client order ID gets the pending passthrough client ID that
            // MessagesBuilder derives from the order. An ID already set is kept.
            if (er.getClOrdID() == null) {
                er.setClOrdID(MessagesBuilder.getPendingPassthroughClientID(orderToAckBack));
            }

            if (messageListener != null) {
                outGoingLatencyMonitor.start();
                try {
                    messageListener.onOutGoingMessage(er);
                } finally {
                    outGoingLatencyMonitor.stop();
                }
            }
            // The subclass may return null, and then nothing is processed after the outgoing
            // report.
            Command cmd = getCommand4OriginExecutionReport(er, orderToAckBack, context);
            if (cmd != null) {
                cmd.process();
            }
        } finally {
            releaseLock(orderToAckBack);
        }
    }

    protected abstract Command getCommand4OriginExecutionReport(ExecutionReport er, Order orderToAckBack, OrchestrationContext context) throws OrchestrationException;

    /**
     * Validates and sends a new child order. It returns the order the subclass creates, which the
     * book listener then sees as new.
     */
    @Override
    public Order sendRoutedNewOrderSingle(NewOrderSingle nos, NegoID parentOrchestrationID, OrchestrationContext orchestrationContext) throws OrchestrationException {
        StructureInterface parent = null;
        // Validation runs only when a parent ID is given. Without one, parent stays null and none
        // of the security, target, type, side or circuit breaker checks apply.
        if (parentOrchestrationID != null) {
            parent = validateNewOrderSingle(nos, parentOrchestrationID);
        }
        // update SenderID for silent on parent ER
        // TODO should have the SenderID property
        nos.getMessageRouting().setSenderSubID(orchestratorUserID);
        // A missing client order ID is filled from a fresh UID. An ID set by the caller is kept.
        if (nos.getClOrdID() == null) {
            nos.setClOrdID(ClientOrderID.createClientOrderID(UID.next()));
        }

        // The snapshot in the context is trimmed before the outgoing report and the command see
        // it.
        if (orchestrationContext != null) {
            cleanUnecessarySnapshotInformation(orchestrationContext);
        }

        if (messageListener != null) {
            outGoingLatencyMonitor.start();
            try {
                messageListener.onOutGoingMessage(nos);
            } finally {
                outGoingLatencyMonitor.stop();
            }
        }
        // Whatever the subclass returns, including null, is what the book listener is told about
        // and what the caller receives.
        Order o = getCommand4RoutedNewOrderSingle(nos, parent, parentOrchestrationID, orchestrationContext);
        if (orchestratorBookListener != null) {
            orchestratorBookListener.onNewOrder(o);
        }
        return o;
    }

    protected abstract Order getCommand4RoutedNewOrderSingle(NewOrderSingle nos, StructureInterface parent, NegoID parentOrchestrationID, OrchestrationContext orchestrationContext) throws OrchestrationException;

    @Override
    public void sendRoutedOrderCancelReplaceRequest(OrderCancelReplaceRequest ocrr, OrchestrationContext context) throws OrchestrationException {
        // Validation finds the target order and may throw if the order's parent is circuit broken.
        Order order = validateOrderCancelReplaceRequest(ocrr);
        ocrr.getMessageRouting().setSenderSubID(orchestratorUserID);
        // Unlike cancel, suspend and resume, a replace keeps any original client order ID set by
        // the caller.
        if (ocrr.getClOrdID() == null) {
            ocrr.setClOrdID(ClientOrderID.createClientOrderID(UID.next()));
        }
        if (messageListener != null) {
            outGoingLatencyMonitor.start();
            try {
                messageListener.onOutGoingMessage(ocrr);
            } finally {
                outGoingLatencyMonitor.stop();
            }
        }
        Command command = getCommand4RoutedOrderCancelReplaceRequest(ocrr, order, context);
        // The command is used without a null check here, so the subclass hook must return one.
        command.process();
        if (orchestratorBookListener != null) {
            // The book sees the order after the replace command has run.
            orchestratorBookListener.onOrderChange(order);
        }
    }

    protected abstract Command getCommand4RoutedOrderCancelReplaceRequest(OrderCancelReplaceRequest ocrr, Order order, OrchestrationContext context) throws OrchestrationException;

    @Override
    public void sendRoutedOrderCancelRequest(OrderCancelRequest ocr, OrchestrationContext context) throws OrchestrationException {
        // Validation finds the order and still runs the circuit breaker provider, but tolerates a
        // parent that is already broken.
        Order order = validateOrderCancelRequest(ocr);
        ocr.getMessageRouting().setSenderSubID(orchestratorUserID);
        if (ocr.getClOrdID() == null) {
            ocr.setClOrdID(ClientOrderID.createClientOrderID(UID.next()));
        }
        // The original client order ID is always overwritten with the stored order's client order
        // ID, whatever the caller put there.
        ocr.setOrigClOrdID(order.getClientOrderID());
        if (messageListener != null) {
            outGoingLatencyMonitor.start();
            try {
                messageListener.onOutGoingMessage(ocr);
            } finally {
                outGoingLatencyMonitor.stop();
            }
        }
        Command command = getCommand4RoutedOrderCancelRequest(ocr, order, context);
        command.process();
        if (orchestratorBookListener != null) {
            // The book is told the order is deleted as soon as the cancel command has run, not
            // when a confirming report arrives.
            orchestratorBookListener.onOrderDelete(order.getOrderID());
        }
    }

    @Override
    public void sendRoutedOrderSuspendRequest(OrderSuspendRequest osr, OrchestrationContext context) throws OrchestrationException {
        // Suspend has no circuit breaker check; validation only resolves the order.
        Order order = validateOrderSuspendRequest(osr);
        osr.getMessageRouting().setSenderSubID(orchestratorUserID);
        if (osr.getClOrdID() == null) {
            osr.setClOrdID(ClientOrderID.createClientOrderID(UID.next()));
        }
        // As with cancel, the original client order ID comes from the stored order.
        osr.setOrigClOrdID(order.getClientOrderID());
        if (messageListener != null) {
            outGoingLatencyMonitor.start();
            try {
                messageListener.onOutGoingMessage(osr);
            } finally {
                outGoingLatencyMonitor.stop();
            }
        }
        Command command = getCommand4RoutedOrderSuspendRequest(osr, order, context);
        command.process();
        if (orchestratorBookListener != null) {
            orchestratorBookListener.onOrderChange(order);
        }
    }

    @Override
    public void sendRoutedOrderResumeRequest(OrderResumeRequest orr, OrchestrationContext context) throws OrchestrationException {
        // Resume follows the same steps as suspend: resolve, stamp, default the ID, report,
        // process, then notify the book of a change.
        Order order = validateOrderResumeRequest(orr);
        orr.getMessageRouting().setSenderSubID(orchestratorUserID);
        if (orr.getClOrdID() == null) {
            orr.setClOrdID(ClientOrderID.createClientOrderID(UID.next()));
        }
        orr.setOrigClOrdID(order.getClientOrderID());
        if (messageListener != null) {
            outGoingLatencyMonitor.start();
            try {
                messageListener.onOutGoingMessage(orr);
            } finally {
                outGoingLatencyMonitor.stop();
            }
        }
        Command command = getCommand4RoutedOrderResumeRequest(orr, order, context);
        command.process();
        if (orchestratorBookListener != null) {
            orchestratorBookListener.onOrderChange(order);
        }
    }

    protected abstract Command getCommand4RoutedOrderCancelRequest(OrderCancelRequest ocr, Order order, OrchestrationContext context) throws OrchestrationException;

    protected abstract Command getCommand4RoutedOrderSuspendRequest(OrderSuspendRequest osr, Order order, OrchestrationContext context) throws OrchestrationException;

    protected abstract Command getCommand4RoutedOrderResumeRequest(OrderResumeRequest orr, Order order, OrchestrationContext context) throws OrchestrationException;

    protected abstract Command getCommand4RoutedTradeAcknowledgement(TradeAcknowledgement tradeAck, Order order, OrchestrationContext context) throws OrchestrationException;

    @Override
    public void setOrchestrationMessageListener(OrchestrationMessageListener messageListener) {
        // Replaces any earlier listener. Passing null turns message reporting off.
        this.messageListener = messageListener;
    }

    public void setCommandFactory(CommandFactory commandFactory) {
        this.commandFactory = commandFactory;
    }

    /*
     * QUOTE
     */

    @Override
    public void sendRoutedQuoteRequest(QuoteRequest newQR, NegoID parentOrchestrationID, OrchestrationContext orchestratorContext) throws OrchestrationException {
        // The parent is always validated here, so a null parent ID is rejected: it is neither an
        // OrderID nor an RFQID.
        StructureInterface parent = validateQuoteRequest(newQR, parentOrchestrationID);
        // update SenderID for silent on parent ER
        // TODO should have the SenderID property
        newQR.getMessageRouting().setSenderSubID(orchestratorUserID);
        // register the routed order
        newQR.setOrchestrationParentID(parentOrchestrationID);

        // The context snapshot is trimmed before the request is reported and the command is built.
        if (orchestratorContext != null) {
            cleanUnecessarySnapshotInformation(orchestratorContext);
        }

        // A missing client RFQ ID is filled from a fresh UID; one set by the caller is kept.
        if (newQR.getClientRFQID() == null) {
            newQR.setClientRFQID(ClientRFQID.createClientRFQID(UID.next()));
        }
        if (messageListener != null) {
            outGoingLatencyMonitor.start();
            try {
                messageListener.onOutGoingMessage(newQR);
            } finally {
                outGoingLatencyMonitor.stop();
            }
        }
        Command command = getCommand4RoutedQuoteRequest(newQR, parentOrchestrationID, parent, orchestratorContext);
        command.process();
    }

    protected abstract Command getCommand4RoutedQuoteRequest(QuoteRequest quoteRequest, NegoID parentOrchestrationID, StructureInterface parent, OrchestrationContext orchestratorContext) throws OrchestrationException;

    @Override
    public void sendRoutedUpdateQuoteRequest(UpdateQuoteRequest updateQR, OrchestrationContext orchestratorContext) throws OrchestrationException {
        // The update must name an existing RFQ; that RFQ is what the subclass command receives.
        RequestForQuote rfq = validateRFQUpdateQuoteRequest(updateQR);
        // update SenderID for silent on parent RFQ
        // TODO should have the SenderID property
        updateQR.getMessageRouting().setSenderSubID(orchestratorUserID);
        if (updateQR.getClientRFQID() == null) {
            updateQR.setClientRFQID(ClientRFQID.createClientRFQID(UID.next()));
        }
        if (messageListener != null) {
            outGoingLatencyMonitor.start();
            try {
                messageListener.onOutGoingMessage(updateQR);
            } finally {
                outGoingLatencyMonitor.stop();
            }
        }
        Command command = getCommand4RoutedUpdateQuoteRequest(updateQR, rfq, orchestratorContext);
        command.process();
    }

    protected abstract Command getCommand4RoutedUpdateQuoteRequest(UpdateQuoteRequest updateQR, RequestForQuote rfq2AckBack, OrchestrationContext orchestratorContext) throws OrchestrationException;

    @Override
    public void sendQuotesToOrigin(MarketDataSnapshot quotes, OrchestrationContext orchestratorContext) throws OrchestrationException {
        // The target RFQ comes from the snapshot's RFQID and must exist.
        RequestForQuote rfqToAckBack = validateMarketDataSnapshot(quotes);
        // A clone is sent, so the routed snapshot the caller holds keeps its own RFQ and client
        // IDs. The copy is readdressed to the origin RFQ's ID and passthrough client ID.
        MarketDataSnapshot origQuotes = quotes.clone();
        // update SenderID for silent on parent ER
        // TODO should have the SenderID property
        origQuotes.getMessageRouting().setSenderSubID(orchestratorUserID);
        origQuotes.setClientRFQID(RFQMessagesBuilder.getPendingPassthroughClientID(rfqToAckBack));
        origQuotes.setRFQID(rfqToAckBack.getRFQID());
        if (messageListener != null) {
            outGoingLatencyMonitor.start();
            try {
                messageListener.onOutGoingMessage(origQuotes);
            } finally {
                outGoingLatencyMonitor.stop();
            }
        }
        Command command = getCommand4SendMarketDataSnapshotsToOrigin(rfqToAckBack, origQuotes, orchestratorContext);
        command.process();
    }

    protected abstract Command getCommand4SendMarketDataSnapshotsToOrigin(RequestForQuote rfqToAckBack, MarketDataSnapshot origQuotes, OrchestrationContext orchestratorContext) throws OrchestrationException;

    @Override
    public void sendRFQReportToOrigin(RFQReport rfqRep, OrchestrationContext orchestratorContext) throws OrchestrationException {
        // Validation checks the security definition, the RFQ exec type, the status and the RFQID,
        // then resolves the RFQ.
        RequestForQuote rfqToAckBack = validateRFQReport(rfqRep);
        // update SenderID for silent on parent RFQReport
        // TODO should have the SenderID property
        rfqRep.getMessageRouting().setSenderSubID(orchestratorUserID);
        // The client RFQ ID is always overwritten here, whereas the other RFQ send paths fill it
        // only when missing.
        rfqRep.setClientRFQID(RFQMessagesBuilder.getPendingPassthroughClientID(rfqToAckBack));
        if (messageListener != null) {
            outGoingLatencyMonitor.start();
            try {
                messageListener.onOutGoingMessage(rfqRep);
            } finally {
                outGoingLatencyMonitor.stop();
            }
        }
        // This path does not use a subclass hook. The command comes from the command factory for
        // the RFQ's execution group, so setCommandFactory must have been called first, and a null
        // command is skipped.
        ExecutionGroupLock groupID = executionGroupProvider.getExecutionGroup(rfqToAckBack);
        // TODO use the commit to origin command instead?
        Command cmd = commandFactory.getCommand(groupID, rfqRep);
        if (cmd != null) {
            cmd.process();
        }
    }

    @Override
    public void sendRoutedCancelQuoteRequest(CancelQuoteRequest cancelQR, OrchestrationContext orchestratorContext) throws OrchestrationException {
        // Cancelling needs an existing RFQ named by RFQID, plus a security definition.
        RequestForQuote rfq = validateRFQCancelQuoteRequest(cancelQR);
        // update SenderID for silent on parent ER
        // TODO should have the SenderID property
        cancelQR.getMessageRouting().setSenderSubID(orchestratorUserID);
        if (cancelQR.getClientRFQID() == null) {
            cancelQR.setClientRFQID(ClientRFQID.createClientRFQID(UID.next()));
        }
        if (messageListener != null) {
            outGoingLatencyMonitor.start();
            try {
                messageListener.onOutGoingMessage(cancelQR);
            } finally {
                outGoingLatencyMonitor.stop();
            }
        }
        Command command = getCommand4RoutedCancelQuoteRequest(cancelQR, rfq, orchestratorContext);
        command.process();
    }

    protected abstract Command getCommand4RoutedCancelQuoteRequest(CancelQuoteRequest cancelQR, RequestForQuote rfq, OrchestrationContext orchestratorContext) throws OrchestrationException;

    @Override
    public void sendExecutionReportRFQToOrigin(ExecutionReport execRep, OrchestrationContext orchestratorContext) throws OrchestrationException {

        // The RFQ is required, but the order is optional. When the order is found, its passthrough
        // client order ID replaces any ClOrdID on the report; otherwise the report keeps its own.
        RequestForQuote rfqToAckBack = validateRFQExecutionReport(execRep);
        Order orderToAckBack = getOrderbyId(execRep.getOrderID());
        // update SenderID for silent on parent ER
        // TODO should have the SenderID property
        execRep.getMessageRouting().setSenderSubID(orchestratorUserID);
        if (execRep.getClientRFQID() == null) {
            execRep.setClientRFQID(RFQMessagesBuilder.getPendingPassthroughClientID(rfqToAckBack));
        }
        if (orderToAckBack != null) {
            execRep.setClOrdID(MessagesBuilder.getPendingPassthroughClientID(orderToAckBack));
        }
        if (messageListener != null) {
            outGoingLatencyMonitor.start();
            try {
                messageListener.onOutGoingMessage(execRep);
            } finally {
                outGoingLatencyMonitor.stop();
            }
        }
        // The RFQ overload of the hook builds this command; a null result is skipped.
        Command cmd = getCommand4OriginExecutionReport(execRep, rfqToAckBack, orchestratorContext);
        if (cmd != null) {
            cmd.process();
        }
    }

    protected abstract Command getCommand4OriginExecutionReport(ExecutionReport execRep, RequestForQuote rfqToAckBack, OrchestrationContext orchestratorContext) throws OrchestrationException;

    @Override
    public void executeRoutedQuoteRequest(NewOrderSingle nos, NegoID parentOrchestrationID, OrchestrationContext orchestratorContext) throws OrchestrationException {
        // The order must name an existing RFQ and also pass the full new order single checks
        // against the parent.
        RequestForQuote rfq = validateRFQNewOrderSingle(nos, parentOrchestrationID);
        // update SenderID for silent on parent ER
        // TODO should have the SenderID property
        nos.getMessageRouting().setSenderSubID(orchestratorUserID);
        if (nos.getClOrdID() == null) {
            nos.setClOrdID(ClientOrderID.createClientOrderID(UID.next()));
        }
        // The execution is always sent as a fill-or-kill limit order, overriding whatever type and
        // time in force the caller set.
        nos.setOrdType(OrdType.Limit());
        nos.setTimeInForce(TimeInForce.FOK());
        if (messageListener != null) {
            outGoingLatencyMonitor.start();
            try {
                messageListener.onOutGoingMessage(nos);
            } finally {
                outGoingLatencyMonitor.stop();
            }
        }
        Command command = getCommand4ExecuteRoutedQuoteRequest(nos, rfq, parentOrchestrationID);
        command.process();
    }

    protected abstract Command getCommand4ExecuteRoutedQuoteRequest(NewOrderSingle nos, RequestForQuote rfq, NegoID parentOrchestrationID) throws OrchestrationException;

    /*
     * VALIDATION
     */

    protected StructureInterface validateOrchestratorParent(NegoID parentOrchestrationID) throws OrchestrationException {
        // Only OrderID and RFQID parents are accepted. The Object casts let both type tests run on
        // the object at runtime, and a null ID fails both tests and is rejected with the first
        // exception.
        if (!((Object) parentOrchestrationID instanceof OrderID) && !((Object) parentOrchestrationID instanceof RFQID)) {
            throw new OrchestrationException("OrderID or RFQID only please for parentOrchestrationID = " + parentOrchestrationID);
        }
        StructureInterface parent;
        // The parent must also still be found by the matching lookup; an ID with no stored order
        // or RFQ is rejected.
        if ((Object) parentOrchestrationID instanceof OrderID) {
            parent = getOrderbyId((OrderID) (Object) parentOrchestrationID);
            if (parent == null) {
                throw new OrchestrationException("The parent must not be null");
            }
        } else {
            parent = getRFQbyID((RFQID) (Object) parentOrchestrationID);
            if (parent == null) {
                throw new OrchestrationException("The parent must not be null");
            }
        }
        return parent;
    }

    @Override
    public void sendRoutedTradeAcknowledgement(TradeAcknowledgement tradeAck, OrchestrationContext context) throws OrchestrationException {
        // The acknowledgement must carry a security definition, an OrderID naming a stored order,
        // and a TradeID.
        Order order = validateTradeAcknowledgement(tradeAck);
        tradeAck.getMessageRouting().setSenderSubID(orchestratorUserID);
        if (tradeAck.getClOrdID() == null) {
            tradeAck.setClOrdID(ClientOrderID.createClientOrderID(UID.next()));
        }
        // As with cancel, the original client order ID always comes from the stored order.
        tradeAck.setOrigClOrdID(order.getClientOrderID());
        if (messageListener != null) {
            outGoingLatencyMonitor.start();
            try {
                messageListener.onOutGoingMessage(tradeAck);
            } finally {
                outGoingLatencyMonitor.stop();
            }
        }
        Command command = getCommand4RoutedTradeAcknowledgement(tradeAck, order, context);
        command.process();
        if (orchestratorBookListener != null) {
            // The book sees the order after the acknowledgement command has run.
            orchestratorBookListener.onOrderChange(order);
        }

    }

    /**
     * Shared first check for most outgoing messages: the message, its security definition and the
     * security ID inside it must all be present. Each failure has its own exception text.
     */
    protected void validateSecDefParameters(SecurityMessage msg) throws OrchestrationException {
        if (msg == null) {
            throw new OrchestrationException("The message must not be null");
        }
        if (msg.getSecurityDefinition() == null) {
            throw new OrchestrationException("The message must have a SecurityDefinition");
        }
        if (msg.getSecurityDefinition().getSecurityID() == null) {
            throw new OrchestrationException("The message must have a SecurityDID");
        }
    }

    /**
     * Returns the validated parent so the caller can pass it to its command hook. The checks run
     * in order: parent, security definition, target user, order type, side, circuit breaker, so
     * the first failing rule decides the exception.
     */
    protected StructureInterface validateNewOrderSingle(NewOrderSingle nos, NegoID parentOrchestrationID) throws OrchestrationException {
        StructureInterface parent = validateOrchestratorParent(parentOrchestrationID);
        validateSecDefParameters(nos);

        UserID targetUserID = nos.getMessageRouting().getTargetSubID();
        // The directory lookup is skipped when there is no target or the target is the crosser or
        // orchestrator. For example, with default properties a target of -1 or 0 is accepted
        // without a lookup.
        if (targetUserID != null && !getCrosserUserID().equals(targetUserID) && !getOrchestratorUserID().equals(targetUserID)) {
            User target = null;
            directoryProviderLatencyMonitor.start();
            try {
                target = directoryProvider.getUser(targetUserID);
            } finally {
                directoryProviderLatencyMonitor.stop();
            }
            if (target == null) {
                throw new OrchestrationException("Target user #" + targetUserID + " doesn't exists");
            }
            // The profile is compared by identity with the liquidity provider constant; any other
            // profile, or a different instance, is rejected.
            if (target.getProfile() != Profile.LIQUIDITY_PROVIDER()) {
                throw new OrchestrationException("Target user #" + targetUserID + " is not a Liquidity Provider");
            }
        }

        // Check OrderType
        if (nos.getOrdType() == null) {
            throw new OrchestrationException("No order type set in message");
        }

        // check side
        if (nos.getSide() == null) {
            throw new OrchestrationException("No side set in message");
        }
        // Circuit breaking applies only to order parents. Children of an RFQ parent, and any call
        // made while the provider is null, skip it.
        if (circuitBreakerProvider != null && (parent instanceof Order)) {
            checkCircuitBreaker((Order) parent, nos, true);
        }

        return parent;

    }

    /**
     * Runs under the origin order's lock, so the broken flag and the provider's decision are read
     * and set together. Every path that breaks throws, so the routed message is never sent.
     */
    private void checkCircuitBreaker(Order originOrder, Message message, boolean checkIfAlreadyBroken) throws OrchestrationException {
        acquireLock(originOrder);
        try {
            // New orders and replaces pass true and are refused outright once the origin is
            // broken. Cancels pass false and reach the provider even then.
            if (checkIfAlreadyBroken && originOrder.getCircuitBroken()) {
                throw new OrchestrationException("Origin order is circuit broken");
            }
            boolean circuitBreak = circuitBreakerProvider.getCircuitBreak(originOrder, message);
            if (circuitBreak) {
                // The flag is set and the listener told only on the first break; later breaks
                // throw without notifying again.
                if (!originOrder.getCircuitBroken()) {
                    originOrder.setCircuitBroken(true);
                    orderListener.onOriginOrderCircuitBroken(originOrder);
                }
                throw new OrchestrationException("Origin order is circuit broken");
            }
        } finally {
            releaseLock(originOrder);
        }
    }

    /**
     * The order is found by OrderID when one is given, otherwise by the original client order ID.
     * If neither is given, the request is rejected.
     */
    protected Order validateOrderCancelReplaceRequest(OrderCancelReplaceRequest ocrr) throws OrchestrationException {
        validateSecDefParameters(ocrr);
        Order order;
        if (ocrr.getOrderID() != null) {
            order = getOrderbyId(ocrr.getOrderID());
            if (order == null) {
                throw new OrchestrationException("The message must refer to a valid OrderID");
            }
        } else {
            if (ocrr.getOrigClOrdID() != null) {
                // The client order ID lookup is scoped to the orchestrator user.
                order = getOrderbyClOrdId(orchestratorUserID, ocrr.getOrigClOrdID());
                if (order == null) {
                    throw new OrchestrationException("The message must refer to a valid OrigClientOrderID");
                }
            } else {
                throw new OrchestrationException("No OrderId or OrigClientOrderID in ocrr");
            }
        }

        // The circuit check targets the parent of the order being replaced, and only when that
        // parent ID is an OrderID.
        if (circuitBreakerProvider != null) {
            // replace is for market/child order
            if ((Object) order.getOrchestrationParentID() instanceof OrderID) {
                Order parent = getOrderbyId((OrderID) (Object) order.getOrchestrationParentID());
                if (parent != null) { // null in case of internal SSOR
                    checkCircuitBreaker(parent, ocrr, true);
                }
            }
        }

        return order;
    }

    /**
     * Resolves the order the same way as replace. For example, a cancel with only an OrigClOrdID
     * is looked up under the orchestrator user and rejected if nothing matches.
     */
    protected Order validateOrderCancelRequest(OrderCancelRequest ocr) throws OrchestrationException {
        validateSecDefParameters(ocr);
        Order order;
        if (ocr.getOrderID() != null) {
            order = getOrderbyId(ocr.getOrderID());
            if (order == null) {
                throw new OrchestrationException("The message must refer to a valid OrderID");
            }
        } else {
            if (ocr.getOrigClOrdID() != null) {
                order = getOrderbyClOrdId(orchestratorUserID, ocr.getOrigClOrdID());
                if (order == null) {
                    throw new OrchestrationException("The message must refer to a valid OrigClientOrderID");
                }
            } else {
                throw new OrchestrationException("No OrderId or OrigClientOrderID in ocrr");
            }
        }

        if (circuitBreakerProvider != null) {
            // cancel is for market/child order
            if ((Object) order.getOrchestrationParentID() instanceof OrderID) {
                Order parent = getOrderbyId((OrderID) (Object) order.getOrchestrationParentID());
                if (parent != null) { // null in case of internal SSOR
                    // Passing false lets a cancel through when the parent is already broken,
                    // unless the provider breaks on this cancel itself.
                    checkCircuitBreaker(parent, ocr, false);
                }
            }
        }

        return order;
    }

    /**
     * Suspend and resume resolve the order the same way as cancel, with no circuit breaker check.
     */
    protected Order validateOrderSuspendRequest(OrderSuspendRequest osr) throws OrchestrationException {
        validateSecDefParameters(osr);
        Order order;
        if (osr.getOrderID() != null) {
            order = getOrderbyId(osr.getOrderID());
            if (order == null) {
                throw new OrchestrationException("The message must refer to a valid OrderID");
            }
        } else {
            if (osr.getOrigClOrdID() != null) {
                order = getOrderbyClOrdId(orchestratorUserID, osr.getOrigClOrdID());
                if (order == null) {
                    throw new OrchestrationException("The message must refer to a valid OrigClientOrderID");
                }
            } else {
                throw new OrchestrationException("No OrderId or OrigClientOrderID in ocrr");
            }
        }
        return order;
    }

    protected Order validateOrderResumeRequest(OrderResumeRequest ocr) throws OrchestrationException {
        validateSecDefParameters(ocr);
        Order order;
        if (ocr.getOrderID() != null) {
            order = getOrderbyId(ocr.getOrderID());
            if (order == null) {
                throw new OrchestrationException("The message must refer to a valid OrderID");
            }
        } else {
            if (ocr.getOrigClOrdID() != null) {
                order = getOrderbyClOrdId(orchestratorUserID, ocr.getOrigClOrdID());
                if (order == null) {
                    throw new OrchestrationException("The message must refer to a valid OrigClientOrderID");
                }
            } else {
                throw new OrchestrationException("No OrderId or OrigClientOrderID in ocrr");
            }
        }
        return order;
    }

    /**
     * The OrderID is checked and resolved before the TradeID is checked, so a message missing both
     * reports the missing OrderID.
     */
    protected Order validateTradeAcknowledgement(TradeAcknowledgement tradeAck) throws OrchestrationException {
        validateSecDefParameters(tradeAck);
        if (tradeAck.getOrderID() == null) {
            throw new OrchestrationException("No OrderID set in message");
        }
        Order order = getOrderbyId(tradeAck.getOrderID());
        if (order == null) {
            throw new OrchestrationException("The message must refer to a valid OrderID");
        }
        if (tradeAck.getTradeID() == null) {
            throw new OrchestrationException("No TradeID set in message");
        }
        return order;
    }

    /**
     * Checks the report fields first and the stored order's state last, so a malformed report is
     * rejected even when the order is already terminal.
     */
    protected void validateExecutionReport(ExecutionReport er, Order order) throws OrchestrationException {
        // common validation
        if (er.getExecType() == null) {
            throw new OrchestrationException("No ExecType set in message");
        }
        if (er.getOrdStatus() == null) {
            throw new OrchestrationException("No order status set in message");
        }
        if (er.getExecType() == ExecType.PARTIAL_FILL() || er.getExecType() == ExecType.FILL()) {
            // Fills need LastPx and LastShares unless the status awaits counterpart
            // acknowledgement. For example, a FILL with that status and no LastPx passes, while a
            // PARTIAL_FILL with any other status and no LastPx throws.
            if (!OrdStatus.AWAITS_COUNTERPART_ACKNOWLEDGEMENT().equals(er.getOrdStatus()) && er.getLastPx() == null) {
                throw new OrchestrationException("No LastPx set in (partial)fill message");
            }
            if (!OrdStatus.AWAITS_COUNTERPART_ACKNOWLEDGEMENT().equals(er.getOrdStatus()) && er.getLastShares() == null) {
                throw new OrchestrationException("No LastShares set in (partial)fill message");
            }
        }
        // check status transition of the order
        if (OrderStatusUtil.isTerminal(order.getOrdStatus())) {
            // A report for an order already in a terminal state is rejected, so terminal orders
            // are never modified through this path.
            throw new OrchestrationException("Cannot modify an order in terminal state (" + order.getOrdStatus() + ")");
        }
    }

    /**
     * Fallback used by sendExecutionReportToOrigin when getOrderbyId finds nothing; returning null
     * makes that send fail.
     */
    protected abstract Order retreiveOrder(OrderID orderID);


    /*
     * RFQ VALIDATION
     */

    protected RequestForQuote validateRFQCancelQuoteRequest(CancelQuoteRequest cqr) throws OrchestrationException {

        // The security definition is checked before the RFQID, so a message missing both reports
        // the missing definition.
        validateSecDefParameters(cqr);
        if (cqr.getRFQID() == null) {
            throw new OrchestrationException("No RFQId set in message");
        }
        RequestForQuote rfq = getRFQbyID(cqr.getRFQID());
        if (rfq == null) {
            throw new OrchestrationException("The message must refer to a valid RFQID");
        }

        return rfq;
    }

    protected RequestForQuote validateRFQReport(RFQReport report) throws OrchestrationException {

        // The exec type, status and RFQID are all required before the RFQ lookup. The resolved RFQ
        // is the one the report is sent back to.
        validateSecDefParameters(report);
        if (report.getRFQExecType() == null) {
            throw new OrchestrationException("No RFQExecType set in message");
        }
        if (report.getRFQStatus() == null) {
            throw new OrchestrationException("No rfq status set in message");
        }

        if (report.getRFQID() == null) {
            throw new OrchestrationException("No QuoteID set in message");
        }

        RequestForQuote rfq = getRFQbyID(report.getRFQID());
        if (rfq == null) {
            throw new OrchestrationException("The message must refer to a valid QuoteId (No RFQ Found for QuoteId=" + report.getRFQID() + ")");
        }

        return rfq;
    }

    protected RequestForQuote validateMarketDataSnapshot(MarketDataSnapshot quotes) throws OrchestrationException {

        // The snapshot's RFQID must name a stored RFQ, which becomes the origin the quotes are
        // sent to.
        validateSecDefParameters(quotes);

        if (quotes.getRFQID() == null) {
            throw new OrchestrationException("No QuoteID set in message");
        }

        RequestForQuote rfq = getRFQbyID(quotes.getRFQID());
        if (rfq == null) {
            throw new OrchestrationException("The message must refer to a valid QuoteId (No RFQ Found for QuoteId=" + quotes.getRFQID() + ")");
        }

        return rfq;
    }

    protected RequestForQuote validateRFQNewOrderSingle(NewOrderSingle nos, NegoID parentOrchestrationID) throws OrchestrationException {
        // The RFQ is resolved first, so a bad RFQID fails before any parent or order field is
        // checked. The parent that validateNewOrderSingle returns is not kept.
        RequestForQuote rfq = getRFQbyID(nos.getRFQID());
        if (rfq == null) {
            throw new OrchestrationException("The nos must refer to a valid QuoteID");
        }

        validateNewOrderSingle(nos, parentOrchestrationID);

        return rfq;
    }

    protected RequestForQuote validateRFQExecutionReport(ExecutionReport er) throws OrchestrationException {
        // Only the RFQ lookup is done here; no security definition or status fields are checked.
        RequestForQuote rfq = getRFQbyID(er.getRFQID());
        if (rfq == null) {
            throw new OrchestrationException("The message must refer to a valid QuoteID");
        }
        return rfq;
    }

    protected StructureInterface validateQuoteRequest(QuoteRequest qr, NegoID parentOrchestrationID) throws OrchestrationException {

        // Unlike new order singles, any non-null target must be a directory user with the
        // liquidity provider profile. There is no crosser or orchestrator exemption, and the
        // profile is compared with equals.
        StructureInterface parentSor = validateOrchestratorParent(parentOrchestrationID);

        validateSecDefParameters(qr);

        UserID targetUserID = qr.getMessageRouting().getTargetSubID();
        if (targetUserID != null) {
            User target = null;
            directoryProviderLatencyMonitor.start();
            try {
                target = directoryProvider.getUser(targetUserID);
            } finally {
                directoryProviderLatencyMonitor.stop();
            }
            if (target == null) {
                throw new OrchestrationException("Target user #" + targetUserID + " doesn't exists");
            }
            if (!target.getProfile().equals(Profile.LIQUIDITY_PROVIDER())) {
                throw new OrchestrationException("Target user #" + targetUserID + " is not a Liquidity Provider");
            }
        }

        return parentSor;
    }

    protected RequestForQuote validateRFQUpdateQuoteRequest(UpdateQuoteRequest uqr) throws OrchestrationException {
        // The same rules as cancel: a security definition plus an RFQID that names a stored RFQ.
        validateSecDefParameters(uqr);
        if (uqr.getRFQID() == null) {
            throw new OrchestrationException("No RFQId set in message");
        }
        RequestForQuote rfq = getRFQbyID(uqr.getRFQID());
        if (rfq == null) {
            throw new OrchestrationException("The message must refer to a valid RFQID");
        }
        return rfq;
    }

    @Override
    public void saveState(RFQID rfqId, Map<String, Object> customFields) throws OrchestrationException {
        // Persists custom fields on an RFQ, under the lock of the RFQ's execution group from the
        // provider, inside a persisting transaction.
        RequestForQuote rfq = getRFQbyID(rfqId);
        if (rfq == null) {
            throw new OrchestrationException("The parent must not be null");
        }
        // in order to keep state coherent always lock on RFQ
        ExecutionGroupLock executionGroupLock = executionGroupProvider.getExecutionGroup(rfq);
        // The lock is taken before the persisting transaction begins and is released in the
        // finally block.
        AbstractTransaction transaction = AbstractTransaction.getCurrent();
        executionGroupLock.lock();
        transaction.beginPersistingTransaction();
        try {
            // This step applies only to RFQs not attached to a transaction. Their version pair is
            // moved forward here, before the fields are written.
            if (((TransactionalObject) rfq).getTransaction() == null) {
                // data is not changed in the context of a transaction
                rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
                rfq.getFailoverData().setVersionID(transactionalStore.getNextRequestForQuoteID());
            }
            // Each entry is forced onto the RFQ, so an existing field with the same key is
            // replaced.
            Iterator<Map.Entry<String, Object>> iterator = customFields.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> customFieldEntry = iterator.next();
                rfq.forceCustomField(customFieldEntry.getKey(), customFieldEntry.getValue());
            }
            // Sets the previous version ID to the current version ID before this save;
            // the current version ID then moves forward on the next line.
            rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
            rfq.getFailoverData().setVersionID(transactionalStore.getNextRequestForQuoteID());
            // The RFQ is written and committed inside the persisting transaction. Any exception
            // rolls it back and is logged, not rethrown, so the caller gets no error signal.
            transaction.writeRFQ(rfq);
            transaction.commitPersistingTransaction();
        } catch (Exception e) {
            log.error("Error while saving state on RFQ #" + rfqId, e);
            transaction.rollbackPersistingTransaction();
        } finally {
            executionGroupLock.unlock();
        }
    }

    /**
     * Persists custom fields on an order under its own execution group lock. For pending orders
     * the fields are also copied into the pending data, when present, so both copies carry the
     * same values.
     */
    protected void saveStateForPT(Order order, Map<String, Object> customFields) {
        // PT <-> origin order has to be locked
        AbstractTransaction transaction = AbstractTransaction.getCurrent();
        acquireLock(order);
        try {
            transaction.beginPersistingTransaction();
            try {
                // Only orders not attached to a transaction get their version pair moved forward
                // here, with the next ID from the transactional store.
                if (((TransactionalObject) order).getTransaction() == null) {
                    // data is not changed in the context of a transaction
                    order.getFailoverData().setPreviousVersionID(order.getFailoverData().getVersionID());
                    order.getFailoverData().setVersionID(transactionalStore.getNextOrderID());
                }
                // For example, a PENDING_CANCEL order with pending data receives each field twice,
                // once on the pending data and once on the order; without pending data only the
                // order is updated.
                if (this.isPending(order) == true) {
                    PendingData pendingData = order.getFailoverData().getPendingData();
                    if (pendingData != null) {
                        for (Map.Entry<String, Object> entry : customFields.entrySet()) {
                            pendingData.forceCustomField(entry.getKey(), entry.getValue());
                        }
                    }
                }
                for (Map.Entry<String, Object> entry : customFields.entrySet()) {
                    order.forceCustomField(entry.getKey(), entry.getValue());
                }
                transaction.writeOrder(order);
                transaction.commitPersistingTransaction();
            } catch (Throwable e) {
                log.error("Cannot save State on order #" + order.getOrderID() + " customFields=" + customFields, e);
                transaction.rollbackPersistingTransaction();
            }
        } finally {
            releaseLock(order);
        }
    }

    /**
     * Locks the order's own execution group lock. The order must be an OrderImpl, or the cast
     * throws before any lock is taken.
     */
    public void acquireLock(Order order) {
        ExecutionGroupLock executionGroupLock = ((OrderImpl) order).getExecutionGroupLock();

        // The debug text is only built when debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug("Acquiring lock " + executionGroupLock + " ...");
        }
        executionGroupLock.lock();

        if (log.isDebugEnabled()) {
            log.debug("... " + executionGroupLock + " acquired");
        }
    }

    /**
     * Must pair with acquireLock on the same order; the unlock goes to the same execution group
     * lock object that the order returns.
     */
    public void releaseLock(Order order) {
        ExecutionGroupLock executionGroupLock = ((OrderImpl) order).getExecutionGroupLock();

        if (log.isDebugEnabled()) {
            log.debug("Releasing lock " + executionGroupLock + " ...");
        }
        executionGroupLock.unlock();

        if (log.isDebugEnabled()) {
            log.debug("... " + executionGroupLock + " released");
        }
    }

    /**
     * RFQ and strategy locks work like the order lock but without debug logging, and they need the
     * RequestForQuoteImpl and StrategyImpl classes.
     */
    public void acquireLock(RequestForQuote rfq) {
        ExecutionGroupLock executionGroupLock = ((RequestForQuoteImpl) rfq).getExecutionGroupLock();
        executionGroupLock.lock();
    }

    public void releaseLock(RequestForQuote rfq) {
        ExecutionGroupLock executionGroupLock = ((RequestForQuoteImpl) rfq).getExecutionGroupLock();
        executionGroupLock.unlock();
    }

    @Override
    public void acquireLock(Strategy strategy) {
        ExecutionGroupLock executionGroupLock = ((StrategyImpl) strategy).getExecutionGroupLock();
        executionGroupLock.lock();
    }

    @Override
    public void releaseLock(Strategy strategy) {
        ExecutionGroupLock executionGroupLock = ((StrategyImpl) strategy).getExecutionGroupLock();
        executionGroupLock.unlock();
    }

    /**
     * Always throws. The message names the structure as a routed new order single whatever its
     * actual type.
     */
    protected void throwMissingExecAuthorityException(StructureInterface structureInterface) throws OrchestrationException {
        throw new OrchestrationException("No ExecAuthority set for RoutedNewOrderSingle " + structureInterface);
    }

    @Override
    public void registerOrchestrationBookListener(OrchestratorBookListener listener) {
        // Replaces any earlier book listener. Passing null turns book notifications off.
        orchestratorBookListener = listener;
    }

}
