package com.ixvalio.ibus.orchestration;

import com.ixvalio.messages.structures.Strategy;

/**
 * The strategy orchestrator: told of new and cancelled strategies.
 */
public interface StrategyOrchestrationListener {

    /**
     * Both callbacks receive the whole strategy rather than its ID.
     */
    void onOriginStrategy(Strategy strategy);

    void onOriginStrategyCancel(Strategy strategy);
}
