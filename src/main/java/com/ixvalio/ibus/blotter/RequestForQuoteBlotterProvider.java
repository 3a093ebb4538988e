package com.ixvalio.ibus.blotter;

import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.structures.RequestForQuote;
import java.util.List;

/**
 * The history of requests for quote.
 */
public interface RequestForQuoteBlotterProvider {

    /**
     * The fetch flags add the user, the instrument and earlier versions.
     */
    List<RequestForQuote> getRequestForQuotesByQuery(Query query, boolean fetchUser, boolean fetchInstrument, boolean fetchVersions);

    /**
     * @param rfqID the RFQ ID, or null to look up by client RFQ ID
     */
    List<RequestForQuote> getRequestForQuotesByID(RFQID rfqID, ClientRFQID clientRFQID);
}
