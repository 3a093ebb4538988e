/*
 * Holds the fields of a request to change a live order as a mutable bean, where a null reference
 * means the field is absent. Each scalar field has a getter, a setter and an isSet check that
 * tests for null. The two condition lists are never null: they start empty, their setters copy the
 * caller's list or substitute an empty one, and an empty list stands for absence. clone() gives
 * the copy its own list instances, and toString() prints only the fields that are present. Nothing
 * is validated, and setters may be called in any order.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DiscretionOffsetValue;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.PeggingKey;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.STCurrency;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.TradingCondition;
import com.ixvalio.messages.fields.UserID;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to modify a live order.
 */
public class OrderCancelReplaceRequest extends AbstractMessage implements SecurityMessage {

	/**
	 * getCodecType reports this fixed class constant for every instance; it is not per-message
	 * state.
	 */
	public static final short CODEC_TYPE = 65;

	private SecurityDefinition securityDefinition;
	private OrderID orderID;
	private ClientOrderID clOrdID;
	private ClientOrderID origClOrdID;
	private UserID ownerID;
	private Side side;
	private UserID client;
	private STCurrency currency;
	private Quantity orderQty;
	private Price price;
	private Quantity minQty;
	private Price stopPx;
	private DiscretionOffsetValue discretionOffsetValue;
	private Quantity icebergPeak;
	/**
	 * Boxed so that null can mean "not set". getIcebergRefillPeriod reports 0 for null, so only
	 * isSetIcebergRefillPeriod can tell an absent period from an explicit 0.
	 */
	private Integer icebergRefillPeriod;
	/**
	 * Boxed for the same reason as icebergRefillPeriod. getDark reports false when unset, so
	 * isSetDark is the only way to tell absent from an explicit false.
	 */
	private Boolean dark;
	private PeggingKey peggingKey;
	private OrdType ordType;
	private TimeInForce timeInForce;
	private AbsoluteDate expireTimeStamp;
	private DateField transactTimeStamp;
	private String counterpartMsg;
	/**
	 * Initialized eagerly and only ever replaced by a fresh ArrayList, so isSet, toString and
	 * clone can call isEmpty or copy it without a null check.
	 */
	private List<ExecutionCondition> executionConditions = new ArrayList<ExecutionCondition>();
	private List<TradingCondition> tradingConditions = new ArrayList<TradingCondition>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition value) {
		securityDefinition = value;
	}

	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	public OrderID getOrderID() {
		return orderID;
	}

	public void setOrderID(OrderID value) {
		orderID = value;
	}

	public boolean isSetOrderID() {
		return orderID != null;
	}

	public ClientOrderID getClOrdID() {
		return clOrdID;
	}

	public void setClOrdID(ClientOrderID value) {
		clOrdID = value;
	}

	public boolean isSetClOrdID() {
		return clOrdID != null;
	}

	public ClientOrderID getOrigClOrdID() {
		return origClOrdID;
	}

	public void setOrigClOrdID(ClientOrderID value) {
		origClOrdID = value;
	}

	public boolean isSetOrigClOrdID() {
		return origClOrdID != null;
	}

	public UserID getOwnerID() {
		return ownerID;
	}

	public void setOwnerID(UserID value) {
		ownerID = value;
	}

	public boolean isSetOwnerID() {
		return ownerID != null;
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side value) {
		side = value;
	}

	public boolean isSetSide() {
		return side != null;
	}

	public UserID getClient() {
		return client;
	}

	public void setClient(UserID value) {
		client = value;
	}

	public boolean isSetClient() {
		return client != null;
	}

	public STCurrency getCurrency() {
		return currency;
	}

	public void setCurrency(STCurrency value) {
		currency = value;
	}

	public boolean isSetCurrency() {
		return currency != null;
	}

	public Quantity getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(Quantity value) {
		orderQty = value;
	}

	public boolean isSetOrderQty() {
		return orderQty != null;
	}

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price value) {
		price = value;
	}

	public boolean isSetPrice() {
		return price != null;
	}

	public Quantity getMinQty() {
		return minQty;
	}

	public void setMinQty(Quantity value) {
		minQty = value;
	}

	public boolean isSetMinQty() {
		return minQty != null;
	}

	public Price getStopPx() {
		return stopPx;
	}

	public void setStopPx(Price value) {
		stopPx = value;
	}

	public boolean isSetStopPx() {
		return stopPx != null;
	}

	public DiscretionOffsetValue getDiscretionOffsetValue() {
		return discretionOffsetValue;
	}

	public void setDiscretionOffsetValue(DiscretionOffsetValue value) {
		discretionOffsetValue = value;
	}

	public boolean isSetDiscretionOffsetValue() {
		return discretionOffsetValue != null;
	}

	public Quantity getIcebergPeak() {
		return icebergPeak;
	}

	public void setIcebergPeak(Quantity value) {
		icebergPeak = value;
	}

	public boolean isSetIcebergPeak() {
		return icebergPeak != null;
	}

	/**
	 * An unset period returns 0 rather than failing on auto-unboxing of a null Integer.
	 */
	public int getIcebergRefillPeriod() {
		return icebergRefillPeriod == null ? 0 : icebergRefillPeriod;
	}

	/**
	 * Takes a primitive, so once a period is set, this setter cannot clear it back to unset.
	 */
	public void setIcebergRefillPeriod(int value) {
		icebergRefillPeriod = value;
	}

	public boolean isSetIcebergRefillPeriod() {
		return icebergRefillPeriod != null;
	}

	/**
	 * Unboxes with a default of false, so callers get no NullPointerException when dark was never
	 * set.
	 */
	public boolean getDark() {
		return dark == null ? false : dark;
	}

	/**
	 * Takes a primitive, so dark cannot be reset to unset through this setter.
	 */
	public void setDark(boolean value) {
		dark = value;
	}

	public boolean isSetDark() {
		return dark != null;
	}

	public PeggingKey getPeggingKey() {
		return peggingKey;
	}

	public void setPeggingKey(PeggingKey value) {
		peggingKey = value;
	}

	public boolean isSetPeggingKey() {
		return peggingKey != null;
	}

	public OrdType getOrdType() {
		return ordType;
	}

	public void setOrdType(OrdType value) {
		ordType = value;
	}

	public boolean isSetOrdType() {
		return ordType != null;
	}

	public TimeInForce getTimeInForce() {
		return timeInForce;
	}

	public void setTimeInForce(TimeInForce value) {
		timeInForce = value;
	}

	public boolean isSetTimeInForce() {
		return timeInForce != null;
	}

	public AbsoluteDate getExpireTimeStamp() {
		return expireTimeStamp;
	}

	public void setExpireTimeStamp(AbsoluteDate value) {
		expireTimeStamp = value;
	}

	public boolean isSetExpireTimeStamp() {
		return expireTimeStamp != null;
	}

	public DateField getTransactTimeStamp() {
		return transactTimeStamp;
	}

	public void setTransactTimeStamp(DateField value) {
		transactTimeStamp = value;
	}

	public boolean isSetTransactTimeStamp() {
		return transactTimeStamp != null;
	}

	public String getCounterpartMsg() {
		return counterpartMsg;
	}

	public void setCounterpartMsg(String value) {
		counterpartMsg = value;
	}

	public boolean isSetCounterpartMsg() {
		return counterpartMsg != null;
	}

	/**
	 * Returns the live internal list, not a copy. Elements added through it change this request
	 * and are what isSetExecutionConditions and toString see.
	 */
	public List<ExecutionCondition> getExecutionConditions() {
		return executionConditions;
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not reach this request.
	 * Passing null yields an empty list; for example, setExecutionConditions(null) leaves
	 * isSetExecutionConditions() false.
	 */
	public void setExecutionConditions(List<ExecutionCondition> values) {
		executionConditions = values == null ? new ArrayList<ExecutionCondition>() : new ArrayList<ExecutionCondition>(values);
	}

	/**
	 * An empty list counts as unset, so a list set to an empty list and one never set both report
	 * false.
	 */
	public boolean isSetExecutionConditions() {
		return !executionConditions.isEmpty();
	}

	/**
	 * Also returns the live list, so callers can add trading conditions in place.
	 */
	public List<TradingCondition> getTradingConditions() {
		return tradingConditions;
	}

	/**
	 * Same copy-or-empty rule as setExecutionConditions: the field never becomes null, and the
	 * caller's list is not shared.
	 */
	public void setTradingConditions(List<TradingCondition> values) {
		tradingConditions = values == null ? new ArrayList<TradingCondition>() : new ArrayList<TradingCondition>(values);
	}

	@Override
	public OrderCancelReplaceRequest clone() {
		// Takes whatever copy the superclass clone produces, then replaces the two lists below.
		OrderCancelReplaceRequest copy = (OrderCancelReplaceRequest) super.clone();
		// The copy gets its own ArrayList, so adding or removing conditions on the clone leaves
		// the original untouched. The elements themselves are shared, because the ArrayList copy
		// constructor copies references.
		copy.executionConditions = new ArrayList<>(executionConditions);
		copy.tradingConditions = new ArrayList<>(tradingConditions);
		return copy;
	}

	@Override
	public String toString() {
		// Each present field is appended with a leading ", ", and the first two characters are cut
		// off at the end, so no special case is needed for the first field.
		StringBuilder sb = new StringBuilder();
		if (securityDefinition != null) {
			sb.append(", securityDefinition=").append(securityDefinition);
		}
		if (orderID != null) {
			sb.append(", orderID=").append(orderID);
		}
		if (clOrdID != null) {
			sb.append(", clOrdID=").append(clOrdID);
		}
		if (origClOrdID != null) {
			sb.append(", origClOrdID=").append(origClOrdID);
		}
		if (ownerID != null) {
			sb.append(", ownerID=").append(ownerID);
		}
		if (side != null) {
			sb.append(", side=").append(side);
		}
		if (client != null) {
			sb.append(", client=").append(client);
		}
		if (currency != null) {
			sb.append(", currency=").append(currency);
		}
		if (orderQty != null) {
			sb.append(", orderQty=").append(orderQty);
		}
		if (price != null) {
			sb.append(", price=").append(price);
		}
		if (minQty != null) {
			sb.append(", minQty=").append(minQty);
		}
		if (stopPx != null) {
			sb.append(", stopPx=").append(stopPx);
		}
		if (discretionOffsetValue != null) {
			sb.append(", discretionOffsetValue=").append(discretionOffsetValue);
		}
		if (icebergPeak != null) {
			sb.append(", icebergPeak=").append(icebergPeak);
		}
		if (icebergRefillPeriod != null) {
			sb.append(", icebergRefillPeriod=").append(icebergRefillPeriod);
		}
		if (dark != null) {
			sb.append(", dark=").append(dark);
		}
		if (peggingKey != null) {
			sb.append(", peggingKey=").append(peggingKey);
		}
		if (ordType != null) {
			sb.append(", ordType=").append(ordType);
		}
		if (timeInForce != null) {
			sb.append(", timeInForce=").append(timeInForce);
		}
		if (expireTimeStamp != null) {
			sb.append(", expireTimeStamp=").append(expireTimeStamp);
		}
		if (transactTimeStamp != null) {
			sb.append(", transactTimeStamp=").append(transactTimeStamp);
		}
		if (counterpartMsg != null) {
			sb.append(", counterpartMsg=").append(counterpartMsg);
		}
		// Empty lists are treated like absent fields and are left out.
		if (!executionConditions.isEmpty()) {
			sb.append(", executionConditions=").append(executionConditions);
		}
		if (!tradingConditions.isEmpty()) {
			sb.append(", tradingConditions=").append(tradingConditions);
		}
		// For example, with only orderID and side set, sb holds ", orderID=…, side=…" and
		// substring(2) drops the leading ", ". With nothing set, the length check yields
		// "OrderCancelReplaceRequest{}", because substring(2) on an empty builder would throw.
		return "OrderCancelReplaceRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
