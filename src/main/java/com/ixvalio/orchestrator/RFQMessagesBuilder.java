/*
 * Builds the outgoing RFQ protocol messages (quote requests, updates, cancels, status reports and
 * expiry countdowns) from a stored RequestForQuote version or from an incoming requester or quoter
 * message. Quoter-bound builders route from the requester's user to a given quoter, and
 * requester-bound reports route back the other way. Passthrough client IDs join the RFQ ID and a
 * counter from the RFQ's failover data with "@". The update and cancel builders pair the pending
 * ID with the last acknowledged one. All methods are static, and the class keeps no state beyond
 * the separator constant.
 */
package com.ixvalio.orchestrator;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.duplicator.MarketDataEntryDuplicator;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.IDUtils;
import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.RFQExpirationType;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelQuoteRequest;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.QuoteRequest;
import com.ixvalio.messages.structures.QuoterMessage;
import com.ixvalio.messages.structures.RFQExpirationCountdown;
import com.ixvalio.messages.structures.RFQPendingData;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.RequesterMessage;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.UpdateQuoteRequest;
import com.ixvalio.st.common.data.utils.MarketDataEntryUtil;
import com.ixvalio.util.DateUtil;

public class RFQMessagesBuilder {
	/**
	 * Separator between the RFQ ID value and the passthrough counter in every client ID built
	 * below.
	 */
	private static final String AT = "@";
	
	/**
	 * Uses the failover data's current passthrough counter, so RFQ ID "R1" with counter 3 gives
	 * "R1@3". Every quoter-bound builder except a non-passthrough quote request uses this as its
	 * ClientRFQID.
	 */
	public static ClientRFQID getPendingPassthroughClientID(RequestForQuote currentversion){
		return ClientRFQID.createClientRFQID(currentversion.getRFQID().getValue()+AT+currentversion.getFailoverData().getPassThroughIDCounter());
	}
	
	/**
	 * Only computes the ID one past the counter, giving "R1@4" for the example above. The counter
	 * in the failover data is not changed here.
	 */
	public static ClientRFQID getNextPendingPassthroughClientID(RequestForQuote currentversion){
		return ClientRFQID.createClientRFQID(currentversion.getRFQID().getValue()+AT+(currentversion.getFailoverData().getPassThroughIDCounter()+1));
	}
	
	/**
	 * Built from the last acknowledged counter rather than the current one. The update and cancel
	 * request builders set it as OrigClientRFQID, alongside the pending ID as ClientRFQID.
	 */
	public static ClientRFQID getLastAckedPassthroughClientID(RequestForQuote currentversion){
		return ClientRFQID.createClientRFQID(currentversion.getRFQID().getValue()+AT+currentversion.getFailoverData().getLastAckedPassThroughID());
	}
	

	/**
	 * Unlike the other quoter builders, this one passes the RFQ's full SecurityDefinition to the
	 * factory, not a new one holding only the security ID. With passthrough false, the quoter sees
	 * the requester's own client RFQ ID; with passthrough true, it sees the pending
	 * "RFQID@counter" form.
	 */
	public static QuoteRequest buildQuoteRequestForQuoter(RequestForQuote rfqVersion, UserID quoterId, boolean passthrough) {
		SecurityDefinition secdef = rfqVersion.getSecurityDefinition();
		QuoteRequest res = STMessageFactory.newQuoteRequest(secdef);
		res.getMessageRouting().setTargetSubID(quoterId);
		res.getMessageRouting().setSenderSubID(rfqVersion.getRequester().getUserID());
		res.setClient(rfqVersion.getClient());

		TimeOut timeout = null;
		TimeOut proposedPriceTimeout = null;

		if (passthrough) {
			res.setClientRFQID(getPendingPassthroughClientID(rfqVersion));
		}
		else {
			res.setClientRFQID(rfqVersion.getClientRFQID());
		}
		timeout = rfqVersion.getTimeOut();
		proposedPriceTimeout = rfqVersion.getProposedPriceTimeOut();

		// Each proposed price is first converted to a bean, and the price timeout is then set on
		// the converted entry, not on the RFQ's own entry. A null proposedPriceTimeout leaves
		// whatever timeout the converted entry already has.
		MarketDataEntry proposedBid = rfqVersion.getProposedBid();
		if (proposedBid != null) {
			final MarketDataEntry bidEntry = MarketDataEntryUtil.toMarketDataEntryBean(proposedBid);
			if (proposedPriceTimeout != null) {
				bidEntry.setTimeOut(proposedPriceTimeout);
			}
			res.setProposedBid(bidEntry);
		}

		MarketDataEntry proposedOffer = rfqVersion.getProposedOffer();
		if (proposedOffer != null) {
			final MarketDataEntry offerEntry = MarketDataEntryUtil.toMarketDataEntryBean(proposedOffer);
			if (proposedPriceTimeout != null) {
				offerEntry.setTimeOut(proposedPriceTimeout);
			}
			res.setProposedOffer(offerEntry);
		}

		if (rfqVersion.hasCustomFields()) {
			res.copyCustomFieldsFrom(rfqVersion);
		}
		res.setTimeOut(timeout);
		res.setProposedPriceTimeOut(proposedPriceTimeout);
		res.setComments(rfqVersion.getComments());
		res.setTransactTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
		if (rfqVersion.hasCustomFields()) {
			res.copyCustomFieldsFrom(rfqVersion);
		}

		// Carries the internal RFQ ID, whereas the update, report and cancel builders for quoters
		// use the converted extern ID from the failover data.
		res.setRFQID(rfqVersion.getRFQID());
		res.setDistrib(rfqVersion.getDistrib());

		return res;
	}

	/**
	 * Only the security ID is taken from the security definition. The RFQ's comments go into the
	 * report's reason field, and its status is copied as is, while the exec type comes from the
	 * caller.
	 */
	public static RFQReport buildUpdateRFQReportForQuoter(RequestForQuote rfq, UserID quoterId, RFQExecType execType) {
		SecurityDefinition secdef = rfq.getSecurityDefinition();
		RFQReport res = STMessageFactory.newRFQReport(STMessageFactory.newSecurityDefinition(secdef.getSecurityID()));
		res.getMessageRouting().setTargetSubID(quoterId);
		res.getMessageRouting().setSenderSubID(rfq.getRequester().getUserID());

		TimeOut timeout = null;
		TimeOut proposedPriceTimeout = null;

		res.setClient(rfq.getClient());
		res.setClientRFQID(getPendingPassthroughClientID(rfq));
		// The quoter-facing RFQ ID is the failover data's extern client RFQ ID, converted to an
		// RFQID.
		res.setRFQID(IDUtils.convertClientRFQIDToRFQID(rfq.getFailoverData().getExternRFQID()));
		timeout = rfq.getTimeOut();
		proposedPriceTimeout = rfq.getProposedPriceTimeOut();

		MarketDataEntry proposedBid = rfq.getProposedBid();
		if (proposedBid != null) {
			final MarketDataEntry bidEntry = MarketDataEntryUtil.toMarketDataEntryBean(proposedBid);
			if (proposedPriceTimeout != null) {
				bidEntry.setTimeOut(proposedPriceTimeout);
			}
			res.setProposedBid(bidEntry);
		}

		MarketDataEntry proposedOffer = rfq.getProposedOffer();
		if (proposedOffer != null) {
			final MarketDataEntry offerEntry = MarketDataEntryUtil.toMarketDataEntryBean(proposedOffer);
			if (proposedPriceTimeout != null) {
				offerEntry.setTimeOut(proposedPriceTimeout);
			}
			res.setProposedOffer(offerEntry);
		}

		res.setTimeOut(timeout);
		res.setProposedPriceTimeOut(proposedPriceTimeout);
		res.setReason(rfq.getComments());
		if (rfq.hasCustomFields()) {
			res.copyCustomFieldsFrom(rfq);
		}
		res.setTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
		res.setRFQStatus(rfq.getRFQStatus());
		res.setRFQExecType(execType);

		return res;
	}

	/**
	 * Prices, timeouts, comments and custom fields come from the failover pending data, not from
	 * the RFQ's current fields, so getPendingData() must return a non-null value here. Only the
	 * IDs and routing come from the RFQ itself.
	 */
	public static UpdateQuoteRequest buildUpdateQuoteRequestForQuoter(RequestForQuote rfq, UserID quoterId) {
		SecurityDefinition secdef = rfq.getSecurityDefinition();
		UpdateQuoteRequest res = STMessageFactory.newUpdateQuoteRequest(STMessageFactory.newSecurityDefinition(secdef.getSecurityID()));
		res.getMessageRouting().setTargetSubID(quoterId);
		res.getMessageRouting().setSenderSubID(rfq.getRequester().getUserID());

		res.setClient(rfq.getClient());

		TimeOut timeout = null;
		TimeOut proposedPriceTimeout = null;

		res.setClientRFQID(getPendingPassthroughClientID(rfq));

		// The pending ID and the last acknowledged ID differ whenever a change has been sent but
		// not yet acknowledged. For example, a counter of 4 with last acknowledged 3 gives
		// ClientRFQID "R1@4" and OrigClientRFQID "R1@3".
		res.setOrigClientRFQID(getLastAckedPassthroughClientID(rfq));

		res.setRFQID(IDUtils.convertClientRFQIDToRFQID(rfq.getFailoverData().getExternRFQID()));

		RFQPendingData rfqPendingData = rfq.getFailoverData().getPendingData();

		timeout = rfqPendingData.getTimeOut();
		proposedPriceTimeout = rfqPendingData.getProposedPriceTimeOut();

		// Here the price timeout is set on the pending data's own entry before conversion, so the
		// stored pending bid and offer are changed as a side effect.
		MarketDataEntry bidEntry = rfqPendingData.getProposedBid();
		if (bidEntry != null) {
			if (proposedPriceTimeout != null) {
				bidEntry.setTimeOut(proposedPriceTimeout);
			}

			final MarketDataEntry proposedBid = MarketDataEntryUtil.toMarketDataEntryBean(bidEntry);
			res.setProposedBid(proposedBid);
		}

		MarketDataEntry offerEntry = rfqPendingData.getProposedOffer();
		if (offerEntry != null) {
			if (proposedPriceTimeout != null) {
				offerEntry.setTimeOut(proposedPriceTimeout);
			}

			// The offer is copied into a fresh factory entry through MarketDataEntryDuplicator,
			// while the bid above goes through MarketDataEntryUtil.
			final MarketDataEntry proposedOffer = STMessageFactory.newMarketDataEntry(null, null, null);
			MarketDataEntryDuplicator.instance.copyFields(offerEntry, proposedOffer, false);
			res.setProposedOffer(proposedOffer);
		}

		res.setTimeOut(timeout);
		res.setProposedPriceTimeOut(proposedPriceTimeout);
		res.setComments(rfqPendingData.getComments());
		res.setTransactTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
		if (rfqPendingData.hasCustomFields()) {
			res.copyCustomFieldsFrom(rfqPendingData);
		}

		return res;
	}

	/**
	 * Sets no client, prices or timeouts, only IDs, status, exec type, timestamp and custom
	 * fields. Status comes from the caller rather than the RFQ, and a null reason leaves the field
	 * unset.
	 */
	public static RFQReport buildCancelRFQReportForQuoter(RequestForQuote rfq, UserID quoterId, String reason, RFQStatus rfqStatus, RFQExecType execType) {
		SecurityDefinition secdef = rfq.getSecurityDefinition();
		RFQReport res = STMessageFactory.newRFQReport(STMessageFactory.newSecurityDefinition(secdef.getSecurityID()));
		res.getMessageRouting().setTargetSubID(quoterId);

		res.getMessageRouting().setSenderSubID(rfq.getRequester().getUserID());

		res.setClientRFQID(getPendingPassthroughClientID(rfq));

		res.setRFQID(IDUtils.convertClientRFQIDToRFQID(rfq.getFailoverData().getExternRFQID()));

		if (reason != null) {
			res.setReason(reason);
		}

		res.setRFQStatus(rfqStatus);
		res.setTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));

		if (rfq.hasCustomFields()) {
			res.copyCustomFieldsFrom(rfq);
		}

		res.setRFQExecType(execType);

		return res;
	}

	/**
	 * Unlike the report builders, the RFQ ID is set only when the failover data has an extern ID,
	 * so a cancel can be built before any extern ID is known. The reason goes into the text field.
	 */
	public static CancelQuoteRequest buildCancelQuoteRequestForQuoter(RequestForQuote rfq, UserID quoterId, String reason, RFQStatus rfqStatus) {
		SecurityDefinition secdef = rfq.getSecurityDefinition();

		CancelQuoteRequest res = STMessageFactory.newCancelQuoteRequest(STMessageFactory.newSecurityDefinition(secdef.getSecurityID()));
		res.getMessageRouting().setTargetSubID(quoterId);

		res.getMessageRouting().setSenderSubID(rfq.getRequester().getUserID());

		res.setClientRFQID(getPendingPassthroughClientID(rfq));

		res.setOrigClientRFQID(getLastAckedPassthroughClientID(rfq));

		if (rfq.getFailoverData().getExternRFQID() != null) {
			res.setRFQID(IDUtils.convertClientRFQIDToRFQID(rfq.getFailoverData().getExternRFQID()));
		}

		if (reason != null) {
			res.setText(reason);
		}
		res.setTransactTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
		if (rfq.hasCustomFields()) {
			res.copyCustomFieldsFrom(rfq);
		}
		return res;
	}

	/*
	 * RFQ => RFQReport
	 */
	public static RFQReport buildRFQReportForRequester(RequestForQuote rfq, UserID quoterSubId, UserID onBehalfID, RFQStatus status, RFQExecType execType, String reason) {
		// Routes to the requester's user, with the quoter as sender and the given onBehalfID as
		// client. The report is flagged as not persisted. Custom fields are copied without the
		// hasCustomFields check used in the quoter builders.
		RFQReport report = STMessageFactory.newRFQReport(rfq.getSecurityDefinition());
		report.setPersisted(false);
		RFQReport res = report;
		res.getMessageRouting().setTargetSubID(rfq.getRequester().getUserID());
		res.getMessageRouting().setSenderSubID(quoterSubId);
		res.setClient(onBehalfID);
		res.setClientRFQID(rfq.getClientRFQID());
		res.setRFQID(rfq.getRFQID());
		res.setExecAuthority(rfq.getExecAuthority());

		// The RFQ's own timestamp takes priority, and the current time is used only when it is
		// null.
		if (rfq.getTimeStamp() != null) {
			res.setTimeStamp(rfq.getTimeStamp());
		}
		else {
			res.setTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
		}

		res.setRFQStatus(status);
		res.setComments(rfq.getComments());
		res.setRFQExecType(execType);
		if (rfq.getProposedBid() != null) {
			final MarketDataEntry proposedBid = MarketDataEntryUtil.toMarketDataEntryBean(rfq.getProposedBid());
			res.setProposedBid(proposedBid);
		}
		if (rfq.getProposedOffer() != null) {
			final MarketDataEntry proposedOffer = MarketDataEntryUtil.toMarketDataEntryBean(rfq.getProposedOffer());
			res.setProposedOffer(proposedOffer);
		}
		res.setOrchestrationParentID(rfq.getOrchestrationParentID());
		if(reason!=null){
			res.setReason(reason);
		}
		// Set to true on every report built from an RFQ in this method.
		res.setHasActiveQuoters(true);
		res.copyCustomFieldsFrom(rfq);
		res.setTimeOut(rfq.getTimeOut());
		res.setProposedPriceTimeOut(rfq.getProposedPriceTimeOut());
		return res;
	}

	/*
	 * RequesterMessage => RFQReport
	 */
	public static RFQReport buildRFQReportForRequester(RequesterMessage rm, RFQStatus status, RFQExecType execType, String reason) {
		// Replies to whoever sent the requester message by targeting its sender sub ID, and sets
		// no sender. Both null and empty reasons are skipped, whereas the RFQ variant above sets
		// an empty reason.
		RFQReport report = STMessageFactory.newRFQReport(rm.getSecurityDefinition());
		report.setPersisted(false);
		RFQReport res = report;
		res.getMessageRouting().setTargetSubID(rm.getMessageRouting().getSenderSubID());
		res.setClient(rm.getClient());
		res.setClientRFQID(rm.getClientRFQID());
		res.setRFQID(rm.getRFQID());
		res.setClient(rm.getClient());
		res.setTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
		res.setRFQStatus(status);
		res.setRFQExecType(execType);
		if(reason!=null && reason.length()>0){
			res.setReason(reason);
		}
		return res;
	}

	/**
	 * Uses the RFQ's internal RFQ ID and the requester's client RFQ ID, not the passthrough form.
	 * Comments come from the caller, not the RFQ, and the RFQ's timestamp is copied without a
	 * fallback to the current time.
	 */
	public static RFQReport buildRFQReportForQuoter(RequestForQuote rfq, UserID quoterSubId, RFQStatus status, RFQExecType execType, String reason, String comments) {
		final RFQReport res = STMessageFactory.newRFQReport(rfq.getSecurityDefinition());
		res.getMessageRouting().setTargetSubID(quoterSubId);
		res.setRFQID(rfq.getRFQID());
		res.setClient(rfq.getClient());
		res.setRFQStatus(status);
		res.setRFQExecType(execType);
		res.setPersisted(false);
		res.setClientRFQID(rfq.getClientRFQID());
		// Both prices are converted without null checks, unlike the other builders.
		final MarketDataEntry proposedBid = MarketDataEntryUtil.toMarketDataEntryBean(rfq.getProposedBid());
		res.setProposedBid(proposedBid);
		final MarketDataEntry proposedOffer = MarketDataEntryUtil.toMarketDataEntryBean(rfq.getProposedOffer());
		res.setProposedOffer(proposedOffer);
		if(reason!=null && reason.length()>0){
			res.setReason(reason);
		}
		res.setComments(comments);
		res.copyCustomFieldsFrom(rfq);
		res.setTimeStamp(rfq.getTimeStamp());
		res.setTimeOut(rfq.getTimeOut());
		res.setProposedPriceTimeOut(rfq.getProposedPriceTimeOut());
		return res;
	}

	/*
	 * QuoterMessage => RFQReport
	 */
	public static RFQReport buildRFQReportForQuoter(QuoterMessage qm, RFQStatus status, RFQExecType execType, String reason) {
		// Copies the quoter message's sender sub ID as this report's sender and sets no target.
		// The timestamp is always the current time, and a null or empty reason is skipped.
		RFQReport res = STMessageFactory.newRFQReport(qm.getSecurityDefinition());
		res.getMessageRouting().setSenderSubID(qm.getMessageRouting().getSenderSubID());
		res.setRFQID(qm.getRFQID());
		res.setClientRFQID(qm.getClientRFQID());
		res.setClient(qm.getClient());
		res.setTimeStamp(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
		res.setRFQStatus(status);
		res.setRFQExecType(execType);
		res.copyCustomFieldsFrom(qm);
		if(reason!=null && reason.length()>0){
			res.setReason(reason);
		}
		return res;
	}

	public static RFQExpirationCountdown buildRFQCountdown(RequestForQuote rfq, int countdownValue, RFQExpirationType type) {
		// The countdown value is passed straight to TimeOut.createTimeOut, together with the RFQ's
		// security definition, RFQ ID and expiration type.
		RFQExpirationCountdown res = STMessageFactory.newRFQExpirationCountdown(rfq.getSecurityDefinition(), rfq.getRFQID(), TimeOut.createTimeOut(countdownValue), type);

		return res;
	}

}
