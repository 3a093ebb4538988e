/*
 * Cancels a supervision by passing the SupervisionCancelRequest to the SupervisionProvider and
 * answering the sender with a SupervisionReport for the same SVReqID. checkMessage runs first and
 * refuses a request that lacks an SVReqID or a SupervisorID. execute then sends CANCELED if the
 * provider returns normally, or REJECTED with the error text in a "reason" custom field if the
 * provider throws.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.supervision.SupervisionProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.SupervisionStatus;
import com.ixvalio.messages.structures.SupervisionCancelRequest;
import com.ixvalio.messages.structures.SupervisionReport;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupervisionCancelRequestCommand extends UserCommand<SupervisionCancelRequest> {

	private static final String NAME = "SupervisionCancelRequestCommand";
	private static final Logger log = LoggerFactory.getLogger(NAME);

	private final SupervisionProvider supervisionHandler;

	public SupervisionCancelRequestCommand(SupervisionCancelRequest message, SupervisionProvider supervisionHandler) {
		super(message);
		this.supervisionHandler = supervisionHandler;
	}

	@Override
	protected void execute() {
		// The CANCELED report is built before the provider call but sent only after that call
		// returns.
		SupervisionReport supervisionReport = STMessageFactory.newSupervisionReport(message.getSVReqID(),
				SupervisionStatus.CANCELED());

		supervisionReport.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
		try {
			supervisionHandler.onSupervisionCancelRequest(message);
			supervisionReport.copyCustomFieldsFrom(message);
			AbstractTransaction.getCurrent().sendMessage(supervisionReport);
		} catch (Throwable e) {
			// Any Throwable from the provider produces a REJECTED report in place of the CANCELED
			// one.
			rejectSupervisionCancelRequest(e.getMessage());
		}
	}

	@Override
	protected void checkMessage() {
		// The base checks run first; if they already refused the request, the checks below are
		// skipped, so only one refusal reason is recorded.
		super.checkMessage();
		if(isRefused()) {
			return;
		}
		if (message.getSVReqID() == null) {
			log.warn("SVReqID cannot be null.");
			refuseExecution("SVReqID cannot be null.");
			// Each failed check returns at once, so refuseExecution gets at most one reason.
			return;
		}
		if (message.getSupervisorID() == null) {
			log.warn("SupervisorID is null");
			refuseExecution("SupervisorID is null");
			return;
		}
	}

	private void rejectSupervisionCancelRequest(String reason) {

		commandRejected = true;

		log.error("Error while processing SupervisionRequest #" + message.getSVReqID());

		SupervisionReport supervisionReport = STMessageFactory.newSupervisionReport(message.getSVReqID(),
				SupervisionStatus.REJECTED());

		// The reason goes into a custom field named reason, set before the request's own custom
		// fields are copied in.
		supervisionReport.setCustomField("reason", reason);
		supervisionReport.copyCustomFieldsFrom(message);
		supervisionReport.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
		AbstractTransaction.getCurrent().sendMessage(supervisionReport);
	}

	@Override
	public void reject(String s) {
		rejectSupervisionCancelRequest(s);
	}

	@Override
	public void reject(Throwable e) {
		rejectSupervisionCancelRequest(e.getMessage());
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
