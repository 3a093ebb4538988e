package com.ixvalio.ibus.instruments;

/**
 * Marker for the listeners registered on the instrument provider's change notifier.
 */
public interface InstrumentProviderChangeListener {
}
