package com.ixvalio.core.transaction;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.StrategyReport;

/** Getter for the old last operator ID of an execution report or a strategy report. */
public interface OldLastOperatorProvider {
	/**
	 * Returns null when no old last operator is known.
	 */
	UserID getOldLastOperatorID(ExecutionReport originalER);
	UserID getOldLastOperatorID(StrategyReport msg);
}
