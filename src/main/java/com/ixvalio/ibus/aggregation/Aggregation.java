package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DepthType;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CheckPoint;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.TradeInformation;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messaging.checkpoint.CheckPointProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The market of one instrument as seen by the subscriptions that share it: the liquidity providers
 * it is built from, the requests it serves and the snapshots built for them. Subclasses tell where
 * the entries come from.
 */
public abstract class Aggregation {

	protected final MarketDataRequest marketDataRequest;
	protected final SecurityID securityID;
	/**
	 * Insertion-ordered, but corresponds compares it by content, so the order never affects
	 * sharing.
	 */
	protected final Set<UserID> lpSet;
	protected final AggregationScopeDefinerFactory.AggregationScopeDefiner scopeDefiner;
	/**
	 * Copy-on-write, so updateMaxDepth can iterate while requests are added or removed. The getter
	 * returns this live list.
	 */
	protected final List<AggregationRequestInfo> aggregationRequestInfos = new CopyOnWriteArrayList<AggregationRequestInfo>();
	protected final Set<Map.Entry<String, Object>> customFields = new HashSet<Map.Entry<String, Object>>();
	/** Largest depth asked by the requests served, 0 for the full depth. */
	protected volatile int maxDepth;
	/** Trade statistics (last size, volume, ...) last received from the liquidity providers. */
	protected volatile MarketDataSnapshot lastStats = new MarketDataSnapshot();

	public Aggregation(MarketDataRequest mdr, Set<UserID> lpEndPoints,
			AggregationScopeDefinerFactory.AggregationScopeDefiner scopeDefiner) {
		this.marketDataRequest = mdr;
		// The request must carry a security definition; without one this line throws
		// NullPointerException.
		this.securityID = mdr.getSecurityDefinition().getSecurityID();
		// Ordered as the request names its providers, then the others.
		this.lpSet = new LinkedHashSet<UserID>();
		// Example: providers {A, B, C} and request end points C, X, A give the order C, A, B. X is
		// dropped because it is not a provider.
		if (lpEndPoints != null && mdr.getDistrib() != null) {
			for (DistribEndPoint endPoint : mdr.getDistrib().getEndPoints()) {
				if (lpEndPoints.contains(endPoint.getPartyID())) {
					// Cast, so a provider's party ID must be a UserID.
					lpSet.add((UserID) endPoint.getPartyID());
				}
			}
		}
		// addAll keeps the positions already taken. A null provider set leaves lpSet empty.
		if (lpEndPoints != null) {
			lpSet.addAll(lpEndPoints);
		}
		this.scopeDefiner = scopeDefiner;
	}

	public abstract MarketDataSnapshot getSnapshotFor(AggregationRequestInfo aggregationRequestInfo,
			UserID lastContributor, Set<Map.Entry<String, Object>> CFs);

	public abstract void sendMarketDataSnapshots(UserID lastContributor, Set<Map.Entry<String, Object>> CFs,
			List<TradeInformation> tradesInformation, boolean tradeInfoOnly, List<CheckPoint> lstCP);

	/**
	 * Takes the entries of a snapshot sent by a liquidity provider. Aggregations that read their
	 * entries elsewhere ignore it.
	 */
	public void aggregateAndSort(MarketDataSnapshot mds, MarketDataSnapshot previousMds,
			User senderLP) {
	}

	/**
	 * A request shares this aggregation when it is on the same instrument, with the same depth
	 * type, the same request custom fields and the same liquidity providers.
	 */
	public boolean corresponds(MarketDataRequest mdr, Set<UserID> lpEndPoints) {
		if (!securityID.equals(mdr.getSecurityDefinition().getSecurityID())) {
			return false;
		}
		if (marketDataRequest.getDepthType() != mdr.getDepthType()) {
			return false;
		}
		// A null provider set matches only an aggregation that has no providers.
		Set<UserID> others = lpEndPoints == null ? new HashSet<UserID>() : new HashSet<UserID>(lpEndPoints);
		return lpSet.equals(others) && marketDataRequest.getCustomFields().equals(mdr.getCustomFields());
	}

	public void addChildAggregationRequestInfo(AggregationRequestInfo requestInfo) {
		aggregationRequestInfos.add(requestInfo);
		// Recomputed on each change, so removing the deepest request lowers maxDepth.
		updateMaxDepth();
	}

	public void removeAggregationRequestInfo(AggregationRequestInfo requestInfo) {
		aggregationRequestInfos.remove(requestInfo);
		updateMaxDepth();
	}

	private void updateMaxDepth() {
		// Example: depths 5 and 10 give 10. Any 0 gives 0, the full depth, and no request also
		// gives 0.
		int depth = -1;
		for (AggregationRequestInfo info : aggregationRequestInfos) {
			int size = info.getDepthSize();
			if (size == 0) {
				depth = 0;
				break;
			}
			depth = Math.max(depth, size);
		}
		maxDepth = Math.max(depth, 0);
	}

	public List<AggregationRequestInfo> getAggregationRequestInfos() {
		return aggregationRequestInfos;
	}

	public boolean isAggregationRequestInfoEmpty() {
		return aggregationRequestInfos.isEmpty();
	}

	public SecurityID getSecurityID() {
		return securityID;
	}

	public SecurityDefinition getLightSecurityDefinition() {
		return marketDataRequest.getSecurityDefinition();
	}

	public Set<UserID> getLpSet() {
		return lpSet;
	}

	public Set<Map.Entry<String, Object>> getMdrCustomFields() {
		return marketDataRequest.getCustomFields();
	}

	public Set<Map.Entry<String, Object>> getCustomFields() {
		return customFields;
	}

	public void resetInstrumentStats() {
		// An empty snapshot, so the next copyStats adds no statistics.
		lastStats = new MarketDataSnapshot();
	}

	/**
	 * Copies the trade statistics set on from onto to.
	 */
	protected static void copyStats(MarketDataSnapshot from, MarketDataSnapshot to) {
		// Only fields set on from are copied; fields unset there keep their value on to.
		if (from.isSetOpenPx()) to.setOpenPx(from.getOpenPx());
		if (from.isSetHighPx()) to.setHighPx(from.getHighPx());
		if (from.isSetLowPx()) to.setLowPx(from.getLowPx());
		if (from.isSetClosePx()) to.setClosePx(from.getClosePx());
		if (from.isSetNotNullClosePx()) to.setNotNullClosePx(from.getNotNullClosePx());
		if (from.isSetLastPx()) to.setLastPx(from.getLastPx());
		if (from.isSetLastSize()) to.setLastSize(from.getLastSize());
		if (from.isSetLastPxDirection()) to.setLastPxDirection(from.getLastPxDirection());
		if (from.isSetLastTradeDate()) to.setLastTradeDate(from.getLastTradeDate());
		if (from.isSetVol()) to.setVol(from.getVol());
		if (from.isSetLastNegoSize()) to.setLastNegoSize(from.getLastNegoSize());
		if (from.isSetLastNegoPxDirection()) to.setLastNegoPxDirection(from.getLastNegoPxDirection());
		if (from.isSetNegotiationID()) to.setNegotiationID(from.getNegotiationID());
		if (from.isSetNegotiationState()) to.setNegotiationState(from.getNegotiationState());
	}

	/**
	 * Builds the snapshot a request receives. With tradeInfoOnly or depth type NONE the book is left
	 * out; trade information and best aggregated levels go only to requests that asked for them.
	 * The request's custom fields are applied over those of the providers.
	 */
	protected MarketDataSnapshot buildFinalMarketDataSnapshot(Aggregation aggregation, AggregationRequestInfo requestInfo,
			UserID lastContributor, Set<Map.Entry<String, Object>> CFs, List<MarketDataEntry> bidEntriesList,
			MarketDataEntry bestAggregatedBid, List<MarketDataEntry> offerEntriesList, MarketDataEntry bestAggregatedOffer,
			DateField timeStamp, List<TradeInformation> tradesInformation, boolean tradeInfoOnly, List<CheckPoint> lstCP) {
		final MarketDataRequest mdr = requestInfo.getMarketDataRequest();
		final MarketDataSnapshot mds = STMessageFactory.newMarketDataSnapshot(aggregation.getLightSecurityDefinition());
		mds.setMDReqID(requestInfo.getMDReqID());
		mds.getMessageRouting().setTargetSubID(requestInfo.getSenderSubID());
		if (mdr.getDepthType() != null) {
			mds.setDepthType(mdr.getDepthType());
		}
		if (mdr.getSubscriptionType() != null) {
			mds.setSubscriptionType(mdr.getSubscriptionType());
		}
		mds.setDistrib(mdr.getDistrib());
		if (!tradeInfoOnly && mdr.getDepthType() != DepthType.NONE()) {
			// Trimmed per request, because requests sharing an aggregation can ask for different
			// depths.
			mds.setBidEntries(limit(bidEntriesList, requestInfo.getDepthSize()));
			mds.setOfferEntries(limit(offerEntriesList, requestInfo.getDepthSize()));
		}
		if (mdr.getWithBestAggregation()) {
			mds.setWithBestAggregated(true);
			mds.setBestAggregatedBid(bestAggregatedBid);
			mds.setBestAggregatedOffer(bestAggregatedOffer);
		}
		if (mdr.getWithTradeInformation()) {
			mds.setWithTradeInformation(true);
			mds.setTradeInformations(tradesInformation);
		}
		if (lastContributor != null) {
			mds.setLastContributor(lastContributor);
		}
		// Statistics reach every request, even with tradeInfoOnly or depth type NONE.
		copyStats(lastStats, mds);
		mds.setTimeStamp(timeStamp);
		if (CFs != null) {
			for (Map.Entry<String, Object> cf : CFs) {
				mds.forceCustomField(cf.getKey(), cf.getValue());
			}
		}
		for (Map.Entry<String, Object> cf : mdr.getCustomFields()) {
			mds.forceCustomField(cf.getKey(), cf.getValue());
		}
		if (lstCP != null) {
			CheckPointProvider.getInstance().copyCheckPoints(lstCP, mds);
		}
		return mds;
	}

	private static List<MarketDataEntry> limit(List<MarketDataEntry> entries, int depthSize) {
		// Example: 8 entries at depth 5 give a new list of the first 5. Depth 0, or 8 or more,
		// returns the same list.
		if (depthSize <= 0 || entries.size() <= depthSize) {
			return entries;
		}
		return new ArrayList<MarketDataEntry>(entries.subList(0, depthSize));
	}

	/**
	 * Copies the first depthSize entries (all of them for 0) into out and returns the best level:
	 * one entry whose quantity and order count sum the entries at the best price, market entries
	 * included and priced at the first limit price, or null when there is no entry.
	 */
	protected MarketDataEntry fillDepthAndReturnBestAggregated(int depthSize, NavigableSet<MarketDataEntry> sortedEntries,
			List<MarketDataEntry> out) {
		if (sortedEntries.isEmpty()) {
			return null;
		}
		Price bestPrice = null;
		Quantity bestQuantity = null;
		int bestCount = 0;
		boolean bestLevel = true;
		for (MarketDataEntry entry : sortedEntries) {
			// A depth of 0 or less copies every entry.
			if (depthSize <= 0 || out.size() < depthSize) {
				out.add(entry);
			}
			if (bestLevel) {
				if (bestQuantity == null) {
					bestPrice = entry.getPrice();
					bestQuantity = entry.getQuantity();
					bestCount = 1;
				} else if (samePrice(bestPrice, entry.getPrice())) {
					// An entry with a null quantity still counts as an order but adds no quantity.
					bestQuantity = entry.getQuantity() == null ? bestQuantity : bestQuantity.addQuantity(entry.getQuantity());
					bestCount++;
					// A market price gives way to the first limit price met. Example: market 3,
					// 101 x 2, 101 x 5, 100 x 4 give 101, quantity 10, count 3.
					if (isMarket(bestPrice)) {
						bestPrice = entry.getPrice();
					}
				} else {
					bestLevel = false;
				}
			}
			// Keeps walking past a full depth until the best level has ended.
			if (!bestLevel && depthSize > 0 && out.size() >= depthSize) {
				break;
			}
		}
		final MarketDataEntry best = STMessageFactory.newMarketDataEntry(bestQuantity, bestPrice, false);
		best.setOrderCount(bestCount);
		return best;
	}

	/**
	 * A market price joins any level.
	 */
	protected boolean samePrice(Price price1, Price price2) {
		if (isMarket(price1) || isMarket(price2)) {
			return true;
		}
		// Reached only with two limit prices, neither of them null.
		return price1.compareTo(price2) == 0;
	}

	/**
	 * Market orders are booked at the extreme prices.
	 */
	protected boolean isMarket(Price price) {
		// Null counts as market, so samePrice never compares a missing price.
		return price == null || Price.MAX_VALUE.equals(price) || Price.MIN_VALUE.equals(price);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + securityID + ", lps=" + lpSet + ", requests=" + aggregationRequestInfos.size() + "}";
	}
}
