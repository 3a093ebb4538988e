package com.ixvalio.ibus.aggregation;

/**
 * Raised when a market data message cannot be routed.
 */
public class MarketDataWorkflowException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message tells why the routing failed.
	 */
	public MarketDataWorkflowException(String message) {
		super(message);
	}
}
