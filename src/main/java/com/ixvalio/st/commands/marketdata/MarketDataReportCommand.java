/*
 * Processes an incoming MarketDataReport. On an active node, or for a replicated copy, execute
 * opens and commits a persisting transaction; a failure rolls it back and answers with a KO
 * report. Both reject overloads go through sendRejectResponse.
 */
package com.ixvalio.st.commands.marketdata;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketDataReportCommand extends MarketDataCommand<MarketDataReport> {

    private static final String NAME = MarketDataReportCommand.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(NAME);

    public MarketDataReportCommand(MarketDataReport message) {
        super(message);
    }

    @Override
    protected void execute() {
        // Unlike the request commands, no configuration setting is consulted here: on an inactive
        // node every unreplicated report is dropped.
        if (!nodeController.isActive() //
                && !isReplicatedCommand()) {
            return;
        }

        transaction.beginPersistingTransaction();
        try {
            transaction.commitPersistingTransaction();
        } catch (Throwable e) {
            log.error("Cannot process MarketDataReport. ", e);
            transaction.rollbackPersistingTransaction();
            reject("Cannot process MarketDataReport. " + e.getMessage());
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
        log.error("Error on processing: ", e);
        sendRejectResponse(e.toString());

    }

    @Override
    public void reject(String reason) {
        log.info("Rejecting: " + reason);
        sendRejectResponse(reason);
    }

    private void sendRejectResponse(String reason) {
        // Sets the rejected flag for both reject paths. It then answers with a KO report that
        // echoes the incoming report's request type, security definition and MDReqID, and targets
        // its sender's sub-id.
        commandRejected = true;

        MarketDataReport report = STMessageFactory.newMarketDataReport(getMessage().getSecurityDefinition(), getMessage().getMDReqID());
        report.setReason(reason);
        report.setRequestType(message.getRequestType());
        report.getMessageRouting().setTargetSubID(getMessage().getMessageRouting().getSenderSubID());
        report.setStatus(Status.KO());
        AbstractTransaction.getCurrent().sendMessage(report);
    }
}
