/*
 * Carries the full state of one order as reported after an event: identifiers, parties, order
 * terms, prices, quantities, timestamps, flags and two lists of conditions. Object fields are
 * nullable and paired with an isSet null check. The long and boolean fields are boxed so their
 * getters can return 0 or false for an unset value while isSet still tells the difference. The two
 * lists are never null, clone gives the copy its own lists, and toString prints the set fields in
 * declaration order, skipping empty lists.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.ClientStrategyID;
import com.ixvalio.messages.fields.CxlRejResponseTo;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DiscretionOffsetValue;
import com.ixvalio.messages.fields.ExecType;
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
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TradingCondition;
import com.ixvalio.messages.fields.Trigger;
import com.ixvalio.messages.fields.TriggerPriceType;
import com.ixvalio.messages.fields.UserID;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of an order sent back to its owner after each event.
 */
public class ExecutionReport extends AbstractMessage implements SecurityMessage {

	/**
	 * Value getCodecType returns for every instance of this class.
	 */
	public static final short CODEC_TYPE = 62;

	/**
	 * Nested structure held by reference; this class's clone adds no copy of it, unlike the two
	 * lists.
	 */
	private SecurityDefinition securityDefinition;
	private ExecutionID execID;
	private ExecType execType;
	private OrdStatus ordStatus;
	private OrderID orderID;
	/**
	 * clOrdID and origClOrdID share the ClientOrderID type, so one can be passed where the other
	 * is meant without a compile error.
	 */
	private ClientOrderID clOrdID;
	private ClientOrderID origClOrdID;
	/**
	 * Six UserID fields follow, so the type alone does not tell which party a value belongs to;
	 * use each field's own accessors.
	 */
	private UserID ownerID;
	private UserID lastOperatorID;
	private UserID client;
	private UserID execAuthority;
	private UserID counterpart;
	private UserID counterpartClient;
	/**
	 * Order terms, each an independent nullable reference; nothing in this class checks that they
	 * agree with one another.
	 */
	private Side side;
	private OrdType ordType;
	private TimeInForce timeInForce;
	private STCurrency currency;
	/**
	 * Five Price fields, each stored as given; this class computes none of them from the others.
	 */
	private Price price;
	private Price stopPx;
	private Price avgPx;
	private Price pegPrice;
	private Price lastPx;
	/**
	 * Six Quantity fields, stored as given; setting one never updates another.
	 */
	private Quantity orderQty;
	private Quantity cumQty;
	private Quantity leavesQty;
	private Quantity minQty;
	private Quantity icebergPeak;
	private Quantity lastShares;
	private DiscretionOffsetValue discretionOffsetValue;
	private PeggingKey peggingKey;
	private TriggerPriceType triggerPriceType;
	private MDEntryID mdEntryID;
	/**
	 * Identifiers tying the order to other objects; RFQID and ClientRFQID, StrategyID and
	 * ClientStrategyID are distinct types, so a server id cannot be stored in its client
	 * counterpart.
	 */
	private RFQID rfqid;
	private ClientRFQID clientRFQID;
	private TradeID tradeID;
	private NegotiationID negotiationID;
	private StrategyID strategyID;
	private ClientStrategyID clientStrategyID;
	/**
	 * Typed NegoID, unlike negotiationID which is a NegotiationID, so the two cannot be assigned
	 * to each other.
	 */
	private NegoID orchestrationParentID;
	/**
	 * A SecurityID held apart from securityDefinition; nothing here keeps the two consistent.
	 */
	private SecurityID multiLegSecurityReference;
	/**
	 * Independent nullable references with isSet checks; none has a default value.
	 */
	private LastLiquidityInd lastLiquidityInd;
	private CxlRejResponseTo cxlRejResponseTo;
	private Trigger trigger;
	/**
	 * Six DateField timestamps set independently; goodAfterTime below is an AbsoluteDate instead,
	 * so it cannot be swapped with them.
	 */
	private DateField transactTimeStamp;
	private DateField orderCreationDate;
	private DateField orderDate;
	private DateField initOrderDate;
	private DateField orderTimeStamp;
	private DateField expireTimeStamp;
	private AbsoluteDate goodAfterTime;
	/**
	 * This and the next three fields are boxed so null means unset; their getters turn null into
	 * 0L or false, so isSet must be checked before a 0 or false is taken as a real value.
	 */
	private Long acknowledgeOnTradeTimeout;
	private Boolean dark;
	private Long roundtripTime;
	private Long storageTime;
	/**
	 * Free text fields, printed as they are by toString.
	 */
	private String text;
	private String reason;
	private String counterpartMsg;
	/**
	 * Never null: the initializer, setExecutionConditions and clone each supply a list, so
	 * toString can call isEmpty without a null check.
	 */
	private List<ExecutionCondition> executionConditions = new ArrayList<ExecutionCondition>();
	/**
	 * Same never-null rule; there is no single-element add method, so callers add through
	 * getTradingConditions or replace the list with setTradingConditions.
	 */
	private List<TradingCondition> tradingConditions = new ArrayList<TradingCondition>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition value) {
		// A null argument clears the field, after which isSetSecurityDefinition returns false; the
		// same holds for every object-typed setter in this class.
		securityDefinition = value;
	}

	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	public ExecutionID getExecID() {
		return execID;
	}

	public void setExecID(ExecutionID value) {
		// Setters store the reference as given, so later changes the caller makes to that object
		// show through this report.
		execID = value;
	}

	public boolean isSetExecID() {
		return execID != null;
	}

	public ExecType getExecType() {
		return execType;
	}

	public void setExecType(ExecType value) {
		execType = value;
	}

	public boolean isSetExecType() {
		return execType != null;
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

	public UserID getLastOperatorID() {
		return lastOperatorID;
	}

	public void setLastOperatorID(UserID value) {
		lastOperatorID = value;
	}

	public boolean isSetLastOperatorID() {
		return lastOperatorID != null;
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

	public UserID getCounterpart() {
		return counterpart;
	}

	public void setCounterpart(UserID value) {
		counterpart = value;
	}

	public boolean isSetCounterpart() {
		return counterpart != null;
	}

	public UserID getCounterpartClient() {
		return counterpartClient;
	}

	public void setCounterpartClient(UserID value) {
		counterpartClient = value;
	}

	public boolean isSetCounterpartClient() {
		return counterpartClient != null;
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side value) {
		// Stored without any check against ordType, price or other terms; combinations are never
		// validated here.
		side = value;
	}

	public boolean isSetSide() {
		return side != null;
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
		// No rounding or conversion happens here; the currency is a separate field and is not
		// attached to the price.
		price = value;
	}

	public boolean isSetPrice() {
		return price != null;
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

	public Price getAvgPx() {
		return avgPx;
	}

	public void setAvgPx(Price value) {
		avgPx = value;
	}

	public boolean isSetAvgPx() {
		return avgPx != null;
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

	public Price getLastPx() {
		return lastPx;
	}

	public void setLastPx(Price value) {
		lastPx = value;
	}

	public boolean isSetLastPx() {
		return lastPx != null;
	}

	public Quantity getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(Quantity value) {
		// Setting orderQty leaves cumQty and leavesQty as they were.
		orderQty = value;
	}

	public boolean isSetOrderQty() {
		return orderQty != null;
	}

	public Quantity getCumQty() {
		return cumQty;
	}

	public void setCumQty(Quantity value) {
		cumQty = value;
	}

	public boolean isSetCumQty() {
		return cumQty != null;
	}

	public Quantity getLeavesQty() {
		return leavesQty;
	}

	public void setLeavesQty(Quantity value) {
		leavesQty = value;
	}

	public boolean isSetLeavesQty() {
		return leavesQty != null;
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

	public Quantity getIcebergPeak() {
		return icebergPeak;
	}

	public void setIcebergPeak(Quantity value) {
		icebergPeak = value;
	}

	public boolean isSetIcebergPeak() {
		return icebergPeak != null;
	}

	public Quantity getLastShares() {
		return lastShares;
	}

	public void setLastShares(Quantity value) {
		lastShares = value;
	}

	public boolean isSetLastShares() {
		return lastShares != null;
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

	public MDEntryID getMDEntryID() {
		// Accessors are named MDEntryID while the field and the toString label are mdEntryID.
		return mdEntryID;
	}

	public void setMDEntryID(MDEntryID value) {
		mdEntryID = value;
	}

	public boolean isSetMDEntryID() {
		return mdEntryID != null;
	}

	public RFQID getRFQID() {
		return rfqid;
	}

	public void setRFQID(RFQID value) {
		// Accessors use RFQID while the field is rfqid, and toString prints it under the label
		// rfqid.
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

	public TradeID getTradeID() {
		return tradeID;
	}

	public void setTradeID(TradeID value) {
		tradeID = value;
	}

	public boolean isSetTradeID() {
		return tradeID != null;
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

	public StrategyID getStrategyID() {
		return strategyID;
	}

	public void setStrategyID(StrategyID value) {
		strategyID = value;
	}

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

	public NegoID getOrchestrationParentID() {
		return orchestrationParentID;
	}

	public void setOrchestrationParentID(NegoID value) {
		orchestrationParentID = value;
	}

	public boolean isSetOrchestrationParentID() {
		return orchestrationParentID != null;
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

	public LastLiquidityInd getLastLiquidityInd() {
		return lastLiquidityInd;
	}

	public void setLastLiquidityInd(LastLiquidityInd value) {
		lastLiquidityInd = value;
	}

	public boolean isSetLastLiquidityInd() {
		return lastLiquidityInd != null;
	}

	public CxlRejResponseTo getCxlRejResponseTo() {
		return cxlRejResponseTo;
	}

	public void setCxlRejResponseTo(CxlRejResponseTo value) {
		cxlRejResponseTo = value;
	}

	public boolean isSetCxlRejResponseTo() {
		return cxlRejResponseTo != null;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public void setTrigger(Trigger value) {
		trigger = value;
	}

	public boolean isSetTrigger() {
		return trigger != null;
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

	public DateField getOrderCreationDate() {
		return orderCreationDate;
	}

	public void setOrderCreationDate(DateField value) {
		orderCreationDate = value;
	}

	public boolean isSetOrderCreationDate() {
		return orderCreationDate != null;
	}

	public DateField getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(DateField value) {
		orderDate = value;
	}

	public boolean isSetOrderDate() {
		return orderDate != null;
	}

	public DateField getInitOrderDate() {
		return initOrderDate;
	}

	public void setInitOrderDate(DateField value) {
		initOrderDate = value;
	}

	public boolean isSetInitOrderDate() {
		return initOrderDate != null;
	}

	public DateField getOrderTimeStamp() {
		return orderTimeStamp;
	}

	public void setOrderTimeStamp(DateField value) {
		orderTimeStamp = value;
	}

	public boolean isSetOrderTimeStamp() {
		return orderTimeStamp != null;
	}

	public DateField getExpireTimeStamp() {
		return expireTimeStamp;
	}

	public void setExpireTimeStamp(DateField value) {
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

	public long getAcknowledgeOnTradeTimeout() {
		// Returns 0L when unset, so an explicit 0 and an unset value read the same; only
		// isSetAcknowledgeOnTradeTimeout tells them apart.
		return acknowledgeOnTradeTimeout == null ? 0L : acknowledgeOnTradeTimeout;
	}

	public void setAcknowledgeOnTradeTimeout(long value) {
		// Autoboxes the primitive, so after this call isSet returns true even for 0, and this
		// setter cannot make the field unset again.
		acknowledgeOnTradeTimeout = value;
	}

	public boolean isSetAcknowledgeOnTradeTimeout() {
		return acknowledgeOnTradeTimeout != null;
	}

	public boolean getDark() {
		// Unset reads as false, the same as an explicit false; isSetDark tells them apart.
		return dark == null ? false : dark;
	}

	public void setDark(boolean value) {
		dark = value;
	}

	public boolean isSetDark() {
		return dark != null;
	}

	public long getRoundtripTime() {
		// Unset reads as 0L, as with acknowledgeOnTradeTimeout.
		return roundtripTime == null ? 0L : roundtripTime;
	}

	public void setRoundtripTime(long value) {
		roundtripTime = value;
	}

	public boolean isSetRoundtripTime() {
		return roundtripTime != null;
	}

	public long getStorageTime() {
		// Unset reads as 0L; isSetStorageTime tells that apart from a stored 0.
		return storageTime == null ? 0L : storageTime;
	}

	public void setStorageTime(long value) {
		storageTime = value;
	}

	public boolean isSetStorageTime() {
		return storageTime != null;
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

	public String getReason() {
		return reason;
	}

	public void setReason(String value) {
		reason = value;
	}

	public boolean isSetReason() {
		return reason != null;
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

	public List<ExecutionCondition> getExecutionConditions() {
		// Returns the live list, so additions through it change this report and show up in
		// toString.
		return executionConditions;
	}

	public void setExecutionConditions(List<ExecutionCondition> values) {
		// Copies the argument so the caller's list is not aliased; null resets it to an empty list
		// rather than storing null.
		executionConditions = values == null ? new ArrayList<ExecutionCondition>() : new ArrayList<ExecutionCondition>(values);
	}

	public void addExecutionCondition(ExecutionCondition value) {
		// Appends to the current list; after setExecutionConditions this adds to the internal
		// copy, not to the list that was passed in.
		executionConditions.add(value);
	}

	public List<TradingCondition> getTradingConditions() {
		return tradingConditions;
	}

	public void setTradingConditions(List<TradingCondition> values) {
		// Same copying and null rule as setExecutionConditions.
		tradingConditions = values == null ? new ArrayList<TradingCondition>() : new ArrayList<TradingCondition>(values);
	}

	@Override
	public ExecutionReport clone() {
		ExecutionReport copy = (ExecutionReport) super.clone();
		// Replaces the list references the copy got from super.clone with new lists, so adding or
		// removing conditions on one report leaves the other unchanged; the elements themselves
		// stay shared.
		copy.executionConditions = new ArrayList<>(executionConditions);
		copy.tradingConditions = new ArrayList<>(tradingConditions);
		return copy;
	}

	@Override
	public String toString() {
		// Each set field appends ", name=value"; the final substring(2) removes the separator of
		// the first part so the output never starts with a comma.
		StringBuilder sb = new StringBuilder();
		if (securityDefinition != null) {
			// Nested structures print through their own toString, so a full report gives a long
			// line.
			sb.append(", securityDefinition=").append(securityDefinition);
		}
		if (execID != null) {
			sb.append(", execID=").append(execID);
		}
		if (execType != null) {
			sb.append(", execType=").append(execType);
		}
		if (ordStatus != null) {
			sb.append(", ordStatus=").append(ordStatus);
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
		if (lastOperatorID != null) {
			sb.append(", lastOperatorID=").append(lastOperatorID);
		}
		if (client != null) {
			sb.append(", client=").append(client);
		}
		if (execAuthority != null) {
			sb.append(", execAuthority=").append(execAuthority);
		}
		if (counterpart != null) {
			sb.append(", counterpart=").append(counterpart);
		}
		if (counterpartClient != null) {
			sb.append(", counterpartClient=").append(counterpartClient);
		}
		if (side != null) {
			sb.append(", side=").append(side);
		}
		if (ordType != null) {
			sb.append(", ordType=").append(ordType);
		}
		if (timeInForce != null) {
			sb.append(", timeInForce=").append(timeInForce);
		}
		if (currency != null) {
			sb.append(", currency=").append(currency);
		}
		if (price != null) {
			sb.append(", price=").append(price);
		}
		if (stopPx != null) {
			sb.append(", stopPx=").append(stopPx);
		}
		if (avgPx != null) {
			sb.append(", avgPx=").append(avgPx);
		}
		if (pegPrice != null) {
			sb.append(", pegPrice=").append(pegPrice);
		}
		if (lastPx != null) {
			sb.append(", lastPx=").append(lastPx);
		}
		if (orderQty != null) {
			sb.append(", orderQty=").append(orderQty);
		}
		if (cumQty != null) {
			sb.append(", cumQty=").append(cumQty);
		}
		if (leavesQty != null) {
			sb.append(", leavesQty=").append(leavesQty);
		}
		if (minQty != null) {
			sb.append(", minQty=").append(minQty);
		}
		if (icebergPeak != null) {
			sb.append(", icebergPeak=").append(icebergPeak);
		}
		if (lastShares != null) {
			sb.append(", lastShares=").append(lastShares);
		}
		if (discretionOffsetValue != null) {
			sb.append(", discretionOffsetValue=").append(discretionOffsetValue);
		}
		if (peggingKey != null) {
			sb.append(", peggingKey=").append(peggingKey);
		}
		if (triggerPriceType != null) {
			sb.append(", triggerPriceType=").append(triggerPriceType);
		}
		if (mdEntryID != null) {
			sb.append(", mdEntryID=").append(mdEntryID);
		}
		if (rfqid != null) {
			sb.append(", rfqid=").append(rfqid);
		}
		if (clientRFQID != null) {
			sb.append(", clientRFQID=").append(clientRFQID);
		}
		if (tradeID != null) {
			sb.append(", tradeID=").append(tradeID);
		}
		if (negotiationID != null) {
			sb.append(", negotiationID=").append(negotiationID);
		}
		if (strategyID != null) {
			sb.append(", strategyID=").append(strategyID);
		}
		if (clientStrategyID != null) {
			sb.append(", clientStrategyID=").append(clientStrategyID);
		}
		if (orchestrationParentID != null) {
			sb.append(", orchestrationParentID=").append(orchestrationParentID);
		}
		if (multiLegSecurityReference != null) {
			sb.append(", multiLegSecurityReference=").append(multiLegSecurityReference);
		}
		if (lastLiquidityInd != null) {
			sb.append(", lastLiquidityInd=").append(lastLiquidityInd);
		}
		if (cxlRejResponseTo != null) {
			sb.append(", cxlRejResponseTo=").append(cxlRejResponseTo);
		}
		if (trigger != null) {
			sb.append(", trigger=").append(trigger);
		}
		if (transactTimeStamp != null) {
			sb.append(", transactTimeStamp=").append(transactTimeStamp);
		}
		if (orderCreationDate != null) {
			sb.append(", orderCreationDate=").append(orderCreationDate);
		}
		if (orderDate != null) {
			sb.append(", orderDate=").append(orderDate);
		}
		if (initOrderDate != null) {
			sb.append(", initOrderDate=").append(initOrderDate);
		}
		if (orderTimeStamp != null) {
			sb.append(", orderTimeStamp=").append(orderTimeStamp);
		}
		if (expireTimeStamp != null) {
			sb.append(", expireTimeStamp=").append(expireTimeStamp);
		}
		if (goodAfterTime != null) {
			sb.append(", goodAfterTime=").append(goodAfterTime);
		}
		// Boxed values print only when set, so an unset time is absent from the output rather than
		// shown as 0.
		if (acknowledgeOnTradeTimeout != null) {
			sb.append(", acknowledgeOnTradeTimeout=").append(acknowledgeOnTradeTimeout);
		}
		if (dark != null) {
			sb.append(", dark=").append(dark);
		}
		if (roundtripTime != null) {
			sb.append(", roundtripTime=").append(roundtripTime);
		}
		if (storageTime != null) {
			sb.append(", storageTime=").append(storageTime);
		}
		if (text != null) {
			sb.append(", text=").append(text);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		if (counterpartMsg != null) {
			sb.append(", counterpartMsg=").append(counterpartMsg);
		}
		// Empty lists count as unset and are skipped; since neither list is ever null, isEmpty
		// cannot throw here.
		if (!executionConditions.isEmpty()) {
			sb.append(", executionConditions=").append(executionConditions);
		}
		if (!tradingConditions.isEmpty()) {
			sb.append(", tradingConditions=").append(tradingConditions);
		}
		// With only dark set to true and an orderID whose toString is "O1", sb holds ",
		// orderID=O1, dark=true" and the result is "ExecutionReport{orderID=O1, dark=true}"; with
		// nothing set it is "ExecutionReport{}".
		return "ExecutionReport{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
