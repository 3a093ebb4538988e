package com.ixvalio.ibus.marketdata;

/**
 * Notified by market data groups.
 */
public interface MarketDataGroupListener {
}
