/*
 * Produces extra copies of an outgoing message, each retargeted to another user who should also
 * receive it. Only the two codec types cast to ExecutionReport and NegotiationNotification can
 * yield copies. Every other message, and rejected execution reports, get the shared empty list.
 * The static usersManager must be assigned before a call reaches a client check, and the static
 * lastOperatorProvider supplies the old last operator.
 */
package com.ixvalio.core.transaction;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.NegotiationNotification;
import com.ixvalio.st.usermgt.UsersManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Class gathering methods used to duplicate messages. */
public abstract class MessageDuplicator {
	/** Users manager. */
	public static UsersManager usersManager;

	/** Last operator provider. */
	public static OldLastOperatorProvider lastOperatorProvider = new SimpleOldLastOperatorProviderImpl();

	/**
	 * Gets the list of new created messages corresponding to a message's
	 * targets.
	 * 
	 * @param msg
	 *        The original message.
	 * 
	 * @return The list of new created message.
	 */
	public static List<? extends Message> getOtherMessageTargets(Message msg) {
		switch (msg.getCodecType()) {
			// execution report
			case 62 :
				return getOtherERtargets((ExecutionReport) msg);

			// negotiation notification
			case 92 :
				return getOtherNNtargets((NegotiationNotification) msg);
		}

		// The shared immutable empty list is returned, so callers must not add to the result.
		return empty;
	}

	private static List<? extends Message> getOtherERtargets(ExecutionReport originalER) {
		if(originalER.getExecType() == ExecType.REJECTED())
			return empty;

		List<ExecutionReport> res = new ArrayList<ExecutionReport>();

		UserID originalTarget = originalER.getMessageRouting().getTargetSubID();
		UserID lastOperatorID = originalER.getLastOperatorID();
		UserID oldLastOperatorID = lastOperatorProvider.getOldLastOperatorID(originalER);

		// Each candidate is skipped when it matches a recipient already served. For example, with
		// target A, last operator B, old last operator A and connected client C, the result holds
		// copies for B and C only.
		if(lastOperatorID != null && !lastOperatorID.equals(originalTarget)) {
			ExecutionReport otherTarget1 = originalER.clone();
			otherTarget1.getMessageRouting().setTargetSubID(lastOperatorID);
			res.add(otherTarget1);
		}

		if(oldLastOperatorID != null && !oldLastOperatorID.equals(lastOperatorID) &&
				!oldLastOperatorID.equals(originalTarget)) {
			ExecutionReport otherTarget2 = originalER.clone();
			otherTarget2.getMessageRouting().setTargetSubID(oldLastOperatorID);
			res.add(otherTarget2);
		}

		UserID clientID = originalER.getClient();
		// The client only gets a copy if it is distinct from all three earlier recipients and is
		// currently connected.
		if(clientID != null && !clientID.equals(originalTarget) && !clientID.equals(lastOperatorID) &&
				!clientID.equals(oldLastOperatorID) && usersManager.isConnected(clientID)) {
			ExecutionReport otherTarget3 = originalER.clone();
			otherTarget3.getMessageRouting().setTargetSubID(clientID);
			res.add(otherTarget3);
		}

		return res;
	}

	private static List<NegotiationNotification> getOtherNNtargets(NegotiationNotification originalNN) {
		List<NegotiationNotification> res = new ArrayList<NegotiationNotification>();

		UserID negoClientID = originalNN.getClient();
		// A notification is copied at most once, to the client, and only when the client differs
		// from the original target and is connected.
		if(negoClientID != null && !negoClientID.equals(originalNN.getMessageRouting().getTargetSubID()) &&
				usersManager.isConnected(negoClientID)) {
			NegotiationNotification otherTarget1 = originalNN.clone();
			otherTarget1.getMessageRouting().setTargetSubID(negoClientID);
			res.add(otherTarget1);
		}

		return res;
	}

	/** Empty list to avoid to allocate many lists */
	private static List<? extends Message> empty = Collections.emptyList();
}
