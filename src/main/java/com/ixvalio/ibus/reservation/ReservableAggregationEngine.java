package com.ixvalio.ibus.reservation;

import com.ixvalio.ibus.aggregation.AggregationEngine;
import java.util.List;

/**
 * An aggregation engine that takes reservations into account before publishing.
 */
public interface ReservableAggregationEngine extends AggregationEngine {

    /**
     * The handler changes snapshots in place rather than copying them.
     */
    ReservationHandler getReservationHandler();

    /**
     * Reports the setting given to setCleanupEmptyQuantities.
     */
    boolean isCleanupEmptyQuantities();

    /**
     * @param cleanupEmptyQuantities true to drop the entries left with no quantity
     */
    void setCleanupEmptyQuantities(boolean cleanupEmptyQuantities);

    /**
     * Applies the reservations again to the cached snapshots they concern and publishes them.
     */
    void reserveAndPublish(List<Reservation> reservations);
}
