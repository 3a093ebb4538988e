/*
 * Stores an RFQ's failover state as mutable fields behind RFQFailoverData, with an isSet check for
 * each field. Object fields count as set when not null. The two pass-through counters are boxed so
 * unset differs from zero, and the discarded-quoter list counts as set when non-empty. clone gives
 * the copy its own list, and toString uses a static formatter that reads only through the
 * interface.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.messages.fields.UserID;
import java.util.ArrayList;
import java.util.List;

/**
 * Default RFQFailoverData implementation holding each field as a plain value.
 */
public class RFQFailoverDataBean extends AbstractStructure implements RFQFailoverData {

	public static final short CODEC_TYPE = 15;

	protected ClientRFQID externRFQID;
	/**
	 * Boxed so null means never set. getPassThroughIDCounter reads null as 0 while
	 * isSetPassThroughIDCounter reports false, so a fresh bean and one set to 0 both return 0 but
	 * differ in isSet.
	 */
	protected Long passThroughIDCounter;
	protected Long lastAckedPassThroughID;
	protected RFQID versionID;
	protected RFQID previousVersionID;
	protected RFQPendingData pendingData;
	protected AbsoluteDate rFQExpiration;
	protected AbsoluteDate rFQProposedPriceExpiration;
	protected UserID authorizedQuoter;
	protected TradeID tradeID;
	/**
	 * Never null through this class's methods: it starts empty and setDiscardedQuoters replaces
	 * null with a new empty list, so addDiscardedQuoter and isSetDiscardedQuoters need no null
	 * check.
	 */
	protected List<UserID> discardedQuoters = new ArrayList<UserID>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public ClientRFQID getExternRFQID() {
		return externRFQID;
	}

	public void setExternRFQID(ClientRFQID value) {
		externRFQID = value;
	}

	public boolean isSetExternRFQID() {
		return externRFQID != null;
	}

	public long getPassThroughIDCounter() {
		return passThroughIDCounter == null ? 0L : passThroughIDCounter;
	}

	public void setPassThroughIDCounter(long value) {
		passThroughIDCounter = value;
	}

	public boolean isSetPassThroughIDCounter() {
		return passThroughIDCounter != null;
	}

	public long getLastAckedPassThroughID() {
		return lastAckedPassThroughID == null ? 0L : lastAckedPassThroughID;
	}

	public void setLastAckedPassThroughID(long value) {
		lastAckedPassThroughID = value;
	}

	public boolean isSetLastAckedPassThroughID() {
		return lastAckedPassThroughID != null;
	}

	public RFQID getVersionID() {
		return versionID;
	}

	public void setVersionID(RFQID value) {
		versionID = value;
	}

	public boolean isSetVersionID() {
		return versionID != null;
	}

	public RFQID getPreviousVersionID() {
		return previousVersionID;
	}

	public void setPreviousVersionID(RFQID value) {
		previousVersionID = value;
	}

	public boolean isSetPreviousVersionID() {
		return previousVersionID != null;
	}

	public RFQPendingData getPendingData() {
		return pendingData;
	}

	public void setPendingData(RFQPendingData value) {
		pendingData = value;
	}

	public boolean isSetPendingData() {
		return pendingData != null;
	}

	public AbsoluteDate getRFQExpiration() {
		return rFQExpiration;
	}

	public void setRFQExpiration(AbsoluteDate value) {
		rFQExpiration = value;
	}

	public boolean isSetRFQExpiration() {
		return rFQExpiration != null;
	}

	public AbsoluteDate getRFQProposedPriceExpiration() {
		return rFQProposedPriceExpiration;
	}

	public void setRFQProposedPriceExpiration(AbsoluteDate value) {
		rFQProposedPriceExpiration = value;
	}

	public boolean isSetRFQProposedPriceExpiration() {
		return rFQProposedPriceExpiration != null;
	}

	public UserID getAuthorizedQuoter() {
		return authorizedQuoter;
	}

	public void setAuthorizedQuoter(UserID value) {
		authorizedQuoter = value;
	}

	public boolean isSetAuthorizedQuoter() {
		return authorizedQuoter != null;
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

	/**
	 * Returns the live list, so changes made through it alter this bean.
	 */
	public List<UserID> getDiscardedQuoters() {
		return discardedQuoters;
	}

	public void setDiscardedQuoters(List<UserID> values) {
		// Copies the argument, so later changes to the caller's list do not reach this bean; null
		// and an empty list both leave it unset.
		discardedQuoters = values == null ? new ArrayList<UserID>() : new ArrayList<UserID>(values);
	}

	public boolean isSetDiscardedQuoters() {
		// Set means non-empty, so a list set to empty, or emptied through getDiscardedQuoters,
		// reads as unset.
		return !discardedQuoters.isEmpty();
	}

	public void addDiscardedQuoter(UserID elt) {
		discardedQuoters.add(elt);
	}

	@Override
	public RFQFailoverDataBean clone() {
		RFQFailoverDataBean copy = (RFQFailoverDataBean) super.clone();
		// The copy gets its own list holding the same UserID references, so adding or removing
		// discarded quoters on one object leaves the other unchanged.
		copy.discardedQuoters = new ArrayList<UserID>(discardedQuoters);
		return copy;
	}

	@Override
	public String toString() {
		return toString(this);
	}

	/**
	 * Simple class name of the structure followed by its set fields.
	 */
	public static String toString(RFQFailoverData o) {
		// The runtime object's simple class name is used, so a subclass prints under its own name.
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		// start marks the end of the prefix; any growth past it means a field was written, which
		// selects the ", " separator. With only the counters at 0 the output is
		// RFQFailoverDataBean{passThroughIDCounter=0, lastAckedPassThroughID=0}.
		int start = sb.length();
		if (o.getExternRFQID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("externRFQID=").append(o.getExternRFQID());
		}
		// Both counters are printed without a check, as 0 when unset, so every field after them
		// gets a leading separator.
		sb.append(sb.length() > start ? ", " : "").append("passThroughIDCounter=").append(o.getPassThroughIDCounter());
		sb.append(sb.length() > start ? ", " : "").append("lastAckedPassThroughID=").append(o.getLastAckedPassThroughID());
		if (o.getVersionID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("versionID=").append(o.getVersionID());
		}
		if (o.getPreviousVersionID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("previousVersionID=").append(o.getPreviousVersionID());
		}
		if (o.getPendingData() != null) {
			sb.append(sb.length() > start ? ", " : "").append("pendingData=").append(o.getPendingData());
		}
		if (o.getAuthorizedQuoter() != null) {
			sb.append(sb.length() > start ? ", " : "").append("authorizedQuoter=").append(o.getAuthorizedQuoter());
		}
		if (o.getTradeID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("tradeID=").append(o.getTradeID());
		}
		// For a bean built through this class's methods the list is never null, so an empty list
		// prints as discardedQuoters=[].
		if (o.getDiscardedQuoters() != null) {
			sb.append(sb.length() > start ? ", " : "").append("discardedQuoters=").append(o.getDiscardedQuoters());
		}
		return sb.append('}').toString();
	}
}
