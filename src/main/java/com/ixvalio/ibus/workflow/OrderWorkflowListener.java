package com.ixvalio.ibus.workflow;

/**
 * Marker for the order workflow listener configured on the bus.
 */
public interface OrderWorkflowListener {
}
