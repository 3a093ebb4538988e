package com.ixvalio.ibus.replication;

/**
 * Notified when the node becomes active.
 */
public interface ActivationListener {

	/**
	 * Two phases: onActivation when the change happens, onAfterActivation once it is done.
	 */
	void onActivation();

	void onAfterActivation();
}
