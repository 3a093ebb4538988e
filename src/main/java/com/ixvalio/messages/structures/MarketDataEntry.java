/*
 * Lists the accessors that any market data entry must offer, so that code such as
 * MarketDataEntryBean.toString(MarketDataEntry) can read an entry without knowing its class. The
 * boolean and int properties get an isSet method because their getters return a primitive and
 * cannot show absence. Object-valued properties have no isSet here and show absence through null.
 * MarketDataEntryBean is the implementation shown.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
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
import java.util.List;

/**
 * One price level or order line of a market data snapshot.
 */
public interface MarketDataEntry extends StructureInterface {

	MDEntryID getMDEntryID();

	void setMDEntryID(MDEntryID value);

	boolean isSetIsIndicative();

	boolean getIsIndicative();

	void setIsIndicative(boolean value);

	boolean isSetIsActive();

	boolean getIsActive();

	void setIsActive(boolean value);

	boolean isSetLocallyTradable();

	boolean getLocallyTradable();

	void setLocallyTradable(boolean value);

	/**
	 * Setter only: the interface offers no getter for the activation reason, so code written
	 * against the interface cannot read it back.
	 */
	void setActivationReason(String value);

	void setTradingConditions(List<TradingCondition> value);

	/**
	 * The number of trading conditions, which is the size of the list returned by
	 * getTradingConditions.
	 */
	int getTradingConditionCount();

	List<TradingCondition> getTradingConditions();

	UserID getClient();

	void setClient(UserID value);

	UserID getExecAuthority();

	void setExecAuthority(UserID value);

	boolean isSetDepthPosition();

	int getDepthPosition();

	void setDepthPosition(int value);

	Quantity getMinQty();

	void setMinQty(Quantity value);

	UpdateAction getUpdateAction();

	void setUpdateAction(UpdateAction value);

	Quantity getHiddenQty();

	void setHiddenQty(Quantity value);

	STCurrency getCurrency();

	void setCurrency(STCurrency value);

	boolean isSetOrderCount();

	int getOrderCount();

	void setOrderCount(int value);

	void setTimeStamp(DateField timeStamp);

	void setDate(DateField date);

	void setOwner(UserID userID);

	void setQuantity(Quantity quantity);

	void setPrice(Price price);

	/**
	 * Setter only, like setActivationReason; reading the timeout requires the implementing class.
	 */
	void setTimeOut(TimeOut timeOut);

	DateField getTimeStamp();

	DateField getDate();

	UserID getOwner();

	Price getPrice();

	Quantity getQuantity();

	OrderID getOrderID();

	void setOrderID(OrderID orderID);

	Quantity getInHouseQuantity();

	void setInHouseQuantity(Quantity value);

	/**
	 * Narrows clone to this interface, so that callers can copy any entry without knowing the
	 * implementing class.
	 */
	MarketDataEntry clone();
}
