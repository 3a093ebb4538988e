package com.ixvalio.stubs;

import com.ixvalio.ibus.rfq.RFQExpirationProvider;
import com.ixvalio.messages.fields.RFQExpirationType;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.structures.Quote;
import com.ixvalio.messages.structures.QuoteRequest;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.UpdateQuoteRequest;

/**
 * Stand-in for the RFQ expiration rules system for running the server without it: RFQs and
 * proposed prices live the time the request asks, else a default; countdown messages are sent
 * for the last seconds only.
 */
public class InMemoryRFQExpirationProvider implements RFQExpirationProvider {

	private int defaultTimeOut = 30000;
	private int defaultProposedPriceTimeOut = 0;
	private int countdownFrom = 5;
	private boolean quotersCountdown = true;
	private boolean filterOutRFQCountdown = true;

	/** Life time in ms of an RFQ that asks for none (default 30000; 0 for no expiry). */
	public void setDefaultTimeOut(int defaultTimeOut) {
		this.defaultTimeOut = defaultTimeOut;
	}

	/** Life time in ms of a proposed price that asks for none (default 0: no expiry). */
	public void setDefaultProposedPriceTimeOut(int defaultProposedPriceTimeOut) {
		this.defaultProposedPriceTimeOut = defaultProposedPriceTimeOut;
	}

	/** Countdown values up to which countdown messages are sent (default 5). */
	public void setCountdownFrom(int countdownFrom) {
		this.countdownFrom = countdownFrom;
	}

	/** Whether quoters get RFQ countdowns too (default true). */
	public void setQuotersCountdown(boolean quotersCountdown) {
		this.quotersCountdown = quotersCountdown;
	}

	public void setFilterOutRFQCountdown(boolean filterOutRFQCountdown) {
		this.filterOutRFQCountdown = filterOutRFQCountdown;
	}

	private static TimeOut timeOut(TimeOut asked, int defaultValue) {
		if (asked != null && asked.getValue() > 0) {
			return asked;
		}
		return defaultValue > 0 ? TimeOut.createTimeOut(defaultValue) : null;
	}

	public TimeOut getExpiration(QuoteRequest quoteRequest) {
		return timeOut(quoteRequest.getTimeOut(), defaultTimeOut);
	}

	public TimeOut getProposedPriceExpiration(QuoteRequest quoteRequest) {
		return timeOut(quoteRequest.getProposedPriceTimeOut(), defaultProposedPriceTimeOut);
	}

	/** An update restarts the countdown with the time it asks, else the default one. */
	public TimeOut getExpirationOnUpdate(UpdateQuoteRequest updateQuoteRequest) {
		return timeOut(updateQuoteRequest.getTimeOut(), defaultTimeOut);
	}

	public TimeOut getProposedPriceExpirationOnUpdate(UpdateQuoteRequest updateQuoteRequest) {
		return timeOut(updateQuoteRequest.getProposedPriceTimeOut(), defaultProposedPriceTimeOut);
	}

	public boolean filterOutRFQCountdownWhileProposedPriceCountdown() {
		return filterOutRFQCountdown;
	}

	public boolean shouldSendExpirationMessageToRequester(RequestForQuote rfq, int countdownValue,
			RFQExpirationType expirationType) {
		return countdownValue <= countdownFrom;
	}

	/** Quoters are not told of the requester's proposed price countdown. */
	public boolean shouldSendExpirationMessageToQuoters(RequestForQuote rfq, int countdownValue,
			RFQExpirationType expirationType) {
		return quotersCountdown && expirationType == RFQExpirationType.RFQ() && countdownValue <= countdownFrom;
	}

	public boolean shouldSendExpirationMessage(Quote quote, int countdownValue, RFQID rfqID) {
		return countdownValue <= countdownFrom;
	}
}
