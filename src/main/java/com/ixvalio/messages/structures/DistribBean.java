/*
 * Implements Distrib as a list of end points that is never null. setEndPoints copies its argument,
 * addEndPoint and appendEndPoints grow the live list, clone gives the copy its own list, and the
 * static toString formats any Distrib through its getters.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import java.util.ArrayList;
import java.util.List;

/**
 * Default Distrib implementation holding each field as a plain value.
 */
public class DistribBean extends AbstractStructure implements Distrib {

	public static final short CODEC_TYPE = 9;

	protected List<DistribEndPoint> endPoints = new ArrayList<DistribEndPoint>();

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public List<DistribEndPoint> getEndPoints() {
		return endPoints;
	}

	public void setEndPoints(List<DistribEndPoint> values) {
		// Stores a copy so the caller's list is not aliased; null yields an empty list.
		endPoints = values == null ? new ArrayList<DistribEndPoint>() : new ArrayList<DistribEndPoint>(values);
	}

	public boolean isSetEndPoints() {
		// Set here means non-empty, not non-null, unlike the isSet checks of other structures.
		return !endPoints.isEmpty();
	}

	public int getEndPointCount() {
		return endPoints.size();
	}

	public void addEndPoint(DistribEndPoint elt) {
		endPoints.add(elt);
	}

	public void appendEndPoints(List<DistribEndPoint> values) {
		// Adds to the live list; a null argument makes addAll throw NullPointerException.
		endPoints.addAll(values);
	}

	@Override
	public DistribBean clone() {
		DistribBean copy = (DistribBean) super.clone();
		// The copy gets its own list, but the DistribEndPoint elements are shared.
		copy.endPoints = new ArrayList<DistribEndPoint>(endPoints);
		return copy;
	}

	@Override
	public String toString() {
		return toString(this);
	}

	/**
	 * Simple class name of the structure followed by its set fields.
	 */
	public static String toString(Distrib o) {
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		int start = sb.length();
		// Checked through the getter because other Distrib implementations are formatted here too;
		// a DistribBean list is never null, so even an empty one prints as "endPoints=[]".
		if (o.getEndPoints() != null) {
			sb.append(sb.length() > start ? ", " : "").append("endPoints=").append(o.getEndPoints());
		}
		return sb.append('}').toString();
	}
}
