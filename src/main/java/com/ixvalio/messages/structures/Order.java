/*
 * Interface over an order's fields: getters and setters for identifiers, prices, quantities,
 * dates, flags and nested structures, plus list operations on execution conditions and a
 * replaceable list of trading conditions. The int, long and boolean field getters return
 * primitives and come paired with isSet checks, so code must call the isSet method to tell an
 * unset value from zero or false. OrderBean implements it, and its static toString(Order) reads an
 * order only through these methods, so it prints any implementation. clone is redeclared to return
 * Order so callers can copy without a cast.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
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
import java.util.List;

/**
 * An order as held by the engines and sent in order lists and failover data.
 */
public interface Order extends StructureInterface {

	OrdType getOrdType();

	void setOrdType(OrdType value);

	TimeInForce getTimeInForce();

	void setTimeInForce(TimeInForce value);

	/**
	 * In OrderBean the given list is copied and null is turned into an empty list.
	 */
	void setExecutionConditions(List<ExecutionCondition> value);

	int getExecutionConditionCount();

	/**
	 * In OrderBean this is a contains check on the list, so it matches through the element's
	 * equals.
	 */
	boolean hasExecutionCondition(ExecutionCondition elt);

	List<ExecutionCondition> getExecutionConditions();

	/**
	 * Adds every element of the given list after the existing ones, where setExecutionConditions
	 * replaces them; in OrderBean a null list makes addAll throw NullPointerException.
	 */
	void appendExecutionConditions(List<ExecutionCondition> values);

	/**
	 * Appends one condition; OrderBean's list keeps duplicates, so adding the same condition twice
	 * raises getExecutionConditionCount by two.
	 */
	void addExecutionCondition(ExecutionCondition elt);

	OrdStatus getOrdStatus();

	void setOrdStatus(OrdStatus value);

	DateField getCreationDate();

	void setCreationDate(DateField value);

	DateField getDate();

	void setDate(DateField value);

	DateField getInitialDate();

	void setInitialDate(DateField value);

	DateField getTimeStamp();

	void setTimeStamp(DateField value);

	UserID getClient();

	void setClient(UserID value);

	Quantity getQuantity();

	void setQuantity(Quantity value);

	Quantity getLeavesQuantity();

	void setLeavesQuantity(Quantity value);

	Quantity getCumulatedQuantity();

	void setCumulatedQuantity(Quantity value);

	Price getStopPrice();

	void setStopPrice(Price value);

	DiscretionOffsetValue getDiscretionOffsetValue();

	void setDiscretionOffsetValue(DiscretionOffsetValue value);

	Quantity getMinimumQuantity();

	void setMinimumQuantity(Quantity value);

	Quantity getIcebergPeak();

	void setIcebergPeak(Quantity value);

	/**
	 * Check this before getIcebergRefillPeriod, whose int result cannot show an unset value;
	 * OrderBean returns 0 in that case.
	 */
	boolean isSetIcebergRefillPeriod();

	int getIcebergRefillPeriod();

	void setIcebergRefillPeriod(int value);

	/**
	 * Same pairing as the refill period: OrderBean's getAcknowledgeOnTradeTimeout returns 0 while
	 * unset.
	 */
	boolean isSetAcknowledgeOnTradeTimeout();

	long getAcknowledgeOnTradeTimeout();

	void setAcknowledgeOnTradeTimeout(long value);

	OrderID getOrderID();

	void setOrderID(OrderID value);

	ClientOrderID getClientOrderID();

	void setClientOrderID(ClientOrderID value);

	ClientOrderID getOrigClientOrderID();

	void setOrigClientOrderID(ClientOrderID value);

	User getOwner();

	void setOwner(User value);

	SecurityDefinition getSecurityDefinition();

	void setSecurityDefinition(SecurityDefinition value);

	Side getSide();

	void setSide(Side value);

	Distrib getDistrib();

	void setDistrib(Distrib value);

	void setTradingConditions(List<TradingCondition> values);

	List<TradingCondition> getTradingConditions();

	/**
	 * The boolean getters of this interface return false in OrderBean when unset, so each matching
	 * isSet method is the only way to see whether a flag was given.
	 */
	boolean isSetIndicative();

	boolean getIndicative();

	void setIndicative(boolean value);

	boolean isSetLocallyTradable();

	boolean getLocallyTradable();

	void setLocallyTradable(boolean value);

	AbsoluteDate getExpireTimeStamp();

	void setExpireTimeStamp(AbsoluteDate value);

	String getCounterpartMsg();

	void setCounterpartMsg(String value);

	String getMatchingComment();

	void setMatchingComment(String value);

	ClientRFQID getClientRFQID();

	void setClientRFQID(ClientRFQID value);

	RFQID getRFQID();

	void setRFQID(RFQID value);

	MDEntryID getMDEntryID();

	void setMDEntryID(MDEntryID value);

	OrchestrationInformation getOrchestrationInformation();

	void setOrchestrationInformation(OrchestrationInformation value);

	NegoID getOrchestrationParentID();

	void setOrchestrationParentID(NegoID value);

	UserID getExecAuthority();

	void setExecAuthority(UserID value);

	FailoverData getFailoverData();

	void setFailoverData(FailoverData failoverData);

	boolean isSetDark();

	boolean getDark();

	void setDark(boolean value);

	PeggingKey getPeggingKey();

	void setPeggingKey(PeggingKey value);

	UserID getLastOperatorID();

	void setLastOperatorID(UserID value);

	String getText();

	void setText(String value);

	DateField getTransactTimeStamp();

	void setTransactTimeStamp(DateField value);

	STCurrency getCurrency();

	void setCurrency(STCurrency value);

	Price getPrice();

	void setPrice(Price value);

	Price getAvgPx();

	void setAvgPx(Price value);

	LastLiquidityInd getLastLiquidityInd();

	void setLastLiquidityInd(LastLiquidityInd value);

	void setReason(String value);

	/**
	 * In OrderBean this is true only when the list holds at least one condition, so an empty list
	 * reads as unset.
	 */
	boolean isSetExecutionConditions();

	/**
	 * toString(Order) uses this check, not a null test, to decide whether to print the pegging
	 * key.
	 */
	boolean isSetPeggingKey();

	String getExternalClientOrderIDPrefix();

	void setExternalClientOrderIDPrefix(String value);

	SecurityID getMultiLegSecurityReference();

	void setMultiLegSecurityReference(SecurityID value);

	NegotiationID getNegotiationID();

	void setNegotiationID(NegotiationID value);

	ExecutionID getExecID();

	void setExecID(ExecutionID value);

	Price getPegPrice();

	void setPegPrice(Price value);

	boolean isSetCircuitBroken();

	boolean getCircuitBroken();

	void setCircuitBroken(boolean value);

	TriggerPriceType getTriggerPriceType();

	void setTriggerPriceType(TriggerPriceType value);

	StrategyID getStrategyID();

	/**
	 * toString(Order) prints the strategy ID and client strategy ID only when these isSet methods
	 * return true.
	 */
	boolean isSetStrategyID();

	void setStrategyID(StrategyID value);

	ClientStrategyID getClientStrategyID();

	boolean isSetClientStrategyID();

	void setClientStrategyID(ClientStrategyID value);

	AbsoluteDate getGoodAfterTime();

	void setGoodAfterTime(AbsoluteDate value);

	/**
	 * Covariant override so a copy can be taken through the interface without a cast; OrderBean
	 * narrows it again to OrderBean.
	 */
	Order clone();
}
