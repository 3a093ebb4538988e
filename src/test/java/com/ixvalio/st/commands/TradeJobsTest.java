package com.ixvalio.st.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TradeAcknowledgementStatus;
import com.ixvalio.messages.fields.TradeConfirmationStatus;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TradeReportStatus;
import com.ixvalio.messages.fields.TradeStatus;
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
import com.ixvalio.st.kernel.ServerHarness;
import com.ixvalio.stubs.InMemoryExecutionProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Trades job: create, correct and cancel requests go through the STP controller to the trade
 * blotter and back office, the trade list answers from what was booked, trade acknowledgements are
 * answered.
 */
public class TradeJobsTest {

	private static ServerHarness harness;
	private static Peer trader;

	@BeforeClass
	public static void start() throws Exception {
		harness = ServerHarness.start();
		trader = harness.connect("trader1");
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
		assertAccepted(TradeStatus.NEW(), send(create));
		assertSame(TradeStatus.NEW(), backOffice.getTrade(TradeID.createTradeID("T1")).getTradeStatus());

		final TradeCorrectRequest correct = new TradeCorrectRequest();
		correct.setTradeReqID("R2");
		correct.setTrade(trade("T1", "1.20"));
		assertAccepted(TradeStatus.CORRECTED(), send(correct));
		assertEquals(Price.createPrice("1.20"), backOffice.getTrade(TradeID.createTradeID("T1")).getPrice());

		final TradeList list = list("find trade t where t.tradeID == 'T1';");
		assertSame(QueryStatus.OK(), list.getStatus());
		assertEquals(1, list.getTrades().size());
		assertEquals(Price.createPrice("1.20"), list.getTrades().get(0).getPrice());

		final TradeCancelRequest cancel = new TradeCancelRequest();
		cancel.setTradeReqID("R3");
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
		badType.setRequestType(type(49));
		harness.send("trader1", badType);
		assertSame(QueryStatus.KO(), harness.await(trader, TradeList.class, 5000).getStatus());
		assertSame(QueryStatus.KO(), list("find nonsense").getStatus());
	}

	@Test
	public void acknowledgementOfAnUnknownTradeIsAnsweredKO() throws Exception {
		final TradeAcknowledgement ack = new TradeAcknowledgement();
		ack.setSecurityDefinition(STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("EURUSD")));
		ack.setTradeAckID("A1");
		ack.setTradeID(TradeID.createTradeID("NONE"));
		ack.setTradeConfirmationStatus(TradeConfirmationStatus.ACCEPTED());
		harness.send("trader1", ack);

		final TradeAcknowledgementReport report = harness.await(trader, TradeAcknowledgementReport.class, 5000);
		assertEquals("A1", report.getTradeAckID());
		assertSame(TradeAcknowledgementStatus.KO(), report.getTradeAcknowledgementStatus());
		assertTrue(report.getText().contains("not found"));
	}

	private static Trade trade(String tradeID, String price) {
		final Trade trade = STMessageFactory.newTrade(TradeID.createTradeID(tradeID));
		trade.setSecurityDefinition(STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("EURUSD")));
		trade.setQuantity(Quantity.createQuantity("100"));
		trade.setPrice(Price.createPrice(price));
		return trade;
	}

	private static TradeRequestResponse send(Message request) throws Exception {
		harness.send("trader1", request);
		return harness.await(trader, TradeRequestResponse.class, 5000);
	}

	private static void assertAccepted(TradeStatus status, TradeRequestResponse response) {
		assertSame(TradeReportStatus.ACCEPTED(), response.getTradeReportStatus());
		assertSame(status, response.getTradeStatus());
		assertSame(status, response.getTrades().get(response.getTrades().size() - 1).getTradeStatus());
	}

	private static TradeList list(String query) throws Exception {
		final TradeListRequest request = new TradeListRequest();
		request.setTLReqID(query);
		request.setRequestType(type(50));
		request.setQuery(Query.createQuery(query));
		harness.send("trader1", request);
		return harness.await(trader, TradeList.class, 5000);
	}

	private static AbstractIntEnumField type(int value) {
		return new AbstractIntEnumField(value, "T" + value) {
		};
	}
}
