package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;

/**
 * State of an orchestrated order or negotiation.
 */
public interface OrchestrationState extends StructureInterface {

	/**
	 * Narrows the return type so that a copy needs no cast.
	 */
	OrchestrationState clone();
}
