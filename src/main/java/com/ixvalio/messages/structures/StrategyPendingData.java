package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;

/**
 * A pending command on a strategy waiting for its acknowledgement.
 */
public interface StrategyPendingData extends StructureInterface {

	/**
	 * Declares no accessors of its own, only clone with a narrowed return type.
	 */
	StrategyPendingData clone();
}
