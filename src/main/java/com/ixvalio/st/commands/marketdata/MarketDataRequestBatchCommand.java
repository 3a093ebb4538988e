/*
 * Expands one batch market-data request into one MarketDataRequest per instrument matched by the
 * batch query. Each request runs in turn as its own MarketDataRequestCommand, and the code counts
 * how many end up rejected. Each child sends its own reports; afterwards the batch sends one
 * summary MarketDataReport with the security and error counts. If an exception occurs while
 * querying or looping, the whole batch is rejected instead, with a KO report that has no security
 * definition.
 */
package com.ixvalio.st.commands.marketdata;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.MDRequestType;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataRequestBatch;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.st.commands.MessageCommand;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketDataRequestBatchCommand extends MessageCommand<MarketDataRequestBatch> {

	private static final String NAME = MarketDataRequestBatchCommand.class.getSimpleName();
	private static final Logger log = LoggerFactory.getLogger(NAME);

	public MarketDataRequestBatchCommand(MarketDataRequestBatch mdrBatch) {
		super(mdrBatch);
	}

	@Override
	protected void acquireLocks() {
		// Nothing to do here

	}

	@Override
	protected void execute() {
		log.info("inside execute(coreengine)....");
		try {
			List<SecurityDefinition> secDefs = instrumentProvider.getInstrumentsByQuery(message.getQuery(), false);
			int numberOfSecurities = secDefs.size();
			int nbErrors = 0;
			for (SecurityDefinition securityDefinition : secDefs) {
				MarketDataRequest mdr = buildMdr(securityDefinition, message);
				MarketDataRequestCommand mdrCommand = new MarketDataRequestCommand(mdr);

				// Processing is synchronous, so the rejected flag can be read right after the
				// call. The flag is set by the child's reject overloads.
				mdrCommand.process();
				if (mdrCommand.isCommandRejected()) {
					nbErrors++;
				}

			}
			sendMarketDataReportForBatchRequest(numberOfSecurities, nbErrors);

		} catch (Exception e) {
			// Children already processed are not undone here; the batch answers with a KO report.
			reject(e);
		}

	}

	/**
	 * Copies the batch's subscription settings onto a fresh request for one instrument. The child
	 * MDReqID combines the batch MDReqID value with the instrument's SecurityID value using +, so
	 * children in one batch get distinct ids when their SecurityIDs differ. The trade-information
	 * and best-aggregation flags are copied only when they are set on the batch; otherwise the new
	 * request keeps its own values.
	 */
	private static MarketDataRequest buildMdr(SecurityDefinition securityDefinition, MarketDataRequestBatch msg) {

		MarketDataRequest mdr = STMessageFactory.newMarketDataRequest(securityDefinition);

		MDReqID mdReqID = MDReqID.createMDReqID(msg.getMDReqID().getValue() + securityDefinition.getSecurityID().getValue());
		mdr.setMDReqID(mdReqID);
		mdr.setConflationEnabled(msg.getConflationEnabled());
		mdr.setConflationPeriod(msg.getConflationPeriod());
		mdr.setConflationType(msg.getConflationType());
		mdr.setDepthType(msg.getDepthType());

		mdr.setDistrib(msg.getDistrib());
		mdr.setMarketChangeFeedbackEnabled(msg.getMarketChangeFeedbackEnabled());
		mdr.setMarketDepth(msg.getMarketDepth());
		mdr.setMessageRouting(msg.getMessageRouting());
		mdr.setSubscriptionType(msg.getSubscriptionType());
		mdr.setVwapQuantities(msg.getVwapQuantities());

		if (msg.isSetWithTradeInformation()) {
			mdr.setWithTradeInformation(msg.getWithTradeInformation());
		}
		if (msg.isSetWithBestAggregation()) {
			mdr.setWithBestAggregation(msg.getWithBestAggregation());
		}
		mdr.getMessageRouting().setSenderSubID(msg.getMessageRouting().getSenderSubID());
		mdr.copyCustomFieldsFrom(msg);
		return mdr;

	}

	@Override
	protected void releaseLocks() {
		// Nothing to do here

	}

	@Override
	public void reject(Throwable e) {
		log.error("Cannot process the Market Data Request Batch command : ", e);
		reject(e.toString());
	}

	@Override
	public void reject(String s) {
		commandRejected = true;
		log.error("Cannot process the Market Data Request Batch command : " + s);
		MarketDataReport mdReport = STMessageFactory.newMarketDataReport(null, getMessage().getMDReqID());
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

	private void sendMarketDataReportForBatchRequest(int numberOfSecurities, int numberOfFailures) {
		log.info("inside sendMarketDataReportForBatchRequest(coreengine).....");

		MarketDataReport mdReport = STMessageFactory.newMarketDataReport(null, getMessage().getMDReqID());
		mdReport.setReason("Market Data Request Batch executed for " + numberOfSecurities + " securities with " + numberOfFailures + " errors");
		mdReport.getMessageRouting().setTargetSubID(getMessage().getMessageRouting().getSenderSubID());

		// The status is KO only when every security failed, and that includes the empty case: a
		// query matching 0 securities gives 0 == 0 and a KO status. With 5 securities and 2
		// errors, the status is OK and the reason reads "executed for 5 securities with 2 errors".
		if (numberOfFailures == numberOfSecurities) {
			mdReport.setStatus(Status.KO());
		} else {
			mdReport.setStatus(Status.OK());
		}
		mdReport.copyCustomFieldsFrom(getMessage());
		mdReport.setRequestType(MDRequestType.MDR());
		AbstractTransaction.getCurrent().sendMessage(mdReport);
	}

	@Override
	protected Logger getLog() {
		return log;
	}
}
