package com.ixvalio.ibus.orchestration;

/**
 * Thrown when the orchestrator cannot route or report a message.
 */
public class OrchestrationException extends Exception {

    /**
     * Fixed version for serialization.
     */
    private static final long serialVersionUID = 1L;

    public OrchestrationException(String message) {
        super(message);
    }
}
