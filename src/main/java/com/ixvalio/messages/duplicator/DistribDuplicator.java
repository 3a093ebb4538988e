package com.ixvalio.messages.duplicator;

import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.DistribEndPoint;
import java.util.ArrayList;

/**
 * Copies the end points of a distribution onto another one.
 */
public class DistribDuplicator<T extends Distrib> {

	public static final DistribDuplicator<Distrib> instance = new DistribDuplicator<Distrib>();

	protected DistribDuplicator() {
	}

	/**
	 * Copies the fields of the original onto the copy, then adds its custom fields. With checkIsSet
	 * only the fields set on the original are copied.
	 */
	public void copyFields(Distrib original, T copy, boolean checkIsSet) {
		// With checkIsSet false, a null list on the original is written to the copy as null.
		if (!checkIsSet || original.getEndPoints() != null) {
			// The list is rebuilt so that changes to the copy's end points leave the original's
			// list untouched. The end points themselves are the same objects.
			copy.setEndPoints(original.getEndPoints() == null ? null : new ArrayList<DistribEndPoint>(original.getEndPoints()));
		}
		copy.copyCustomFieldsFrom(original);
	}
}
