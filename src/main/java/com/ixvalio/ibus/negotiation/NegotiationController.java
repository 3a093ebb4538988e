/*
 * Single entry point for moving a negotiation, identified by its security and negotiation ID, to a
 * new state. The returned status tells how the change went.
 */
package com.ixvalio.ibus.negotiation;

import com.ixvalio.messages.fields.ChangeNegotiationStateStatus;
import com.ixvalio.messages.fields.NegotiationID;
import com.ixvalio.messages.fields.NegotiationState;
import com.ixvalio.messages.fields.SecurityID;

/**
 * Changes the state of negotiations.
 */
public interface NegotiationController {

    ChangeNegotiationStateStatus changeNegotiationState(SecurityID securityID, NegotiationID negotiationID, NegotiationState newState);
}
