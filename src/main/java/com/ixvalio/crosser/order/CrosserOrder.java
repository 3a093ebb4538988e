/*
 * Extends the transactional order with the scratch state a matching pass needs: the quantity still
 * to match, the pre-trades produced, and matched and probable prices and quantities. A shared
 * sequencer stamps each order, and CrosserComparator uses that stamp to break ties. getPrice picks
 * the effective price, and the inner MarketDataEntry exposes the order as a market data view
 * computed from the order's fields on each call. Trades are dropped when a transaction commits or
 * rolls back.
 */
package com.ixvalio.crosser.order;

import com.ixvalio.crosser.matching.PreTrade;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataEntryBean;
import com.ixvalio.st.kernel.CrosserObject;
import com.ixvalio.stm.datamodel.OrderImpl;
import com.ixvalio.stm.datamodel.TransactionalOrder;
import com.ixvalio.stm.transaction.TransactionalField;
import com.ixvalio.stm.transaction.VoidTransactionalField;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;
import com.ixvalio.util.Expirable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class CrosserOrder extends OrderImpl implements CrosserObject {

	/**
	 * Static, so numbers are unique and increasing across all CrosserOrder instances, not per
	 * book.
	 */
	private static final AtomicLong sequencer = new AtomicLong();

	/**
	 * Stamped at construction; setInitialDate draws a new number.
	 */
	private final TransactionalField<Long> sequenceNumber =
	    new TransactionalField<>(sequencer.getAndIncrement(), this);
	private final VoidTransactionalField<Quantity> qtyToMatch = new VoidTransactionalField<>();
	/**
	 * Plain list outside the transactional fields; the commit and rollback callbacks and
	 * resetMatchingTransactionFields empty it.
	 */
	private final List<PreTrade> trades = new ArrayList<>();
	private final VoidTransactionalField<Price> matchedPrice = new VoidTransactionalField<>();
	private final VoidTransactionalField<Quantity> matchedQty =
	    new VoidTransactionalField<>(Quantity.ZERO);
	private final VoidTransactionalField<Quantity> probableQty =
	    new VoidTransactionalField<>(Quantity.ZERO);
	private final TransactionalField<Price> pegPrice = new TransactionalField<Price>();
	private final TransactionalField<Price> limitPrice = new TransactionalField<Price>();
	private TransactionalField<Expirable> expirableCommand;

	/**
	 * Plain boolean, not one of the transactional fields.
	 */
	private boolean contributed = false;

	public boolean isContributed() {
		return contributed;
	}

	public void setContributed(boolean contributed) {
		this.contributed = contributed;
	}

	public CrosserOrder(ExecutionGroupLock executionGroupLock,
	    TransactionalFieldListener<TransactionalOrder> transactionHandler) {
		super(executionGroupLock, transactionHandler);
	}

	public long getSequenceNumber() {
		return sequenceNumber.get().longValue();
	}

	@Override
	public void setInitialDate(DateField value) {
		super.setInitialDate(value);
		// A new initial date moves the order behind every order stamped earlier when the inner
		// comparison ties, since the fresh number is larger than all issued before.
		sequenceNumber.set(sequencer.getAndIncrement());
	}

	public Quantity getQtyToMatch() {
		Quantity quantity = qtyToMatch.get();
		// Computed on first read and cached: leaves 100 with 30 reserved in the failover data
		// gives 70.
		if (quantity == null) {
			quantity = getLeavesQuantity().substractQuantity(getFailoverData().getReservedQty());
			qtyToMatch.set(quantity);
		}
		return quantity;
	}

	public void setQtyToMatch(Quantity aQtyToMatch) {
		qtyToMatch.set(aQtyToMatch);
	}

	/**
	 * Keeps the first matched price; a null value resets it.
	 */
	public void setMatchedPrice(Price aMatched) {
		if (aMatched == null || !matchedPrice.isSet()) {
			matchedPrice.set(aMatched);
		}
	}

	/**
	 * Pegged orders return their match price, otherwise the matched price if any, else the order
	 * price.
	 */
	@Override
	public Price getPrice() {
		// A pegged order ignores any matched price and returns null when no peg price is set.
		if (getOrdType() == OrdType.Pegged()) {
			return getPeggOrderMatchPrice();
		} else if (matchedPrice.get() != null) {
			return matchedPrice.get();
		} else {
			return super.getPrice();
		}
	}

	// ici prix "virtuel"
	private Price getPeggOrderMatchPrice() {
		// Clamps the peg price by the limit: a buy takes the lower, a sell the higher; a buy with
		// peg 10.5 and limit 10.2 gives 10.2, equal prices return the limit, and with no limit the
		// peg price is returned.
		if (getPegPrice() != null) {
			if (getLimitPrice() == null) {
				return getPegPrice();
			}
			if (getLimitPrice() != null) {
				if (getSide() == Side.BUY()) {
					if (getPegPrice().lesserThan(getLimitPrice())) {
						return getPegPrice();
					} else {
						return getLimitPrice();
					}
				} else {
					if (getPegPrice().greaterThan(getLimitPrice())) {
						return getPegPrice();
					} else {
						return getLimitPrice();
					}
				}
			}
		}
		return null;
	}

	// market data view backed by this order
	private final MarketDataEntry entry = new MarketDataEntryBean() {

		@Override
		public Price getPrice() {
			return CrosserOrder.this.getPrice();
		}

		public boolean isSetPrice() {
			return CrosserOrder.this.isSetPrice();
		}

		@Override
		public Quantity getQuantity() {
			return CrosserOrder.getQuantityForPublication(CrosserOrder.this);
		}

		public boolean isSetQuantity() {
			return CrosserOrder.this.isSetLeavesQuantity();
		}

		@Override
		public Quantity getHiddenQty() {
			// Hidden part of an iceberg: leaves 500 with peak 100 gives 400; with no peak nothing
			// is hidden and the result is null.
			if (CrosserOrder.this.getIcebergPeak() != null) {
				return CrosserOrder.this.getLeavesQuantity().substractQuantity(
						CrosserOrder.this.getIcebergPeak());
			}
			return null;
		}

		public boolean isSetHiddenQty() {
			if (CrosserOrder.this.getIcebergPeak() != null) {
				return true;
			}
			return false;
		}

		@Override
		public UserID getClient() {
			return CrosserOrder.this.getClient();
		}

		public boolean isSetClient() {
			return CrosserOrder.this.isSetClient();
		}

		@Override
		public DateField getDate() {
			return CrosserOrder.this.getDate();
		}

		public boolean isSetDate() {
			return CrosserOrder.this.isSetDate();
		}

		@Override
		public OrderID getOrderID() {
			return CrosserOrder.this.getOrderID();
		}

		public boolean isSetOrderID() {
			return CrosserOrder.this.isSetOrderID();
		}

		public TimeOut getTimeOut() {
			if (CrosserOrder.this.getExpireTimeStamp() != null) {
				// Remaining time in milliseconds; an expired order yields null, and a remainder
				// beyond the int range is capped at its maximum.
				long timeout = CrosserOrder.this.getExpireTimeStamp().getValue().getValueAsLong()
																				- System.currentTimeMillis();
				if (timeout > 0) {
					return TimeOut.createTimeOut((int) Math.min(timeout, Integer.MAX_VALUE));
				}
			}
			return null;
		}

		public boolean isSetTimeOut() {
			// True for any expire timestamp, including an expired one for which getTimeOut returns
			// null.
			if (CrosserOrder.this.getExpireTimeStamp() != null) {
				return true;
			}
			return false;
		}

		@Override
		public DateField getTimeStamp() {
			return CrosserOrder.this.getTimeStamp();
		}

		public boolean isSetTimeStamp() {
			return CrosserOrder.this.isSetTimeStamp();
		}

		@Override
		public UserID getOwner() {
			// Publishes the owner's UserID, not the owner object.
			return CrosserOrder.this.getOwner().getUserID();
		}

		public boolean isSetOwner() {
			return CrosserOrder.this.isSetOwner();
		}

		@Override
		public Set<Map.Entry<String, Object>> getCustomFields() {
			return CrosserOrder.this.getCustomFields();
		}
	};

	public Quantity getMatchedQty() {
		return matchedQty.get();
	}

	public void setMatchedQty(Quantity qty) {
		matchedQty.set(qty);
	}

	public Quantity getProbableQty() {
		return probableQty.get();
	}

	public void setProbableQty(Quantity qty) {
		probableQty.set(qty);
	}

	public List<PreTrade> getTrades() {
		return trades;
	}

	@Override
	public void onCommitTransaction() {
		super.onCommitTransaction();
		// Trades belong to one transaction and are discarded on both outcomes.
		if (!trades.isEmpty()) {
			trades.clear();
		}
	}

	@Override
	public void onRollbackTransaction() {
		super.onRollbackTransaction();
		if (!trades.isEmpty()) {
			trades.clear();
		}
	}

	public void setExpirableCommand(Expirable value) {
		if (expirableCommand == null) {
			// Created on first write with this order as owner.
			expirableCommand = new TransactionalField<Expirable>(this);
		}
		expirableCommand.set(value);
	}

	public Expirable getExpirableCommand() {
		if (expirableCommand != null) {
			return expirableCommand.get();
		}
		return null;
	}

	@Override
	public Price getPegPrice() {
		return pegPrice.get();
	}

	@Override
	public void setPegPrice(Price pegPrice) {
		this.pegPrice.set(pegPrice);
		// Also writes the base order price, so super.getPrice returns the peg price for this
		// order.
		setPrice(pegPrice);
	}

	public Price getLimitPrice() {
		return limitPrice.get();
	}

	public void setLimitPrice(Price limitPrice) {
		this.limitPrice.set(limitPrice);
	}

	public void resetMatchingTransactionFields() {
		// Empties trades directly and commits the four per-match fields, without waiting for a
		// transaction callback.
		trades.clear();
		matchedQty.commit();
		matchedPrice.commit();
		probableQty.commit();
		qtyToMatch.commit();
	}
}
