/*
 * Fills a fresh server's book with three resting orders, then sends OrderListRequests and
 * ExecutionReportLists as trader1 and checks the replies that come back on trader1's peer. The
 * book holds b1 and b2 from trader1 (buys at 1.0000 on EURUSD and USDJPY) and s1 from trader2 (a
 * sell at 2.0000 on EURUSD), so nothing crosses. Request types are sent as raw numbers, so the
 * tests can probe 49 to 52 whether or not the server knows the number. Returned lists are reduced
 * to sorted sets of client order IDs so they compare regardless of order.
 */
package com.ixvalio.crosser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.ExecutionID;
import com.ixvalio.messages.fields.ExecutionReportListStatus;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.ExecutionReportList;
import com.ixvalio.messages.structures.ExecutionReportListReport;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderList;
import com.ixvalio.messages.structures.OrderListRequest;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.st.kernel.ServerHarness;
import com.ixvalio.stubs.InMemoryExecutionProvider;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Order lists through the server: an order list request returns the live orders of
 * the book to the requester's peer, narrowed by owner and STQL query.
 */
public class OrderListJobsTest {

	private ServerHarness harness;
	private Peer trader1;

	/**
	 * place() waits for each acknowledgement, so all three orders are in the book before any test
	 * sends a request.
	 */
	@Before
	public void setUp() throws Exception {
		harness = ServerHarness.start();
		trader1 = harness.connect("trader1");
		final Peer trader2 = harness.connect("trader2");
		place("trader1", trader1, "EURUSD", "b1");
		place("trader1", trader1, "USDJPY", "b2");
		place("trader2", trader2, "EURUSD", "s1");
	}

	@After
	public void tearDown() throws Exception {
		harness.stop();
	}

	@Test
	public void bookRequestReturnsTheRequestersOrders() throws Exception {
		// Type 51 with trader1's user ID and no query returns b1 and b2, and the reply echoes the
		// request ID "L1".
		final OrderList list = request(51, "trader1", null);
		assertSame(QueryStatus.OK(), list.getStatus());
		assertEquals("L1", list.getOLReqID());
		assertEquals(set("b1", "b2"), clOrdIDs(list));

		// Adding a query to the same request narrows trader1's two orders to b2.
		assertEquals(set("b2"), clOrdIDs(request(51, "trader1", "find order o where o.clientOrderID == 'b2';")));
	}

	@Test
	public void requestsAreNarrowedOrRefusedByTheirType() throws Exception {
		// With no user ID, type 51 covers all three orders, and a query can pick trader2's order
		// out of them.
		assertEquals("without a user the whole book", set("b1", "b2", "s1"), clOrdIDs(request(51, null, null)));
		assertEquals(set("s1"), clOrdIDs(request(51, null, "find order o where o.owner.userID == 'trader2';")));

		// Type 50 requires a query, and type 52 is refused without a user ID. Type 49 is not a
		// handled request type, and its reason says so.
		final OrderList noQuery = request(50, null, null);
		assertSame(QueryStatus.KO(), noQuery.getStatus());
		assertTrue(noQuery.getReason(), noQuery.getReason().contains("Query must not be empty"));
		final OrderList noID = request(52, null, null);
		assertSame(QueryStatus.KO(), noID.getStatus());
		final OrderList unknownType = request(49, null, null);
		assertSame(QueryStatus.KO(), unknownType.getStatus());
		assertTrue(unknownType.getReason(), unknownType.getReason().contains("Unhandled Request Type"));
	}

	@Test
	public void executionReportListForcesItsFillsIntoTheBackOffice() throws Exception {
		final InMemoryExecutionProvider backOffice = harness.getBean(InMemoryExecutionProvider.class);
		// The two fills share trade ID F1, buy x1 and sell x2, so they come back as a single trade
		// of 50.
		final ExecutionReportListReport ok = forceExecutions("E1", true, fill("x1", Side.BUY()), fill("x2", Side.SELL()));
		assertSame(ExecutionReportListStatus.OK(), ok.getStatus());
		assertEquals("E1", ok.getERListID());
		assertEquals(1, ok.getTrades().size());
		final Trade trade = backOffice.getTrade(TradeID.createTradeID("F1"));
		assertEquals(Quantity.createQuantity("50"), trade.getQuantity());
		// Neither fill carries an owner, yet the buyer order's owner is trader1, the user who sent
		// the list.
		assertEquals(UserID.createUserID("trader1"), trade.getBuyerOrder().getOwner().getUserID());
		assertEquals(ExecutionID.createExecutionID("x2"), trade.getSellerExecID());

		// A fill without a last price fails a validated list, and the reason names the fill, x3.
		final ExecutionReport incomplete = fill("x3", Side.BUY());
		incomplete.setLastPx(null);
		final ExecutionReportListReport ko = forceExecutions("E2", true, incomplete);
		assertSame(ExecutionReportListStatus.KO(), ko.getStatus());
		assertTrue(ko.getReason(), ko.getReason().contains("Incomplete fill x3"));
		// Without validation the same list is OK but yields no trade, and the back office still
		// holds only the trade F1.
		final ExecutionReportListReport unchecked = forceExecutions("E3", false, incomplete);
		assertSame("without validation an incomplete fill is skipped", ExecutionReportListStatus.OK(), unchecked.getStatus());
		assertTrue(unchecked.getTrades().isEmpty());
		assertEquals(1, backOffice.getTrades(true).size());
	}

	private OrderList request(int type, String userID, String query) throws InterruptedException {
		final OrderListRequest request = new OrderListRequest();
		request.setOLReqID("L1");
		// An anonymous subclass of the enum field allows any number, including ones the server
		// does not handle, to be sent as the request type.
		request.setRequestType(new AbstractIntEnumField(type, "OL_" + type) { });
		if (userID != null) {
			request.setUserID(UserID.createUserID(userID));
		}
		if (query != null) {
			request.setQuery(Query.createQuery(query));
		}
		harness.send("trader1", request);
		return harness.await(trader1, OrderList.class, 5000);
	}

	private ExecutionReportListReport forceExecutions(String id, boolean withValidation, ExecutionReport... fills)
			throws InterruptedException {
		final ExecutionReportList list = new ExecutionReportList();
		list.setERListID(id);
		list.setWithValidation(withValidation);
		list.setExecutionReports(java.util.Arrays.asList(fills));
		harness.send("trader1", list);
		return harness.await(trader1, ExecutionReportListReport.class, 5000);
	}

	/**
	 * Every fill carries trade ID F1 at 50 for 1.1000, so the buy and the sell of one list pair
	 * into the same trade.
	 */
	private static ExecutionReport fill(String execID, Side side) {
		final ExecutionReport fill = STMessageFactory.newExecutionReport(
				STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("EURUSD")));
		fill.setExecID(ExecutionID.createExecutionID(execID));
		fill.setTradeID(TradeID.createTradeID("F1"));
		fill.setSide(side);
		fill.setLastPx(Price.createPrice("1.1000"));
		fill.setLastShares(Quantity.createQuantity("50"));
		return fill;
	}

	/**
	 * A TreeSet sorts and deduplicates the IDs, so the assertions ignore the order in which the
	 * book returns them.
	 */
	private static Set<String> clOrdIDs(OrderList list) {
		final Set<String> ids = new TreeSet<String>();
		for (Order order : list.getOrders()) {
			ids.add(order.getClientOrderID().toString());
		}
		return ids;
	}

	private static Set<String> set(String... ids) {
		return new TreeSet<String>(java.util.Arrays.asList(ids));
	}

	private void place(String user, Peer peer, String security, String clOrdID) throws InterruptedException {
		// The first letter of the ID decides the side and the price: buys at 1.0000 and sells at
		// 2.0000, so no orders cross.
		final NewOrderSingle nos = ServerHarness.order(security, clOrdID, clOrdID.startsWith("b") ? Side.BUY() : Side.SELL(), "100",
				clOrdID.startsWith("b") ? "1.0000" : "2.0000");
		harness.send(user, nos);
		// Only the first report is awaited, which is the acknowledgement of an order that does not
		// cross.
		harness.await(peer, ExecutionReport.class, 5000);
	}
}
