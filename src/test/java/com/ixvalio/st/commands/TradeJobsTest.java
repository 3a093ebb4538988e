/*
 * Tests trade requests and confirmable trades end to end. Create, correct and cancel requests are
 * sent as trader1, and their responses are checked against what the in-memory execution provider
 * holds; trade lists are then queried. A confirmable trade comes from matching a trader1 buy
 * flagged AcknowledgeOnTrade against a trader2 sell, which leaves a pending trade in the static
 * pendingTradeManager. Acknowledgements from each side drive its confirmation state. The outcome
 * is read from the execution provider, the execution reports and the static order book, all shared
 * across the class's tests.
 */
package com.ixvalio.st.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TradeAcknowledgementStatus;
import com.ixvalio.messages.fields.TradeConfirmationState;
import com.ixvalio.messages.fields.TradeConfirmationStatus;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TradeReportStatus;
import com.ixvalio.messages.fields.TradeStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TradeAcknowledgement;
import com.ixvalio.messages.structures.TradeAcknowledgementReport;
import com.ixvalio.messages.structures.TradeCancelRequest;
import com.ixvalio.messages.structures.TradeCorrectRequest;
import com.ixvalio.messages.structures.TradeCreateRequest;
import com.ixvalio.messages.structures.TradeList;
import com.ixvalio.messages.structures.TradeListRequest;
import com.ixvalio.messages.structures.TradeRequestResponse;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.crosser.commands.OrderCommand;
import com.ixvalio.st.kernel.ServerHarness;
import com.ixvalio.stubs.InMemoryExecutionProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Trades job: create, correct and cancel requests go through the STP controller to the trade
 * blotter and back office, the trade list answers from what was booked, a confirmable trade waits
 * for both parties' acknowledgements.
 */
public class TradeJobsTest {

	/**
	 * Started once in start and shared by every test; orders and pending trades from earlier tests
	 * stay in the server.
	 */
	private static ServerHarness harness;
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
		harness.stop();
	}

	@Test
	public void tradeIsCreatedCorrectedListedAndCancelled() throws Exception {
		final InMemoryExecutionProvider backOffice = harness.getBean(InMemoryExecutionProvider.class);

		final TradeCreateRequest create = new TradeCreateRequest();
		create.setTradeReqID("R1");
		create.setTrade(trade("T1", "1.10"));
		// The response and the stored back-office trade both show NEW after the create.
		assertAccepted(TradeStatus.NEW(), send(create));
		assertSame(TradeStatus.NEW(), backOffice.getTrade(TradeID.createTradeID("T1")).getTradeStatus());

		final TradeCorrectRequest correct = new TradeCorrectRequest();
		correct.setTradeReqID("R2");
		// The correction sends the same trade ID with price 1.20, and the back office then holds
		// 1.20 for T1.
		correct.setTrade(trade("T1", "1.20"));
		assertAccepted(TradeStatus.CORRECTED(), send(correct));
		assertEquals(Price.createPrice("1.20"), backOffice.getTrade(TradeID.createTradeID("T1")).getPrice());

		// list also uses the query text as the request ID.
		final TradeList list = list("find trade t where t.tradeID == 'T1';");
		assertSame(QueryStatus.OK(), list.getStatus());
		assertEquals(1, list.getTrades().size());
		assertEquals(Price.createPrice("1.20"), list.getTrades().get(0).getPrice());

		final TradeCancelRequest cancel = new TradeCancelRequest();
		cancel.setTradeReqID("R3");
		// The cancel names trade T1 again; the response and the stored trade both become CANCELED.
		cancel.setTrade(trade("T1", "1.20"));
		assertAccepted(TradeStatus.CANCELED(), send(cancel));
		assertSame(TradeStatus.CANCELED(), backOffice.getTrade(TradeID.createTradeID("T1")).getTradeStatus());
	}

	@Test
	public void tradeRequestErrors() throws Exception {
		// a request without a trade is rejected with its reason
		final TradeCreateRequest empty = new TradeCreateRequest();
		empty.setTradeReqID("E1");
		final TradeRequestResponse rejected = send(empty);
		assertSame(TradeReportStatus.REJECTED(), rejected.getTradeReportStatus());
		assertEquals("Trade must be specified.", rejected.getReason());

		// a trade list request of an unhandled type, or with a bad query, is answered KO
		final TradeListRequest badType = new TradeListRequest();
		badType.setTLReqID("bad");
		// Type 49 is not handled, while list always sends type 50. That is why this request is
		// built and awaited here instead of through list.
		badType.setRequestType(type(49));
		harness.send("trader1", badType);
		assertSame(QueryStatus.KO(), harness.await(trader, TradeList.class, 5000).getStatus());
		// Even with the handled type 50, a query that does not parse makes the list reply KO.
		assertSame(QueryStatus.KO(), list("find nonsense").getStatus());
	}

	@Test
	public void acknowledgementOfAnUnknownTradeIsAnsweredKO() throws Exception {
		final TradeAcknowledgement ack = new TradeAcknowledgement();
		ack.setSecurityDefinition(STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("EURUSD")));
		ack.setTradeAckID("A1");
		// No trade "NONE" exists, so the report is KO with "not found" in its text, and it echoes
		// "A1" as the TradeAckID.
		ack.setTradeID(TradeID.createTradeID("NONE"));
		ack.setTradeConfirmationStatus(TradeConfirmationStatus.ACCEPTED());
		harness.send("trader1", ack);

		final TradeAcknowledgementReport report = harness.await(trader, TradeAcknowledgementReport.class, 5000);
		assertEquals("A1", report.getTradeAckID());
		assertSame(TradeAcknowledgementStatus.KO(), report.getTradeAcknowledgementStatus());
		assertTrue(report.getText().contains("not found"));
	}

	@Test
	public void confirmableTradeBecomesATradeOnceBothPartiesAcknowledge() throws Exception {
		final InMemoryExecutionProvider backOffice = harness.getBean(InMemoryExecutionProvider.class);
		// A match at 150.00 between client orders a1 and a2. Nothing is booked until both sides
		// acknowledge.
		final PendingTrade pending = pendingTrade("a1", "a2", "150.00");
		assertSame(TradeConfirmationState.NOT_CONFIRMED(), pending.getTradeConfirmation());
		assertNull("nothing is booked before the acknowledgements", backOffice.getTrade(pending.getTradeID()));

		// pending is the object held by the pendingTradeManager, so its confirmation state changes
		// show without a new lookup. trader1's acceptance moves it to BUYER_CONFIRMED.
		assertSame(TradeAcknowledgementStatus.OK(), acknowledge("trader1", trader, "a1", pending, TradeConfirmationStatus.ACCEPTED()));
		assertSame(TradeConfirmationState.BUYER_CONFIRMED(), pending.getTradeConfirmation());
		// A second ACCEPTED from the same side is refused with "Already confirmed" in its text.
		final TradeAcknowledgementReport twice = ackReport("trader1", trader, "a1", pending, TradeConfirmationStatus.ACCEPTED());
		assertSame(TradeAcknowledgementStatus.KO(), twice.getTradeAcknowledgementStatus());
		assertTrue(twice.getText(), twice.getText().contains("Already confirmed"));

		// Once trader2 also accepts, the state becomes ALLOCATED and the trade of 100 is booked in
		// the execution provider.
		assertSame(TradeAcknowledgementStatus.OK(), acknowledge("trader2", trader2, "a2", pending, TradeConfirmationStatus.ACCEPTED()));
		assertSame(TradeConfirmationState.ALLOCATED(), pending.getTradeConfirmation());
		final Trade trade = backOffice.getTrade(pending.getTradeID());
		assertNotNull("the acknowledged trade reached the execution provider", trade);
		assertEquals(Quantity.createQuantity("100"), trade.getQuantity());
		// awaitFill skips reports without LastShares, so both sides are seen to receive an actual
		// fill report.
		assertSame(OrdStatus.FILLED(), awaitFill(trader).getOrdStatus());
		assertSame(OrdStatus.FILLED(), awaitFill(trader2).getOrdStatus());
	}

	@Test
	public void refusedConfirmableTradeRejectsTheAggressorAndKeepsTheAggressed() throws Exception {
		final PendingTrade pending = pendingTrade("r1", "r2", "149.00");
		// A single rejection, from trader2 alone, is enough to make the state REJECTED and book
		// nothing.
		assertSame(TradeAcknowledgementStatus.OK(), acknowledge("trader2", trader2, "r2", pending, TradeConfirmationStatus.REJECTED()));
		assertSame(TradeConfirmationState.REJECTED(), pending.getTradeConfirmation());
		assertNull(harness.getBean(InMemoryExecutionProvider.class).getTrade(pending.getTradeID()));
		final ExecutionReport rejected = harness.await(trader2, ExecutionReport.class, 5000);
		assertSame("the aggressor is rejected", ExecType.REJECTED(), rejected.getExecType());
		// trader2's order r2 is gone from the order book. trader1's r1 stays NEW with its reserved
		// quantity back to 0.
		assertNull(OrderCommand.orderBook.getOrder(UserID.createUserID("trader2"), ClientOrderID.createClientOrderID("r2")));
		final Order kept = OrderCommand.orderBook.getOrder(UserID.createUserID("trader1"), ClientOrderID.createClientOrderID("r1"));
		assertSame("the aggressed order stays in the book", OrdStatus.NEW(), kept.getOrdStatus());
		assertEquals(Quantity.createQuantity("0"), kept.getFailoverData().getReservedQty());
	}

	@Test
	public void partialAcknowledgementOfAFillOrKillTradeIsRefusedAndLeavesItUnconfirmed() throws Exception {
		final PendingTrade pending = pendingTrade("k1", "k2", "151.00", TimeInForce.FOK());
		final TradeAcknowledgement ack = ack("k1", pending, TradeConfirmationStatus.ACCEPTED());
		// Acknowledges only 50 of the 100 against a fill-or-kill sell, which is answered KO.
		ack.setQuantity(Quantity.createQuantity("50"));
		harness.send("trader1", ack);
		final TradeAcknowledgementReport refused = harness.await(trader, TradeAcknowledgementReport.class, 5000);
		assertSame(TradeAcknowledgementStatus.KO(), refused.getTradeAcknowledgementStatus());
		// The pause gives a further report time to arrive before the test checks that none did and
		// that the state is still NOT_CONFIRMED.
		Thread.sleep(300);
		assertTrue("no OK follows the KO", harness.received(trader).stream().noneMatch(TradeAcknowledgementReport.class::isInstance));
		assertSame(TradeConfirmationState.NOT_CONFIRMED(), pending.getTradeConfirmation());
	}

	private static PendingTrade pendingTrade(String buyID, String sellID, String price) throws Exception {
		// The sell defaults to GTC; only the fill-or-kill test overrides it.
		return pendingTrade(buyID, sellID, price, TimeInForce.GTC());
	}

	private static PendingTrade pendingTrade(String buyID, String sellID, String price, TimeInForce sellTimeInForce) throws Exception {
		// Clearing both peers means the awaits below see only the reports of these two orders.
		harness.received(trader).clear();
		harness.received(trader2).clear();
		// The AcknowledgeOnTrade condition on the buy makes the match wait as a pending trade
		// instead of being booked.
		final NewOrderSingle buy = ServerHarness.order("USDJPY", buyID, Side.BUY(), "100", price);
		buy.getExecutionConditions().add(ExecutionCondition.AcknowledgeOnTrade());
		harness.send("trader1", buy);
		final NewOrderSingle sell = ServerHarness.order("USDJPY", sellID, Side.SELL(), "100", price);
		sell.setTimeInForce(sellTimeInForce);
		harness.send("trader2", sell);
		// The first execution report on each side is awaited. The buyer's report gives the OrderID
		// used to look up the pending trade.
		final OrderID buyer = harness.await(trader, ExecutionReport.class, 5000).getOrderID();
		harness.await(trader2, ExecutionReport.class, 5000);
		// The pending trade may be registered after the reports arrive, so the test polls every 10
		// ms for up to 5 seconds. If none appears, iterator().next() throws
		// NoSuchElementException.
		final long end = System.currentTimeMillis() + 5000;
		while (OrderCommand.pendingTradeManager.getPendingTradesForOrder(buyer).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return OrderCommand.pendingTradeManager.getPendingTradesForOrder(buyer).iterator().next();
	}

	/**
	 * Returns only the status of the acknowledgement report.
	 */
	private static TradeAcknowledgementStatus acknowledge(String user, Peer peer, String clOrdID, PendingTrade pending,
			TradeConfirmationStatus status) throws Exception {
		return ackReport(user, peer, clOrdID, pending, status).getTradeAcknowledgementStatus();
	}

	private static TradeAcknowledgementReport ackReport(String user, Peer peer, String clOrdID, PendingTrade pending,
			TradeConfirmationStatus status) throws Exception {
		// The report is awaited on peer, so user and peer must belong to the same trader.
		harness.send(user, ack(clOrdID, pending, status));
		return harness.await(peer, TradeAcknowledgementReport.class, 5000);
	}

	/**
	 * The acknowledgement names the pending trade's security and TradeID and the acknowledging
	 * side's own client order ID. Its TradeAckID is "ack-" plus that ID.
	 */
	private static TradeAcknowledgement ack(String clOrdID, PendingTrade pending, TradeConfirmationStatus status) {
		final TradeAcknowledgement ack = new TradeAcknowledgement();
		ack.setSecurityDefinition(pending.getSecurityDefinition());
		ack.setTradeAckID("ack-" + clOrdID);
		ack.setOrigClOrdID(ClientOrderID.createClientOrderID(clOrdID));
		ack.setTradeID(pending.getTradeID());
		ack.setTradeConfirmationStatus(status);
		return ack;
	}

	/**
	 * Each await waits up to 5000 ms. The loop ends only on a report that carries LastShares.
	 */
	private static ExecutionReport awaitFill(Peer peer) throws Exception {
		ExecutionReport report;
		do {
			report = harness.await(peer, ExecutionReport.class, 5000);
		} while (report.getLastShares() == null);
		return report;
	}

	/**
	 * Every trade built here is 100 EURUSD, so trades differ only by ID and price.
	 */
	private static Trade trade(String tradeID, String price) {
		final Trade trade = STMessageFactory.newTrade(TradeID.createTradeID(tradeID));
		trade.setSecurityDefinition(STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("EURUSD")));
		trade.setQuantity(Quantity.createQuantity("100"));
		trade.setPrice(Price.createPrice(price));
		return trade;
	}

	/**
	 * Sent as trader1, with the trade response awaited on trader1's peer.
	 */
	private static TradeRequestResponse send(Message request) throws Exception {
		harness.send("trader1", request);
		return harness.await(trader, TradeRequestResponse.class, 5000);
	}

	/**
	 * Checks the status both on the response and on the last trade it carries. An empty trade list
	 * would throw IndexOutOfBoundsException.
	 */
	private static void assertAccepted(TradeStatus status, TradeRequestResponse response) {
		assertSame(TradeReportStatus.ACCEPTED(), response.getTradeReportStatus());
		assertSame(status, response.getTradeStatus());
		assertSame(status, response.getTrades().get(response.getTrades().size() - 1).getTradeStatus());
	}

	/**
	 * Always sends type 50, with the query text as both the request ID and the query.
	 */
	private static TradeList list(String query) throws Exception {
		final TradeListRequest request = new TradeListRequest();
		request.setTLReqID(query);
		request.setRequestType(type(50));
		request.setQuery(Query.createQuery(query));
		harness.send("trader1", request);
		return harness.await(trader, TradeList.class, 5000);
	}

	/**
	 * Builds an int request type with any value, named "T" plus the value, for values that have no
	 * named constant.
	 */
	private static AbstractIntEnumField type(int value) {
		return new AbstractIntEnumField(value, "T" + value) {
		};
	}
}
