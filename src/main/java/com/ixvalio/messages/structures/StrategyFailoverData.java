package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;

/**
 * Replication state of a strategy kept for failover.
 */
public interface StrategyFailoverData extends StructureInterface {

	/**
	 * The only value this interface exposes; clone narrows the return type.
	 */
	int getSeqNum();

	void setSeqNum(int value);

	StrategyFailoverData clone();
}
