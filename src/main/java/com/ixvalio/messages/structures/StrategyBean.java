/*
 * Implements Strategy with one field per property, plus a setter and an isSet null test for each.
 * The fields are protected so subclasses can read and write them directly. Text output goes
 * through the static toString(Strategy), which reads only the interface getters. It can therefore
 * print any Strategy implementation, naming it by its own simple class name.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.fields.ClientStrategyID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.StrategyID;
import com.ixvalio.messages.fields.StrategyStatus;
import com.ixvalio.messages.fields.UserID;

/**
 * Default Strategy implementation holding each field as a plain value.
 */
public class StrategyBean extends AbstractStructure implements Strategy {

	public static final short CODEC_TYPE = 341;

	/**
	 * Protected rather than private, so subclass code may bypass the setters. No setter here
	 * validates, so the getters return whatever was last stored, null included.
	 */
	protected ClientStrategyID clientStrategyID;
	protected StrategyID strategyID;
	protected StrategyStatus strategyStatus;
	protected User owner;
	protected DateField timeStamp;
	protected UserID lastOperatorID;
	protected StrategyFailoverData failoverData;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public ClientStrategyID getClientStrategyID() {
		return clientStrategyID;
	}

	public void setClientStrategyID(ClientStrategyID value) {
		clientStrategyID = value;
	}

	public boolean isSetClientStrategyID() {
		return clientStrategyID != null;
	}

	public StrategyID getStrategyID() {
		return strategyID;
	}

	public void setStrategyID(StrategyID value) {
		strategyID = value;
	}

	public boolean isSetStrategyID() {
		return strategyID != null;
	}

	public StrategyStatus getStrategyStatus() {
		return strategyStatus;
	}

	public void setStrategyStatus(StrategyStatus value) {
		strategyStatus = value;
	}

	public boolean isSetStrategyStatus() {
		return strategyStatus != null;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User value) {
		owner = value;
	}

	public boolean isSetOwner() {
		return owner != null;
	}

	public DateField getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(DateField value) {
		timeStamp = value;
	}

	public boolean isSetTimeStamp() {
		return timeStamp != null;
	}

	public UserID getLastOperatorID() {
		return lastOperatorID;
	}

	public void setLastOperatorID(UserID value) {
		lastOperatorID = value;
	}

	public boolean isSetLastOperatorID() {
		return lastOperatorID != null;
	}

	public StrategyFailoverData getFailoverData() {
		return failoverData;
	}

	public void setFailoverData(StrategyFailoverData value) {
		failoverData = value;
	}

	public boolean isSetFailoverData() {
		return failoverData != null;
	}

	@Override
	public StrategyBean clone() {
		StrategyBean copy = (StrategyBean) super.clone();
		// Only casts the superclass copy. There is no collection field to duplicate, and
		// object-valued fields such as owner and failoverData are not cloned here.
		return copy;
	}

	@Override
	public String toString() {
		return toString(this);
	}

	/**
	 * Simple class name of the structure followed by its set fields.
	 */
	public static String toString(Strategy o) {
		// getClass() gives the runtime class, so a subclass prints under its own name rather than
		// "StrategyBean".
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		// Marks where the first field would start. A ", " is written before a field only if
		// something was already appended past this point.
		int start = sb.length();
		if (o.getClientStrategyID() != null) {
			// Example: with only strategyID and owner set, the strategyID test adds no separator
			// and the owner test adds one, giving "StrategyBean{strategyID=S, owner=U}". With
			// nothing set the result is "StrategyBean{}". Each getter is called twice, once for
			// the test and once for the value.
			sb.append(sb.length() > start ? ", " : "").append("clientStrategyID=").append(o.getClientStrategyID());
		}
		if (o.getStrategyID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("strategyID=").append(o.getStrategyID());
		}
		if (o.getStrategyStatus() != null) {
			sb.append(sb.length() > start ? ", " : "").append("strategyStatus=").append(o.getStrategyStatus());
		}
		if (o.getOwner() != null) {
			sb.append(sb.length() > start ? ", " : "").append("owner=").append(o.getOwner());
		}
		if (o.getTimeStamp() != null) {
			sb.append(sb.length() > start ? ", " : "").append("timeStamp=").append(o.getTimeStamp());
		}
		if (o.getLastOperatorID() != null) {
			sb.append(sb.length() > start ? ", " : "").append("lastOperatorID=").append(o.getLastOperatorID());
		}
		if (o.getFailoverData() != null) {
			sb.append(sb.length() > start ? ", " : "").append("failoverData=").append(o.getFailoverData());
		}
		return sb.append('}').toString();
	}
}
