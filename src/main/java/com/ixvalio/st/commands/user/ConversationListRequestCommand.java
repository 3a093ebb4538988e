/*
 * Answers a conversation list request by picking one of three lookups from the request type
 * character. Type '1' runs the request's query through the blotter provider. Type '2' reads the
 * conversation book, either every conversation or only those of one owner, and then filters them
 * with a compiled STQL query. Type '3' looks one conversation up by its ID, or by owner plus
 * client conversation ID. The two static dependencies must be assigned before execute runs. Any
 * failure during the lookup becomes a single KO packet; a result is split into OK packets, and
 * only the last packet is flagged.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.blotter.ConversationBlotterProvider;
import com.ixvalio.ibus.stql.ASTQuery;
import com.ixvalio.ibus.stql.STQLCompiler;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Conversation;
import com.ixvalio.messages.structures.ConversationList;
import com.ixvalio.messages.structures.ConversationListRequest;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.messenger.ConversationBook;
import com.ixvalio.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationListRequestCommand extends UserCommand<ConversationListRequest> {

    private static final String NAME = "ConversationListRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    // global dependencies
    public static ConversationBlotterProvider conversationBlotterProvider;
    /**
     * Both fields are static and assigned from outside, so every instance uses the same provider
     * and book; execute reads them on each call.
     */
    public static ConversationBook conversationBook;

    /**
     * Chunk size given to Tools.splitList when the result is packed into reply messages.
     */
    private final int maxPacketLength;

    /**
     * One monitor times all three lookup paths, so its figures mix blotter queries, ID lookups and
     * conversation book reads.
     */
    private static final LatencyMonitor conversationBlotterLatencyMonitor = Monitor.getLatencyMonitor("ConversationBlotterProvider_getConversationsByQueryProcessingLatency");


    public ConversationListRequestCommand(ConversationListRequest message, int maxPacketLength) {
        super(message);
        this.maxPacketLength = maxPacketLength;
    }

    @Override
    protected void execute() {
        // Starts as an empty mutable list because type '2' appends to it; types '1' and '3'
        // replace it with the provider's result.
        List<Conversation> conversations = new ArrayList<Conversation>();
        // The failure is recorded so that the reply is chosen after the try. An exception thrown
        // while sending the OK packets is therefore not caught here, and cannot lead to a KO
        // packet after OK packets have already gone out.
        Throwable exceptionOccured = null;
        log.info("sendConversationListRequest ==> " + message);
        try {
            // The int is compared against character literals, so request type '1' arrives as the
            // value 49.
            int requestType = message.getRequestType().getValue();
            switch (requestType) {
                case '1':
                    // Checked before the monitor starts, so a missing provider never leaves the
                    // monitor running.
                    if (conversationBlotterProvider == null) {
                        throw new IllegalArgumentException("This node has no Conversation Blotter Provider");
                    }
                    conversationBlotterLatencyMonitor.start();
                    // The monitor starts before the try and stops in finally, so every start is
                    // paired with a stop even when the provider throws.
                    try {
                        conversations = conversationBlotterProvider.getConversationsByQuery(message.getQuery(), message.getFetchVersions());
                    } finally {
                        conversationBlotterLatencyMonitor.stop();
                    }

                    break;
                case '2':
                    //get conversations from the conversation book
                    conversationBlotterLatencyMonitor.start();
                    try {
                        UserID userID = message.getUserID();

                        // A null user ID selects every conversation in the book; otherwise only
                        // the conversations owned by that user are returned.
                        if (userID == null) {
                            // all
                            conversations.addAll(conversationBook.getAllConversations());
                        } else {
                            // mine
                            conversations.addAll(conversationBook.getConversationsByOwner(message.getUserID()));
                        }
                    } finally {
                        conversationBlotterLatencyMonitor.stop();
                    }

                    //apply query filter on the conversations found
                    STQLCompiler compiler = new STQLCompiler();
                    // Filtering is skipped for an empty list, a null query or an empty query
                    // string. The null check comes before getValue() so that a missing query
                    // cannot throw. The filter's result is not reassigned, so filterPojos must
                    // work on the list passed in. A query that fails to compile throws and ends as
                    // a rejection.
                    if (!conversations.isEmpty() && message.getQuery() != null && !message.getQuery().getValue().isEmpty()) {
                        ASTQuery qry = compiler.compile(message.getQuery().getValue());
                        compiler.filterPojos(qry, conversations);
                    }
                    break;
                case '3':
                    if (conversationBlotterProvider == null) {
                        throw new IllegalArgumentException("This node has no Conversation Blotter Provider");
                    }
                    // A conversation ID takes priority; the composite key is used only when it is
                    // null.
                    if (message.getConversationID() != null) {
                        conversationBlotterLatencyMonitor.start();
                        try {
                            conversations = conversationBlotterProvider.getConversationByID(message.getConversationID(),
                                message.getFetchVersions());
                        } finally {
                            conversationBlotterLatencyMonitor.stop();
                        }
                    } else {
                        // Look for a composite key (owner, clientConvID)

                        conversationBlotterLatencyMonitor.start();
                        try {
                            UserID userID = message.getUserID();
                            // With no user ID in the request, the sender sub ID from routing is
                            // used as owner, so by default a client looks up its own client
                            // conversation ID.
                            if (userID == null) {
                                userID = message.getMessageRouting().getSenderSubID();
                            }
                            conversations = conversationBlotterProvider.getConversationByID(userID,
                                    message.getClientConversationID(), message.getFetchVersions());
                        } finally {
                            conversationBlotterLatencyMonitor.stop();
                        }
                    }
                    break;
                default:
                    // Thrown inside the try, so an unknown type is caught below and answered as a
                    // technical incident.
                    throw new IllegalArgumentException("Unhandled Conversation Request type: " + message.getRequestType());
            }
        } catch (Throwable ex) {
            // Catching Throwable also turns Errors raised during the lookup into a rejection.
            log.error("Error while processing Conversationlist: " + message, ex);
            exceptionOccured = ex;
        }

        if (exceptionOccured == null) {
            log.info(conversations.size() + " conversations found for " + message);
            sendConversationListBack(message, conversations);
        } else {
            // The client always receives this fixed reason; the exception details go only to the
            // log.
            rejectConversationListRequest("Technical incident");
        }
    }

    private void sendConversationListBack(ConversationListRequest msg, List<Conversation> conversations) {
        // Each chunk becomes one packet. For example, if splitList returns three chunks, packets 0
        // and 1 carry lastPacket false and packet 2 carries true. If it returns no chunks, the
        // loop sends nothing.
        List<List<Conversation>> split = Tools.splitList(conversations, maxPacketLength);
        for (int i = 0; i != split.size(); ++i) {
            ConversationList conversationList = STMessageFactory.newConversationList();
            conversationList.setConversations(split.get(i));
            conversationList.setConvLReqID(msg.getConvLReqID());
            conversationList.copyCustomFieldsFrom(msg);
            // Each reply is addressed back to the sender sub ID of the request.
            conversationList.getMessageRouting().setTargetSubID(msg.getMessageRouting().getSenderSubID());
            conversationList.setStatus(QueryStatus.OK());
            conversationList.setLastPacket(i == split.size() - 1);

            // Each packet is sent on its own through the transaction that is current when the
            // command runs.
            AbstractTransaction.getCurrent().sendMessage(conversationList);
        }
    }

    /**
     * Used both for lookup failures and by the two reject overrides.
     */
    private void rejectConversationListRequest(String reason) {
        log.warn("Invalid ConversationListRequest: " + reason + ": " + message);

        ConversationList conversationList = STMessageFactory.newConversationList();

        conversationList.setConvLReqID(message.getConvLReqID());
        conversationList.copyCustomFieldsFrom(message);
        conversationList.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        conversationList.setStatus(QueryStatus.KO());
        // A null reason, such as an exception without a message passed through reject(Throwable),
        // still sends a KO packet but leaves the reason unset.
        if (reason != null)
            conversationList.setReason(reason);
        // A rejection is a single packet, so it is also the last one.
        conversationList.setLastPacket(true);

        AbstractTransaction.getCurrent().sendMessage(conversationList);
    }

    @Override
    public void reject(String s) {
        rejectConversationListRequest(s);
    }

    @Override
    public void reject(Throwable e) {
        rejectConversationListRequest(e.getMessage());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Logger getLog() {
        return log;
    }
}
