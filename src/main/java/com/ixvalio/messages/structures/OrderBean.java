/*
 * Implementation of Order that keeps every field in a protected member, boxing the int, long and
 * boolean ones so null marks them as unset. Each field has a getter, a setter and an isSet check,
 * and the primitive getters fall back to 0 or false while unset. The two lists start empty, the
 * setters copy their input and turn null into an empty list, and clone gives the copy fresh lists,
 * so this class's own methods never leave them null. toString hands off to the static
 * toString(Order), which reads only Order methods and so prints any implementation in one format.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.ClientStrategyID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DiscretionOffsetValue;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.ExecutionID;
import com.ixvalio.messages.fields.LastLiquidityInd;
import com.ixvalio.messages.fields.MDEntryID;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.NegotiationID;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.PeggingKey;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.STCurrency;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.StrategyID;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.TradingCondition;
import com.ixvalio.messages.fields.TriggerPriceType;
import com.ixvalio.messages.fields.UserID;
import java.util.ArrayList;
import java.util.List;

/**
 * Default Order implementation holding each field as a plain value.
 */
public class OrderBean extends AbstractStructure implements Order {

	public static final short CODEC_TYPE = 12;

	/**
	 * Fields are protected, so a subclass can read and write them directly, bypassing the setters
	 * and what they do, such as the list copying further down.
	 */
	protected OrdType ordType;
	protected TimeInForce timeInForce;
	protected OrdStatus ordStatus;
	protected DateField creationDate;
	protected DateField date;
	protected DateField initialDate;
	protected DateField timeStamp;
	protected UserID client;
	protected Quantity quantity;
	protected Quantity leavesQuantity;
	protected Quantity cumulatedQuantity;
	protected Price stopPrice;
	protected DiscretionOffsetValue discretionOffsetValue;
	protected Quantity minimumQuantity;
	protected Quantity icebergPeak;
	/**
	 * Boxed so null can mean unset; getIcebergRefillPeriod turns null into 0 and
	 * isSetIcebergRefillPeriod reports the difference.
	 */
	protected Integer icebergRefillPeriod;
	/**
	 * Boxed for the same reason as icebergRefillPeriod; its getter turns null into 0L.
	 */
	protected Long acknowledgeOnTradeTimeout;
	protected OrderID orderID;
	protected ClientOrderID clientOrderID;
	protected ClientOrderID origClientOrderID;
	protected User owner;
	protected SecurityDefinition securityDefinition;
	protected Side side;
	protected Distrib distrib;
	/**
	 * Like the other Boolean fields (locallyTradable, dark, circuitBroken), null means unset and
	 * the getter answers false for it.
	 */
	protected Boolean indicative;
	protected Boolean locallyTradable;
	protected AbsoluteDate expireTimeStamp;
	protected String counterpartMsg;
	protected String matchingComment;
	protected ClientRFQID clientRFQID;
	protected RFQID rFQID;
	protected MDEntryID mDEntryID;
	protected OrchestrationInformation orchestrationInformation;
	protected NegoID orchestrationParentID;
	protected UserID execAuthority;
	protected FailoverData failoverData;
	protected Boolean dark;
	protected PeggingKey peggingKey;
	protected UserID lastOperatorID;
	protected String text;
	protected DateField transactTimeStamp;
	protected STCurrency currency;
	protected Price price;
	protected Price avgPx;
	protected LastLiquidityInd lastLiquidityInd;
	protected String reason;
	protected String externalClientOrderIDPrefix;
	protected SecurityID multiLegSecurityReference;
	protected NegotiationID negotiationID;
	protected ExecutionID execID;
	protected Price pegPrice;
	protected Boolean circuitBroken;
	protected TriggerPriceType triggerPriceType;
	protected StrategyID strategyID;
	protected ClientStrategyID clientStrategyID;
	protected AbsoluteDate goodAfterTime;
	/**
	 * Starts as an empty list and stays non-null while only the setter and clone replace it;
	 * isSetExecutionConditions, the count and the contains check all call methods on it without a
	 * null test.
	 */
	protected List<ExecutionCondition> executionConditions = new ArrayList<ExecutionCondition>();
	/**
	 * Kept non-null the same way; toString(Order) prints it whenever it is non-null, even when
	 * empty.
	 */
	protected List<TradingCondition> tradingConditions = new ArrayList<TradingCondition>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	/**
	 * Reference getters and setters in this class follow one pattern: the setter stores the given
	 * reference without copying, null clears the field, and the matching isSet method is a plain
	 * null test.
	 */
	public OrdType getOrdType() {
		return ordType;
	}

	public void setOrdType(OrdType value) {
		ordType = value;
	}

	/**
	 * Like most reference-field isSet methods here, this one is not declared in Order, so code
	 * holding only an Order tests the getter for null instead, as toString(Order) does.
	 */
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

	public OrdStatus getOrdStatus() {
		return ordStatus;
	}

	public void setOrdStatus(OrdStatus value) {
		ordStatus = value;
	}

	public boolean isSetOrdStatus() {
		return ordStatus != null;
	}

	public DateField getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(DateField value) {
		creationDate = value;
	}

	public boolean isSetCreationDate() {
		return creationDate != null;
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

	public DateField getInitialDate() {
		return initialDate;
	}

	public void setInitialDate(DateField value) {
		initialDate = value;
	}

	public boolean isSetInitialDate() {
		return initialDate != null;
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

	public UserID getClient() {
		return client;
	}

	public void setClient(UserID value) {
		client = value;
	}

	public boolean isSetClient() {
		return client != null;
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

	public Quantity getLeavesQuantity() {
		return leavesQuantity;
	}

	public void setLeavesQuantity(Quantity value) {
		leavesQuantity = value;
	}

	public boolean isSetLeavesQuantity() {
		return leavesQuantity != null;
	}

	public Quantity getCumulatedQuantity() {
		return cumulatedQuantity;
	}

	public void setCumulatedQuantity(Quantity value) {
		cumulatedQuantity = value;
	}

	public boolean isSetCumulatedQuantity() {
		return cumulatedQuantity != null;
	}

	public Price getStopPrice() {
		return stopPrice;
	}

	public void setStopPrice(Price value) {
		stopPrice = value;
	}

	public boolean isSetStopPrice() {
		return stopPrice != null;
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

	public Quantity getMinimumQuantity() {
		return minimumQuantity;
	}

	public void setMinimumQuantity(Quantity value) {
		minimumQuantity = value;
	}

	public boolean isSetMinimumQuantity() {
		return minimumQuantity != null;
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
	 * Returns 0 when unset, so a stored 0 and no value look the same here;
	 * isSetIcebergRefillPeriod separates them.
	 */
	public int getIcebergRefillPeriod() {
		return icebergRefillPeriod == null ? 0 : icebergRefillPeriod;
	}

	/**
	 * The int is boxed on store, so the field is never null again after this call; this setter
	 * cannot return it to unset.
	 */
	public void setIcebergRefillPeriod(int value) {
		icebergRefillPeriod = value;
	}

	public boolean isSetIcebergRefillPeriod() {
		return icebergRefillPeriod != null;
	}

	/**
	 * Same rule as getIcebergRefillPeriod: 0L while unset.
	 */
	public long getAcknowledgeOnTradeTimeout() {
		return acknowledgeOnTradeTimeout == null ? 0L : acknowledgeOnTradeTimeout;
	}

	/**
	 * Like setIcebergRefillPeriod, any call leaves the timeout set, zero included.
	 */
	public void setAcknowledgeOnTradeTimeout(long value) {
		acknowledgeOnTradeTimeout = value;
	}

	public boolean isSetAcknowledgeOnTradeTimeout() {
		return acknowledgeOnTradeTimeout != null;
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

	public ClientOrderID getClientOrderID() {
		return clientOrderID;
	}

	public void setClientOrderID(ClientOrderID value) {
		clientOrderID = value;
	}

	public boolean isSetClientOrderID() {
		return clientOrderID != null;
	}

	public ClientOrderID getOrigClientOrderID() {
		return origClientOrderID;
	}

	public void setOrigClientOrderID(ClientOrderID value) {
		origClientOrderID = value;
	}

	public boolean isSetOrigClientOrderID() {
		return origClientOrderID != null;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User value) {
		owner = value;
	}

	public boolean isSetOwner() {
		return owner != null;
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

	public Side getSide() {
		return side;
	}

	public void setSide(Side value) {
		side = value;
	}

	public boolean isSetSide() {
		return side != null;
	}

	public Distrib getDistrib() {
		return distrib;
	}

	public void setDistrib(Distrib value) {
		distrib = value;
	}

	public boolean isSetDistrib() {
		return distrib != null;
	}

	/**
	 * Answers false while unset; getLocallyTradable, getDark and getCircuitBroken follow the same
	 * rule.
	 */
	public boolean getIndicative() {
		return indicative == null ? false : indicative;
	}

	/**
	 * Boxes the primitive, so isSetIndicative is true afterwards even when the value is false.
	 */
	public void setIndicative(boolean value) {
		indicative = value;
	}

	public boolean isSetIndicative() {
		return indicative != null;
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

	public AbsoluteDate getExpireTimeStamp() {
		return expireTimeStamp;
	}

	public void setExpireTimeStamp(AbsoluteDate value) {
		expireTimeStamp = value;
	}

	public boolean isSetExpireTimeStamp() {
		return expireTimeStamp != null;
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

	public String getMatchingComment() {
		return matchingComment;
	}

	public void setMatchingComment(String value) {
		matchingComment = value;
	}

	public boolean isSetMatchingComment() {
		return matchingComment != null;
	}

	public ClientRFQID getClientRFQID() {
		return clientRFQID;
	}

	public void setClientRFQID(ClientRFQID value) {
		clientRFQID = value;
	}

	public boolean isSetClientRFQID() {
		return clientRFQID != null;
	}

	public RFQID getRFQID() {
		return rFQID;
	}

	public void setRFQID(RFQID value) {
		rFQID = value;
	}

	public boolean isSetRFQID() {
		return rFQID != null;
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

	public OrchestrationInformation getOrchestrationInformation() {
		return orchestrationInformation;
	}

	public void setOrchestrationInformation(OrchestrationInformation value) {
		orchestrationInformation = value;
	}

	public boolean isSetOrchestrationInformation() {
		return orchestrationInformation != null;
	}

	public NegoID getOrchestrationParentID() {
		return orchestrationParentID;
	}

	public void setOrchestrationParentID(NegoID value) {
		orchestrationParentID = value;
	}

	public boolean isSetOrchestrationParentID() {
		return orchestrationParentID != null;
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
	 * Holds the nested FailoverData by reference; toString(Order) prints it through its own
	 * toString.
	 */
	public FailoverData getFailoverData() {
		return failoverData;
	}

	public void setFailoverData(FailoverData value) {
		failoverData = value;
	}

	public boolean isSetFailoverData() {
		return failoverData != null;
	}

	public boolean getDark() {
		return dark == null ? false : dark;
	}

	/**
	 * Any call makes dark non-null, so toString(Order) prints dark=false after setDark(false) but
	 * nothing for dark before the first call.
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

	/**
	 * A plain null test, so for an OrderBean the isSetPeggingKey check in toString(Order) gives
	 * the same result as testing the getter for null.
	 */
	public boolean isSetPeggingKey() {
		return peggingKey != null;
	}

	public UserID getLastOperatorID() {
		return lastOperatorID;
	}

	public void setLastOperatorID(UserID value) {
		lastOperatorID = value;
	}

	public boolean isSetLastOperatorID() {
		return lastOperatorID != null;
	}

	public String getText() {
		return text;
	}

	public void setText(String value) {
		text = value;
	}

	public boolean isSetText() {
		return text != null;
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

	public STCurrency getCurrency() {
		return currency;
	}

	public void setCurrency(STCurrency value) {
		currency = value;
	}

	public boolean isSetCurrency() {
		return currency != null;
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

	public Price getAvgPx() {
		return avgPx;
	}

	public void setAvgPx(Price value) {
		avgPx = value;
	}

	public boolean isSetAvgPx() {
		return avgPx != null;
	}

	public LastLiquidityInd getLastLiquidityInd() {
		return lastLiquidityInd;
	}

	public void setLastLiquidityInd(LastLiquidityInd value) {
		lastLiquidityInd = value;
	}

	public boolean isSetLastLiquidityInd() {
		return lastLiquidityInd != null;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	public boolean isSetReason() {
		return reason != null;
	}

	public String getExternalClientOrderIDPrefix() {
		return externalClientOrderIDPrefix;
	}

	public void setExternalClientOrderIDPrefix(String value) {
		externalClientOrderIDPrefix = value;
	}

	public boolean isSetExternalClientOrderIDPrefix() {
		return externalClientOrderIDPrefix != null;
	}

	public SecurityID getMultiLegSecurityReference() {
		return multiLegSecurityReference;
	}

	public void setMultiLegSecurityReference(SecurityID value) {
		multiLegSecurityReference = value;
	}

	public boolean isSetMultiLegSecurityReference() {
		return multiLegSecurityReference != null;
	}

	public NegotiationID getNegotiationID() {
		return negotiationID;
	}

	public void setNegotiationID(NegotiationID value) {
		negotiationID = value;
	}

	public boolean isSetNegotiationID() {
		return negotiationID != null;
	}

	public ExecutionID getExecID() {
		return execID;
	}

	public void setExecID(ExecutionID value) {
		execID = value;
	}

	public boolean isSetExecID() {
		return execID != null;
	}

	public Price getPegPrice() {
		return pegPrice;
	}

	public void setPegPrice(Price value) {
		pegPrice = value;
	}

	public boolean isSetPegPrice() {
		return pegPrice != null;
	}

	/**
	 * Unset reads as false; isSetCircuitBroken is what toString(Order) checks before printing the
	 * flag.
	 */
	public boolean getCircuitBroken() {
		return circuitBroken == null ? false : circuitBroken;
	}

	public void setCircuitBroken(boolean value) {
		circuitBroken = value;
	}

	public boolean isSetCircuitBroken() {
		return circuitBroken != null;
	}

	public TriggerPriceType getTriggerPriceType() {
		return triggerPriceType;
	}

	public void setTriggerPriceType(TriggerPriceType value) {
		triggerPriceType = value;
	}

	public boolean isSetTriggerPriceType() {
		return triggerPriceType != null;
	}

	public StrategyID getStrategyID() {
		return strategyID;
	}

	public void setStrategyID(StrategyID value) {
		strategyID = value;
	}

	/**
	 * Declared in Order as well, which lets toString(Order) call it on any implementation.
	 */
	public boolean isSetStrategyID() {
		return strategyID != null;
	}

	public ClientStrategyID getClientStrategyID() {
		return clientStrategyID;
	}

	public void setClientStrategyID(ClientStrategyID value) {
		clientStrategyID = value;
	}

	public boolean isSetClientStrategyID() {
		return clientStrategyID != null;
	}

	public AbsoluteDate getGoodAfterTime() {
		return goodAfterTime;
	}

	public void setGoodAfterTime(AbsoluteDate value) {
		goodAfterTime = value;
	}

	public boolean isSetGoodAfterTime() {
		return goodAfterTime != null;
	}

	/**
	 * Returns the live list, not a copy: adding through it changes this order and what
	 * isSetExecutionConditions and getExecutionConditionCount report.
	 */
	public List<ExecutionCondition> getExecutionConditions() {
		return executionConditions;
	}

	/**
	 * Copies the given list, so the caller may keep changing its own list without affecting this
	 * order; null becomes a new empty list rather than a null field.
	 */
	public void setExecutionConditions(List<ExecutionCondition> values) {
		executionConditions = values == null ? new ArrayList<ExecutionCondition>() : new ArrayList<ExecutionCondition>(values);
	}

	/**
	 * True only for a non-empty list, so after setExecutionConditions with an empty list or null
	 * this still reports false.
	 */
	public boolean isSetExecutionConditions() {
		return !executionConditions.isEmpty();
	}

	public int getExecutionConditionCount() {
		return executionConditions.size();
	}

	/**
	 * Uses ArrayList.contains, so matching goes through ExecutionCondition's equals, and a null
	 * argument finds a stored null.
	 */
	public boolean hasExecutionCondition(ExecutionCondition elt) {
		return executionConditions.contains(elt);
	}

	/**
	 * No duplicate check: adding the same condition twice makes getExecutionConditionCount grow by
	 * two.
	 */
	public void addExecutionCondition(ExecutionCondition elt) {
		executionConditions.add(elt);
	}

	/**
	 * Appends in the given order after existing entries; unlike the setter it does not accept
	 * null, since ArrayList.addAll throws NullPointerException for a null collection.
	 */
	public void appendExecutionConditions(List<ExecutionCondition> values) {
		executionConditions.addAll(values);
	}

	/**
	 * Live list, like getExecutionConditions; with no add or count helpers for trading conditions,
	 * callers edit through this list or replace it with the setter.
	 */
	public List<TradingCondition> getTradingConditions() {
		return tradingConditions;
	}

	/**
	 * Same copying and null handling as setExecutionConditions.
	 */
	public void setTradingConditions(List<TradingCondition> values) {
		tradingConditions = values == null ? new ArrayList<TradingCondition>() : new ArrayList<TradingCondition>(values);
	}

	/**
	 * Non-empty test, so an empty list reads as unset even though toString(Order) still prints it.
	 */
	public boolean isSetTradingConditions() {
		return !tradingConditions.isEmpty();
	}

	/**
	 * Each list is copied into a new ArrayList so adding or removing entries on the copy leaves
	 * this order's lists unchanged; the elements are not copied and stay shared.
	 */
	@Override
	public OrderBean clone() {
		OrderBean copy = (OrderBean) super.clone();
		copy.executionConditions = new ArrayList<ExecutionCondition>(executionConditions);
		copy.tradingConditions = new ArrayList<TradingCondition>(tradingConditions);
		return copy;
	}

	@Override
	public String toString() {
		// Delegates to the static form so every Order prints in one format; the name comes from
		// the runtime class, so a subclass shows its own name.
		return toString(this);
	}

	/**
	 * Simple class name of the structure followed by its set fields.
	 */
	public static String toString(Order o) {
		// o must not be null, since getClass is called on it first.
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		// Marks the position just after the opening brace, used below to decide whether a
		// separator is needed.
		int start = sb.length();
		if (o.getOrdType() != null) {
			// The separator test compares the current length with start, so the first field
			// written gets no comma and each later one gets a leading comma and space: with
			// ordType and side set the text is OrderBean{ordType=..., side=...,
			// tradingConditions=[]}.
			sb.append(sb.length() > start ? ", " : "").append("ordType=").append(o.getOrdType());
		}
		if (o.getTimeInForce() != null) {
			sb.append(sb.length() > start ? ", " : "").append("timeInForce=").append(o.getTimeInForce());
		}
		if (o.getOrdStatus() != null) {
			sb.append(sb.length() > start ? ", " : "").append("ordStatus=").append(o.getOrdStatus());
		}
		if (o.getCreationDate() != null) {
			sb.append(sb.length() > start ? ", " : "").append("creationDate=").append(o.getCreationDate());
		}
		if (o.getDate() != null) {
			sb.append(sb.length() > start ? ", " : "").append("date=").append(o.getDate());
		}
		if (o.getInitialDate() != null) {
			sb.append(sb.length() > start ? ", " : "").append("initialDate=").append(o.getInitialDate());
		}
		if (o.getTimeStamp() != null) {
			sb.append(sb.length() > start ? ", " : "").append("timeStamp=").append(o.getTimeStamp());
		}
		if (o.getClient() != null) {
			sb.append(sb.length() > start ? ", " : "").append("client=").append(o.getClient());
		}
		if (o.getQuantity() != null) {
			sb.append(sb.length() > start ? ", " : "").append("quantity=").append(o.getQuantity());
		}
		if (o.getLeavesQuantity() != null) {
			sb.append(sb.length() > start ? ", " : "").append("leavesQuantity=").append(o.getLeavesQuantity());
		}
		if (o.getCumulatedQuantity() != null) {
			sb.append(sb.length() > start ? ", " : "").append("cumulatedQuantity=").append(o.getCumulatedQuantity());
		}
		if (o.getStopPrice() != null) {
			sb.append(sb.length() > start ? ", " : "").append("stopPrice=").append(o.getStopPrice());
		}
		if (o.getDiscretionOffsetValue() != null) {
			sb.append(sb.length() > start ? ", " : "").append("discretionOffsetValue=").append(o.getDiscretionOffsetValue());
		}
		if (o.getMinimumQuantity() != null) {
			sb.append(sb.length() > start ? ", " : "").append("minimumQuantity=").append(o.getMinimumQuantity());
		}
		if (o.getIcebergPeak() != null) {
			sb.append(sb.length() > start ? ", " : "").append("icebergPeak=").append(o.getIcebergPeak());
		}
		// Boxed fields are tested with isSet rather than through their getters, so a refill period
		// explicitly set to 0 is printed while an unset one is skipped.
		if (o.isSetIcebergRefillPeriod()) {
			sb.append(sb.length() > start ? ", " : "").append("icebergRefillPeriod=").append(o.getIcebergRefillPeriod());
		}
		if (o.isSetAcknowledgeOnTradeTimeout()) {
			// Same rule, so a timeout set to 0 prints as acknowledgeOnTradeTimeout=0.
			sb.append(sb.length() > start ? ", " : "").append("acknowledgeOnTradeTimeout=").append(o.getAcknowledgeOnTradeTimeout());
		}
		if (o.getOrderID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("orderID=").append(o.getOrderID());
		}
		if (o.getClientOrderID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("clientOrderID=").append(o.getClientOrderID());
		}
		if (o.getOrigClientOrderID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("origClientOrderID=").append(o.getOrigClientOrderID());
		}
		if (o.getOwner() != null) {
			sb.append(sb.length() > start ? ", " : "").append("owner=").append(o.getOwner());
		}
		if (o.getSecurityDefinition() != null) {
			sb.append(sb.length() > start ? ", " : "").append("securityDefinition=").append(o.getSecurityDefinition());
		}
		if (o.getSide() != null) {
			sb.append(sb.length() > start ? ", " : "").append("side=").append(o.getSide());
		}
		if (o.getDistrib() != null) {
			sb.append(sb.length() > start ? ", " : "").append("distrib=").append(o.getDistrib());
		}
		// Flags use the isSet test too, so indicative=false appears only when the flag was
		// explicitly set.
		if (o.isSetIndicative()) {
			sb.append(sb.length() > start ? ", " : "").append("indicative=").append(o.getIndicative());
		}
		if (o.isSetLocallyTradable()) {
			sb.append(sb.length() > start ? ", " : "").append("locallyTradable=").append(o.getLocallyTradable());
		}
		if (o.getExpireTimeStamp() != null) {
			sb.append(sb.length() > start ? ", " : "").append("expireTimeStamp=").append(o.getExpireTimeStamp());
		}
		if (o.getCounterpartMsg() != null) {
			sb.append(sb.length() > start ? ", " : "").append("counterpartMsg=").append(o.getCounterpartMsg());
		}
		if (o.getMatchingComment() != null) {
			sb.append(sb.length() > start ? ", " : "").append("matchingComment=").append(o.getMatchingComment());
		}
		if (o.getClientRFQID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("clientRFQID=").append(o.getClientRFQID());
		}
		if (o.getRFQID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("rFQID=").append(o.getRFQID());
		}
		if (o.getMDEntryID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("mDEntryID=").append(o.getMDEntryID());
		}
		if (o.getOrchestrationInformation() != null) {
			// Nested structures print through their own toString, so information with the flag set
			// shows as
			// orchestrationInformation=OrchestrationInformation{reportChildOrdersLifecycle=true}.
			sb.append(sb.length() > start ? ", " : "").append("orchestrationInformation=").append(o.getOrchestrationInformation());
		}
		if (o.getOrchestrationParentID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("orchestrationParentID=").append(o.getOrchestrationParentID());
		}
		if (o.getExecAuthority() != null) {
			sb.append(sb.length() > start ? ", " : "").append("execAuthority=").append(o.getExecAuthority());
		}
		if (o.getFailoverData() != null) {
			sb.append(sb.length() > start ? ", " : "").append("failoverData=").append(o.getFailoverData());
		}
		if (o.isSetDark()) {
			sb.append(sb.length() > start ? ", " : "").append("dark=").append(o.getDark());
		}
		// Pegging key, strategy ID and client strategy ID use the isSet methods Order declares,
		// while the other reference fields are tested for null through their getters.
		if (o.isSetPeggingKey()) {
			sb.append(sb.length() > start ? ", " : "").append("peggingKey=").append(o.getPeggingKey());
		}
		if (o.getLastOperatorID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("lastOperatorID=").append(o.getLastOperatorID());
		}
		if (o.getText() != null) {
			sb.append(sb.length() > start ? ", " : "").append("text=").append(o.getText());
		}
		if (o.getTransactTimeStamp() != null) {
			sb.append(sb.length() > start ? ", " : "").append("transactTimeStamp=").append(o.getTransactTimeStamp());
		}
		if (o.getCurrency() != null) {
			sb.append(sb.length() > start ? ", " : "").append("currency=").append(o.getCurrency());
		}
		if (o.getPrice() != null) {
			sb.append(sb.length() > start ? ", " : "").append("price=").append(o.getPrice());
		}
		if (o.getAvgPx() != null) {
			sb.append(sb.length() > start ? ", " : "").append("avgPx=").append(o.getAvgPx());
		}
		if (o.getLastLiquidityInd() != null) {
			sb.append(sb.length() > start ? ", " : "").append("lastLiquidityInd=").append(o.getLastLiquidityInd());
		}
		if (o.getExternalClientOrderIDPrefix() != null) {
			sb.append(sb.length() > start ? ", " : "").append("externalClientOrderIDPrefix=").append(o.getExternalClientOrderIDPrefix());
		}
		if (o.getMultiLegSecurityReference() != null) {
			sb.append(sb.length() > start ? ", " : "").append("multiLegSecurityReference=").append(o.getMultiLegSecurityReference());
		}
		if (o.getNegotiationID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("negotiationID=").append(o.getNegotiationID());
		}
		if (o.getExecID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("execID=").append(o.getExecID());
		}
		if (o.getPegPrice() != null) {
			sb.append(sb.length() > start ? ", " : "").append("pegPrice=").append(o.getPegPrice());
		}
		// Same isSet rule as the other flags, so circuitBroken=false appears only after an
		// explicit set.
		if (o.isSetCircuitBroken()) {
			sb.append(sb.length() > start ? ", " : "").append("circuitBroken=").append(o.getCircuitBroken());
		}
		if (o.getTriggerPriceType() != null) {
			sb.append(sb.length() > start ? ", " : "").append("triggerPriceType=").append(o.getTriggerPriceType());
		}
		if (o.isSetStrategyID()) {
			sb.append(sb.length() > start ? ", " : "").append("strategyID=").append(o.getStrategyID());
		}
		if (o.isSetClientStrategyID()) {
			sb.append(sb.length() > start ? ", " : "").append("clientStrategyID=").append(o.getClientStrategyID());
		}
		if (o.getGoodAfterTime() != null) {
			sb.append(sb.length() > start ? ", " : "").append("goodAfterTime=").append(o.getGoodAfterTime());
		}
		// Printed only when at least one execution condition exists, since
		// isSetExecutionConditions is a non-empty test.
		if (o.isSetExecutionConditions()) {
			// The list prints in ArrayList form, each element through its own toString, for
			// example executionConditions=[a, b].
			sb.append(sb.length() > start ? ", " : "").append("executionConditions=").append(o.getExecutionConditions());
		}
		// Tested for null rather than emptiness, so an OrderBean with nothing else set still
		// prints as OrderBean{tradingConditions=[]}.
		if (o.getTradingConditions() != null) {
			sb.append(sb.length() > start ? ", " : "").append("tradingConditions=").append(o.getTradingConditions());
		}
		// The closing brace is added even when no field was written, giving a bare Name{} for an
		// Order whose trading conditions list is null and whose other fields are all unset.
		return sb.append('}').toString();
	}
}
