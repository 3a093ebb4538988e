/*
 * Drives the server's list and lookup requests end to end through one server harness, with trader1
 * and trader2 connected. Each request is sent as trader1, and the test waits up to 5000 ms for a
 * reply of the expected type on trader1's peer. The stub providers supply the data that the
 * assertions count. The harness is shared by the whole class, so booked trades, added channels and
 * declared sessions stay visible to later tests. KO replies for unhandled or failing requests are
 * checked as well, along with the broadcast of session declarations and status changes and the
 * splitting of a long list into packets.
 */
package com.ixvalio.st.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.AbstractCharEnumField;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.LocalTradingStatus;
import com.ixvalio.messages.fields.MarketViewChangeStatus;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TradingSessionID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Channel;
import com.ixvalio.messages.structures.HolidayList;
import com.ixvalio.messages.structures.HolidayListRequest;
import com.ixvalio.messages.structures.Market;
import com.ixvalio.messages.structures.MarketViewChangeReport;
import com.ixvalio.messages.structures.MarketViewChangeRequest;
import com.ixvalio.messages.structures.MarketViewList;
import com.ixvalio.messages.structures.MarketViewListRequest;
import com.ixvalio.messages.structures.OrchestrationInformation;
import com.ixvalio.messages.structures.OrchestratorRuleList;
import com.ixvalio.messages.structures.OrchestratorRuleListRequest;
import com.ixvalio.messages.structures.OrderBean;
import com.ixvalio.messages.structures.PartyList;
import com.ixvalio.messages.structures.PartyListRequest;
import com.ixvalio.messages.structures.PositionList;
import com.ixvalio.messages.structures.PositionListRequest;
import com.ixvalio.messages.structures.SecurityClassList;
import com.ixvalio.messages.structures.SecurityClassListRequest;
import com.ixvalio.messages.structures.SecurityList;
import com.ixvalio.messages.structures.SecurityListRequest;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TradeCreateRequest;
import com.ixvalio.messages.structures.TradeList;
import com.ixvalio.messages.structures.TradeListRequest;
import com.ixvalio.messages.structures.TradeRequestResponse;
import com.ixvalio.messages.structures.TradingSession;
import com.ixvalio.messages.structures.TradingSessionList;
import com.ixvalio.messages.structures.TradingSessionListRequest;
import com.ixvalio.messages.structures.TradingSessionStatus;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.st.kernel.ServerHarness;
import com.ixvalio.stubs.InMemoryExecutionProvider;
import com.ixvalio.stubs.InMemoryMarketViewProvider;
import com.ixvalio.stubs.InMemoryOrchestratorRuleListProvider;
import com.ixvalio.stubs.InMemoryPositionProvider;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lists job: each list request is answered to the requester from its provider, in packets of at
 * most the packet length, the last one flagged.
 */
public class ListJobsTest {

	private static ServerHarness harness;
	/**
	 * Peers of the two connected users. Messages addressed to a user arrive on that user's peer
	 * and are read with harness.await or harness.received.
	 */
	private static Peer trader;
	private static Peer trader2;

	@BeforeClass
	public static void start() throws Exception {
		harness = ServerHarness.start();
		trader = harness.connect("trader1");
		trader2 = harness.connect("trader2");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stops the shared harness after the last test of the class.
		harness.stop();
	}

	@Test
	public void securityAndSecurityClassLists() throws Exception {
		final SecurityListRequest all = new SecurityListRequest();
		all.setSLReqID("S1");
		all.setRequestType(intType(50));
		final SecurityList securities = reply(all, SecurityList.class);
		assertSame(QueryStatus.OK(), securities.getStatus());
		// All five securities fit in one packet, so the first reply is also flagged as the last.
		assertTrue(securities.getLastPacket());
		assertEquals(5, securities.getSecurities().size());

		final SecurityListRequest one = new SecurityListRequest();
		one.setSLReqID("S2");
		// Type 48 with a SecurityID answers with that one security, here the one whose symbol is
		// "USD/JPY".
		one.setRequestType(intType(48));
		one.setSecurityID(SecurityID.createSecurityID("USDJPY"));
		assertEquals("USD/JPY", reply(one, SecurityList.class).getSecurities().get(0).getSymbol());

		final SecurityClassListRequest classes = new SecurityClassListRequest();
		classes.setSCLReqID("C1");
		classes.setRequestType(intType(50));
		assertEquals(3, reply(classes, SecurityClassList.class).getSecurityClasses().size());

		// a security list request of an unhandled type is answered KO
		final SecurityListRequest bad = new SecurityListRequest();
		bad.setSLReqID("S9");
		// The KO still arrives as a SecurityList, so reply can wait for the same reply type as a
		// successful request.
		bad.setRequestType(intType(60));
		assertSame(QueryStatus.KO(), reply(bad, SecurityList.class).getStatus());
	}

	@Test
	public void partyAndHolidayLists() throws Exception {
		final PartyListRequest root = new PartyListRequest();
		root.setPLReqID("P1");
		root.setRequestType(intType(55));
		final PartyList parties = reply(root, PartyList.class);
		assertSame(QueryStatus.OK(), parties.getStatus());
		assertEquals("All users", parties.getParties().get(0).getName());
		final PartyListRequest unknown = new PartyListRequest();
		unknown.setPLReqID("P2");
		unknown.setRequestType(intType(52));
		// With compatibility checking on, naming an unknown compat security makes the whole
		// request fail.
		unknown.setCheckCompat(true);
		unknown.setCompatSecurityID(SecurityID.createSecurityID("NOPE"));
		assertSame(QueryStatus.KO(), reply(unknown, PartyList.class).getStatus());
		// The pause leaves time for any further PartyList to arrive before the received messages
		// are checked for none.
		Thread.sleep(300);
		assertTrue("no OK list follows the KO", harness.received(trader).stream().noneMatch(PartyList.class::isInstance));

		final HolidayListRequest holidays = new HolidayListRequest();
		holidays.setHLReqID("H1");
		final HolidayList list = reply(holidays, HolidayList.class);
		assertEquals(3, list.getHolidays().size());
		// The holiday date is carried as text in a custom field named "Date", not in a typed
		// field.
		assertEquals("20250101", list.getHolidays().get(0).getCustomField("Date"));
	}

	@Test
	public void tradingSessionsAreListedAndTheirStatusBroadcast() throws Exception {
		// A session is declared by sending a TradingSessionList as trader1. The status update and
		// the list request below refer to it only by its ID, "DAY".
		final TradingSession session = new TradingSession();
		session.setTradingSessionID(TradingSessionID.createTradingSessionID("DAY"));
		session.setLocalTradingStatus(LocalTradingStatus.OPENED());
		final TradingSessionList declared = new TradingSessionList();
		declared.setTradingSessions(Collections.singletonList(session));
		harness.send("trader1", declared);
		// the sessions, owned by their sender, go to the other connected users
		assertEquals(UserID.createUserID("trader1"), harness.await(trader2, TradingSessionList.class, 5000).getExecAuthority());

		final TradingSessionStatus status = new TradingSessionStatus();
		status.setTradingSessionID(TradingSessionID.createTradingSessionID("DAY"));
		status.setLocalTradingStatus(LocalTradingStatus.SUSPENDED());
		// The status update carries only the session ID and the new status. The list below shows
		// the stored session with SUSPENDED, so the update changes the held session instead of
		// adding one.
		harness.send("trader1", status);
		// the other connected users hear of the change
		assertSame(LocalTradingStatus.SUSPENDED(), harness.await(trader2, TradingSessionStatus.class, 5000).getLocalTradingStatus());

		final TradingSessionListRequest request = new TradingSessionListRequest();
		request.setTSLReqID("TS1");
		final TradingSessionList list = reply(request, TradingSessionList.class);
		// Exactly one session is expected, which holds only while no other test of this class
		// declares sessions.
		assertEquals(1, list.getTradingSessions().size());
		assertSame(LocalTradingStatus.SUSPENDED(), list.getTradingSessions().get(0).getLocalTradingStatus());
	}

	@Test
	public void positionsComeFromTheBookedTrades() throws Exception {
		// Books a 100 EURUSD trade with trader1 buying and trader2 selling. Only the reply type is
		// awaited; its content is not checked.
		final Trade trade = STMessageFactory.newTrade(TradeID.createTradeID("P1"));
		trade.setSecurityDefinition(STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("EURUSD")));
		trade.setQuantity(Quantity.createQuantity("100"));
		trade.setBuyerOrder(order("trader1"));
		trade.setSellerOrder(order("trader2"));
		final TradeCreateRequest create = new TradeCreateRequest();
		create.setTradeReqID("R1");
		create.setTrade(trade);
		reply(create, TradeRequestResponse.class);

		final PositionListRequest request = new PositionListRequest();
		request.setPLReqID("PO1");
		// The query selects trader2's positions. As seller of 100, trader2's net position is -100.
		request.setQuery(Query.createQuery("find position p where p.userID == 'trader2';"));
		final PositionList list = reply(request, PositionList.class);
		assertSame(QueryStatus.OK(), list.getStatus());
		assertEquals(1, list.getPositions().size());
		// The cast assumes the provider returns its own NetPosition entries, which carry the net
		// quantity.
		assertEquals(Quantity.createQuantity("-100"), ((InMemoryPositionProvider.NetPosition) list.getPositions().get(0)).getQuantity());
	}

	@Test
	public void marketViewsAreListedAndChanged() throws Exception {
		final Market fx = views().get(0);
		assertEquals("FX", fx.getCustomField(InMemoryMarketViewProvider.MARKET_ID));
		// The FX view starts with two channels, kept as a List in its CHANNELS custom field.
		assertEquals(2, ((List<?>) fx.getCustomField(InMemoryMarketViewProvider.CHANNELS)).size());

		// Changing FX with GBPUSD under type '3' puts GBPUSD at index 2, after the two existing
		// channels. The report echoes the request ID that change builds, "MV3".
		final MarketViewChangeReport added = change('3', "FX", "GBPUSD");
		assertSame(MarketViewChangeStatus.OK(), added.getStatus());
		assertEquals("MV3", added.getMVCReqID());
		final List<?> channels = (List<?>) views().get(0).getCustomField(InMemoryMarketViewProvider.CHANNELS);
		assertEquals("GBPUSD", ((Channel) channels.get(2)).getCustomField(InMemoryMarketViewProvider.CHANNEL_ID));

		// a change the provider refuses is answered KO with its reason
		final MarketViewChangeReport refused = change('3', "RATES", "EURUSD");
		assertSame(MarketViewChangeStatus.KO(), refused.getStatus());
		assertEquals("Unknown market view RATES", refused.getReason());
	}

	@Test
	public void orchestratorRulesComeFromTheProviderOfTheirType() throws Exception {
		// Type '0' gives two rules, the first with RULE_ID ICEBERG and child-order lifecycle
		// reporting on. Type '1' lists BEST_QUOTE first.
		final OrchestratorRuleList orderRules = rules('0');
		assertSame(QueryStatus.OK(), orderRules.getStatus());
		assertEquals(2, orderRules.getOrchestrationInformations().size());
		final OrchestrationInformation iceberg = orderRules.getOrchestrationInformations().get(0);
		assertEquals("ICEBERG", iceberg.getCustomField(InMemoryOrchestratorRuleListProvider.RULE_ID));
		assertTrue(iceberg.getReportChildOrdersLifecycle());
		assertEquals("BEST_QUOTE", rules('1').getOrchestrationInformations().get(0).getCustomField(InMemoryOrchestratorRuleListProvider.RULE_ID));

		// an unknown or missing orchestrator type is answered KO
		assertEquals("Unhandled OrchestratorType: 7", rules('7').getReason());
		// With null the orchestrator type is left unset, and string concatenation makes the
		// request ID "Onull".
		final OrchestratorRuleList missing = rules(null);
		assertSame(QueryStatus.KO(), missing.getStatus());
		assertEquals("Missing OrchestratorType", missing.getReason());
	}

	@Test
	public void aListLongerThanThePacketLengthArrivesInSeveralPackets() throws Exception {
		final InMemoryExecutionProvider execution = harness.getBean(InMemoryExecutionProvider.class);
		// Books 51 USDJPY trades straight into the execution provider. That is one more than the
		// 50 trades the first packet holds, which forces a second packet.
		for (int i = 0; i < 51; i++) {
			final Trade trade = STMessageFactory.newTrade(TradeID.createTradeID("L" + i));
			trade.setSecurityDefinition(STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("USDJPY")));
			execution.book(trade);
		}
		final TradeListRequest request = new TradeListRequest();
		request.setTLReqID("TL1");
		request.setRequestType(intType(50));
		request.setQuery(Query.createQuery("find trade t where t.securityDefinition.securityID == 'USDJPY';"));
		// The first TradeList holds 50 trades and is not last. The next one holds the remaining
		// trade, carries the last-packet flag and echoes the request ID "TL1".
		final TradeList first = reply(request, TradeList.class);
		final TradeList last = harness.await(trader, TradeList.class, 5000);
		assertEquals(50, first.getTrades().size());
		assertFalse(first.getLastPacket());
		assertEquals(1, last.getTrades().size());
		assertTrue(last.getLastPacket());
		assertEquals("TL1", last.getTLReqID());
	}

	/**
	 * Lists every market view and fails the calling test unless the status is OK.
	 */
	private static List<Market> views() throws Exception {
		final MarketViewListRequest request = new MarketViewListRequest();
		request.setMVLReqID("MV");
		final MarketViewList list = reply(request, MarketViewList.class);
		assertSame(QueryStatus.OK(), list.getStatus());
		return list.getMarkets();
	}

	/**
	 * The market and channel carry only their ID custom fields. The request ID is "MV" followed by
	 * the type char, so change('3', ...) sends "MV3".
	 */
	private static MarketViewChangeReport change(char type, String marketID, String channelID) throws Exception {
		final Market market = new Market();
		market.setCustomField(InMemoryMarketViewProvider.MARKET_ID, marketID);
		final Channel channel = new Channel();
		channel.setCustomField(InMemoryMarketViewProvider.CHANNEL_ID, channelID);
		final MarketViewChangeRequest request = new MarketViewChangeRequest();
		request.setMVCReqID("MV" + type);
		request.setMarketViewChangeType(charType(type));
		request.setMarket(market);
		request.setChannel(channel);
		return reply(request, MarketViewChangeReport.class);
	}

	/**
	 * The parameter is a Character so that null can be passed. charType is called only for a
	 * non-null value, because unboxing null would throw NullPointerException.
	 */
	private static OrchestratorRuleList rules(Character type) throws Exception {
		final OrchestratorRuleListRequest request = new OrchestratorRuleListRequest();
		request.setORLReqID("O" + type);
		request.setOrchestratorType(type == null ? null : charType(type));
		return reply(request, OrchestratorRuleList.class);
	}

	/**
	 * The owner is looked up in the running server's users manager, so the order refers to the
	 * user registered in the server.
	 */
	private static OrderBean order(String owner) {
		final OrderBean order = new OrderBean();
		order.setOwner(harness.getServer().getUsersManager().getUser(UserID.createUserID(owner)));
		return order;
	}

	/**
	 * Every request goes out as trader1, and the reply is awaited on trader1's peer for up to 5000
	 * ms.
	 */
	private static <T extends Message> T reply(Message request, Class<T> type) throws Exception {
		harness.send("trader1", request);
		return harness.await(trader, type, 5000);
	}

	/**
	 * An anonymous subclass builds an int enum field with any value and the name "T" plus the
	 * value. This lets tests send request types that have no named constant, such as intType(60)
	 * for the unhandled case.
	 */
	private static AbstractIntEnumField intType(int value) {
		return new AbstractIntEnumField(value, "T" + value) {
		};
	}

	/**
	 * The char-valued counterpart: charType('3') has the value '3' and the name "T3".
	 */
	private static AbstractCharEnumField charType(char value) {
		return new AbstractCharEnumField(value, "T" + value) {
		};
	}
}
