/*
 * Stores each Trade property in a protected field with a getter, a setter and an isSet check that
 * is true exactly when the field is non-null. The fields are protected, so subclasses can read
 * them directly. Printing goes through the static toString(Trade), which reads values only through
 * the Trade getters and so works for any implementation, not just this class.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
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
 * Default Trade implementation holding each field as a plain value.
 */
public class TradeBean extends AbstractStructure implements Trade {

	/**
	 * Returned by getCodecType; a subclass inherits this value unless it overrides getCodecType.
	 */
	public static final short CODEC_TYPE = 1401;

	/**
	 * The setters store the reference passed in, so the trade and the caller share the same Order
	 * object.
	 */
	protected Order buyerOrder;
	protected Order sellerOrder;
	protected TradeID tradeID;
	protected TradeStatus tradeStatus;
	protected DateField date;
	protected Price price;
	protected Quantity quantity;
	protected Side aggressorSide;
	protected SecurityDefinition securityDefinition;
	protected ExecutionID buyerExecID;
	protected ExecutionID sellerExecID;
	protected PostTradeID postTradeID;
	protected PostTradeStatus postTradeStatus;
	protected RequestForQuote requestForQuote;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public Order getBuyerOrder() {
		return buyerOrder;
	}

	public void setBuyerOrder(Order value) {
		buyerOrder = value;
	}

	/**
	 * Presence checks like this one read the field directly, while toString(Trade) calls the
	 * getters. A subclass that overrides a getter therefore changes the printed text but not the
	 * isSet answer.
	 */
	public boolean isSetBuyerOrder() {
		return buyerOrder != null;
	}

	public Order getSellerOrder() {
		return sellerOrder;
	}

	public void setSellerOrder(Order value) {
		sellerOrder = value;
	}

	public boolean isSetSellerOrder() {
		return sellerOrder != null;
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

	public TradeStatus getTradeStatus() {
		return tradeStatus;
	}

	public void setTradeStatus(TradeStatus value) {
		tradeStatus = value;
	}

	public boolean isSetTradeStatus() {
		return tradeStatus != null;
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

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price value) {
		price = value;
	}

	public boolean isSetPrice() {
		return price != null;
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

	public Side getAggressorSide() {
		return aggressorSide;
	}

	public void setAggressorSide(Side value) {
		aggressorSide = value;
	}

	public boolean isSetAggressorSide() {
		return aggressorSide != null;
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

	public ExecutionID getBuyerExecID() {
		return buyerExecID;
	}

	public void setBuyerExecID(ExecutionID value) {
		buyerExecID = value;
	}

	public boolean isSetBuyerExecID() {
		return buyerExecID != null;
	}

	public ExecutionID getSellerExecID() {
		return sellerExecID;
	}

	public void setSellerExecID(ExecutionID value) {
		sellerExecID = value;
	}

	public boolean isSetSellerExecID() {
		return sellerExecID != null;
	}

	public PostTradeID getPostTradeID() {
		return postTradeID;
	}

	public void setPostTradeID(PostTradeID value) {
		postTradeID = value;
	}

	public boolean isSetPostTradeID() {
		return postTradeID != null;
	}

	public PostTradeStatus getPostTradeStatus() {
		return postTradeStatus;
	}

	public void setPostTradeStatus(PostTradeStatus value) {
		postTradeStatus = value;
	}

	public boolean isSetPostTradeStatus() {
		return postTradeStatus != null;
	}

	public RequestForQuote getRequestForQuote() {
		return requestForQuote;
	}

	public void setRequestForQuote(RequestForQuote value) {
		requestForQuote = value;
	}

	public boolean isSetRequestForQuote() {
		return requestForQuote != null;
	}

	@Override
	public TradeBean clone() {
		// Only AbstractStructure.clone is applied; the nested orders, security definition and
		// request for quote are not cloned by this method.
		TradeBean copy = (TradeBean) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		// Delegates to the static helper, so a TradeBean and any other Trade print in the same
		// format.
		return toString(this);
	}

	/**
	 * Simple class name of the structure followed by its set fields.
	 */
	public static String toString(Trade o) {
		// Uses the runtime class's simple name, so a subclass of TradeBean prints under its own
		// name; a null argument throws NullPointerException at getClass.
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		// start marks the length just after '{'. Each field adds ", " only when something has
		// already been written, so no trailing separator has to be removed. With price P and
		// quantity Q set, the result is TradeBean{price=P, quantity=Q}; with nothing set it is
		// TradeBean{}.
		int start = sb.length();
		// Nested orders print through their own toString, so the text can grow large with two full
		// orders inside.
		if (o.getBuyerOrder() != null) {
			sb.append(sb.length() > start ? ", " : "").append("buyerOrder=").append(o.getBuyerOrder());
		}
		if (o.getSellerOrder() != null) {
			sb.append(sb.length() > start ? ", " : "").append("sellerOrder=").append(o.getSellerOrder());
		}
		if (o.getTradeID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("tradeID=").append(o.getTradeID());
		}
		if (o.getTradeStatus() != null) {
			sb.append(sb.length() > start ? ", " : "").append("tradeStatus=").append(o.getTradeStatus());
		}
		if (o.getDate() != null) {
			sb.append(sb.length() > start ? ", " : "").append("date=").append(o.getDate());
		}
		if (o.getPrice() != null) {
			sb.append(sb.length() > start ? ", " : "").append("price=").append(o.getPrice());
		}
		if (o.getQuantity() != null) {
			sb.append(sb.length() > start ? ", " : "").append("quantity=").append(o.getQuantity());
		}
		if (o.getAggressorSide() != null) {
			sb.append(sb.length() > start ? ", " : "").append("aggressorSide=").append(o.getAggressorSide());
		}
		if (o.getSecurityDefinition() != null) {
			sb.append(sb.length() > start ? ", " : "").append("securityDefinition=").append(o.getSecurityDefinition());
		}
		if (o.getBuyerExecID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("buyerExecID=").append(o.getBuyerExecID());
		}
		if (o.getSellerExecID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("sellerExecID=").append(o.getSellerExecID());
		}
		if (o.getPostTradeID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("postTradeID=").append(o.getPostTradeID());
		}
		if (o.getPostTradeStatus() != null) {
			sb.append(sb.length() > start ? ", " : "").append("postTradeStatus=").append(o.getPostTradeStatus());
		}
		if (o.getRequestForQuote() != null) {
			sb.append(sb.length() > start ? ", " : "").append("requestForQuote=").append(o.getRequestForQuote());
		}
		return sb.append('}').toString();
	}
}
