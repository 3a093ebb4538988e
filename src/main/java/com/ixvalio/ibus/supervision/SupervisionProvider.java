package com.ixvalio.ibus.supervision;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.SupervisionCancelRequest;
import com.ixvalio.messages.structures.SupervisionRequest;
import java.util.Set;

/**
 * Supervision of users: who supervises a message and the requests to start or stop supervising.
 */
public interface SupervisionProvider {

    /**
     * @return the supervisors to send a copy of the message to, empty when none
     */
    Set<UserID> getSupervisors(Message message);

    /**
     * A request to start supervising.
     */
    void onSupervisionRequest(SupervisionRequest supervisionRequest);

    /**
     * The counterpart of onSupervisionRequest, to stop a supervision.
     */
    void onSupervisionCancelRequest(SupervisionCancelRequest supervisionCancelRequest);
}
