/*
 * Test factory on top of CommonCommandFactory in which only NewOrderSingle messages yield a real
 * command: a TestNewOrderSingleCommand built from the latch and the success, skipped and refused
 * flags held here. Every other overridden create method returns null, so those message types
 * produce no command from this factory. Tests configure the latch and flags before a message is
 * dispatched. Their values are read when the command is created, so later changes leave already
 * built commands untouched.
 */
package com.ixvalio.st.commands;

import com.ixvalio.ibus.IBus;
import com.ixvalio.ibus.InternalIBus;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.aggregation.IncomingMarketDataFilter;
import com.ixvalio.ibus.config.ClusterConfiguration;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.structures.AcceptQuoteRequest;
import com.ixvalio.messages.structures.AliveOrders;
import com.ixvalio.messages.structures.CancelQuoteRequest;
import com.ixvalio.messages.structures.CancelStrategy;
import com.ixvalio.messages.structures.ChangeOperatorRequest;
import com.ixvalio.messages.structures.DiscardQuoteRequest;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequestBatch;
import com.ixvalio.messages.structures.MineQuoteRequest;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.NewStrategy;
import com.ixvalio.messages.structures.OrderAction;
import com.ixvalio.messages.structures.OrderCancelReplaceRequest;
import com.ixvalio.messages.structures.OrderCancelRequest;
import com.ixvalio.messages.structures.OrderCancelRequestBatch;
import com.ixvalio.messages.structures.OrderListRequest;
import com.ixvalio.messages.structures.OrderResumeRequest;
import com.ixvalio.messages.structures.OrderResumeRequestBatch;
import com.ixvalio.messages.structures.OrderSuspendRequest;
import com.ixvalio.messages.structures.OrderSuspendRequestBatch;
import com.ixvalio.messages.structures.PositionListRequest;
import com.ixvalio.messages.structures.QuoteCancel;
import com.ixvalio.messages.structures.QuoteMessage;
import com.ixvalio.messages.structures.QuoteRequest;
import com.ixvalio.messages.structures.QuoteStatusReport;
import com.ixvalio.messages.structures.RFQAction;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.RequestForQuoteListRequest;
import com.ixvalio.messages.structures.ResumeMatchingRequestBatch;
import com.ixvalio.messages.structures.SecurityMessageSet;
import com.ixvalio.messages.structures.StrategyListRequest;
import com.ixvalio.messages.structures.StrategyReport;
import com.ixvalio.messages.structures.SuspendMatchingRequestBatch;
import com.ixvalio.messages.structures.TradeAcknowledgement;
import com.ixvalio.messages.structures.TradeQuoteRequest;
import com.ixvalio.messages.structures.UpdateQuoteRequest;
import com.ixvalio.messages.structures.UserStatusList;
import com.ixvalio.messages.structures.UserStatusListRequest;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.orchestration.AbstractOrchestrator;
import com.ixvalio.st.usermgt.CompatibilityManager;
import com.ixvalio.st.usermgt.UsersManager;

import java.util.concurrent.CountDownLatch;

public class TestCommandFactory extends CommonCommandFactory {

    /**
     * Handed by reference to each new order command, which counts it down on successful execution.
     * A test can create it with a count of 3 and await it to block until three orders have
     * executed. When it is null, commands count nothing down.
     */
    private CountDownLatch latch = null;
    /**
     * When false, new order commands throw inside execute, roll back the persisting transaction
     * and reject themselves, which raises the shared rejected counter instead of counting down the
     * latch.
     */
    private boolean success = true;
    /**
     * Skipped wins over refused when the command picks its execCode, so setting both gives
     * SKIPPED.
     */
    private boolean skipped = false;
    /**
     * Only takes effect when skipped is false; the command's execCode then becomes REFUSED instead
     * of ACCEPTED.
     */
    private boolean refused = false;

    /**
     * Forwards the buses, user manager, configuration objects and packet length to
     * CommonCommandFactory. The flags start as success with no skip or refusal, and with no latch.
     */
    public TestCommandFactory(InternalIBus internalIBus, IBus iBus, UsersManager aUserManager, BaseInvokationService baseInvokationService, CompatibilityManager compatibilityManager, AbstractOrchestrator aorchestrator, AggregationEngine aggregationEngine, ClusterConfiguration clusterConfiguration, int maxPacketLength,
                              IncomingMarketDataFilter incomingMarketDataFilter, EngineConfiguration engineConfiguration) {
        super(internalIBus, iBus, aUserManager, baseInvokationService, compatibilityManager, aggregationEngine, clusterConfiguration, maxPacketLength, incomingMarketDataFilter, engineConfiguration);

    }

    /**
     * Must be set before the order message is turned into a command, since the latch reference is
     * copied into the command at creation.
     */
    public void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    public CountDownLatch getLatch() {
        return this.latch;
    }

    /**
     * Affects only commands created after the call.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Affects only commands created after the call.
     */
    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public boolean isSkipped() {
        return skipped;
    }

    /**
     * Affects only commands created after the call.
     */
    public void setRefused(boolean refused) {
        this.refused = refused;
    }

    public boolean isRefused() {
        return refused;
    }

    /**
     * Takes a snapshot of the current latch and flags into a new command. Each command therefore
     * keeps the configuration in force when it was made, regardless of later setter calls.
     */
    @Override protected Command createNewOrderSingleCommand(ExecutionGroupLock groupID, NewOrderSingle newOrderSingle) {
        return new TestNewOrderSingleCommand(newOrderSingle, latch, success, skipped, refused);
    }

    /**
     * Quote request handling (cancel, discard, mine, accept, update, trade) yields no command
     * here. Tests that send these messages get null back from this factory.
     */
    @Override protected Command createCancelQuoteRequestCommand(ExecutionGroupLock groupID, CancelQuoteRequest cancelQuoteRequest) {
        return null;
    }

    @Override protected Command createDiscardQuoteRequestCommand(ExecutionGroupLock groupID, DiscardQuoteRequest discardQuoteRequest) {
        return null;
    }

    @Override protected Command createMineQuoteRequestCommand(ExecutionGroupLock groupID, MineQuoteRequest mineQuoteRequest) {
        return null;
    }

    /**
     * List and query requests for orders, RFQs, positions, strategies and user statuses also
     * return null, so no reply traffic is produced in these tests.
     */
    @Override protected Command createOrderListRequestCommand(ExecutionGroupLock groupID, OrderListRequest orderListRequest) {
        return null;
    }

    @Override
    protected Command createRequestForQuoteListRequestCommand(ExecutionGroupLock executionGroup, RequestForQuoteListRequest requestForQuoteListRequest) {
        return null;
    }

    @Override protected Command createChangeOperatorRequestCommand(ExecutionGroupLock groupID, ChangeOperatorRequest changeOperatorRequest) {
        return null;
    }

    @Override protected Command createAcceptQuoteRequestCommand(ExecutionGroupLock groupID, AcceptQuoteRequest acceptQuoteRequest) {
        return null;
    }

    /**
     * Order modification requests, single and batch, return null. Only new order submission is
     * exercised through this factory.
     */
    @Override protected Command createOrderCancelReplaceRequestCommand(ExecutionGroupLock groupID, OrderCancelReplaceRequest orderCancelReplaceRequest) {
        return null;
    }

    @Override protected Command createOrderCancelRequestCommand(ExecutionGroupLock groupID, OrderCancelRequest orderCancelRequest) {
        return null;
    }

    @Override protected Command createOrderResumeRequestCommand(ExecutionGroupLock groupID, OrderResumeRequest orderResumeRequest) {
        return null;
    }

    @Override protected Command createOrderSuspendRequestBatchCommand(ExecutionGroupLock groupID, OrderSuspendRequestBatch orderSuspendRequestBatch) {
        return null;
    }

    @Override protected Command createOrderCancelRequestBatchCommand(ExecutionGroupLock groupID, OrderCancelRequestBatch orderCancelRequestBatch) {
        return null;
    }

    @Override protected Command createOrderResumeRequestBatchCommand(ExecutionGroupLock groupID, OrderResumeRequestBatch orderResumeRequestBatch) {
        return null;
    }

    @Override protected Command createOrderSuspendRequestCommand(ExecutionGroupLock groupID, OrderSuspendRequest orderSuspendRequest) {
        return null;
    }

    @Override protected Command createUpdateQuoteRequestCommand(ExecutionGroupLock groupID, UpdateQuoteRequest updateQuoteRequest) {
        return null;
    }

    /**
     * Inbound reports such as alive orders, execution reports, market data and security sets
     * return null, so reports reaching the factory are not processed.
     */
    @Override protected Command createAliveOrdersCommand(ExecutionGroupLock groupID, AliveOrders aliveOrders) {
        return null;
    }

    @Override protected Command createExecutionReportCommand(ExecutionGroupLock groupID, ExecutionReport executionReport) {
        return null;
    }

    @Override protected Command createMarketDataReportCommand(ExecutionGroupLock groupID, MarketDataReport marketDataReport) {
        return null;
    }

    @Override protected Command createQuoteRequestCommand(ExecutionGroupLock groupID, QuoteRequest quoteRequest) {
        return null;
    }

    @Override protected Command createRFQReportCommand(ExecutionGroupLock groupID, RFQReport rFQReport) {
        return null;
    }

    @Override protected Command createSecurityMessageSetCommand(ExecutionGroupLock groupID, SecurityMessageSet securityMessageSet) {
        return null;
    }

    @Override protected Command createTradeAcknowledgementCommand(ExecutionGroupLock groupID, TradeAcknowledgement tradeAcknowledgement) {
        return null;
    }

    @Override protected Command createTradeQuoteRequestCommand(ExecutionGroupLock groupID, TradeQuoteRequest tradeQuoteRequest) {
        return null;
    }

    @Override protected Command createUserStatusListRequestCommand(ExecutionGroupLock groupLock, UserStatusListRequest userStatusListRequest) {
		return null;
	}

    /**
     * Batch matching and market data requests return null as well.
     */
    @Override protected Command createMarketDataRequestBatchCommand(ExecutionGroupLock executionGroup, MarketDataRequestBatch marketDataRequestBatch) {
        return null;
    }

    @Override protected Command createSuspendMatchingRequestBatchCommand(ExecutionGroupLock executionGroup, SuspendMatchingRequestBatch suspendMatchingRequestBatch) {
        return null;
    }

    @Override protected Command createResumeMatchingRequestBatchCommand(ExecutionGroupLock executionGroup, ResumeMatchingRequestBatch resumeMatchingRequestBatch) {
        return null;
    }

    @Override protected Command createPositionListRequestCommand(ExecutionGroupLock executionGroup, PositionListRequest positionListRequest) {
        return null;
    }

    /**
     * Quote messages, quote cancels and quote status reports return null, keeping the quoting path
     * out of these tests.
     */
    @Override protected Command createQuoteMessageCommand(ExecutionGroupLock executionGroup, QuoteMessage quoteMessage) {
        return null;
    }

    @Override protected Command createQuoteCancelCommand(ExecutionGroupLock executionGroup, QuoteCancel quoteCancel) {
        return null;
    }

    @Override protected Command createQuoteStatusReportCommand(ExecutionGroupLock executionGroup, QuoteStatusReport quoteStatusReport) {
        return null;
    }

    /**
     * Strategy lifecycle messages and RFQ or order actions return null.
     */
    @Override protected Command createNewStrategyCommand(ExecutionGroupLock executionGroup, NewStrategy newStrategy) {
        return null;
    }

    @Override protected Command createCancelStrategyCommand(ExecutionGroupLock executionGroup, CancelStrategy cancelStrategy) {
        return null;
    }

    @Override protected Command createRFQActionCommand(ExecutionGroupLock executionGroup, RFQAction rFQAction) {
        return null;
    }

    @Override protected Command createOrderActionCommand(ExecutionGroupLock executionGroup, OrderAction orderAction) {
        return null;
    }

    @Override protected Command createStrategyListRequestCommand(ExecutionGroupLock executionGroup, StrategyListRequest strategyListRequest) {
        return null;
    }

    @Override protected Command createStrategyReportCommand(ExecutionGroupLock executionGroup, StrategyReport strategyReport) {
        return null;
    }

    /**
     * User status lists return null here, so UserStatusListCommand is never built by this factory.
     */
    @Override
    protected Command createUserStatusListCommand(ExecutionGroupLock executionGroup, UserStatusList msg) {
        return null;
    }
}
