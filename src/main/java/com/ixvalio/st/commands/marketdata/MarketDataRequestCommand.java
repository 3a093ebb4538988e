/*
 * Validates and applies a subscription request for one instrument. checkMessage requires the
 * security definition, its SecurityID and the MDReqID to be present, then resolves the SecurityID
 * through the instrument provider and keeps the result in secDef. execute swaps that resolved
 * definition into the message and hands the message to the aggregation engine inside a persisting
 * transaction; on failure it rolls both back and sends a KO report. Both reject overloads set
 * commandRejected, which the batch command reads.
 */
package com.ixvalio.st.commands.marketdata;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MDRequestType;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketDataRequestCommand extends MarketDataCommand<MarketDataRequest> {

    private static final String NAME = MarketDataRequestCommand.class.getSimpleName();

    private static final Logger log = LoggerFactory.getLogger(NAME);

    private static final LatencyMonitor instrumentProviderLatencyMonitor = Monitor.getLatencyMonitor("InstrumentProvider_getInstrumentBySecurityIDProcessingLatency");

    /**
     * Filled by checkMessage and read by execute, so execute depends on checkMessage having run
     * first on the same instance.
     */
    private SecurityDefinition secDef;

    public MarketDataRequestCommand(MarketDataRequest message) {
        super(message);
    }

    @Override
    protected void checkMessage() {
        // For a replicated message, super skips the base checks, but the presence checks and
        // instrument lookup below still run.
        super.checkMessage();
        if (message.getSecurityDefinition() == null) {
            refuseExecution("SecurityDefinition is missing");
            return;
        }

        SecurityID secID = message.getSecurityDefinition().getSecurityID();

        if (secID == null) {
            refuseExecution("SecurityID is missing");
            return;
        }

        MDReqID mdreqID = message.getMDReqID();
        if (mdreqID == null) {
            refuseExecution("MDReqID is missing");
            return;
        }

        // The monitor times only the provider lookup; the finally block stops it even if the
        // lookup throws.
        instrumentProviderLatencyMonitor.start();
        try {
            secDef = instrumentProvider.getInstrumentBySecurityID(secID);
        } finally {
            instrumentProviderLatencyMonitor.stop();
        }

        if (secDef == null) {
            refuseExecution("Unknown SecurityID: " + secID);
            return;
        }

    }

    @Override
    protected void execute() {
        // Uses the same skip rule as the cancel command: it returns only on an inactive node, for
        // an unreplicated message, when market-data replication is required.
        if (!nodeController.isActive() //
                && !isReplicatedCommand() // FIXME ugly hack on marketdata
                && engineConfiguration.mustReplicateMarketData()) {
            return;
        }

        transaction.beginPersistingTransaction();
        try {
            if (isReplicatedCommand() == false) {
                // we log only if it is not a replicated command
                transaction.writeMarketDataRequest(message);
            }

            // Replaces the client-supplied definition with the instrument resolved in
            // checkMessage, so the engine and any later reject report use the resolved one.
            message.setSecurityDefinition(secDef);
            aggregationEngine.onMarketDataRequest(message);

            transaction.commitPersistingTransaction();
        } catch (Throwable e) {
            log.error("Cannot process MDR. ", e);
            transaction.rollbackPersistingTransaction();
            aggregationEngine.rollbackMarketDataRequest(message);
            // e.getMessage() can be null, which gives the reason "Cannot process MDR. null".
            reject("Cannot process MDR. " + e.getMessage());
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
        commandRejected = true;
        sendRejectResponse(e.toString());
    }

    @Override
    public void reject(String reason) {
        log.info("Rejecting: " + reason);
        commandRejected = true;
        sendRejectResponse(reason);
    }

    private void sendRejectResponse(String reason) {

        MarketDataReport report = STMessageFactory.newMarketDataReport(message.getSecurityDefinition(), message.getMDReqID());
        report.setReason(reason);
        report.setRequestType(MDRequestType.MDR());
        report.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        report.setStatus(Status.KO());
        report.copyCustomFieldsFrom(message);
        AbstractTransaction.getCurrent().sendMessage(report);
    }
}
