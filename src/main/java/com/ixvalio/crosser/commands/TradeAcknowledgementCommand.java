/*
 * Handles a counterparty's accept or reject of a pending trade on one of its orders. The
 * constructor refuses messages that lack a trade ID, a confirmation status or an ack ID. execute
 * then looks up the order and the pending trade and, inside one persisting transaction, either
 * records the confirmation through handleAccept or discards the trade through handleReject. Each
 * refusal goes through reject, which sends a KO TradeAcknowledgementReport. Otherwise an OK report
 * is sent and the pending trade is written before the commit.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.PendingTradeType;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.TradeAcknowledgementStatus;
import com.ixvalio.messages.fields.TradeConfirmationState;
import com.ixvalio.messages.fields.TradeConfirmationStatus;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.PendingTrade;
import com.ixvalio.messages.structures.TradeAcknowledgement;
import com.ixvalio.messages.structures.TradeAcknowledgementReport;
import com.ixvalio.monitoring.DataMonitor;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradeAcknowledgementCommand extends OrderCommand<TradeAcknowledgement>
{
	private static final String TRADE_ATTEMPT_DISCARDED_NO_CONFIRMATION = "Trade attempt discarded, no confirmation";

	@SuppressWarnings("hiding")
	private static final String NAME = "TradeAcknowledgementCommand";
	private static final Logger log = (Logger) LoggerFactory.getLogger(NAME);

	/**
	 * Shared by all instances: every execute call is counted and timed, including calls that are
	 * rejected early.
	 */
	private static final LatencyMonitor latencyMonitor = Monitor.getLatencyMonitor("AcknowledgeTradeLatency");
	private static final DataMonitor dataMonitor = Monitor.getDataMonitor("AcknowledgeTradeNumber");

	// ---------------------------------- Constructors ---------------------------------------------

	public TradeAcknowledgementCommand(TradeAcknowledgement msg)
    {
		super(msg);

		// The checks run in this order and stop at the first missing field, so only one refusal
		// reason is ever given.
		if (msg.getTradeID() == null) {
			refuseExecution("No confirmation ID");
			return;
		}

		if (msg.getTradeConfirmationStatus() == null) {
			refuseExecution("No trade status");
			return;
		}

		if (msg.getTradeAckID() == null) {
			refuseExecution("No TradeAck ID");
			return;
		}
    }

	// --------------------------------- Public methods --------------------------------------------

	@Override
	public Order getOrder()
	{
		// The lookup is cached in the inherited order field. The order ID wins; otherwise the
		// sender sub ID plus OrigClOrdID is used. The result stays null if neither is set or
		// nothing matches.
		if (order == null) {
			if (message.getOrderID() != null) {
				order = orderBook.getOrder(message.getOrderID());
			}
			else if (message.getOrigClOrdID() != null) {
				order = orderBook.getOrder(message.getMessageRouting().getSenderSubID(), message.getOrigClOrdID());
			}
		}

		return order;
	}

	@Override
	protected void execute()
	{
		dataMonitor.increment(1);
		latencyMonitor.start();

		try {
			Order order = getOrder();
			if (order == null) {
				reject("Can not acknowledge or discard : order not found");
				return;
			}

			PendingTrade pendingTrade = pendingTradeManager.getPendingTrade(message.getTradeID());
			if (pendingTrade == null) {
				reject("Unknown Trade");
				return;
			}

			// Both lookups above happen before the transaction starts, so their rejections send a
			// KO report without opening one.
			transaction.beginPersistingTransaction();
			try {
				MatchingBook matchingBook = matchingManager.getMatchingBook(order.getSecurityDefinition().getSecurityID());
				OrderMatcher orderMatcher = transaction.getOrderMatcher(matchingBook.getSecurityDefinition());

				// Any status other than ACCEPTED is treated as a discard and passes the message's
				// reason along.
				if (message.getTradeConfirmationStatus() == TradeConfirmationStatus.ACCEPTED()) {
					handleAccept(pendingTrade, matchingBook, orderMatcher);
					// The FOK refusal inside handleAccept has already sent a KO report. The
					// transaction is committed rather than rolled back, and no OK report or
					// pending-trade write follows.
					if (commandRejected) {
						transaction.commitPersistingTransaction();
						return;
					}
				}
				else {
					handleReject(pendingTrade, matchingBook, orderMatcher, getMessage().getReason());
				}

				TradeAcknowledgementReport tradeAckReport = 
						STMessageFactory.newTradeAcknowledgementReport(message.getTradeAckID(), 
								TradeAcknowledgementStatus.OK(), "TradeAcknowledgementReport Success");

				tradeAckReport.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
				tradeAckReport.setClOrdID(message.getClOrdID());
				tradeAckReport.setTradeID(message.getTradeID());

				transaction.sendMessage(tradeAckReport);

				// The pending trade is not written when handleAccept has refused it as a FOK
				// partial ack, since that path has already returned above.
				transaction.writePendingTrade(pendingTrade);

				transaction.commitPersistingTransaction();
			}
			catch (Throwable t) {
				log.error("", t);

				transaction.rollbackPersistingTransaction();

				reject(t);
			}
		}
		finally {
			// Stopped in finally so that early rejections and failures are timed too.
			latencyMonitor.stop();
		}
	}

	@SuppressWarnings("boxing")
	private void handleAccept(PendingTrade pendingTrade, MatchingBook matchingBook, OrderMatcher orderMatcher) throws Exception
	{
		// Becomes true when a partial ack shrank the trade or when the last confirmation of a
		// subject trade asks for it; only then is the book re-matched at the end.
		boolean mustMatch = false;

		if (message.isSetQuantity()) {
			if (pendingTradeManager.isFokTrade(pendingTrade)) {
				reject("FOK Trade cannot be partially acknowledged");
				return;
			}

			Quantity ackedQuantity = message.getQuantity();
			if (ackedQuantity != null) {
				// Example: a pending quantity of 100 with 60 acked gives a delta of 40, so the
				// trade drops to 60 and each side's reservation drops by 40. An ack of 100 or more
				// gives no positive delta and leaves the trade as it is.
				Quantity delta = pendingTrade.getQuantity().substractQuantity(ackedQuantity);

				if (delta.greaterThanZero()) {
					//we will proceed with partial trade quantities, unreserve rest of the reserved quantity
					pendingTrade.setQuantity(ackedQuantity);
					unreserveQuantity(pendingTrade, delta);

					boolean minQtySatisfied = pendingTradeManager.checkMinQtySatisfiedAfterAlteringPendingTrade(pendingTrade);
					// When the shrunk trade no longer satisfies a minimum quantity, the book is
					// re-matched and the method returns before any confirmation state is recorded.
					if (!minQtySatisfied) {
						orderMatcher.match(matchingBook, order.getSide());

						aggregationEngine.forceResendMarketDataSnapshot(order.getSecurityDefinition().getSecurityID(), null);
						return;
					}

					mustMatch = true;
				}
			}

		}
		

		// This is an identity comparison: the acknowledging order counts as the buyer only if it
		// is the very object held as buyer, and any other order takes the seller branch.
		if (order == pendingTrade.getBuyerOrder()) {
			// Confirmation values not listed in either switch leave the state unchanged without
			// raising an error.
			switch (pendingTrade.getTradeConfirmation().getValue()) {
			case '0':
				// not confirmed by either party yet
				pendingTrade.setTradeConfirmation(TradeConfirmationState.BUYER_CONFIRMED());

				break;

			case '2':
				// Buyer acknowledged trade as the last party
				pendingTrade.setTradeConfirmation(TradeConfirmationState.BUYER_SELLER_CONFIRMED());

				boolean isMatchRequired = confirmSubjectStepOfTrade(pendingTrade);
				// Keeps mustMatch true if the partial ack had already required a match.
				mustMatch = isMatchRequired || mustMatch;

				break;

			case '5':
			case '1':
				throw new Exception("Already confirmed.");
			}
		}
		else {
			switch (pendingTrade.getTradeConfirmation().getValue()) {
			case '0':
				// not confirmed by either party yet
				pendingTrade.setTradeConfirmation(TradeConfirmationState.SELLER_CONFIRMED());

				break;

			case '1':
				// Seller acknowledged trade as the last party
				pendingTrade.setTradeConfirmation(TradeConfirmationState.BUYER_SELLER_CONFIRMED());

				boolean isMatchRequired = confirmSubjectStepOfTrade(pendingTrade);
				mustMatch = isMatchRequired || mustMatch;

				break;

			case '5':
			case '2':
				throw new Exception("Already confirmed.");
			}
		}

		if (mustMatch) {
			orderMatcher.match(matchingBook, order.getSide());

			aggregationEngine.forceResendMarketDataSnapshot(order.getSecurityDefinition().getSecurityID(), null);
		}
	}

	private void handleReject(PendingTrade pendingTrade, MatchingBook matchingBook, OrderMatcher orderMatcher, String reason)
	{
		// The min-quantity check's result is not used here. The book is re-matched on the
		// acknowledging order's side, and the snapshot is forced for the trade's own security.
		pendingTradeManager.discardPendingTrade(pendingTrade, reason);

		pendingTradeManager.checkMinQtySatisfiedAfterAlteringPendingTrade(pendingTrade);

		orderMatcher.match(matchingBook, getOrder().getSide());

		aggregationEngine.forceResendMarketDataSnapshot(pendingTrade.getSecurityDefinition().getSecurityID(), null);
	}

	@SuppressWarnings("boxing")
	private boolean confirmSubjectStepOfTrade(PendingTrade pendingTrade)
	{
		// A subject trade always returns true, even when checkIfDependentTradeCanBeAcked refuses
		// and nothing is acknowledged.
		if (pendingTrade.getPendingTradeType() == PendingTradeType.SUBJECT()) {

			if (!pendingTradeManager.isDependentTrade(pendingTrade)) {

				pendingTradeManager.acknowledgePendingTrade(pendingTrade);
			}
			else {
				if (pendingTradeManager.checkIfDependentTradeCanBeAcked(pendingTrade)) {
					pendingTradeManager.acknowledgePendingTradeAndDependencies(pendingTrade);
				}
			}

			return true;
		}

		// A third-party confirmable trade is handed to its security's matcher to await the third
		// party and does not ask for a match.
		if (pendingTrade.getPendingTradeType() == PendingTradeType.THIRDPARTYCONFIRMABLE()) {
			OrderMatcher orderMatcher = transaction.getOrderMatcher(pendingTrade.getSecurityDefinition());
			orderMatcher.notifyAwaitThirdParty(pendingTrade);

			return false;
		}

		log.warn("Unhandled pending trade type = " + pendingTrade.getPendingTradeType());
		return false;
	}

	/**
	 * Subtracts the same delta from both the buyer's and the seller's reserved quantity, releasing
	 * on each side what the partial ack dropped.
	 */
	private void unreserveQuantity(PendingTrade pendingTrade, Quantity delta)
	{
		Order buyerOrder = pendingTrade.getBuyerOrder();
		FailoverData failoverData = buyerOrder.getFailoverData();

		failoverData.setReservedQty(failoverData.getReservedQty().substractQuantity(delta));

		Order sellerOrder = pendingTrade.getSellerOrder();
		failoverData = sellerOrder.getFailoverData();

		failoverData.setReservedQty(failoverData.getReservedQty().substractQuantity(delta));
	}

	@Override
	public void reject(Throwable t)
	{
		// Logs the stack trace, then reuses the string path so the client still receives a KO
		// report.
		getLog().warn(toString() + " command rejected : ", t);
		reject("Unexpected error. See server log for details: " + t);
	}

	@Override
	public void reject(String reason)
	{
		// Set first so that execute can detect the refusal after handleAccept returns.
		commandRejected = true;
		getLog().warn(toString() + " command rejected : " + reason);

		TradeAcknowledgementReport tradeAckReport = STMessageFactory.newTradeAcknowledgementReport(message.getTradeAckID(),
				TradeAcknowledgementStatus.KO(), reason);

		tradeAckReport.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
		tradeAckReport.setClOrdID(message.getClOrdID());
		tradeAckReport.setTradeID(message.getTradeID());

		transaction.sendMessage(tradeAckReport);
	}

	@Override
	protected org.slf4j.Logger getLog()
	{
		return log;
	}

	@Override
	public String getName()
	{
		return NAME;
	}
}
