/*
 * Declares the accessors for a trade: the buying and selling orders with their execution IDs, the
 * identifier, status, date, price, quantity, aggressor side and instrument definition, the
 * post-trade identifier and status, and a request for quote. TradeBean implements it with plain
 * fields, and TradeBean.toString(Trade) can print any implementation.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.ExecutionID;
import com.ixvalio.messages.fields.PostTradeID;
import com.ixvalio.messages.fields.PostTradeStatus;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TradeStatus;

/**
 * A trade between a buyer order and a seller order.
 */
public interface Trade extends StructureInterface {

	Order getBuyerOrder();

	Order getSellerOrder();

	TradeID getTradeID();

	void setTradeID(TradeID value);

	TradeStatus getTradeStatus();

	void setTradeStatus(TradeStatus value);

	DateField getDate();

	void setDate(DateField value);

	Price getPrice();

	void setPrice(Price value);

	Quantity getQuantity();

	void setQuantity(Quantity value);

	Side getAggressorSide();

	void setAggressorSide(Side value);

	SecurityDefinition getSecurityDefinition();

	void setSecurityDefinition(SecurityDefinition value);

	void setBuyerOrder(Order value);

	void setSellerOrder(Order value);

	ExecutionID getBuyerExecID();

	void setBuyerExecID(ExecutionID value);

	ExecutionID getSellerExecID();

	void setSellerExecID(ExecutionID value);

	PostTradeID getPostTradeID();

	void setPostTradeID(PostTradeID value);

	PostTradeStatus getPostTradeStatus();

	void setPostTradeStatus(PostTradeStatus value);

	RequestForQuote getRequestForQuote();

	void setRequestForQuote(RequestForQuote value);

	/**
	 * Covariant return, so callers get a Trade back without a cast; implementations may narrow it
	 * further, as TradeBean returns TradeBean.
	 */
	Trade clone();
}
