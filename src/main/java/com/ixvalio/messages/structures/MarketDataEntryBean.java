/*
 * Stores every MarketDataEntry property in a field that is null until set. The boolean and int
 * getters substitute false or 0 for null, and the isSet methods expose the difference. The trading
 * conditions live in a list that is never null: the setter and clone both build a fresh ArrayList.
 * equals compares all fields and custom fields, and hashCode uses a subset of the fields that
 * equals compares. The static toString(MarketDataEntry) formats any implementation through the
 * interface getters.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.MDEntryID;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.STCurrency;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.TradingCondition;
import com.ixvalio.messages.fields.UpdateAction;
import com.ixvalio.messages.fields.UserID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Default MarketDataEntry implementation holding each field as a plain value.
 */
public class MarketDataEntryBean extends AbstractStructure implements MarketDataEntry {

	/**
	 * Type number returned by getCodecType; it differs from the numbers of the other classes here.
	 */
	public static final short CODEC_TYPE = 7;

	protected MDEntryID mDEntryID;
	/**
	 * The wrapper types Boolean and Integer in this group let null mean unset; the getters turn
	 * null into false or 0, and the isSet methods report whether a value was ever given.
	 */
	protected Boolean isIndicative;
	protected Boolean isActive;
	protected Boolean locallyTradable;
	protected String activationReason;
	protected UserID client;
	protected UserID execAuthority;
	protected Integer depthPosition;
	protected Quantity minQty;
	protected UpdateAction updateAction;
	protected Quantity hiddenQty;
	protected STCurrency currency;
	protected Integer orderCount;
	protected DateField timeStamp;
	protected DateField date;
	protected UserID owner;
	protected Quantity quantity;
	protected Price price;
	protected TimeOut timeOut;
	protected OrderID orderID;
	protected Quantity inHouseQuantity;
	/**
	 * Starts empty and is replaced only by copies, so the field is never null and
	 * getTradingConditionCount needs no null check.
	 */
	protected List<TradingCondition> tradingConditions = new ArrayList<TradingCondition>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public MDEntryID getMDEntryID() {
		return mDEntryID;
	}

	public void setMDEntryID(MDEntryID value) {
		mDEntryID = value;
	}

	public boolean isSetMDEntryID() {
		return mDEntryID != null;
	}

	public boolean getIsIndicative() {
		return isIndicative == null ? false : isIndicative;
	}

	public void setIsIndicative(boolean value) {
		isIndicative = value;
	}

	public boolean isSetIsIndicative() {
		return isIndicative != null;
	}

	public boolean getIsActive() {
		return isActive == null ? false : isActive;
	}

	public void setIsActive(boolean value) {
		isActive = value;
	}

	public boolean isSetIsActive() {
		return isActive != null;
	}

	public boolean getLocallyTradable() {
		return locallyTradable == null ? false : locallyTradable;
	}

	public void setLocallyTradable(boolean value) {
		locallyTradable = value;
	}

	public boolean isSetLocallyTradable() {
		return locallyTradable != null;
	}

	public String getActivationReason() {
		return activationReason;
	}

	public void setActivationReason(String value) {
		activationReason = value;
	}

	public boolean isSetActivationReason() {
		return activationReason != null;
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

	public UserID getExecAuthority() {
		return execAuthority;
	}

	public void setExecAuthority(UserID value) {
		execAuthority = value;
	}

	public boolean isSetExecAuthority() {
		return execAuthority != null;
	}

	/**
	 * Returns 0 when unset, so callers that must tell an unset position from a real 0 need
	 * isSetDepthPosition.
	 */
	public int getDepthPosition() {
		return depthPosition == null ? 0 : depthPosition;
	}

	public void setDepthPosition(int value) {
		depthPosition = value;
	}

	public boolean isSetDepthPosition() {
		return depthPosition != null;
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

	public UpdateAction getUpdateAction() {
		return updateAction;
	}

	public void setUpdateAction(UpdateAction value) {
		updateAction = value;
	}

	public boolean isSetUpdateAction() {
		return updateAction != null;
	}

	public Quantity getHiddenQty() {
		return hiddenQty;
	}

	public void setHiddenQty(Quantity value) {
		hiddenQty = value;
	}

	public boolean isSetHiddenQty() {
		return hiddenQty != null;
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

	public int getOrderCount() {
		return orderCount == null ? 0 : orderCount;
	}

	public void setOrderCount(int value) {
		orderCount = value;
	}

	public boolean isSetOrderCount() {
		return orderCount != null;
	}

	public DateField getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(DateField value) {
		timeStamp = value;
	}

	public boolean isSetTimeStamp() {
		return timeStamp != null;
	}

	public DateField getDate() {
		return date;
	}

	public void setDate(DateField value) {
		date = value;
	}

	public boolean isSetDate() {
		return date != null;
	}

	public UserID getOwner() {
		return owner;
	}

	public void setOwner(UserID value) {
		owner = value;
	}

	public boolean isSetOwner() {
		return owner != null;
	}

	public Quantity getQuantity() {
		return quantity;
	}

	public void setQuantity(Quantity value) {
		quantity = value;
	}

	public boolean isSetQuantity() {
		return quantity != null;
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

	public TimeOut getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(TimeOut value) {
		timeOut = value;
	}

	public boolean isSetTimeOut() {
		return timeOut != null;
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

	public Quantity getInHouseQuantity() {
		return inHouseQuantity;
	}

	public void setInHouseQuantity(Quantity value) {
		inHouseQuantity = value;
	}

	public boolean isSetInHouseQuantity() {
		return inHouseQuantity != null;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it show up in this entry,
	 * unlike the list passed to setTradingConditions, which is copied.
	 */
	public List<TradingCondition> getTradingConditions() {
		return tradingConditions;
	}

	/**
	 * Copies the argument, so later changes to the caller's list do not reach this entry; passing
	 * null clears the conditions to an empty list.
	 */
	public void setTradingConditions(List<TradingCondition> values) {
		tradingConditions = values == null ? new ArrayList<TradingCondition>() : new ArrayList<TradingCondition>(values);
	}

	/**
	 * Set means non-empty: an entry given an empty list counts as unset, just like one given null.
	 */
	public boolean isSetTradingConditions() {
		return !tradingConditions.isEmpty();
	}

	public int getTradingConditionCount() {
		return tradingConditions.size();
	}

	@Override
	public MarketDataEntryBean clone() {
		// After the parent's copy, the list is rebuilt so that the clone and the original do not
		// share one list; the condition objects inside it are still the same instances.
		MarketDataEntryBean copy = (MarketDataEntryBean) super.clone();
		copy.tradingConditions = new ArrayList<TradingCondition>(tradingConditions);
		return copy;
	}

	/**
	 * Fixed field order shared by both sides of equals; a field left out of this array is ignored
	 * by equals.
	 */
	private Object[] content() {
		return new Object[] { mDEntryID, isIndicative, isActive, locallyTradable, activationReason, client, execAuthority, depthPosition,
				minQty, updateAction, hiddenQty, currency, orderCount, timeStamp, date, owner, quantity, price, timeOut, orderID,
				inHouseQuantity, tradingConditions };
	}

	/**
	 * Same content: every field and custom field.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		MarketDataEntryBean other = (MarketDataEntryBean) obj;
		// Compares the raw fields, so an unset flag (null) differs from one set to false, even
		// though both getters return false. The custom fields from the parent must also match.
		return Arrays.equals(content(), other.content()) && getCustomFields().equals(other.getCustomFields());
	}

	@Override
	public int hashCode() {
		// Hashes only the entry ID, price and quantity; equals compares all three, so equal
		// entries always get equal hash codes.
		return Objects.hash(mDEntryID, price, quantity);
	}

	@Override
	public String toString() {
		return toString(this);
	}

	/**
	 * Simple class name of the structure followed by its set fields.
	 */
	public static String toString(MarketDataEntry o) {
		// Uses the runtime class name, so an entry of another implementing class prints under its
		// own name.
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		// Length just after the opening brace; once the builder is longer than this, at least one
		// field has been written, so later fields are prefixed with ", ".
		int start = sb.length();
		if (o.getMDEntryID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("mDEntryID=").append(o.getMDEntryID());
		}
		// For the flags and counts, isSet decides whether to print, so an explicitly set false or
		// 0 appears while an unset one does not.
		if (o.isSetIsIndicative()) {
			sb.append(sb.length() > start ? ", " : "").append("isIndicative=").append(o.getIsIndicative());
		}
		if (o.isSetIsActive()) {
			sb.append(sb.length() > start ? ", " : "").append("isActive=").append(o.getIsActive());
		}
		if (o.isSetLocallyTradable()) {
			sb.append(sb.length() > start ? ", " : "").append("locallyTradable=").append(o.getLocallyTradable());
		}
		if (o.getClient() != null) {
			sb.append(sb.length() > start ? ", " : "").append("client=").append(o.getClient());
		}
		if (o.getExecAuthority() != null) {
			sb.append(sb.length() > start ? ", " : "").append("execAuthority=").append(o.getExecAuthority());
		}
		if (o.isSetDepthPosition()) {
			sb.append(sb.length() > start ? ", " : "").append("depthPosition=").append(o.getDepthPosition());
		}
		if (o.getMinQty() != null) {
			sb.append(sb.length() > start ? ", " : "").append("minQty=").append(o.getMinQty());
		}
		if (o.getUpdateAction() != null) {
			sb.append(sb.length() > start ? ", " : "").append("updateAction=").append(o.getUpdateAction());
		}
		if (o.getHiddenQty() != null) {
			sb.append(sb.length() > start ? ", " : "").append("hiddenQty=").append(o.getHiddenQty());
		}
		if (o.getCurrency() != null) {
			sb.append(sb.length() > start ? ", " : "").append("currency=").append(o.getCurrency());
		}
		if (o.isSetOrderCount()) {
			sb.append(sb.length() > start ? ", " : "").append("orderCount=").append(o.getOrderCount());
		}
		if (o.getTimeStamp() != null) {
			sb.append(sb.length() > start ? ", " : "").append("timeStamp=").append(o.getTimeStamp());
		}
		if (o.getDate() != null) {
			sb.append(sb.length() > start ? ", " : "").append("date=").append(o.getDate());
		}
		if (o.getOwner() != null) {
			sb.append(sb.length() > start ? ", " : "").append("owner=").append(o.getOwner());
		}
		if (o.getQuantity() != null) {
			sb.append(sb.length() > start ? ", " : "").append("quantity=").append(o.getQuantity());
		}
		if (o.getPrice() != null) {
			sb.append(sb.length() > start ? ", " : "").append("price=").append(o.getPrice());
		}
		if (o.getOrderID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("orderID=").append(o.getOrderID());
		}
		if (o.getInHouseQuantity() != null) {
			sb.append(sb.length() > start ? ", " : "").append("inHouseQuantity=").append(o.getInHouseQuantity());
		}
		// A bean's list is never null, so this part is always printed: a fresh MarketDataEntryBean
		// prints as "MarketDataEntryBean{tradingConditions=[]}".
		if (o.getTradingConditions() != null) {
			sb.append(sb.length() > start ? ", " : "").append("tradingConditions=").append(o.getTradingConditions());
		}
		return sb.append('}').toString();
	}
}
