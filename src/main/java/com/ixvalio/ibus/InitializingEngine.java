package com.ixvalio.ibus;

/**
 * Callback run once the engine and fail-over have started.
 */
public interface InitializingEngine {

	/**
	 * Takes no arguments and returns nothing, so a failure can only surface as an unchecked
	 * exception.
	 */
	void afterEngineStarted();
}
