package com.ixvalio.ibus.spread;

/**
 * Gives the spreads applied to prices.
 */
public interface SpreadProvider {
}
