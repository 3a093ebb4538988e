package com.ixvalio.ibus.replication;

/**
 * State of this node in the cluster.
 */
public interface NodeController {

	/**
	 * Active and synchronized are asked about separately.
	 */
	boolean isActive();

	boolean isSynchronized();
}
