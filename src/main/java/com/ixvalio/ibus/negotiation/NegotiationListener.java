package com.ixvalio.ibus.negotiation;

/**
 * Marker for the negotiation listeners configured on the server.
 */
public interface NegotiationListener {
}
