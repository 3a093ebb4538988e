package com.ixvalio.ibus.orchestration;

/**
 * Marker for the RFQ orchestration handler configured on the bus.
 */
public interface RFQOrchestrationHandler {
}
