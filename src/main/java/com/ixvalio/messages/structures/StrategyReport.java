/*
 * Carries one snapshot of a strategy: its strategy and client strategy IDs, execution type,
 * status, the owning user, the last operator, a client user and a timestamp. Each field is a plain
 * reference set without checks, so any of them may be null, and toString prints only the non-null
 * ones.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.ClientStrategyID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.StrategyExecType;
import com.ixvalio.messages.fields.StrategyID;
import com.ixvalio.messages.fields.StrategyStatus;
import com.ixvalio.messages.fields.UserID;

/**
 * The state of a strategy, sent to its owner and operators.
 */
public class StrategyReport extends AbstractMessage {

	/**
	 * Returned by getCodecType. The values in the classes here are all different from each other,
	 * so a new message type needs a number not already taken.
	 */
	public static final short CODEC_TYPE = 340;

	private StrategyID strategyID;
	private ClientStrategyID clientStrategyID;
	private StrategyExecType strategyExecType;
	private StrategyStatus strategyStatus;
	private UserID ownerID;
	private UserID lastOperatorID;
	private UserID client;
	private DateField timeStamp;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public StrategyID getStrategyID() {
		return strategyID;
	}

	public void setStrategyID(StrategyID value) {
		strategyID = value;
	}

	public ClientStrategyID getClientStrategyID() {
		return clientStrategyID;
	}

	public void setClientStrategyID(ClientStrategyID value) {
		clientStrategyID = value;
	}

	public StrategyExecType getStrategyExecType() {
		return strategyExecType;
	}

	public void setStrategyExecType(StrategyExecType value) {
		strategyExecType = value;
	}

	public StrategyStatus getStrategyStatus() {
		return strategyStatus;
	}

	public void setStrategyStatus(StrategyStatus value) {
		strategyStatus = value;
	}

	public UserID getOwnerID() {
		return ownerID;
	}

	public void setOwnerID(UserID value) {
		ownerID = value;
	}

	public UserID getLastOperatorID() {
		return lastOperatorID;
	}

	public void setLastOperatorID(UserID value) {
		lastOperatorID = value;
	}

	public UserID getClient() {
		return client;
	}

	public void setClient(UserID value) {
		client = value;
	}

	public DateField getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(DateField value) {
		timeStamp = value;
	}

	/**
	 * Relies on AbstractMessage.clone and adds no copying of its own, so the eight field
	 * references are whatever that method produces.
	 */
	@Override
	public StrategyReport clone() {
		return (StrategyReport) super.clone();
	}

	@Override
	public String toString() {
		// Each set field is written as name=value followed by a comma and a space, and the final
		// check strips those last two characters. With only strategyID S and status A set, the
		// text is StrategyReport{strategyID=S, strategyStatus=A}. With nothing set, the last
		// character is '{', nothing is trimmed and the result is StrategyReport{}.
		StringBuilder sb = new StringBuilder("StrategyReport{");
		if (strategyID != null) {
			sb.append("strategyID=").append(strategyID).append(", ");
		}
		if (clientStrategyID != null) {
			sb.append("clientStrategyID=").append(clientStrategyID).append(", ");
		}
		if (strategyExecType != null) {
			sb.append("strategyExecType=").append(strategyExecType).append(", ");
		}
		if (strategyStatus != null) {
			sb.append("strategyStatus=").append(strategyStatus).append(", ");
		}
		if (ownerID != null) {
			sb.append("ownerID=").append(ownerID).append(", ");
		}
		if (lastOperatorID != null) {
			sb.append("lastOperatorID=").append(lastOperatorID).append(", ");
		}
		if (client != null) {
			sb.append("client=").append(client).append(", ");
		}
		if (timeStamp != null) {
			sb.append("timeStamp=").append(timeStamp).append(", ");
		}
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
