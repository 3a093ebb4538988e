/*
 * Holds the settings of one market data subscription as a mutable message: a request id, the
 * query, subscription and depth choices, conflation and feed flags, and a list of VWAP quantities.
 * Each single field is null until its setter runs, and its isSet method reports exactly that, so
 * callers can tell an unset flag from one set to its default. Getters of primitive flags and
 * numbers turn null into a default, while object getters return null. clone gives the copy its own
 * quantity list, and toString prints only the fields that are set.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.DepthType;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MarketDepth;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SubscriptionType;

import java.util.ArrayList;
import java.util.List;

/**
 * A market data subscription to the instruments a query selects.
 */
public class MarketDataRequestBatch extends AbstractMessage {

	/**
	 * Returned by getCodecType and fixed for this class; the other message classes shown each
	 * return a different number.
	 */
	public static final short CODEC_TYPE = 274;

	private MDReqID mdReqID;
	private Query query;
	private SubscriptionType subscriptionType;
	private DepthType depthType;
	private MarketDepth marketDepth;
	private Distrib distrib;
	/**
	 * The boxed Boolean and Integer fields below use null for not set; their setters take
	 * primitives, so once a value is set this class offers no way to make it unset again.
	 */
	private Boolean conflationEnabled;
	private Integer conflationPeriod;
	private Integer conflationType;
	private Boolean withTradeInformation;
	private Boolean withBestAggregation;
	private Boolean marketChangeFeedbackEnabled;
	private List<Quantity> vwapQuantities = new ArrayList<Quantity>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public MDReqID getMDReqID() {
		return mdReqID;
	}

	public void setMDReqID(MDReqID value) {
		mdReqID = value;
	}

	public boolean isSetMDReqID() {
		return mdReqID != null;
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

	public SubscriptionType getSubscriptionType() {
		return subscriptionType;
	}

	public void setSubscriptionType(SubscriptionType value) {
		subscriptionType = value;
	}

	public boolean isSetSubscriptionType() {
		return subscriptionType != null;
	}

	public DepthType getDepthType() {
		return depthType;
	}

	public void setDepthType(DepthType value) {
		depthType = value;
	}

	public boolean isSetDepthType() {
		return depthType != null;
	}

	public MarketDepth getMarketDepth() {
		return marketDepth;
	}

	public void setMarketDepth(MarketDepth value) {
		marketDepth = value;
	}

	public boolean isSetMarketDepth() {
		return marketDepth != null;
	}

	public Distrib getDistrib() {
		return distrib;
	}

	public void setDistrib(Distrib value) {
		distrib = value;
	}

	public boolean isSetDistrib() {
		return distrib != null;
	}

	public boolean getConflationEnabled() {
		// An unset flag reads as false, the same as an explicit false, so only
		// isSetConflationEnabled tells the two apart.
		return conflationEnabled == null ? false : conflationEnabled;
	}

	public void setConflationEnabled(boolean value) {
		conflationEnabled = value;
	}

	public boolean isSetConflationEnabled() {
		return conflationEnabled != null;
	}

	public int getConflationPeriod() {
		// Unset reads as 0; no range is checked, so any int passed to the setter, negative
		// included, comes back unchanged.
		return conflationPeriod == null ? 0 : conflationPeriod;
	}

	public void setConflationPeriod(int value) {
		conflationPeriod = value;
	}

	public boolean isSetConflationPeriod() {
		return conflationPeriod != null;
	}

	public int getConflationType() {
		return conflationType == null ? 0 : conflationType;
	}

	public void setConflationType(int value) {
		conflationType = value;
	}

	public boolean isSetConflationType() {
		return conflationType != null;
	}

	public boolean getWithTradeInformation() {
		return withTradeInformation == null ? false : withTradeInformation;
	}

	public void setWithTradeInformation(boolean value) {
		withTradeInformation = value;
	}

	public boolean isSetWithTradeInformation() {
		return withTradeInformation != null;
	}

	public boolean getWithBestAggregation() {
		return withBestAggregation == null ? false : withBestAggregation;
	}

	public void setWithBestAggregation(boolean value) {
		withBestAggregation = value;
	}

	public boolean isSetWithBestAggregation() {
		return withBestAggregation != null;
	}

	/**
	 * Market changes are sent unless the request turns them off.
	 */
	public boolean getMarketChangeFeedbackEnabled() {
		// Unlike the other flags, null maps to true here, so a fresh object reports feedback
		// enabled while isSetMarketChangeFeedbackEnabled still returns false.
		return marketChangeFeedbackEnabled == null ? true : marketChangeFeedbackEnabled;
	}

	public void setMarketChangeFeedbackEnabled(boolean value) {
		marketChangeFeedbackEnabled = value;
	}

	public boolean isSetMarketChangeFeedbackEnabled() {
		return marketChangeFeedbackEnabled != null;
	}

	public List<Quantity> getVwapQuantities() {
		// Returns the live list, so callers may add quantities in place; there is no isSet method,
		// and toString treats an empty list as not set.
		return vwapQuantities;
	}

	public void setVwapQuantities(List<Quantity> values) {
		// Copies the argument so later changes to the caller's list do not reach this message;
		// null becomes an empty list, so the field is never null and toString and clone can call
		// methods on it without a check.
		vwapQuantities = values == null ? new ArrayList<Quantity>() : new ArrayList<Quantity>(values);
	}

	@Override
	public MarketDataRequestBatch clone() {
		MarketDataRequestBatch copy = (MarketDataRequestBatch) super.clone();
		// Gives the copy its own list, so adding or removing quantities on either object leaves
		// the other's list unchanged; the Quantity elements themselves are shared by both lists.
		copy.vwapQuantities = new ArrayList<>(vwapQuantities);
		return copy;
	}

	@Override
	public String toString() {
		// Each set field adds ", name=value", so every entry starts with the same two-character
		// separator.
		StringBuilder sb = new StringBuilder();
		if (mdReqID != null) {
			sb.append(", mdReqID=").append(mdReqID);
		}
		if (query != null) {
			sb.append(", query=").append(query);
		}
		if (subscriptionType != null) {
			sb.append(", subscriptionType=").append(subscriptionType);
		}
		if (depthType != null) {
			sb.append(", depthType=").append(depthType);
		}
		if (marketDepth != null) {
			sb.append(", marketDepth=").append(marketDepth);
		}
		if (distrib != null) {
			sb.append(", distrib=").append(distrib);
		}
		if (conflationEnabled != null) {
			sb.append(", conflationEnabled=").append(conflationEnabled);
		}
		if (conflationPeriod != null) {
			sb.append(", conflationPeriod=").append(conflationPeriod);
		}
		if (conflationType != null) {
			sb.append(", conflationType=").append(conflationType);
		}
		if (withTradeInformation != null) {
			sb.append(", withTradeInformation=").append(withTradeInformation);
		}
		if (withBestAggregation != null) {
			sb.append(", withBestAggregation=").append(withBestAggregation);
		}
		if (marketChangeFeedbackEnabled != null) {
			sb.append(", marketChangeFeedbackEnabled=").append(marketChangeFeedbackEnabled);
		}
		if (!vwapQuantities.isEmpty()) {
			sb.append(", vwapQuantities=").append(vwapQuantities);
		}
		// substring(2) drops the separator of the first entry: with only query and depthType set
		// the result is MarketDataRequestBatch{query=..., depthType=...}, and with nothing set it
		// is MarketDataRequestBatch{}.
		return "MarketDataRequestBatch{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
