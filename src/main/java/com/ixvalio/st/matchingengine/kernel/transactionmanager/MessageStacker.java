/*
 * Contract for collecting outgoing messages during a transaction. Messages are stacked one by one,
 * can be cleared, listed for storage, and enhanced or supervised individually. They are sent as a
 * batch to a service client together with a transaction ID, a starting sequence number, trades
 * grouped by security and checkpoints.
 */
package com.ixvalio.st.matchingengine.kernel.transactionmanager;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.TransactionID;
import com.ixvalio.messages.structures.CheckPoint;
import com.ixvalio.messages.structures.TradeInformation;
import com.ixvalio.services.BaseInvokationService;

import java.util.List;
import java.util.Map;

public interface MessageStacker {
	public void stackMessage(Message message);
	public void clearMessages();
	public void sendMessages(BaseInvokationService client, TransactionID txnId,long fromSeqNum, Map<SecurityID,List<TradeInformation>> trades, List<CheckPoint> checkPoints);
	public List<Message> getMessagesToBeStored();
	public void enhanceMessage(Message message);
	public void applySupervision(Message message); 
}
