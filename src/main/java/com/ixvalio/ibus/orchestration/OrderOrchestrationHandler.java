package com.ixvalio.ibus.orchestration;

/**
 * Marker for the order orchestration handler configured on the bus.
 */
public interface OrderOrchestrationHandler {
}
