package com.ixvalio.stubs;

import com.ixvalio.ibus.blotter.TradeBlotterProvider;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TradeStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Trade;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the trade history for running the server without it: answers from the trades
 * booked by an InMemoryExecutionProvider and books the created, corrected and cancelled ones
 * there.
 */
public class InMemoryTradeBlotterProvider implements TradeBlotterProvider {

	/** Custom field naming the user who created, corrected or cancelled a trade. */
	public static final String MODIFIER_FIELD = "Modifier";

	private final AtomicLong nextTradeID = new AtomicLong(1);
	private InMemoryExecutionProvider executionProvider = new InMemoryExecutionProvider();

	public void setExecutionProvider(InMemoryExecutionProvider executionProvider) {
		this.executionProvider = executionProvider;
	}

	public List<Trade> getTradesByQuery(Query query, boolean fetchUser, boolean fetchInstrument, boolean fetchVersions) {
		return StubSupport.select(query, executionProvider.getTrades(fetchVersions));
	}

	public Trade createTrade(UserID modifier, Trade trade) {
		Trade created = trade.clone();
		if (created.getTradeID() == null) {
			created.setTradeID(TradeID.createTradeID("MANUAL-" + nextTradeID.getAndIncrement()));
		}
		if (created.getDate() == null) {
			created.setDate(DateField.createDateField(System.currentTimeMillis()));
		}
		return book(modifier, created, TradeStatus.NEW());
	}

	public List<Trade> correctTrade(UserID modifier, Trade trade) {
		if (executionProvider.getTrade(trade.getTradeID()) == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(book(modifier, trade.clone(), TradeStatus.CORRECTED()));
	}

	public List<Trade> cancelTrade(UserID modifier, Trade trade) {
		Trade booked = executionProvider.getTrade(trade.getTradeID());
		if (booked == null || booked.getTradeStatus() == TradeStatus.CANCELED()) {
			return Collections.emptyList();
		}
		return Collections.singletonList(book(modifier, booked.clone(), TradeStatus.CANCELED()));
	}

	private Trade book(UserID modifier, Trade trade, TradeStatus status) {
		trade.setTradeStatus(status);
		trade.forceCustomField(MODIFIER_FIELD, modifier);
		executionProvider.book(trade);
		return trade;
	}
}
