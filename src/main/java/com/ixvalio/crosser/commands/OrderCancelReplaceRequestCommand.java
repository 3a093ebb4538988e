/*
 * Applies a cancel/replace request to a resting order inside one persisting transaction, then
 * reports the outcome. execute() finds the target through getOrder(), which caches it in the
 * inherited order field that every later step reads. It then runs the optional message check, the
 * security and termination checks, the execution-condition check and the duplicate-ClOrdID check,
 * rejecting at the first failure. Next it hides the order, rewrites its fields, writes it, sends a
 * REPLACE report, and either re-shows and re-matches the order or removes it. Any Throwable rolls
 * the transaction back and goes through reject(String), which builds a REJECTED report from the
 * order if found, else from the request.
 */
package com.ixvalio.crosser.commands;

import com.ixvalio.crosser.MessagesBuilder;
import com.ixvalio.crosser.matching.OrderMatcher;
import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.transaction.Transaction;
import com.ixvalio.ibus.pegging.PeggingListener;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.AbsoluteDate;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelReplaceRequest;
import com.ixvalio.monitoring.DataMonitor;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.common.data.utils.ExecutionConditionUtil;
import com.ixvalio.st.common.data.utils.OrderUtil;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.util.DateUtil;
import com.ixvalio.util.Expirable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderCancelReplaceRequestCommand extends OrderCommand<OrderCancelReplaceRequest> {

	/**
	 * NAME is used as both the logger name and the getName() result.
	 */
	private static final String NAME = "OrderCancelReplaceRequestCommand";
	private static final Logger log = LoggerFactory.getLogger(NAME);

	/**
	 * Both monitors are static, so all instances share them: latency is timed once per execute()
	 * call, and the counter counts calls.
	 */
	private static final LatencyMonitor latencyMonitor = Monitor
			.getLatencyMonitor("UpdateOrderLatency");
	private static final DataMonitor dataMonitor = Monitor
			.getDataMonitor("UpdateOrderNumber");

	public OrderCancelReplaceRequestCommand(OrderCancelReplaceRequest msg) {
		super(msg);
	}

	@Override
	protected void execute() {
		// The counter is bumped before any check, so rejected requests are counted too.
		dataMonitor.increment(1L);
		latencyMonitor.start();
		try {
			// A null order here means no lookup path in getOrder() matched; getOrder() leaves
			// order unset, so it retries the lookup on each later call.
			if (getOrder() == null) {
				reject("Order not found for message: " + message);
				return;
			}

			// The checker is optional; a non-null reason rejects. Its latency monitor is stopped
			// in finally even if the check throws.
			if (messageCheckingProvider != null) {
				String reason = null;
				messageCheckingOrderLatencyMonitor.start();
				try {
					reason = messageCheckingProvider.checkMessageForOrder(
							order, getMessage());
				} finally {
					messageCheckingOrderLatencyMonitor.stop();
				}
				if (reason != null) {
					reject(reason);
					return;
				}
			}

			// Either helper returning false ends the command here without a reject from this
			// method.
			if (!checkOrderAndMsgHaveSameSecurity()
					|| !checkOrderHasBeenTerminated()) {
				return;
			}
			// Unless configuration allows it, every supplied condition must be one that permits
			// updates. The same flag later chooses between replacing the whole list and merging
			// into it.
			if (message.isSetExecutionConditions()
					&& !engineConfiguration
							.isNonUpdatableExecConditionsInOcrrAllowed()
					&& !ExecutionConditionUtil
							.isExecutionConditionUpdateListValid(message
									.getExecutionConditions())) {
				reject("One or several ExecutionCondition provided do not allow updates");
				return;
			}

			final ClientOrderID clientOrderID = message.getClOrdID();
			// Check, if there is already an existing order with that client
			// order id, but only when the client order id of the order we are
			// modifying is different.
			if (clientOrderID != null && message.getOrigClOrdID() != null
					&& !clientOrderID.equals(message.getOrigClOrdID())) {
				// The duplicate lookup keys on the sender sub ID, while the error text names the
				// order owner.
				final Order existingOrder = orderBook.getOrder(message
						.getMessageRouting().getSenderSubID(),
						message.getClOrdID());
				if (existingOrder != null) {
					UserID ownerID = order.getOwner().getUserID();
					reject("An order with ClOrdID " + clientOrderID
							+ " already exists for " + ownerID);
					return;
				}
			}

			// mustChangeInitialDate is set by a type, TIF or price change, or by a non-decreasing
			// quantity. mustAddOrder turns false when a quantity cut fills the order.
			boolean mustChangeInitialDate = false;
			boolean mustAddOrder = true;
			// Everything up to the commit runs in this transaction; the catch below rolls it back.
			transaction.beginPersistingTransaction();
			try {
				// The order is hidden while it is rewritten; it is shown again only if it is still
				// eligible after matching checks.
				orderPresenter.hideOrder(order);

				FailoverData failoverData = order.getFailoverData();
				// One timestamp serves date, timestamp and, when needed, initial date, so all
				// three agree.
				DateField now = DateField
						.createDateField(DateUtil.currentTimeMillisFromNanoTime());
				// Set the date and timestamp to the current time
				order.setDate(now);
				order.setTimeStamp(now);

				order.copyCustomFieldsFrom(message);

				// A suspended order stays suspended, so it is neither shown nor matched until resumed.
				if (OrdStatus.SUSPENDED() != order.getOrdStatus()) {
					// The REPLACED status is also recorded as the last acknowledged status in
					// failover data.
					order.setOrdStatus(OrdStatus.REPLACED());
					order.getFailoverData().setLastAckedOrdStatus(
							OrdStatus.REPLACED());
				}

				if (message.getOrigClOrdID() != null) {
					order.setOrigClientOrderID(message.getOrigClOrdID());
				}
				// ClOrdID is overwritten unconditionally, even with a null from the request.
				order.setClientOrderID(message.getClOrdID());

				if (message.getClient() != null
						&& !message.getClient().equals(order.getClient())) {
					order.setClient(message.getClient());
				}

				// The last operator is recorded only when the sender is not the owner.
				if (!sender.equals(order.getOwner())) {
					order.setLastOperatorID(message.getMessageRouting()
							.getSenderSubID());
				}

				// When allowed, the request's conditions fully replace the order's. Otherwise a
				// copy of the current list is merged with the request and set back.
				if (message.isSetExecutionConditions()) {
					if (engineConfiguration
							.isNonUpdatableExecConditionsInOcrrAllowed()) {
						order.getExecutionConditions().clear();
						order.appendExecutionConditions(message
								.getExecutionConditions());
					} else {
						ArrayList<ExecutionCondition> tmpExeCond = new ArrayList<ExecutionCondition>(
								order.getExecutionConditions());
						ExecutionConditionUtil.updateExecutionConditionsList(
								tmpExeCond, message.getExecutionConditions());
						order.setExecutionConditions(tmpExeCond);
					}
				}

				final OrdType newOrdType = message.getOrdType();
				if (newOrdType != null && newOrdType != order.getOrdType()) {
					mustChangeInitialDate = true;
					// The first group clears price, pegging key and discretion offset. 'P' clears
					// price but takes pegging key and offset from the request. Other types keep
					// these fields, and price may still be set further down.
					switch (newOrdType.getValue()) {
					case '1':
					case '3':
					case 'K':
						// Order types without a limit price or pegging
						order.setPrice(null);
						order.setPeggingKey(null);
						order.setDiscretionOffsetValue(null);
						break;
					case 'P':
						// Pegged order
						order.setPrice(null);
						order.setPeggingKey(getMessage().getPeggingKey());
						order.setDiscretionOffsetValue(getMessage()
								.getDiscretionOffsetValue());
						break;
					default:
						break;
					}
					order.setOrdType(newOrdType);
				}

				final TimeInForce tif = message.getTimeInForce();
				CrosserOrder crosserOrder = (CrosserOrder) order;
				Expirable expirableCommand = crosserOrder.getExpirableCommand();
				// A null TIF in the request keeps the order's own; a different one marks the
				// initial date for reset.
				if (tif != null && tif != order.getTimeInForce()) {
					mustChangeInitialDate = true;
					order.setTimeInForce(tif);
				}

				// Any time in force other than GTD clears the expiry time and cancels a pending
				// expiration command. A null time in force in the request keeps the order's own.
				if (TimeInForce.GTD() != order.getTimeInForce()) {
					order.setExpireTimeStamp(null);
					if (expirableCommand != null) {
						ExpirationManager.getInstance().remove(expirableCommand);
						((OrderExpirationCommand) expirableCommand).setCanceled(true);
						crosserOrder.setExpirableCommand(null);
					}
					// The new DAY command is attached to the order but, unlike in the GTD branch,
					// not added to the ExpirationManager here.
					if (TimeInForce.DAY() == order.getTimeInForce()) {
						OrderExpirationCommand cmd = new OrderExpirationCommand(
								(CrosserOrder) order, executionGroupLock, replicationHandler);
						((CrosserOrder) order).setExpirableCommand(cmd);
					} 
				} else {
					// In the GTD branch nothing changes unless the request carries an expire
					// timestamp; otherwise the existing expiry and its command stay.
					final AbsoluteDate expireTimeStamp = message
							.getExpireTimeStamp();
					if (expireTimeStamp != null) {
						order.setExpireTimeStamp(expireTimeStamp);

						// A null value means a relative maturity: current UTC time plus days, then
						// months, years and milliseconds. The order matters: Jan 30 plus 1 day and
						// 1 month gives Jan 31, then Feb 28 in a non-leap year, as Calendar clamps
						// the day.
						if (expireTimeStamp.getValue() == null) {
							Calendar cal = Calendar
									.getInstance(TimeZone.getTimeZone("UTC"));

							cal.add(Calendar.DAY_OF_YEAR, expireTimeStamp
									.getMaturity().getAdjustmentDays());
							cal.add(Calendar.MONTH, expireTimeStamp
									.getMaturity().getAdjustmentMonths());
							cal.add(Calendar.YEAR, expireTimeStamp
									.getMaturity().getAdjustmentYears());
							cal.add(Calendar.MILLISECOND, expireTimeStamp
									.getMaturity().getAdjustmentMilliSeconds());
							expireTimeStamp.setValue(DateField
									.createDateField(cal.getTimeInMillis()));
						}
						// The old command is removed and flagged canceled so it cannot fire; the
						// new one replaces it on the order.
						if (expirableCommand != null) {
							ExpirationManager.getInstance().remove(
									expirableCommand);
							((OrderExpirationCommand) expirableCommand).setCanceled(true);
						}
						OrderExpirationCommand cmd = new OrderExpirationCommand(
								crosserOrder, executionGroupLock, replicationHandler);
						ExpirationManager.getInstance().add(cmd);
						crosserOrder.setExpirableCommand(cmd);
					}
				}

				// The price is taken only when the type is unchanged or is one of the three listed
				// types, so a price sent with another new type is ignored.
				if (message.getPrice() != null
						&& (newOrdType == null
								|| OrdType.Limit() == newOrdType
								|| OrdType.StopLimit() == newOrdType || OrdType
									.Pegged() == newOrdType)) {
					mustChangeInitialDate = true;
					order.setPrice(message.getPrice());
				}

				// quantityToSet is max(requested, reserved), and the difference is current minus
				// new. Example: qty 100, cum 30, leaves 70. A request for 50 cuts 50 < 70, giving
				// qty 50 and leaves 20. A request for 20 cuts 80 ≥ 70, so the order becomes FILLED
				// at qty 30 and is removed.
				if (message.getOrderQty() != null) {
					// Don't allow to change the orderQuantity level below
					// the ReservedQuantity
					final Quantity quantityToSet = Quantity.max(
							message.getOrderQty(), failoverData.getReservedQty());
					final Quantity qtyToApplyInUpdate = order.getQuantity().substractQuantity(quantityToSet);

					if (qtyToApplyInUpdate.greaterThanZero()) {
						if (order.getLeavesQuantity().lesserThanOrEquals(
								qtyToApplyInUpdate)) {
							order.setQuantity(order.getCumulatedQuantity());
							order.setLeavesQuantity(Quantity.ZERO);
							order.setOrdStatus(OrdStatus.FILLED());
							failoverData.setDBStatus(OrderUtil.DBStatus.ARCHIVED());
							orderBook.removeOrder(order);
							orderPresenter.destroyOrder(order);
							mustAddOrder = false;
						} else {
							order.setQuantity(quantityToSet);
							order.setLeavesQuantity(order.getLeavesQuantity().substractQuantity(qtyToApplyInUpdate));
						}
					}
					// Order Qty increased or unchanged
					else {
						// The difference is zero or negative here, so subtracting it raises
						// leaves. Example: qty 100, leaves 70, new 150 gives a difference of −50
						// and leaves 120.
						order.setLeavesQuantity(order.getLeavesQuantity()
								.substractQuantity(qtyToApplyInUpdate));
						order.setQuantity(quantityToSet);
						mustChangeInitialDate = true;
					}
				}
				if (message.getIcebergPeak() != null
						&& !message.getIcebergPeak().equals(order.getIcebergPeak())) {
					// A zero peak removes the iceberg rather than storing zero.
					if (message.getIcebergPeak().equalsToZero()) {
						order.setIcebergPeak(null);
					} else {
						order.setIcebergPeak(message.getIcebergPeak());
					}
				}
				if (message.isSetIcebergRefillPeriod()
						&& message.getIcebergRefillPeriod() != order.getIcebergRefillPeriod()) {
					order.setIcebergRefillPeriod(message.getIcebergRefillPeriod());
				}
				if (message.getMinQty() != null
						&& !message.getMinQty().equals(order.getMinimumQuantity())) {
					order.setMinimumQuantity(message.getMinQty());
				}

				if (message.isSetDark()
						&& message.getDark() != order.getDark()) {
					order.setDark(message.getDark());
				}

				if (message.getStopPx() != null
						&& !message.getStopPx().equals(order.getStopPrice())) {
					order.setStopPrice(message.getStopPx());
				}
				if (message.getPeggingKey() != null
						&& !message.getPeggingKey().equals(order.getPeggingKey())) {
					order.setPeggingKey(message.getPeggingKey());
				}
				if (message.getDiscretionOffsetValue() != null
						&& !message.getDiscretionOffsetValue().equals(
								order.getDiscretionOffsetValue())) {
					order.setDiscretionOffsetValue(message.getDiscretionOffsetValue());
				}

				// A pure quantity cut or edits to other fields keep the original initial date.
				if (mustChangeInitialDate == true) {
					order.setInitialDate(now);
				}

				// Listeners hear of a pegging key only if no order in the book has it yet. Then
				// the peg price is fetched, and the limit price is taken from the request's price,
				// which may be null.
				if (order.getOrdType() == OrdType.Pegged()) {
					if (peggingListeners != null) {
						if (!orderBook.hasPegginKey(order.getPeggingKey())) {
							for (PeggingListener peggingListener : peggingListeners) {
								peggingListener.onNewKey(order.getPeggingKey());
							}
						}
					}
					Price pegPrice = peggingProvider.getPrice(order);
					crosserOrder.setPegPrice(pegPrice);
					((CrosserOrder)order).setLimitPrice(message.getPrice());
				}

				// The order is written before any report, so later reports reflect the persisted
				// state.
				transaction.writeOrder(order);

				// REPLACE is reported even for an order just filled by a quantity cut; later
				// reports may follow with a cancel.
				sendExecutionReport(ExecType.REPLACE());

				if (mustAddOrder) {
					// An OnlyBest order that is no longer best after the replace is canceled,
					// archived and removed instead of shown.
					if (order.hasExecutionCondition(ExecutionCondition.OnlyBest())
							&& !isBestOrder()) {
						order.setOrdStatus(OrdStatus.CANCELED());
						failoverData.setDBStatus(OrderUtil.DBStatus.ARCHIVED());
						sendExecutionReport();
						orderBook.removeOrder(order);
						orderPresenter.destroyOrder(order);
					} else {
						// Suspended orders and stop-type orders stay hidden. Others are shown,
						// stop orders for the book are triggered, and the book is matched on this
						// order's side.
						if (OrdStatus.SUSPENDED() != order.getOrdStatus() && (order
								.getOrdType() != OrdType.StopLimit() && order.getOrdType() != OrdType.StopLoss())) {
							orderPresenter.showOrder(order);
							MatchingBook matchingBook = matchingManager
									.getMatchingBook(order.getSecurityDefinition().getSecurityID());
							Transaction.stopOrderManager.triggerOnMartket(matchingBook);

							OrderMatcher orderMatcher = transaction
									.getOrderMatcher(matchingBook.getSecurityDefinition());
							orderMatcher.match(matchingBook, order.getSide());
						}

						// Only an IOC given in this request triggers this; the order is hidden and
						// CANCELED becomes its last acknowledged status.
						if (TimeInForce.IOC().equals(tif)) {
							order.getFailoverData().setLastAckedOrdStatus(OrdStatus.CANCELED());
							orderPresenter.hideOrder(order);
						}

						/*
						 * if the order can no longer participate on the
						 * market, then remove the order from the book.
						 */
						if (mustCancelOrderImmediately()) {
							order.setOrdStatus(OrdStatus.CANCELED());
							failoverData.setDBStatus(OrderUtil.DBStatus.ARCHIVED());
							sendExecutionReport();
							orderBook.removeOrder(order);
							orderPresenter.destroyOrder(order);
						}
					}
				}

				// The security's market data snapshot is resent on every path that reaches here,
				// before the commit.
				aggregationEngine.forceResendMarketDataSnapshot(
						getSecurityDefinition().getSecurityID(), null);

				transaction.commitPersistingTransaction();
			} catch (Throwable e) {
				log.error("Cannot update order. ", e);
				transaction.rollbackPersistingTransaction();
				reject("Cannot update order. " + e.getMessage());
				return;
			}
		} finally {
			latencyMonitor.stop();
		}
	}

	/**
	 * Builds the report from the order's current state, so it must be called after the fields are
	 * updated.
	 */
	protected void sendExecutionReport(ExecType execType) {
		ExecutionReport er = MessagesBuilder.newExecutionReport(order);
		er.setExecType(execType);

		transaction.sendMessage(er);
	}

	@Override
	public Order getOrder() {
		// Lookup precedence: OrderID, then OrigClOrdID with the request's owner ID, else with the
		// sender sub ID. A found order is cached; a miss is not.
		if (order == null) {
			if (message.getOrderID() != null) {
				order = orderBook.getOrder(message.getOrderID());
			} else if (message.getOrigClOrdID() != null) {
				if (message.getOwnerID() != null) {
					order = orderBook.getOrder(message.getOwnerID(), message.getOrigClOrdID());
				} else {
					order = orderBook.getOrder(message.getMessageRouting().getSenderSubID(), message.getOrigClOrdID());
				}
			}
		}

		return order;
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void reject(Throwable t) {
		getLog().warn(toString() + " command rejected : ", t);
		// Wraps any unexpected throwable in a generic reason and sends it through reject(String).
		reject("Unexpected error. See server log for details: " + t);
	}

	@Override
	public void reject(String reason) {
		// commandRejected is set before the report is built, and the report's status and ClOrdID
		// come from getOrderStatus() and getClientOrderID().
		commandRejected = true;
		getLog().warn(toString() + " command rejected : " + reason);

		final ExecutionReport report = MessagesBuilder
				.newExecutionReport(message);
		report.setExecType(ExecType.REJECTED());
		report.setOrdStatus(getOrderStatus());
		report.setClOrdID(getClientOrderID());
		// When the order exists, the report mirrors its quantities, price, conditions and custom
		// fields, and OrigClOrdID is the order's current ClOrdID. Otherwise it falls back to the
		// request's OrigClOrdID and sender.
		if (getOrder() != null) {
			report.setOrigClOrdID(getOrder().getClientOrderID());
			report.setOrderID(order.getOrderID());
			report.setSide(order.getSide());
			if (order.isSetExecutionConditions()) {
				report.setExecutionConditions(order.getExecutionConditions());
			}
			report.setOrderQty(order.getQuantity());
			if (order.getPrice() != null) {
				report.setPrice(order.getPrice());
			}
			report.setCumQty(order.getCumulatedQuantity());
			report.setIcebergPeak(order.getIcebergPeak());
			report.setAvgPx(order.getPrice());
			report.setLeavesQty(order.getLeavesQuantity());
			report.setClient(order.getClient());
			if (order.hasCustomFields()) {
				report.clearCustomFields();
				report.copyCustomFieldsFrom(order);
			}
			report.setOrchestrationParentID(order.getOrchestrationParentID());
		} else {
			report.setOrigClOrdID(message.getOrigClOrdID());
			report.setLastOperatorID(message.getMessageRouting()
					.getSenderSubID());
		}
		report.setReason(reason);

		transaction.sendMessage(report);
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Returns the client order identifier carried by the request.
	 * 
	 * @return the client order identifier carried by the request.
	 */
	public ClientOrderID getClientOrderID() {
		// May be null when the request carries no ClOrdID.
		return getMessage().getClOrdID();
	}

}
