package com.ixvalio.ibus.rfq;

import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.services.ServiceException;
import java.util.Date;

/**
 * Control of live requests for quote: lookup, expiration of the request and of its proposed
 * price, and mass cancellation per user.
 */
public interface RFQController {

    /**
     * Only this lookup declares ServiceException; the expiry and cancel calls declare nothing.
     */
    RequestForQuote getRequestForQuote(RFQID rfqID) throws ServiceException;

    /**
     * Each expiry comes in three forms: at a date, after a timeout, or now. The cancel call drops
     * the pending expiry.
     */
    void makeExpireAt(RFQID rfqID, Date expirationTime);

    void makeExpireIn(RFQID rfqID, TimeOut timeout);

    void makeExpireNow(RFQID rfqID);

    void cancelExpiration(RFQID rfqID);

    /**
     * Price expiry has its own set of calls, apart from the expiry of the request.
     */
    void makePriceExpireAt(RFQID rfqID, Date expirationTime);

    void makePriceExpireIn(RFQID rfqID, TimeOut timeout);

    void makePriceExpireNow(RFQID rfqID);

    void cancelPriceExpiration(RFQID rfqID);

    /**
     * @return the number of requests for quote cancelled
     */
    int cancelRFQs(UserID ownerID);

    /**
     * @return the number of quotes cancelled
     */
    int cancelQuotes(UserID ownerID);
}
