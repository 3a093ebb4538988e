package com.ixvalio.ibus;

/**
 * Implemented by components that receive the internal bus during server initialization.
 */
public interface InternalIBusRegistryAware {

	/**
	 * Receives the concrete class, so every internal getter and setter is reachable, setters
	 * included.
	 */
	void setInternalIBusRegistry(InternalIBus internalIBus);
}
