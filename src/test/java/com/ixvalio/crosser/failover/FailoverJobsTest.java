/*
 * Brings up servers through the harness and checks what a second server takes over from a first.
 * In some tests the second server starts on the first one's TransactionalStore. In others, every
 * batch the master stores is captured by a store listener and replayed into a fresh backup's
 * replication handler. enter() sends an order and returns its first report. cancel() cancels from
 * an acknowledgement and insists on CANCELED. replicate() must be installed before the master
 * takes orders, and apply() replays the captured batches in the order they were stored. Book
 * contents are then read straight from the second server's CrosserOrderBook.
 */
package com.ixvalio.crosser.failover;

import static com.ixvalio.st.kernel.ServerHarness.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.exception.IxvaLioException;
import com.ixvalio.ibus.InternalIBus;
import com.ixvalio.ibus.store.InMemoryTransactionalStore;
import com.ixvalio.ibus.store.TransactionData;
import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityClassID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.TransactionID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelRequest;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.kernel.ServerHarness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Fail-over and replication: a server brought up on the transactional store of a
 * stopped one rebuilds its book from it; transaction data replicated from a master is applied to
 * the backup's book.
 */
public class FailoverJobsTest {

	private static ExecutionReport enter(ServerHarness harness, Peer peer, String user, NewOrderSingle nos) throws Exception {
		harness.send(user, nos);
		return harness.await(peer, ExecutionReport.class, 5000);
	}

	/**
	 * The cancel is always sent as trader1, so it only suits orders owned by trader1. Its client
	 * ID is the original one with a "cancel-" prefix.
	 */
	private static void cancel(ServerHarness harness, Peer peer, ExecutionReport ack) throws Exception {
		final OrderCancelRequest ocr = STMessageFactory.newOrderCancelRequest(ack.getSecurityDefinition());
		ocr.setOrderID(ack.getOrderID());
		ocr.setOrigClOrdID(ack.getClOrdID());
		ocr.setClOrdID(ClientOrderID.createClientOrderID("cancel-" + ack.getClOrdID()));
		ocr.setSide(ack.getSide());
		harness.send("trader1", ocr);
		assertSame(OrdStatus.CANCELED(), harness.await(peer, ExecutionReport.class, 5000).getOrdStatus());
	}

	private static TransactionalStore storeOf(ServerHarness harness) {
		return harness.getBean(InternalIBus.class).getTransactionalStore();
	}

	/**
	 * What the master stores is what it replicates; the stacker reuses its lists, so they are copied.
	 */
	private static void replicate(ServerHarness master, List<TransactionData> replicated) {
		((InMemoryTransactionalStore) storeOf(master)).setStorageListeners(Collections.singletonList(data -> {
			// Only the transaction ID, the orders and the pending trades are carried over into the
			// copy.
			final TransactionData copy = new TransactionData(data.getTransactionID());
			copy.setOrders(new ArrayList<Order>(data.getOrders()));
			copy.setPendingTrades(new ArrayList<>(data.getPendingTrades()));
			replicated.add(copy);
		}));
	}

	/**
	 * Batches are replayed in the order the master stored them, so a later batch acts on the
	 * orders of the earlier ones.
	 */
	private static void apply(ServerHarness backup, List<TransactionData> replicated) {
		for (TransactionData data : replicated) {
			backup.getServer().getReplicationHandler().replicateTransactionData(data);
		}
	}

	@Test
	public void ordersOfOneRunAreBackInTheBookOfAServerOnTheirStore() throws Exception {
		final ServerHarness first = ServerHarness.start();
		final TransactionalStore store = storeOf(first);
		final ExecutionReport live;
		try {
			final Peer trader = first.connect("trader1");
			// b1 stays live, while b2 is entered and then cancelled, so the stopped server's store
			// holds one active order.
			live = enter(first, trader, "trader1", order("EURUSD", "b1", Side.BUY(), "1000000", "1.1000"));
			cancel(first, trader, enter(first, trader, "trader1", order("EURUSD", "b2", Side.BUY(), "1000000", "1.0900")));
		} finally {
			first.stop();
		}
		assertEquals(1, store.getActiveContext().getActiveOrders().size());

		// DumpLiveOrders has the OrderBook MBean dump the reloaded book once the engine is started
		final ListAppender<ILoggingEvent> dump = new ListAppender<ILoggingEvent>();
		dump.start();
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("DUMP_ORDERS")).addAppender(dump);
		// The second server starts on the same store object, so it sees what the first one stored.
		final ServerHarness second = ServerHarness.start(store);
		try {
			// The trailing comma makes the match exact, so that for example "orderID=1," does not
			// also match an order with ID 12.
			assertTrue(dump.list.stream().anyMatch(e -> e.getFormattedMessage().contains("orderID=" + live.getOrderID() + ",")));
			final CrosserOrderBook book = second.getServer().getOrderBook();
			assertEquals(1, book.getLiveOrderCount());
			assertEquals(UserID.createUserID("trader1"), book.getOrder(live.getOrderID()).getOwner().getUserID());

			final Peer seller = second.connect("trader2");
			// The 400,000 sell at 1.0990 crosses the reloaded 1,000,000 buy at 1.1000. The first
			// report is the acknowledgement and the second is the fill, which leaves 1,000,000 −
			// 400,000 = 600,000 on the buy.
			final ExecutionReport sellAck = enter(second, seller, "trader2", order("EURUSD", "s1", Side.SELL(), "400000", "1.0990"));
			final ExecutionReport fill = second.await(seller, ExecutionReport.class, 5000);
			assertSame(OrdStatus.FILLED(), fill.getOrdStatus());
			assertEquals(UserID.createUserID("trader1"), fill.getCounterpart());
			assertEquals(Quantity.createQuantity("600000"), book.getOrder(live.getOrderID()).getLeavesQuantity());
			// The new order's ID must be numerically above the reloaded one, so reloading also
			// advances the ID sequence.
			assertTrue(Long.parseLong(sellAck.getOrderID().toString()) > Long.parseLong(live.getOrderID().toString()));
		} finally {
			second.stop();
		}
	}

	@Test
	public void transactionDataReplicatedFromAMasterIsAppliedToTheBackupBook() throws Exception {
		final List<TransactionData> replicated = new ArrayList<TransactionData>();
		final ServerHarness master = ServerHarness.start();
		final ExecutionReport partlyFilled;
		final ExecutionReport sell;
		final ExecutionReport cancelled;
		try {
			// The listener is installed before any order, so the batch of every step is captured.
			replicate(master, replicated);
			final Peer buyer = master.connect("trader1");
			final Peer seller = master.connect("trader2");
			partlyFilled = enter(master, buyer, "trader1", order("EURUSD", "b1", Side.BUY(), "1000000", "1.1000"));
			cancelled = enter(master, buyer, "trader1", order("EURUSD", "b2", Side.BUY(), "1000000", "1.0900"));
			// The sell at 1.0990 crosses only b1 at 1.1000, because b2 at 1.0900 is below the
			// offer.
			sell = enter(master, seller, "trader2", order("EURUSD", "s1", Side.SELL(), "400000", "1.0990"));
			// The buyer's fill report is consumed here, so the next report on that peer is the
			// cancel that cancel() expects.
			master.await(buyer, ExecutionReport.class, 5000);
			cancel(master, buyer, cancelled);
		} finally {
			master.stop();
		}

		// The backup starts on its own store, so everything it knows about the master's orders
		// comes from apply().
		final ServerHarness backup = ServerHarness.start();
		try {
			apply(backup, replicated);
			final CrosserOrderBook book = backup.getServer().getOrderBook();
			// Only b1 remains, partly filled with 600,000 left. The cancelled b2 and the fully
			// filled s1 are gone.
			assertEquals(1, book.getLiveOrderCount());
			assertEquals(Quantity.createQuantity("600000"), book.getOrder(partlyFilled.getOrderID()).getLeavesQuantity());
			assertSame(OrdStatus.PARTIALLY_FILLED(), book.getOrder(partlyFilled.getOrderID()).getOrdStatus());
			assertNull(book.getOrder(cancelled.getOrderID()));
			assertNull(book.getOrder(sell.getOrderID()));
		} finally {
			backup.stop();
		}
	}

	@Test
	public void aBackupThatTookOverGivesOrderIDsAfterTheReplicatedOnes() throws Exception {
		final List<TransactionData> replicated = new ArrayList<TransactionData>();
		final ServerHarness master = ServerHarness.start();
		final ExecutionReport live;
		try {
			replicate(master, replicated);
			live = enter(master, master.connect("trader1"), "trader1", order("EURUSD", "b1", Side.BUY(), "1000000", "1.1000"));
		} finally {
			master.stop();
		}

		final ServerHarness backup = ServerHarness.start();
		try {
			apply(backup, replicated);
			final ExecutionReport ack = enter(backup, backup.connect("trader1"), "trader1", order("EURUSD", "b2", Side.BUY(), "1000000", "1.0900"));
			// Order IDs given after the takeover must be numerically above the replicated ones.
			assertTrue(Long.parseLong(ack.getOrderID().getValue()) > Long.parseLong(live.getOrderID().getValue()));
			assertEquals(ClientOrderID.createClientOrderID("b1"), backup.getServer().getOrderBook().getOrder(live.getOrderID()).getClientOrderID());
		} finally {
			backup.stop();
		}
	}

	@Test
	public void failoverReloadRules() throws Exception {
		final ServerHarness first = ServerHarness.start();
		final TransactionalStore store = storeOf(first);
		final ExecutionReport day;
		final ExecutionReport gtd;
		try {
			final Peer trader = first.connect("trader1");
			// A DAY order on USDJPY and a GTD order on EURUSD that expires one hour ahead
			// (3,600,000 ms).
			final NewOrderSingle dayOrder = order("USDJPY", "d1", Side.BUY(), "1000000", "150.00");
			dayOrder.setTimeInForce(TimeInForce.DAY());
			day = enter(first, trader, "trader1", dayOrder);
			final NewOrderSingle gtdOrder = order("EURUSD", "g1", Side.BUY(), "1000000", "1.1000");
			gtdOrder.setTimeInForce(TimeInForce.GTD());
			gtdOrder.setExpireTimeStamp(STMessageFactory.newAbsoluteDate(DateField.createDateField(System.currentTimeMillis() + 3600000L), null));
			gtd = enter(first, trader, "trader1", gtdOrder);
		} finally {
			first.stop();
		}
		// two more stored orders: one of a user the directory does not know, one on an unknown instrument
		final Order template = store.getActiveContext().getActiveOrders().iterator().next();
		// Both extra orders are copies of a stored order, given new order IDs (901 and 902) and
		// new client IDs, and stored directly into the stopped server's store.
		final Order ghost = OrderUtil.toOrderBean(template);
		ghost.setOrderID(OrderID.createOrderID("901"));
		ghost.setClientOrderID(ClientOrderID.createClientOrderID("x1"));
		ghost.setOwner(STMessageFactory.newUser(UserID.createUserID("ghost"), "Unknown"));
		final Order gold = OrderUtil.toOrderBean(template);
		gold.setOrderID(OrderID.createOrderID("902"));
		gold.setClientOrderID(ClientOrderID.createClientOrderID("x2"));
		gold.setSecurityDefinition(STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("XAUUSD")));
		final TransactionData data = new TransactionData(TransactionID.createTransactionID("t1"));
		data.setOrders(Arrays.asList(ghost, gold));
		store.store(data);

		final ServerHarness second = ServerHarness.start(store);
		try {
			final CrosserOrderBook book = second.getServer().getOrderBook();
			// Three orders are live: the DAY order, the GTD order and the XAUUSD order. The order
			// of the unknown user is not loaded.
			assertEquals(3, book.getLiveOrderCount());
			assertNull(book.getOrder(ghost.getOrderID()));
			// The unknown instrument is created during the reload with class FAILOVER_CLS and
			// registered with the instrument provider.
			assertEquals(SecurityClassID.createSecurityClassID("FAILOVER_CLS"),
					book.getOrder(gold.getOrderID()).getSecurityDefinition().getSecurityClassID());
			assertNotNull(second.getServer().getIBus().getInstrumentProvider().getInstrumentBySecurityID(SecurityID.createSecurityID("XAUUSD")));

			// reloaded DAY and dated orders carry their expiry as the live ones did
			assertEquals(Arrays.asList(day.getOrderID()), second.getServer().getIBus().getOrderController()
					.expireOrders(Query.createQuery("find order o where o.securityDefinition.securityID=='USDJPY' ;"), true));
			assertEquals(Arrays.asList(gtd.getOrderID()), second.getServer().getIBus().getOrderController()
					.expireOrders(Query.createQuery("find order o where o.orderID=='" + gtd.getOrderID() + "' ;"), false));
			// After the two expiries, 3 − 2 leaves only the XAUUSD order.
			assertEquals(1, book.getLiveOrderCount());
		} finally {
			second.stop();
		}
	}

	@Test
	public void replicatedDataThatCannotBeAppliedFailsAndLeavesTheBook() throws Exception {
		final ServerHarness harness = ServerHarness.start();
		try {
			// The order has an owner and a status but no security definition, which is what makes
			// it impossible to apply.
			final Order broken = STMessageFactory.newOrder(OrderID.createOrderID("77"));
			broken.setOwner(STMessageFactory.newUser(UserID.createUserID("trader1"), "Alice"));
			broken.setOrdStatus(OrdStatus.NEW());
			final TransactionData data = new TransactionData(TransactionID.createTransactionID("t1"));
			data.setOrders(Collections.singletonList(broken));
			try {
				harness.getServer().getReplicationHandler().replicateTransactionData(data);
				// fail() throws an AssertionError, which the IxvaLioException catch below does not
				// swallow, so a replication that succeeds fails the test.
				fail("an order without instrument cannot be applied");
			} catch (IxvaLioException e) {
				// The failed replication must leave the book with no live orders.
				assertEquals(0, harness.getServer().getOrderBook().getLiveOrderCount());
			}
		} finally {
			harness.stop();
		}
	}
}
