/*
 * Looks up trades in a trade blotter and carries out trade acknowledgement, cancellation,
 * correction and creation against it. Lookups build a query string and pass it through one private
 * helper, which logs failures and returns null. Cancel, correct and create each resolve the
 * trade's security ID, lock that instrument, open a persisting transaction, call the blotter under
 * a latency monitor and commit. Cancel and correct also update instrument stats, write each
 * returned trade, send trade reports and force a market-data snapshot resend before committing.
 * All transactional work goes through the transaction returned by
 * AbstractTransaction.getCurrent().
 */
package com.ixvalio.crosser;

import com.ixvalio.crosser.instruments.InstrumentStatsManager;
import com.ixvalio.exception.IxvaLioException;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.blotter.TradeBlotterProvider;
import com.ixvalio.ibus.stp.StpController;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.PostTradeID;
import com.ixvalio.messages.fields.PostTradeStatus;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TradeReportStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TradeReport;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StpControllerImpl implements StpController {

	/**
	 * The logger is looked up by a plain string name, not by this class object.
	 */
	private static final Logger log = LoggerFactory
			.getLogger("StpControllerImpl");

	private final TradeBlotterProvider tradeBlotterProvider;
	private final InstrumentStatsManager instrumentStatsManager;
	private final AggregationEngine aggregationEngine;

	/**
	 * These monitors are static, so every instance reports into the same three monitors. The
	 * correct-trade monitor also times the blotter call made by acknowlegeTrade.
	 */
	private static final LatencyMonitor tradeBlotterProviderCancelTradeLatencyMonitor = Monitor
			.getLatencyMonitor("TradeBlotterProvider_cancelTradeProcessingLatency");
	private static final LatencyMonitor tradeBlotterProviderCorrectTradeLatencyMonitor = Monitor
			.getLatencyMonitor("TradeBlotterProvider_correctTradeProcessingLatency");
	private static final LatencyMonitor tradeBlotterProviderCreateTradeLatencyMonitor = Monitor
			.getLatencyMonitor("TradeBlotterProvider_createTradeProcessingLatency");

	public StpControllerImpl(TradeBlotterProvider tradeBlotterProvider,
			InstrumentStatsManager instrumentStatsManager,
			AggregationEngine aggregationEngine) {
		this.tradeBlotterProvider = tradeBlotterProvider;
		this.instrumentStatsManager = instrumentStatsManager;
		this.aggregationEngine = aggregationEngine;
	}

	/**
	 * Passes three false flags to getTradesByQuery. If the query throws, the error is logged and
	 * null is returned, so callers must handle null as well as an empty list.
	 */
	private List<Trade> getBlotterHistoryByQuery(Query query) {

		try {
			return tradeBlotterProvider.getTradesByQuery(query, false, false,
					false);
		} catch (Exception e) {
			log.error("StpControllerImpl.getBlotterHistoryByQuery failed", e);
		}

		return null;
	}

	public List<Trade> getTradesByStatus(PostTradeStatus postTradeStatus) {

		// The status value is placed between single quotes in the query text. The result is passed
		// on unchanged, so this method can return null.
		return getBlotterHistoryByQuery(Query
				.createQuery("find trade t where t.postTradeStatus=='"
						+ postTradeStatus.getValue() + "';"));
	}

	public Trade getTrade(TradeID tradeID) {
		List<Trade> trades = getBlotterHistoryByQuery(Query
				.createQuery("find trade t where t.tradeID == '"
						+ tradeID.getValue() + "';"));

		// Only the first match is returned. A null or empty result gives null.
		if (trades != null && trades.size() > 0)
			return trades.get(0);

		return null;
	}

	public Trade getTrade(PostTradeID postTradeID) {

		List<Trade> trades = getBlotterHistoryByQuery(Query
				.createQuery("find trade t where t.postTradeID == '"
						+ postTradeID.getValue() + "';"));

		// Same first-match rule as the trade-ID lookup. A failed or empty query yields null.
		if (trades != null && trades.size() > 0)
			return trades.get(0);

		return null;
	}

	public void acknowlegeTrade(TradeID tradeID, PostTradeID postTradeID) {

		// stub trade carrying only the fields to update
		Trade trade = STMessageFactory.newTrade(tradeID);
		// The stub is sent straight to the blotter's correctTrade with a null modifier. Unlike
		// correctTrade below, it takes no instrument lock, opens no persisting transaction and
		// sends no reports or stats updates.
		trade.setPostTradeID(postTradeID);
		trade.setPostTradeStatus(PostTradeStatus.COMMITTED());

		tradeBlotterProviderCorrectTradeLatencyMonitor.start();
		try {
			tradeBlotterProvider.correctTrade(null, trade);
		} finally {
			tradeBlotterProviderCorrectTradeLatencyMonitor.stop();
		}
	}

	@Override
	public List<Trade> cancelTrade(UserID modifier, Trade trade)
			throws IxvaLioException {
		List<Trade> canceledTrades = null;

		SecurityID securityID;
		// When the trade has no security definition, the buyer order's definition is copied onto
		// the trade, so the blotter receives a trade with one set.
		if (trade.getSecurityDefinition() != null) {
			securityID = trade.getSecurityDefinition().getSecurityID();
		} else {
			// fall back to the buyer order's security definition
			SecurityDefinition securityDefinition = trade.getBuyerOrder()
					.getSecurityDefinition();
			securityID = securityDefinition.getSecurityID();
			trade.setSecurityDefinition(securityDefinition);
		}

		// The lock is taken before the transaction begins and released in the outer finally. This
		// frees it even if begin, commit or rollback throws.
		AbstractTransaction.getCurrent().acquireInstrument(securityID);
		try {
			AbstractTransaction.getCurrent().beginPersistingTransaction();

			try {
				if (log.isDebugEnabled()) {
					log.debug("Received a cancel trade from user[#" + modifier
							+ "] for Trade" + trade);
				}

				tradeBlotterProviderCancelTradeLatencyMonitor.start();
				try {
					canceledTrades = tradeBlotterProvider.cancelTrade(modifier,
							trade);
				} finally {
					tradeBlotterProviderCancelTradeLatencyMonitor.stop();
				}

				// For each cancelled trade, the order is: stats update, then transaction write,
				// then trade reports to its observers.
				for (Trade canceledTrade : canceledTrades) {
					instrumentStatsManager.notifyTradeCanceled(canceledTrade);
					AbstractTransaction.getCurrent().writeTrade(canceledTrade);
					notifyTradeChanged(canceledTrade);
				}

				// The snapshot is resent once per call, after all trades are handled and while the
				// instrument lock is still held, before the commit.
				aggregationEngine.forceResendMarketDataSnapshot(securityID,
						modifier);

				AbstractTransaction.getCurrent().commitPersistingTransaction();

			} catch (Throwable t) {
				log.error("", t);
				AbstractTransaction.getCurrent().rollbackPersistingTransaction();
				throw t;
			}
		} finally {
			AbstractTransaction.getCurrent().releaseInstrument(securityID);
		}

		return canceledTrades;
	}

	/**
	 * Unlike cancel and correct, creation sends no trade reports, stats updates or snapshot
	 * resend. Returns null when the blotter call or the commit fails.
	 */
	@Override
	public Trade createTrade(UserID modifier, Trade trade) {
		Trade createdTrade = null;

		SecurityID securityID;
		if (trade.getSecurityDefinition() != null) {
			securityID = trade.getSecurityDefinition().getSecurityID();
		} else {
			// fall back to the buyer order's security definition
			SecurityDefinition securityDefinition = trade.getBuyerOrder()
					.getSecurityDefinition();
			trade.setSecurityDefinition(securityDefinition);
			securityID = securityDefinition.getSecurityID();
		}

		AbstractTransaction.getCurrent().acquireInstrument(securityID);
		try {
			AbstractTransaction.getCurrent().beginPersistingTransaction();
			try {
				if (log.isDebugEnabled()) {
					log.debug("Received a create trade from user[#" + modifier
							+ "] for Trade" + trade);
				}

				tradeBlotterProviderCreateTradeLatencyMonitor.start();
				try {
					createdTrade = tradeBlotterProvider.createTrade(modifier,
							trade);
				} finally {
					tradeBlotterProviderCreateTradeLatencyMonitor.stop();
				}

				AbstractTransaction.getCurrent().commitPersistingTransaction();
			} catch (Throwable t) {
				log.error("", t);
				AbstractTransaction.getCurrent().rollbackPersistingTransaction();
				createdTrade = null;
			}
		} finally {
			AbstractTransaction.getCurrent().releaseInstrument(securityID);
		}

		return createdTrade;
	}

	@Override
	public List<Trade> correctTrade(UserID modifier, Trade trade)
			throws IxvaLioException {
		List<Trade> correctedTrades = null;

		SecurityID securityID;
		if (trade.getSecurityDefinition() != null) {
			securityID = trade.getSecurityDefinition().getSecurityID();
		} else {
			// fall back to the buyer order's security definition
			SecurityDefinition securityDefinition = trade.getBuyerOrder()
					.getSecurityDefinition();
			trade.setSecurityDefinition(securityDefinition);
			securityID = securityDefinition.getSecurityID();
		}

		AbstractTransaction.getCurrent().acquireInstrument(securityID);
		try {
			AbstractTransaction.getCurrent().beginPersistingTransaction();
			try {
				if (log.isDebugEnabled()) {
					log.debug("Received a correct trade from user[#" + modifier
							+ "] for Trade" + trade);
				}

				tradeBlotterProviderCorrectTradeLatencyMonitor.start();
				try {
					correctedTrades = tradeBlotterProvider.correctTrade(
							modifier, trade);
				} finally {
					tradeBlotterProviderCorrectTradeLatencyMonitor.stop();
				}

				// The per-trade order matches cancelTrade: stats, write, then reports.
				for (Trade correctedTrade : correctedTrades) {
					instrumentStatsManager
							.notifyTradeCorrected(correctedTrade);
					AbstractTransaction.getCurrent().writeTrade(correctedTrade);
					notifyTradeChanged(correctedTrade);
				}

				aggregationEngine.forceResendMarketDataSnapshot(securityID,
						modifier);

				AbstractTransaction.getCurrent().commitPersistingTransaction();

			} catch (Throwable t) {
				// Rollback and rethrow, as in cancelTrade.
				log.error("", t);
				AbstractTransaction.getCurrent().rollbackPersistingTransaction();
				throw t;
			}
		} finally {
			AbstractTransaction.getCurrent().releaseInstrument(securityID);
		}

		return correctedTrades;
	}

	/**
	 * Gathers the owner user ID and client ID of the buyer and seller orders into a set and sends
	 * one report to each. A user who appears in more than one role gets a single report. For
	 * example, buyer owner U1, buyer client U2 and seller owner U1 give {U1, U2}, so two reports
	 * are sent.
	 */
	private void notifyTradeChanged(Trade trade) {
		Set<UserID> tradeObservers = new HashSet<>();
		// The report is built with ACCEPTED, but its trade status is then overwritten with the
		// trade's own status before any copy is sent.
		TradeReport tradeReport = STMessageFactory.newTradeReport(trade,
				TradeReportStatus.ACCEPTED());

		if (trade.getBuyerOrder() != null) {
			if (trade.getBuyerOrder().getOwner() != null) {
				UserID buyer = trade.getBuyerOrder().getOwner().getUserID();
				if (buyer != null) {
					tradeObservers.add(buyer);
				}
			}

			UserID clientID = trade.getBuyerOrder().getClient();
			if (clientID != null) {
				tradeObservers.add(clientID);
			}
		}

		if (trade.getSellerOrder() != null) {
			if (trade.getSellerOrder().getOwner() != null) {
				UserID seller = trade.getSellerOrder().getOwner().getUserID();

				if (seller != null) {
					tradeObservers.add(seller);
				}
			}

			UserID clientID = trade.getSellerOrder().getClient();
			if (clientID != null) {
				tradeObservers.add(clientID);
			}
		}

		tradeReport.setTradeStatus(trade.getTradeStatus());
		for (UserID observer : tradeObservers) {
			// Each observer gets its own clone, so setting the target sub ID does not change the
			// shared template or any copy already sent.
			TradeReport trdReport = tradeReport.clone();
			trdReport.getMessageRouting().setTargetSubID(observer);
			AbstractTransaction.getCurrent().sendMessage(trdReport);
		}
	}
}
