package com.ixvalio.ibus.distribution;

/**
 * Group of subscriptions that share one calculated market.
 */
public interface CalculationGroup {
}
