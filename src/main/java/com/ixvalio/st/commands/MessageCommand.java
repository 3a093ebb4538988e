/*
 * Base for commands built from one incoming Message. Construction or setMessage checks the
 * message's routing and resolves its SenderSubID to a User in sender. Only if that passes is the
 * optional messageCheckingProvider asked for a refusal reason. A refusal goes through
 * refuseExecution and is read back through isRefused. recycle clears both command and message
 * state so the instance can be reused through setMessage, which reruns every check.
 */
package com.ixvalio.st.commands;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.structures.User;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;

/**
 * MessageCommands are associates with a specific Message. At creation
 * they encapsulate Check on the incoming Message.
 * 
 */
public abstract class MessageCommand<T extends Message> extends Command
{
    protected T message;

    // Here, the sender must be set.

    protected User sender;

    /**
     * This is static, so it measures provider checks for every message type of every subclass.
     */
    protected static final LatencyMonitor messageCheckingLatencyMonitor = Monitor.getLatencyMonitor("MessageCheckingProvider_checkMessageProcessingLatency");

    public MessageCommand()
    {
        super();
    }
    
    public MessageCommand(T message)
    {
        super();
        
        this.message = message;
        
        // Called from this superclass constructor, so a subclass override runs before that
        // subclass's own fields are assigned.
        checkMessage();
        
        if(!isRefused())
        {
        	checkMessageWithMessageCheckingProvider();
        }
    }
    
    @Override
    protected void traceCommandEntering()
    {
        if(getLog().isDebugEnabled())
        {
            getLog().debug(new StringBuilder("Processing command ").append(getName()).append(" msg=").append(getMessage()).toString());
        }
    }
    
    /**
     * Check Message characteristics
     * 
     * TODO this in fact should be "provided" by subclasses.
     */
    protected void checkMessage()
    {
        // The checks stop at the first failure. For example, routing that is present with a null
        // SenderSubID is refused with the "Missing SenderSubID" text, and sender is left as it
        // was.
        if(message.getMessageRouting() == null)
        {
            refuseExecution(new StringBuilder("No routing for message ").append(message).toString());
            
            return;
        }

        if(message.getMessageRouting().getSenderSubID() == null)
        {
            refuseExecution(new StringBuilder("Refused invalid message (Missing SenderSubID):").append(message).toString());
            
            return;
        }

        
        if((sender = usersManager.getUser(message.getMessageRouting().getSenderSubID())) == null)
        {
            refuseExecution(new StringBuilder("Refused invalid message (Unknown SenderSubID):").append(message).toString());
            
            return;
        }
    }
    
    /**
     * Makes the same three checks as checkMessage(), but returns the refusal text instead of
     * refusing, and returns null when all of them pass. It still overwrites sender as a side
     * effect.
     */
    protected String checkMessage(Message msg)
    {
        if(msg.getMessageRouting() == null)
        {
            return new StringBuilder("No routing for message ").append(msg).toString();
        }

        if(msg.getMessageRouting().getSenderSubID() == null)
        {
            return new StringBuilder("Refused invalid message (Missing SenderSubID):").append(msg).toString();
        }

        
        if((sender = usersManager.getUser(msg.getMessageRouting().getSenderSubID())) == null)
        {
            return new StringBuilder("Refused invalid message (Unknown SenderSubID):").append(msg).toString();
        }
        
        return null;
    }

    /**
     * @see MessageCheckingProvider
     */
	protected void checkMessageWithMessageCheckingProvider()
	{
		if(messageCheckingProvider != null)
		{
			// checking starts here (this is synchronous)

			String reason = null;
			
			// stop is in the finally, so the latency sample is closed even if the provider throws;
			// that exception still propagates.
			messageCheckingLatencyMonitor.start();
			
			try
			{
				reason = messageCheckingProvider.checkMessage(message);
			}
			finally
			{
				messageCheckingLatencyMonitor.stop();
			}
			
			if(reason != null)
			{
				refuseExecution(reason);
				
				return;
			}
		}
	}
    
    public T getMessage()
    {
        return message;
    }

    public void setMessage(T message)
    {
        this.message = message;
        
        checkMessage();
        
        if(!isRefused())
        {
        	checkMessageWithMessageCheckingProvider();
        }
    }
    
    /**
     * Resets the status to ACCEPTED and drops the message and sender. A recycled command needs
     * setMessage before it is used, which reruns the checks.
     */
    public void recycle()
    {
    	parentCommand = null;
    	execCode = CommandStatus.ACCEPTED;
    	noExecReason = null;
    	executionGroupLock = null;
    	
    	message = null;
    	sender = null;
    }
}
