package com.ixvalio.ibus.rfq;

import com.ixvalio.messages.structures.Quote;
import com.ixvalio.messages.structures.RequestForQuote;

/**
 * Told of every quote accepted on a request for quote.
 */
public interface QuoteListener {

    /**
     * Called with the quote and the request it answers, once for each accepted quote.
     */
    void onQuote(Quote quote, RequestForQuote rfq);
}
