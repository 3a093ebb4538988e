/*
 * Serves market-data subscriptions for a crossing engine by building snapshots straight from each
 * instrument's matching book. Subscribe and cancel requests are indexed by MDReqID and by
 * subscribing user. Each request is attached to an Aggregation that it shares with any other
 * request that corresponds to it, and an aggregation is dropped from aggregationsBySecID once its
 * last request is removed. Work on one instrument runs between acquireInstrument and
 * releaseInstrument for its SecurityID. Every snapshot passes through sendMarketDataSnapshot,
 * which applies the optional transformer and then delivers to a listener or to the current
 * transaction. The factory chooses between two aggregation kinds: an order-book one that adds
 * trading status and instrument stats, and an aggregated-depth one that merges same-price entries
 * into levels.
 */
package com.ixvalio.crosser.aggregation;

import com.ixvalio.crosser.MarketLifeCycleManager;
import com.ixvalio.crosser.instruments.InstrumentStatsManager;
import com.ixvalio.crosser.order.MatchingBook;
import com.ixvalio.crosser.order.MatchingManager;
import com.ixvalio.ibus.aggregation.Aggregation;
import com.ixvalio.ibus.aggregation.AggregationFactory;
import com.ixvalio.ibus.aggregation.AggregationRequestInfo;
import com.ixvalio.ibus.aggregation.AggregationScopeDefinerFactory;
import com.ixvalio.ibus.aggregation.MarketDataAggregationSender;
import com.ixvalio.ibus.feed.MarketListener;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.DepthType;
import com.ixvalio.messages.fields.LocalTradingStatus;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.SubscriptionType;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.CheckPoint;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.TradeInformation;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.aggregation.AbstractAggregationEngine;
import com.ixvalio.st.aggregation.MarketTracker;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.orchestration.AbstractOrchestrator;
import com.ixvalio.util.DateUtil;
import com.ixvalio.util.concurrent.ConcurrentHashList;
import com.ixvalio.util.concurrent.SafeIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCrosserAggregationEngine extends AbstractAggregationEngine {
	/**
	 * Status texts for the OK reports sent after a successful subscribe and after a successful
	 * cancel.
	 */
	private static final String SUBSCRIBED_STATUS = "Subscribed";
	private static final String CANCELED_STATUS = "Canceled";

	/**
	 * Per-user index that can hold several requests per user, since get returns a List. It serves
	 * disconnect cleanup and isMarketListenerRegistered.
	 */
	private final ConcurrentHashList<UserID, AggregationRequestInfo> requestInfosByUserID = new ConcurrentHashList<UserID, AggregationRequestInfo>();
	/**
	 * Holds at most one request per MDReqID. A later subscribe with the same id replaces the entry
	 * only when it comes from the same user.
	 */
	protected final Map<MDReqID, AggregationRequestInfo> requestInfosByMDReqID = new ConcurrentHashMap<MDReqID, AggregationRequestInfo>();
	/**
	 * Passed as the end-point set to every corresponds and newAggregation call in this class.
	 */
	protected final Set<UserID> defaultDistribEndPoints = Collections.emptySet();

	/**
	 * Source of bid and offer entries for every snapshot. It is set through setMatchingManager and
	 * must be in place before the first snapshot is built, because the snapshot code dereferences
	 * it.
	 */
	protected MatchingManager matchingManager;

	/**
	 * Read in the order-book aggregation's constructor, so it must be set before the first such
	 * aggregation is created.
	 */
	protected MarketLifeCycleManager marketLifeCycleManager;
	/**
	 * Used on every order-book snapshot to add instrument statistics.
	 */
	protected InstrumentStatsManager instrumentStatsManager;

	/**
	 * Fixes the scope definer factory and installs the factory that chooses the aggregation kind
	 * by depth type.
	 */
	public SimpleCrosserAggregationEngine() {
		setAggregationScopeDefinerFactory(new VoidAggregationScopeDefinerFactory());
		aggregationFactory = new SimpleCrosserAggregationFactory();
	}

	/**
	 * Holds nothing to start or stop, so both lifecycle hooks are empty.
	 */
	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	/**
	 * Mutual exclusion is achieved by acquiring the instrument of the SecurityID passed in the message.
	 */
	@Override
	public void onMarketDataRequest(MarketDataRequest mdr) {
		SecurityID securityID = mdr.getSecurityDefinition().getSecurityID();
		// The lock is released in finally, so an exception thrown during registration cannot leave
		// the instrument held.
		acquireInstrument(securityID);
		try {
			registerSusbcription(mdr, null);
		} finally {
			releaseInstrument(securityID);
		}
	}


	/**
	 * No instrument lock is taken here. onMarketDataRequest and registerMarketListener hold it
	 * around this call.
	 */
	private void registerSusbcription(MarketDataRequest mdr, MarketListener marketListener) {
		log.info("registerSusbcription " + mdr);
		// For a reused MDReqID there are two outcomes. From the same user, the old request is
		// removed and the new one takes its place. From a different user, a KO report is sent and
		// nothing changes.
		AggregationRequestInfo previousRequestInfo = requestInfosByMDReqID.get(mdr.getMDReqID());
		if (previousRequestInfo != null) {
			log.warn("Already subscribed: " + mdr.getMDReqID() + ": " + mdr);
			UserID previousRequester = previousRequestInfo.getSenderSubID();
			if (!previousRequester.equals(mdr.getMessageRouting().getSenderSubID())) {
				sendMarketDataReport(mdr, "MDReqID already used by #" + previousRequester, Status.KO(), marketListener);
				return;
			}

			// Removing the old request first leaves the id mapped only to the new one. If the old
			// aggregation became empty here, it is dropped and may be recreated just below.
			removeRequestInfo(previousRequestInfo);
		}

		// A request with no SenderSubID is booked under the orchestrator. The id is written back
		// into the message so that later reports and cancels see the same user.
		UserID subscriber = mdr.getMessageRouting().getSenderSubID();
		if (subscriber == null) {
			subscriber = AbstractOrchestrator.orchestratorUserID;
			mdr.getMessageRouting().setSenderSubID(subscriber);
		}

		Aggregation aggregation = null;

		SecurityID securityID = mdr.getSecurityDefinition().getSecurityID();
		// Looks for an existing aggregation on this instrument that corresponds to the request;
		// the first match wins. The iterator is closed in finally.
		SafeIterator<Aggregation> safeReadIterator = aggregationsBySecID.safeReadIterator(securityID);
		try {
			for (Aggregation value : safeReadIterator) {
				if (value.corresponds(mdr, defaultDistribEndPoints)) {
					aggregation = value;
					break;
				}
			}
		} finally {
			safeReadIterator.close();
		}

		if (aggregation == null) {
			// When nothing corresponds, a new aggregation is created and registered under the
			// instrument so later requests can share it.
			aggregation = aggregationFactory.newAggregation(this, mdr, defaultDistribEndPoints, aggregationScopeDefinerFactory);
			aggregationsBySecID.put(securityID, aggregation);
		}

		// The request and the aggregation are linked both ways. removeRequestInfo relies on
		// requestInfo.getAggregation to find what to detach.
		AggregationRequestInfo requestInfo = new AggregationRequestInfo(mdr, marketListener);
		requestInfo.setAggregation(aggregation);
		aggregation.addChildAggregationRequestInfo(requestInfo);

		requestInfosByMDReqID.put(mdr.getMDReqID(), requestInfo);
		requestInfosByUserID.put(subscriber, requestInfo);

		Set<Map.Entry<String, Object>> customFields = Collections.emptySet();
		// The initial snapshot goes out before the Subscribed report; a null snapshot is skipped.
		// With a listener, the listener gets the snapshot first and then the report.
		MarketDataSnapshot mds = aggregation.getSnapshotFor(requestInfo, null, customFields);
		if (mds != null) {
			sendMarketDataSnapshot(requestInfo, mds);
		}

		// Reaching this point always yields an OK report.
		sendMarketDataReport(mdr, SUBSCRIBED_STATUS, Status.OK(), marketListener);
	}

	@Override
	public void onCancelMarketDataRequest(CancelMarketDataRequest cmdr) {
		// Cancels go through the same path as removeMarketListener.
		unregisterSubscription(cmdr);
	}


	/**
	 * The instrument lock is held through the lookup, removal and report, so a subscribe on the
	 * same instrument cannot interleave. An unknown MDReqID, or one subscribed by another user,
	 * gets a KO report and changes nothing; a cancel with no SenderSubID is the orchestrator's.
	 */
	private void unregisterSubscription(CancelMarketDataRequest cmdr) {
		SecurityID securityID = cmdr.getSecurityDefinition().getSecurityID();
		acquireInstrument(securityID);
		try {
			MDReqID reqID = cmdr.getMDReqID();
			AggregationRequestInfo requestInfo = requestInfosByMDReqID.get(reqID);
			UserID senderSubID = cmdr.getMessageRouting().getSenderSubID();

			// The owner check mirrors registration. A request stored under the orchestrator
			// because its SenderSubID was null matches a cancel that also has a null SenderSubID.
			if (requestInfo != null && requestInfo.getSenderSubID().equals(senderSubID != null ? senderSubID : AbstractOrchestrator.orchestratorUserID)) {

				removeRequestInfo(requestInfo);

				// A listener-backed request also has its session removed from marketListenerQueue.
				if (requestInfo.getMarketListener() != null)
					marketListenerQueue.removeSession(requestInfo);

				// The report is built from the stored request and carries the cancel's
				// checkpoints.
				sendMarketDataReport(requestInfo, CANCELED_STATUS, Status.OK(), cmdr.getMessageRouting().getCheckPoints());
			} else {
				log.warn("Un-existing subscription: " + reqID + ": " + cmdr);
				sendMarketDataReport(cmdr, "Invalid MDReqID", Status.KO(), null);
			}

		} finally {
			releaseInstrument(securityID);
		}
	}


	/**
	 * Detaches a request from all three structures. The caller must hold the instrument lock, and
	 * both callers do. The aggregation is dropped only when no requests remain, and remove(key,
	 * value) removes that exact aggregation and no other under the same SecurityID.
	 */
	private void removeRequestInfo(AggregationRequestInfo requestInfo) {
		requestInfosByMDReqID.remove(requestInfo.getMDReqID());

		UserID subscriber = requestInfo.getSenderSubID();
		requestInfosByUserID.remove(subscriber, requestInfo);

		Aggregation aggregation = requestInfo.getAggregation();
		aggregation.getAggregationRequestInfos().remove(requestInfo);
		if (aggregation.getAggregationRequestInfos().isEmpty())
			aggregationsBySecID.remove(aggregation.getSecurityID(), aggregation);
	}


	/**
	 * Applies the optional transformer, timing it with a monitor that is stopped in finally even
	 * if transform throws. Delivery goes to the request's listener if it has one, otherwise to the
	 * current transaction only when market-change feedback is enabled; with neither, nothing is
	 * sent.
	 */
	@Override
	public void sendMarketDataSnapshot(
			AggregationRequestInfo requestInfo,
			MarketDataSnapshot mds) {

		final MarketDataSnapshot transformed;
		if(marketDataTransformer == null) {
			transformed = mds;
		} else {
			transformerLatencyMonitor.start();
			try {
				transformed = marketDataTransformer.transform(mds);
			} finally {
				transformerLatencyMonitor.stop();
			}
		}

		// The tracker records the transformed snapshot, which is the one actually delivered.
		if(MarketTracker.isActive())
			MarketTracker.trackMarketDataSnapshot(transformed);

		MarketListener marketListener = requestInfo.getMarketListener();
		if(marketListener != null) {
			marketListener.onMarketDataSnapshot(transformed);
		} else if(requestInfo.getMarketChangeFeedbackEnabled()) {
			AbstractTransaction.getCurrent().sendMessage(transformed);
		}
	}

	/**
	 * Aggregation whose snapshots report a local trading status and carry instrument stats on top
	 * of the inherited depth building.
	 */
	protected class SimpleCrosserOrderBookAggregation extends Aggregation {

		/**
		 * Fetched once at construction. state.get() is read again on every snapshot, so the status
		 * reflects the market state at snapshot time.
		 */
		private final MarketLifeCycleManager.MarketState state;

		public SimpleCrosserOrderBookAggregation(MarketDataRequest mdr,
				Set<UserID> lpEndPoints,
				MatchingManager matchingManager,
				AggregationScopeDefinerFactory.AggregationScopeDefiner scopeDefiner)  {
			super(mdr, lpEndPoints, scopeDefiner);
			state = marketLifeCycleManager.getMarketState(mdr.getSecurityDefinition().getSecurityID());
		}

		/**
		 * Reports OPENED only when both the engine and this instrument are OPENED. For example, an
		 * open engine with the instrument in any other state reports SUSPENDED.
		 */
		private LocalTradingStatus getLocalTradingStatus() {
			if (marketLifeCycleManager.getEngineState() == LocalTradingStatus.OPENED() && state.get() == LocalTradingStatus.OPENED())
				return LocalTradingStatus.OPENED();
			else
				return LocalTradingStatus.SUSPENDED();
		}

		/**
		 * Both getSnapshotFor and sendMarketDataSnapshots end here, so every order-book snapshot
		 * gets the status and stats.
		 */
		@Override
		protected MarketDataSnapshot buildFinalMarketDataSnapshot(
				Aggregation aggregation,
				AggregationRequestInfo requestInfo,
				UserID lastContributor,
				Set<Map.Entry<String, Object>> CFs,
				List<MarketDataEntry> bidEntriesList,
				MarketDataEntry bestAggregatedBid,
				List<MarketDataEntry> offerEntriesList,
				MarketDataEntry bestAggregatedOffer,
				DateField timeStamp, List<TradeInformation> tradesInformation, boolean tradeInfoOnly, List<CheckPoint> lstCP) {

			final MarketDataSnapshot mds = super.buildFinalMarketDataSnapshot(
					aggregation,
					requestInfo,
					lastContributor,
					CFs,
					bidEntriesList,
					bestAggregatedBid,
					offerEntriesList,
					bestAggregatedOffer,
					timeStamp,
					tradesInformation, tradeInfoOnly, lstCP);
			mds.setLocalTradingStatus(getLocalTradingStatus());
			instrumentStatsManager.fillMarketDataSnapshot(mds);
			return mds;
		}

		@Override
		public MarketDataSnapshot getSnapshotFor(
				AggregationRequestInfo aggregationRequestInfo,
				UserID lastContributor, Set<Map.Entry<String, Object>> CFs) {

			// A single snapshot uses the depth from its own request, whereas the broadcast below
			// uses maxDepth.
			final int depthSize = aggregationRequestInfo.getDepthSize();

			final MatchingBook matchingBook = matchingManager.getMatchingBook(getSecurityID());
			final NavigableSet<MarketDataEntry> bidEntries, offerEntries;
			// With no matching book yet for the instrument, both sides are empty and a snapshot
			// with no entries is still built.
			if (matchingBook==null) {
				bidEntries = com.ixvalio.util.collections.Collections.emptySet();
				offerEntries = com.ixvalio.util.collections.Collections.emptySet();
			} else {
				bidEntries = matchingBook.getBidEntries();
				offerEntries = matchingBook.getOfferEntries();
			}

			final List <MarketDataEntry> bidEntriesList = new ArrayList<MarketDataEntry>();
			final MarketDataEntry bestAggregatedBid = fillDepthAndReturnBestAggregated(depthSize, bidEntries, bidEntriesList);

			final List <MarketDataEntry> offerEntriesList = new ArrayList<MarketDataEntry>();
			final MarketDataEntry bestAggregatedOffer = fillDepthAndReturnBestAggregated(depthSize, offerEntries, offerEntriesList);

			final DateField timeStamp = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());

			final MarketDataSnapshot mds = buildFinalMarketDataSnapshot(
					this,
					aggregationRequestInfo,
					lastContributor,
					CFs,
					bidEntriesList,
					bestAggregatedBid,
					offerEntriesList,
					bestAggregatedOffer,
					timeStamp,
					null, false, null);
			return mds;
		}

		@Override
		public void sendMarketDataSnapshots(
				UserID lastContributor,
				Set<Map.Entry<String, Object>> CFs, List<TradeInformation> tradesInformation, boolean tradeInfoOnly, List<CheckPoint> lstCP) {

			// Reads the book once and builds both sides once at maxDepth. Every request on this
			// aggregation then shares those lists and the timestamp, while each request gets its
			// own snapshot carrying lstCP.
			final MatchingBook matchingBook = matchingManager.getMatchingBook(getSecurityID());
			final NavigableSet<MarketDataEntry> bidEntries, offerEntries;
			if (matchingBook==null) {
				bidEntries = com.ixvalio.util.collections.Collections.emptySet();
				offerEntries = com.ixvalio.util.collections.Collections.emptySet();
			} else {
				bidEntries = matchingBook.getBidEntries();
				offerEntries = matchingBook.getOfferEntries();
			}

			final List <MarketDataEntry> bidEntriesList = new ArrayList<MarketDataEntry>();
			final MarketDataEntry bestAggregatedBid = fillDepthAndReturnBestAggregated(maxDepth, bidEntries, bidEntriesList);

			final List <MarketDataEntry> offerEntriesList = new ArrayList<MarketDataEntry>();
			final MarketDataEntry bestAggregatedOffer = fillDepthAndReturnBestAggregated(maxDepth, offerEntries, offerEntriesList);

			final DateField timeStamp = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());

			for(AggregationRequestInfo aggregationRequestInfo : aggregationRequestInfos) {
				final MarketDataSnapshot mds = buildFinalMarketDataSnapshot(
						this,
						aggregationRequestInfo,
						lastContributor,
						CFs,
						bidEntriesList,
						bestAggregatedBid,
						offerEntriesList,
						bestAggregatedOffer,
						timeStamp,
						null, false, lstCP);

				// Goes through the engine's sendMarketDataSnapshot so that the transformer,
				// tracker and delivery rules apply to each subscriber.
				SimpleCrosserAggregationEngine.this.sendMarketDataSnapshot(aggregationRequestInfo, mds);
			}
		}
	}


	/**
	 * Aggregation that merges entries of equal price into a single level with a summed quantity
	 * and an order count. It adds no trading status or stats. The matchingManager constructor
	 * argument is not stored; the engine's field is used instead.
	 */
	protected class SimpleCrosserAggregatedDepthAggregation extends Aggregation {

		public SimpleCrosserAggregatedDepthAggregation(MarketDataRequest mdr,
				Set<UserID> lpEndPoints, MatchingManager matchingManager, AggregationScopeDefinerFactory.AggregationScopeDefiner scopeDefiner) {
			super(mdr, lpEndPoints, scopeDefiner);
		}

		@Override
		public MarketDataSnapshot getSnapshotFor(
				AggregationRequestInfo aggregationRequestInfo,
				UserID lastContributor, Set<Map.Entry<String, Object>> CFs) {

			// Same flow as the order-book variant, except that depth filling uses the
			// level-merging override below.
			final int depthSize = aggregationRequestInfo.getDepthSize();

			final MatchingBook matchingBook = matchingManager.getMatchingBook(getSecurityID());
			final NavigableSet<MarketDataEntry> bidEntries, offerEntries;
			if (matchingBook==null) {
				bidEntries = com.ixvalio.util.collections.Collections.emptySet();
				offerEntries = com.ixvalio.util.collections.Collections.emptySet();
			} else {
				bidEntries = matchingBook.getBidEntries();
				offerEntries = matchingBook.getOfferEntries();
			}

			final List <MarketDataEntry> bidEntriesList = new ArrayList<MarketDataEntry>();
			final MarketDataEntry bestAggregatedBid = fillDepthAndReturnBestAggregated(depthSize, bidEntries, bidEntriesList);

			final List <MarketDataEntry> offerEntriesList = new ArrayList<MarketDataEntry>();
			final MarketDataEntry bestAggregatedOffer = fillDepthAndReturnBestAggregated(depthSize, offerEntries, offerEntriesList);

			final DateField timeStamp = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());

			final MarketDataSnapshot mds = buildFinalMarketDataSnapshot(
					this,
					aggregationRequestInfo,
					lastContributor,
					CFs,
					bidEntriesList,
					bestAggregatedBid,
					offerEntriesList,
					bestAggregatedOffer,
					timeStamp,
					null, false, null);
			return mds;
		}

		@Override
		public void sendMarketDataSnapshots(
				UserID lastContributor,
				Set<Map.Entry<String, Object>> CFs, List<TradeInformation> tradesInformation, boolean tradeInfoOnly, List<CheckPoint> lstCP) {

			// Builds the depth once at maxDepth for all requests. Unlike the order-book variant,
			// it passes tradeInfoOnly on to each snapshot.
			final MatchingBook matchingBook = matchingManager.getMatchingBook(getSecurityID());
			final NavigableSet<MarketDataEntry> bidEntries, offerEntries;
			if (matchingBook==null) {
				bidEntries = com.ixvalio.util.collections.Collections.emptySet();
				offerEntries = com.ixvalio.util.collections.Collections.emptySet();
			} else {
				bidEntries = matchingBook.getBidEntries();
				offerEntries = matchingBook.getOfferEntries();
			}

			final List <MarketDataEntry> bidEntriesList = new ArrayList<MarketDataEntry>();
			final MarketDataEntry bestAggregatedBid = fillDepthAndReturnBestAggregated(maxDepth, bidEntries, bidEntriesList);

			final List <MarketDataEntry> offerEntriesList = new ArrayList<MarketDataEntry>();
			final MarketDataEntry bestAggregatedOffer = fillDepthAndReturnBestAggregated(maxDepth, offerEntries, offerEntriesList);

			final DateField timeStamp = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());

			for(AggregationRequestInfo aggregationRequestInfo : aggregationRequestInfos) {
				final MarketDataSnapshot mds = buildFinalMarketDataSnapshot(
						this,
						aggregationRequestInfo,
						lastContributor,
						CFs,
						bidEntriesList,
						bestAggregatedBid,
						offerEntriesList,
						bestAggregatedOffer,
						timeStamp,
						null, tradeInfoOnly, lstCP);

				SimpleCrosserAggregationEngine.this.sendMarketDataSnapshot(aggregationRequestInfo, mds);
			}
		}

		/**
		 * Returns null and leaves out untouched when there are no entries; otherwise it returns
		 * the first level in the set's iteration order. Example with depthSize 2 and entries at
		 * prices 10, 10, 9, 8 with quantities 5, 3, 2, 4: out becomes 10 with quantity 8 and count
		 * 2, then 9 with quantity 2 and count 1. The loop stops at price 8 and 10/8 is returned.
		 */
		@Override
		protected MarketDataEntry fillDepthAndReturnBestAggregated(int depthSize, NavigableSet<MarketDataEntry> sortedEntries, List<MarketDataEntry> out){
			if(sortedEntries.isEmpty())  return null;
			final Iterator<MarketDataEntry> sortedEntriesIter = sortedEntries.iterator();

			MarketDataEntry currentEntry = sortedEntriesIter.next();

			Price currentPrice = currentEntry.getPrice();

			MarketDataEntry currentAggregated = newAggregatedEntry(currentEntry.getQuantity(), currentPrice);
			out.add(currentAggregated);

			// Loops to the end for depthSize 0 (the full depth). Otherwise it stops at the first
			// price beyond depthSize levels, so at most depthSize complete levels come out.
			while(sortedEntriesIter.hasNext()) {

				currentEntry = sortedEntriesIter.next();

				if(samePrice(currentPrice, currentEntry.getPrice())) {
					// same price level: merge into the current aggregated entry
					currentAggregated.setQuantity(currentAggregated.getQuantity().addQuantity(currentEntry.getQuantity()));
					currentAggregated.setOrderCount(currentAggregated.getOrderCount()+1);
					// When the level's price counts as a market price, it takes the price of the
					// entry just merged, so both the level and currentPrice carry that price from
					// here on.
					if(isMarket(currentAggregated.getPrice())) {
						currentPrice = currentEntry.getPrice();
						currentAggregated.setPrice(currentEntry.getPrice());
					}
				} else {
					// The depth check runs only when a new price appears, so every entry at the
					// last kept price is merged before the loop stops.
					if(depthSize>0 && out.size()>=depthSize)
						break;
					currentPrice = currentEntry.getPrice();
					currentAggregated = newAggregatedEntry(currentEntry.getQuantity(), currentPrice);
					out.add(currentAggregated);
				}
			}

			return out.get(0);
		}

		/**
		 * Each level starts with an order count of 1, raised by one for every entry merged into
		 * it. Date and timestamp are set from the same instant.
		 */
		private MarketDataEntry newAggregatedEntry(Quantity quantity, Price price) {
			final MarketDataEntry newAggregated = STMessageFactory.newMarketDataEntry(quantity, price, false);
			final DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
			newAggregated.setOrderCount(1);
			newAggregated.setDate(now);
			newAggregated.setTimeStamp(now);
			return newAggregated;
		}
	}

	protected class SimpleCrosserAggregationFactory implements AggregationFactory {
		@Override
		public Aggregation newAggregation(MarketDataAggregationSender sender, MarketDataRequest mdr,
				Set<UserID> lpEndPoints, AggregationScopeDefinerFactory scopeDefinerFactory) {
			// AGGREGATED depth gets the level-merging aggregation; any other depth type, including
			// none, gets the order-book one.
			if(mdr.getDepthType()==DepthType.AGGREGATED())
				return new SimpleCrosserAggregatedDepthAggregation(mdr, lpEndPoints, matchingManager, scopeDefinerFactory.newAggregationScopeDefiner());
			else
				return new SimpleCrosserOrderBookAggregation(mdr, lpEndPoints, matchingManager, scopeDefinerFactory.newAggregationScopeDefiner());
		}
	}

	/**
	 * Incoming snapshots are rejected because this engine builds its snapshots from the matching
	 * book.
	 */
	@Override
	public void onMarketDataSnapshot(MarketDataSnapshot message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MarketDataSnapshot snapshotMarket(MarketDataRequest mdr) {
		// Only plain one-off snapshots are served; a query or an INCREMENTAL subscription type is
		// rejected before any lock is taken.
		if(mdr.getQuery()!=null) throw new UnsupportedOperationException("Queries not supported");
		if(mdr.getSubscriptionType()!=null && mdr.getSubscriptionType()==SubscriptionType.INCREMENTAL())
			throw new UnsupportedOperationException("INCREMENTAL not supported");

		Aggregation aggregation = null;

		SecurityID securityID = mdr.getSecurityDefinition().getSecurityID();
		acquireInstrument(securityID);
		try {
			SafeIterator<Aggregation> safeReadIterator = aggregationsBySecID.safeReadIterator(securityID);
			try {
				for (Aggregation value : safeReadIterator) {
					if (value.corresponds(mdr, defaultDistribEndPoints)) {
						aggregation = value;
						break;
					}
				}
			} finally {
				safeReadIterator.close();
			}

			// A freshly made aggregation is not put into aggregationsBySecID, and the request info
			// is not added to any aggregation, so the call leaves no subscription behind.
			if (aggregation == null) {
				aggregation = aggregationFactory.newAggregation(this, mdr, defaultDistribEndPoints, aggregationScopeDefinerFactory);
			}
			final AggregationRequestInfo requestInfo = new AggregationRequestInfo(mdr, null);
			requestInfo.setAggregation(aggregation);
			Set<Map.Entry<String, Object>> customFields = Collections.emptySet();
			MarketDataSnapshot mds = aggregation.getSnapshotFor(requestInfo, null, customFields);

			return mds;
		} finally {
			releaseInstrument(securityID);
		}
	}


	@Override
	public void registerMarketListener(MarketDataRequest mdr, MarketListener marketListener) throws IllegalArgumentException {
		SecurityID securityID = mdr.getSecurityDefinition().getSecurityID();
		acquireInstrument(securityID);
		try {
			// Same locking as onMarketDataRequest. The listener is stored on the request, so
			// snapshots go to it rather than to the transaction.
			registerSusbcription(mdr, marketListener);
		} finally {
			releaseInstrument(securityID);
		}
	}


	@Override
	public void removeMarketListener(CancelMarketDataRequest cmdr, MarketListener marketListener) throws IllegalArgumentException {
		// The listener argument is not used; the subscription is matched by MDReqID and sender
		// alone.
		unregisterSubscription(cmdr);
	}


	@Override
	public boolean isMarketListenerRegistered(SecurityID securityID, UserID observer, MarketListener marketListener) {
		// Takes no instrument lock. The listener is matched by identity together with the
		// SecurityID, and a user with no entry yields false.
		List<AggregationRequestInfo> requests = requestInfosByUserID.get(observer);
		if(requests==null) return false;

		for(AggregationRequestInfo requestInfo : requests)
			if(requestInfo.getSecurityDefinition().getSecurityID().equals(securityID)
					&& marketListener==requestInfo.getMarketListener())
				return true;

		return false;
	}


	/**
	 * Mutual exclusion is achieved by acquiring the instrument of the given SecurityID.
	 */
	@Override
	public void forceResendMarketDataSnapshot(SecurityID secID, UserID contributor) {
		acquireInstrument(secID);
		try {
			SafeIterator<Aggregation> safeIter = aggregationsBySecID.safeReadIterator(secID);
			try {
				for(Aggregation aggregation : safeIter) {
					// Each aggregation re-sends to all of its requests with its own custom fields,
					// with no trades and no checkpoints.
					aggregation.sendMarketDataSnapshots(contributor, aggregation.getCustomFields(), null, false, null);
				}
			} finally {
				safeIter.close();
			}
		} catch(Throwable e) {
			log.error("Error in forceResendMarketDataSnapshot call: ", e);
		} finally {
			releaseInstrument(secID);
		}
	}

	/**
	 * Removes all market data requests of the user, acquiring the instrument of each request while removing it.
	 */
	@Override
	public void onUserDisconnection(User user) {
		UserID userID = user.getUserID();

		// The user's whole list is taken out of the per-user index at once, before any instrument
		// lock. Each request is then detached under its own instrument's lock, which is why the
		// per-user removal in removeRequestInfo is not needed here.
		List<AggregationRequestInfo> requestInfos = requestInfosByUserID.remove(userID);
		if(!requestInfos.isEmpty()) {

			for(AggregationRequestInfo requestInfo : requestInfos) {
				acquireInstrument(requestInfo.getSecurityID());
				try {
					requestInfosByMDReqID.remove(requestInfo.getMDReqID());
					Aggregation aggregation = requestInfo.getAggregation();
					aggregation.getAggregationRequestInfos().remove(requestInfo);
					if(aggregation.getAggregationRequestInfos().isEmpty()) {
						aggregationsBySecID.remove(aggregation.getSecurityID(), aggregation);
					}
				} finally {
					releaseInstrument(requestInfo.getSecurityID());
				}
			}

		}

		if(log.isDebugEnabled())
			log.debug("User=" + userID + " context has been cleaned");
	}


	/**
	 * Neither rollback undoes anything, so both hooks are empty.
	 */
	@Override
	public void rollbackMarketDataRequest(MarketDataRequest message) {
	}

	@Override
	public void rollbackCancelMarketDataRequest(CancelMarketDataRequest message) {
	}


	@Override
	public Collection<MarketDataRequest> getAllMarketDataRequests() {
		// Copies the requests into a new list. Iterating the ConcurrentHashMap values does not
		// block, and requests added or removed meanwhile may or may not appear.
		final List<MarketDataRequest> marketDataRequests = new ArrayList<MarketDataRequest>();
		for(AggregationRequestInfo ari : requestInfosByMDReqID.values()) {
			marketDataRequests.add(ari.getMarketDataRequest());
		}
		return marketDataRequests;
	}


	@Override
	public boolean isSubscribed(MarketDataRequest mdr) {
		// Each check uses a separate index, so the result is true when the instrument, the user
		// and the MDReqID are each known, whether or not they belong to the same request. A null
		// SenderSubID or MDReqID skips that check.
		boolean yes = aggregationsBySecID.containsKey(mdr.getSecurityDefinition().getSecurityID());
		if(yes && mdr.getMessageRouting().getSenderSubID()!=null)
			yes &= requestInfosByUserID.containsKey(mdr.getMessageRouting().getSenderSubID());
		if(yes && mdr.getMDReqID()!=null)
			yes &= requestInfosByMDReqID.containsKey(mdr.getMDReqID());
		return yes;
	}

	@Override
	protected String getName(){
		return "SimpleCrosserAggregationEngine";
	}

	/**
	 * Must be called before any snapshot is built.
	 */
	public void setMatchingManager(MatchingManager matchingManager) {
		this.matchingManager = matchingManager;
	}

	/**
	 * Only logs a warning; no distribution is changed.
	 */
	@Override
	public void invalidateDistribution(UserID subscriber, MDReqID mdReqID) {
		log.warn("invalidateDistribution not implemented, mdReqID="+mdReqID+",subscriber="+subscriber);
	}

	/**
	 * Must be called before the first order-book aggregation is created, since its constructor
	 * reads the market state from this manager.
	 */
	public void setMarketLifeCycleManager(MarketLifeCycleManager marketLifeCycleManager) {
		this.marketLifeCycleManager = marketLifeCycleManager;
	}

	/**
	 * Must be set before any order-book snapshot is built.
	 */
	public void setInstrumentStatsManager(InstrumentStatsManager instrumentStatsManager) {
		this.instrumentStatsManager = instrumentStatsManager;
	}

	@Override
	public void invalidateRequest(UserID subscriber, MDReqID mdReqID) {
		// Only logs a warning; no request is changed.
		log.warn("invalidateDistribution not implemented, mdReqID="+mdReqID+",subscriber="+subscriber);
	}

}
