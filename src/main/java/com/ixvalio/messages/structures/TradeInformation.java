/*
 * Describes one trade for publication: identifiers, source user, instrument, order, date, quantity
 * and price with its type, aggressor side, trend, status, timestamps, a reversal flag and a list
 * of post-trade IDs. Most fields are plain nullable references. reversal is a Boolean, so an unset
 * flag can be told apart from false. The post-trade list is kept non-null, so toString and callers
 * can use it without null checks.
 */
package com.ixvalio.messages.structures;

import java.util.ArrayList;
import java.util.List;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.PostTradeID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.PriceType;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Side;
import com.ixvalio.messages.fields.TradeInformationID;
import com.ixvalio.messages.fields.TradeSequenceID;
import com.ixvalio.messages.fields.TradeStatus;
import com.ixvalio.messages.fields.Trend;
import com.ixvalio.messages.fields.UserID;

/**
 * A trade published with the market data of an instrument.
 */
public class TradeInformation extends AbstractStructure {

	public static final short CODEC_TYPE = 1213;

	private TradeInformationID tradeInformationID;
	private TradeSequenceID tradeSequenceID;
	private UserID source;
	private SecurityDefinition securityDefinition;
	private OrderID orderID;
	/**
	 * date, timeStamp and publishTime are three separate DateField values; setting one does not
	 * fill in the others.
	 */
	private DateField date;
	private Quantity quantity;
	private Price price;
	private PriceType priceType;
	private Side aggressorSide;
	private Trend trend;
	private TradeStatus tradeStatus;
	private DateField timeStamp;
	private DateField publishTime;
	/**
	 * Null means never set. The getter reports false for null, and the setter takes a primitive,
	 * so once set the flag cannot return to null.
	 */
	private Boolean reversal;
	private List<PostTradeID> postTradeIDs = new ArrayList<PostTradeID>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public TradeInformationID getTradeInformationID() {
		return tradeInformationID;
	}

	public void setTradeInformationID(TradeInformationID value) {
		tradeInformationID = value;
	}

	public TradeSequenceID getTradeSequenceID() {
		return tradeSequenceID;
	}

	public void setTradeSequenceID(TradeSequenceID value) {
		tradeSequenceID = value;
	}

	public UserID getSource() {
		return source;
	}

	public void setSource(UserID value) {
		source = value;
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

	public DateField getDate() {
		return date;
	}

	public void setDate(DateField value) {
		date = value;
	}

	public Quantity getQuantity() {
		return quantity;
	}

	public void setQuantity(Quantity value) {
		quantity = value;
	}

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price value) {
		price = value;
	}

	public PriceType getPriceType() {
		return priceType;
	}

	public void setPriceType(PriceType value) {
		priceType = value;
	}

	public Side getAggressorSide() {
		return aggressorSide;
	}

	public void setAggressorSide(Side value) {
		aggressorSide = value;
	}

	public Trend getTrend() {
		return trend;
	}

	public void setTrend(Trend value) {
		trend = value;
	}

	public TradeStatus getTradeStatus() {
		return tradeStatus;
	}

	public void setTradeStatus(TradeStatus value) {
		tradeStatus = value;
	}

	public DateField getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(DateField value) {
		timeStamp = value;
	}

	public DateField getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(DateField value) {
		publishTime = value;
	}

	public boolean getReversal() {
		// Example: on a new object reversal is null and this returns false; after
		// setReversal(true) it returns true.
		return reversal != null && reversal;
	}

	public void setReversal(boolean value) {
		reversal = value;
	}

	/**
	 * Returns the live list; callers may modify it directly, and addPostTradeID appends to the
	 * same list.
	 */
	public List<PostTradeID> getPostTradeIDs() {
		return postTradeIDs;
	}

	public void setPostTradeIDs(List<PostTradeID> value) {
		// Copies the argument so the caller's list stays separate; null becomes an empty list,
		// which keeps the field non-null.
		postTradeIDs = value == null ? new ArrayList<PostTradeID>() : new ArrayList<PostTradeID>(value);
	}

	public void addPostTradeID(PostTradeID value) {
		// Appends without checking for duplicates or null, so the same PostTradeID can appear
		// twice.
		postTradeIDs.add(value);
	}

	@Override
	public TradeInformation clone() {
		TradeInformation copy = (TradeInformation) super.clone();
		// Gives the copy its own list, so adding to one object's post-trade IDs does not change
		// the other; the PostTradeID elements are shared.
		copy.postTradeIDs = new ArrayList<PostTradeID>(postTradeIDs);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TradeInformation{");
		if (tradeInformationID != null) {
			sb.append("tradeInformationID=").append(tradeInformationID).append(", ");
		}
		if (tradeSequenceID != null) {
			sb.append("tradeSequenceID=").append(tradeSequenceID).append(", ");
		}
		if (source != null) {
			sb.append("source=").append(source).append(", ");
		}
		if (securityDefinition != null) {
			sb.append("securityDefinition=").append(securityDefinition).append(", ");
		}
		if (orderID != null) {
			sb.append("orderID=").append(orderID).append(", ");
		}
		if (date != null) {
			sb.append("date=").append(date).append(", ");
		}
		if (quantity != null) {
			sb.append("quantity=").append(quantity).append(", ");
		}
		if (price != null) {
			sb.append("price=").append(price).append(", ");
		}
		if (priceType != null) {
			sb.append("priceType=").append(priceType).append(", ");
		}
		if (aggressorSide != null) {
			sb.append("aggressorSide=").append(aggressorSide).append(", ");
		}
		if (trend != null) {
			sb.append("trend=").append(trend).append(", ");
		}
		if (tradeStatus != null) {
			sb.append("tradeStatus=").append(tradeStatus).append(", ");
		}
		if (timeStamp != null) {
			sb.append("timeStamp=").append(timeStamp).append(", ");
		}
		if (publishTime != null) {
			sb.append("publishTime=").append(publishTime).append(", ");
		}
		// Printed whenever the flag was set, including false: setReversal(false) shows
		// reversal=false, while a never-set flag prints nothing.
		if (reversal != null) {
			sb.append("reversal=").append(reversal).append(", ");
		}
		// An empty list is left out like a null field; with IDs A and B it prints postTradeIDs=[A,
		// B], using the list's own format.
		if (!postTradeIDs.isEmpty()) {
			sb.append("postTradeIDs=").append(postTradeIDs).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
