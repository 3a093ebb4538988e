package com.ixvalio.ibus.auth;

import com.ixvalio.messages.fields.LogonStatus;

/**
 * The authentication provider's decision for a user that logs on while already connected.
 */
public class AlreadyConnectedContext {

    /**
     * Both fields are set at construction and never change.
     */
    private final boolean forceReconnection;
    /**
     * The status given to the second logon.
     */
    private final LogonStatus logonStatus;

    public AlreadyConnectedContext(boolean forceReconnection, LogonStatus logonStatus) {
        this.forceReconnection = forceReconnection;
        this.logonStatus = logonStatus;
    }

    /**
     * @return true when the existing session must be disconnected in favour of the new one
     */
    public boolean isForceReconnection() {
        return forceReconnection;
    }

    public LogonStatus getLogonStatus() {
        return logonStatus;
    }

    @Override
    public String toString() {
        return "AlreadyConnectedContext{forceReconnection=" + forceReconnection + ", logonStatus=" + logonStatus + "}";
    }
}
