package com.ixvalio.ibus.remoting;

/**
 * Opens the server to its clients once it is ready.
 */
public interface RemotingController {

    /**
     * Until this is called, clients cannot reach the server.
     */
    void enableRemoting();
}
