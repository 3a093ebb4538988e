package com.ixvalio.ibus.execution;

/**
 * Trading protocol of an engine configuration.
 */
public interface TradingProtocol {
}
