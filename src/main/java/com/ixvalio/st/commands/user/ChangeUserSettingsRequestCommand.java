/*
 * Applies a user's settings change by handing the whole request to the inherited usersManager and
 * sending its ChangeUserSettingsReport back to the sender. The request's CUSReqID and custom
 * fields are copied into the reply. Any Throwable from the manager is logged and turned into a
 * TECHNICAL_INCIDENT report carrying the exception's text. A null report becomes a NOT_AVAILABLE
 * one, so each outcome of the manager call produces one reply.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ChangeUserSettingsStatus;
import com.ixvalio.messages.structures.ChangeUserSettingsReport;
import com.ixvalio.messages.structures.ChangeUserSettingsRequest;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeUserSettingsRequestCommand extends UserCommand<ChangeUserSettingsRequest> {
    private static final String NAME = "ChangeUserSettingsRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);
    protected static final String UNKOWN_SENDER_SUB_ID = "Unkown senderSubID.";
    
    public ChangeUserSettingsRequestCommand(ChangeUserSettingsRequest message) {
        super(message);
    }


    @Override
    protected void execute() {
    	
    	ChangeUserSettingsReport report = null;
    
    	Throwable reason = null;
		// Catching Throwable rather than Exception means errors thrown by the manager also end in
		// a reply instead of leaving the command.
		try {
			report = usersManager.changeUserSettings(message);
		} catch (Throwable ex) {
			log.error("", ex);
			reason = ex;
		}
		
    	if(reason != null){
    		// toString carries the exception class name as well as its message, whereas
    		// reject(Throwable) passes only getMessage.
    		rejectChangeUserSettingsRequest(reason.toString());
    	} else {
    		// A null result from the manager is reported as NOT_AVAILABLE rather than treated as
    		// success.
    		if(report == null){
    			report = STMessageFactory.newChangeUserSettingsReport();
    			report.setStatus(ChangeUserSettingsStatus.NOT_AVAILABLE());
    		}
    		report.setCUSReqID(message.getCUSReqID());
    		
            report.getMessageRouting().setTargetSubID(sender.getUserID());
            
            // Custom fields of the request are echoed back so the client can match the reply with
            // its own data.
            report.copyCustomFieldsFrom(message);
            
            AbstractTransaction.getCurrent().sendMessage(report);
          
    		
    	}



    }


    private void rejectChangeUserSettingsRequest(String reason) {
    	// Sets the inherited rejected flag before the TECHNICAL_INCIDENT report is sent.
    	commandRejected = true;
        ChangeUserSettingsReport report= STMessageFactory.newChangeUserSettingsReport();

        report.setStatus(ChangeUserSettingsStatus.TECHNICAL_INCIDENT());
        report.getMessageRouting().setTargetSubID(sender.getUserID());
		report.setReason(reason);
        AbstractTransaction.getCurrent().sendMessage(report);
        
    }

	
	

    @Override
    public void reject(String reason) {
        rejectChangeUserSettingsRequest(reason);
    }

    @Override
    public void reject(Throwable e) {
        rejectChangeUserSettingsRequest(e.getMessage());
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
