package com.ixvalio.ibus.auth;

import com.ixvalio.messages.structures.AuthenticationResponse;
import com.ixvalio.messages.structures.Logon;

/**
 * Authenticates users at logon and decides what happens when a user logs on a second time.
 */
public interface AuthenticationProvider {

    /**
     * The response decides whether the logon is accepted.
     */
    AuthenticationResponse authenticate(Logon logon);

    /**
     * Used for a user already connected; the context says whether the old session is dropped.
     */
    AlreadyConnectedContext getContextIfAlreadyConnected(boolean samePeer, Logon logon);

    /**
     * @return true when the existing session must be told it is disconnected
     */
    boolean sendDisconnectionMessage();
}
