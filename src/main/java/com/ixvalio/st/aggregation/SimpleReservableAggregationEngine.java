/*
 * Applies reservations to market data, both as snapshots arrive and on demand through
 * reserveAndPublish. The on-demand path rebuilds the cached snapshot for each affected security
 * and venue from the last cached value, feeds the result to that venue's aggregations with the old
 * value beside it, replaces the cache entry and forces a resend per security. The reservation
 * handler must be set before either path runs, because both call it without a null check.
 */
package com.ixvalio.st.aggregation;

import com.ixvalio.ibus.aggregation.Aggregation;
import com.ixvalio.ibus.reservation.ReservableAggregationEngine;
import com.ixvalio.ibus.reservation.Reservation;
import com.ixvalio.ibus.reservation.ReservationHandler;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.User;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.util.concurrent.ConcurrentHashList;
import com.ixvalio.util.concurrent.SafeIterator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Simple implementation of the ReservableAggregationEngine deriving from:
 * {@link com.ixvalio.st.aggregation.SimpleAggregationEngine}. It uses a
 * {@link com.ixvalio.ibus.reservation.ReservationHandler} to apply reservations each time an
 * {@link com.ixvalio.messages.structures.MarketDataSnapshot } is received.
 */
public class SimpleReservableAggregationEngine extends SimpleAggregationEngine implements ReservableAggregationEngine {

	/**
	 * Measures the whole of each reserveAndPublish call.
	 */
	private static final LatencyMonitor resAndPublisLatencyMonitor = Monitor.getLatencyMonitor("ReserveAndPublishLatency");

	private ReservationHandler reservationHandler;

	/**
	 * If true, entries with a zero quantity are removed from the reserved snapshots.
	 */
	private boolean cleanupEmptyQuantities = true;

	@Override
	public void onMarketDataSnapshot(MarketDataSnapshot mds) {
		// Reservations are applied to the incoming snapshot in place before the base engine
		// handles it.
		reservationHandler.applyReservations(mds);
		super.onMarketDataSnapshot(mds);
	}

	public void setReservationHandler(ReservationHandler reservationHandler) {
		this.reservationHandler = reservationHandler;
	}

	@Override
	public ReservationHandler getReservationHandler() {
		return reservationHandler;
	}

	@Override
	public boolean isCleanupEmptyQuantities() {
		return cleanupEmptyQuantities;
	}

	@Override
	public void setCleanupEmptyQuantities(boolean cleanupEmptyQuantities) {
		this.cleanupEmptyQuantities = cleanupEmptyQuantities;
	}

	@Override
	public void reserveAndPublish(List<Reservation> reservations) {
		resAndPublisLatencyMonitor.start();
		try {
			// Securities and venues are gathered into separate sets, so every pair in their cross
			// product is processed. Reservations for (A, X) and (B, Y) also revisit (A, Y) and (B,
			// X) when those are cached.
			Set<SecurityID> securities = new HashSet<SecurityID>();
			Set<UserID> venues = new HashSet<UserID>();
			for (Reservation res : reservations) {
				securities.add(res.getSecurityID());
				venues.add(res.getVenueID());
			}

			for (SecurityID secID : securities) {
				// The instrument lock is held while the cache and aggregations for this security
				// change, and it is released in the finally even if a step fails.
				acquireInstrument(secID);
				try {
					for (UserID venueID : venues) {
						Map<UserID, MarketDataSnapshot> mdsByLp = lastValuesCache.get(secID);
						if (mdsByLp == null) {
							// Nothing is cached for this security, so there is nothing to reserve
							// against.
							continue;
						}
						MarketDataSnapshot previous = mdsByLp.get(venueID);
						if (previous == null) {
							continue;
						}
						// A clone is reserved so that previous stays unchanged and can be passed
						// to the aggregations as the old value.
						MarketDataSnapshot reserved = previous.clone();
						reservationHandler.applyReservations(reserved);
						if (cleanupEmptyQuantities) {
							cleanupEmptyEntries(reserved.getBidEntries());
							cleanupEmptyEntries(reserved.getOfferEntries());
						}

						updateAggregations(secID, venueID, reserved, previous);
						// The cache is replaced only after the aggregations have seen both the old
						// and the new snapshot.
						mdsByLp.put(venueID, reserved);
					}
					// One resend per security, sent after all its venues are updated.
					forceResendMarketDataSnapshot(secID, null);
				} finally {
					super.releaseInstrument(secID);
				}
			}
		} finally {
			resAndPublisLatencyMonitor.stop();
		}
	}

	private void updateAggregations(SecurityID secID, UserID venueID, MarketDataSnapshot mds, MarketDataSnapshot previousMds) {
		ConcurrentHashList<UserID, Aggregation> lpAggregations= aggregationsBySecAndLps.get(secID);

		if(lpAggregations == null) {
			return;
		}

		// Only the aggregations registered for this venue are visited.
		SafeIterator<Aggregation> safeReadIterator = lpAggregations.safeReadIterator(venueID);

		try{
			User venue = usersManager.getUser(venueID);
			for (Aggregation simpleAggregation : safeReadIterator) {
				simpleAggregation.aggregateAndSort(mds, previousMds, venue);
			}
		}finally{
			// in any case the safe read iterator must be closed
			safeReadIterator.close();
		}
	}

	private void cleanupEmptyEntries(List<MarketDataEntry> entries) {
		// Entries whose quantity is zero are removed through the iterator, so the list must
		// support removal.
		for (Iterator<MarketDataEntry> ite = entries.iterator(); ite.hasNext();) {
			MarketDataEntry mde = ite.next();
			if (mde.getQuantity().equalsToZero()) {
				ite.remove();
			}
		}
	}
}
