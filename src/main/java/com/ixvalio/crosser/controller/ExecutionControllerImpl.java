/*
 * Handles trade confirmation and refusal, matching, and market open or suspended state for
 * callers, delegating to a pending-trade manager, an aggregation engine that resends market
 * snapshots, and a matching manager. Methods that change state run inside the caller's current
 * Transaction: they lock the instrument, open a persisting transaction, and commit on success. On
 * any Throwable they log and roll back instead of rethrowing. Suspend and resume requests are
 * wrapped in commands that are processed at once, and acknowledgement requests go to listeners
 * through a multicaster timed by a latency monitor.
 */
package com.ixvalio.crosser.controller;

import com.ixvalio.crosser.MarketLifeCycleManager;
import com.ixvalio.crosser.commands.EngineResumeCommand;
import com.ixvalio.crosser.commands.EngineSuspendCommand;
import com.ixvalio.crosser.commands.InstrumentResumeCommand;
import com.ixvalio.crosser.commands.InstrumentSuspendCommand;
import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.matching.PendingTradeManager;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.order.MatchingManager;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.execution.ExecutionController;
import com.ixvalio.ibus.execution.ExecutionListener;
import com.ixvalio.ibus.ordercontrol.InternalExecutionController;
import com.ixvalio.messages.fields.LocalTradingStatus;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TradeConfirmationState;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReportList;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.ThreadedEventSupport;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionControllerImpl implements ExecutionController, InternalExecutionController {

	private final static Logger log = LoggerFactory.getLogger("ExecutionController");

	/**
	 * List of listeners which will be notified of execution events.
	 */
	private final ThreadedEventSupport<ExecutionListener> executionListener = new ThreadedEventSupport<ExecutionListener>(
			ExecutionListener.class, false, log.getName(), "ExecutionManager");

	/**
	 * Static, so the latencies of all controller instances land in one monitor.
	 */
	private final static LatencyMonitor onTradeToAckLatencyMonitor = Monitor
			.getLatencyMonitor("ExecutionListener_onTradeToAcknowledgeProcessingLatency");

	private final PendingTradeManager pendingTradeManager;
	private final AggregationEngine aggregationEngine;
	private final MatchingManager matchingManager;

	/**
	 * A null listener is skipped, which leaves the listener set empty.
	 */
	public ExecutionControllerImpl(PendingTradeManager pendingTradeManager, AggregationEngine aggregationEngine,
			MatchingManager matchingManager, ExecutionListener executionListener) {
		this.pendingTradeManager = pendingTradeManager;
		this.aggregationEngine = aggregationEngine;
		this.matchingManager = matchingManager;
		if (executionListener != null) {
			this.executionListener.addListener(executionListener);
		}
	}

	public void confirmTrade(PendingTrade trade) {
		// The instrument lock is taken before the persisting transaction starts and is released in
		// finally, so it is freed whether the commit or the rollback ran.
		Transaction transaction = (Transaction) AbstractTransaction.getCurrent();
		SecurityID securityID = trade.getSecurityDefinition().getSecurityID();

		// acquire instrument
		transaction.acquireInstrument(securityID);

		// Start persisted transaction
		transaction.beginPersistingTransaction();
		try {
			// call controller
			pendingTradeManager.acknowledgePendingTrade(trade);

			// resend market snapshot
			aggregationEngine.forceResendMarketDataSnapshot(securityID, null);

			// commit
			transaction.commitPersistingTransaction();
		} catch (Throwable e) {
			// The error is swallowed here: the caller sees a normal return and learns of the
			// failure only through the log and the rollback.
			log.error("", e);
			transaction.rollbackPersistingTransaction();
		} finally {
			transaction.releaseInstrument(securityID);
		}

	}

	public List<Trade> forceExecutions(ExecutionReportList executionReportList, boolean withValidation) {
		return null;
	}

	/**
	 * Returns the trade only when both buyer and seller have confirmed it; an unknown ID or any
	 * other confirmation state gives null.
	 */
	public PendingTrade getPendingThirdPartyConfirmableTrade(TradeID tradeID) {
		PendingTrade pt = pendingTradeManager.getPendingTrade(tradeID);
		if (pt != null && TradeConfirmationState.BUYER_SELLER_CONFIRMED().equals(pt.getTradeConfirmation())) {
			return pt;
		}
		return null;
	}

	/**
	 * Reads the engine-wide state from the static lifecycle manager held by OrderMatcher, and only
	 * OPENED counts as enabled.
	 */
	public boolean isExecutionEnabled() {
		LocalTradingStatus marketState = OrderMatcher.marketLifeCycleManager.getEngineState();
		return LocalTradingStatus.OPENED().equals(marketState);
	}

	public boolean isExecutionEnabled(SecurityID securityID) {
		MarketLifeCycleManager.MarketState marketState = OrderMatcher.marketLifeCycleManager.getMarketState(securityID);
		// Compared by identity, so this holds only when the state object is the very instance that
		// OPENED() returns.
		if (marketState.get() == LocalTradingStatus.OPENED()) {
			return true;
		}
		return false;
	}

	public boolean isMarketOpened(SecurityID securityID) {
		return isExecutionEnabled(securityID);
	}

	public void refreshMarket(SecurityID securityID, UserID contributor) {
		aggregationEngine.forceResendMarketDataSnapshot(securityID, contributor);
	}

	public void refuseTrade(PendingTrade trade, String reason) {
		Transaction transaction = (Transaction) AbstractTransaction.getCurrent();
		SecurityID securityID = trade.getSecurityDefinition().getSecurityID();

		// acquire instrument
		transaction.acquireInstrument(securityID);

		// Start persisted transaction
		transaction.beginPersistingTransaction();
		try {
			// call controller
			boolean mustMatch = pendingTradeManager.discardPendingTrade(trade, reason);
			if (mustMatch) {
				MatchingBook mb = matchingManager.getMatchingBook(securityID);
				if (mb != null) {
					transaction.getOrderMatcher(trade.getSecurityDefinition()).match(mb);
				}
				aggregationEngine.forceResendMarketDataSnapshot(securityID, null);
			}
			// commit
			transaction.commitPersistingTransaction();
		} catch (Throwable e) {
			log.error("", e);
			transaction.rollbackPersistingTransaction();
		} finally {
			transaction.releaseInstrument(securityID);
		}
	}

	/**
	 * Resume market.
	 */
	public void resumeExecution() {
		final EngineResumeCommand cmd = new EngineResumeCommand();
		cmd.process();
	}

	/**
	 * Resume execution for a particular instrument.
	 */
	public void resumeExecution(SecurityID securityID) {
		final InstrumentResumeCommand cmd = new InstrumentResumeCommand(securityID);
		cmd.process();
	}

	/**
	 * Suspend market in crosser engine.
	 */
	public void suspendExecution() {
		final EngineSuspendCommand cmd = new EngineSuspendCommand();
		cmd.process();
	}

	/**
	 * Suspend execution for a particular instrument.
	 */
	public void suspendExecution(SecurityID securityID, String reason, boolean withNotification) {
		// Suspend and resume each build a single-use command and run process immediately on the
		// calling thread.
		final InstrumentSuspendCommand cmd = new InstrumentSuspendCommand(securityID, reason, withNotification);
		cmd.process();
	}

	public Collection<PendingTrade> getPreTrades(OrderID orderID) {
		return pendingTradeManager.getPendingTradesForOrder(orderID);
	}

	/**
	 * Shrinks a pretrade to newQty and takes the difference off both orders' reserved quantity.
	 * For example, reducing 100 to 60 gives a discarded part of 40, so each order's reserved
	 * quantity drops by 40. If newQty is not below the current quantity, the reserved quantities
	 * stay as they are, but the new quantity is still set.
	 */
	public void decreasePretradeQty(OrderID orderID, TradeID pretradeID, Quantity newQty) {
		PendingTrade pt = pendingTradeManager.getPendingTrade(pretradeID);
		Quantity discardedPart = pt.getQuantity().substractQuantity(newQty);

		if (discardedPart.greaterThanZero()) {
			FailoverData buyerFailoverData = pt.getBuyerOrder().getFailoverData();
			buyerFailoverData.setReservedQty(buyerFailoverData.getReservedQty().substractQuantity(discardedPart));

			FailoverData sellerFailoverData = pt.getSellerOrder().getFailoverData();
			sellerFailoverData.setReservedQty(sellerFailoverData.getReservedQty().substractQuantity(discardedPart));
		}

		pt.setQuantity(newQty);
	}

	/**
	 * Unlike confirmTrade and refuseTrade, this acquires no instrument. The match runs in a
	 * persisting transaction that commits on success and rolls back on any Throwable, logging the
	 * security ID.
	 */
	public void triggerMatching(SecurityID secID) {
		final Transaction transaction = (Transaction) AbstractTransaction.getCurrent();
		transaction.beginPersistingTransaction();
		try {
			MatchingBook matchingBook = matchingManager.getMatchingBook(secID);
			final OrderMatcher orderMatcher = transaction.getOrderMatcher(matchingBook.getSecurityDefinition());
			orderMatcher.match(matchingBook);
			transaction.commitPersistingTransaction();
		} catch (Throwable e) {
			log.error("Error while triggering matching on security #" + secID, e);
			transaction.rollbackPersistingTransaction();
		}
	}

	/**
	 * Fire the onTradeToAcknowledge method.
	 */
	public void fireOnTradeToAcknowledge(PendingTrade trade) {
		final ExecutionListener listenerMulticaster = (ExecutionListener) executionListener.getListenerMulticaster();
		// The monitor stops in finally, so a listener that throws still closes the timing window.
		onTradeToAckLatencyMonitor.start();
		try {
			listenerMulticaster.onTradeToAcknowledge(trade);
		} finally {
			onTradeToAckLatencyMonitor.stop();
		}
	}

}
