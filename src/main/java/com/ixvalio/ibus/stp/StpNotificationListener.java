package com.ixvalio.ibus.stp;

import com.ixvalio.messages.structures.StpNotification;

/**
 * Receives the STP notification of every trade.
 */
public interface StpNotificationListener {

    /**
     * @return the name the listener is registered under
     */
    String getName();

    void onStpNotification(StpNotification stpNotification);

    /**
     * Called when a trade is notified again as a duplicate; comment is the text given with that
     * request.
     */
    void onDuplicateStpNotification(StpNotification stpNotification, String comment);
}
