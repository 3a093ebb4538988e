/*
 * Exercises the RFQ engine through one ServerHarness shared by all tests. trader1 sends quote
 * requests, while trader2 quotes, accepts, trades and discards. The tests check the reports,
 * snapshots and execution reports each peer receives, as well as the engine's static RFQ book and
 * the in-memory execution provider. The server lives for the whole class, so each test first
 * clears the three peers' received lists, and the static counter next keeps IDs unique across
 * tests. Most tests start with newRFQ, which sends the request and asserts the NEW acknowledgement
 * before returning the server's RFQID; last keeps the newest message of a type after a short
 * pause.
 */
package com.ixvalio.st.rfqengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.QuoteExecType;
import com.ixvalio.messages.fields.QuoteID;
import com.ixvalio.messages.fields.QuoteStatus;
import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.RFQExpirationType;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.structures.AcceptQuoteRequest;
import com.ixvalio.messages.structures.CancelQuoteRequest;
import com.ixvalio.messages.structures.DiscardQuoteRequest;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.MineQuoteRequest;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.QuoteMessage;
import com.ixvalio.messages.structures.QuoteRequest;
import com.ixvalio.messages.structures.QuoteStatusReport;
import com.ixvalio.messages.structures.RFQExpirationCountdown;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.RequestForQuoteList;
import com.ixvalio.messages.structures.RequestForQuoteListRequest;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.TradeQuoteRequest;
import com.ixvalio.messages.structures.UpdateQuoteRequest;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.st.kernel.ServerHarness;
import com.ixvalio.stubs.InMemoryExecutionProvider;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RFQ jobs through the server: trader1 asks, trader2 quotes (the liquidity provider lp1,
 * which feeds prices, is left out of RFQs by the engine).
 */
public class RFQJobsTest {

	/**
	 * Milliseconds each await may wait; also the deadline of bookedTrade.
	 */
	private static final long WAIT = 5000;
	private static ServerHarness harness;
	private static Peer requester;
	private static Peer quoter;
	private static Peer lp;
	/**
	 * Counter shared by every helper that needs a fresh ID (ClientRFQID, order ID, list request
	 * ID); it only grows, because RFQs from earlier tests stay on the same server.
	 */
	private static int next;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the class, so RFQs and trades made by earlier tests remain on the
		// server.
		harness = ServerHarness.start();
		requester = harness.connect("trader1");
		quoter = harness.connect("trader2");
		lp = harness.connect("lp1");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		harness.stop();
	}

	@Before
	public void forgetMessages() {
		// Messages left over from the previous test would otherwise match this test's awaits.
		harness.received(requester).clear();
		harness.received(quoter).clear();
		harness.received(lp).clear();
	}

	@Test
	public void quoteRequestReachesQuotersAndQuoteComesBack() throws Exception {
		final RFQID id = newRFQ(null, null);
		// The quote request is forwarded to trader2 under the ID the server assigned.
		assertEquals(id, report(quoter, QuoteRequest.class).getRFQID());

		send("trader2", quote(id, "q1", null, "1.2"));
		final QuoteStatusReport ack = report(quoter, QuoteStatusReport.class);
		assertSame(QuoteExecType.ACCEPTED(), ack.getQuoteExecType());
		assertSame(QuoteStatus.NEW(), ack.getQuoteStatus());
		// The accepted quote reaches the requester as a snapshot whose best aggregated offer is
		// the quoted 1.2.
		final MarketDataSnapshot prices = report(requester, MarketDataSnapshot.class);
		assertEquals(Price.createPrice("1.2"), prices.getBestAggregatedOffer().getPrice());
		// lp1's list was emptied before the test, so empty here means it received nothing during
		// it.
		assertTrue("lp1 is no RFQ quoter", harness.received(lp).isEmpty());
	}

	@Test
	public void bestAggregatedOfferSumsTheQuotesAtTheBestPrice() throws Exception {
		final RFQID id = newRFQ(null, null);
		send("trader2", quote(id, "q1", null, "1.2"));
		final QuoteMessage second = quote(id, "q2", null, "1.2");
		second.setOfferQuantity(Quantity.createQuantity("2000000"));
		send("trader2", second);
		// q1's 1000000 and q2's 2000000 at the same 1.2 sum to 3000000.
		assertEquals(Quantity.createQuantity("3000000"), last(requester, MarketDataSnapshot.class).getBestAggregatedOffer().getQuantity());
	}

	@Test
	public void acceptAndMineAreReportedToTheRequester() throws Exception {
		final RFQID id = newRFQ(null, null);
		// Accept and Mine each produce a report to the requester with the matching status. Mine
		// also reports to the quoter, read with last since several reports may reach it.
		send("trader2", quoterMessage(new AcceptQuoteRequest(), id));
		assertReport(report(requester, RFQReport.class), RFQStatus.ACCEPTED(), RFQExecType.OK());
		send("trader2", quoterMessage(new MineQuoteRequest(), id));
		assertReport(report(requester, RFQReport.class), RFQStatus.MINE(), RFQExecType.OK());
		assertReport(last(quoter, RFQReport.class), RFQStatus.MINE(), RFQExecType.OK());
	}

	@Test
	public void tradeEndsInAnExecution() throws Exception {
		// The RFQ carries a proposed offer of 1000000 at 1.1, built by quoteRequest.
		final RFQID id = newRFQ("1.1", null);
		final TradeQuoteRequest trade = quoterMessage(new TradeQuoteRequest(), id);
		trade.setSide(Side.BUY());
		send("trader2", trade);

		final ExecutionReport requesterFill = report(requester, ExecutionReport.class);
		final ExecutionReport quoterFill = report(quoter, ExecutionReport.class);
		// The quoter buys, so the requester's side of the fill is SELL, at the proposed 1.1; both
		// fills share one TradeID.
		assertSame(Side.SELL(), requesterFill.getSide());
		assertEquals(Price.createPrice("1.1"), quoterFill.getLastPx());
		assertEquals(requesterFill.getTradeID(), quoterFill.getTradeID());
		assertReport(report(requester, RFQReport.class), RFQStatus.EXECUTED_ME(), RFQExecType.OK());
		// bookedTrade polls until the provider holds the trade or WAIT passes.
		assertTrue(bookedTrade(requesterFill.getTradeID()));
	}

	@Test
	public void requesterOrderOnAQuoteIsFilledWhole() throws Exception {
		final RFQID id = newRFQ(null, null);
		send("trader2", quote(id, "q1", null, "1.2"));
		// An order from the requester carrying the RFQID, at the quoted 1.2 for the quote's full
		// 1000000.
		final NewOrderSingle order = ServerHarness.order("EURUSD", "o" + (++next), Side.BUY(), "1000000", "1.2");
		order.setRFQID(id);
		send("trader1", order);
		assertReport(last(requester, RFQReport.class), RFQStatus.EXECUTED_ME(), RFQExecType.OK());
		final ExecutionReport fill = last(requester, ExecutionReport.class);
		// LeavesQty 0 with CumQty 1000000 shows one complete fill.
		assertEquals(Quantity.createQuantity("0"), fill.getLeavesQty());
		assertEquals(Quantity.createQuantity("1000000"), fill.getCumQty());
	}

	@Test
	public void discardThatDestroysEndsTheRFQ() throws Exception {
		final RFQID id = newRFQ(null, null);
		final DiscardQuoteRequest discard = quoterMessage(new DiscardQuoteRequest(), id);
		discard.setReason("no axe");
		// With the destroy flag the discard ends the RFQ: the requester gets DISCARDED, then
		// CANCELED with QUOTER_DISCARD, and the book no longer holds it.
		discard.setTriggerRFQDestroy(true);
		send("trader2", discard);
		assertReport(report(requester, RFQReport.class), RFQStatus.DISCARDED(), RFQExecType.OK());
		assertReport(report(requester, RFQReport.class), RFQStatus.CANCELED(), RFQExecType.QUOTER_DISCARD());
		assertNull(rfqInBook(id));
	}

	@Test
	public void updateAndCancelOfTheRequest() throws Exception {
		final RFQID id = newRFQ(null, null);
		send("trader2", quote(id, "q1", null, "1.2"));
		// Waits for the quote's acknowledgement before the update, so the next status report read
		// is the one the update causes.
		report(quoter, QuoteStatusReport.class);

		final UpdateQuoteRequest update = STMessageFactory.newUpdateQuoteRequest(eurusd());
		update.setRFQID(id);
		// The update gets its own ClientRFQID, built from the RFQ's ID.
		update.setClientRFQID(ClientRFQID.createClientRFQID("upd" + id));
		send("trader1", update);
		assertReport(report(requester, RFQReport.class), RFQStatus.REPLACED(), RFQExecType.OK());
		assertSame("the update cancels the quotes", QuoteStatus.CANCELED(), report(quoter, QuoteStatusReport.class).getQuoteStatus());

		final CancelQuoteRequest cancel = STMessageFactory.newCancelQuoteRequest(eurusd());
		cancel.setRFQID(id);
		send("trader1", cancel);
		assertReport(report(requester, RFQReport.class), RFQStatus.CANCELED(), RFQExecType.OK());
		// The cancel ends the RFQ: both sides get CANCELED and it leaves the book.
		assertReport(last(quoter, RFQReport.class), RFQStatus.CANCELED(), RFQExecType.OK());
		assertNull(rfqInBook(id));
	}

	@Test
	public void quoteCancel() throws Exception {
		final RFQID id = newRFQ(null, null);
		send("trader2", quote(id, "q1", null, "1.2"));
		report(quoter, QuoteStatusReport.class);
		report(requester, MarketDataSnapshot.class);

		// Cancel request c1 withdraws quote q1 of this RFQ, and the requester's next snapshot has
		// no offers left.
		send("trader2", STMessageFactory.newQuoteCancel(eurusd(), QuoteID.createQuoteID("c1"), QuoteID.createQuoteID("q1"), id));
		assertSame(QuoteStatus.CANCELED(), report(quoter, QuoteStatusReport.class).getQuoteStatus());
		assertEquals(0, report(requester, MarketDataSnapshot.class).getOfferEntryCount());
	}

	@Test
	public void rfqList() throws Exception {
		final RFQID id = newRFQ(null, null);
		// Request types 51 and 52 are sent as raw numbers. trader1's type-51 list and trader2's
		// type-52 list contain the RFQ, while trader2's type-51 list does not.
		final RequestForQuoteList mine = list("trader1", 51, null);
		assertTrue(ids(mine).contains(id));
		assertTrue("the quoter may quote on it", ids(list("trader2", 52, null)).contains(id));
		assertTrue("the requester's RFQ is not the quoter's", !ids(list("trader2", 51, null)).contains(id));
		// Type 53 with an RFQID returns that RFQ first.
		assertEquals(id, list("trader1", 53, id).getRequestForQuotes().get(0).getRFQID());
	}

	@Test
	public void rfqListByIDGivesEachVersionAsItWas() throws Exception {
		final RFQID id = newRFQ(null, null);
		final CancelQuoteRequest cancel = STMessageFactory.newCancelQuoteRequest(eurusd());
		cancel.setRFQID(id);
		send("trader1", cancel);
		assertReport(report(requester, RFQReport.class), RFQStatus.CANCELED(), RFQExecType.OK());
		// Listing by ID returns one entry per version, first NEW as requested, last CANCELED.
		final List<RequestForQuote> versions = list("trader1", 53, id).getRequestForQuotes();
		assertSame(RFQStatus.NEW(), versions.get(0).getRFQStatus());
		assertSame(RFQStatus.CANCELED(), versions.get(versions.size() - 1).getRFQStatus());
	}

	@Test
	public void rfqExpiresAfterItsCountdown() throws Exception {
		final QuoteRequest request = quoteRequest(null);
		// The countdown report reaches both sides before the RFQ expires.
		request.setTimeOut(TimeOut.createTimeOut(2500));
		final RFQID id = send(request);

		final RFQExpirationCountdown countdown = report(requester, RFQExpirationCountdown.class);
		assertSame(RFQExpirationType.RFQ(), countdown.getRFQExpirationType());
		assertEquals(id, report(quoter, RFQExpirationCountdown.class).getRFQID());
		// The countdown carries a positive remaining timeout.
		assertTrue(countdown.getTimeOut().getValue() > 0);
		// Expiry is reported to both sides as CANCELED with EXPIRED and removes the RFQ from the
		// book.
		assertReport(report(requester, RFQReport.class), RFQStatus.CANCELED(), RFQExecType.EXPIRED());
		assertReport(last(quoter, RFQReport.class), RFQStatus.CANCELED(), RFQExecType.EXPIRED());
		assertNull(rfqInBook(id));
	}

	@Test
	public void proposedPriceExpiresAndCanNoLongerBeTraded() throws Exception {
		final QuoteRequest request = quoteRequest("1.1");
		// Only the proposed price gets a timeout here. When it runs out, the requester's report
		// clears the proposed offer's price, and a later trade on the RFQ is refused.
		request.setProposedPriceTimeOut(TimeOut.createTimeOut(1500));
		final RFQID id = send(request);
		assertSame(RFQExpirationType.PROPOSED_PRICE(), report(requester, RFQExpirationCountdown.class).getRFQExpirationType());
		final RFQReport expired = report(requester, RFQReport.class);
		assertSame(RFQExecType.PROPOSED_PRICE_TIMEOUT(), expired.getRFQExecType());
		assertNull(expired.getProposedOffer().getPrice());

		final TradeQuoteRequest trade = quoterMessage(new TradeQuoteRequest(), id);
		trade.setSide(Side.BUY());
		send("trader2", trade);
		final RFQReport refused = last(quoter, RFQReport.class);
		assertSame(RFQExecType.KO(), refused.getRFQExecType());
		assertEquals("The RFQ can not be traded", refused.getReason());
	}

	@Test
	public void quoteRulesAndErrors() throws Exception {
		final RFQID id = newRFQ(null, null);
		send("trader2", quote(id, "q1", null, "1.2"));
		report(quoter, QuoteStatusReport.class);

		send("trader2", quote(id, "q1", null, "1.3"));
		// Each rejected quote produces a REJECTED status report whose text assertRejectedQuote
		// checks exactly.
		assertRejectedQuote("QuoteID=q1 already exists");
		send("trader2", quote(id, "q2", "nope", "1.3"));
		assertRejectedQuote("QuoteID=nope does not exist");
		send("trader2", quote(RFQID.createRFQID("999"), "q3", null, "1.3"));
		assertRejectedQuote("Unable to find RFQ with RFQID null");
		// A quote cancel with no OrigQuoteID is rejected.
		send("trader2", STMessageFactory.newQuoteCancel(eurusd(), QuoteID.createQuoteID("c1"), null, id));
		assertRejectedQuote("Could not retrieve quote to cancel, provided OrigQuoteID=null");

		// q4 replaces q1 through OrigQuoteID, so the best offer is 1.25; had q1 stayed, its 1.2
		// would still be the best.
		send("trader2", quote(id, "q4", "q1", "1.25"));
		final QuoteStatusReport replaced = report(quoter, QuoteStatusReport.class);
		assertSame(QuoteExecType.ACCEPTED(), replaced.getQuoteExecType());
		assertEquals(Price.createPrice("1.25"), last(requester, MarketDataSnapshot.class).getBestAggregatedOffer().getPrice());

		final DiscardQuoteRequest discard = quoterMessage(new DiscardQuoteRequest(), id);
		// A discard without the destroy flag reports DISCARDED, after which this quoter's next
		// quote is rejected.
		send("trader2", discard);
		assertReport(report(requester, RFQReport.class), RFQStatus.DISCARDED(), RFQExecType.OK());
		send("trader2", quote(id, "q5", null, "1.2"));
		assertRejectedQuote("Quoter is not allowed to quote");
	}

	@Test
	public void requesterAndQuoterErrors() throws Exception {
		final QuoteRequest unknownInstrument = STMessageFactory.newQuoteRequest(
				STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("NOPE")));
		unknownInstrument.setClientRFQID(ClientRFQID.createClientRFQID("bad"));
		// Sent with harness.send directly, since send(QuoteRequest) asserts a NEW acknowledgement
		// and this request is rejected.
		harness.send("trader1", unknownInstrument);
		assertReport(report(requester, RFQReport.class), RFQStatus.REJECTED(), RFQExecType.KO());

		final RFQID id = newRFQ(null, null);
		final TradeQuoteRequest sell = quoterMessage(new TradeQuoteRequest(), id);
		sell.setSide(Side.SELL());
		// This RFQ has no proposed offer, and the quoter's SELL trade on it is refused with the
		// same reason as a trade after the proposed price expired.
		send("trader2", sell);
		assertEquals("The RFQ can not be traded", last(quoter, RFQReport.class).getReason());

		send("trader2", quoterMessage(new AcceptQuoteRequest(), RFQID.createRFQID("999")));
		assertSame(RFQExecType.KO(), last(quoter, RFQReport.class).getRFQExecType());

		final CancelQuoteRequest cancel = STMessageFactory.newCancelQuoteRequest(eurusd());
		cancel.setRFQID(RFQID.createRFQID("999"));
		send("trader1", cancel);
		assertReport(report(requester, RFQReport.class), RFQStatus.REJECTED(), RFQExecType.KO());

		final CancelQuoteRequest notHis = STMessageFactory.newCancelQuoteRequest(eurusd());
		notHis.setRFQID(id);
		send("trader2", notHis);
		assertReport(last(quoter, RFQReport.class), RFQStatus.REJECTED(), RFQExecType.KO());
		// The quoter's cancel is rejected and the RFQ stays in the book.
		assertNotNull("only the requester cancels the RFQ", rfqInBook(id));
	}

	// ---- helpers

	private static SecurityDefinition eurusd() {
		return STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("EURUSD"));
	}

	private static QuoteRequest quoteRequest(String proposedOffer) {
		final QuoteRequest request = STMessageFactory.newQuoteRequest(eurusd());
		// next makes the ClientRFQID unique across the tests on the shared server.
		request.setClientRFQID(ClientRFQID.createClientRFQID("rfq" + (++next)));
		if (proposedOffer != null) {
			// The proposed offer is 1000000 at the given price; with null no proposed offer is
			// set.
			request.setProposedOffer(STMessageFactory.newMarketDataEntry(Quantity.createQuantity("1000000"),
					Price.createPrice(proposedOffer), null));
		}
		return request;
	}

	private static RFQID newRFQ(String proposedOffer, TimeOut timeOut) throws Exception {
		final QuoteRequest request = quoteRequest(proposedOffer);
		// Every call passes a null timeout; tests that need one set it on the request and use
		// send.
		request.setTimeOut(timeOut);
		return send(request);
	}

	/** Sends the request as trader1 and returns the ID of the RFQ the server acknowledged. */
	private static RFQID send(QuoteRequest request) throws Exception {
		harness.send("trader1", request);
		final RFQReport ack = report(requester, RFQReport.class);
		// Only a NEW report with OK lets send return; its RFQID is the one the server assigned.
		assertReport(ack, RFQStatus.NEW(), RFQExecType.OK());
		return ack.getRFQID();
	}

	/**
	 * Sends without waiting, unlike send(QuoteRequest), which also awaits and checks the
	 * acknowledgement.
	 */
	private static void send(String user, Message message) {
		harness.send(user, message);
	}

	private static QuoteMessage quote(RFQID id, String quoteID, String origQuoteID, String offer) {
		final QuoteMessage quote = new QuoteMessage();
		quote.setSecurityDefinition(eurusd());
		quote.setRFQID(id);
		quote.setQuoteID(QuoteID.createQuoteID(quoteID));
		// Without an OrigQuoteID the quote is new; with one it replaces that earlier quote.
		quote.setOrigQuoteID(origQuoteID == null ? null : QuoteID.createQuoteID(origQuoteID));
		quote.setOfferPrice(Price.createPrice(offer));
		// Only the offer side is quoted, always for 1000000.
		quote.setOfferQuantity(Quantity.createQuantity("1000000"));
		return quote;
	}

	private static <T extends com.ixvalio.messages.structures.QuoterMessage> T quoterMessage(T message, RFQID id) {
		message.setSecurityDefinition(eurusd());
		try {
			// setRFQID is found on the runtime class by reflection and called with id; if no
			// public setRFQID(RFQID) exists there, the reflective exception fails the test as an
			// AssertionError.
			message.getClass().getMethod("setRFQID", RFQID.class).invoke(message, id);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return message;
	}

	private static RequestForQuoteList list(String user, int type, RFQID id) throws Exception {
		final RequestForQuoteListRequest request = new RequestForQuoteListRequest();
		request.setRFQLReqID("l" + (++next));
		// The request type is an anonymous AbstractIntEnumField carrying the raw number and the
		// name RFQL_ followed by it.
		request.setRequestType(new AbstractIntEnumField(type, "RFQL_" + type) { });
		request.setUserID(com.ixvalio.messages.fields.UserID.createUserID(user));
		request.setRFQID(id);
		send(user, request);
		// The reply is awaited on trader1's peer for trader1 and on trader2's for any other user,
		// so only these two users can be listed.
		return report("trader1".equals(user) ? requester : quoter, RequestForQuoteList.class);
	}

	private static java.util.List<RFQID> ids(RequestForQuoteList list) {
		final java.util.List<RFQID> ids = new java.util.ArrayList<RFQID>();
		for (com.ixvalio.messages.structures.RequestForQuote rfq : list.getRequestForQuotes()) {
			ids.add(rfq.getRFQID());
		}
		return ids;
	}

	private static Object rfqInBook(RFQID id) throws Exception {
		// Reads the RFQ engine's static book directly, which works because the server runs in this
		// JVM; null means the book no longer holds the RFQ.
		return com.ixvalio.st.rfqengine.commands.RFQCommand.rfqBook.getRfq(id);
	}

	private static boolean bookedTrade(TradeID tradeID) throws Exception {
		final long end = System.currentTimeMillis() + WAIT;
		// Polls every 10 ms and returns false once WAIT has passed without the provider holding
		// the trade.
		while (harness.getBean(InMemoryExecutionProvider.class).getTrade(tradeID) == null) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	private static <T extends Message> T report(Peer peer, Class<T> type) throws Exception {
		return harness.await(peer, type, WAIT);
	}

	/** The last message of the type once the server is quiet. */
	private static <T extends Message> T last(Peer peer, Class<T> type) throws Exception {
		T found = report(peer, type);
		// The 200 ms pause lets later messages of the type arrive. The loop keeps the newest, and
		// the removal below drops every message of that type from the received list.
		Thread.sleep(200);
		for (Message message : harness.received(peer)) {
			if (type.isInstance(message)) {
				found = type.cast(message);
			}
		}
		harness.received(peer).removeIf(type::isInstance);
		return found;
	}

	private static void assertReport(RFQReport report, RFQStatus status, RFQExecType execType) {
		// assertSame requires the report to hold the very instances that RFQStatus and RFQExecType
		// return.
		assertSame(report.toString(), status, report.getRFQStatus());
		assertSame(report.toString(), execType, report.getRFQExecType());
	}

	private void assertRejectedQuote(String text) throws Exception {
		// Reads the quoter's next status report, which must be REJECTED with exactly the given
		// text.
		final QuoteStatusReport rejected = report(quoter, QuoteStatusReport.class);
		assertSame(QuoteExecType.REJECTED(), rejected.getQuoteExecType());
		assertEquals(text, rejected.getText());
	}
}
