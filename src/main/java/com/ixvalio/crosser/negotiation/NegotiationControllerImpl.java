package com.ixvalio.crosser.negotiation;

import com.ixvalio.crosser.instruments.InstrumentStatsManager;
import com.ixvalio.ibus.negotiation.NegotiationController;
import com.ixvalio.messages.fields.ChangeNegotiationStateStatus;
import com.ixvalio.messages.fields.NegotiationID;
import com.ixvalio.messages.fields.NegotiationState;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the negotiations by their ID. A state change is written in a persisting transaction of its
 * own, nested in the caller's when one is running, so a JMX call needs none.
 */
public class NegotiationControllerImpl implements NegotiationController {

	public static InstrumentStatsManager instrumentStatsManager;

	private final Map<NegotiationID, NegotiationImpl> negotiations = new ConcurrentHashMap<NegotiationID, NegotiationImpl>();

	/**
	 * KO for an instrument the instrument provider does not know. The instrument stats take the
	 * negotiation ID and state, so the market data snapshots show them.
	 */
	@Override
	public ChangeNegotiationStateStatus changeNegotiationState(SecurityID securityID, NegotiationID negotiationID, NegotiationState newState) {
		// Checked before the instrument is acquired: an unknown instrument returns KO with nothing
		// locked or written.
		if (AbstractTransaction.instrumentProvider.getInstrumentBySecurityID(securityID) == null) {
			return ChangeNegotiationStateStatus.KO();
		}
		// Held until the finally block, so it is released on failure too.
		AbstractTransaction.getCurrent().acquireInstrument(securityID);
		try {
			AbstractTransaction.getCurrent().beginPersistingTransaction();
			try {
				// The negotiation is created once per ID; a later call for another security keeps
				// the first security ID.
				NegotiationImpl negotiation = negotiations.computeIfAbsent(negotiationID, id -> {
					NegotiationImpl created = new NegotiationImpl();
					created.setNegotiationID(id);
					created.setSecurityID(securityID);
					return created;
				});
				negotiation.setNegotiationState(newState);
				AbstractTransaction.getCurrent().writeNegotiation(negotiation);

				InstrumentStats instrumentStats = instrumentStatsManager.getInstrumentStats(securityID);
				instrumentStats.setNegotiationID(negotiationID);
				instrumentStats.setNegotiationState(newState);
				AbstractTransaction.getCurrent().writeInstrumentStats(instrumentStats);
				AbstractTransaction.getCurrent().commitPersistingTransaction();
			} catch (RuntimeException e) {
				AbstractTransaction.getCurrent().rollbackPersistingTransaction();
				throw e;
			}
		} finally {
			AbstractTransaction.getCurrent().releaseInstrument(securityID);
		}
		return ChangeNegotiationStateStatus.OK();
	}
}
