/*
 * Holds a list of Order objects alongside a request ID, a status, a reason text and a last-packet
 * flag. The scalar fields are nullable, with null meaning absent. The order list is never null,
 * and an empty list stands for absence. clone() gives the copy its own list, and toString() lists
 * only the present fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.QueryStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet of orders.
 */
public class OrderList extends AbstractMessage {

	public static final short CODEC_TYPE = 53;

	private String olReqID;
	private QueryStatus status;
	private String reason;
	/**
	 * Boxed so an unset flag differs from false. getLastPacket reports false when unset, and
	 * isSetLastPacket tells the two apart.
	 */
	private Boolean lastPacket;
	private List<Order> orders = new ArrayList<Order>();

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

	public QueryStatus getStatus() {
		return status;
	}

	public void setStatus(QueryStatus value) {
		status = value;
	}

	public boolean isSetStatus() {
		return status != null;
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

	public boolean getLastPacket() {
		return lastPacket == null ? false : lastPacket;
	}

	public void setLastPacket(boolean value) {
		lastPacket = value;
	}

	public boolean isSetLastPacket() {
		return lastPacket != null;
	}

	/**
	 * Returns the live list rather than a copy, so orders added through it become part of this
	 * message.
	 */
	public List<Order> getOrders() {
		return orders;
	}

	/**
	 * Copies the caller's list so later changes to it do not leak in; null becomes an empty list,
	 * keeping the field non-null.
	 */
	public void setOrders(List<Order> values) {
		orders = values == null ? new ArrayList<Order>() : new ArrayList<Order>(values);
	}

	@Override
	public OrderList clone() {
		OrderList copy = (OrderList) super.clone();
		// Gives the clone its own list, so adding or removing orders on either object does not
		// affect the other. The Order objects themselves are still shared.
		copy.orders = new ArrayList<>(orders);
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (olReqID != null) {
			sb.append(", olReqID=").append(olReqID);
		}
		if (status != null) {
			sb.append(", status=").append(status);
		}
		if (reason != null) {
			sb.append(", reason=").append(reason);
		}
		if (lastPacket != null) {
			sb.append(", lastPacket=").append(lastPacket);
		}
		if (!orders.isEmpty()) {
			sb.append(", orders=").append(orders);
		}
		return "OrderList{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
