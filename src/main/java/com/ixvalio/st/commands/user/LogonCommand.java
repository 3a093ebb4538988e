/*
 * Logs a user on through the users manager. It uses the peer ID from the message body or, when
 * that is null, the sender peer ID from routing.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.messages.structures.Logon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogonCommand extends UserCommand<Logon> {

    private static final String NAME = "LogonCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    public LogonCommand(Logon message) {
        super(message);
    }

    /**
     * Replaces the base-class checkMessage with a method that checks nothing before logon runs.
     */
    @Override
    protected void checkMessage() {
    }

    @Override
    protected void execute() {
        usersManager.logon(message.getPeerID() == null ? message.getMessageRouting().getSenderPeerID() : message.getPeerID(), message);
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
