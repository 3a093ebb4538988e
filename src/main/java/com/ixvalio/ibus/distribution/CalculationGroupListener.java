package com.ixvalio.ibus.distribution;

/**
 * Notified of calculation group changes.
 */
public interface CalculationGroupListener {
}
