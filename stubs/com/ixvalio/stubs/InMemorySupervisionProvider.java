package com.ixvalio.stubs;

import com.ixvalio.ibus.supervision.SupervisionProvider;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.SupervisionCancelRequest;
import com.ixvalio.messages.structures.SupervisionRequest;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the supervision system for running the server without it: keeps the supervision
 * requests and names the supervisors of the user a message is sent to.
 */
public class InMemorySupervisionProvider implements SupervisionProvider {

	private final Map<String, SupervisionRequest> requests = new LinkedHashMap<String, SupervisionRequest>();

	public synchronized Set<UserID> getSupervisors(Message message) {
		UserID target = message.getMessageRouting().getTargetSubID();
		Set<UserID> supervisors = new LinkedHashSet<UserID>();
		if (target != null) {
			for (SupervisionRequest request : requests.values()) {
				if (request.getSupervisedIDs().contains(target) && !target.equals(request.getSupervisorID())) {
					supervisors.add(request.getSupervisorID());
				}
			}
		}
		return supervisors;
	}

	public synchronized void onSupervisionRequest(SupervisionRequest supervisionRequest) {
		requests.put(supervisionRequest.getSVReqID(), supervisionRequest);
	}

	/** Ends the supervision request of the same ID, made by the same supervisor. */
	public synchronized void onSupervisionCancelRequest(SupervisionCancelRequest supervisionCancelRequest) {
		SupervisionRequest request = requests.get(supervisionCancelRequest.getSVReqID());
		if (request != null && (supervisionCancelRequest.getSupervisorID() == null
				|| supervisionCancelRequest.getSupervisorID().equals(request.getSupervisorID()))) {
			requests.remove(supervisionCancelRequest.getSVReqID());
		}
	}
}
