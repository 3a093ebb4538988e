package com.ixvalio.ibus.remoting;

/**
 * A bean told once remoting has been enabled.
 */
public interface InitializingRemoting {

    /**
     * Called after remoting is enabled, so clients may already be connected.
     */
    void afterRemotingEnabled();
}
