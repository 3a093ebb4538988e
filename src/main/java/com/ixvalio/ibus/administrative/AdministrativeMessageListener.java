package com.ixvalio.ibus.administrative;

import com.ixvalio.messages.structures.AdministrativeMessage;

/**
 * Receives the administrative messages sent to the server.
 */
public interface AdministrativeMessageListener {

    /**
     * One call per message, with no result passed back to the sender.
     */
    void onAdministrativeMessage(AdministrativeMessage message);
}
