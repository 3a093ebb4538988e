/*
 * Hands an administrative message to a shared static listener and answers the sender with a KO
 * report when no listener is set or handling throws. Every rejection path ends in sendReject. It
 * marks the command rejected, logs, builds a report keyed by the message's administrative ID,
 * addresses it to the sender's sub ID and sends it on the command's transaction. The lock hooks
 * are empty, so execute runs without any lock.
 */
package com.ixvalio.st.commands;

import com.ixvalio.ibus.administrative.AdministrativeMessageListener;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.structures.AdministrativeMessage;
import com.ixvalio.messages.structures.AdministrativeMessageReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdministrativeMessageCommand extends MessageCommand<AdministrativeMessage> {

    private static final String NAME = "AdministrativeMessageCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);
    /**
     * Static and shared by every instance; while it is null, each execute rejects instead of
     * processing.
     */
    public static AdministrativeMessageListener administrativeMessageListener;

    public AdministrativeMessageCommand(final AdministrativeMessage aMessage) {
        super(aMessage);
    }


    @Override
    protected void execute() {
        // The report reason is the fixed text below, not an exception string.
        if(administrativeMessageListener == null) {
            reject("No Administrative message listener provided.");
            return;
        }
        try {
            administrativeMessageListener.onAdministrativeMessage(message);
        } catch(Throwable t) {
            getLog().error("Failed to process administrative message", t);
            // The reason sent is the throwable's toString, through the overload below.
            reject(t);
        }
    }

    public void reject(Throwable aT) {
        sendReject(aT.toString());
    }

    @Override
    public void reject(String aReason) {
        sendReject(aReason);
    }

    private void sendReject(String aReason) {
        commandRejected = true;
        getLog().error(NAME + " command rejected: " + aReason + " - Rejected message = " + message);
        AdministrativeMessageReport report = STMessageFactory.newAdministrativeMessageReport(message.getAdministrativeMessageID());
        // Points the report back at the requester by copying the original sender's sub ID into the
        // target.
        report.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        report.setStatus(Status.KO());
        report.setReason(aReason);
        // The report echoes the original action, so the requester can match the KO to what it
        // asked for.
        report.setAction(message.getAction());
        // Relies on the transaction field, which process fills through getTransaction before
        // execute runs.
        transaction.sendMessage(report);
    }

    protected void acquireLocks() {
    }

    protected void releaseLocks() {
    }

    public String getName() {
        return NAME;
    }

    protected Logger getLog() {
        return log;
    }
}
