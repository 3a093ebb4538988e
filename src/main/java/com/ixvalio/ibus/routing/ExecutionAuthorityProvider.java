package com.ixvalio.ibus.routing;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.SecurityMessage;

/**
 * Chooses the execution authority of new orders and requests for quote.
 */
public interface ExecutionAuthorityProvider {

    /**
     * Takes any security message, so orders and requests for quote share this one method.
     */
    UserID getExecutionAuthority(SecurityMessage message);
}
