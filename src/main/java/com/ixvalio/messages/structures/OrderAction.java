/*
 * Message with no fields of its own: getCodecType returns 308, clone returns an OrderAction
 * through the parent's clone, and toString always yields OrderAction{}.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * An action on an order.
 */
public class OrderAction extends AbstractMessage {

	public static final short CODEC_TYPE = 308;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	@Override
	public OrderAction clone() {
		OrderAction copy = (OrderAction) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return "OrderAction{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
