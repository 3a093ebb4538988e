/*
 * Static entry point for building messages and structures, and for moving message elements between
 * peers as text. Order, MarketDataEntry, Distrib, InstrumentStats and Trade come from the
 * replaceable object factory, so their concrete class follows whichever factory was last set.
 * Every other type is created with new and filled through its setters. Marshalling and
 * unmarshalling are inverses: Java serialization wrapped in Base64, with reading limited by a
 * class filter. All members are static and the class cannot be instantiated.
 */
package com.ixvalio.messages;

import com.ixvalio.messages.codecs.DynamicFieldCodec;
import com.ixvalio.messages.codecs.ObjectFactorySTImplementation;
import com.ixvalio.messages.fields.ChatNotificationType;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.EndPointType;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.LogonStatus;
import com.ixvalio.messages.fields.LogoutRequestID;
import com.ixvalio.messages.fields.LogoutStatus;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.NodeStatus;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.PartyID;
import com.ixvalio.messages.fields.PeerID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.PriceType;
import com.ixvalio.messages.fields.Profile;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.QuoteExecType;
import com.ixvalio.messages.fields.QuoteID;
import com.ixvalio.messages.fields.QuoteStatus;
import com.ixvalio.messages.fields.RFQExpirationType;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.RPCRequestID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.ServerStatus;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.SupervisionStatus;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.TradeAcknowledgementStatus;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TradeReportStatus;
import com.ixvalio.messages.fields.TradeSequenceID;
import com.ixvalio.messages.fields.Trend;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Static makers of every message and structure, plus the text form used to pass elements between
 * peers. Interface structures are built by the registered object factory.
 */
public final class STMessageFactory {

	/**
	 * Volatile, so a factory set on one thread is seen by builders on every other thread. It is
	 * never null, because setting null installs a fresh default.
	 */
	private static volatile ObjectFactorySTImplementation objectFactory = new ObjectFactorySTImplementation();
	/**
	 * Null until a codec is registered.
	 */
	private static volatile DynamicFieldCodec dynamicFieldCodec;

	private STMessageFactory() {
	}

	public static void setObjectFactory(ObjectFactorySTImplementation factory) {
		objectFactory = factory == null ? new ObjectFactorySTImplementation() : factory;
	}

	public static void registerDynamicFieldCodec(DynamicFieldCodec codec) {
		// Each call replaces the previous codec; passing null clears it.
		dynamicFieldCodec = codec;
	}

	/**
	 * Serializes the element and encodes it in Base64.
	 */
	public static String marshallElementForCommunication(MessageElement element) {
		try {
			// The object stream must be closed before toByteArray so that buffered block data is
			// flushed into the byte array; otherwise the encoded text could be cut short.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// writeObject serializes the whole object graph reachable from the element, so every
			// referenced field value must be Serializable too.
			out.writeObject(element);
			out.close();
			// Base64 turns the binary serial form into plain text, using four characters for every
			// three bytes, rounded up with padding.
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		} catch (IOException e) {
			// Serialization failures, such as a non-serializable value inside the element, surface
			// unchecked as IllegalArgumentException.
			throw new IllegalArgumentException("Cannot marshall " + element, e);
		}
	}

	public static MessageElement unmarshallElementForCommunication(String text) {
		try {
			// Malformed Base64 makes decode throw IllegalArgumentException before any stream
			// exists. Bytes that are not a serial stream make the stream constructor throw an
			// IOException while it reads the header.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)));
			// The filter is installed before readObject, as the stream requires. It admits classes
			// under com.ixvalio and its subpackages, plus classes directly in java.lang,
			// java.util, java.math and java.time. Every other class is rejected with an
			// InvalidClassException.
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"com.ixvalio.**;java.lang.*;java.util.*;java.math.*;java.time.*;!*"));
			try {
				// A decoded object of an admitted class that is not a MessageElement makes this
				// cast throw ClassCastException.
				return (MessageElement) in.readObject();
			} finally {
				// Closing in finally releases the stream whether reading succeeds or throws.
				in.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			// I/O errors, rejected classes and unknown classes all come back as one
			// IllegalArgumentException carrying the cause.
			throw new IllegalArgumentException("Cannot unmarshall element", e);
		}
	}

	// ---- interface structures, built by the object factory

	public static Order newOrder(OrderID orderID) {
		// The factory supplies the Order implementation; only the identifier is set, and all other
		// fields keep what the factory gave them.
		Order order = objectFactory.newOrder();
		order.setOrderID(orderID);
		return order;
	}

	public static MarketDataEntry newMarketDataEntry() {
		return objectFactory.newMarketDataEntry();
	}

	/**
	 * An entry with the given quantity and price; a null indicative flag is left unset.
	 */
	public static MarketDataEntry newMarketDataEntry(Quantity quantity, Price price, Boolean indicative) {
		MarketDataEntry entry = objectFactory.newMarketDataEntry();
		// Quantity and price are set even when they are null.
		entry.setQuantity(quantity);
		entry.setPrice(price);
		if (indicative != null) {
			entry.setIsIndicative(indicative);
		}
		return entry;
	}

	public static Distrib newDistrib() {
		return objectFactory.newDistrib();
	}

	public static Distrib newDistrib(List<DistribEndPoint> endPoints) {
		Distrib distrib = objectFactory.newDistrib();
		// A null list gives a Distrib with nothing appended; otherwise every given end point is
		// appended.
		if (endPoints != null) {
			distrib.appendEndPoints(endPoints);
		}
		return distrib;
	}

	/**
	 * The InstrumentStats implementation also comes from the object factory; only its SecurityID
	 * is set here.
	 */
	public static InstrumentStats newInstrumentStats(SecurityID securityID) {
		InstrumentStats stats = objectFactory.newInstrumentStats();
		stats.setSecurityID(securityID);
		return stats;
	}

	public static Trade newTrade(TradeID tradeID) {
		// As with newOrder, the concrete Trade class depends on the registered factory, and only
		// the trade identifier is filled.
		Trade trade = objectFactory.newTrade();
		trade.setTradeID(tradeID);
		return trade;
	}

	// ---- sub-structures

	public static AbsoluteDate newAbsoluteDate(DateField value, Maturity maturity) {
		// Sub-structures are plain classes built directly with new, so the registered object
		// factory has no effect on them.
		AbsoluteDate date = new AbsoluteDate();
		date.setValue(value);
		date.setMaturity(maturity);
		return date;
	}

	/**
	 * canLogin, errorCode and reason are stored as given; newLogonResponse later reads back only
	 * the reason.
	 */
	public static AuthenticationResponse newAuthenticationResponse(boolean canLogin, int errorCode, String reason) {
		AuthenticationResponse response = new AuthenticationResponse();
		response.setCanLogin(canLogin);
		response.setErrorCode(errorCode);
		response.setReason(reason);
		return response;
	}

	public static DistribEndPoint newDistribEndPoint(PartyID partyID, EndPointType type) {
		DistribEndPoint endPoint = new DistribEndPoint();
		endPoint.setPartyID(partyID);
		endPoint.setEndPointType(type);
		return endPoint;
	}

	public static SecurityDefinition newSecurityDefinition(SecurityID securityID) {
		SecurityDefinition definition = new SecurityDefinition();
		definition.setSecurityID(securityID);
		return definition;
	}

	/**
	 * The User, UserGroup and UserStatus builders set just their identifier and one other field;
	 * everything else stays as the class initialises it.
	 */
	public static User newUser(UserID userID, String name) {
		User user = new User();
		user.setUserID(userID);
		user.setName(name);
		return user;
	}

	public static UserGroup newUserGroup(UserGroupID userGroupID, String name) {
		UserGroup group = new UserGroup();
		group.setUserGroupID(userGroupID);
		group.setName(name);
		return group;
	}

	public static UserStatus newUserStatus(UserID userID, Profile profile) {
		UserStatus status = new UserStatus();
		status.setUserID(userID);
		status.setProfile(profile);
		return status;
	}

	/**
	 * The no-argument form returns an empty TradeInformation for callers that fill the fields
	 * themselves.
	 */
	public static TradeInformation newTradeInformation() {
		return new TradeInformation();
	}

	/**
	 * Sets each of the eleven arguments on a fresh TradeInformation in parameter order, passing
	 * null arguments to the setters unchanged.
	 */
	public static TradeInformation newTradeInformation(TradeSequenceID tradeSequenceID, UserID source, DateField date,
			Quantity quantity, Price price, Side aggressorSide, PriceType priceType, SecurityDefinition securityDefinition,
			Trend trend, DateField timeStamp, DateField publishTime) {
		TradeInformation info = new TradeInformation();
		info.setTradeSequenceID(tradeSequenceID);
		info.setSource(source);
		info.setDate(date);
		info.setQuantity(quantity);
		info.setPrice(price);
		info.setAggressorSide(aggressorSide);
		info.setPriceType(priceType);
		info.setSecurityDefinition(securityDefinition);
		info.setTrend(trend);
		info.setTimeStamp(timeStamp);
		info.setPublishTime(publishTime);
		return info;
	}

	// ---- messages on one instrument

	public static NewOrderSingle newNewOrderSingle(SecurityDefinition securityDefinition) {
		// The single-instrument messages below all start from a new instance carrying only the
		// given SecurityDefinition; every other field is left to the caller.
		NewOrderSingle message = new NewOrderSingle();
		message.setSecurityDefinition(securityDefinition);
		return message;
	}

	public static OrderCancelRequest newOrderCancelRequest(SecurityDefinition securityDefinition) {
		OrderCancelRequest message = new OrderCancelRequest();
		message.setSecurityDefinition(securityDefinition);
		return message;
	}

	public static OrderCancelReplaceRequest newOrderCancelReplaceRequest(SecurityDefinition securityDefinition) {
		OrderCancelReplaceRequest message = new OrderCancelReplaceRequest();
		message.setSecurityDefinition(securityDefinition);
		return message;
	}

	public static OrderSuspendRequest newOrderSuspendRequest(SecurityDefinition securityDefinition) {
		OrderSuspendRequest message = new OrderSuspendRequest();
		message.setSecurityDefinition(securityDefinition);
		return message;
	}

	public static OrderResumeRequest newOrderResumeRequest(SecurityDefinition securityDefinition) {
		OrderResumeRequest message = new OrderResumeRequest();
		message.setSecurityDefinition(securityDefinition);
		return message;
	}

	public static ExecutionReport newExecutionReport(SecurityDefinition securityDefinition) {
		ExecutionReport report = new ExecutionReport();
		report.setSecurityDefinition(securityDefinition);
		return report;
	}

	public static ExecutionReport newExecutionReport(ExecType execType, OrdStatus ordStatus, ClientOrderID clOrdID,
			SecurityDefinition securityDefinition) {
		// Delegates to the one-argument overload so the security definition is set the same way,
		// then adds the execution type, order status and client order ID.
		ExecutionReport report = newExecutionReport(securityDefinition);
		report.setExecType(execType);
		report.setOrdStatus(ordStatus);
		report.setClOrdID(clOrdID);
		return report;
	}

	public static StpNotification newStpNotification(SecurityDefinition securityDefinition) {
		StpNotification notification = new StpNotification();
		notification.setSecurityDefinition(securityDefinition);
		return notification;
	}

	public static MarketDataRequest newMarketDataRequest(SecurityDefinition securityDefinition) {
		MarketDataRequest request = new MarketDataRequest();
		request.setSecurityDefinition(securityDefinition);
		return request;
	}

	public static CancelMarketDataRequest newCancelMarketDataRequest(SecurityDefinition securityDefinition) {
		CancelMarketDataRequest request = new CancelMarketDataRequest();
		request.setSecurityDefinition(securityDefinition);
		return request;
	}

	/**
	 * The no-argument snapshot has no security definition, unlike the overload below.
	 */
	public static MarketDataSnapshot newMarketDataSnapshot() {
		return new MarketDataSnapshot();
	}

	public static MarketDataSnapshot newMarketDataSnapshot(SecurityDefinition securityDefinition) {
		MarketDataSnapshot snapshot = new MarketDataSnapshot();
		snapshot.setSecurityDefinition(securityDefinition);
		return snapshot;
	}

	public static MarketDataReport newMarketDataReport(SecurityDefinition securityDefinition, MDReqID mdReqID) {
		MarketDataReport report = new MarketDataReport();
		report.setSecurityDefinition(securityDefinition);
		report.setMDReqID(mdReqID);
		return report;
	}

	public static QuoteRequest newQuoteRequest(SecurityDefinition securityDefinition) {
		QuoteRequest request = new QuoteRequest();
		request.setSecurityDefinition(securityDefinition);
		return request;
	}

	public static UpdateQuoteRequest newUpdateQuoteRequest(SecurityDefinition securityDefinition) {
		UpdateQuoteRequest request = new UpdateQuoteRequest();
		request.setSecurityDefinition(securityDefinition);
		return request;
	}

	public static CancelQuoteRequest newCancelQuoteRequest(SecurityDefinition securityDefinition) {
		CancelQuoteRequest request = new CancelQuoteRequest();
		request.setSecurityDefinition(securityDefinition);
		return request;
	}

	public static RFQReport newRFQReport(SecurityDefinition securityDefinition) {
		RFQReport report = new RFQReport();
		report.setSecurityDefinition(securityDefinition);
		return report;
	}

	public static QuoteCancel newQuoteCancel(SecurityDefinition securityDefinition, QuoteID quoteID, QuoteID origQuoteID,
			RFQID rfqID) {
		QuoteCancel cancel = new QuoteCancel();
		cancel.setSecurityDefinition(securityDefinition);
		cancel.setQuoteID(quoteID);
		cancel.setOrigQuoteID(origQuoteID);
		cancel.setRFQID(rfqID);
		return cancel;
	}

	public static QuoteStatusReport newQuoteStatusReport(SecurityDefinition securityDefinition, QuoteID quoteID, RFQID rfqID,
			QuoteExecType quoteExecType, QuoteStatus quoteStatus) {
		QuoteStatusReport report = new QuoteStatusReport();
		report.setSecurityDefinition(securityDefinition);
		report.setQuoteID(quoteID);
		report.setRFQID(rfqID);
		report.setQuoteExecType(quoteExecType);
		report.setQuoteStatus(quoteStatus);
		return report;
	}

	public static QuoteExpirationCountdown newQuoteExpirationCountdown(SecurityDefinition securityDefinition, QuoteID quoteID,
			RFQID rfqID, TimeOut timeOut) {
		QuoteExpirationCountdown countdown = new QuoteExpirationCountdown();
		countdown.setSecurityDefinition(securityDefinition);
		countdown.setQuoteID(quoteID);
		countdown.setRFQID(rfqID);
		countdown.setTimeOut(timeOut);
		return countdown;
	}

	/**
	 * Both expiration countdowns store the TimeOut as given; nothing here checks its value.
	 */
	public static RFQExpirationCountdown newRFQExpirationCountdown(SecurityDefinition securityDefinition, RFQID rfqID,
			TimeOut timeOut, RFQExpirationType type) {
		RFQExpirationCountdown countdown = new RFQExpirationCountdown();
		countdown.setSecurityDefinition(securityDefinition);
		countdown.setRFQID(rfqID);
		countdown.setTimeOut(timeOut);
		countdown.setRFQExpirationType(type);
		return countdown;
	}

	// ---- other messages

	public static AdministrativeMessageReport newAdministrativeMessageReport(String administrativeMessageID) {
		AdministrativeMessageReport report = new AdministrativeMessageReport();
		report.setAdministrativeMessageID(administrativeMessageID);
		return report;
	}

	/**
	 * List and report messages built with no argument come back empty, to be filled by the caller.
	 */
	public static AliveOrders newAliveOrders() {
		return new AliveOrders();
	}

	public static ChangeNegotiationStateReport newChangeNegotiationStateReport() {
		return new ChangeNegotiationStateReport();
	}

	public static ChangeUserSettingsReport newChangeUserSettingsReport() {
		return new ChangeUserSettingsReport();
	}

	public static ChatActionReport newChatActionReport() {
		return new ChatActionReport();
	}

	public static ChatNotification newChatNotification(ConversationID conversationID, String text, DateField time,
			ChatNotificationType type) {
		// Conversation, text, time and type are all set from the arguments; none of them is
		// checked for null.
		ChatNotification notification = new ChatNotification();
		notification.setConversationID(conversationID);
		notification.setText(text);
		notification.setTime(time);
		notification.setType(type);
		return notification;
	}

	public static ConversationList newConversationList() {
		return new ConversationList();
	}

	/**
	 * A custom message holding a copy of the custom fields of the given structure, if any.
	 */
	public static CustomMessage newCustomMessage(StructureInterface customFieldsSource) {
		// Fields are copied through copyCustomFieldsFrom. A null source gives a message with no
		// fields copied.
		CustomMessage message = new CustomMessage();
		if (customFieldsSource != null) {
			message.copyCustomFieldsFrom(customFieldsSource);
		}
		return message;
	}

	public static ExecutionBatchReport newExecutionBatchReport(Status status) {
		ExecutionBatchReport report = new ExecutionBatchReport();
		report.setStatus(status);
		return report;
	}

	public static ExecutionReportListReport newExecutionReportListReport() {
		return new ExecutionReportListReport();
	}

	/**
	 * forced is passed as a primitive boolean, so a restate is always either forced or not.
	 */
	public static GatewayRestate newGatewayRestate(boolean forced) {
		GatewayRestate restate = new GatewayRestate();
		restate.setForced(forced);
		return restate;
	}

	public static HolidayList newHolidayList() {
		return new HolidayList();
	}

	/**
	 * The reason of a refused authentication is carried by the response.
	 */
	public static LogonResponse newLogonResponse(User user, LogonStatus status, AuthenticationResponse authentication,
			PeerID peerID, boolean alreadyConnected) {
		// Only the reason is taken from the authentication response; its canLogin flag and error
		// code are not copied onto the logon response.
		LogonResponse response = new LogonResponse();
		response.setUser(user);
		response.setLogonStatus(status);
		response.setPeerID(peerID);
		response.setAlreadyConnected(alreadyConnected);
		// When the reason is null, the response's reason is left untouched rather than
		// overwritten.
		if (authentication != null && authentication.getReason() != null) {
			response.setReason(authentication.getReason());
		}
		return response;
	}

	public static Logout newLogout(LogoutRequestID logoutRequestID) {
		Logout logout = new Logout();
		logout.setLogoutRequestID(logoutRequestID);
		return logout;
	}

	public static LogoutResponse newLogoutResponse(UserID userID, LogoutStatus status) {
		LogoutResponse response = new LogoutResponse();
		response.setUserID(userID);
		response.setLogoutStatus(status);
		return response;
	}

	public static MarketViewChangeReport newMarketViewChangeReport() {
		return new MarketViewChangeReport();
	}

	public static MarketViewList newMarketViewList() {
		return new MarketViewList();
	}

	public static NodeStatusReport newNodeStatusReport(String nodeName, NodeStatus nodeStatus) {
		NodeStatusReport report = new NodeStatusReport();
		report.setNodeName(nodeName);
		report.setNodeStatus(nodeStatus);
		return report;
	}

	public static OrchestratorRuleList newOrchestratorRuleList() {
		return new OrchestratorRuleList();
	}

	public static OrderList newOrderList() {
		return new OrderList();
	}

	public static PartyList newPartyList() {
		return new PartyList();
	}

	public static PositionList newPositionList() {
		return new PositionList();
	}

	public static RPCRequest newRPCRequest(RPCRequestID rpcRequestID) {
		RPCRequest request = new RPCRequest();
		request.setRPCRequestID(rpcRequestID);
		return request;
	}

	public static RPCResponse newRPCResponse(RPCRequestID rpcRequestID) {
		RPCResponse response = new RPCResponse();
		response.setRPCRequestID(rpcRequestID);
		return response;
	}

	public static RequestForQuoteList newRequestForQuoteList() {
		return new RequestForQuoteList();
	}

	public static SecurityClassList newSecurityClassList() {
		return new SecurityClassList();
	}

	public static SecurityList newSecurityList(String slReqID) {
		SecurityList list = new SecurityList();
		list.setSLReqID(slReqID);
		return list;
	}

	public static ServerInfo newServerInfo(String message, ServerStatus serverStatus) {
		ServerInfo info = new ServerInfo();
		info.setMessage(message);
		info.setServerStatus(serverStatus);
		return info;
	}

	public static StrategyList newStrategyList() {
		return new StrategyList();
	}

	public static StrategyReport newStrategyReport() {
		return new StrategyReport();
	}

	public static SupervisionReport newSupervisionReport(String svReqID, SupervisionStatus status) {
		SupervisionReport report = new SupervisionReport();
		report.setSVReqID(svReqID);
		report.setSupervisionStatus(status);
		return report;
	}

	public static TradeAcknowledgementReport newTradeAcknowledgementReport(String tradeAckID,
			TradeAcknowledgementStatus status, String text) {
		TradeAcknowledgementReport report = new TradeAcknowledgementReport();
		report.setTradeAckID(tradeAckID);
		report.setTradeAcknowledgementStatus(status);
		report.setText(text);
		return report;
	}

	public static TradeList newTradeList() {
		return new TradeList();
	}

	public static TradeReport newTradeReport(Trade trade, TradeReportStatus status) {
		TradeReport report = new TradeReport();
		report.setTrade(trade);
		report.setTradeReportStatus(status);
		return report;
	}

	public static TradeRequestResponse newTradeRequestResponse(Trade trade, TradeReportStatus status) {
		TradeRequestResponse response = new TradeRequestResponse();
		// Wraps the single trade in a new mutable list, so the list passed on holds exactly one
		// entry, even when trade is null.
		List<Trade> trades = new ArrayList<Trade>();
		trades.add(trade);
		response.setTrades(trades);
		response.setTradeReportStatus(status);
		return response;
	}

	public static TradingSessionList newTradingSessionList() {
		return new TradingSessionList();
	}

	public static UserStatusList newUserStatusList() {
		return new UserStatusList();
	}
}
