package com.ixvalio.st.jmx.mbean;

import com.ixvalio.ibus.stp.StpNotifierMBean;
import com.ixvalio.messages.fields.TradeID;
import com.ixvalio.st.kernel.AbstractSTTPServer;
import com.ixvalio.st.stp.StpNotifier;

import java.util.ArrayList;
import java.util.List;

public class StpNotifierAdmin implements StpNotifierMBean
{
    private final StpNotifier notifier;

    public StpNotifierAdmin(AbstractSTTPServer server)
    {
        notifier = server.getStpNotifier();
    }

    /**
     * Duplicate STP notification. For each tradeID, setting STP status to true and add comment to Trade Notification.
     * If trade status has been read be previously, it will be set to update to be resend to client.
     *
     * @param notifierName notifier name.
     * @param tradeIDs     trade ids.
     * @param comment      trade notification comment.
     */
    public void duplicateStpNotification(String notifierName, List<TradeID> tradeIDs, String comment)
    {
        // Each trade ID is notified separately, in list order, with the same notifier name and
        // comment.
        for (TradeID tradeID : tradeIDs)
        {
            notifier.onDuplicateStpNotification(notifierName, tradeID, comment);
        }
    }

    /**
     * Get notifier names installed.
     *
     * @return list of installed notifiers.
     */
    public List<String> getInstalledStpListeners()
    {
        // Copies the listener names into a new list, so callers get a snapshot they can change.
        return new ArrayList<String>(notifier.getListeners().keySet());
    }
}
