/*
 * Holds a market data subscription: the security, request and client IDs, the subscription and
 * depth settings, a query, the conflation options, the feature flags and a list of VWAP
 * quantities. Fields are null until set, and the flag and number getters supply defaults: false,
 * 0, or true for marketChangeFeedbackEnabled. equals compares the getter values, so an unset flag
 * equals its default, and it also takes in the custom fields and the sender and target sub IDs of
 * the message routing. toString, unlike equals, shows only explicitly set fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.DepthType;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MarketDepth;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SubscriptionType;
import com.ixvalio.messages.fields.UserID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A market data subscription.
 */
public class MarketDataRequest extends AbstractMessage implements SecurityMessage {

	public static final short CODEC_TYPE = 57;

	private SecurityDefinition securityDefinition;
	private MDReqID mdReqID;
	private UserID client;
	private SubscriptionType subscriptionType;
	private DepthType depthType;
	private MarketDepth marketDepth;
	private Distrib distrib;
	private Query query;
	private Boolean conflationEnabled;
	/**
	 * The Boolean and Integer fields in this group use null for unset; their getters return false
	 * or 0 in that case, and the isSet methods report whether a value was given.
	 */
	private Integer conflationPeriod;
	private Integer conflationType;
	private Boolean withTradeInformation;
	private Boolean withBestAggregation;
	/**
	 * Unlike the other flags, this one defaults to true when unset, so equals treats unset and
	 * true as the same value.
	 */
	private Boolean marketChangeFeedbackEnabled;
	/**
	 * Never null: it starts empty, and both the setter and clone replace it with a new ArrayList.
	 */
	private List<Quantity> vwapQuantities = new ArrayList<Quantity>();

	public short getCodecType() {
		return CODEC_TYPE;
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

	public MDReqID getMDReqID() {
		return mdReqID;
	}

	public void setMDReqID(MDReqID value) {
		mdReqID = value;
	}

	public boolean isSetMDReqID() {
		return mdReqID != null;
	}

	public UserID getClient() {
		return client;
	}

	public void setClient(UserID value) {
		client = value;
	}

	public boolean isSetClient() {
		return client != null;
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

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query value) {
		query = value;
	}

	public boolean isSetQuery() {
		return query != null;
	}

	public boolean getConflationEnabled() {
		return conflationEnabled == null ? false : conflationEnabled;
	}

	public void setConflationEnabled(boolean value) {
		conflationEnabled = value;
	}

	public boolean isSetConflationEnabled() {
		return conflationEnabled != null;
	}

	public int getConflationPeriod() {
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
		return marketChangeFeedbackEnabled == null ? true : marketChangeFeedbackEnabled;
	}

	public void setMarketChangeFeedbackEnabled(boolean value) {
		marketChangeFeedbackEnabled = value;
	}

	public boolean isSetMarketChangeFeedbackEnabled() {
		return marketChangeFeedbackEnabled != null;
	}

	/**
	 * Returns the stored list itself, so a caller's changes to it alter this request, and equals
	 * then sees them.
	 */
	public List<Quantity> getVwapQuantities() {
		return vwapQuantities;
	}

	public void setVwapQuantities(List<Quantity> values) {
		// Copies the argument so that the caller keeps its own list; null clears the quantities to
		// an empty list.
		vwapQuantities = values == null ? new ArrayList<Quantity>() : new ArrayList<Quantity>(values);
	}

	/**
	 * Size of the VWAP list; 0 both after a null was set and when nothing was set.
	 */
	public int getvwapQuantityCount() {
		return vwapQuantities.size();
	}

	@Override
	public MarketDataRequest clone() {
		MarketDataRequest copy = (MarketDataRequest) super.clone();
		// Rebuilds the list after the parent's copy, so that adding to the clone's quantities does
		// not change the original; the Quantity objects themselves are the same instances.
		copy.vwapQuantities = new ArrayList<>(vwapQuantities);
		return copy;
	}

	private Object[] content() {
		// The routing comes from the parent and may be null; in that case both sub IDs are entered
		// as null, so two requests without routing still compare equal on those slots.
		final MessageRouting routing = getMessageRouting();
		// Flags and numbers go through their getters, so the default stands in for null: a request
		// with conflationEnabled unset equals one with it set to false, and a request with
		// marketChangeFeedbackEnabled unset equals one with it set to true but not one with it set
		// to false.
		return new Object[] { securityDefinition, mdReqID, client, subscriptionType, depthType, marketDepth, distrib, query,
				getConflationEnabled(), getConflationPeriod(), getConflationType(), getWithTradeInformation(), getWithBestAggregation(),
				getMarketChangeFeedbackEnabled(), vwapQuantities, routing == null ? null : routing.getSenderSubID(),
				routing == null ? null : routing.getTargetSubID() };
	}

	/**
	 * Same request: every field (an unset flag or number as its default), custom field, sender and
	 * target.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		MarketDataRequest other = (MarketDataRequest) obj;
		// Arrays.equals compares the two arrays slot by slot with equals, so the VWAP lists must
		// hold equal quantities in the same order; the custom fields from the parent must also
		// match.
		return Arrays.equals(content(), other.content()) && getCustomFields().equals(other.getCustomFields());
	}

	@Override
	public int hashCode() {
		// Hashes only the security definition and request ID, both of which equals compares, so
		// equal requests always share a hash code.
		return Objects.hash(securityDefinition, mdReqID);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (securityDefinition != null) {
			sb.append(", securityDefinition=").append(securityDefinition);
		}
		if (mdReqID != null) {
			sb.append(", mdReqID=").append(mdReqID);
		}
		if (client != null) {
			sb.append(", client=").append(client);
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
		if (query != null) {
			sb.append(", query=").append(query);
		}
		// Reads the raw fields, so a flag or number is printed only if it was set explicitly, even
		// when its value is the default, such as marketChangeFeedbackEnabled set to true.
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
		// Printed only when non-empty, because the list is never null and an empty one carries no
		// setting.
		if (!vwapQuantities.isEmpty()) {
			sb.append(", vwapQuantities=").append(vwapQuantities);
		}
		// substring(2) removes the first ", ": with only mdReqID set, the text is
		// "MarketDataRequest{mdReqID=...}", and with nothing set it is "MarketDataRequest{}".
		return "MarketDataRequest{" + (sb.length() > 0 ? sb.substring(2) : "") + "}";
	}
}
