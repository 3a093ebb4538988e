package com.ixvalio.st.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messaging.peer2peer.Peer;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The harness brings the server up behind the licence check: a trader connected as a static peer
 * sends an order and gets its acknowledgement.
 */
public class ServerHarnessTest {

	@Test
	public void traderOrderIsAcknowledged() throws Exception {
		final ServerHarness harness = ServerHarness.start();
		try {
			final Peer trader = harness.connect("trader1");

			final NewOrderSingle nos = STMessageFactory.newNewOrderSingle(
					STMessageFactory.newSecurityDefinition(SecurityID.createSecurityID("EURUSD")));
			nos.setClOrdID(ClientOrderID.createClientOrderID("c1"));
			nos.setSide(Side.BUY());
			nos.setOrdType(OrdType.Limit());
			nos.setTimeInForce(TimeInForce.GTC());
			nos.setOrderQty(Quantity.createQuantity("1000000"));
			nos.setPrice(Price.createPrice("1.1000"));
			nos.setExecutionConditions(new ArrayList<ExecutionCondition>());
			harness.send("trader1", nos);

			final ExecutionReport report = harness.await(trader, ExecutionReport.class, 5000);
			assertEquals(ClientOrderID.createClientOrderID("c1"), report.getClOrdID());
			assertSame(ExecType.NEW(), report.getExecType());
			assertSame(OrdStatus.NEW(), report.getOrdStatus());
		} finally {
			harness.stop();
		}
	}
}
