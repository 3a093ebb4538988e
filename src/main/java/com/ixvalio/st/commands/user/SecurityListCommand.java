/*
 * Hands an incoming SecurityList to the instrument provider through onSecurityList, but only when
 * that provider is a SecurityMaster; with any other provider the command does nothing and sends no
 * reply.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.instruments.SecurityMaster;
import com.ixvalio.messages.structures.SecurityList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityListCommand extends UserCommand<SecurityList>
{
    private static final String                                 NAME = "SecurityListCommand";
    private static final Logger                                 log  = LoggerFactory.getLogger(NAME);

    public SecurityListCommand(SecurityList message)
    {
        super(message);
    }

    @Override
    protected void execute()
    {
        // instanceof is false for null, so a missing instrument provider also makes the command a
        // no-op.
        if(instrumentProvider instanceof SecurityMaster)
        {
            ((SecurityMaster)instrumentProvider).onSecurityList(message);
        }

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
