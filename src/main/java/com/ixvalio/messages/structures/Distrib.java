package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import java.util.List;

/**
 * The end points a message or an order is distributed to.
 */
public interface Distrib extends StructureInterface {

	void setEndPoints(List<DistribEndPoint> value);

	int getEndPointCount();

	List<DistribEndPoint> getEndPoints();

	/**
	 * In DistribBean this adds to the end points already held, while setEndPoints replaces them.
	 */
	void appendEndPoints(List<DistribEndPoint> values);

	void addEndPoint(DistribEndPoint elt);

	Distrib clone();
}
