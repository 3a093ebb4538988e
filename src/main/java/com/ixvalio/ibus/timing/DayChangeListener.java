package com.ixvalio.ibus.timing;

/**
 * Told when the server's day changes.
 */
public interface DayChangeListener {

    /**
     * Carries no detail of the new day.
     */
    void onDayChange();
}
