/*
 * Expands one batch market-data request into one MarketDataRequest per instrument matched by the
 * batch's query, runs a MarketDataRequestCommand for each in turn, and answers the batch sender
 * with a single summary MarketDataReport. execute() drives the loop and counts the child
 * rejections. buildMdr() copies the batch's subscription settings onto each child.
 * sendMarketDataReportForBatchRequest() turns the two counts into the final status. Any exception
 * that escapes the loop goes through reject(), which sends a KO report in place of the summary.
 */
package com.ixvalio.crosser.commands.batch;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MDRequestType;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataRequestBatch;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.st.commands.MessageCommand;
import com.ixvalio.st.commands.marketdata.MarketDataRequestCommand;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketDataRequestBatchCommand extends MessageCommand<MarketDataRequestBatch> {
    private static final String NAME = "MarketDataRequestBatchCommand";

    private static final Logger log = LoggerFactory.getLogger(NAME);

    public MarketDataRequestBatchCommand(MarketDataRequestBatch mdrBatch) {
        super(mdrBatch);
    }

    /**
     * No locks are taken for the batch as a whole.
     */
    @Override
    protected void acquireLocks() {

    }

    @Override
    protected void execute() {
        log.info("inside execute (scrosser)....");
        try {
            // The instruments come from the batch's own query, and their count becomes the total
            // quoted in the summary report.
            List<SecurityDefinition> secDefs = instrumentProvider.getInstrumentsByQuery(message.getQuery(), false);
            
            int numberOfSecurities = secDefs.size();
            int nbErrors = 0;
            
            for (SecurityDefinition securityDefinition : secDefs) {

                MarketDataRequest mdr = buildMdr(securityDefinition, message);

                MarketDataRequestCommand mdrCommand = new MarketDataRequestCommand(mdr);
                // Each child is processed before the next one is built, and a rejected child only
                // raises the error count; the remaining securities are still requested.
                mdrCommand.process();
                if (mdrCommand.isCommandRejected()) {
                    nbErrors++;
                }
            }

            // Send global report
            sendMarketDataReportForBatchRequest(numberOfSecurities, nbErrors);

        } catch (Exception e) {
            // Any exception, including one from the instrument lookup, replaces the summary with a
            // KO report through reject(Throwable).
            reject(e);
        }
    }
    
    /**
     * Send MarketDataRequest Result
     */
    private void sendMarketDataReportForBatchRequest(int numberOfSecurities, int numberOfFailures) {
        log.info("inside sendMarketDataReportForBatchRequest(scrosser).....");
        MarketDataReport mdReport = STMessageFactory.newMarketDataReport(null, getMessage().getMDReqID());
        mdReport.setReason("Market Data Request Batch executed for " + numberOfSecurities + " securities with " + numberOfFailures
                + " errors"); 
        // The report is addressed back to the sub ID that sent the batch.
        mdReport.getMessageRouting().setTargetSubID(getMessage().getMessageRouting().getSenderSubID());

        // Status is KO only when the failures equal the total. For example, 5 securities with 2
        // rejections gives OK and the reason "Market Data Request Batch executed for 5 securities
        // with 2 errors", while 3 with 3 gives KO. When the query matches nothing, both counts are
        // 0, so the report is KO.
        if (numberOfFailures == numberOfSecurities) {
            mdReport.setStatus(Status.KO());
        } else {
            mdReport.setStatus(Status.OK());
        }
        mdReport.copyCustomFieldsFrom(getMessage());

        mdReport.setRequestType(MDRequestType.MDR());
        AbstractTransaction.getCurrent().sendMessage(mdReport);
    }

    private static MarketDataRequest buildMdr(SecurityDefinition securityDefinition, MarketDataRequestBatch msg) {
        MarketDataRequest mdr = STMessageFactory.newMarketDataRequest(securityDefinition);
        
        // The child request ID is the batch's MDReqID text followed directly by the security ID
        // text. For example, batch "B7" and security "XS1" give "B7XS1", so the children of one
        // batch differ only by security.
        MDReqID mdReqID = MDReqID.createMDReqID(msg.getMDReqID().getValue() + securityDefinition.getSecurityID().getValue());
        mdr.setMDReqID(mdReqID);
        
        
        mdr.setConflationEnabled(msg.getConflationEnabled());
        mdr.setConflationPeriod(msg.getConflationPeriod());
        mdr.setConflationType(msg.getConflationType());
        mdr.setDepthType(msg.getDepthType());
        mdr.setDistrib(msg.getDistrib());
        mdr.setMarketChangeFeedbackEnabled(msg.getMarketChangeFeedbackEnabled());
        mdr.setMarketDepth(msg.getMarketDepth());
        // Routing is taken from the batch, and right after the field copies the sender sub ID is
        // written again from the batch.
        mdr.setMessageRouting(msg.getMessageRouting());
        mdr.setSubscriptionType(msg.getSubscriptionType());

        // override sender sub from MarketDataRequestBatch
        mdr.getMessageRouting().setSenderSubID(msg.getMessageRouting().getSenderSubID());
        
        
        // The batch's custom fields are carried to every child, as they are to the summary report.
        mdr.copyCustomFieldsFrom(msg);
        return mdr;
    }
    
    

    @Override
    protected void releaseLocks() {

    }
    
    @Override
    public void reject(Throwable e) {
        log.error("Cannot process the Market Data Request Batch command : ", e);
        // Delegates with the exception's toString(), so the report reason includes the exception
        // class name.
        reject(e.toString());
    }

    @Override
    public void reject(String s) {
        // Marks this batch command itself as rejected. The KO report carries the same request ID,
        // target, request type and custom fields as the summary would.
        commandRejected = true;
        log.error("Cannot process the Market Data Request Batch command : " + s);
        MarketDataReport mdReport = STMessageFactory.newMarketDataReport(null,getMessage().getMDReqID());
        mdReport.setReason(s);
        mdReport.getMessageRouting().setTargetSubID(getMessage().getMessageRouting().getSenderSubID());
        mdReport.setStatus(Status.KO());
        mdReport.setRequestType(MDRequestType.MDR());
        mdReport.copyCustomFieldsFrom(getMessage());
        AbstractTransaction.getCurrent().sendMessage(mdReport);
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
