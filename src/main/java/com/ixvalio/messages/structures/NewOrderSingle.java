/*
 * Holds every attribute of one new order as a mutable message: identifiers, side, quantities,
 * prices, iceberg and visibility settings, timing, conditions, routing data and links to a request
 * for quote. Object fields are null until set, and each has an isSet method that tests for null.
 * Boxed numeric and boolean fields read as 0 or false when unset, so isSet is the only way to tell
 * unset from an explicit zero or false. The two condition lists are never null, and clone gives
 * the copy its own lists.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DiscretionOffsetValue;
import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.MDEntryID;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.PeggingKey;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.STCurrency;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TimeInForce;
import com.ixvalio.messages.fields.TradingCondition;
import com.ixvalio.messages.fields.TriggerPriceType;
import com.ixvalio.messages.fields.UserID;

import java.util.ArrayList;
import java.util.List;

/**
 * A new order sent by a client or routed by an orchestrator.
 */
public class NewOrderSingle extends AbstractMessage implements SecurityMessage {

	/**
	 * Returned by getCodecType; 61 differs from the numbers used by the other message classes
	 * shown.
	 */
	public static final short CODEC_TYPE = 61;

	private SecurityDefinition securityDefinition;
	private ClientOrderID clOrdID;
	/**
	 * Same type as clOrdID; the two are stored and printed separately, and nothing in this class
	 * links or checks one against the other.
	 */
	private ClientOrderID origClOrdID;
	private OrderID orderID;
	private Side side;
	private UserID client;
	private STCurrency currency;
	private MDEntryID mdEntryID;
	private Quantity orderQty;
	/**
	 * orderQty and minQty are independent fields; this class does not compare them.
	 */
	private Quantity minQty;
	private Price stopPx;
	private DiscretionOffsetValue discretionOffsetValue;
	private Quantity icebergPeak;
	private Distrib distrib;
	/**
	 * This Integer, the three Booleans after it and acknowledgeOnTradeTimeout are boxed so that
	 * null can mean not set.
	 */
	private Integer icebergRefillPeriod;
	private Boolean dark;
	private Boolean indicative;
	private Boolean suspended;
	private Price price;
	private DateField transactTimeStamp;
	private OrdType ordType;
	/**
	 * A Long rather than an Integer, so its getter returns a long and defaults to 0L.
	 */
	private Long acknowledgeOnTradeTimeout;
	private TimeInForce timeInForce;
	private List<ExecutionCondition> executionConditions = new ArrayList<ExecutionCondition>();
	private List<TradingCondition> tradingConditions = new ArrayList<TradingCondition>();
	private String text;
	private String counterpartMsg;
	private OrchestrationInformation orchestrationInformation;
	/**
	 * The expiry and good-after times are AbsoluteDate structures, while transactTimeStamp is a
	 * DateField.
	 */
	private AbsoluteDate expireTimeStamp;
	private AbsoluteDate goodAfterTime;
	private PeggingKey peggingKey;
	private TriggerPriceType triggerPriceType;
	private UserID execAuthority;
	/**
	 * rfqid and clientRFQID are separate types set independently; either, both or neither may be
	 * present.
	 */
	private RFQID rfqid;
	private ClientRFQID clientRFQID;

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

	public OrderID getOrderID() {
		return orderID;
	}

	public void setOrderID(OrderID value) {
		orderID = value;
	}

	public boolean isSetOrderID() {
		return orderID != null;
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

	public MDEntryID getMDEntryID() {
		return mdEntryID;
	}

	public void setMDEntryID(MDEntryID value) {
		mdEntryID = value;
	}

	public boolean isSetMDEntryID() {
		return mdEntryID != null;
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

	public Distrib getDistrib() {
		return distrib;
	}

	public void setDistrib(Distrib value) {
		distrib = value;
	}

	public boolean isSetDistrib() {
		return distrib != null;
	}

	public int getIcebergRefillPeriod() {
		// An unset period reads as 0, the same as after setIcebergRefillPeriod(0); only
		// isSetIcebergRefillPeriod tells them apart.
		return icebergRefillPeriod == null ? 0 : icebergRefillPeriod;
	}

	public void setIcebergRefillPeriod(int value) {
		icebergRefillPeriod = value;
	}

	public boolean isSetIcebergRefillPeriod() {
		return icebergRefillPeriod != null;
	}

	public boolean getDark() {
		// Unset reads as false; dark, indicative and suspended all share this default.
		return dark == null ? false : dark;
	}

	public void setDark(boolean value) {
		dark = value;
	}

	public boolean isSetDark() {
		return dark != null;
	}

	public boolean getIndicative() {
		return indicative == null ? false : indicative;
	}

	public void setIndicative(boolean value) {
		indicative = value;
	}

	public boolean isSetIndicative() {
		return indicative != null;
	}

	public boolean getSuspended() {
		return suspended == null ? false : suspended;
	}

	public void setSuspended(boolean value) {
		suspended = value;
	}

	public boolean isSetSuspended() {
		return suspended != null;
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

	public DateField getTransactTimeStamp() {
		return transactTimeStamp;
	}

	public void setTransactTimeStamp(DateField value) {
		transactTimeStamp = value;
	}

	public boolean isSetTransactTimeStamp() {
		return transactTimeStamp != null;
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

	public long getAcknowledgeOnTradeTimeout() {
		// A fresh order returns 0 here while isSetAcknowledgeOnTradeTimeout is false.
		return acknowledgeOnTradeTimeout == null ? 0L : acknowledgeOnTradeTimeout;
	}

	public void setAcknowledgeOnTradeTimeout(long value) {
		acknowledgeOnTradeTimeout = value;
	}

	public boolean isSetAcknowledgeOnTradeTimeout() {
		return acknowledgeOnTradeTimeout != null;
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

	public List<ExecutionCondition> getExecutionConditions() {
		// Returns the live list, so changes made through it become part of this order and are
		// carried into later clones.
		return executionConditions;
	}

	public void setExecutionConditions(List<ExecutionCondition> values) {
		// Copies the argument; null gives an empty list, so setExecutionConditions(null) clears
		// the conditions instead of leaving a null field.
		executionConditions = values == null ? new ArrayList<ExecutionCondition>() : new ArrayList<ExecutionCondition>(values);
	}

	public int getExecutionConditionCount() {
		// Counts every entry, duplicates included, since the list does not filter them.
		return executionConditions.size();
	}

	public boolean isSetExecutionConditions() {
		// At least one condition counts as set; an empty list reads as unset.
		return !executionConditions.isEmpty();
	}

	public List<TradingCondition> getTradingConditions() {
		return tradingConditions;
	}

	public void setTradingConditions(List<TradingCondition> values) {
		// Follows the same copy and null rules as setExecutionConditions.
		tradingConditions = values == null ? new ArrayList<TradingCondition>() : new ArrayList<TradingCondition>(values);
	}

	public int getTradingConditionCount() {
		// Trading conditions have no isSet method; a count of 0 is the empty case.
		return tradingConditions.size();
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

	public String getCounterpartMsg() {
		return counterpartMsg;
	}

	public void setCounterpartMsg(String value) {
		counterpartMsg = value;
	}

	public boolean isSetCounterpartMsg() {
		return counterpartMsg != null;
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

	public AbsoluteDate getExpireTimeStamp() {
		return expireTimeStamp;
	}

	public void setExpireTimeStamp(AbsoluteDate value) {
		expireTimeStamp = value;
	}

	public boolean isSetExpireTimeStamp() {
		return expireTimeStamp != null;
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

	public PeggingKey getPeggingKey() {
		return peggingKey;
	}

	public void setPeggingKey(PeggingKey value) {
		peggingKey = value;
	}

	public boolean isSetPeggingKey() {
		return peggingKey != null;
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

	public UserID getExecAuthority() {
		return execAuthority;
	}

	public void setExecAuthority(UserID value) {
		execAuthority = value;
	}

	public boolean isSetExecAuthority() {
		return execAuthority != null;
	}

	public RFQID getRFQID() {
		return rfqid;
	}

	public void setRFQID(RFQID value) {
		rfqid = value;
	}

	public boolean isSetRFQID() {
		return rfqid != null;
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

	@Override
	public NewOrderSingle clone() {
		NewOrderSingle copy = (NewOrderSingle) super.clone();
		// Each list is copied into a new ArrayList, so adding or removing conditions on the copy
		// leaves the original's lists unchanged; the condition objects themselves are shared.
		copy.executionConditions = new ArrayList<>(executionConditions);
		copy.tradingConditions = new ArrayList<>(tradingConditions);
		return copy;
	}

	@Override
	public String toString() {
		// Each set field appends ", name=value", and the order of the checks below fixes the order
		// of the output.
		StringBuilder sb = new StringBuilder();
		if (securityDefinition != null) {
			sb.append(", securityDefinition=").append(securityDefinition);
		}
		if (clOrdID != null) {
			sb.append(", clOrdID=").append(clOrdID);
		}
		if (origClOrdID != null) {
			sb.append(", origClOrdID=").append(origClOrdID);
		}
		if (orderID != null) {
			sb.append(", orderID=").append(orderID);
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
		if (mdEntryID != null) {
			sb.append(", mdEntryID=").append(mdEntryID);
		}
		if (orderQty != null) {
			sb.append(", orderQty=").append(orderQty);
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
		if (distrib != null) {
			sb.append(", distrib=").append(distrib);
		}
		if (icebergRefillPeriod != null) {
			sb.append(", icebergRefillPeriod=").append(icebergRefillPeriod);
		}
		if (dark != null) {
			sb.append(", dark=").append(dark);
		}
		if (indicative != null) {
			sb.append(", indicative=").append(indicative);
		}
		if (suspended != null) {
			sb.append(", suspended=").append(suspended);
		}
		if (price != null) {
			sb.append(", price=").append(price);
		}
		if (transactTimeStamp != null) {
			sb.append(", transactTimeStamp=").append(transactTimeStamp);
		}
		if (ordType != null) {
			sb.append(", ordType=").append(ordType);
		}
		if (acknowledgeOnTradeTimeout != null) {
			sb.append(", acknowledgeOnTradeTimeout=").append(acknowledgeOnTradeTimeout);
		}
		if (timeInForce != null) {
			sb.append(", timeInForce=").append(timeInForce);
		}
		// Empty lists are left out of the output, just as null fields are.
		if (!executionConditions.isEmpty()) {
			sb.append(", executionConditions=").append(executionConditions);
		}
		if (!tradingConditions.isEmpty()) {
			sb.append(", tradingConditions=").append(tradingConditions);
		}
		if (text != null) {
			sb.append(", text=").append(text);
		}
		if (counterpartMsg != null) {
			sb.append(", counterpartMsg=").append(counterpartMsg);
		}
		if (orchestrationInformation != null) {
			sb.append(", orchestrationInformation=").append(orchestrationInformation);
		}
		if (expireTimeStamp != null) {
			sb.append(", expireTimeStamp=").append(expireTimeStamp);
		}
		if (goodAfterTime != null) {
			sb.append(", goodAfterTime=").append(goodAfterTime);
		}
		if (peggingKey != null) {
			sb.append(", peggingKey=").append(peggingKey);
		}
		if (triggerPriceType != null) {
			sb.append(", triggerPriceType=").append(triggerPriceType);
		}
		if (execAuthority != null) {
			sb.append(", execAuthority=").append(execAuthority);
		}
		if (rfqid != null) {
			sb.append(", rfqid=").append(rfqid);
		}
		if (clientRFQID != null) {
			sb.append(", clientRFQID=").append(clientRFQID);
		}
		// With side and price set, the text is NewOrderSingle{side=..., price=...}; with nothing
		// set it is NewOrderSingle{}.
		return "NewOrderSingle{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
