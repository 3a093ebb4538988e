/*
 * Turns an incoming quote request into a new RFQ. execute may first run the message enricher and
 * silently drops the request if the result is null, of another type, or invalid. It then lets the
 * checking provider reject the request with a KO report. Inside one persisting transaction it
 * builds the RFQ with createRfq, registers it, schedules expiration commands for the RFQ and
 * proposed-price timeouts when set, distributes quote requests, writes the RFQ and reports OK to
 * the requester. Any Throwable rolls back and rejects. Timeouts come from the expiration provider
 * when one is set, otherwise from the message.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.duplicator.DistribDuplicator;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.structures.AbsoluteDate;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.QuoteRequest;
import com.ixvalio.messages.structures.RFQFailoverData;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.RequesterMessage;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.monitoring.DataMonitor;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.orchestrator.RFQMessagesBuilder;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.orchestration.AbstractOrchestrator;
import com.ixvalio.st.rfq.RFQRequestForQuoteImpl;
import com.ixvalio.stm.datamodel.DistribImpl;
import com.ixvalio.stm.datamodel.MarketDataEntryImpl;
import com.ixvalio.util.DateUtil;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuoteRequestCommand extends RFQCommand<QuoteRequest>  {

	private static final String NAME = "QuoteRequestCommand";

	private static final Logger log = LoggerFactory.getLogger(NAME);
	
	private static final LatencyMonitor latencyMonitor = Monitor.getLatencyMonitor("RFQProcessingLatency");
	private static final DataMonitor dataMonitor = Monitor.getDataMonitor("RFQNumber");
	private static final LatencyMonitor messageEnricherRFQLatencyMonitor = Monitor.getLatencyMonitor("MessageEnricher_enrichMessageForRFQProcessingLatency");

	/**
	 * Set only by the two-argument constructor and null otherwise; createRfq copies it onto the
	 * new RFQ.
	 */
	private NegoID orchestrationParentID;
	
	public QuoteRequestCommand(QuoteRequest msg, NegoID orchestrationParentID) {
		this(msg);
		this.orchestrationParentID = orchestrationParentID;
	}
	
	public QuoteRequestCommand(QuoteRequest msg) {
		super(msg);
	}

	
	@Override
	protected void checkMessage() {
		super.checkMessage();
		// check if the message attempts to create an RFQ on behalf someone else
		if(message.getExecAuthority() != null && !AbstractOrchestrator.crosserUserID.equals(message.getExecAuthority()))
			refuseExecution("Passthrough RFQ not supported");
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public RequestForQuote getRequestForQuote() {
		// RFQ does not exists yet
		return null;
	}

	@Override
	protected void execute() {
		latencyMonitor.start();
		
		 // enricher
		 if (messageEnricher != null) {
            Message enrichedMsg = null;
            messageEnricherRFQLatencyMonitor.start();
           	try {
           		enrichedMsg = messageEnricher.enrichMessageForRFQ(getMessage(), null); //no existing RFQ in this case
           	} finally {
           		messageEnricherRFQLatencyMonitor.stop();
           	}
            
            // Enricher failures are only logged and dropped, with no report to the requester,
            // unlike a checking-provider rejection.
            if (enrichedMsg == null) {
                log.warn("Enriched QuoteRequest message is null. It will be ignored.");
                return;
            }
            if (enrichedMsg.getCodecType() != QuoteRequest.CODEC_TYPE) {
                log.warn(new StringBuilder(
                        "Enriched QuoteRequest message must be of type QuoteRequest. This message will be ignored: '").append(enrichedMsg).append("'").toString());
                return;
            }
            
            
            String errMsg = null;
            if( (errMsg = checkMessage(enrichedMsg)) != null ) {
        		log.error(new StringBuilder(
		        "Enriched QuoteRequest message is NOT valid (hence will be ignored) for the following reason: '").append(errMsg).append("'").toString());
		        return;
	        }
              
            // From here on, getMessage() and the message field seen by createRfq and
            // sendQuoteRequests refer to the enriched request.
            setMessage((QuoteRequest) enrichedMsg);
        }
		
		// if check provider exists, check the message and reject if necessary
		if (messageCheckingProvider != null) {
			String reason = messageCheckingProvider.checkMessageForRFQ(/*no RFQ*/null, getMessage());
			// A null reason means the request passes the check.
			if (reason != null) {
				reject(reason);
				return;
			}
		}

		transaction.beginPersistingTransaction();
		try {
			// createRfq also assigns the rfq field early, so reject in the catch block can see a
			// partly built RFQ and its status.
			rfq = createRfq();
			rfqBook.addRfq(rfq);
			executionGroupProvider.add(rfq, executionGroupLock);
			// The timeout stays null when createRfq found it absent or zero, so no expiration
			// command is scheduled in that case.
			if (rfq.getTimeOut() != null) {
				RequestForQuoteExpirationCommand cmd = new RequestForQuoteExpirationCommand(rfq, rfqExpirationProvider, usersManager,
						userCompatibilityProvider, replicationHandler,quoteBook, rfqBook);
				// The expiration command shares this command's execution group lock.
				cmd.setExecutionGroupLock(executionGroupLock);
				ExpirationManager.getInstance().add(cmd);
				rfq.setRequestForQuoteExpirable(cmd);
			}
			if (rfq.getProposedPriceTimeOut() != null) {
				ProposedPriceExpirationCommand cmd = new ProposedPriceExpirationCommand(rfq, rfqExpirationProvider, usersManager,
						userCompatibilityProvider, replicationHandler, quoteBook);
				cmd.setExecutionGroupLock(executionGroupLock);
				ExpirationManager.getInstance().add(cmd);
				rfq.setProposedPriceExpirable(cmd);
			}
			
			// only send the RFQ snapshot to the compatible requesters
			RFQHelper.sendQuoteRequests(getMessage().getDistrib(), rfq, userCompatibilityProvider, usersManager, transaction);

			transaction.writeRFQ(rfq);
			dataMonitor.increment(1L);
			// The OK report is queued inside the transaction, before the commit, so a later
			// rollback is followed by a KO report from reject.
			sendRFQReportToRequester(null, RFQExecType.OK(), "");

			transaction.commitPersistingTransaction();
		} catch (Throwable t) {
			log.error("", t);
			transaction.rollbackPersistingTransaction();
			reject(new StringBuilder("Cannot create RFQ. ").append(t.getMessage()).toString());
		}
		
		latencyMonitor.stop();
	}

	private RFQRequestForQuoteImpl createRfq() throws Exception {
		rfq = new RFQRequestForQuoteImpl(executionGroupLock, rfqTransactionHandler);

		// generate id
		RFQID id = transactionalStore.getNextRequestForQuoteID();
		rfq.setRFQID(id);
		// One timestamp serves as both the RFQ timestamp and its initial date.
		DateField now = DateField.createDateField( DateUtil.currentTimeMillisFromNanoTime());
		rfq.setTimeStamp(now);
		rfq.setInitialDate(now);
		
		SecurityDefinition secDef = instrumentProvider.getInstrumentBySecurityDefinition(message.getSecurityDefinition());
		if(secDef == null)
			throw new IllegalArgumentException(new StringBuilder("Unsupported securityDefinintion in RFQ ").append(message.getSecurityDefinition()).toString());
		rfq.setSecurityDefinition(secDef);

		rfq.setClientRFQID(message.getClientRFQID());
		rfq.setOrigClientRFQID(message.getClientRFQID());
		rfq.setExecAuthority(message.getExecAuthority());
		
		AbsoluteDate failoverDataRFQExpiration = null;
		AbsoluteDate failoverDataProposedPriceExpiration = null;
		// The provider takes precedence, and getTimeOut applies the same rule, so either branch
		// yields the same value.
		TimeOut timeOut = rfqExpirationProvider != null ? rfqExpirationProvider.getExpiration(message) : getTimeOut();
		
		// Both expirations start from this one instant. For example, now = 1,000,000 and timeout
		// 30,000 gives an expiration at 1,030,000 ms.
		long currentTimeMillis = System.currentTimeMillis();
		
		// A zero timeout means the same as no timeout: no timeout, expiration date or failover
		// expiration is set.
		if (timeOut != null && timeOut.getValue() != 0) {
			rfq.setTimeOut(timeOut);
			
			long longTimeout = new Long(timeOut.getValue());
			long finalMilliseconds = currentTimeMillis + longTimeout;
			Date date = new Date(finalMilliseconds);
			
			rfq.setExpirationDate(date);
			DateField dateField = DateField.createDateField(date.getTime());
			failoverDataRFQExpiration = STMessageFactory.newAbsoluteDate(dateField, null);
		}
		TimeOut proposedPriceTimeOut = rfqExpirationProvider != null ? rfqExpirationProvider.getProposedPriceExpiration(message) : getProposedPriceTimeOut();
		if (proposedPriceTimeOut != null && proposedPriceTimeOut.getValue() != 0) {
			rfq.setProposedPriceTimeOut(proposedPriceTimeOut);
			
			long longTimeout = new Long(proposedPriceTimeOut.getValue());
			long finalMilliseconds = currentTimeMillis + longTimeout;
			Date date = new Date(finalMilliseconds);
			
			rfq.setProposedPriceExpirationDate(date);
			DateField dateField = DateField.createDateField(date.getTime());
			failoverDataProposedPriceExpiration = STMessageFactory.newAbsoluteDate(dateField, null);
		}
		rfq.setOrchestrationParentID(orchestrationParentID);
		rfq.setClient(message.getClient());
		rfq.setComments(message.getComments());
		// The requester is resolved from the sender sub ID of the routing header.
		rfq.setRequester(usersManager.getUser(message.getMessageRouting().getSenderSubID()));
		rfq.setRFQStatus(RFQStatus.NEW());
		if(message.getDistrib() != null) {
			// The message's distribution is copied into a DistribImpl owned by the RFQ.
			DistribImpl distrib = new DistribImpl(rfq);
			DistribDuplicator.instance.copyFields(message.getDistrib(), distrib, true);
			rfq.setDistrib(distrib);
		}
		
		// proposed bid/offer
		MarketDataEntry proposedBid = message.getProposedBid();
		if(proposedBid != null) {
			MarketDataEntryImpl proposedBidImpl = new MarketDataEntryImpl(rfq);
			proposedBidImpl.setPrice(proposedBid.getPrice());
			proposedBidImpl.setQuantity(proposedBid.getQuantity());
			proposedBidImpl.copyCustomFieldsFrom(proposedBid);
			rfq.setProposedBid(proposedBidImpl);
		}
		MarketDataEntry proposedOffer = message.getProposedOffer();
		if(proposedOffer != null) {
			MarketDataEntryImpl proposedOfferImpl = new MarketDataEntryImpl(rfq);
			proposedOfferImpl.setPrice(proposedOffer.getPrice());
			proposedOfferImpl.setQuantity(proposedOffer.getQuantity());
			proposedOfferImpl.copyCustomFieldsFrom(proposedOffer);
			rfq.setProposedOffer(proposedOfferImpl);
		}
		
		rfq.copyCustomFieldsFrom(message);
		
		
		// failover data
		RFQFailoverData failoverData = rfq.getFailoverData();
		// The failover version ID starts out equal to the RFQ ID.
		failoverData.setVersionID(id);
		if(failoverDataRFQExpiration != null){
			failoverData.setRFQExpiration(failoverDataRFQExpiration);
		}
		if(failoverDataProposedPriceExpiration != null){
			failoverData.setRFQProposedPriceExpiration(failoverDataProposedPriceExpiration);
		}
		
		// When a distribution provider is set, its quoter list replaces any distribution copied
		// from the message.
		if(distributionProvider != null) {
			Distrib distrib = STMessageFactory.newDistrib(distributionProvider.getQuoters(rfq));
			rfq.setDistrib(distrib);
		}
		return rfq;
	}

	@Override
	protected Logger getLog() {
		return log;
	}
	
	/**
	 * Timeout given by the expiration provider if any, otherwise the one of the message.
	 */
	public TimeOut getTimeOut() {
		if(rfqExpirationProvider != null)
			return rfqExpirationProvider.getExpiration(message);
		return getMessage().getTimeOut();
	}

	/**
	 * Same precedence as getTimeOut: the provider's proposed-price expiration if a provider is
	 * set, otherwise the message's own value.
	 */
	public TimeOut getProposedPriceTimeOut() {
		if(rfqExpirationProvider != null)
			return rfqExpirationProvider.getProposedPriceExpiration(message);
		return message.getProposedPriceTimeOut();
	}
	
	@Override
	public void reject(String s) {
		commandRejected = true;
		// The report carries the RFQ's current status if one was built with a status, otherwise
		// REJECTED. For example, if a failure occurs after setRFQStatus(NEW), the KO report
		// carries NEW.
		RFQReport msg = RFQMessagesBuilder.buildRFQReportForRequester((RequesterMessage) message, rfq!=null && rfq.getRFQStatus() != null ? rfq.getRFQStatus() : RFQStatus.REJECTED(), RFQExecType.KO(), s);
		// The report is routed back to the sender of the original request.
		msg.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
		transaction.sendMessage(msg);
	}

}
