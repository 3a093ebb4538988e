package com.ixvalio.ibus.workflow;

/**
 * Marker for the RFQ workflow listener configured on the bus.
 */
public interface RFQWorkflowListener {
}
