/*
 * Declares get and set access to a trade awaiting confirmation: its identifiers, date, quantity
 * and price, the buyer and seller orders, type and confirmation state, aggressor side and security
 * definition. The two market snapshot lists have getters only. Callers fill them through the
 * returned lists or through the setters of an implementation.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.PendingTradeType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TradeConfirmationState;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.TransactionID;
import java.util.List;

/**
 * A trade waiting for its confirmation.
 */
public interface PendingTrade extends StructureInterface {

	TradeID getTradeID();

	void setTradeID(TradeID value);

	DateField getDate();

	void setDate(DateField value);

	Quantity getQuantity();

	void setQuantity(Quantity value);

	Price getPrice();

	void setPrice(Price value);

	Order getBuyerOrder();

	void setBuyerOrder(Order value);

	Order getSellerOrder();

	void setSellerOrder(Order value);

	/**
	 * No setter is declared for either snapshot list.
	 */
	List<MarketDataSnapshot> getInternalMarketSnapshots();

	List<MarketDataSnapshot> getExternalMarketSnapshots();

	PendingTradeType getPendingTradeType();

	void setPendingTradeType(PendingTradeType value);

	TradeConfirmationState getTradeConfirmation();

	void setTradeConfirmation(TradeConfirmationState value);

	Side getAggressorSide();

	void setAggressorSide(Side value);

	SecurityDefinition getSecurityDefinition();

	void setSecurityDefinition(SecurityDefinition value);

	TransactionID getTransactionID();

	void setTransactionID(TransactionID value);

	/**
	 * Covariant return so that a clone stays typed as PendingTrade.
	 */
	PendingTrade clone();
}
