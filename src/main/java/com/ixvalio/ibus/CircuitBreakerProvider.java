package com.ixvalio.ibus;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.structures.Order;

/**
 * Decides whether a message sent on behalf of an origin order must trip its circuit breaker.
 */
public interface CircuitBreakerProvider {

	boolean getCircuitBreak(Order originOrder, Message message);
}
