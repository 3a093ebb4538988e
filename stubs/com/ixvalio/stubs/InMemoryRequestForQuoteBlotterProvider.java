package com.ixvalio.stubs;

import com.ixvalio.ibus.blotter.RequestForQuoteBlotterProvider;
import com.ixvalio.ibus.replication.TransactionDataListener;
import com.ixvalio.ibus.store.TransactionData;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.st.common.data.utils.RequestForQuoteUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the request for quote history for running the server without it: keeps each
 * version of the RFQs of committed transactions.
 */
public class InMemoryRequestForQuoteBlotterProvider implements RequestForQuoteBlotterProvider, TransactionDataListener {

	private final Map<RFQID, List<RequestForQuote>> rfqs = new LinkedHashMap<RFQID, List<RequestForQuote>>();

	public synchronized void onTransactionData(TransactionData transactionData) {
		for (RequestForQuote rfq : transactionData.getRFQs()) {
			StubSupport.keep(rfqs, rfq.getRFQID(), RequestForQuoteUtil.toRequestForQuoteBean(rfq));
		}
	}

	public synchronized List<RequestForQuote> getRequestForQuotesByQuery(Query query, boolean fetchUser,
			boolean fetchInstrument, boolean fetchVersions) {
		return StubSupport.select(query, StubSupport.versions(rfqs.values(), fetchVersions));
	}

	/** The versions of the RFQ, or of the RFQs with the client RFQ ID when no RFQ ID is given. */
	public synchronized List<RequestForQuote> getRequestForQuotesByID(RFQID rfqID, ClientRFQID clientRFQID) {
		List<RequestForQuote> found = new ArrayList<RequestForQuote>();
		for (List<RequestForQuote> versions : rfqs.values()) {
			RequestForQuote last = versions.get(versions.size() - 1);
			if (rfqID != null ? rfqID.equals(last.getRFQID()) : clientRFQID != null && clientRFQID.equals(last.getClientRFQID())) {
				found.addAll(versions);
			}
		}
		return found;
	}
}
