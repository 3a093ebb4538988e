/*
 * Logs the sender out through the users manager and only logs failures. Both reject overrides mark
 * the command rejected and log the problem without sending any reply.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.messages.structures.Logout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutCommand extends UserCommand<Logout> {

    private static final String NAME = "LogoutCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    public LogoutCommand(Logout message) {
        super(message);
    }

    @Override
    protected void execute() {
        // Throwable is caught here, so a failing logout is logged and execute itself never throws.
        try {
            usersManager.logout(message, false, true);
        } catch (Throwable e) {
            log.error("Unexpected error while logging out ", e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void reject(Throwable e) {
        // Only the flag and the log record the rejection; no message goes back to the client.
        commandRejected = true;
        log.error("Error on processing: ", e);
    }

    @Override
    public void reject(String s) {
        commandRejected = true;
        log.error("Error on processing: " + s);
    }
}
