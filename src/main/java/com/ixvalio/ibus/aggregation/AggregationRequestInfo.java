/*
 * Wraps one market data request with its optional local listener and a back-reference to the
 * aggregation that serves it. Most accessors read straight through the wrapped request on every
 * call, with no caching. Aggregation uses getDepthSize to trim the books and to compute its
 * largest requested depth, and copies the MDReqID and sender sub ID onto each snapshot it builds.
 */
package com.ixvalio.ibus.aggregation;

import com.ixvalio.ibus.feed.MarketListener;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.SecurityDefinition;
import java.util.Map;
import java.util.Set;

/**
 * A subscription served by an aggregation: the request, its optional local listener and the aggregation it is attached to.
 */
public class AggregationRequestInfo {

	private final MarketDataRequest marketDataRequest;
	/**
	 * Stored as given, with no null check.
	 */
	private final MarketListener marketListener;
	/**
	 * Null until setAggregation is called. Aggregation.addChildAggregationRequestInfo does not set
	 * it, so whoever attaches this info must set it separately.
	 */
	private Aggregation aggregation;

	public AggregationRequestInfo(MarketDataRequest marketDataRequest, MarketListener marketListener) {
		this.marketDataRequest = marketDataRequest;
		this.marketListener = marketListener;
	}

	public MarketDataRequest getMarketDataRequest() {
		return marketDataRequest;
	}

	public MarketListener getMarketListener() {
		return marketListener;
	}

	public Aggregation getAggregation() {
		return aggregation;
	}

	public void setAggregation(Aggregation aggregation) {
		this.aggregation = aggregation;
	}

	public MDReqID getMDReqID() {
		return marketDataRequest.getMDReqID();
	}

	/**
	 * Aggregation uses this as the target sub ID of each snapshot built for the request.
	 */
	public UserID getSenderSubID() {
		return marketDataRequest.getMessageRouting().getSenderSubID();
	}

	public SecurityDefinition getSecurityDefinition() {
		return marketDataRequest.getSecurityDefinition();
	}

	public SecurityID getSecurityID() {
		// Throws NullPointerException if the request has no security definition.
		return marketDataRequest.getSecurityDefinition().getSecurityID();
	}

	/**
	 * Requested depth; 0 means the full depth.
	 */
	public int getDepthSize() {
		// An unset depth and an explicit depth of 0 both give 0. Aggregation then keeps every
		// entry and treats the request as full depth. For example, a depth of 5 with 8 bid entries
		// keeps the first 5.
		return marketDataRequest.isSetMarketDepth() ? marketDataRequest.getMarketDepth().getValue() : 0;
	}

	public boolean getMarketChangeFeedbackEnabled() {
		return marketDataRequest.getMarketChangeFeedbackEnabled();
	}

	public boolean getMarketDataConflationEnabled() {
		return marketDataRequest.getConflationEnabled();
	}

	public int getMarketDataConflationPeriod() {
		return marketDataRequest.getConflationPeriod();
	}

	public Set<Map.Entry<String, Object>> getMdrCustomFields() {
		return marketDataRequest.getCustomFields();
	}

	@Override
	public String toString() {
		return "AggregationRequestInfo{" + getSenderSubID() + "/" + getMDReqID() + "}";
	}
}
