package com.ixvalio.ibus.stp;

import com.ixvalio.messages.fields.TradeID;
import java.util.List;

/**
 * JMX management of the STP notifications.
 */
public interface StpNotifierMBean {

    /**
     * Notifies the trades again, marked as duplicates, to the named listener.
     */
    void duplicateStpNotification(String notifierName, List<TradeID> tradeIDs, String comment);

    /**
     * Names of the installed listeners; duplicateStpNotification picks its target by such a name.
     */
    List<String> getInstalledStpListeners();
}
