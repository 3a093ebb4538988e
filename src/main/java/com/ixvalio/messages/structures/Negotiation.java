package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.SecurityID;

/**
 * A negotiation between users and its state.
 */
public interface Negotiation extends StructureInterface {

	SecurityID getSecurityID();

	/**
	 * Narrows the return type so that a copy needs no cast.
	 */
	Negotiation clone();
}
