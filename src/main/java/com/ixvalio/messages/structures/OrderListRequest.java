/*
 * Carries the fields of an order list request as a mutable message: an identifier string, a
 * request type, optional order, client order and user identifiers, a query, and five fetch or
 * include flags. Each field starts null and stays unset until its setter runs. The isSet methods
 * only test for null, so callers can tell a field that was never given from one that holds a
 * default-looking value. The five flags are held as Boolean so that unset, true and false stay
 * distinct, while their getters fold unset into false. toString lists only the set fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.AbstractIntEnumField;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.UserID;

/**
 * Asks for orders by id, query or book.
 */
public class OrderListRequest extends AbstractMessage {

	/**
	 * Value handed back by getCodecType for every instance of this class.
	 */
	public static final short CODEC_TYPE = 52;

	private String olReqID;
	private AbstractIntEnumField requestType;
	private OrderID orderID;
	private ClientOrderID clientOrderID;
	private UserID userID;
	private Query query;
	/**
	 * The flags are boxed, so null means never set. The setters take a primitive boolean, so once
	 * a flag is set no setter here can make it unset again.
	 */
	private Boolean fetchUser;
	private Boolean fetchInstrument;
	private Boolean fetchSubOrders;
	private Boolean fetchVersions;
	private Boolean includeContributedOrders;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getOLReqID() {
		return olReqID;
	}

	public void setOLReqID(String value) {
		olReqID = value;
	}

	public boolean isSetOLReqID() {
		return olReqID != null;
	}

	public AbstractIntEnumField getRequestType() {
		return requestType;
	}

	public void setRequestType(AbstractIntEnumField value) {
		requestType = value;
	}

	public boolean isSetRequestType() {
		return requestType != null;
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

	public UserID getUserID() {
		return userID;
	}

	public void setUserID(UserID value) {
		userID = value;
	}

	public boolean isSetUserID() {
		return userID != null;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query value) {
		query = value;
	}

	public boolean isSetQuery() {
		return query != null;
	}

	/**
	 * Unset reads as false, so use isSetFetchUser to tell an explicit false from no value; the
	 * same holds for the four flag getters below.
	 */
	public boolean getFetchUser() {
		return fetchUser == null ? false : fetchUser;
	}

	public void setFetchUser(boolean value) {
		fetchUser = value;
	}

	public boolean isSetFetchUser() {
		return fetchUser != null;
	}

	public boolean getFetchInstrument() {
		return fetchInstrument == null ? false : fetchInstrument;
	}

	public void setFetchInstrument(boolean value) {
		fetchInstrument = value;
	}

	public boolean isSetFetchInstrument() {
		return fetchInstrument != null;
	}

	public boolean getFetchSubOrders() {
		return fetchSubOrders == null ? false : fetchSubOrders;
	}

	public void setFetchSubOrders(boolean value) {
		fetchSubOrders = value;
	}

	public boolean isSetFetchSubOrders() {
		return fetchSubOrders != null;
	}

	public boolean getFetchVersions() {
		return fetchVersions == null ? false : fetchVersions;
	}

	public void setFetchVersions(boolean value) {
		fetchVersions = value;
	}

	public boolean isSetFetchVersions() {
		return fetchVersions != null;
	}

	public boolean getIncludeContributedOrders() {
		return includeContributedOrders == null ? false : includeContributedOrders;
	}

	public void setIncludeContributedOrders(boolean value) {
		includeContributedOrders = value;
	}

	public boolean isSetIncludeContributedOrders() {
		return includeContributedOrders != null;
	}

	/**
	 * Adds no copy step of its own; the copy is whatever the superclass clone yields, cast to this
	 * type.
	 */
	@Override
	public OrderListRequest clone() {
		OrderListRequest copy = (OrderListRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		// Each set field is written with a leading comma and space, and substring(2) then drops
		// the first separator. With olReqID R1 and fetchUser true set, sb holds ", olReqID=R1,
		// fetchUser=true" and the result is OrderListRequest{olReqID=R1, fetchUser=true}. An empty
		// builder gives OrderListRequest{}.
		StringBuilder sb = new StringBuilder();
		if (olReqID != null) {
			sb.append(", olReqID=").append(olReqID);
		}
		if (requestType != null) {
			sb.append(", requestType=").append(requestType);
		}
		if (orderID != null) {
			sb.append(", orderID=").append(orderID);
		}
		if (clientOrderID != null) {
			sb.append(", clientOrderID=").append(clientOrderID);
		}
		if (userID != null) {
			sb.append(", userID=").append(userID);
		}
		if (query != null) {
			sb.append(", query=").append(query);
		}
		if (fetchUser != null) {
			sb.append(", fetchUser=").append(fetchUser);
		}
		if (fetchInstrument != null) {
			sb.append(", fetchInstrument=").append(fetchInstrument);
		}
		if (fetchSubOrders != null) {
			sb.append(", fetchSubOrders=").append(fetchSubOrders);
		}
		if (fetchVersions != null) {
			sb.append(", fetchVersions=").append(fetchVersions);
		}
		if (includeContributedOrders != null) {
			sb.append(", includeContributedOrders=").append(includeContributedOrders);
		}
		return "OrderListRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
