package com.ixvalio.ibus.reservation;

import com.ixvalio.messages.structures.MarketDataSnapshot;

/**
 * Applies the current reservations to a market data snapshot, in place.
 */
public interface ReservationHandler {

    /**
     * Nothing is returned; callers keep their own snapshot reference and see the changes there.
     */
    void applyReservations(MarketDataSnapshot marketDataSnapshot);
}
