package com.ixvalio.ibus;

/**
 * Callback run once both buses have started and the guarded controllers are enabled.
 */
public interface InitializingIBusRegistry {

	/**
	 * Takes no arguments, so whatever it needs must already have come through the aware setters.
	 */
	void afterRegistryStarted();
}
