package com.ixvalio.ibus.peer;

import com.ixvalio.messages.fields.UserID;

/**
 * Tells whether a user is connected to the server.
 */
public interface PeeringController {

    /**
     * Answers per user ID, not per peer.
     */
    boolean isUserConnected(UserID userID);
}
