/*
 * Turns each decoded inbound message into the Command that will handle it, and gives that command
 * the service it needs. The constructor reads controllers and providers from the public and
 * internal bus once and keeps them in final fields. Each create method then builds a command from
 * the message plus one or more of those fields, mostly as a new object per call. Market data
 * snapshots are the exception: each thread reuses one command instance, so the object a thread
 * gets back is reset by that thread's next snapshot call. The execution group lock passed to every
 * create method is ignored except for chat actions.
 */
package com.ixvalio.st.commands;

import com.ixvalio.ibus.IBus;
import com.ixvalio.ibus.InternalIBus;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.aggregation.IncomingMarketDataFilter;
import com.ixvalio.ibus.blotter.OrderBlotterProvider;
import com.ixvalio.ibus.blotter.RequestForQuoteBlotterProvider;
import com.ixvalio.ibus.blotter.StrategyBlotterProvider;
import com.ixvalio.ibus.blotter.TradeBlotterProvider;
import com.ixvalio.ibus.config.ClusterConfiguration;
import com.ixvalio.ibus.execution.ExecutionProvider;
import com.ixvalio.ibus.execution.MonitoredExecutionProvider;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.holiday.HolidayProvider;
import com.ixvalio.ibus.instruments.InstrumentProvider;
import com.ixvalio.ibus.marketview.MarketViewProvider;
import com.ixvalio.ibus.negotiation.NegotiationController;
import com.ixvalio.ibus.orchestration.OrchestratorRuleListProvider;
import com.ixvalio.ibus.ordercontrol.OrderController;
import com.ixvalio.ibus.replication.NodeController;
import com.ixvalio.ibus.routing.DistributionProvider;
import com.ixvalio.ibus.stp.StpController;
import com.ixvalio.ibus.supervision.SupervisionProvider;
import com.ixvalio.ibus.tradingsession.TradingSessionMaster;
import com.ixvalio.ibus.tradingsession.TradingSessionProvider;
import com.ixvalio.messages.structures.AdministrativeMessage;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.CancelPositionRequest;
import com.ixvalio.messages.structures.ChangeNegotiationStateRequest;
import com.ixvalio.messages.structures.ChangeUserSettingsRequest;
import com.ixvalio.messages.structures.ChatAction;
import com.ixvalio.messages.structures.ConversationListRequest;
import com.ixvalio.messages.structures.CustomMessage;
import com.ixvalio.messages.structures.ExecutionReportList;
import com.ixvalio.messages.structures.GatewayRestate;
import com.ixvalio.messages.structures.HolidayListRequest;
import com.ixvalio.messages.structures.Logon;
import com.ixvalio.messages.structures.Logout;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataRequestBatch;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.MarketDataSnapshotBatch;
import com.ixvalio.messages.structures.MarketViewChangeRequest;
import com.ixvalio.messages.structures.MarketViewListRequest;
import com.ixvalio.messages.structures.NodeStatusRequest;
import com.ixvalio.messages.structures.OrchestratorRuleListRequest;
import com.ixvalio.messages.structures.OrderList;
import com.ixvalio.messages.structures.PartyListRequest;
import com.ixvalio.messages.structures.PositionRequest;
import com.ixvalio.messages.structures.PositionRequestBatch;
import com.ixvalio.messages.structures.RPCRequest;
import com.ixvalio.messages.structures.RequestForQuoteList;
import com.ixvalio.messages.structures.SecurityClassListRequest;
import com.ixvalio.messages.structures.SecurityList;
import com.ixvalio.messages.structures.SecurityListRequest;
import com.ixvalio.messages.structures.ServerInfo;
import com.ixvalio.messages.structures.SupervisionCancelRequest;
import com.ixvalio.messages.structures.SupervisionRequest;
import com.ixvalio.messages.structures.TradeAcknowledgementReport;
import com.ixvalio.messages.structures.TradeCancelRequest;
import com.ixvalio.messages.structures.TradeCorrectRequest;
import com.ixvalio.messages.structures.TradeCreateRequest;
import com.ixvalio.messages.structures.TradeListRequest;
import com.ixvalio.messages.structures.TradingSessionList;
import com.ixvalio.messages.structures.TradingSessionListRequest;
import com.ixvalio.messages.structures.TradingSessionStatus;
import com.ixvalio.messages.structures.UserStatusListRequest;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.st.commands.marketdata.CancelMarketDataRequestCommand;
import com.ixvalio.st.commands.marketdata.MarketDataRequestBatchCommand;
import com.ixvalio.st.commands.marketdata.MarketDataRequestCommand;
import com.ixvalio.st.commands.marketdata.MarketDataSnapshotCommand;
import com.ixvalio.st.commands.rpc.RPCRequestCommand;
import com.ixvalio.st.commands.tradingsession.TradingSessionListCommand;
import com.ixvalio.st.commands.tradingsession.TradingSessionListRequestCommand;
import com.ixvalio.st.commands.tradingsession.TradingSessionStatusCommand;
import com.ixvalio.st.commands.user.ChangeNegotiationStateRequestCommand;
import com.ixvalio.st.commands.user.ChangeUserSettingsRequestCommand;
import com.ixvalio.st.commands.user.ChatActionCommand;
import com.ixvalio.st.commands.user.ConversationListRequestCommand;
import com.ixvalio.st.commands.user.ExecutionReportListCommand;
import com.ixvalio.st.commands.user.GatewayRestateCommand;
import com.ixvalio.st.commands.user.HolidayListRequestCommand;
import com.ixvalio.st.commands.user.LogonCommand;
import com.ixvalio.st.commands.user.LogoutCommand;
import com.ixvalio.st.commands.user.MarketViewChangeRequestCommand;
import com.ixvalio.st.commands.user.MarketViewListRequestCommand;
import com.ixvalio.st.commands.user.PartyListRequestCommand;
import com.ixvalio.st.commands.user.SecurityClassListRequestCommand;
import com.ixvalio.st.commands.user.SecurityListCommand;
import com.ixvalio.st.commands.user.SecurityListRequestCommand;
import com.ixvalio.st.commands.user.ServerInfoCommand;
import com.ixvalio.st.commands.user.SupervisionCancelRequestCommand;
import com.ixvalio.st.commands.user.SupervisionRequestCommand;
import com.ixvalio.st.commands.user.TradeCancelRequestCommand;
import com.ixvalio.st.commands.user.TradeCorrectRequestCommand;
import com.ixvalio.st.commands.user.TradeCreateRequestCommand;
import com.ixvalio.st.commands.user.TradeListRequestCommand;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.usermgt.CompatibilityManager;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.util.Expirable;

/**
 * Abstract, so it is only used through a subclass; the fields are protected final, which lets
 * subclass code read the same wired services without fetching them from the buses again.
 */
public abstract class CommonCommandFactory extends CommandFactory
{
   public static final String TECHNICAL_INCIDENT = "Technical incident.";
   public static final String UNKOWN_SENDER_SUB_ID = "Unkown senderSubID.";

   protected final UsersManager usersManager;
   protected final InstrumentProvider instrumentProvider;
   protected final BaseInvokationService baseInvokationService;
   protected final OrchestratorRuleListProvider orderRuleListProvider;
   protected final OrchestratorRuleListProvider rfqRuleListProvider;
   protected final HolidayProvider holidaysProvider;
   protected final RequestForQuoteBlotterProvider requestForQuoteBlotterProvider;
   protected final OrderBlotterProvider orderBlotterProvider;
   protected final TradeBlotterProvider tradeBlotterProvider;
   protected final MarketViewProvider marketViewProvider;
   protected final ExecutionProvider executionProvider;
   protected final StpController stpController;
   protected final NegotiationController negotiationController;
   protected final AggregationEngine aggregationEngine;
   protected final OrderController orderController;
   protected final NodeController nodeController;
   protected final ClusterConfiguration clusterConfiguration;
   protected final CompatibilityManager compatibilityManager;
   protected final SupervisionProvider supervisionHandler;
   protected final int maxPacketLength;
   protected final IncomingMarketDataFilter incomingMarketDataFilter;
   protected final EngineConfiguration engineConfiguration;
   protected final DistributionProvider distributionProvider;
   protected final StrategyBlotterProvider strategyBlotterProvider;
   protected final TradingSessionProvider tradingSessionProvider;
   protected final TradingSessionMaster tradingSessionMaster;

   /**
    * Fills every final field in one pass. Most services come from aIBus, while the negotiation
    * controller, market view provider, both orchestrator rule list providers and the supervision
    * provider come from aInternalIBus. The rest are taken straight from the arguments. The buses
    * are only read here and not kept, so a service the buses replace later is not seen by commands
    * built by this factory.
    */
   public CommonCommandFactory(
           final InternalIBus aInternalIBus,
           final IBus aIBus,
           final UsersManager aUserManager,
           final BaseInvokationService aBaseInvokationService,
           final CompatibilityManager aCompatibilityManager,
           final AggregationEngine aAggregationEngine,
           final ClusterConfiguration aClusterConfiguration,
           final int aMaxPacketLength,
           final IncomingMarketDataFilter aIncomingMarketDataFilter,
           final EngineConfiguration aEngineConfiguration)
   {
      this.orderController = aIBus.getOrderController();
      this.nodeController = aIBus.getNodeController();
      this.usersManager = aUserManager;
      this.instrumentProvider = aIBus.getInstrumentProvider();
      this.baseInvokationService = aBaseInvokationService;
      this.orderBlotterProvider = aIBus.getOrderBlotterProvider();
      this.requestForQuoteBlotterProvider = aIBus.getRequestForQuoteBlotterProvider();
      this.tradeBlotterProvider = aIBus.getTradeBlotterProvider();
      this.stpController = aIBus.getStpController();
      this.negotiationController = aInternalIBus.getNegotiationController();
      this.maxPacketLength = aMaxPacketLength;
      this.marketViewProvider = aInternalIBus.getMarketViewProvider();
      // The execution provider from the bus is wrapped once in a MonitoredExecutionProvider, and
      // the wrapper is what gets stored. ExecutionReportListCommand therefore receives the
      // wrapper, not the bus provider itself.
      this.executionProvider = new MonitoredExecutionProvider(aIBus.getExecutionProvider());
      
      // The order and RFQ orchestrator rule lists come from two separate internal providers; both
      // are handed together to the rule list request command below.
      this.orderRuleListProvider = aInternalIBus.getOrderOrchestratorRuleListProvider();
      this.rfqRuleListProvider = aInternalIBus.getRFQOrchestratorRuleListProvider();
      this.aggregationEngine = aAggregationEngine;
      this.holidaysProvider = aIBus.getHolidayProvider();
      this.compatibilityManager = aCompatibilityManager;
      this.supervisionHandler = aInternalIBus.getSupervisionProvider();
      this.clusterConfiguration = aClusterConfiguration;
      this.incomingMarketDataFilter = aIncomingMarketDataFilter;
      this.engineConfiguration = aEngineConfiguration;
      this.distributionProvider = aIBus.getDistributionProvider();
      this.strategyBlotterProvider = aIBus.getStrategyBlotterProvider();
      this.tradingSessionProvider = aIBus.getTradingSessionProvider();
      // tradingSessionMaster is only set when the session provider is also a TradingSessionMaster,
      // and is then the same object. For example, a node whose provider is a plain
      // TradingSessionProvider ends up with tradingSessionMaster == null, while
      // tradingSessionProvider is still set in both cases.
      if (this.tradingSessionProvider instanceof TradingSessionMaster)
      {
    	  this.tradingSessionMaster = (TradingSessionMaster)this.tradingSessionProvider;
      }
      else
      {
    	  this.tradingSessionMaster = null;
      }
   }

   // ================================================================================================================================================
   // market data
   // ================================================================================================================================================
   @Override
   protected Command createMarketDataRequestCommand(
           ExecutionGroupLock groupID, final MarketDataRequest m)
   {
      return new MarketDataRequestCommand(m);
   }

   @Override
   protected Command createCancelMarketDataRequestCommand(
           ExecutionGroupLock groupID, final CancelMarketDataRequest m)
   {
      return new CancelMarketDataRequestCommand(m);
   }

   /*
    * Thread local variable containing a pool for MarketDataSnapshotCommand
    */
   private final ThreadLocal<MarketDataSnapshotCommand> marketDataSnapshotCommandPool = new ThreadLocal<MarketDataSnapshotCommand>()
   {
      // initialValue runs on the first get() made by each thread, so every thread lazily gets its
      // own MarketDataSnapshotCommand and no instance is shared between threads.
      @Override
      protected MarketDataSnapshotCommand initialValue()
      {
         return new MarketDataSnapshotCommand();
      }
   };

   /**
    * The MarketDataSnapshot is the only message in this factory which uses a pooled command. Use of a thread local variable avoids the need for
    * synchronization when accessing the particular pool accessed by any one thread.
    *
    * The pooled command is recycled and then given the new message each time.
    */
   @Override
   protected Command createMarketDataSnapshotCommand(
           ExecutionGroupLock groupID, final MarketDataSnapshot m)
   {
      // Returns this thread's single instance, created on first use; the pool never holds more
      // than one command per thread.
      final MarketDataSnapshotCommand marketDataSnapshotCommand = marketDataSnapshotCommandPool
              .get();
      // The same object serves every snapshot on this thread, so it is recycled before it takes
      // the new message. A caller still holding the command returned by the previous call on this
      // thread will see it changed, so each snapshot command must be finished with before the next
      // one is created on the same thread.
      marketDataSnapshotCommand.recycle();
      marketDataSnapshotCommand.setMessage(m);
      return marketDataSnapshotCommand;
   }

   // ================================================================================================================================================
   // administrative
   // ================================================================================================================================================
   @Override
   protected Command createPartyListRequestCommand(ExecutionGroupLock groupID,
           final PartyListRequest aPartyListRequest)
   {
      // Of the list request commands, only the party list one is also given the compatibility
      // manager. Like the other list commands here, it receives maxPacketLength from the factory's
      // constructor argument.
      return new PartyListRequestCommand(aPartyListRequest,
              this.compatibilityManager, this.maxPacketLength);
   }

   @Override
   protected Command createSecurityClassListRequestCommand(
           ExecutionGroupLock groupID,
           final SecurityClassListRequest aSecurityClassListRequest)
   {
      // Gets only the request and maxPacketLength and no provider from the buses.
      return new SecurityClassListRequestCommand(aSecurityClassListRequest,
              this.maxPacketLength);

   }

   @Override
   protected Command createSecurityListRequestCommand(
           ExecutionGroupLock groupID,
           final SecurityListRequest aSecurityListRequest)
   {
      return new SecurityListRequestCommand(aSecurityListRequest,
              this.maxPacketLength);
   }

   @Override
   protected Command createTradeListRequestCommand(ExecutionGroupLock groupID,
           final TradeListRequest aTradeListRequest)
   {
      // Gets the trade blotter provider taken from aIBus at construction, plus maxPacketLength.
      return new TradeListRequestCommand(aTradeListRequest,
              this.tradeBlotterProvider, this.maxPacketLength);
   }

   @Override
   protected Command createLogonCommand(ExecutionGroupLock groupID,
           final Logon aLogon)
   {
      return new LogonCommand(aLogon);
   }

   @Override
   protected Command createLogoutCommand(ExecutionGroupLock groupID,
           final Logout aLogout)
   {
      return new LogoutCommand(aLogout);
   }

   @Override
   protected Command createCustomMessageCommand(ExecutionGroupLock groupID,
           final CustomMessage aCustomMessage)
   {
      return new CustomMessageCommand(aCustomMessage);
   }

   @Override
   protected Command createNodeStatusRequestCommand(
           ExecutionGroupLock groupID,
           final NodeStatusRequest aNodeStatusRequest)
   {
      // Node status is answered using both the replication node controller and the cluster
      // configuration given to the constructor.
      return new NodeStatusRequestCommand(aNodeStatusRequest,
              this.nodeController, this.clusterConfiguration);
   }

   @Override
   protected Command createMarketViewChangeRequestCommand(
           ExecutionGroupLock groupID,
           final MarketViewChangeRequest aMarketViewChangeRequest)
   {
      // The change and list market view commands share the same marketViewProvider from the
      // internal bus.
      return new MarketViewChangeRequestCommand(aMarketViewChangeRequest,
              this.marketViewProvider);
   }

   @Override
   protected Command createMarketViewListRequestCommand(
           ExecutionGroupLock groupID,
           final MarketViewListRequest aMarketViewListRequest)
   {
      return new MarketViewListRequestCommand(aMarketViewListRequest,
              this.marketViewProvider);
   }

   @Override
   protected Command createOrchestratorRuleListRequestCommand(
           ExecutionGroupLock groupID,
           final OrchestratorRuleListRequest anOrchestratorRuleListRequest)
   {
      // The order rule provider is passed before the RFQ rule provider; swapping them would swap
      // which list the command reads for each kind of rule.
      return new OrchestratorRuleListRequestCommand(
              anOrchestratorRuleListRequest, this.orderRuleListProvider, this.rfqRuleListProvider);
   }

   @Override
   protected Command createAdministrativeMessageCommand(
           ExecutionGroupLock groupID, final AdministrativeMessage aMessage)
   {
      return new AdministrativeMessageCommand(aMessage);
   }

   @Override
   protected Command createHolidayListRequestCommand(
           ExecutionGroupLock groupID,
           final HolidayListRequest aHolidayListRequest)
   {
      // Gets the holiday provider from aIBus plus maxPacketLength.
      return new HolidayListRequestCommand(aHolidayListRequest,
              this.holidaysProvider, this.maxPacketLength);
   }

   @Override
   protected Command createChangeNegotiationStateRequestCommand(
           ExecutionGroupLock groupID,
           final ChangeNegotiationStateRequest aChangeNegotiationStateRequest)
   {
      // Uses the negotiation controller from the internal bus, not from aIBus.
      return new ChangeNegotiationStateRequestCommand(
              aChangeNegotiationStateRequest, this.negotiationController);
   }

   @Override
   protected Command createChangeUserSettingsRequestCommand(
           ExecutionGroupLock groupID,
           final ChangeUserSettingsRequest aChangeUserSettingsRequest)
   {
      return new ChangeUserSettingsRequestCommand(aChangeUserSettingsRequest);
   }

   @Override
   protected Command createChatActionCommand(ExecutionGroupLock groupID,
           final ChatAction aChatAction)
   {
      // ChatActionCommand is the only command built in this class that receives the execution
      // group lock. Every other create method here ignores groupID.
      final ChatActionCommand c = new ChatActionCommand(aChatAction);
      // The lock must be set before the command is returned, since the caller gets the command
      // back already configured.
      c.setExecutionGroupLock(groupID);
      return c;
   }

   @Override
   protected Command createExecutionReportListCommand(
           ExecutionGroupLock groupID,
           final ExecutionReportList aExecutionReportList)
   {
      // Receives the MonitoredExecutionProvider wrapper built in the constructor.
      return new ExecutionReportListCommand(aExecutionReportList,
              this.executionProvider);
   }

   @Override
   protected Command createGatewayRestateCommand(ExecutionGroupLock groupID,
           final GatewayRestate aGatewayRestate)
   {
      return new GatewayRestateCommand(aGatewayRestate);
   }

   @Override
   protected Command createOrderListCommand(ExecutionGroupLock groupID,
           final OrderList aOrderList)
   {
      return new OrderListCommand(aOrderList);
   }

   @Override
   protected Command createRequestForQuoteListCommand(
           ExecutionGroupLock groupID,
           final RequestForQuoteList aRequestForQuoteList)
   {
      return new RequestForQuoteListCommand(aRequestForQuoteList);
   }

   @Override
   protected Command createSecurityListCommand(ExecutionGroupLock groupID,
           final SecurityList aSecurityList)
   {
      return new SecurityListCommand(aSecurityList);
   }

   @Override
   protected Command createServerInfoCommand(ExecutionGroupLock groupID,
           final ServerInfo aServerInfo)
   {
      return new ServerInfoCommand(aServerInfo);
   }

   @Override
   protected Command createSupervisionCancelRequestCommand(
           ExecutionGroupLock groupID,
           final SupervisionCancelRequest aSupervisionCancelRequest)
   {
      // Cancel and request supervision commands share the one supervisionHandler, so both operate
      // on the same provider from the internal bus.
      return new SupervisionCancelRequestCommand(aSupervisionCancelRequest,
              this.supervisionHandler);
   }

   @Override
   protected Command createSupervisionRequestCommand(
           ExecutionGroupLock groupID,
           final SupervisionRequest aSupervisionRequest)
   {
      return new SupervisionRequestCommand(aSupervisionRequest,
              this.supervisionHandler);
   }

   @Override
   protected Command createTradeCancelRequestCommand(
           ExecutionGroupLock groupID,
           final TradeCancelRequest aTradeCancelRequest)
   {
      // Trade cancel, correct and create commands all receive the same stpController from aIBus.
      return new TradeCancelRequestCommand(aTradeCancelRequest,
              this.stpController);
   }

   @Override
   protected Command createTradeCorrectRequestCommand(
           ExecutionGroupLock groupID,
           final TradeCorrectRequest aTradeCorrectRequest)
   {
      return new TradeCorrectRequestCommand(aTradeCorrectRequest,
              this.stpController);
   }

   @Override
   protected Command createTradeCreateRequestCommand(
           ExecutionGroupLock groupID,
           final TradeCreateRequest aTradeCreateRequest)
   {
      return new TradeCreateRequestCommand(aTradeCreateRequest,
              this.stpController);
   }

   @Override
   protected Command createUserStatusListRequestCommand(
           ExecutionGroupLock groupID,
           final UserStatusListRequest aUserStatusListRequest)
   {
      // Gets the request and maxPacketLength only.
      return new UserStatusListRequestCommand(aUserStatusListRequest,
              this.maxPacketLength);
   }

   // ================================================================================================================================================
   // non message commands
   // ================================================================================================================================================

   public Command createExpireExpirableCommand(final Expirable aExpirable)
   {
      // Not tied to an inbound message, so it takes no execution group lock; it is public rather
      // than a protected override so that callers outside the message dispatch can create expiry
      // commands.
      return new ExpireExpirableCommand(aExpirable);
   }

@Override
protected Command createMarketDataRequestBatchCommand(ExecutionGroupLock executionGroup, MarketDataRequestBatch m) {
	// Unlike the single request, the batch command is built without any lock or service, from the
	// batch message alone.
	return new MarketDataRequestBatchCommand(m);
}

@Override
protected Command createRPCRequestCommand(ExecutionGroupLock executionGroup,
		RPCRequest m) 
{
	return new RPCRequestCommand(m);
}

@Override
protected Command createConversationListRequestCommand(
		ExecutionGroupLock executionGroup,
		ConversationListRequest conversationListRequest)
{
	// Gets the request plus maxPacketLength, like the other list request commands.
	return new ConversationListRequestCommand(conversationListRequest,
    this.maxPacketLength);
}

@Override
protected Command createTradeAcknowledgementReportCommand(
		ExecutionGroupLock executionGroup,
		TradeAcknowledgementReport tradeAcknowledgementReport) {
	return null;
}

@Override
protected Command createMarketDataSnapshotBatchCommand(
		ExecutionGroupLock groupID, MarketDataSnapshotBatch mdsb) {
	return null;
}

@Override
protected Command createPositionRequestCommand(
		ExecutionGroupLock executionGroup, PositionRequest positionRequest) {
	return null;
}

@Override
protected Command createCancelPositionRequestCommand(
		ExecutionGroupLock executionGroup,
		CancelPositionRequest cancelPositionRequest) {
	return null;
}

@Override
protected Command createTradingSessionListCommand(
		ExecutionGroupLock executionGroup,
		TradingSessionList tradingSessionList) 
{
	// tradingSessionMaster is null when the bus's session provider is not a TradingSessionMaster,
	// and the command is built with that null in this case.
	return new TradingSessionListCommand(tradingSessionList, this.tradingSessionMaster, this.maxPacketLength);
}

@Override
protected Command createTradingSessionListRequestCommand(
		ExecutionGroupLock executionGroup,
		TradingSessionListRequest tradingSessionListRequest)
{
	// Gets the session provider whether or not it is also a master, so this command always
	// receives a non-master-specific reference.
	return new TradingSessionListRequestCommand(tradingSessionListRequest, this.tradingSessionProvider, this.maxPacketLength);
}

@Override
protected Command createTradingSessionStatusCommand(ExecutionGroupLock executionGroup, TradingSessionStatus tradingSessionStatus)
{
	// Gets tradingSessionProvider, not tradingSessionMaster, so it is built the same way on every
	// node.
	return new TradingSessionStatusCommand(tradingSessionStatus, this.tradingSessionProvider);
}

@Override
protected Command createPositionRequestBatchCommand(
		ExecutionGroupLock executionGroup, PositionRequestBatch positionRequest) {
	return null;
}

}
