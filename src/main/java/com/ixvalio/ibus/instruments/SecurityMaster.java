package com.ixvalio.ibus.instruments;

import com.ixvalio.messages.structures.SecurityList;

/**
 * An instrument provider that also takes in the security lists sent to the server.
 */
public interface SecurityMaster extends InstrumentProvider {

    /**
     * Takes in a security list sent to the server.
     */
    void onSecurityList(SecurityList securityList);
}
