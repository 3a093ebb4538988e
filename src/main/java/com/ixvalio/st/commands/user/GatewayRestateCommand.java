/*
 * Passes a gateway restate message with its sender to the users manager to force a restate. A
 * failure is only logged; no reply is sent back.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.messages.structures.GatewayRestate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayRestateCommand extends UserCommand<GatewayRestate> {

    private static final String NAME = "GatewayRestateCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    public GatewayRestateCommand(GatewayRestate message) {
        super(message);
    }

    @Override
    protected void execute() {
        try {
            usersManager.forceUserRestate(sender, message);
        } catch (Exception e) {
            StringBuilder failureReason = new StringBuilder();
            failureReason.append("Can not send Gateways status ").append(message);
            log.error(failureReason.toString(), e);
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
}
