package com.ixvalio.ibus.remoting;

/**
 * Marker for the listeners the server adapters hand their traffic to.
 */
public interface RemotingMessageListener {
}
