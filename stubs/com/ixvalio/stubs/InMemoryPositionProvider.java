package com.ixvalio.stubs;

import com.ixvalio.ibus.position.PositionProvider;
import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.PositionID;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TradeStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.Position;
import com.ixvalio.messages.structures.PositionListRequest;
import com.ixvalio.messages.structures.Trade;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the position keeping system for running the server without it: net positions by
 * user and instrument, worked out from the live trades booked by an InMemoryExecutionProvider.
 */
public class InMemoryPositionProvider implements PositionProvider {

	private InMemoryExecutionProvider executionProvider = new InMemoryExecutionProvider();

	public void setExecutionProvider(InMemoryExecutionProvider executionProvider) {
		this.executionProvider = executionProvider;
	}

	/** The positions the request's query selects, e.g. find position p where p.userID == 'trader1'. */
	public List<Position> getPositions(PositionListRequest positionListRequest) {
		Map<String, NetPosition> positions = new LinkedHashMap<String, NetPosition>();
		for (Trade trade : executionProvider.getTrades(false)) {
			if (trade.getTradeStatus() != TradeStatus.CANCELED() && trade.getSecurityDefinition() != null) {
				add(positions, trade.getBuyerOrder(), trade, trade.getQuantity());
				add(positions, trade.getSellerOrder(), trade, Quantity.ZERO.substractQuantity(trade.getQuantity()));
			}
		}
		return StubSupport.select(positionListRequest.getQuery(), positions.values());
	}

	private static void add(Map<String, NetPosition> positions, Order order, Trade trade, Quantity quantity) {
		if (order == null || order.getOwner() == null) {
			return;
		}
		UserID userID = order.getOwner().getUserID();
		SecurityID securityID = trade.getSecurityDefinition().getSecurityID();
		NetPosition position = positions.computeIfAbsent(userID + "/" + securityID, k -> new NetPosition(userID, securityID));
		position.quantity = position.quantity.addQuantity(quantity);
	}

	/** The net quantity a user holds on an instrument. */
	public static class NetPosition extends AbstractStructure implements Position {

		private final UserID userID;
		private final SecurityID securityID;
		private Quantity quantity = Quantity.ZERO;

		NetPosition(UserID userID, SecurityID securityID) {
			this.userID = userID;
			this.securityID = securityID;
		}

		public short getCodecType() {
			return 0;
		}

		/** Null: a position worked out here has no ID of the position keeping system. */
		public PositionID getPositionID() {
			return null;
		}

		public UserID getUserID() {
			return userID;
		}

		public SecurityID getSecurityID() {
			return securityID;
		}

		public Quantity getQuantity() {
			return quantity;
		}

		@Override
		public NetPosition clone() {
			return (NetPosition) super.clone();
		}

		@Override
		public String toString() {
			return "NetPosition{userID=" + userID + ", securityID=" + securityID + ", quantity=" + quantity + "}";
		}
	}
}
