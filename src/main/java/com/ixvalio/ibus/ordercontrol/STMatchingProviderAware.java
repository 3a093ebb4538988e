package com.ixvalio.ibus.ordercontrol;

/**
 * Implemented by matching providers that delegate to the engine matching provider.
 */
public interface STMatchingProviderAware {

	/**
	 * Must be set before the provider is used, since its calls are delegated there.
	 */
	void setSTMatchingProvider(MatchingProvider stMatchingProvider);
}
