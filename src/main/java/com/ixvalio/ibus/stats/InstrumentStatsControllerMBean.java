package com.ixvalio.ibus.stats;

import com.ixvalio.messages.fields.SecurityID;

/**
 * JMX control of the statistics kept per instrument.
 */
public interface InstrumentStatsControllerMBean {

    /**
     * Same call as on InstrumentStatsController, exposed over JMX.
     */
    void invalidateInstrumentStats(SecurityID securityID);
}
