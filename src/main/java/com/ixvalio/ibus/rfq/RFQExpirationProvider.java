package com.ixvalio.ibus.rfq;

import com.ixvalio.messages.fields.RFQExpirationType;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.structures.Quote;
import com.ixvalio.messages.structures.QuoteRequest;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.UpdateQuoteRequest;

/**
 * Decides which expiration countdown messages of requests for quote and quotes are sent.
 */
public interface RFQExpirationProvider {

    /**
     * @return the time the new request for quote lives, or null for none
     */
    TimeOut getExpiration(QuoteRequest quoteRequest);

    /**
     * @return the time a proposed price of the new request lives, or null for none
     */
    TimeOut getProposedPriceExpiration(QuoteRequest quoteRequest);

    /**
     * The update variants read the update request, not the original quote request.
     */
    TimeOut getExpirationOnUpdate(UpdateQuoteRequest updateQuoteRequest);

    TimeOut getProposedPriceExpirationOnUpdate(UpdateQuoteRequest updateQuoteRequest);

    /**
     * @return true to hold back the RFQ countdown while a proposed price countdown runs
     */
    boolean filterOutRFQCountdownWhileProposedPriceCountdown();

    /**
     * Requester and quoters are asked separately for each countdown value and type, so each side
     * can receive different ticks.
     */
    boolean shouldSendExpirationMessageToRequester(RequestForQuote rfq, int countdownValue, RFQExpirationType expirationType);

    boolean shouldSendExpirationMessageToQuoters(RequestForQuote rfq, int countdownValue, RFQExpirationType expirationType);

    /**
     * For quotes, the request for quote is named only by its ID.
     */
    boolean shouldSendExpirationMessage(Quote quote, int countdownValue, RFQID rfqID);
}
