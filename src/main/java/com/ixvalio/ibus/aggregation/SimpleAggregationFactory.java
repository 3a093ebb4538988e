/*
 * Merges the books of several liquidity providers into one sorted book per side for each market
 * data request. newAggregation picks yield or price comparators from the instrument's matching
 * criterion and hands them, with the out-of-range detector, to a new SimpleAggregation.
 * aggregateAndSort stores each provider's latest bid and offer lists, already sorted and
 * range-filtered. Every snapshot build then re-merges the lists of the providers in lpSet into
 * TreeSets under the scope definer, cuts them to depth and passes them to the inherited snapshot
 * builder.
 */
package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DepthType;
import com.ixvalio.messages.fields.MatchingCriterion;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.SubscriptionType;
import com.ixvalio.messages.fields.UpdateAction;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CheckPoint;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.TradeInformation;
import com.ixvalio.messages.structures.User;
import com.ixvalio.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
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

	/**
	 * Each Price comparator is wrapped in EntryComparator so that entries at equal prices still
	 * differ; newAggregation reads these fields at creation, so a setter only affects aggregations
	 * created after it.
	 */
	private Comparator<MarketDataEntry> bidPriceComparator = new EntryComparator(new PriceComparator(true));
	private Comparator<MarketDataEntry> offerPriceComparator = new EntryComparator(new PriceComparator(false));
	private Comparator<MarketDataEntry> bidYieldComparator = new EntryComparator(new YieldComparator(true));
	private Comparator<MarketDataEntry> offerYieldComparator = new EntryComparator(new YieldComparator(false));
	/**
	 * Null until set; with null, keepInRange only sorts and drops nothing.
	 */
	private OutOfRangeDetectorImpl outOfRangeDetector;

	@Override
	public Aggregation newAggregation(MarketDataAggregationSender sender, MarketDataRequest mdr, Set<UserID> lpEndPoints,
			AggregationScopeDefinerFactory scopeDefinerFactory) {
		// Any criterion other than YIELD, including a null one, selects the price comparators.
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
	 * Market prices (null) first, in either direction.
	 */
	private static int compareMarket(Price price1, Price price2) {
		// Only reached when at least one price is null: two nulls tie, a null first argument sorts
		// before and a null second argument sorts after, so market entries lead both sides.
		return price1 == price2 ? 0 : (price1 == null ? -1 : 1);
	}

	/**
	 * Best price first: market, then highest for bids, lowest for offers.
	 */
	public static class PriceComparator implements Comparator<Price> {
		private final boolean bid;

		public PriceComparator(boolean bid) {
			this.bid = bid;
		}

		@Override
		public int compare(Price price1, Price price2) {
			if (price1 == null || price2 == null) {
				return compareMarket(price1, price2);
			}
			int cmp = price1.compareTo(price2);
			// Bids negate the natural order, so 101 comes before 100; offers keep it, so 100 comes
			// before 101.
			return bid ? -cmp : cmp;
		}
	}

	/**
	 * Best yield first: market, then lowest for bids, highest for offers.
	 */
	public static class YieldComparator implements Comparator<Price> {
		private final boolean bid;

		public YieldComparator(boolean bid) {
			this.bid = bid;
		}

		@Override
		public int compare(Price yield1, Price yield2) {
			if (yield1 == null || yield2 == null) {
				return compareMarket(yield1, yield2);
			}
			int cmp = yield1.compareTo(yield2);
			// Here bids keep the natural order and offers negate it: bid yields 2.1 before 2.3,
			// offer yields 2.3 before 2.1.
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
			// Equal prices fall back to arrival sequence, earlier first, when both entries carry
			// one.
			if (entry1 instanceof AggregatedMarketDataEntry && entry2 instanceof AggregatedMarketDataEntry) {
				cmp = Long.compare(((AggregatedMarketDataEntry) entry1).getSequenceNumber(),
						((AggregatedMarketDataEntry) entry2).getSequenceNumber());
			}
			// A TreeSet keeps only one of two entries comparing 0, so the identity hash separates
			// distinct objects that tie on price and sequence.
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
		/**
		 * Latest sorted, range-filtered list per provider, replaced whole on each update;
		 * providers absent from lpSet stay here but are not merged.
		 */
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
		 * The snapshot updates the book of its provider: it replaces it, or for an incremental or
		 * delta snapshot it is applied on the previous one. A snapshot of depth type NONE carries
		 * trades only and leaves the book as it is. Entries whose price is out of range of the
		 * provider best limit price are left out.
		 */
		@Override
		public void aggregateAndSort(MarketDataSnapshot mds, MarketDataSnapshot previousMds, User senderLP) {
			// Stats are copied before the depth check so that a trade-only snapshot still
			// refreshes them.
			copyStats(mds, lastStats);
			if (mds.getDepthType() == DepthType.NONE()) {
				return;
			}
			UserID lp = senderLP.getUserID();
			// Both sides are replaced together; a full snapshot with no bids leaves the provider
			// with an empty bid side.
			bidsByLp.put(lp, keepInRange(book(mds, previousMds, true), bidComparator));
			offersByLp.put(lp, keepInRange(book(mds, previousMds, false), offerComparator));
		}

		private static List<MarketDataEntry> book(MarketDataSnapshot mds, MarketDataSnapshot previousMds, boolean bid) {
			List<MarketDataEntry> entries = bid ? mds.getBidEntries() : mds.getOfferEntries();
			// A previous snapshot that is the same object as the new one counts as none, or its
			// updates would be applied onto themselves.
			List<MarketDataEntry> previous = previousMds == null || previousMds == mds ? Collections.<MarketDataEntry>emptyList()
					: (bid ? previousMds.getBidEntries() : previousMds.getOfferEntries());
			SubscriptionType type = mds.getSubscriptionType();
			// Incremental and delta updates apply only on a non-empty previous side; otherwise
			// they fall through to the full rebuild below.
			if (!previous.isEmpty() && type == SubscriptionType.INCREMENTAL()) {
				return applyByPosition(previous, entries);
			}
			if (!previous.isEmpty() && type == SubscriptionType.DELTA()) {
				return applyByEntryID(previous, entries);
			}
			List<MarketDataEntry> res = new ArrayList<MarketDataEntry>(entries.size());
			for (MarketDataEntry entry : entries) {
				if (entry.getUpdateAction() != UpdateAction.DELETE()) {
					res.add(entry);
				}
			}
			return res;
		}

		/**
		 * NEW inserts at the depth position, CHANGE replaces it, DELETE removes it and every deeper
		 * level.
		 */
		private static List<MarketDataEntry> applyByPosition(List<MarketDataEntry> previous, List<MarketDataEntry> updates) {
			List<MarketDataEntry> res = new ArrayList<MarketDataEntry>(previous);
			for (MarketDataEntry update : updates) {
				// Updates apply in order, so each position refers to the list as changed by the
				// earlier updates; any action other than CHANGE or DELETE is handled as NEW.
				int position = update.getDepthPosition();
				if (update.getUpdateAction() == UpdateAction.CHANGE()) {
					// A CHANGE past the end appends: with three levels, a CHANGE at position 5
					// becomes the fourth.
					if (position < res.size()) {
						res.set(position, update);
					} else {
						res.add(update);
					}
				} else if (update.getUpdateAction() == UpdateAction.DELETE()) {
					if (position < res.size()) {
						// With levels A, B, C, a DELETE at 1 leaves only A; past the end it does
						// nothing.
						res.subList(position, res.size()).clear();
					}
				} else {
					// Math.min turns an insert past the end into an append; an insert at 1 into A,
					// B gives A, new, B.
					res.add(Math.min(position, res.size()), update);
				}
			}
			return res;
		}

		/**
		 * NEW appends, CHANGE moves the entry of the same MDEntryID to the end with its new values,
		 * DELETE removes it; an unknown entry other than a DELETE is appended.
		 */
		private static List<MarketDataEntry> applyByEntryID(List<MarketDataEntry> previous, List<MarketDataEntry> updates) {
			List<MarketDataEntry> res = new ArrayList<MarketDataEntry>(previous);
			for (MarketDataEntry update : updates) {
				UpdateAction action = update.getUpdateAction();
				boolean matched = false;
				if (action != UpdateAction.NEW()) {
					for (Iterator<MarketDataEntry> it = res.iterator(); it.hasNext();) {
						if (it.next().getMDEntryID().equals(update.getMDEntryID())) {
							matched = true;
							// Only the first entry with the ID is removed; other actions only mark
							// the match and keep scanning.
							if (action == UpdateAction.CHANGE() || action == UpdateAction.DELETE()) {
								it.remove();
								break;
							}
						}
					}
				}
				// CHANGE adds its entry whether or not one was removed, DELETE never adds, NEW is
				// never looked up and always adds, and any other action adds only when no entry
				// had its ID.
				if (action != UpdateAction.DELETE() && (!matched || action == UpdateAction.CHANGE())) {
					res.add(update);
				}
			}
			return res;
		}

		private List<MarketDataEntry> keepInRange(List<MarketDataEntry> entries, Comparator<MarketDataEntry> comparator) {
			List<MarketDataEntry> sorted = new ArrayList<MarketDataEntry>(entries);
			// Sorting first makes the first limit price met the provider's best, which becomes the
			// reference.
			Collections.sort(sorted, comparator);
			if (outOfRangeDetector == null) {
				return sorted;
			}
			Price reference = null;
			List<MarketDataEntry> kept = new ArrayList<MarketDataEntry>(sorted.size());
			for (MarketDataEntry entry : sorted) {
				if (reference == null) {
					// Market entries have a null price, so the reference stays null past them and
					// settles on the first limit price; isOutOfRange returns false on a null
					// price, so market entries are always kept.
					reference = entry.getPrice();
				}
				// With a ratio of 2 and a best bid of 100, a bid at 40 is dropped and one at 60
				// kept.
				if (!outOfRangeDetector.isOutOfRange(entry.getPrice(), reference)) {
					kept.add(entry);
				}
			}
			return kept;
		}

		private NavigableSet<MarketDataEntry> sortedSide(Map<UserID, List<MarketDataEntry>> byLp, Comparator<MarketDataEntry> comparator) {
			NavigableSet<MarketDataEntry> sorted = new TreeSet<MarketDataEntry>(comparator);
			if (scopeDefiner != null) {
				// Reset once per side, before any entry, so the definer judges each side from
				// scratch.
				scopeDefiner.reset();
			}
			for (UserID lp : lpSet) {
				List<MarketDataEntry> entries = byLp.get(lp);
				if (entries == null) {
					continue;
				}
				for (MarketDataEntry entry : entries) {
					// The definer sees the set built so far, so its answer can depend on the order
					// of lpSet; a None scope leaves the entry out.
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
			// With no trades and tradeInfoOnly false, build returns null only for a request of
			// depth type NONE that asks for trade information.
			return build(requestInfo, requestInfo.getDepthSize(), lastContributor, CFs, null, false, null);
		}

		@Override
		public void sendMarketDataSnapshots(UserID lastContributor, Set<Map.Entry<String, Object>> CFs,
				List<TradeInformation> tradesInformation, boolean tradeInfoOnly, List<CheckPoint> lstCP) {
			for (AggregationRequestInfo requestInfo : aggregationRequestInfos) {
				// Each request is built at the aggregation's maxDepth rather than its own depth
				// size, and null results are not sent.
				MarketDataSnapshot mds = build(requestInfo, maxDepth, lastContributor, CFs, tradesInformation, tradeInfoOnly, lstCP);
				if (mds != null) {
					sender.sendMarketDataSnapshot(requestInfo, mds);
				}
			}
		}

		/**
		 * Null when the update means nothing to the request: a request for trades only (depth type
		 * NONE with trade information) gets only updates carrying trades, and a request for a book
		 * without trade information gets no trade-only update.
		 */
		private MarketDataSnapshot build(AggregationRequestInfo requestInfo, int depth, UserID lastContributor,
				Set<Map.Entry<String, Object>> CFs, List<TradeInformation> tradesInformation, boolean tradeInfoOnly,
				List<CheckPoint> lstCP) {
			MarketDataRequest mdr = requestInfo.getMarketDataRequest();
			boolean noBook = mdr.getDepthType() == DepthType.NONE();
			boolean withTrades = mdr.getWithTradeInformation();
			boolean hasTrades = tradesInformation != null && !tradesInformation.isEmpty();
			if ((noBook && withTrades && !hasTrades) || (tradeInfoOnly && !noBook && !withTrades)) {
				return null;
			}
			NavigableSet<MarketDataEntry> sortedBids = sortedSide(bidsByLp, bidComparator);
			NavigableSet<MarketDataEntry> sortedOffers = sortedSide(offersByLp, offerComparator);
			List<MarketDataEntry> bids = new ArrayList<MarketDataEntry>();
			List<MarketDataEntry> offers = new ArrayList<MarketDataEntry>();
			MarketDataEntry bestBid = null;
			MarketDataEntry bestOffer = null;
			// AGGREGATED requests get one entry per price level and no best entries; other depth
			// types take individual entries and best entries from the inherited
			// fillDepthAndReturnBestAggregated.
			if (mdr.getDepthType() == DepthType.AGGREGATED()) {
				fillLevels(depth, sortedBids, bids);
				fillLevels(depth, sortedOffers, offers);
			} else {
				bestBid = fillDepthAndReturnBestAggregated(depth, sortedBids, bids);
				bestOffer = fillDepthAndReturnBestAggregated(depth, sortedOffers, offers);
			}
			DateField timeStamp = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
			MarketDataSnapshot mds = buildFinalMarketDataSnapshot(this, requestInfo, lastContributor, CFs, bids, bestBid,
					offers, bestOffer, timeStamp, tradesInformation, tradeInfoOnly, lstCP);
			List<InstrumentStats> stats = sender.getInstrumentStatsForDistrib(lpSet, securityID);
			if (stats != null) {
				mds.setInstrumentStatsList(stats);
			}
			return mds;
		}

		/**
		 * One entry per price level, summing the quantities and counting the entries of the level,
		 * for the first depth levels (all for 0). Market entries make a level at the positive
		 * infinity.
		 */
		private void fillLevels(int depth, NavigableSet<MarketDataEntry> sortedEntries, List<MarketDataEntry> out) {
			MarketDataEntry level = null;
			for (MarketDataEntry entry : sortedEntries) {
				Price price = entry.getPrice() == null ? Price.POSITIVE_INFINITY : entry.getPrice();
				if (level != null && level.getPrice().equals(price)) {
					if (entry.getQuantity() != null) {
						// Level entries are new objects, so summing never touches the providers'
						// entries; an entry without quantity still counts as an order.
						level.setQuantity(level.getQuantity() == null ? entry.getQuantity() : level.getQuantity().addQuantity(entry.getQuantity()));
					}
					level.setOrderCount(level.getOrderCount() + 1);
				} else {
					// Equal prices are adjacent because the set is sorted, and depth is checked
					// only when a new level starts: with depth 2 and bids 101x5, 101x3, 100x2,
					// 99x1 the result is 101 for 8 in 2 orders and 100 for 2 in 1, and 99 stops
					// the loop.
					if (depth > 0 && out.size() >= depth) {
						break;
					}
					level = STMessageFactory.newMarketDataEntry(entry.getQuantity(), price, false);
					level.setOrderCount(1);
					out.add(level);
				}
			}
		}
	}
}
