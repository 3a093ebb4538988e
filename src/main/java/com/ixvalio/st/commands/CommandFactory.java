/*
 * Turns an incoming Message into a Command. It reads the message's numeric codec type, casts the
 * message to the matching concrete structure class, and hands it to one abstract creation hook
 * together with the caller's ExecutionGroupLock. Subclasses supply the hooks, so this class holds
 * no state and only decides which hook runs; what a Command does, and whether the lock is used, is
 * left to each implementation. Within this class the hooks are called only from getCommand, which
 * is the single entry point. A codec type with no case yields null instead of a Command.
 */
package com.ixvalio.st.commands;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.structures.AcceptQuoteRequest;
import com.ixvalio.messages.structures.AdministrativeMessage;
import com.ixvalio.messages.structures.AliveOrders;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.CancelPositionRequest;
import com.ixvalio.messages.structures.CancelQuoteRequest;
import com.ixvalio.messages.structures.CancelStrategy;
import com.ixvalio.messages.structures.ChangeNegotiationStateRequest;
import com.ixvalio.messages.structures.ChangeOperatorRequest;
import com.ixvalio.messages.structures.ChangeUserSettingsRequest;
import com.ixvalio.messages.structures.ChatAction;
import com.ixvalio.messages.structures.ConversationListRequest;
import com.ixvalio.messages.structures.CustomMessage;
import com.ixvalio.messages.structures.DiscardQuoteRequest;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.ExecutionReportList;
import com.ixvalio.messages.structures.GatewayRestate;
import com.ixvalio.messages.structures.HolidayListRequest;
import com.ixvalio.messages.structures.Logon;
import com.ixvalio.messages.structures.Logout;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataRequestBatch;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.MarketDataSnapshotBatch;
import com.ixvalio.messages.structures.MarketViewChangeRequest;
import com.ixvalio.messages.structures.MarketViewListRequest;
import com.ixvalio.messages.structures.MineQuoteRequest;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.NewStrategy;
import com.ixvalio.messages.structures.NodeStatusRequest;
import com.ixvalio.messages.structures.OrchestratorRuleListRequest;
import com.ixvalio.messages.structures.OrderAction;
import com.ixvalio.messages.structures.OrderCancelReplaceRequest;
import com.ixvalio.messages.structures.OrderCancelRequest;
import com.ixvalio.messages.structures.OrderCancelRequestBatch;
import com.ixvalio.messages.structures.OrderList;
import com.ixvalio.messages.structures.OrderListRequest;
import com.ixvalio.messages.structures.OrderResumeRequest;
import com.ixvalio.messages.structures.OrderResumeRequestBatch;
import com.ixvalio.messages.structures.OrderSuspendRequest;
import com.ixvalio.messages.structures.OrderSuspendRequestBatch;
import com.ixvalio.messages.structures.PartyListRequest;
import com.ixvalio.messages.structures.PositionListRequest;
import com.ixvalio.messages.structures.PositionRequest;
import com.ixvalio.messages.structures.PositionRequestBatch;
import com.ixvalio.messages.structures.QuoteCancel;
import com.ixvalio.messages.structures.QuoteMessage;
import com.ixvalio.messages.structures.QuoteRequest;
import com.ixvalio.messages.structures.QuoteStatusReport;
import com.ixvalio.messages.structures.RFQAction;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.RPCRequest;
import com.ixvalio.messages.structures.RequestForQuoteList;
import com.ixvalio.messages.structures.RequestForQuoteListRequest;
import com.ixvalio.messages.structures.ResumeMatchingRequestBatch;
import com.ixvalio.messages.structures.SecurityClassListRequest;
import com.ixvalio.messages.structures.SecurityList;
import com.ixvalio.messages.structures.SecurityListRequest;
import com.ixvalio.messages.structures.SecurityMessageSet;
import com.ixvalio.messages.structures.ServerInfo;
import com.ixvalio.messages.structures.StrategyListRequest;
import com.ixvalio.messages.structures.StrategyReport;
import com.ixvalio.messages.structures.SupervisionCancelRequest;
import com.ixvalio.messages.structures.SupervisionRequest;
import com.ixvalio.messages.structures.SuspendMatchingRequestBatch;
import com.ixvalio.messages.structures.TradeAcknowledgement;
import com.ixvalio.messages.structures.TradeAcknowledgementReport;
import com.ixvalio.messages.structures.TradeCancelRequest;
import com.ixvalio.messages.structures.TradeCorrectRequest;
import com.ixvalio.messages.structures.TradeCreateRequest;
import com.ixvalio.messages.structures.TradeListRequest;
import com.ixvalio.messages.structures.TradeQuoteRequest;
import com.ixvalio.messages.structures.TradingSessionList;
import com.ixvalio.messages.structures.TradingSessionListRequest;
import com.ixvalio.messages.structures.TradingSessionStatus;
import com.ixvalio.messages.structures.UpdateQuoteRequest;
import com.ixvalio.messages.structures.UserStatusList;
import com.ixvalio.messages.structures.UserStatusListRequest;

/**
 * Every hook is abstract, so a concrete subclass must implement all of them to compile, even for
 * message kinds it never expects. Adding a message kind means adding an import, a case in
 * getCommand and a new abstract method, after which every subclass has to add the matching
 * override.
 */
public abstract class CommandFactory {

    /**
     * Works as a table-driven dispatch: the codec value picks the case, and the case downcasts to
     * the class named in its comment and forwards both arguments to that class's hook.
     * executionGroup is passed through unchanged and never inspected here, so a null lock reaches
     * the hook as null. A null msg throws NullPointerException at the getCodecType call, before
     * any case is chosen. For example, a message reporting 61 is cast to NewOrderSingle and the
     * result of createNewOrderSingleCommand is returned as is.
     */
    public Command getCommand(ExecutionGroupLock executionGroup, Message msg) {
        // Case labels are constants, so their order in the source has no effect on which branch
        // runs; the codes are grouped by message family rather than sorted, with 252 first and 371
        // ahead of 59. The compiler rejects two equal labels, so one code cannot be mapped twice.
        // Every branch returns, so none falls through into the next; a new case written without a
        // return would drop into the following cast and throw.
        switch (msg.getCodecType()) {
            case 252: // TradeCreateRequest
                // The cast assumes the object reporting this codec value really is of that class.
                // If another class reported the same code, the downcast would throw
                // ClassCastException here instead of returning null, so the pairing of code and
                // class must stay in step with the message definitions.
                return createTradeCreateRequestCommand(executionGroup, (TradeCreateRequest) msg);
            case 17: // TradeCorrectRequest
                return createTradeCorrectRequestCommand(executionGroup, (TradeCorrectRequest) msg);
            case 18: // TradeCancelRequest
                return createTradeCancelRequestCommand(executionGroup, (TradeCancelRequest) msg);
            case 41: // SecurityMessageSet
                return createSecurityMessageSetCommand(executionGroup, (SecurityMessageSet) msg);
            case 42: // SecurityList
                return createSecurityListCommand(executionGroup, (SecurityList) msg);
            case 43: // SecurityListRequest
                return createSecurityListRequestCommand(executionGroup, (SecurityListRequest) msg);
            case 45: // SecurityClassListRequest
                return createSecurityClassListRequestCommand(executionGroup, (SecurityClassListRequest) msg);
            case 47: // PartyListRequest
                return createPartyListRequestCommand(executionGroup, (PartyListRequest) msg);
            case 48: // TradeListRequest
                return createTradeListRequestCommand(executionGroup, (TradeListRequest) msg);
            case 52: // OrderListRequest
                return createOrderListRequestCommand(executionGroup, (OrderListRequest) msg);
            case 53: // OrderList
                return createOrderListCommand(executionGroup, (OrderList) msg);
            case 284: // RequestForQuoteListRequest
                return createRequestForQuoteListRequestCommand(executionGroup, (RequestForQuoteListRequest) msg);
            case 285: // RequestForQuoteList
                return createRequestForQuoteListCommand(executionGroup, (RequestForQuoteList) msg);
            case 54: // SupervisionRequest
                // Supervision requests and their cancellation arrive under separate codes, 54 and
                // 55, and reach separate hooks, so starting and stopping are never combined into
                // one command by this class.
                return createSupervisionRequestCommand(executionGroup, (SupervisionRequest) msg);
            case 55: // SupervisionCancelRequest
                return createSupervisionCancelRequestCommand(executionGroup, (SupervisionCancelRequest) msg);
            case 57: // MarketDataRequest
                return createMarketDataRequestCommand(executionGroup, (MarketDataRequest) msg);
            case 274: // MarketDataRequestBatch
                // Batch and single forms of a request use separate codes and separate hooks, so
                // this class never splits a batch message into single-request commands. Any
                // per-item handling belongs to createMarketDataRequestBatchCommand.
                return createMarketDataRequestBatchCommand(executionGroup, (MarketDataRequestBatch) msg);
            case 58: // CancelMarketDataRequest
                return createCancelMarketDataRequestCommand(executionGroup, (CancelMarketDataRequest) msg);
            case 371: // MarketDataSnapshotBatch
                // The snapshot batch is dispatched on 371 while the single snapshot uses 59;
                // placing the batch case first changes nothing, because the switch jumps straight
                // to the matching label.
                return createMarketDataSnapshotBatchCommand(executionGroup, (MarketDataSnapshotBatch) msg);
            case 59: // MarketDataSnapshot
                return createMarketDataSnapshotCommand(executionGroup, (MarketDataSnapshot) msg);
            case 60: // MarketDataReport
                return createMarketDataReportCommand(executionGroup, (MarketDataReport) msg);
            case 61: // NewOrderSingle
                return createNewOrderSingleCommand(executionGroup, (NewOrderSingle) msg);
            case 62: // ExecutionReport
                return createExecutionReportCommand(executionGroup, (ExecutionReport) msg);
            case 63: // TradeAcknowledgement
                return createTradeAcknowledgementCommand(executionGroup, (TradeAcknowledgement) msg);
            case 364: // TradeAcknowledgementReport
                // An acknowledgement (63) and an acknowledgement report (364) are distinct message
                // classes with distinct hooks, so an implementation can treat the two directions
                // differently.
                return createTradeAcknowledgementReportCommand(executionGroup, (TradeAcknowledgementReport) msg);
            case 64: // OrderCancelRequest
                return createOrderCancelRequestCommand(executionGroup, (OrderCancelRequest) msg);
            case 65: // OrderCancelReplaceRequest
                return createOrderCancelReplaceRequestCommand(executionGroup, (OrderCancelReplaceRequest) msg);
            case 66: // OrderSuspendRequest
                return createOrderSuspendRequestCommand(executionGroup, (OrderSuspendRequest) msg);
            case 67: // OrderResumeRequest
                return createOrderResumeRequestCommand(executionGroup, (OrderResumeRequest) msg);
            case 68: // OrderCancelRequestBatch
                // The three order batch codes 68, 69 and 70 follow their single counterparts 64,
                // 66 and 67. Each maps to its own hook, so a subclass can handle a batch
                // differently from one request of the same kind.
                return createOrderCancelRequestBatchCommand(executionGroup, (OrderCancelRequestBatch) msg);
            case 69: // OrderSuspendRequestBatch
                return createOrderSuspendRequestBatchCommand(executionGroup, (OrderSuspendRequestBatch) msg);
            case 70: // OrderResumeRequestBatch
                return createOrderResumeRequestBatchCommand(executionGroup, (OrderResumeRequestBatch) msg);
            case 73: // QuoteRequest
                return createQuoteRequestCommand(executionGroup, (QuoteRequest) msg);
            case 74: // UpdateQuoteRequest
                return createUpdateQuoteRequestCommand(executionGroup, (UpdateQuoteRequest) msg);
            case 75: // CancelQuoteRequest
                return createCancelQuoteRequestCommand(executionGroup, (CancelQuoteRequest) msg);
            case 76: // RFQReport
                return createRFQReportCommand(executionGroup, (RFQReport) msg);
            case 313: // QuoteMessage
                // QuoteMessage, QuoteCancel and QuoteStatusReport (313 to 315) are placed among
                // the 73 to 81 quote requests only for reading; the numeric gap has no effect on
                // dispatch.
                return createQuoteMessageCommand(executionGroup, (QuoteMessage) msg);
            case 314: // QuoteCancel
                return createQuoteCancelCommand(executionGroup, (QuoteCancel) msg);
            case 315: // QuoteStatusReport
                return createQuoteStatusReportCommand(executionGroup, (QuoteStatusReport) msg);
            case 78: // AcceptQuoteRequest
                return createAcceptQuoteRequestCommand(executionGroup, (AcceptQuoteRequest) msg);
            case 79: // MineQuoteRequest
                return createMineQuoteRequestCommand(executionGroup, (MineQuoteRequest) msg);
            case 80: // DiscardQuoteRequest
                return createDiscardQuoteRequestCommand(executionGroup, (DiscardQuoteRequest) msg);
            case 81: // TradeQuoteRequest
                return createTradeQuoteRequestCommand(executionGroup, (TradeQuoteRequest) msg);
            case 83: // Logon
                return createLogonCommand(executionGroup, (Logon) msg);
            case 85: // Logout
                return createLogoutCommand(executionGroup, (Logout) msg);
            case 88: // GatewayRestate
                return createGatewayRestateCommand(executionGroup, (GatewayRestate) msg);
            case 89: // AliveOrders
                // AliveOrders is routed like any request even though it is not named as one; this
                // class makes no distinction between requests, reports and lists, and treats each
                // purely by code.
                return createAliveOrdersCommand(executionGroup, (AliveOrders) msg);
            case 91: // ChatAction
                return createChatActionCommand(executionGroup, (ChatAction) msg);
            case 93: // ServerInfo
                return createServerInfoCommand(executionGroup, (ServerInfo) msg);
            case 94: // NodeStatusRequest
                return createNodeStatusRequestCommand(executionGroup, (NodeStatusRequest) msg);
            case 96: // CustomMessage
                return createCustomMessageCommand(executionGroup, (CustomMessage) msg);
            case 111: // ChangeUserSettingsRequest
                return createChangeUserSettingsRequestCommand(executionGroup, (ChangeUserSettingsRequest) msg);
            case 113: // ChangeNegotiationStateRequest
                return createChangeNegotiationStateRequestCommand(executionGroup, (ChangeNegotiationStateRequest) msg);
            case 116: // MarketViewChangeRequest
                return createMarketViewChangeRequestCommand(executionGroup, (MarketViewChangeRequest) msg);
            case 118: // MarketViewListRequest
                return createMarketViewListRequestCommand(executionGroup, (MarketViewListRequest) msg);
            case 235: // ExecutionReportList
                // ExecutionReportList (235) has a hook separate from the single ExecutionReport
                // (62), so a list is not unpacked into per-report commands here.
                return createExecutionReportListCommand(executionGroup, (ExecutionReportList) msg);
            case 236: // OrchestratorRuleListRequest
                return createOrchestratorRuleListRequestCommand(executionGroup, (OrchestratorRuleListRequest) msg);
            case 244: // HolidayListRequest
                return createHolidayListRequestCommand(executionGroup, (HolidayListRequest) msg);
            case 263: // ChangeOperatorRequest
                return createChangeOperatorRequestCommand(executionGroup, (ChangeOperatorRequest) msg);
            case 270: // UserStatusListRequest
                return createUserStatusListRequestCommand(executionGroup, (UserStatusListRequest) msg);
            case 271: // UserStatusList
                return createUserStatusListCommand(executionGroup, (UserStatusList) msg);
            case 240: // AdministrativeMessage
                // AdministrativeMessage is listed after higher codes such as 271; source position
                // is irrelevant, and only the label value 240 decides the match.
                return createAdministrativeMessageCommand(executionGroup, (AdministrativeMessage) msg);
            case 277: // SuspendMatchingRequestBatch
                return createSuspendMatchingRequestBatchCommand(executionGroup, (SuspendMatchingRequestBatch) msg);
            case 281: // ResumeMatchingRequestBatch
                return createResumeMatchingRequestBatchCommand(executionGroup, (ResumeMatchingRequestBatch) msg);
            case 294: // PositionListRequest
                return createPositionListRequestCommand(executionGroup, (PositionListRequest) msg);
            case 308: // OrderAction
                return createOrderActionCommand(executionGroup, (OrderAction) msg);
            case 318: // RFQAction
                return createRFQActionCommand(executionGroup, (RFQAction) msg);
            case 331: // RPCRequest
                // RPCRequest gets the same treatment as every other case: one cast and one hook
                // call, with no inspection of the message's contents before the hook runs.
                return createRPCRequestCommand(executionGroup, (RPCRequest) msg);
            case 338: // NewStrategy
                return createNewStrategyCommand(executionGroup, (NewStrategy) msg);
            case 339: // CancelStrategy
                return createCancelStrategyCommand(executionGroup, (CancelStrategy) msg);
            case 340: // StrategyReport
                return createStrategyReportCommand(executionGroup, (StrategyReport) msg);
            case 347: // StrategyListRequest
                return createStrategyListRequestCommand(executionGroup, (StrategyListRequest) msg);
            case 357: // ConversationListRequest
                return createConversationListRequestCommand(executionGroup, (ConversationListRequest) msg);
            case 372: // PositionRequest
                return createPositionRequestCommand(executionGroup, (PositionRequest) msg);
            case 373: // CancelPositionRequest
                return createCancelPositionRequestCommand(executionGroup, (CancelPositionRequest) msg);
            case 377: // TradingSessionList
                return createTradingSessionListCommand(executionGroup, (TradingSessionList) msg);
            case 378: // TradingSessionListRequest
                return createTradingSessionListRequestCommand(executionGroup, (TradingSessionListRequest) msg);
            case 381: // TradingSessionStatus
                return createTradingSessionStatusCommand(executionGroup, (TradingSessionStatus) msg);
            case 394: // PositionRequestBatch
                // The highest code handled is 394. Any value not matched by a label, including
                // values for structures this class never imports, leaves the switch and reaches
                // the null return below.
                return createPositionRequestBatchCommand(executionGroup, (PositionRequestBatch) msg);
        }
        // Null is the only outcome that does not come from a hook. It marks an unrecognized codec
        // value and is returned without logging or exception, so a caller that uses the result
        // without a check fails later with NullPointerException rather than here.
        return null;
    }

    /**
     * Each hook receives the message already narrowed to its concrete type and the lock exactly as
     * passed to getCommand. The declared return type lets an implementation return null too, which
     * getCommand passes straight to its caller, indistinguishable from an unknown code.
     */
    protected abstract Command createSecurityMessageSetCommand(ExecutionGroupLock executionGroup, SecurityMessageSet msg);

    protected abstract Command createSecurityListCommand(ExecutionGroupLock executionGroup, SecurityList msg);

    /**
     * The request form and the list form of a message family, such as SecurityListRequest here and
     * SecurityList above, arrive under different codes and reach different hooks, so one hook can
     * build a command for the request and another for the returned list.
     */
    protected abstract Command createSecurityListRequestCommand(ExecutionGroupLock executionGroup, SecurityListRequest msg);

    protected abstract Command createSecurityClassListRequestCommand(ExecutionGroupLock executionGroup, SecurityClassListRequest msg);

    protected abstract Command createPartyListRequestCommand(ExecutionGroupLock executionGroup, PartyListRequest msg);

    protected abstract Command createTradeListRequestCommand(ExecutionGroupLock executionGroup, TradeListRequest msg);

    protected abstract Command createOrderListRequestCommand(ExecutionGroupLock executionGroup, OrderListRequest msg);

    protected abstract Command createOrderListCommand(ExecutionGroupLock executionGroup, OrderList msg);

    /**
     * The codes 284 and 285 of this pair are dispatched between 53 and 54 in the switch; the hooks
     * here follow the same order, but matching is by method name, not by position.
     */
    protected abstract Command createRequestForQuoteListRequestCommand(ExecutionGroupLock executionGroup, RequestForQuoteListRequest msg);

    protected abstract Command createRequestForQuoteListCommand(ExecutionGroupLock executionGroup, RequestForQuoteList msg);

    protected abstract Command createSupervisionRequestCommand(ExecutionGroupLock executionGroup, SupervisionRequest msg);

    protected abstract Command createSupervisionCancelRequestCommand(ExecutionGroupLock executionGroup, SupervisionCancelRequest msg);

    protected abstract Command createMarketDataRequestCommand(ExecutionGroupLock executionGroup, MarketDataRequest msg);

    protected abstract Command createMarketDataRequestBatchCommand(ExecutionGroupLock executionGroup, MarketDataRequestBatch msg);

    protected abstract Command createCancelMarketDataRequestCommand(ExecutionGroupLock executionGroup, CancelMarketDataRequest msg);

    /**
     * The snapshot batch hook is declared before the single snapshot hook, just as in the switch;
     * either could move without effect at runtime.
     */
    protected abstract Command createMarketDataSnapshotBatchCommand(ExecutionGroupLock executionGroup, MarketDataSnapshotBatch msg);

    protected abstract Command createMarketDataSnapshotCommand(ExecutionGroupLock executionGroup, MarketDataSnapshot msg);

    protected abstract Command createMarketDataReportCommand(ExecutionGroupLock executionGroup, MarketDataReport msg);

    /**
     * A NewOrderSingle reaches this hook only when its codec value is 61; the hook may assume the
     * cast already succeeded and that msg is the non-null object getCommand received.
     */
    protected abstract Command createNewOrderSingleCommand(ExecutionGroupLock executionGroup, NewOrderSingle msg);

    protected abstract Command createExecutionReportCommand(ExecutionGroupLock executionGroup, ExecutionReport msg);

    protected abstract Command createTradeAcknowledgementCommand(ExecutionGroupLock executionGroup, TradeAcknowledgement msg);

    protected abstract Command createTradeAcknowledgementReportCommand(ExecutionGroupLock executionGroup, TradeAcknowledgementReport msg);

    /**
     * The single cancel, cancel-replace, suspend and resume requests each have a hook.
     * Cancel-replace has no batch counterpart among these hooks, while the other three are paired
     * with the batch hooks below.
     */
    protected abstract Command createOrderCancelRequestCommand(ExecutionGroupLock executionGroup, OrderCancelRequest msg);

    protected abstract Command createOrderCancelReplaceRequestCommand(ExecutionGroupLock executionGroup, OrderCancelReplaceRequest msg);

    protected abstract Command createOrderSuspendRequestCommand(ExecutionGroupLock executionGroup, OrderSuspendRequest msg);

    protected abstract Command createOrderResumeRequestCommand(ExecutionGroupLock executionGroup, OrderResumeRequest msg);

    protected abstract Command createOrderCancelRequestBatchCommand(ExecutionGroupLock executionGroup, OrderCancelRequestBatch msg);

    protected abstract Command createOrderSuspendRequestBatchCommand(ExecutionGroupLock executionGroup, OrderSuspendRequestBatch msg);

    protected abstract Command createOrderResumeRequestBatchCommand(ExecutionGroupLock executionGroup, OrderResumeRequestBatch msg);

    protected abstract Command createQuoteRequestCommand(ExecutionGroupLock executionGroup, QuoteRequest msg);

    protected abstract Command createUpdateQuoteRequestCommand(ExecutionGroupLock executionGroup, UpdateQuoteRequest msg);

    protected abstract Command createCancelQuoteRequestCommand(ExecutionGroupLock executionGroup, CancelQuoteRequest msg);

    protected abstract Command createRFQReportCommand(ExecutionGroupLock executionGroup, RFQReport msg);

    /**
     * Quote messages, cancels and status reports each get their own hook, separate from the
     * request-style quote hooks above, so the request path and the quote path can build different
     * command types.
     */
    protected abstract Command createQuoteMessageCommand(ExecutionGroupLock executionGroup, QuoteMessage msg);

    protected abstract Command createQuoteCancelCommand(ExecutionGroupLock executionGroup, QuoteCancel msg);

    protected abstract Command createQuoteStatusReportCommand(ExecutionGroupLock executionGroup, QuoteStatusReport msg);

    protected abstract Command createAcceptQuoteRequestCommand(ExecutionGroupLock executionGroup, AcceptQuoteRequest msg);

    protected abstract Command createMineQuoteRequestCommand(ExecutionGroupLock executionGroup, MineQuoteRequest msg);

    protected abstract Command createDiscardQuoteRequestCommand(ExecutionGroupLock executionGroup, DiscardQuoteRequest msg);

    protected abstract Command createTradeQuoteRequestCommand(ExecutionGroupLock executionGroup, TradeQuoteRequest msg);

    /**
     * Logon and Logout pass through ordinary hooks. This class keeps no session state and does not
     * check that a logon came before other messages.
     */
    protected abstract Command createLogonCommand(ExecutionGroupLock executionGroup, Logon msg);

    protected abstract Command createLogoutCommand(ExecutionGroupLock executionGroup, Logout msg);

    protected abstract Command createGatewayRestateCommand(ExecutionGroupLock executionGroup, GatewayRestate msg);

    protected abstract Command createAliveOrdersCommand(ExecutionGroupLock executionGroup, AliveOrders msg);

    /**
     * ChatAction is dispatched on code 91 with no special handling compared with trading messages;
     * the hook alone decides what the command does.
     */
    protected abstract Command createChatActionCommand(ExecutionGroupLock executionGroup, ChatAction msg);

    protected abstract Command createServerInfoCommand(ExecutionGroupLock executionGroup, ServerInfo msg);

    protected abstract Command createNodeStatusRequestCommand(ExecutionGroupLock executionGroup, NodeStatusRequest msg);

    /**
     * The hook receives CustomMessage exactly as cast in getCommand; this class reads nothing from
     * it beyond the codec type.
     */
    protected abstract Command createCustomMessageCommand(ExecutionGroupLock executionGroup, CustomMessage msg);

    protected abstract Command createChangeUserSettingsRequestCommand(ExecutionGroupLock executionGroup, ChangeUserSettingsRequest msg);

    protected abstract Command createChangeNegotiationStateRequestCommand(ExecutionGroupLock executionGroup, ChangeNegotiationStateRequest msg);

    protected abstract Command createMarketViewChangeRequestCommand(ExecutionGroupLock executionGroup, MarketViewChangeRequest msg);

    /**
     * Market view change (116) and market view list request (118) have separate hooks, so altering
     * a view and listing views never share a Command built here.
     */
    protected abstract Command createMarketViewListRequestCommand(ExecutionGroupLock executionGroup, MarketViewListRequest msg);

    protected abstract Command createExecutionReportListCommand(ExecutionGroupLock executionGroup, ExecutionReportList msg);

    protected abstract Command createOrchestratorRuleListRequestCommand(ExecutionGroupLock executionGroup, OrchestratorRuleListRequest msg);

    protected abstract Command createHolidayListRequestCommand(ExecutionGroupLock executionGroup, HolidayListRequest msg);

    /**
     * ChangeOperatorRequest (263) is grouped with the user settings and status hooks only in
     * source order; no shared handling links them in this class.
     */
    protected abstract Command createChangeOperatorRequestCommand(ExecutionGroupLock executionGroup, ChangeOperatorRequest msg);

    protected abstract Command createUserStatusListRequestCommand(ExecutionGroupLock executionGroup, UserStatusListRequest msg);

    protected abstract Command createUserStatusListCommand(ExecutionGroupLock executionGroup, UserStatusList msg);

    protected abstract Command createAdministrativeMessageCommand(ExecutionGroupLock executionGroup, AdministrativeMessage msg);

    /**
     * Matching suspend and resume exist only in batch form among these hooks, with codes 277 and
     * 281; there is no single-request matching hook to fall back on.
     */
    protected abstract Command createSuspendMatchingRequestBatchCommand(ExecutionGroupLock executionGroup, SuspendMatchingRequestBatch msg);

    protected abstract Command createResumeMatchingRequestBatchCommand(ExecutionGroupLock executionGroup, ResumeMatchingRequestBatch msg);

    protected abstract Command createPositionListRequestCommand(ExecutionGroupLock executionGroup, PositionListRequest msg);

    /**
     * Hook declaration order here differs from the switch: RFQAction comes first here, OrderAction
     * first in getCommand. Declaration order has no effect, since each case names its own hook.
     */
    protected abstract Command createRFQActionCommand(ExecutionGroupLock executionGroup, RFQAction msg);

    protected abstract Command createOrderActionCommand(ExecutionGroupLock executionGroup, OrderAction msg);

    protected abstract Command createRPCRequestCommand(ExecutionGroupLock executionGroup, RPCRequest msg);

    protected abstract Command createNewStrategyCommand(ExecutionGroupLock executionGroup, NewStrategy msg);

    protected abstract Command createCancelStrategyCommand(ExecutionGroupLock executionGroup, CancelStrategy msg);

    protected abstract Command createStrategyReportCommand(ExecutionGroupLock executionGroup, StrategyReport msg);

    /**
     * StrategyListRequest (347) is separate from the strategy lifecycle hooks above (338, 339,
     * 340), so listing strategies cannot reach the new, cancel or report hooks.
     */
    protected abstract Command createStrategyListRequestCommand(ExecutionGroupLock executionGroup, StrategyListRequest msg);

    protected abstract Command createConversationListRequestCommand(ExecutionGroupLock executionGroup, ConversationListRequest msg);

    /**
     * PositionRequest (372), CancelPositionRequest (373) and PositionRequestBatch (394) each have
     * a hook; the batch hook is declared between the single and cancel hooks, though it is
     * dispatched last.
     */
    protected abstract Command createPositionRequestCommand(ExecutionGroupLock executionGroup, PositionRequest msg);

    protected abstract Command createPositionRequestBatchCommand(ExecutionGroupLock executionGroup, PositionRequestBatch msg);

    protected abstract Command createCancelPositionRequestCommand(ExecutionGroupLock executionGroup, CancelPositionRequest msg);

    /**
     * The three trading session hooks take codes 377, 381 and 378. Declaration order and code
     * order differ, which is harmless because each case names its hook directly.
     */
    protected abstract Command createTradingSessionListCommand(ExecutionGroupLock executionGroup, TradingSessionList msg);

    protected abstract Command createTradingSessionStatusCommand(ExecutionGroupLock executionGroup, TradingSessionStatus msg);

    protected abstract Command createTradingSessionListRequestCommand(ExecutionGroupLock executionGroup, TradingSessionListRequest msg);

    /**
     * These three trade hooks are declared last but dispatched from the first cases of getCommand,
     * under codes 252, 17 and 18; moving either the declarations or the cases changes nothing at
     * runtime.
     */
    protected abstract Command createTradeCreateRequestCommand(ExecutionGroupLock executionGroup, TradeCreateRequest msg);

    protected abstract Command createTradeCorrectRequestCommand(ExecutionGroupLock executionGroup, TradeCorrectRequest msg);

    protected abstract Command createTradeCancelRequestCommand(ExecutionGroupLock executionGroup, TradeCancelRequest msg);
}
