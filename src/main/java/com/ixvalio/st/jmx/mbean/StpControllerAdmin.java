/*
 * Exposes creating, correcting and cancelling trades as MBean operations, passing the modifying
 * user and the trade straight to an STP controller taken from the server's bus or given directly.
 */
package com.ixvalio.st.jmx.mbean;

import com.ixvalio.ibus.stp.StpController;
import com.ixvalio.ibus.stp.StpControllerMBean;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.st.kernel.AbstractSTTPServer;

import java.util.List;

public class StpControllerAdmin implements StpControllerMBean
{
    private final StpController stpController;

    public StpControllerAdmin(AbstractSTTPServer abstractSTTPServer)
    {
        stpController = abstractSTTPServer.getIBus().getStpController();
    }

    public StpControllerAdmin(StpController stpController)
    {
        this.stpController = stpController;
    }

    /**
     * Correction and cancellation return a list of trades from the controller, while creation
     * returns a single trade; this admin adds no checks of its own.
     */
    public List<Trade> cancelTrade(UserID modifier, Trade trade)
    {
        return stpController.cancelTrade(modifier, trade);
    }

    public List<Trade> correctTrade(UserID modifier, Trade trade)
    {
        return stpController.correctTrade(modifier, trade);
    }

    public Trade createTrade(UserID modifier, Trade trade)
    {
        return stpController.createTrade(modifier, trade);
    }
}
