/*
 * Registers a supervision by passing the SupervisionRequest to the SupervisionProvider and
 * answering the sender with one SupervisionReport for its SVReqID. The report starts as ACTIVE and
 * becomes REJECTED when no provider is configured or the provider throws. In each case the
 * request's custom fields are copied in and the report is sent. checkMessage refuses a request
 * that lacks an SVReqID or a SupervisorID, or that lists a null supervised ID.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.supervision.SupervisionProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.SupervisionStatus;
import com.ixvalio.messages.structures.SupervisionReport;
import com.ixvalio.messages.structures.SupervisionRequest;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupervisionRequestCommand extends UserCommand<SupervisionRequest> {

	private static final String NAME = "SupervisionRequestCommand";
	private static final Logger log = LoggerFactory.getLogger(NAME);
	
	private final SupervisionProvider supervisionHandler;

	public SupervisionRequestCommand(SupervisionRequest message, SupervisionProvider supervisionHandler) {
		super(message);
		this.supervisionHandler = supervisionHandler;
	}

	@Override
	protected void execute() {
		SupervisionReport supervisionReport = STMessageFactory.newSupervisionReport(
				message.getSVReqID(), SupervisionStatus.ACTIVE());
		supervisionReport.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
		
		// Both failure paths only change the status, so the client gets a REJECTED report without
		// a reason field, unlike the reject path below.
		try {
			if (supervisionHandler == null) {
				log.warn("No supervision handler");
				supervisionReport.setSupervisionStatus(SupervisionStatus.REJECTED());
			} else {
				supervisionHandler.onSupervisionRequest(message);
			}
		} catch (Throwable e) {
			log.error("Error while processing SupervisionRequest #"+message.getSVReqID(), e);
			supervisionReport.setSupervisionStatus(SupervisionStatus.REJECTED());
		}
		// Copying and sending sit after the try, so a report goes out on success and on either
		// handled failure.
		supervisionReport.copyCustomFieldsFrom(message);
		AbstractTransaction.getCurrent().sendMessage(supervisionReport);
	}

	@Override
	protected void checkMessage() {
		super.checkMessage();
		if(isRefused()) {
			return;
		}
		if(message.getSVReqID() == null) {
			refuseExecution("SVReqID cannot be null.");
			return;
		}
		if(message.getSupervisorID() == null) {
			refuseExecution("SupervisorID is null");
			return;
		}
		// One null entry refuses the whole request; it is not skipped.
		if(message.getSupervisedIDs().contains(null)) {
			refuseExecution("SupervisedIDs contains null");
			return;
		}
	}

	private void rejectSupervisionRequest(String reason) {
		commandRejected = true;
		log.info("Command Rejected : " +reason);
		SupervisionReport supervisionReport = STMessageFactory.newSupervisionReport(
				message.getSVReqID(),SupervisionStatus.REJECTED());
		supervisionReport.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
		supervisionReport.copyCustomFieldsFrom(message);
		// Here the reason is set after the request's custom fields are copied, the reverse of the
		// order in the cancel command.
		supervisionReport.setCustomField("reason", reason);
		
		AbstractTransaction.getCurrent().sendMessage(supervisionReport);
	}

	@Override
	public void reject(String s) {
		rejectSupervisionRequest(s);
	}

	@Override
	public void reject(Throwable e) {
		rejectSupervisionRequest(e.getMessage());
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected Logger getLog() {
		return log;
	}

}
