/*
 * Drives market data subscriptions end to end through a ServerHarness. Each test starts a fresh
 * server, connects trader1, trader2, feed and lp1, and sends requests, cancels, batches, orders
 * and snapshots as those users. It then checks the reports and snapshots the peers receive. The
 * helpers build the messages and wait on the harness. last collapses a burst of snapshots into the
 * newest one and removes the snapshots from the peer's received list, so successive calls follow
 * the events in order. Some checks read the aggregation engine's request set directly, to confirm
 * what the messages imply.
 */
package com.ixvalio.crosser.aggregation;

import static com.ixvalio.st.kernel.ServerHarness.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DepthType;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MDRequestType;
import com.ixvalio.messages.fields.MarketDepth;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataRequestBatch;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.st.kernel.ServerHarness;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Market data: subscriptions of the traders to the aggregated book, which holds their
 * resting orders and the prices the feed and lp1 send in as executable snapshots.
 */
public class MarketDataJobsTest {

	/**
	 * Upper bound in milliseconds for every harness.await in this class; awaitReport also uses it
	 * as its overall deadline.
	 */
	private static final long WAIT = 5000;
	private ServerHarness harness;
	private Peer trader1;
	private Peer trader2;
	private Peer feed;

	@Before
	public void setUp() throws Exception {
		// A new server per test, stopped in tearDown, so subscriptions, resting orders and feed
		// prices never carry over from one test to the next.
		harness = ServerHarness.start();
		trader1 = harness.connect("trader1");
		trader2 = harness.connect("trader2");
		feed = harness.connect("feed");
		// lp1 is connected but not kept in a field; tests only send as lp1, by name.
		harness.connect("lp1");
	}

	@After
	public void tearDown() throws Exception {
		harness.stop();
	}

	@Test
	public void requestSubscribesToTheBookOfTheInstrument() throws Exception {
		harness.send("trader1", request("EURUSD", "m1"));
		// The subscription answers first with a report, then with an initial snapshot of the still
		// empty book, which last reads below.
		assertReport(report(trader1), MDRequestType.MDR(), Status.OK(), "Subscribed");
		assertEquals(0, last(trader1).getBidEntryCount());

		// trader2's resting buy is pushed to trader1 under trader1's own MDReqID, with trader2
		// named as the entry's owner.
		harness.send("trader2", order("EURUSD", "b1", Side.BUY(), "1000000", "1.1000"));
		final MarketDataSnapshot mds = last(trader1);
		assertEquals(MDReqID.createMDReqID("m1"), mds.getMDReqID());
		assertEntry(mds.getBidEntries().get(0), "1000000", "1.1000");
		assertEquals(UserID.createUserID("trader2"), mds.getBidEntries().get(0).getOwner());
	}

	@Test
	public void feedSnapshotIsAggregatedWithTheRestingOrders() throws Exception {
		harness.send("trader2", order("EURUSD", "b1", Side.BUY(), "1000000", "1.1000"));
		final MarketDataRequest aggregated = request("EURUSD", "a1");
		// Aggregated depth merges entries at one price: the 1000000 resting bid plus feed's 500000
		// at 1.1000 give a single bid of 1500000 with an order count of 2.
		aggregated.setDepthType(DepthType.AGGREGATED());
		harness.send("trader1", aggregated);
		// Waits for the subscription report before feed sends, so the snapshot that follows is
		// delivered to the subscription.
		report(trader1);

		harness.send("feed", snapshot("EURUSD", new String[] { "500000", "1.1000" }, new String[] { "300000", "1.1010" }));
		final MarketDataSnapshot mds = last(trader1);
		assertEquals(UserID.createUserID("feed"), mds.getLastContributor());
		assertEquals(1, mds.getBidEntryCount());
		assertEntry(mds.getBidEntries().get(0), "1500000", "1.1000");
		assertEquals(2, mds.getBidEntries().get(0).getOrderCount());
		assertEntry(mds.getOfferEntries().get(0), "300000", "1.1010");
	}

	@Test
	public void cancelStopsTheDistribution() throws Exception {
		harness.send("trader1", request("EURUSD", "m1"));
		report(trader1);
		harness.send("trader1", cancel("EURUSD", "m1"));
		assertReport(report(trader1), MDRequestType.CMDR(), Status.OK(), "Canceled");

		harness.send("trader2", order("EURUSD", "b1", Side.BUY(), "1000000", "1.1000"));
		// trader2's execution report shows the order was processed; the 300 ms pause then gives
		// any snapshot for trader1 time to arrive before checking that none with bids did.
		harness.await(trader2, ExecutionReport.class, WAIT);
		Thread.sleep(300);
		assertTrue(harness.received(trader1).stream().noneMatch(m -> m instanceof MarketDataSnapshot
				&& ((MarketDataSnapshot) m).getBidEntryCount() > 0));
		// The cancel also removes the request from the engine, not only its distribution.
		assertTrue(engine().getAllMarketDataRequests().isEmpty());
	}

	@Test
	public void batchSubscribesToEveryInstrumentOfTheQuery() throws Exception {
		// The query selects the instruments of class FX, and the summary below counts 2 of them.
		// Each instrument gets its own report under the batch ID followed by the security ID, as
		// B1USDJPY.
		harness.send("trader1", batch("B1", "find instrument i where i.securityClassID == 'FX';"));
		assertEquals(Status.OK(), awaitReport(trader1, "B1USDJPY").getStatus());
		// awaitReport skips reports with other IDs, so the per-instrument report is awaited before
		// the batch summary.
		assertReport(awaitReport(trader1, "B1"), MDRequestType.MDR(), Status.OK(),
				"Market Data Request Batch executed for 2 securities with 0 errors");

		harness.send("trader2", order("USDJPY", "b1", Side.BUY(), "1000000", "150.00"));
		// The USDJPY order reaches trader1 under the batch's per-instrument ID.
		final MarketDataSnapshot mds = last(trader1);
		assertEquals(MDReqID.createMDReqID("B1USDJPY"), mds.getMDReqID());
		assertEntry(mds.getBidEntries().get(0), "1000000", "150.00");
	}

	@Test
	public void requestsCancelsAndBatchesThatAreRefused() throws Exception {
		harness.send("trader1", request("NOPE", "x1"));
		assertReport(report(trader1), MDRequestType.MDR(), Status.KO(), "Unknown SecurityID: NOPE");
		// request passes null through, leaving the MDReqID unset.
		harness.send("trader1", request("EURUSD", null));
		assertReport(report(trader1), MDRequestType.MDR(), Status.KO(), "MDReqID is missing");

		harness.send("trader1", request("EURUSD", "m1"));
		report(trader1);
		harness.send("trader2", request("EURUSD", "m1"));
		// An ID in use by another user is refused, and the reason names that user; reuse by the
		// owner below is accepted instead.
		assertReport(report(trader2), MDRequestType.MDR(), Status.KO(), "MDReqID already used by #trader1");
		final MarketDataRequest again = request("EURUSD", "m1");
		again.setMarketDepth(MarketDepth.createMarketDepth(3));
		harness.send("trader1", again);
		assertReport(report(trader1), MDRequestType.MDR(), Status.OK(), "Subscribed");
		assertEquals("the owner's new request replaces its old one", 1, engine().getAllMarketDataRequests().size());
		// The replacement carries its new depth of 3.
		assertEquals(MarketDepth.createMarketDepth(3).getValue(),
				engine().getAllMarketDataRequests().iterator().next().getMarketDepth().getValue());

		harness.send("trader1", cancel("EURUSD", "nope"));
		assertReport(report(trader1), MDRequestType.CMDR(), Status.KO(), "Invalid MDReqID");
		// A cancel from a user who does not own m1 gets the same reason as an unknown ID.
		harness.send("trader2", cancel("EURUSD", "m1"));
		assertReport(report(trader2), MDRequestType.CMDR(), Status.KO(), "Invalid MDReqID");
		assertEquals("only the owner cancels its request", 1, engine().getAllMarketDataRequests().size());

		harness.send("trader1", batch("B2", "find instrument i where i.securityClassID == 'XX';"));
		// A query that matches nothing is a KO even though it reports 0 errors.
		assertReport(report(trader1), MDRequestType.MDR(), Status.KO(), "Market Data Request Batch executed for 0 securities with 0 errors");
		harness.send("trader1", batch("B3", "garbage"));
		final MarketDataReport badQuery = report(trader1);
		assertSame(Status.KO(), badQuery.getStatus());
		// Only the start of the reason is fixed, so contains is used, with the full reason as the
		// failure message.
		assertTrue(badQuery.getReason(), badQuery.getReason().contains("Bad query garbage"));
	}

	@Test
	public void snapshotsReplaceTheirSendersPricesOnTheirInstrumentOnly() throws Exception {
		harness.send("trader1", request("EURUSD", "m1"));
		report(trader1);
		harness.send("feed", snapshot("EURUSD", new String[] { "500000", "1.1000" }, null));
		// Prices are kept per sender and instrument: lp1's price joins feed's instead of replacing
		// it, and feed's USDJPY price leaves EURUSD untouched.
		harness.send("lp1", snapshot("EURUSD", new String[] { "200000", "1.0990" }, null));
		harness.send("feed", snapshot("USDJPY", new String[] { "500000", "150.00" }, null));
		harness.send("feed", snapshot("EURUSD", new String[] { "400000", "1.0995" }, null));
		MarketDataSnapshot mds = last(trader1);
		assertEquals("feed's new EURUSD price replaces its old one, lp1's stays", 2, mds.getBidEntryCount());
		// Bids come best first: feed's new 1.0995 ahead of lp1's 1.0990, and feed's earlier 1.1000
		// is gone.
		assertEntry(mds.getBidEntries().get(0), "400000", "1.0995");
		assertEntry(mds.getBidEntries().get(1), "200000", "1.0990");

		// A snapshot with neither side removes all of feed's EURUSD entries.
		harness.send("feed", snapshot("EURUSD", null, null));
		mds = last(trader1);
		assertEquals("an empty snapshot withdraws the feed's prices", 1, mds.getBidEntryCount());
		assertEquals(UserID.createUserID("lp1"), mds.getBidEntries().get(0).getOwner());

		harness.send("trader2", request("USDJPY", "j1"));
		report(trader2);
		// trader2's first snapshot on subscribing already holds the USDJPY price that feed sent
		// before the subscription.
		mds = last(trader2);
		assertEquals("feed's USDJPY price outlives its EURUSD snapshots", 1, mds.getBidEntryCount());
		assertEntry(mds.getBidEntries().get(0), "500000", "150.00");
	}

	@Test
	public void feedPricesAreExecutable() throws Exception {
		// feed's bid rests in the book before anyone subscribes or trades.
		harness.send("feed", snapshot("EURUSD", new String[] { "500000", "1.1000" }, null));
		harness.send("trader1", request("EURUSD", "m1"));
		report(trader1);
		harness.send("trader1", order("EURUSD", "s1", Side.SELL(), "200000", "1.1000"));

		// The first execution report acknowledges the sell as NEW; the second is the fill against
		// feed's bid.
		assertSame(ExecType.NEW(), harness.await(trader1, ExecutionReport.class, WAIT).getExecType());
		final ExecutionReport fill = harness.await(trader1, ExecutionReport.class, WAIT);
		assertEquals(UserID.createUserID("feed"), fill.getCounterpart());
		assertEquals(fill.getTradeID(), harness.await(feed, ExecutionReport.class, WAIT).getTradeID());
		// The fill takes 200000 of feed's 500000, leaving 300000 at 1.1000.
		assertEntry(last(trader1).getBidEntries().get(0), "300000", "1.1000");
	}

	@Test
	public void subscribersShareTheBookAndKeepTheirOwnDepth() throws Exception {
		harness.send("trader2", order("EURUSD", "b1", Side.BUY(), "1000000", "1.1000"));
		harness.send("trader2", order("EURUSD", "b2", Side.BUY(), "1000000", "1.0990"));
		final MarketDataRequest top = request("EURUSD", "t1");
		top.setMarketDepth(MarketDepth.createMarketDepth(1));
		harness.send("trader1", top);
		harness.send("trader2", request("EURUSD", "t2"));
		report(trader1);
		report(trader2);

		// With b1 at 1.1000, b2 at 1.0990 and feed at 1.0980 the book has three bids. trader1
		// asked for depth 1, while trader2 set no depth and gets all three.
		harness.send("feed", snapshot("EURUSD", new String[] { "500000", "1.0980" }, null));
		assertEquals("depth 1", 1, last(trader1).getBidEntryCount());
		assertEquals("full depth", 3, last(trader2).getBidEntryCount());

		// Disconnecting drops trader2's subscription; the 300 ms pause lets the server handle it
		// before the engine is read.
		harness.getPeerManager().disconnect(trader2);
		Thread.sleep(300);
		assertEquals("the disconnected user's subscription is gone", 1, engine().getAllMarketDataRequests().size());
		// feed's new 1.1010 replaces its 1.0980 and becomes the best bid, so it is the one entry
		// in trader1's depth-1 view.
		harness.send("feed", snapshot("EURUSD", new String[] { "500000", "1.1010" }, null));
		assertEntry(last(trader1).getBidEntries().get(0), "500000", "1.1010");

		final MarketDataRequest silent = request("USDJPY", "s1");
		// With change feedback off the subscription is still acknowledged, but feed's USDJPY
		// snapshot must produce no snapshot for s1.
		silent.setMarketChangeFeedbackEnabled(false);
		harness.send("trader1", silent);
		assertEquals(Status.OK(), awaitReport(trader1, "s1").getStatus());
		harness.send("feed", snapshot("USDJPY", new String[] { "500000", "150.00" }, null));
		Thread.sleep(300);
		assertTrue("no change feedback asked", harness.received(trader1).stream()
				.noneMatch(m -> m instanceof MarketDataSnapshot && "s1".equals(String.valueOf(((MarketDataSnapshot) m).getMDReqID()))));
	}

	// ---- helpers

	private AggregationEngine engine() {
		// Reaches the aggregation engine inside the running server, for checks on the requests it
		// holds.
		return harness.getServer().getInternalIBus().getAggregationEngine();
	}

	private static SecurityDefinition security(String securityID) {
		return STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID(securityID));
	}

	private static MarketDataRequest request(String securityID, String mdReqID) {
		final MarketDataRequest mdr = STMessageFactory.newMarketDataRequest(security(securityID));
		// A null ID stays unset, which the refusal test relies on; every request built here asks
		// for change feedback.
		mdr.setMDReqID(mdReqID == null ? null : MDReqID.createMDReqID(mdReqID));
		mdr.setMarketChangeFeedbackEnabled(true);
		return mdr;
	}

	private static CancelMarketDataRequest cancel(String securityID, String mdReqID) {
		final CancelMarketDataRequest cmdr = STMessageFactory.newCancelMarketDataRequest(security(securityID));
		cmdr.setMDReqID(MDReqID.createMDReqID(mdReqID));
		return cmdr;
	}

	private static MarketDataRequestBatch batch(String mdReqID, String query) {
		final MarketDataRequestBatch batch = new MarketDataRequestBatch();
		// Per-instrument reports in the tests carry this ID followed by the security ID.
		batch.setMDReqID(MDReqID.createMDReqID(mdReqID));
		batch.setQuery(Query.createQuery(query));
		batch.setMarketChangeFeedbackEnabled(true);
		return batch;
	}

	/** A snapshot of one bid and one offer (quantity, price), either left out with null. */
	private static MarketDataSnapshot snapshot(String securityID, String[] bid, String[] offer) {
		final MarketDataSnapshot mds = STMessageFactory.newMarketDataSnapshot(security(securityID));
		if (bid != null) {
			// Each side gets at most one entry, and a null side adds nothing, so snapshot(id,
			// null, null) sends an empty snapshot.
			mds.addBidEntry(STMessageFactory.newMarketDataEntry(Quantity.createQuantity(bid[0]), Price.createPrice(bid[1]), false));
		}
		if (offer != null) {
			mds.addOfferEntry(STMessageFactory.newMarketDataEntry(Quantity.createQuantity(offer[0]), Price.createPrice(offer[1]), false));
		}
		return mds;
	}

	private MarketDataReport report(Peer peer) throws InterruptedException {
		// Waits up to WAIT for the peer's next market data report.
		return harness.await(peer, MarketDataReport.class, WAIT);
	}

	private MarketDataReport awaitReport(Peer peer, String mdReqID) throws InterruptedException {
		final long end = System.currentTimeMillis() + WAIT;
		// The deadline is checked only between calls, so one wait inside report can run past it.
		// String.valueOf turns a missing MDReqID into the text null instead of throwing.
		while (System.currentTimeMillis() < end) {
			final MarketDataReport report = report(peer);
			if (mdReqID.equals(String.valueOf(report.getMDReqID()))) {
				return report;
			}
		}
		throw new AssertionError("No report " + mdReqID);
	}

	/** The last snapshot the peer received once the server is quiet. */
	private MarketDataSnapshot last(Peer peer) throws InterruptedException {
		// At least one snapshot must arrive. The sleep then lets the rest of a burst land so the
		// loop keeps the newest; after four snapshots sent in a row, for example, it returns the
		// fourth.
		MarketDataSnapshot found = harness.await(peer, MarketDataSnapshot.class, WAIT);
		Thread.sleep(300);
		final List<Message> received = harness.received(peer);
		for (Message message : received) {
			if (message instanceof MarketDataSnapshot) {
				found = (MarketDataSnapshot) message;
			}
		}
		// Removes the snapshots from the list that received returned, so they are not counted
		// again.
		received.removeIf(m -> m instanceof MarketDataSnapshot);
		return found;
	}

	private static void assertReport(MarketDataReport report, MDRequestType type, Status status, String reason) {
		// assertSame passes only when MDRequestType and Status return the very instances the
		// report holds; the report's toString is the failure message.
		assertSame(report.toString(), type, report.getRequestType());
		assertSame(report.toString(), status, report.getStatus());
		assertEquals(reason, report.getReason());
	}

	private static void assertEntry(MarketDataEntry entry, String quantity, String price) {
		// Fields are compared with equals against freshly created values.
		assertEquals(Quantity.createQuantity(quantity), entry.getQuantity());
		assertEquals(Price.createPrice(price), entry.getPrice());
	}
}
