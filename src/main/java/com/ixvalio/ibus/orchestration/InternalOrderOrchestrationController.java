package com.ixvalio.ibus.orchestration;

/**
 * The server-side part of order orchestration: following the orchestrator's book.
 */
public interface InternalOrderOrchestrationController {

    /**
     * Registers a listener to follow the orchestrator's book.
     */
    void registerOrchestrationBookListener(OrchestratorBookListener listener);
}
