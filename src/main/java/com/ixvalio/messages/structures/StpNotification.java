/*
 * Links a trade with the definition of its instrument. Through SecurityMessage it exposes that
 * definition under the same accessors as other single-instrument messages. Both fields are
 * optional, and toString lists the set ones.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;

/**
 * Tells the straight-through-processing listeners about a trade.
 */
public class StpNotification extends AbstractMessage implements SecurityMessage {

	public static final short CODEC_TYPE = 1210;

	private SecurityDefinition securityDefinition;
	private Trade trade;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}

	public void setSecurityDefinition(SecurityDefinition value) {
		securityDefinition = value;
	}

	/**
	 * True whenever a definition is held. setSecurityDefinition(null) makes it false again.
	 */
	public boolean isSetSecurityDefinition() {
		return securityDefinition != null;
	}

	public Trade getTrade() {
		return trade;
	}

	public void setTrade(Trade value) {
		trade = value;
	}

	@Override
	public StpNotification clone() {
		return (StpNotification) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("StpNotification{");
		if (securityDefinition != null) {
			sb.append("securityDefinition=").append(securityDefinition).append(", ");
		}
		if (trade != null) {
			sb.append("trade=").append(trade).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
