/*
 * Compiles STQL query text with STQLCompiler and filters three in-memory orders with the result.
 * Malformed text must fail at compile time with a ParseException. The fixtures are a (BUY at 5.00,
 * owner trader1, client ID 7), b (SELL at 150, owner trader2, client ID B) and c (BUY at 250.5,
 * with no owner and no client ID). select() builds a fresh list of a, b, c on each call, because
 * filterPojos drops non-matching orders from the list itself, and then joins the order IDs that
 * remain.
 */
package com.ixvalio.ibus.stql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;

public class STQLCompilerTest {

	private final STQLCompiler compiler = new STQLCompiler();

	private final Order a = order("A", "trader1", Side.BUY(), "5.00", "7");
	private final Order b = order("B", "trader2", Side.SELL(), "150", "B");
	private final Order c = order("C", null, Side.BUY(), "250.5", null);

	/**
	 * The owner and the client ID are only set when given, so c is left with both null for the
	 * null-comparison queries.
	 */
	private static Order order(String id, String owner, Side side, String price, String clOrdID) {
		Order o = STMessageFactory.newOrder(OrderID.createOrderID(id));
		if (owner != null) {
			o.setOwner(STMessageFactory.newUser(UserID.createUserID(owner), owner));
		}
		o.setSide(side);
		o.setPrice(Price.createPrice(price));
		if (clOrdID != null) {
			o.setClientOrderID(ClientOrderID.createClientOrderID(clOrdID));
		}
		return o;
	}

	/** The IDs of the orders among a, b, c that the query keeps. */
	private String select(String query) throws ParseException {
		List<Order> orders = new ArrayList<Order>(Arrays.asList(a, b, c));
		compiler.filterPojos(compiler.compile(query), orders);
		StringBuilder ids = new StringBuilder();
		for (Order o : orders) {
			ids.append(o.getOrderID());
		}
		return ids.toString();
	}

	@Test
	public void theQueriesTheServerWritesSelectTheRightOrders() throws ParseException {
		// A query without a where clause keeps all orders. A query that names trade instead of
		// order still filters these Order objects by the condition.
		assertEquals("ABC", select("find instrument i;"));
		assertEquals("AC", select("find order o where o.orderID=='A' or o.orderID=='C' ;"));
		assertEquals("B", select("find trade t where t.orderID == 'B';"));
		assertEquals("B", select("find order o where o.owner.userID == 'trader2';"));
		// Both o.owner and o.owner.userID compare equal to null on c, so a null in the middle of a
		// path does not make the query fail.
		assertEquals("C", select("find order o where o.owner == null"));
		assertEquals("C", select("find order o where o.owner.userID == null"));
		assertEquals("AB", select("find order o where o.owner.userID != null"));
	}

	@Test
	public void comparisonsAreNumericOnNumbersAndTextualOnQuotedStrings() throws ParseException {
		// The stored price 5.00 equals the unquoted 5, so the comparison is numeric rather than
		// textual.
		assertEquals("A", select("find order o where o.price == 5"));
		assertEquals("BC", select("find order o where o.price > 100"));
		assertEquals("AB", select("find order o where o.price <= 150"));
		assertEquals("C", select("find order o where o.price >= 250.5"));
		// The BUY orders a and c match the quoted '1', so side compares as text.
		assertEquals("AC", select("find order o where o.side == '1'"));
		// 'trader2' sorts after 'trader1' as text, and c, which has no owner, is not selected.
		assertEquals("B", select("find order o where o.owner.userID > 'trader1'"));
		// a quoted literal is text: '07' is not the ID '7'
		assertEquals("", select("find order o where o.clientOrderID == '07'"));
		assertEquals("A", select("find order o where o.clientOrderID == '7'"));
	}

	@Test
	public void notBindsTighterThanAndWhichBindsTighterThanOr() throws ParseException {
		// and binds first: A and C match through side '1', while B's price of 150 fails > 200.
		assertEquals("AC", select("find order o where o.side=='1' or o.side=='2' and o.price>200"));
		assertEquals("C", select("find order o where (o.side=='1' or o.side=='2') and o.price>200"));
		// not applies only to the first comparison, so the query reads (not BUY) and price > 100,
		// which gives B.
		assertEquals("B", select("find order o where not o.side=='1' and o.price>100"));
		assertEquals("A", select("find order o where not (o.side=='2' or o.price>200)"));
		// The operators !, && and || behave like not, and and or: A is excluded, C matches by
		// side, and B matches by ID.
		assertEquals("BC", select("find order o where !(o.orderID=='A') && (o.side=='1' || o.orderID=='B')"));
	}

	@Test
	public void malformedQueriesThrowParseException() {
		// null and the empty string must also raise a ParseException. Any other exception would
		// escape the catch and fail the test.
		String[] bad = { null, "", "select order o where o.orderID=='A'", "find order", "find order o where",
				"find order o where o.orderID = 'A'", "find order o where o.orderID == 'A", "find order o where x.orderID=='A'",
				"find order o where (o.orderID=='A'", "find order o where o.orderID=='A' o.side=='1'",
				"find order o where o.orderID=='A' or", "find order o where o.orderID == ;", "find order o where o.orderID # 'A'",
				"find order o where o.=='A'" };
		for (String query : bad) {
			try {
				compiler.compile(query);
				fail("accepted: " + query);
			} catch (ParseException expected) {
				// the query is refused
			}
		}
	}
}
