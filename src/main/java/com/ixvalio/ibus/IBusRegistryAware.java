package com.ixvalio.ibus;

/**
 * Implemented by components that receive the public bus during server initialization.
 */
public interface IBusRegistryAware {

	/**
	 * Receives only the public view; the internal bus comes through InternalIBusRegistryAware.
	 */
	void setIBusRegistry(IBusRegistry registry);
}
