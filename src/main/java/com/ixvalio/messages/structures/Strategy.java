/*
 * Read view of a strategy's identity, status, owner, last operator and failover data. The
 * timestamp is the only field it lets callers change, and clone returns a Strategy so
 * implementations can be copied without casts.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientStrategyID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.StrategyID;
import com.ixvalio.messages.fields.StrategyStatus;
import com.ixvalio.messages.fields.UserID;

/**
 * A trading strategy created by a user and its state.
 */
public interface Strategy extends StructureInterface {

	ClientStrategyID getClientStrategyID();

	StrategyID getStrategyID();

	StrategyStatus getStrategyStatus();

	User getOwner();

	DateField getTimeStamp();

	void setTimeStamp(DateField timeStamp);

	UserID getLastOperatorID();

	StrategyFailoverData getFailoverData();

	Strategy clone();
}
