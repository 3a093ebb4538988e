/*
 * Holds a pending RFQ command's proposed bid and offer, comments and two timeouts as independent
 * nullable fields behind RFQPendingData. Each field counts as set when not null. toString uses a
 * static formatter that reads only through the interface, so any RFQPendingData prints the same
 * way.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.TimeOut;

/**
 * Default RFQPendingData implementation holding each field as a plain value.
 */
public class RFQPendingDataBean extends AbstractStructure implements RFQPendingData {

	public static final short CODEC_TYPE = 287;

	protected MarketDataEntry proposedBid;
	protected MarketDataEntry proposedOffer;
	protected String comments;
	protected TimeOut timeOut;
	protected TimeOut proposedPriceTimeOut;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public MarketDataEntry getProposedBid() {
		return proposedBid;
	}

	public void setProposedBid(MarketDataEntry value) {
		proposedBid = value;
	}

	public boolean isSetProposedBid() {
		return proposedBid != null;
	}

	public MarketDataEntry getProposedOffer() {
		return proposedOffer;
	}

	public void setProposedOffer(MarketDataEntry value) {
		proposedOffer = value;
	}

	public boolean isSetProposedOffer() {
		return proposedOffer != null;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String value) {
		comments = value;
	}

	public boolean isSetComments() {
		return comments != null;
	}

	public TimeOut getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(TimeOut value) {
		timeOut = value;
	}

	public boolean isSetTimeOut() {
		return timeOut != null;
	}

	public TimeOut getProposedPriceTimeOut() {
		return proposedPriceTimeOut;
	}

	public void setProposedPriceTimeOut(TimeOut value) {
		proposedPriceTimeOut = value;
	}

	public boolean isSetProposedPriceTimeOut() {
		return proposedPriceTimeOut != null;
	}

	@Override
	public RFQPendingDataBean clone() {
		// No field is replaced after the superclass clone, unlike the beans that copy their lists.
		RFQPendingDataBean copy = (RFQPendingDataBean) super.clone();
		return copy;
	}

	@Override
	public String toString() {
		return toString(this);
	}

	/**
	 * Simple class name of the structure followed by its set fields.
	 */
	public static String toString(RFQPendingData o) {
		// The runtime class's simple name leads the output, so a subclass prints under its own
		// name.
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		// start marks the end of the prefix; once anything follows it, each further field is
		// preceded by ", ". With only comments c and timeOut t set the result is
		// RFQPendingDataBean{comments=c, timeOut=t}, and with none set it is RFQPendingDataBean{}.
		int start = sb.length();
		if (o.getProposedBid() != null) {
			sb.append(sb.length() > start ? ", " : "").append("proposedBid=").append(o.getProposedBid());
		}
		if (o.getProposedOffer() != null) {
			sb.append(sb.length() > start ? ", " : "").append("proposedOffer=").append(o.getProposedOffer());
		}
		if (o.getComments() != null) {
			sb.append(sb.length() > start ? ", " : "").append("comments=").append(o.getComments());
		}
		if (o.getTimeOut() != null) {
			sb.append(sb.length() > start ? ", " : "").append("timeOut=").append(o.getTimeOut());
		}
		if (o.getProposedPriceTimeOut() != null) {
			sb.append(sb.length() > start ? ", " : "").append("proposedPriceTimeOut=").append(o.getProposedPriceTimeOut());
		}
		return sb.append('}').toString();
	}
}
