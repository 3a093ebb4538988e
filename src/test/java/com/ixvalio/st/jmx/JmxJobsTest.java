/*
 * Exercises the server's admin MBeans through the platform MBean server, against a fresh server
 * from ServerHarness with the user "trader1" connected as one peer. Each test enters orders
 * through the harness and invokes MBean operations by type name under STTPJmxConstants.DOMAIN. It
 * then checks the operation's return value, the ExecutionReport the trader's peer receives, and
 * sometimes the order's status read straight from the book. Each harness.await removes one report
 * from the peer's inbox, so the awaits must follow the order in which the operations produce
 * reports.
 */
package com.ixvalio.st.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.st.aggregation.DefaultDistributorEngine;
import com.ixvalio.st.jmx.mbean.STTPJmxConstants;
import com.ixvalio.st.kernel.ServerHarness;
import com.ixvalio.system.jmx.container.AutodetectMBeanFactory;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * JMX administration: the admin MBeans the server registers at start, invoked
 * through the platform MBean server.
 */
public class JmxJobsTest {

	/**
	 * MBeanServer.invoke picks the operation by its parameter type names, so LIST and USER are the
	 * signature strings for operations taking a List and a UserID.
	 */
	private static final String LIST = List.class.getName();
	private static final String USER = UserID.class.getName();
	/**
	 * The acting user passed to admin operations; it is never connected as a peer, unlike trader1.
	 */
	private static final UserID OPERATOR = UserID.createUserID("viewer");

	/**
	 * A JVM-wide server: the MBeans the harness's AutodetectMBeanFactory loads are looked up here.
	 */
	private final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
	private ServerHarness harness;
	private Peer trader;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server; trader1's peer is where every report awaited below
		// arrives.
		harness = ServerHarness.start();
		trader = harness.connect("trader1");
	}

	@After
	public void tearDown() throws Exception {
		harness.stop();
	}

	/**
	 * For example, name("OrderBook") gives DOMAIN + ":type=OrderBook".
	 */
	private static ObjectName name(String type) throws Exception {
		return new ObjectName(STTPJmxConstants.DOMAIN + ":type=" + type);
	}

	/**
	 * With no signature and null args, this calls a no-argument operation.
	 */
	private Object invoke(String type, String operation, Object[] args, String... signature) throws Exception {
		return mbeans.invoke(name(type), operation, args, signature);
	}

	private int liveOrders() throws Exception {
		// The attribute's value is cast to Integer, so the bean must expose it as an int.
		return (Integer) mbeans.getAttribute(name("OrderBook"), "LiveOrderCount");
	}

	/**
	 * Sends a buy limit order of 1000000 at 100.00, GTC by default in ServerHarness.order, with
	 * the given time in force. It waits up to 5000 ms for the first report on trader1's peer,
	 * which must be NEW, and returns it so tests can use its order ID.
	 */
	private ExecutionReport enter(String security, String clOrdID, TimeInForce tif) throws Exception {
		final NewOrderSingle nos = ServerHarness.order(security, clOrdID, Side.BUY(), "1000000", "100.00");
		nos.setTimeInForce(tif);
		if (tif == TimeInForce.GTD()) {
			// A GTD order gets an expiry one hour ahead (3600000 ms), so it stays live for the
			// whole test.
			nos.setExpireTimeStamp(STMessageFactory.newAbsoluteDate(DateField.createDateField(System.currentTimeMillis() + 3600000L), null));
		}
		harness.send("trader1", nos);
		final ExecutionReport ack = harness.await(trader, ExecutionReport.class, 5000);
		assertSame(OrdStatus.NEW(), ack.getOrdStatus());
		return ack;
	}

	private OrdStatus statusInBook(ExecutionReport ack) {
		// Reads the order's status from the server's book rather than from messages, so it also
		// shows states that produced no report.
		return harness.getServer().getOrderBook().getOrder(ack.getOrderID()).getOrdStatus();
	}

	@Test
	public void adminBeansAdministerTheBook() throws Exception {
		final ExecutionReport gtd = enter("EURUSD", "g1", TimeInForce.GTD());
		final ExecutionReport day = enter("USDJPY", "d1", TimeInForce.DAY());
		assertEquals(2, liveOrders());
		// Only shows that the operation runs; its result is not checked.
		invoke("OrderBook", "dumpLiveOrders", null);

		final List<String> ids = Collections.singletonList(gtd.getOrderID().toString());
		// The IDs go in as strings, but suspendOrders returns the order ID objects it suspended,
		// here only the GTD order's.
		assertEquals(Arrays.asList(gtd.getOrderID()), invoke("OrderController", "suspendOrders", new Object[] { ids, OPERATOR }, LIST, USER));
		assertSame(OrdStatus.SUSPENDED(), harness.await(trader, ExecutionReport.class, 5000).getOrdStatus());
		assertSame(OrdStatus.SUSPENDED(), statusInBook(gtd));

		// resumeOrders returns a count, and the trader then hears REPLACED for the resumed order.
		assertEquals(1, invoke("OrderController", "resumeOrders", new Object[] { ids, OPERATOR }, LIST, USER));
		assertSame(OrdStatus.REPLACED(), harness.await(trader, ExecutionReport.class, 5000).getOrdStatus());

		final Query usdJpy = Query.createQuery("find order o where o.securityDefinition.securityID=='USDJPY' ;");
		// expireOrders has two overloads, and the signature strings choose one. With a Query and a
		// boolean it returns the matched IDs, here only the USDJPY DAY order. With a List and a
		// UserID it returns a count, here 1 for the GTD order. After both, no live orders remain.
		assertEquals(Arrays.asList(day.getOrderID()), invoke("OrderController", "expireOrders", new Object[] { usdJpy, true }, Query.class.getName(), "boolean"));
		assertSame(OrdStatus.DONE_FOR_DAY(), harness.await(trader, ExecutionReport.class, 5000).getOrdStatus());
		assertEquals(1, invoke("OrderController", "expireOrders", new Object[] { ids, OPERATOR }, LIST, USER));
		assertSame(OrdStatus.EXPIRED(), harness.await(trader, ExecutionReport.class, 5000).getOrdStatus());
		assertEquals(0, liveOrders());

		// logoutUsers takes UserID objects, not strings; afterwards no user of trader1's peer is
		// left connected.
		invoke("UsersManager", "logoutUsers", new Object[] { Arrays.asList(UserID.createUserID("trader1")), OPERATOR }, LIST, USER);
		assertEquals(Collections.emptyList(), mbeans.getAttribute(name("UsersManager"), "ConnectedUserIDs"));
	}

	@Test
	public void serverBeansAreRegisteredUnderTheStrategyNames() throws Exception {
		for (String type : new String[] { "OrderBook", "OrderController", "UsersManager", "StpNotifier", "StpController",
				"InstrumentStatsController", "NegotiationController", "ReplicationController", "EngineConfiguration",
				"SimpleCrosserAggregationEngine" }) {
			// The type is the assertion message, so a failure names the missing bean.
			assertTrue(type, mbeans.isRegistered(name(type)));
		}
		assertFalse(mbeans.isRegistered(name("OrderControllerAdmin")));
		assertEquals(Boolean.TRUE, mbeans.getAttribute(name("EngineConfiguration"), "MatchingEnabled"));
		assertEquals(Boolean.TRUE, invoke("ReplicationController", "isActiveNode", null));
		assertEquals(Boolean.TRUE, invoke("ReplicationController", "isSynchronizedNode", null));
		assertEquals(Collections.singletonList("InMemoryStp"), mbeans.getAttribute(name("StpNotifier"), "InstalledStpListeners"));

		// any other @ManagedResource bean of the context, such as a distribution engine, is registered alike
		final GenericApplicationContext engines = new GenericApplicationContext();
		// A second context holding only the distributor engine; loading its MBeans registers them
		// in the same platform server.
		engines.registerBean("distributor", DefaultDistributorEngine.class);
		engines.refresh();
		new AutodetectMBeanFactory(engines).loadMBeans();
		assertEquals(0, mbeans.getAttribute(name("DefaultDistributorEngine"), "CurrentSecurityCount"));
		// Loading the second context leaves the server's own beans registered.
		assertTrue(mbeans.isRegistered(name("OrderBook")));

		final List<Notification> heard = new ArrayList<Notification>();
		// Records every notification ReplicationController emits. setActiveNode(true) must emit
		// exactly one AttributeChangeNotification, although isActiveNode already returned true
		// above.
		mbeans.addNotificationListener(name("ReplicationController"), (n, handback) -> heard.add(n), null, null);
		invoke("ReplicationController", "setActiveNode", new Object[] { true }, "boolean");
		assertEquals(1, heard.size());
		assertEquals("replication.activation", ((AttributeChangeNotification) heard.get(0)).getAttributeName());
	}

	@Test
	public void orderControllerRulesAndErrors() throws Exception {
		final ExecutionReport day = enter("USDJPY", "d1", TimeInForce.DAY());
		final ExecutionReport gtc = enter("EURUSD", "c1", TimeInForce.GTC());
		final List<String> dayID = Collections.singletonList(day.getOrderID().toString());

		// expiry by order IDs only takes non-DAY orders with an expiry; unknown IDs match nothing
		assertEquals(0, invoke("OrderController", "expireOrders", new Object[] { dayID, OPERATOR }, LIST, USER));
		// The GTC order has no expiry, so it is not taken either.
		assertEquals(0, invoke("OrderController", "expireOrders", new Object[] { Collections.singletonList(gtc.getOrderID().toString()), OPERATOR }, LIST, USER));
		// An unknown ID yields an empty list, not an exception.
		assertEquals(Collections.emptyList(), invoke("OrderController", "suspendOrders", new Object[] { Arrays.asList("999"), OPERATOR }, LIST, USER));
		// resuming an order that is not suspended changes nothing
		assertEquals(1, invoke("OrderController", "resumeOrders", new Object[] { dayID, OPERATOR }, LIST, USER));
		// Resuming leaves the DAY order NEW in the book, and both orders stay live.
		assertSame(OrdStatus.NEW(), statusInBook(day));
		assertEquals(2, liveOrders());

		try {
			// The query text is malformed; the exception the operation throws reaches the caller
			// wrapped in an MBeanException.
			invoke("OrderController", "getActiveOrders", new Object[] { Query.createQuery("find order o where ;") }, Query.class.getName());
			fail("a malformed query is refused");
		} catch (MBeanException e) {
			assertTrue(e.getCause() instanceof com.ixvalio.ibus.stql.ParseException);
		}
		// A valid query returns the active orders it matches, here only the EURUSD GTC order.
		assertEquals(1, ((java.util.Collection<?>) invoke("OrderController", "getActiveOrders",
				new Object[] { Query.createQuery("find order o where o.securityDefinition.securityID=='EURUSD' ;") }, Query.class.getName())).size());

		// The signature order is UserID, Query, boolean, String, and "closing" is passed as the
		// last argument. The operation returns the IDs it cancelled.
		final List<?> cancelled = (List<?>) invoke("OrderController", "cancelOrders", new Object[] { OPERATOR,
				Query.createQuery("find order o where o.securityDefinition.securityID=='EURUSD' ;"), false, "closing" },
				USER, Query.class.getName(), "boolean", String.class.getName());
		assertEquals(Arrays.asList(gtc.getOrderID()), cancelled);
		final ExecutionReport report = harness.await(trader, ExecutionReport.class, 5000);
		assertSame(OrdStatus.CANCELED(), report.getOrdStatus());
		// Only the USDJPY DAY order stays live.
		assertEquals(1, liveOrders());
	}
}
