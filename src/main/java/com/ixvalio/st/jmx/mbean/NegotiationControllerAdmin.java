/*
 * Exposes changing a negotiation's state as an MBean operation, passing the security, the
 * negotiation and the target state unchanged to the negotiation controller taken from the server's
 * internal bus.
 */
package com.ixvalio.st.jmx.mbean;

import com.ixvalio.ibus.negotiation.NegotiationController;
import com.ixvalio.ibus.negotiation.NegotiationStateControllerMBean;
import com.ixvalio.messages.fields.NegotiationID;
import com.ixvalio.messages.fields.NegotiationState;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.st.kernel.AbstractSTTPServer;

public class NegotiationControllerAdmin implements NegotiationStateControllerMBean
{
    private final NegotiationController negotiationController;

    public NegotiationControllerAdmin(AbstractSTTPServer server)
    {
        // Resolved once at construction, so each later call goes to this same controller instance.
        negotiationController = server.getInternalIBus().getNegotiationController();
    }

    /**
     * Change negotiation state.
     *
     * @param securityID    security identification.
     * @param negotiationID negotiation identification.
     * @param newState      new state to apply.
     */
    public void changeNegotiationState(SecurityID securityID, NegotiationID negotiationID, NegotiationState newState)
    {
        // Any check that the transition is allowed is left to the controller; this method adds
        // none.
        negotiationController.changeNegotiationState(securityID, negotiationID, newState);
    }
}
