/*
 * Lists orders under a node name and a request identifier; the order list starts empty, no method
 * sets it to null, and it is filled either by replacing it with setOrders or by adding one order
 * at a time.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The orders a gateway still holds, sent to restate them.
 */
public class AliveOrders extends AbstractMessage {

	public static final short CODEC_TYPE = 89;

	private String nodeName;
	private String grReqID;
	private List<Order> orders = new ArrayList<Order>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String value) {
		nodeName = value;
	}

	public boolean isSetNodeName() {
		return nodeName != null;
	}

	public String getGRReqID() {
		return grReqID;
	}

	public void setGRReqID(String value) {
		grReqID = value;
	}

	public boolean isSetGRReqID() {
		return grReqID != null;
	}

	public List<Order> getOrders() {
		return orders;
	}

	public void setOrders(List<Order> values) {
		// Copies the given list so later changes to the caller's list do not reach this message;
		// null becomes an empty list.
		orders = values == null ? new ArrayList<Order>() : new ArrayList<Order>(values);
	}

	public void addOrder(Order value) {
		orders.add(value);
	}

	@Override
	public AliveOrders clone() {
		AliveOrders copy = (AliveOrders) super.clone();
		// Gives the copy its own list so adding to one message's orders does not change the
		// other's; the Order objects in it are still shared.
		copy.orders = new ArrayList<>(orders);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (nodeName != null) {
			sb.append(", nodeName=").append(nodeName);
		}
		if (grReqID != null) {
			sb.append(", grReqID=").append(grReqID);
		}
		// An empty list is left out of the text, just like an unset string field.
		if (!orders.isEmpty()) {
			sb.append(", orders=").append(orders);
		}
		return "AliveOrders{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
