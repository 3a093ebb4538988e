package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.MatchingCriterion;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CheckPoint;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.TradeInformation;
import com.ixvalio.messages.structures.User;
import com.ixvalio.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds aggregations that merge the books sent by several liquidity providers into one sorted
 * book per side, by price or by yield as the instrument is matched.
 */
public class SimpleAggregationFactory implements AggregationFactory {

	private Comparator<MarketDataEntry> bidPriceComparator = new EntryComparator(new PriceComparator(true));
	private Comparator<MarketDataEntry> offerPriceComparator = new EntryComparator(new PriceComparator(false));
	private Comparator<MarketDataEntry> bidYieldComparator = new EntryComparator(new YieldComparator(true));
	private Comparator<MarketDataEntry> offerYieldComparator = new EntryComparator(new YieldComparator(false));
	private OutOfRangeDetectorImpl outOfRangeDetector;

	@Override
	public Aggregation newAggregation(MarketDataAggregationSender sender, MarketDataRequest mdr, Set<UserID> lpEndPoints,
			AggregationScopeDefinerFactory scopeDefinerFactory) {
		boolean yield = MatchingCriterion.YIELD() == mdr.getSecurityDefinition().getMatchingCriterion();
		return new SimpleAggregation(sender, mdr, lpEndPoints, scopeDefinerFactory.newAggregationScopeDefiner(),
				yield ? bidYieldComparator : bidPriceComparator, yield ? offerYieldComparator : offerPriceComparator,
				outOfRangeDetector);
	}

	public void setBidPriceComparator(Comparator<MarketDataEntry> bidPriceComparator) {
		this.bidPriceComparator = bidPriceComparator;
	}

	public void setOfferPriceComparator(Comparator<MarketDataEntry> offerPriceComparator) {
		this.offerPriceComparator = offerPriceComparator;
	}

	public void setBidYieldComparator(Comparator<MarketDataEntry> bidYieldComparator) {
		this.bidYieldComparator = bidYieldComparator;
	}

	public void setOfferYieldcomparator(Comparator<MarketDataEntry> offerYieldComparator) {
		this.offerYieldComparator = offerYieldComparator;
	}

	public void setOutOfRangeDetector(OutOfRangeDetectorImpl outOfRangeDetector) {
		this.outOfRangeDetector = outOfRangeDetector;
	}

	/**
	 * Best price first: highest for bids, lowest for offers.
	 */
	public static class PriceComparator implements Comparator<Price> {
		private final boolean bid;

		public PriceComparator(boolean bid) {
			this.bid = bid;
		}

		@Override
		public int compare(Price price1, Price price2) {
			int cmp = price1.compareTo(price2);
			return bid ? -cmp : cmp;
		}
	}

	/**
	 * Best yield first: lowest for bids, highest for offers.
	 */
	public static class YieldComparator implements Comparator<Price> {
		private final boolean bid;

		public YieldComparator(boolean bid) {
			this.bid = bid;
		}

		@Override
		public int compare(Price yield1, Price yield2) {
			int cmp = yield1.compareTo(yield2);
			return bid ? cmp : -cmp;
		}
	}

	/**
	 * Orders entries by price, then by arrival, so that entries at the same price all stay.
	 */
	private static class EntryComparator implements Comparator<MarketDataEntry> {
		private final Comparator<Price> priceComparator;

		EntryComparator(Comparator<Price> priceComparator) {
			this.priceComparator = priceComparator;
		}

		@Override
		public int compare(MarketDataEntry entry1, MarketDataEntry entry2) {
			int cmp = priceComparator.compare(entry1.getPrice(), entry2.getPrice());
			if (cmp != 0) {
				return cmp;
			}
			if (entry1 instanceof AggregatedMarketDataEntry && entry2 instanceof AggregatedMarketDataEntry) {
				cmp = Long.compare(((AggregatedMarketDataEntry) entry1).getSequenceNumber(),
						((AggregatedMarketDataEntry) entry2).getSequenceNumber());
			}
			return cmp != 0 ? cmp : Integer.compare(System.identityHashCode(entry1), System.identityHashCode(entry2));
		}
	}

	/**
	 * Keeps the last book of each liquidity provider and merges them on demand.
	 */
	protected static class SimpleAggregation extends Aggregation {
		private final MarketDataAggregationSender sender;
		private final Comparator<MarketDataEntry> bidComparator;
		private final Comparator<MarketDataEntry> offerComparator;
		private final OutOfRangeDetectorImpl outOfRangeDetector;
		private final Map<UserID, List<MarketDataEntry>> bidsByLp = new ConcurrentHashMap<UserID, List<MarketDataEntry>>();
		private final Map<UserID, List<MarketDataEntry>> offersByLp = new ConcurrentHashMap<UserID, List<MarketDataEntry>>();

		protected SimpleAggregation(MarketDataAggregationSender sender, MarketDataRequest mdr, Set<UserID> lpEndPoints,
				AggregationScopeDefinerFactory.AggregationScopeDefiner scopeDefiner, Comparator<MarketDataEntry> bidComparator,
				Comparator<MarketDataEntry> offerComparator, OutOfRangeDetectorImpl outOfRangeDetector) {
			super(mdr, lpEndPoints, scopeDefiner);
			this.sender = sender;
			this.bidComparator = bidComparator;
			this.offerComparator = offerComparator;
			this.outOfRangeDetector = outOfRangeDetector;
		}

		/**
		 * The snapshot replaces the book of its provider. Entries whose price is out of range of the
		 * provider best price are left out.
		 */
		@Override
		public void aggregateAndSort(MarketDataSnapshot mds, MarketDataSnapshot previousMds, User senderLP) {
			UserID lp = senderLP.getUserID();
			bidsByLp.put(lp, keepInRange(mds.getBidEntries(), bidComparator));
			offersByLp.put(lp, keepInRange(mds.getOfferEntries(), offerComparator));
		}

		private List<MarketDataEntry> keepInRange(List<MarketDataEntry> entries, Comparator<MarketDataEntry> comparator) {
			List<MarketDataEntry> sorted = new ArrayList<MarketDataEntry>(entries);
			Collections.sort(sorted, comparator);
			if (outOfRangeDetector == null || sorted.isEmpty()) {
				return sorted;
			}
			Price reference = sorted.get(0).getPrice();
			List<MarketDataEntry> kept = new ArrayList<MarketDataEntry>(sorted.size());
			for (MarketDataEntry entry : sorted) {
				if (!outOfRangeDetector.isOutOfRange(entry.getPrice(), reference)) {
					kept.add(entry);
				}
			}
			return kept;
		}

		private NavigableSet<MarketDataEntry> sortedSide(Map<UserID, List<MarketDataEntry>> byLp, Comparator<MarketDataEntry> comparator) {
			NavigableSet<MarketDataEntry> sorted = new TreeSet<MarketDataEntry>(comparator);
			if (scopeDefiner != null) {
				scopeDefiner.reset();
			}
			for (UserID lp : lpSet) {
				List<MarketDataEntry> entries = byLp.get(lp);
				if (entries == null) {
					continue;
				}
				for (MarketDataEntry entry : entries) {
					if (scopeDefiner == null || scopeDefiner.getScopeFor(entry, sorted) != AggregationScopeDefinerFactory.AggregationScope.None) {
						sorted.add(entry);
					}
				}
			}
			return sorted;
		}

		@Override
		public MarketDataSnapshot getSnapshotFor(AggregationRequestInfo requestInfo, UserID lastContributor,
				Set<Map.Entry<String, Object>> CFs) {
			return build(requestInfo, requestInfo.getDepthSize(), lastContributor, CFs, lastTradeInformations, false, null);
		}

		@Override
		public void sendMarketDataSnapshots(UserID lastContributor, Set<Map.Entry<String, Object>> CFs,
				List<TradeInformation> tradesInformation, boolean tradeInfoOnly, List<CheckPoint> lstCP) {
			if (tradesInformation != null && !tradesInformation.isEmpty()) {
				lastTradeInformations = tradesInformation;
			}
			for (AggregationRequestInfo requestInfo : aggregationRequestInfos) {
				sender.sendMarketDataSnapshot(requestInfo,
						build(requestInfo, maxDepth, lastContributor, CFs, tradesInformation, tradeInfoOnly, lstCP));
			}
		}

		private MarketDataSnapshot build(AggregationRequestInfo requestInfo, int depth, UserID lastContributor,
				Set<Map.Entry<String, Object>> CFs, List<TradeInformation> tradesInformation, boolean tradeInfoOnly,
				List<CheckPoint> lstCP) {
			List<MarketDataEntry> bids = new ArrayList<MarketDataEntry>();
			MarketDataEntry bestBid = fillDepthAndReturnBestAggregated(depth, sortedSide(bidsByLp, bidComparator), bids);
			List<MarketDataEntry> offers = new ArrayList<MarketDataEntry>();
			MarketDataEntry bestOffer = fillDepthAndReturnBestAggregated(depth, sortedSide(offersByLp, offerComparator), offers);
			DateField timeStamp = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
			return buildFinalMarketDataSnapshot(this, requestInfo, lastContributor, CFs, bids, bestBid, offers, bestOffer,
					timeStamp, tradesInformation, tradeInfoOnly, lstCP);
		}
	}
}
