/*
 * Describes one change to a market view: a request id, a change type, and the market and channel
 * it concerns. Every field is an object reference that is null until set, and each isSet method
 * tests for null. The change type is held as the general AbstractCharEnumField, so any subclass of
 * it can be stored. toString lists only the set fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.AbstractCharEnumField;

/**
 * Changes a market view.
 */
public class MarketViewChangeRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 116;

	private String mvcReqID;
	/**
	 * Typed as the base AbstractCharEnumField, so the setter accepts any subclass, and callers
	 * that need a specific kind cast the result of the getter themselves.
	 */
	private AbstractCharEnumField marketViewChangeType;
	private Market market;
	private Channel channel;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getMVCReqID() {
		return mvcReqID;
	}

	public void setMVCReqID(String value) {
		mvcReqID = value;
	}

	public boolean isSetMVCReqID() {
		return mvcReqID != null;
	}

	public AbstractCharEnumField getMarketViewChangeType() {
		return marketViewChangeType;
	}

	public void setMarketViewChangeType(AbstractCharEnumField value) {
		marketViewChangeType = value;
	}

	public boolean isSetMarketViewChangeType() {
		return marketViewChangeType != null;
	}

	public Market getMarket() {
		return market;
	}

	public void setMarket(Market value) {
		market = value;
	}

	public boolean isSetMarket() {
		return market != null;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel value) {
		channel = value;
	}

	public boolean isSetChannel() {
		return channel != null;
	}

	@Override
	public MarketViewChangeRequest clone() {
		MarketViewChangeRequest copy = (MarketViewChangeRequest) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (mvcReqID != null) {
			sb.append(", mvcReqID=").append(mvcReqID);
		}
		if (marketViewChangeType != null) {
			sb.append(", marketViewChangeType=").append(marketViewChangeType);
		}
		if (market != null) {
			sb.append(", market=").append(market);
		}
		if (channel != null) {
			sb.append(", channel=").append(channel);
		}
		// With mvcReqID and market set the result is MarketViewChangeRequest{mvcReqID=...,
		// market=...}.
		return "MarketViewChangeRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
