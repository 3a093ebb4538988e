/*
 * Exposes invalidation of instrument statistics as an MBean operation by forwarding each call to
 * the instrument stats controller taken from the server's internal bus.
 */
package com.ixvalio.st.jmx.mbean;

import com.ixvalio.ibus.stats.InstrumentStatsController;
import com.ixvalio.ibus.stats.InstrumentStatsControllerMBean;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.st.kernel.AbstractSTTPServer;

public class InstrumentStatsControllerAdmin implements InstrumentStatsControllerMBean
{
    private final InstrumentStatsController instrumentStatsController;

    public InstrumentStatsControllerAdmin(AbstractSTTPServer server)
    {
        // The controller is looked up once here, so every later call goes to the instance the
        // internal bus returned at construction.
        instrumentStatsController = server.getInternalIBus().getInstrumentStatsController();
    }

    /**
     * Invalidate instrument stats.
     *
     * @param securityID instrument security id.
     */
    public void invalidateInstrumentStats(SecurityID securityID)
    {
        instrumentStatsController.invalidateInstrumentStats(securityID);
    }
}
