/*
 * Runs a live server through a harness with two connected traders, and checks how the execution
 * controller and the pegging controller affect matching. It covers engine-wide and per-instrument
 * suspend and resume, the cancelling of close- and open-time orders by an instrument's suspend and
 * resume, and pegged buys that reprice when their key moves. Every trade count goes through
 * trades(), which waits a fixed 300 ms before it reads the in-memory execution provider.
 * Order-level outcomes go through report(), which skips NEW acknowledgements. Each test starts its
 * own harness in setUp and stops it in tearDown.
 */
package com.ixvalio.crosser;

import static com.ixvalio.st.kernel.ServerHarness.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvalio.crosser.commands.OrderCommand;
import com.ixvalio.ibus.IBus;
import com.ixvalio.ibus.execution.ExecutionController;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.PeggingKey;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.OrderCancelReplaceRequest;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.st.kernel.ServerHarness;
import com.ixvalio.stubs.InMemoryExecutionProvider;
import com.ixvalio.stubs.InMemoryPeggingProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Engine control through the server: suspending the engine or one instrument stops its
 * matching, and resuming matches what crossed meanwhile.
 */
public class EngineControlJobsTest {

	private ServerHarness harness;
	private Peer trader1;
	private Peer trader2;

	/**
	 * The user names given to connect are the ones send() later takes, and the returned peers are
	 * what await() listens on.
	 */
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
	public void engineSuspendStopsMatchingAndResumeMatchesTheCrossedBook() throws Exception {
		// The engine is suspended before any order arrives, so both crosses rest unmatched and the
		// count stays 0.
		control().suspendExecution();
		cross("EURUSD", "1");
		cross("USDJPY", "2");
		assertEquals(0, trades());

		// Resuming matches both resting crosses at once: one trade on each of the two instruments.
		control().resumeExecution();
		assertEquals(2, trades());
		// cross() already consumed one report per trader per cross, so report() skips any further
		// NEW and returns the first non-NEW report, here expected to be the fill.
		assertSame(ExecType.FILL(), report(trader1).getExecType());
		assertSame(ExecType.FILL(), report(trader2).getExecType());
	}

	@Test
	public void instrumentSuspendStopsOnlyThatInstrument() throws Exception {
		final SecurityID eurusd = SecurityID.createSecurityID("EURUSD");
		// Only EURUSD is halted, so the USDJPY cross trades at once, giving 1.
		control().suspendExecution(eurusd, "halt", true);
		cross("EURUSD", "1");
		cross("USDJPY", "2");
		assertEquals("the other instrument still matches", 1, trades());

		// Suspending an already suspended instrument and resuming one that was never suspended
		// must both leave the count at 1.
		control().suspendExecution(eurusd, "again", true);
		control().resumeExecution(SecurityID.createSecurityID("USDJPY"));
		assertEquals("resuming an open instrument matches nothing", 1, trades());

		control().resumeExecution(eurusd);
		assertEquals(2, trades());
		// A second resume of an open EURUSD changes nothing, and a new cross then trades
		// immediately: 2 + 1 = 3.
		control().resumeExecution(eurusd);
		cross("EURUSD", "3");
		assertEquals("a resumed instrument matches new orders", 3, trades());
	}

	@Test
	public void ordersTheInstrumentSuspendAndResumeCancelNoLongerMatch() throws Exception {
		// A CLOSE bid at 140.00 and an OPEN offer at 141.00 do not cross, so both rest in the
		// book, each acknowledged as NEW.
		final NewOrderSingle close = order("USDJPY", "b1", Side.BUY(), "100", "140.00");
		close.setTimeInForce(TimeInForce.CLOSE());
		harness.send("trader1", close);
		assertSame(ExecType.NEW(), harness.await(trader1, ExecutionReport.class, 5000).getExecType());
		final NewOrderSingle open = order("USDJPY", "s1", Side.SELL(), "100", "141.00");
		open.setTimeInForce(TimeInForce.OPEN());
		harness.send("trader2", open);
		assertSame(ExecType.NEW(), harness.await(trader2, ExecutionReport.class, 5000).getExecType());
		final SecurityID usdjpy = SecurityID.createSecurityID("USDJPY");
		// The suspend and resume pair on USDJPY is what cancels both resting orders.
		control().suspendExecution(usdjpy, "halt", true);
		control().resumeExecution(usdjpy);
		assertSame(ExecType.CANCELED(), report(trader1).getExecType());
		assertSame(ExecType.CANCELED(), report(trader2).getExecType());

		// s2 offers at 140.00, which would have met the cancelled 140.00 bid, so 0 trades shows
		// that bid is gone.
		harness.send("trader2", order("USDJPY", "s2", Side.SELL(), "100", "140.00"));
		assertEquals("the cancelled bid does not trade", 0, trades());
		// b2 buys 200 at 141.00: 100 fill against s2 at 140.00. The remaining 100 would have met
		// the cancelled 141.00 offer, so exactly 1 trade shows that offer is gone too.
		harness.send("trader1", order("USDJPY", "b2", Side.BUY(), "200", "141.00"));
		assertEquals("the cancelled offer does not trade", 1, trades());
	}

	@Test
	public void peggingKeyChangeRepricesPeggedOrdersWhichThenCross() throws Exception {
		// The pegged buy has no price of its own. The offer is placed at 1.1050, and the fixed
		// sleep lets both orders settle before a count of 0 shows the peg does not yet reach the
		// offer.
		harness.send("trader1", pegged("p1", "EURUSD.MID"));
		final NewOrderSingle offer = order("EURUSD", "s1", Side.SELL(), "100", "1.5000");
		offer.setPrice(Price.createPrice("1.1050"));
		harness.send("trader2", offer);
		Thread.sleep(300);
		assertEquals(0, trades());

		// Moving the key to 1.1050 lifts the bid to the offer's price, so one trade prints at
		// 1.1050.
		movePeg("EURUSD.MID", "1.1050");
		assertEquals(1, trades());
		assertEquals(Price.createPrice("1.1050"), report(trader1).getLastPx());
	}

	@Test
	public void peggedPricesFollowTheirKeyWithinTheLimitAndAReplaceMovesTheKey() throws Exception {
		// The price set on a pegged order acts as a cap: the order follows its key but never bids
		// above 1.1020.
		final NewOrderSingle capped = pegged("p1", "EURUSD.MID");
		capped.setPrice(Price.createPrice("1.1020"));
		harness.send("trader1", capped);
		final NewOrderSingle offer = order("EURUSD", "s1", Side.SELL(), "100", "1.5000");
		offer.setPrice(Price.createPrice("1.1030"));
		harness.send("trader2", offer);
		Thread.sleep(300);
		// The assertion takes 1.1000 as the key's starting price, which is below both the cap and
		// the 1.1030 offer.
		assertEquals("below its limit the order takes the key's price", Price.createPrice("1.1000"), bookPrice("p1"));

		// A key of 1.1050 is above the 1.1020 cap, so the order stays at 1.1020.
		movePeg("EURUSD.MID", "1.1050");
		assertEquals("above its limit the order keeps the limit", Price.createPrice("1.1020"), bookPrice("p1"));
		movePeg("GBPUSD.MID", "1.0900");
		assertEquals("a key no order follows changes nothing", Price.createPrice("1.1020"), bookPrice("p1"));
		movePeg("EURUSD.MID", "1.0990");
		assertEquals(Price.createPrice("1.0990"), bookPrice("p1"));
		// The highest bid seen, 1.1020, stays under the 1.1030 offer, so nothing has traded.
		assertEquals(0, trades());

		// The ASK key's price is set in the provider without notifying the controller. The replace
		// that switches p1 to this key is what must pick the price up.
		harness.getBean(InMemoryPeggingProvider.class).setPrice(PeggingKey.createPeggingKey("EURUSD.ASK"), Price.createPrice("1.1030"));
		// The replace moves p1 to a new client ID, raises its cap to 1.1040 and switches it to
		// EURUSD.ASK. At 1.1030 the bid now equals the offer and crosses it.
		final OrderCancelReplaceRequest replace = STMessageFactory.newOrderCancelReplaceRequest(
				STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("EURUSD")));
		replace.setOrigClOrdID(ClientOrderID.createClientOrderID("p1"));
		replace.setClOrdID(ClientOrderID.createClientOrderID("p1r"));
		replace.setSide(Side.BUY());
		replace.setPrice(Price.createPrice("1.1040"));
		replace.setPeggingKey(PeggingKey.createPeggingKey("EURUSD.ASK"));
		harness.send("trader1", replace);
		assertEquals("the replaced order follows its new key and crosses", 1, trades());
		assertEquals(Price.createPrice("1.1030"), report(trader2).getLastPx());
	}

	private ExecutionController control() {
		return harness.getBean(IBus.class).getExecutionController();
	}

	/**
	 * A fixed 300 ms sleep stands in for waiting on matching, so each count reflects whatever the
	 * server finished within that time.
	 */
	private int trades() throws InterruptedException {
		Thread.sleep(300);
		return harness.getBean(InMemoryExecutionProvider.class).getTrades(false).size();
	}

	/**
	 * Each await allows 5 s. ExecType is compared by identity, in the same way the tests use
	 * assertSame.
	 */
	private ExecutionReport report(Peer peer) throws InterruptedException {
		ExecutionReport report;
		do {
			report = harness.await(peer, ExecutionReport.class, 5000);
		} while (report.getExecType() == ExecType.NEW());
		return report;
	}

	/**
	 * Both sides are 100 at 1.5000, so they cross unless matching is held. Only REJECTED is
	 * refused, so either a NEW acknowledgement or a fill passes.
	 */
	private void cross(String security, String id) throws InterruptedException {
		harness.send("trader1", order(security, "b" + id, Side.BUY(), "100", "1.5000"));
		harness.send("trader2", order(security, "s" + id, Side.SELL(), "100", "1.5000"));
		assertTrue(harness.await(trader1, ExecutionReport.class, 5000).getExecType() != ExecType.REJECTED());
		assertTrue(harness.await(trader2, ExecutionReport.class, 5000).getExecType() != ExecType.REJECTED());
	}

	/**
	 * The stub price is set first so the notify that follows makes the pegging controller reprice
	 * orders on that key at the new value.
	 */
	private void movePeg(String key, String price) {
		final PeggingKey peggingKey = PeggingKey.createPeggingKey(key);
		harness.getBean(InMemoryPeggingProvider.class).setPrice(peggingKey, Price.createPrice(price));
		harness.getBean(IBus.class).getPeggingController().notifyPeggingKeyChange(peggingKey);
	}

	/**
	 * Reads the static order book directly, keyed by trader1, who owns every pegged order in these
	 * tests.
	 */
	private static Price bookPrice(String clOrdID) {
		return OrderCommand.orderBook.getOrder(UserID.createUserID("trader1"), ClientOrderID.createClientOrderID(clOrdID)).getPrice();
	}

	/**
	 * The price is cleared so the order has no cap unless a test sets one afterwards.
	 */
	private static NewOrderSingle pegged(String clOrdID, String key) {
		final NewOrderSingle nos = order("EURUSD", clOrdID, Side.BUY(), "100", "1.5000");
		nos.setOrdType(OrdType.Pegged());
		nos.setPrice(null);
		nos.setPeggingKey(PeggingKey.createPeggingKey(key));
		return nos;
	}
}
