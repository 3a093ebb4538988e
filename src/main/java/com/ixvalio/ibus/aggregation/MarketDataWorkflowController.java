package com.ixvalio.ibus.aggregation;

/**
 * Market data workflow controller; routes market data between origins and destinations.
 */
public interface MarketDataWorkflowController {
}
