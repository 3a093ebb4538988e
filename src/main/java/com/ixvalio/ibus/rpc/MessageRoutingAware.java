package com.ixvalio.ibus.rpc;

import com.ixvalio.messages.structures.MessageRouting;

/**
 * An RPC bean told the routing of the request before its method is called.
 */
public interface MessageRoutingAware {

    /**
     * Set before each call, so the bean holds the routing of the current request.
     */
    void setMessageRouting(MessageRouting messageRouting);
}
