package com.ixvalio.ibus.workflow;

/**
 * Marker for the order workflow controller configured on the bus.
 */
public interface OrderWorkflowController {
}
