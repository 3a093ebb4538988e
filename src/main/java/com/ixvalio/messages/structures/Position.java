package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.PositionID;

/**
 * The position of a user on an instrument.
 */
public interface Position extends StructureInterface {

	PositionID getPositionID();

	/**
	 * Narrowed return type, so cloning a Position needs no cast.
	 */
	Position clone();
}
