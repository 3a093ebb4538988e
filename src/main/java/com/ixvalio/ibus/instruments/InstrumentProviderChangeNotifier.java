package com.ixvalio.ibus.instruments;

/**
 * Tells registered listeners when the instrument reference data changes.
 */
public interface InstrumentProviderChangeNotifier {

    /**
     * Registers a listener to hear about instrument data changes.
     */
    void addInstrumentProviderChangeListener(InstrumentProviderChangeListener listener);
}
