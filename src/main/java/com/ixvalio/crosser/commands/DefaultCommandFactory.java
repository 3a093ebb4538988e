/*
 * Builds the command that handles each incoming message type, covering single orders, order
 * batches, quotes and the request-for-quote workflow. The superclass receives the buses, user,
 * aggregation and configuration services. This class adds an execution-group provider, used only
 * to choose the new-order command by target engine, and an RFQ book, passed only to the RFQ list
 * command. Most builders attach the given execution group lock to the new command before returning
 * it. The user-status, market-data-request batch, RFQ list and position list builders set no lock,
 * and fifteen message types yield null instead of a command.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.commands.batch.DeleteOrderBatchCommand;
import com.ixvalio.crosser.commands.batch.MarketDataRequestBatchCommand;
import com.ixvalio.crosser.commands.batch.ResumeOrderBatchCommand;
import com.ixvalio.crosser.commands.batch.SuspendOrderBatchCommand;
import com.ixvalio.ibus.IBus;
import com.ixvalio.ibus.InternalIBus;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.aggregation.IncomingMarketDataFilter;
import com.ixvalio.ibus.config.ClusterConfiguration;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.messages.structures.AcceptQuoteRequest;
import com.ixvalio.messages.structures.AliveOrders;
import com.ixvalio.messages.structures.CancelQuoteRequest;
import com.ixvalio.messages.structures.CancelStrategy;
import com.ixvalio.messages.structures.ChangeOperatorRequest;
import com.ixvalio.messages.structures.DiscardQuoteRequest;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequestBatch;
import com.ixvalio.messages.structures.MarketDataSnapshot;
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
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.commands.CommonCommandFactory;
import com.ixvalio.st.commands.UserStatusListCommand;
import com.ixvalio.st.commands.user.PositionListRequestCommand;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.rfq.RfqEngineRfqBook;
import com.ixvalio.st.rfqengine.commands.AcceptQuoteRequestCommand;
import com.ixvalio.st.rfqengine.commands.CancelQuoteRequestCommand;
import com.ixvalio.st.rfqengine.commands.DiscardQuoteRequestCommand;
import com.ixvalio.st.rfqengine.commands.MineQuoteRequestCommand;
import com.ixvalio.st.rfqengine.commands.QuoteCancelCommand;
import com.ixvalio.st.rfqengine.commands.QuoteCommand;
import com.ixvalio.st.rfqengine.commands.QuoteRequestCommand;
import com.ixvalio.st.rfqengine.commands.RFQNewOrderSingleCommand;
import com.ixvalio.st.rfqengine.commands.RequestForQuoteListRequestCommand;
import com.ixvalio.st.rfqengine.commands.TradeQuoteRequestCommand;
import com.ixvalio.st.rfqengine.commands.UpdateQuoteRequestCommand;
import com.ixvalio.st.usermgt.CompatibilityManager;
import com.ixvalio.st.usermgt.UsersManager;

public class DefaultCommandFactory extends CommonCommandFactory {

	/**
	 * Read only when building a new-order command, to learn which engine the order targets. It is
	 * set once in the constructor and never reassigned.
	 */
	private final ExecutionGroupProvider executionGroupProvider;
	/**
	 * Handed only to the RFQ list command built in createRequestForQuoteListRequestCommand.
	 */
	private final RfqEngineRfqBook rfqEngineRfqBook;

	public DefaultCommandFactory(InternalIBus iBusA, IBus iBusG,
			UsersManager usersManager,
			BaseInvokationService iBusBaseInvokationService,
			CompatibilityManager compatibilityManager,
			AggregationEngine aggregationEngine,
			ClusterConfiguration clusterConfiguration, int maxPacketLength,
			IncomingMarketDataFilter incomingMarketDataFilter,
			EngineConfiguration engineConfiguration,
			ExecutionGroupProvider executionGroupProvider,
			RfqEngineRfqBook rfqEngineRfqBook) {

		// The remaining dependencies go to the superclass. usersManager, maxPacketLength,
		// orderBlotterProvider and requestForQuoteBlotterProvider are used below but are not
		// declared in this class.
		super(iBusA, iBusG, usersManager, iBusBaseInvokationService,
				compatibilityManager, aggregationEngine, clusterConfiguration,
				maxPacketLength, incomingMarketDataFilter, engineConfiguration);

		this.executionGroupProvider = executionGroupProvider;
		this.rfqEngineRfqBook = rfqEngineRfqBook;
	}

	/**
	 * The command class depends on the order's target engine, not only on the message type. For
	 * example, an order whose target is RFQ_ENGINE becomes an RFQNewOrderSingleCommand, and an
	 * order aimed at any other engine takes the default branch.
	 */
	@Override
	protected Command createNewOrderSingleCommand(ExecutionGroupLock groupID,
			NewOrderSingle newOrderSingle) {
		Command cmd;

		// Orders targeting the RFQ engine get the RFQ-specific command
		switch (executionGroupProvider.getTargetEngine(newOrderSingle)) {
		case RFQ_ENGINE:
			cmd = new RFQNewOrderSingleCommand(newOrderSingle);
			break;
		default:
			cmd = new NewOrderSingleCommand(newOrderSingle);
		}

		// The lock is set after the switch, so whichever command was chosen carries the same group
		// lock.
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	/**
	 * Like the other single-message builders, this wraps the message in its command and attaches
	 * the caller's execution group lock before returning it.
	 */
	@Override
	protected Command createOrderCancelReplaceRequestCommand(
			ExecutionGroupLock groupID,
			OrderCancelReplaceRequest orderCancelReplaceRequest) {
		Command cmd = new OrderCancelReplaceRequestCommand(
				orderCancelReplaceRequest);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	@Override
	protected Command createOrderCancelRequestCommand(
			ExecutionGroupLock groupID, OrderCancelRequest orderCancelRequest) {
		Command cmd = new OrderCancelRequestCommand(orderCancelRequest);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	@Override
	protected Command createOrderResumeRequestCommand(
			ExecutionGroupLock groupID, OrderResumeRequest orderResumeRequest) {
		Command cmd = new OrderResumeRequestCommand(orderResumeRequest);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	@Override
	protected Command createOrderSuspendRequestCommand(
			ExecutionGroupLock groupID, OrderSuspendRequest orderSuspendRequest) {
		Command cmd = new OrderSuspendRequestCommand(orderSuspendRequest);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	@Override
	protected Command createAcceptQuoteRequestCommand(
			ExecutionGroupLock groupID, AcceptQuoteRequest acceptQuoteRequest) {
		Command cmd = new AcceptQuoteRequestCommand(acceptQuoteRequest);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	/**
	 * Returns null for alive-orders messages: no command is built and the lock argument is not
	 * used.
	 */
	@Override
	protected Command createAliveOrdersCommand(ExecutionGroupLock groupID,
			AliveOrders aliveOrders) {
		return null;
	}

	@Override
	protected Command createCancelQuoteRequestCommand(
			ExecutionGroupLock groupID, CancelQuoteRequest cancelQuoteRequest) {
		Command cmd = new CancelQuoteRequestCommand(cancelQuoteRequest);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	@Override
	protected Command createDiscardQuoteRequestCommand(
			ExecutionGroupLock groupID, DiscardQuoteRequest discardQuoteRequest) {
		Command cmd = new DiscardQuoteRequestCommand(discardQuoteRequest);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	/**
	 * Execution reports also yield null here, as do the market data reports handled just below.
	 */
	@Override
	protected Command createExecutionReportCommand(ExecutionGroupLock groupID,
			ExecutionReport executionReport) {
		return null;
	}

	@Override
	protected Command createMarketDataReportCommand(ExecutionGroupLock groupID,
			MarketDataReport marketDataReport) {
		return null;
	}

	/**
	 * The command is declared with its concrete type, ExecutableMDSCommand, but it is returned as
	 * a plain Command once its lock is set.
	 */
	@Override
	protected Command createMarketDataSnapshotCommand(
			ExecutionGroupLock groupID, MarketDataSnapshot message) {
		ExecutableMDSCommand cmd = new ExecutableMDSCommand(message);
		cmd.setExecutionGroupLock(groupID);

		return cmd;
	}

	@Override
	protected Command createMineQuoteRequestCommand(ExecutionGroupLock groupID,
			MineQuoteRequest mineQuoteRequest) {
		Command cmd = new MineQuoteRequestCommand(mineQuoteRequest);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	/**
	 * Besides the request, the list command receives the inherited order blotter provider and the
	 * maxPacketLength value given to the constructor.
	 */
	@Override
	protected Command createOrderListRequestCommand(ExecutionGroupLock groupID,
			OrderListRequest orderListRequest) {
		Command cmd = new OrderListRequestCommand(orderListRequest,
				orderBlotterProvider, maxPacketLength);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	/**
	 * The second constructor argument is fixed at false for every cancel batch this factory
	 * builds.
	 */
	@Override
	protected Command createOrderCancelRequestBatchCommand(
			ExecutionGroupLock groupID,
			OrderCancelRequestBatch orderCancelRequestBatch) {
		DeleteOrderBatchCommand cmd = new DeleteOrderBatchCommand(orderCancelRequestBatch, false);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	/**
	 * The resume and suspend batch builders follow the single-order pattern: one command per batch
	 * message, with the caller's lock attached.
	 */
	@Override
	protected Command createOrderResumeRequestBatchCommand(
			ExecutionGroupLock groupID,
			OrderResumeRequestBatch orderResumeRequestBatch) {
		ResumeOrderBatchCommand cmd = new ResumeOrderBatchCommand(orderResumeRequestBatch);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	@Override
	protected Command createOrderSuspendRequestBatchCommand(
			ExecutionGroupLock groupID,
			OrderSuspendRequestBatch orderSuspendRequestBatch) {
		SuspendOrderBatchCommand cmd = new SuspendOrderBatchCommand(orderSuspendRequestBatch);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	@Override
	protected Command createQuoteRequestCommand(ExecutionGroupLock groupID,
			QuoteRequest quoteRequest) {
		Command cmd = new QuoteRequestCommand(quoteRequest);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	/**
	 * RFQ reports and, just below, security message sets yield null.
	 */
	@Override
	protected Command createRFQReportCommand(ExecutionGroupLock groupID,
			RFQReport rFQReport) {
		return null;
	}

	@Override
	protected Command createSecurityMessageSetCommand(
			ExecutionGroupLock groupID, SecurityMessageSet securityMessageSet) {
		return null;
	}

	/**
	 * Trade acknowledgements are wrapped and locked like the order commands.
	 */
	@Override
	protected Command createTradeAcknowledgementCommand(
			ExecutionGroupLock groupID,
			TradeAcknowledgement tradeAcknowledgement) {
		Command cmd = new TradeAcknowledgementCommand(tradeAcknowledgement);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	@Override
	protected Command createTradeQuoteRequestCommand(
			ExecutionGroupLock groupID, TradeQuoteRequest tradeQuoteRequest) {
		Command cmd = new TradeQuoteRequestCommand(tradeQuoteRequest);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	@Override
	protected Command createUpdateQuoteRequestCommand(
			ExecutionGroupLock groupID, UpdateQuoteRequest updateQuoteRequest) {
		Command cmd = new UpdateQuoteRequestCommand(updateQuoteRequest);
		cmd.setExecutionGroupLock(groupID);
		return cmd;
	}

	/**
	 * Change-operator requests yield null.
	 */
	@Override
	protected Command createChangeOperatorRequestCommand(
			ExecutionGroupLock groupID,
			ChangeOperatorRequest changeOperatorRequest) {

		return null;
	}

	/**
	 * Unlike most builders, this sets no execution group lock. The command is built from the
	 * status list, the users manager and maxPacketLength.
	 */
	@Override
	protected Command createUserStatusListCommand(ExecutionGroupLock groupID,
			UserStatusList userStatusList) {
		return new UserStatusListCommand(userStatusList, usersManager,
				maxPacketLength);
	}

	/**
	 * The executionGroup argument is ignored, and the command receives only the batch message.
	 */
	@Override
	protected Command createMarketDataRequestBatchCommand(
			ExecutionGroupLock executionGroup,
			MarketDataRequestBatch marketDataRequestBatch) {
		return new MarketDataRequestBatchCommand(marketDataRequestBatch);
	}

	/**
	 * Both matching suspend and resume batches yield null.
	 */
	@Override
	protected Command createSuspendMatchingRequestBatchCommand(
			ExecutionGroupLock executionGroup,
			SuspendMatchingRequestBatch suspendMatchingRequestBatch) {
		return null;
	}

	@Override
	protected Command createResumeMatchingRequestBatchCommand(
			ExecutionGroupLock executionGroup,
			ResumeMatchingRequestBatch resumeMatchingRequestBatch) {
		return null;
	}

	/**
	 * The only builder that uses rfqEngineRfqBook. It also passes the inherited RFQ blotter
	 * provider, the users manager and maxPacketLength, and sets no execution group lock.
	 */
	@Override
	protected Command createRequestForQuoteListRequestCommand(
			ExecutionGroupLock executionGroup,
			RequestForQuoteListRequest requestForQuoteListRequest) {
		return new RequestForQuoteListRequestCommand(requestForQuoteListRequest,
				usersManager, requestForQuoteBlotterProvider, maxPacketLength,
				rfqEngineRfqBook);
	}

	/**
	 * executionGroup is ignored here; the command gets only the request and maxPacketLength.
	 */
	@Override
	protected Command createPositionListRequestCommand(
			ExecutionGroupLock executionGroup,
			PositionListRequest positionListRequest) {
		return new PositionListRequestCommand(positionListRequest,
				maxPacketLength);
	}

	/**
	 * Quote messages and, below, quote cancels are wrapped and given the caller's lock.
	 */
	@Override
	protected Command createQuoteMessageCommand(ExecutionGroupLock executionGroup,
			QuoteMessage quoteMessage) {
		QuoteCommand c = new QuoteCommand(quoteMessage);
		c.setExecutionGroupLock(executionGroup);
		return c;
	}

	@Override
	protected Command createQuoteCancelCommand(ExecutionGroupLock executionGroup, QuoteCancel quoteCancel) {
		Command cmd = new QuoteCancelCommand(quoteCancel);
		cmd.setExecutionGroupLock(executionGroup);
		return cmd;
	}

	/**
	 * From here to the end of the class, every builder returns null without using its arguments.
	 * This covers quote status reports, strategies, RFQ and order actions, and strategy lists and
	 * reports.
	 */
	@Override
	protected Command createQuoteStatusReportCommand(ExecutionGroupLock executionGroup, QuoteStatusReport quoteStatusReport) {
		return null;
	}

	@Override
	protected Command createCancelStrategyCommand(ExecutionGroupLock executionGroup, CancelStrategy cancelStrategy) {
		return null;
	}

	@Override
	protected Command createNewStrategyCommand(ExecutionGroupLock executionGroup, NewStrategy newStrategy) {
		return null;
	}

	@Override
	protected Command createRFQActionCommand(ExecutionGroupLock executionGroup, RFQAction rFQAction) {
		return null;
	}

	@Override
	protected Command createOrderActionCommand(ExecutionGroupLock executionGroup, OrderAction orderAction) {
		return null;
	}

	@Override
	protected Command createStrategyListRequestCommand(ExecutionGroupLock executionGroup, StrategyListRequest strategyListRequest) {
		return null;
	}

	@Override
	protected Command createStrategyReportCommand(ExecutionGroupLock executionGroup, StrategyReport strategyReport) {
		return null;
	}
	
}
