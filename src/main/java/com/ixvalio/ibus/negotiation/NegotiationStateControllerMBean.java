/*
 * Management operation for changing a negotiation's state over JMX. It returns nothing, so the
 * caller gets no status back.
 */
package com.ixvalio.ibus.negotiation;

import com.ixvalio.messages.fields.NegotiationID;
import com.ixvalio.messages.fields.NegotiationState;
import com.ixvalio.messages.fields.SecurityID;

/**
 * JMX control of negotiation states.
 */
public interface NegotiationStateControllerMBean {

    void changeNegotiationState(SecurityID securityID, NegotiationID negotiationID, NegotiationState newState);
}
