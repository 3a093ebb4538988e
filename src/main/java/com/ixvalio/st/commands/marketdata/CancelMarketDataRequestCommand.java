/*
 * Handles a request to cancel a market-data subscription. execute passes the message to the shared
 * aggregation engine inside a persisting transaction, and first writes it to the transaction
 * unless it arrived as a replicated copy. If any step fails, both the transaction and the engine
 * change are rolled back, and reject sends a KO MarketDataReport back to the sender. Latency is
 * timed only for the transactional part, after the activity check.
 */
package com.ixvalio.st.commands.marketdata;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.MDRequestType;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelMarketDataRequestCommand extends MarketDataCommand<CancelMarketDataRequest> {

    private static final String NAME = CancelMarketDataRequestCommand.class.getSimpleName();

    private static final Logger log = LoggerFactory.getLogger(NAME);

    private static final LatencyMonitor latencyMonitor = Monitor.getLatencyMonitor("MdrProcessingLatency");

    public CancelMarketDataRequestCommand(CancelMarketDataRequest message) {
        super(message);
    }

    @Override
    protected void execute() {
        // Skips the command silently only when all three conditions hold: the node is inactive,
        // the message carries no replication flag, and the configuration requires market data to
        // be replicated. For example, on an inactive node a replicated cancel still runs, and an
        // unreplicated one runs only if replication is not required.
        if (!nodeController.isActive() //
                && !isReplicatedCommand() // FIXME ugly hack on marketdata
                && engineConfiguration.mustReplicateMarketData()) {
            return;
        }

        // The timer starts after the early return, so a skipped command never leaves it running.
        // The finally block stops it on every other path, including the return after reject.
        latencyMonitor.start();

        transaction.beginPersistingTransaction();

        try
        {
            if (isReplicatedCommand() == false) {
                // we log only if it is not a replicated command
                transaction.writeCancelMarketDataRequest(getMessage());
            }

            aggregationEngine.onCancelMarketDataRequest(message);

            transaction.commitPersistingTransaction();
        }
        catch (Throwable e)
        {
            log.error("Cannot process CMDR", e);

            // Both rollbacks run before the KO report is sent, so the cancel is undone in storage
            // and in the aggregation engine whichever step threw.
            transaction.rollbackPersistingTransaction();
            aggregationEngine.rollbackCancelMarketDataRequest(message);
            reject("Cannot process CMDR: " + e);
            return;
        }
        finally {
            latencyMonitor.stop();
        }
    }

    @Override
    public void reject(Throwable e) {
        log.error("Error on processing: ", e);
        reject(e.toString());
    }

    @Override
    public void reject(String reason) {
        // Marks the command as rejected, then builds a KO report that answers the cancel. The
        // report carries the request's security definition and MDReqID, is addressed back to the
        // sender's sub-id, and copies the request's custom fields.
        commandRejected = true;

        log.info("Rejecting: " + reason);

        MarketDataReport report = STMessageFactory.newMarketDataReport(getMessage().getSecurityDefinition(), message.getMDReqID());
        report.setReason(reason);
        report.setRequestType(MDRequestType.CMDR());
        report.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        report.setStatus(Status.KO());
        report.copyCustomFieldsFrom(getMessage());
        AbstractTransaction.getCurrent().sendMessage(report);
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
