package com.ixvalio.stubs;

import com.ixvalio.ibus.execution.ExecutionProvider;
import com.ixvalio.ibus.replication.TransactionDataListener;
import com.ixvalio.ibus.store.TransactionData;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TradeStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.ExecutionReportList;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.Trade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the execution / back-office system for running the server without it: books the
 * trades of committed transactions and of forced executions, each change as a new version.
 */
public class InMemoryExecutionProvider implements ExecutionProvider, TransactionDataListener {

	private static final Logger log = LoggerFactory.getLogger(InMemoryExecutionProvider.class);

	private final Map<TradeID, List<Trade>> trades = new LinkedHashMap<TradeID, List<Trade>>();
	private ConfirmableTradeRejectAction confirmableTradeRejectAction = ConfirmableTradeRejectAction.REJECT_AGGRESSOR;

	/** What to do with the orders of a rejected confirmable trade that has an aggressor. */
	public void setConfirmableTradeRejectAction(ConfirmableTradeRejectAction action) {
		this.confirmableTradeRejectAction = action;
	}

	/** Without an aggressor side both orders are rejected. */
	public ConfirmableTradeRejectAction getConfirmableTradeRejectAction(PendingTrade pendingTrade) {
		return pendingTrade.getAggressorSide() == null ? ConfirmableTradeRejectAction.REJECT_BOTH_ORDERS
				: confirmableTradeRejectAction;
	}

	/**
	 * Books one trade per trade ID (else execution ID) of the fills of the list; with validation,
	 * a fill without instrument, side, last price or last quantity rejects the whole list.
	 */
	public synchronized List<Trade> forceExecutions(UserID senderSubID, ExecutionReportList executionReportList,
			boolean withValidation) throws Exception {
		Map<TradeID, Trade> forced = new LinkedHashMap<TradeID, Trade>();
		for (ExecutionReport report : executionReportList.getExecutionReports()) {
			if (report.getSecurityDefinition() == null || report.getSide() == null || report.getLastPx() == null
					|| report.getLastShares() == null) {
				if (withValidation) {
					throw new IllegalArgumentException("Incomplete fill " + report.getExecID() + " in list "
							+ executionReportList.getERListID());
				}
				continue;
			}
			TradeID tradeID = report.getTradeID() != null ? report.getTradeID()
					: TradeID.createTradeID(String.valueOf(report.getExecID()));
			Trade trade = forced.get(tradeID);
			if (trade == null) {
				trade = STMessageFactory.newTrade(tradeID);
				trade.setTradeStatus(TradeStatus.NEW());
				trade.setSecurityDefinition(report.getSecurityDefinition());
				trade.setPrice(report.getLastPx());
				trade.setQuantity(report.getLastShares());
				trade.setDate(report.getTransactTimeStamp() != null ? report.getTransactTimeStamp()
						: DateField.createDateField(System.currentTimeMillis()));
				forced.put(tradeID, trade);
			}
			Order order = STMessageFactory.newOrder(report.getOrderID());
			order.setOwner(STMessageFactory.newUser(report.getOwnerID() != null ? report.getOwnerID() : senderSubID, null));
			order.setSide(report.getSide());
			order.setSecurityDefinition(report.getSecurityDefinition());
			if (report.getSide() == Side.BUY()) {
				trade.setBuyerOrder(order);
				trade.setBuyerExecID(report.getExecID());
			} else {
				trade.setSellerOrder(order);
				trade.setSellerExecID(report.getExecID());
			}
		}
		for (Trade trade : forced.values()) {
			book(trade);
		}
		return new ArrayList<Trade>(forced.values());
	}

	/** Books the trades of each committed transaction. */
	public void onTransactionData(TransactionData transactionData) {
		for (Trade trade : transactionData.getTrades()) {
			book(trade.clone());
		}
	}

	/** Books a trade as the newest version of its trade ID. */
	public synchronized void book(Trade trade) {
		StubSupport.keep(trades, trade.getTradeID(), trade);
		if (log.isDebugEnabled()) {
			log.debug("Booked " + trade);
		}
	}

	/** The newest version of the trade, or null when it was never booked. */
	public synchronized Trade getTrade(TradeID tradeID) {
		List<Trade> versions = trades.get(tradeID);
		return versions == null ? null : versions.get(versions.size() - 1);
	}

	/** The booked trades: every version, or only the newest of each trade. */
	public synchronized List<Trade> getTrades(boolean allVersions) {
		return StubSupport.versions(trades.values(), allVersions);
	}
}
