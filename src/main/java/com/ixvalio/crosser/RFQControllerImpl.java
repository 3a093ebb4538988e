/*
 * Satisfies the RFQ controller interface with methods that take no action. The expiration and
 * price expiration calls return without effect, both cancel methods report zero cancelled items,
 * and the lookup returns null for any RFQID.
 */
package com.ixvalio.crosser;

import com.ixvalio.ibus.rfq.RFQController;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.services.ServiceException;

import java.util.Date;

public class RFQControllerImpl implements RFQController {

	public void makeExpireAt(RFQID rfqID, Date expirationTime) { }

	public void makeExpireIn(RFQID rfqID, TimeOut timeout) { }

	public void makeExpireNow(RFQID rfqID) { }

	public void cancelExpiration(RFQID rfqID) { }

	public void makePriceExpireAt(RFQID rfqID, Date expirationTime) { }

	public void makePriceExpireIn(RFQID rfqID, TimeOut timeout) { }

	public void makePriceExpireNow(RFQID rfqID) { }

	public void cancelPriceExpiration(RFQID rfqID) { }
	
	@Override
	public int cancelRFQs(UserID ownerID) {
		return 0;
	}

	@Override
	public int cancelQuotes(UserID ownerID) {
		return 0;
	}

	public RequestForQuote getRequestForQuote(RFQID rfqID) throws ServiceException {
		// Callers receive null for any ID, and no ServiceException is raised.
		return null;
	}

}
