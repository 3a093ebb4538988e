package com.ixvalio.ibus.stats;

import com.ixvalio.messages.fields.SecurityID;

/**
 * Control of the statistics kept per instrument.
 */
public interface InstrumentStatsController {

    /**
     * Drops the statistics of the instrument so that they are built again.
     */
    void invalidateInstrumentStats(SecurityID securityID);
}
