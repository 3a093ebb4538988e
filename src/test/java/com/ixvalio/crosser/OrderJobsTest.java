/*
 * Runs EURUSD orders end to end through a ServerHarness started for each test, with two connected
 * peers, trader1 and trader2. Each test sends messages as one trader, reads the ExecutionReports
 * that peer receives in arrival order, and checks the outcome in the static order book of
 * OrderCommand, the in-memory execution provider and the STP listener. Since report takes the next
 * report in line, tests read the NEW acknowledgements before the fills that follow. Where a test
 * asserts that nothing happened, it first sleeps 300 ms to give the server time to act.
 */
package com.ixvalio.crosser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvalio.crosser.commands.OrderCommand;
import com.ixvalio.ibus.IBus;
import com.ixvalio.ibus.ordercontrol.OrderController;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.PeggingKey;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionBatchReport;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelReplaceRequest;
import com.ixvalio.messages.structures.OrderCancelRequest;
import com.ixvalio.messages.structures.OrderCancelRequestBatch;
import com.ixvalio.messages.structures.OrderResumeRequest;
import com.ixvalio.messages.structures.OrderResumeRequestBatch;
import com.ixvalio.messages.structures.OrderSuspendRequest;
import com.ixvalio.messages.structures.OrderSuspendRequestBatch;
import com.ixvalio.messages.structures.StpNotification;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.st.jmx.mbean.StpNotifierAdmin;
import com.ixvalio.st.kernel.ServerHarness;
import com.ixvalio.stubs.InMemoryExecutionProvider;
import com.ixvalio.stubs.InMemoryStpNotificationListener;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Orders through the server behind the licence: orders sent as the traders' clients do cross,
 * rest, are rejected, trigger, and are cancelled, replaced, suspended, resumed and expired.
 */
public class OrderJobsTest {

	private ServerHarness harness;
	private Peer trader1;
	private Peer trader2;

	@Before
	public void setUp() throws Exception {
		harness = ServerHarness.start();
		trader1 = harness.connect("trader1");
		trader2 = harness.connect("trader2");
	}

	@After
	public void tearDown() throws Exception {
		harness.stop();
	}

	@Test
	public void buyAndSellCrossIntoATradeAndTheRestRests() throws Exception {
		// The buy rests first, so it is the passive side and sets the trade price: 1.1000, not the
		// seller's 1.0990.
		send("trader1", order("b1", Side.BUY(), "1000000", "1.1000"));
		assertSame(ExecType.NEW(), report(trader1).getExecType());
		send("trader2", order("s1", Side.SELL(), "400000", "1.0990"));
		assertSame(ExecType.NEW(), report(trader2).getExecType());

		// The fills come after both NEW reports: 1,000,000 − 400,000 leaves 600,000 on the buy,
		// while the 400,000 sell is fully filled.
		final ExecutionReport buyerFill = report(trader1);
		assertSame(ExecType.PARTIAL_FILL(), buyerFill.getExecType());
		assertEquals(Price.createPrice("1.1000"), buyerFill.getLastPx());
		assertEquals(Quantity.createQuantity("600000"), buyerFill.getLeavesQty());
		final ExecutionReport sellerFill = report(trader2);
		assertSame(OrdStatus.FILLED(), sellerFill.getOrdStatus());
		// Both sides carry the same trade ID, which is then used to look the trade up in the
		// execution provider.
		assertEquals(buyerFill.getTradeID(), sellerFill.getTradeID());

		final Trade trade = execution().getTrade(buyerFill.getTradeID());
		assertNotNull("the trade reached the execution provider", trade);
		assertEquals(Quantity.createQuantity("400000"), trade.getQuantity());
		assertEquals(Price.createPrice("1.1000"), trade.getPrice());
		assertEquals(ClientOrderID.createClientOrderID("b1"), trade.getBuyerOrder().getClientOrderID());
		assertEquals(ClientOrderID.createClientOrderID("s1"), trade.getSellerOrder().getClientOrderID());

		final Order rest = book("trader1", "b1");
		assertSame(OrdStatus.PARTIALLY_FILLED(), rest.getOrdStatus());
		// book returns null once an order is no longer live.
		assertNull("the filled order left the book", book("trader2", "s1"));
	}

	@Test
	public void ordersTheCommandRefusesAreRejectedToTheirOwner() throws Exception {
		// Each bad order is sent as trader1 and identified by a substring of its reject reason;
		// this one names a security other than EURUSD.
		assertRejected(ServerHarness.order("XXXX", "u1", Side.BUY(), "100", "1.1000"), "Invalid security: XXXX");
		assertRejected(order("z1", Side.BUY(), "0", "1.1000"), "Quantity cannot be zero");
		final NewOrderSingle noClOrdID = order("n1", Side.BUY(), "100", "1.1000");
		// Built valid, then one required field is cleared so only that check fails.
		noClOrdID.setClOrdID(null);
		assertRejected(noClOrdID, "No ClOrdId in message");
		final NewOrderSingle noSecurity = order("n2", Side.BUY(), "100", "1.1000");
		noSecurity.setSecurityDefinition(null);
		assertRejected(noSecurity, "No security definition");

		send("trader1", order("d1", Side.BUY(), "100", "1.0000"));
		assertSame(ExecType.NEW(), report(trader1).getExecType());
		// Reusing the client order ID of trader1's live d1 is rejected, and afterwards the book
		// still holds one order and no trade was made.
		assertRejected(order("d1", Side.BUY(), "200", "1.0000"), "already exists");
		assertEquals(1, orders().getAllActiveOrders().size());
		assertTrue(execution().getTrades(true).isEmpty());
	}

	@Test
	public void stopOrderIsTriggeredByATradeAtItsStopPrice() throws Exception {
		// No limit price: a stop-loss sell that only has its stop at 1.0950.
		final NewOrderSingle stop = order("st1", Side.SELL(), "100", null);
		stop.setOrdType(OrdType.StopLoss());
		stop.setStopPx(Price.createPrice("1.0950"));
		send("trader2", stop);
		assertSame(ExecType.NEW(), report(trader2).getExecType());

		send("trader1", order("b1", Side.BUY(), "100", "1.0960"));
		send("trader2", order("s1", Side.SELL(), "100", "1.0960"));
		// A trade at 1.0960 is above the sell stop, so after the wait only the b1/s1 trade exists
		// and st1 is still a StopLoss order.
		Thread.sleep(300);
		assertEquals("a trade above the stop price triggers nothing", 1, execution().getTrades(false).size());
		assertSame(OrdType.StopLoss(), book("trader2", "st1").getOrdType());

		send("trader1", order("b2", Side.BUY(), "100", "1.0950"));
		send("trader2", order("s2", Side.SELL(), "100", "1.0950"));
		// A trade at exactly 1.0950 triggers it; after the TRIGGERED report the order sits in the
		// book as a Market order.
		final ExecutionReport triggered = awaitExecType(trader2, ExecType.TRIGGERED());
		assertEquals(ClientOrderID.createClientOrderID("st1"), triggered.getClOrdID());
		assertSame(OrdType.Market(), book("trader2", "st1").getOrdType());
	}

	@Test
	public void stopLimitOrderATradeTriggersMatchesTheRestingOffer() throws Exception {
		// Buy stop at 1.0700 with limit 1.0710; the 25,000 offer at 1.0708 sent next lies inside
		// that limit.
		final NewOrderSingle stop = order("st1", Side.BUY(), "20000", "1.0710");
		stop.setOrdType(OrdType.StopLimit());
		stop.setStopPx(Price.createPrice("1.0700"));
		send("trader1", stop);
		send("trader2", order("s1", Side.SELL(), "25000", "1.0708"));
		send("trader1", order("b1", Side.BUY(), "100", "1.0700"));
		send("trader2", order("s2", Side.SELL(), "100", "1.0700"));
		// The 100 trade at 1.0700 triggers st1, which then fills its 20,000 against s1, leaving
		// 25,000 − 20,000 = 5,000 on the offer.
		assertEquals(ClientOrderID.createClientOrderID("st1"), awaitExecType(trader1, ExecType.TRIGGERED()).getClOrdID());
		assertEquals(ClientOrderID.createClientOrderID("st1"), awaitExecType(trader1, ExecType.FILL()).getClOrdID());
		assertEquals(Quantity.createQuantity("5000"), book("trader2", "s1").getLeavesQuantity());
	}

	@Test
	public void peggedOrderIsPricedFromItsKeyAndMatches() throws Exception {
		// No price is given; the 1.1000 found in the book comes from the key EURUSD.MID.
		send("trader1", pegged("p1", Side.BUY(), "EURUSD.MID"));
		assertSame(ExecType.NEW(), report(trader1).getExecType());
		assertEquals(Price.createPrice("1.1000"), book("trader1", "p1").getPrice());

		send("trader2", order("s1", Side.SELL(), "100", "1.0990"));
		// The sell at 1.0990 crosses the pegged buy, and the trade takes the pegged order's price.
		final ExecutionReport fill = awaitExecType(trader1, ExecType.FILL());
		assertEquals("the trade is at the reference price of the key", Price.createPrice("1.1000"), fill.getLastPx());
		assertEquals(Price.createPrice("1.1000"), execution().getTrade(fill.getTradeID()).getPrice());
	}

	@Test
	public void ordersAreCancelledReplacedSuspendedAndResumed() throws Exception {
		send("trader1", order("b1", Side.BUY(), "100", "1.0900"));
		send("trader1", order("b2", Side.BUY(), "100", "1.0800"));
		// Consumes the two NEW reports, so the next report read answers the cancel.
		report(trader1);
		report(trader1);

		final OrderCancelRequest cancel = STMessageFactory.newOrderCancelRequest(eurusd());
		cancel.setOrigClOrdID(ClientOrderID.createClientOrderID("b2"));
		// The cancel names the order by OrigClOrdID and carries its own new ID, b2c.
		cancel.setClOrdID(ClientOrderID.createClientOrderID("b2c"));
		send("trader1", cancel);
		assertSame(ExecType.CANCELED(), report(trader1).getExecType());
		assertNull(book("trader1", "b2"));

		final OrderSuspendRequest suspend = STMessageFactory.newOrderSuspendRequest(eurusd());
		suspend.setOrigClOrdID(ClientOrderID.createClientOrderID("b1"));
		// Suspend and resume reuse the order's own ID, so b1 can still be found under it.
		suspend.setClOrdID(ClientOrderID.createClientOrderID("b1"));
		send("trader1", suspend);
		assertSame(ExecType.SUSPENDED(), report(trader1).getExecType());
		send("trader2", order("s1", Side.SELL(), "100", "1.0900"));
		// s1 at 1.0900 would cross b1, but must rest while b1 is suspended.
		report(trader2);
		Thread.sleep(300);
		assertTrue("a suspended order does not match", execution().getTrades(true).isEmpty());
		// Raising the suspended bid to 1.0950, above s1's 1.0900, still makes no trade, and the
		// reply keeps the status SUSPENDED.
		assertSame(OrdStatus.SUSPENDED(), replacePrice("trader1", trader1, "b1", Side.BUY(), "1.0950").getOrdStatus());
		Thread.sleep(300);
		assertTrue("a replaced suspended order stays out of the market", execution().getTrades(true).isEmpty());

		final OrderResumeRequest resume = STMessageFactory.newOrderResumeRequest(eurusd());
		resume.setOrigClOrdID(ClientOrderID.createClientOrderID("b1"));
		resume.setClOrdID(ClientOrderID.createClientOrderID("b1"));
		send("trader1", resume);
		// Resuming reports the order as REPLACED; it then crosses s1 and fills, making the only
		// trade so far.
		assertSame(OrdStatus.REPLACED(), report(trader1).getOrdStatus());
		awaitExecType(trader1, ExecType.FILL());
		assertEquals(1, execution().getTrades(false).size());

		send("trader1", order("b3", Side.BUY(), "100", "1.0000"));
		report(trader1);
		final OrderCancelReplaceRequest replace = STMessageFactory.newOrderCancelReplaceRequest(eurusd());
		replace.setOrigClOrdID(ClientOrderID.createClientOrderID("b3"));
		// A full replace under the new ID b3r: the order is then found under b3r with 300 at
		// 1.0500, and b3 is gone.
		replace.setClOrdID(ClientOrderID.createClientOrderID("b3r"));
		replace.setSide(Side.BUY());
		replace.setOrdType(OrdType.Limit());
		replace.setOrderQty(Quantity.createQuantity("300"));
		replace.setPrice(Price.createPrice("1.0500"));
		send("trader1", replace);
		final ExecutionReport replaced = report(trader1);
		assertSame(ExecType.REPLACE(), replaced.getExecType());
		final Order order = book("trader1", "b3r");
		assertEquals(Price.createPrice("1.0500"), order.getPrice());
		assertEquals(Quantity.createQuantity("300"), order.getQuantity());
		assertNull(book("trader1", "b3"));
	}

	@Test
	public void batchesSuspendResumeAndCancelAndDayOrdersExpire() throws Exception {
		send("trader1", order("b1", Side.BUY(), "100", "1.0900"));
		send("trader1", order("b2", Side.BUY(), "100", "1.0800"));
		final NewOrderSingle day = order("d1", Side.SELL(), "100", "1.2000");
		day.setTimeInForce(TimeInForce.DAY());
		send("trader2", day);
		// g1 is sent with no time in force set.
		send("trader2", order("g1", Side.SELL(), "100", "1.2100"));
		final NewOrderSingle gtd = order("t1", Side.SELL(), "100", "1.2200");
		gtd.setTimeInForce(TimeInForce.GTD());
		// GTD expiring 3,600,000 ms, one hour, after now.
		gtd.setExpireTimeStamp(STMessageFactory.newAbsoluteDate(DateField.createDateField(System.currentTimeMillis() + 3600000), null));
		send("trader2", gtd);
		Thread.sleep(300);
		// Drops the NEW reports, so the batch reports and the DONE_FOR_DAY report are the next
		// messages read.
		harness.received(trader1).clear();
		harness.received(trader2).clear();

		// Matches trader1's orders, b1 and b2; trader2's orders are left alone by all three
		// batches.
		final Query mine = Query.createQuery("find order o where o.owner.userID == 'trader1';");
		final OrderSuspendRequestBatch suspend = new OrderSuspendRequestBatch();
		suspend.setQuery(mine);
		assertBatchDone(suspend);
		assertSame(OrdStatus.SUSPENDED(), book("trader1", "b2").getOrdStatus());
		final OrderResumeRequestBatch resume = new OrderResumeRequestBatch();
		resume.setQuery(mine);
		assertBatchDone(resume);
		assertSame("a resumed order comes back as replaced", OrdStatus.REPLACED(), book("trader1", "b2").getOrdStatus());
		final OrderCancelRequestBatch cancel = new OrderCancelRequestBatch();
		cancel.setQuery(mine);
		assertBatchDone(cancel);
		assertNull(book("trader1", "b1"));
		assertNull(book("trader1", "b2"));

		// replacePrice reads each reply, keeping trader2's queue in step for the DONE_FOR_DAY read
		// below.
		replacePrice("trader2", trader2, "d1", Side.SELL(), "1.2050");
		replacePrice("trader2", trader2, "t1", Side.SELL(), "1.2250");
		assertNotNull("a GTD order keeps its expiry through a replace", book("trader2", "t1").getExpireTimeStamp());
		final Query all = Query.createQuery("find order o;");
		// Expiring over the whole book removes only d1: the count is 1, g1 stays, and t1's expiry
		// is still an hour away.
		final List<?> expired = orders().expireOrders(all, true);
		assertEquals(1, expired.size());
		assertNull(book("trader2", "d1"));
		assertSame("a day order ends done for the day", OrdStatus.DONE_FOR_DAY(), report(trader2).getOrdStatus());
		assertNotNull("a GTC order does not expire with the day", book("trader2", "g1"));
	}

	@Test
	public void tradeIsNotifiedToTheStpListenerAndDuplicatedOnDemand() throws Exception {
		send("trader1", order("b1", Side.BUY(), "100", "1.1000"));
		send("trader2", order("s1", Side.SELL(), "100", "1.1000"));
		// The trade ID comes from the buyer's fill and is matched against what the STP listener
		// received.
		final TradeID tradeID = awaitExecType(trader1, ExecType.FILL()).getTradeID();
		final InMemoryStpNotificationListener stp = harness.getBean(InMemoryStpNotificationListener.class);
		// The listener is filled apart from the reports, so poll until one notification arrives.
		final StpNotification notification = awaitStp(stp::getNotifications, 1).get(0);
		assertEquals(tradeID, notification.getTrade().getTradeID());
		assertEquals(SecurityID.createSecurityID("EURUSD"), notification.getSecurityDefinition().getSecurityID());
		// Every message trader1 received is checked, not just its reports.
		for (Message message : harness.received(trader1)) {
			assertTrue("no STP notification goes to the traders", !(message instanceof StpNotification));
		}

		final StpNotifierAdmin admin = new StpNotifierAdmin(harness.getServer());
		assertEquals(Arrays.asList("InMemoryStp"), admin.getInstalledStpListeners());
		// Resends the notification for this trade; it arrives in the listener's duplicates, not in
		// its notifications.
		admin.duplicateStpNotification("InMemoryStp", Arrays.asList(tradeID), "resend");
		assertEquals(tradeID, awaitStp(stp::getDuplicates, 1).get(0).getTrade().getTradeID());

		// A trade on the WARMUP security; after 300 ms the listener still holds only the one
		// EURUSD notification.
		send("trader1", ServerHarness.order("WARMUP", "w1", Side.BUY(), "100", "1.00"));
		send("trader2", ServerHarness.order("WARMUP", "w2", Side.SELL(), "100", "1.00"));
		awaitExecType(trader1, ExecType.FILL());
		Thread.sleep(300);
		assertEquals("a warm-up trade is not notified", 1, stp.getNotifications().size());
	}

	// helpers

	private void assertBatchDone(com.ixvalio.messages.Message batch) throws InterruptedException {
		send("trader1", batch);
		// Waits up to 5000 ms for a batch report to trader1, so batches must be sent as trader1.
		assertSame(Status.OK(), harness.await(trader1, ExecutionBatchReport.class, 5000).getStatus());
	}

	private void assertRejected(NewOrderSingle nos, String reason) throws InterruptedException {
		send("trader1", nos);
		final ExecutionReport report = report(trader1);
		assertSame(ExecType.REJECTED(), report.getExecType());
		// The reason doubles as the failure message, and only a substring of it needs to match.
		assertTrue(report.getReason(), report.getReason().contains(reason));
	}

	/** Replaces the order's price alone, keeping its client order ID. */
	private ExecutionReport replacePrice(String user, Peer peer, String clOrdID, Side side, String price) throws InterruptedException {
		// Only the side and new price are set, with no order type or quantity, and the ID stays
		// the same, so later lookups still use it.
		final OrderCancelReplaceRequest replace = STMessageFactory.newOrderCancelReplaceRequest(eurusd());
		replace.setOrigClOrdID(ClientOrderID.createClientOrderID(clOrdID));
		replace.setClOrdID(ClientOrderID.createClientOrderID(clOrdID));
		replace.setSide(side);
		replace.setPrice(Price.createPrice(price));
		send(user, replace);
		return report(peer);
	}

	private void send(String user, com.ixvalio.messages.Message message) {
		harness.send(user, message);
	}

	private ExecutionReport report(Peer peer) throws InterruptedException {
		// Takes the next ExecutionReport for that peer, waiting up to 5000 ms.
		return harness.await(peer, ExecutionReport.class, 5000);
	}

	private ExecutionReport awaitExecType(Peer peer, ExecType type) throws InterruptedException {
		// Reports of other types are read and dropped while searching, so a test cannot read them
		// afterwards. The 5 s deadline is checked only between reads, and each read may wait up to
		// another 5 s.
		final long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			final ExecutionReport report = report(peer);
			if (report.getExecType() == type) {
				return report;
			}
		}
		throw new AssertionError("No " + type + " report");
	}

	private static List<StpNotification> awaitStp(Supplier<List<StpNotification>> source, int count) throws InterruptedException {
		final long end = System.currentTimeMillis() + 5000;
		// Polls every 10 ms for up to 5 s; the assert then fails if fewer than count arrived, or
		// more.
		while (source.get().size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(count, source.get().size());
		return source.get();
	}

	private InMemoryExecutionProvider execution() {
		return harness.getBean(InMemoryExecutionProvider.class);
	}

	private OrderController orders() {
		return harness.getBean(IBus.class).getOrderController();
	}

	private Order book(String owner, String clOrdID) {
		// Reads the static order book of OrderCommand directly, keyed by owner and client order
		// ID; the tests treat null as no live order.
		return OrderCommand.orderBook.getOrder(UserID.createUserID(owner), ClientOrderID.createClientOrderID(clOrdID));
	}

	private static com.ixvalio.messages.structures.SecurityDefinition eurusd() {
		return STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("EURUSD"));
	}

	private static NewOrderSingle pegged(String clOrdID, Side side, String key) {
		// Quantity 100 and no price, so the pegging key sets the price.
		final NewOrderSingle nos = order(clOrdID, side, "100", null);
		nos.setOrdType(OrdType.Pegged());
		nos.setPeggingKey(PeggingKey.createPeggingKey(key));
		return nos;
	}

	private static NewOrderSingle order(String clOrdID, Side side, String qty, String price) {
		// Every order built here is for EURUSD; tests call ServerHarness.order directly for other
		// securities.
		return ServerHarness.order("EURUSD", clOrdID, side, qty, price);
	}
}
