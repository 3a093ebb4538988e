package com.ixvalio.ibus.workflow;

/**
 * Marker for the RFQ workflow controller configured on the bus.
 */
public interface RFQWorkflowController {
}
