/*
 * Forwards a custom message through the current transaction only when its routing names a target
 * sub-ID, and silently drops it otherwise; it takes and releases no locks and logs under its fixed
 * name.
 */
package com.ixvalio.st.commands;

import com.ixvalio.messages.structures.CustomMessage;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User or System wants to send a custom message
 */
public class CustomMessageCommand extends MessageCommand<CustomMessage>
{
   private static final String NAME = "CustomMessageCommand";
   private final static Logger log = LoggerFactory.getLogger(NAME);

   public CustomMessageCommand(final CustomMessage aCustomMessage)
   {
      super(aCustomMessage);
   }

   @Override
   protected void execute()
   {
      // only messages with a target are sent on
      if (this.message.getMessageRouting().getTargetSubID() != null)
      {
         AbstractTransaction.getCurrent().sendMessage(this.message);
      }
   }

   /**
    * Empty because forwarding touches no shared state that needs a lock; acquireLocks below is
    * empty for the same reason.
    */
   @Override
   protected void releaseLocks()
   {
   }

   @Override
   protected void acquireLocks()
   {
   }

   @Override
   public String getName()
   {
      return NAME;
   }

   @Override
   protected Logger getLog()
   {
      return log;
   }

}
