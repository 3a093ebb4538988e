/*
 * Answers a security class list request. The request type selects one of three instrument-provider
 * lookups: by security class ID, by class name, or by query with a lookup flag. Each lookup is
 * timed by its own static latency monitor. Results are collected into one list and sent back as OK
 * SecurityClassList chunks of at most maxPacketLength, tagged with the SCLReqID, routing and
 * custom fields of the request, with only the final chunk marked last. An unhandled type or any
 * throwable ends in a single KO SecurityClassList whose reason is the throwable's getMessage.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.SecurityClassID;
import com.ixvalio.messages.structures.SecurityClassDefinition;
import com.ixvalio.messages.structures.SecurityClassList;
import com.ixvalio.messages.structures.SecurityClassListRequest;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.Tools;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityClassListRequestCommand extends UserCommand<SecurityClassListRequest> {
    private static final String                                 NAME               = "SecurityClassListRequestCommand";
    private static final Logger                                 log                = LoggerFactory.getLogger(NAME);
    /**
     * Upper bound on the number of class definitions per outgoing SecurityClassList, handed to
     * Tools.splitList.
     */
    protected final int                                         maxPacketLength;
    /**
     * One monitor per lookup kind, static and so shared by all instances; each is started and
     * stopped in a try/finally around only its own provider call.
     */
    private static final LatencyMonitor                         instruClassByNameLatencyMonitor = Monitor.getLatencyMonitor("InstrumentProvider_getInstrumentClassByNameProcessingLatency");
    private static final LatencyMonitor                         instruClassBySecClassIDLatencyMonitor  = Monitor.getLatencyMonitor("InstrumentProvider_getInstrumentClassBySecurityClassIDProcessingLatency");;
    private static final LatencyMonitor                         instruClassByQueryLatencyMonitor = Monitor.getLatencyMonitor("InstrumentProvider_getInstrumentClassesByQueryProcessingLatency");;

    public SecurityClassListRequestCommand(SecurityClassListRequest message, int maxPacketLength) {
        super(message);
        this.maxPacketLength = maxPacketLength;
    }

    @Override
    protected void execute() {
        // scds is the list that is sent back; securityClassDef and instrumentClasses hold the raw
        // result of whichever lookup the switch runs.
        List<SecurityClassDefinition> scds = new ArrayList<SecurityClassDefinition>();
        SecurityClassDefinition securityClassDef = null;
        List<SecurityClassDefinition> instrumentClasses = null;
        
        if (log.isDebugEnabled()) {
            log.debug("sendSecurityClassListRequest ==> " + message);
        }

        Throwable reason = null;
        try {
            // The request type's integer value chooses the lookup; each case reads only the
            // request fields it needs.
            int requestType = message.getRequestType().getValue();
            switch (requestType) { // NO_UCD (use switch)
                case 48: {
                    SecurityClassID securityClassID = message.getSecurityClassID();
                    instruClassBySecClassIDLatencyMonitor.start();
                    try {
                        securityClassDef=instrumentProvider.getInstrumentClassBySecurityClassID(securityClassID);
                    } finally {
                        instruClassBySecClassIDLatencyMonitor.stop();
                    }
                    // The returned definition is added without a null check, so types 48 and 49
                    // always produce a reply list with exactly one entry.
                    scds.add(securityClassDef);
                    break;
                }
                case 49: {
                    String securityClassName = message.getSecurityClassName();
                    instruClassByNameLatencyMonitor.start();
                    try {
                        securityClassDef=instrumentProvider.getInstrumentClassByName(securityClassName);
                    } finally {
                        instruClassByNameLatencyMonitor.stop();
                    }
                    scds.add(securityClassDef);
                    break;
                }
                case 50: {
                    Query query = message.getQuery();
                    // The lookup flag is passed unchanged to the provider, which decides what it
                    // changes about the query.
                    boolean isLookup = message.getIsLookup();
                    instruClassByQueryLatencyMonitor.start();
                    try {
                        instrumentClasses = instrumentProvider.getInstrumentClassesByQuery(query, isLookup);
                    } finally {
                        instruClassByQueryLatencyMonitor.stop();
                    }
                    // Appends every class the query returned; if the provider returned null,
                    // addAll throws and the request gets a KO reply.
                    scds.addAll(instrumentClasses);
                    break;
                }
                default: {
                    // Caught below and sent as the KO reason, e.g. type 51 gives "Unhandled
                    // Request Type in SecurityClassListRequest: 51".
                    throw new InvalidParameterException("Unhandled Request Type in SecurityClassListRequest: " + requestType);
                }
            }
        } catch (Throwable e) {
            log.error("Error while processing SecurityClassListRequest :", e);
            reason = e;
        }
        if (reason == null) {
            log.info(scds.size() + " instrumentClasses found for " + message);
            sendSecurityClassListBack(message, scds);
        } else {
            // Only getMessage is sent here, so a throwable without a message produces a KO reply
            // with a null reason.
            rejectSecurityClassListRequest(reason.getMessage());
        }
    }

    private void sendSecurityClassListBack (SecurityClassListRequest msg, List<SecurityClassDefinition> allSecurityClasses) {
        // Example: 7 classes with maxPacketLength 3 are sent as chunks of 3, 3 and 1, and only the
        // third message has lastPacket true.
        List<List<SecurityClassDefinition>> split = Tools.splitList(allSecurityClasses, maxPacketLength);
        for (int i = 0; i != split.size(); i++) {
            List<SecurityClassDefinition> scds = split.get(i);
            SecurityClassList scl = STMessageFactory.newSecurityClassList();
            scl.setSecurityClasses(scds);
            scl.setSCLReqID(msg.getSCLReqID());
            scl.getMessageRouting().setTargetSubID(msg.getMessageRouting().getSenderSubID());
            scl.copyCustomFieldsFrom(msg);
            scl.setStatus(QueryStatus.OK());
            scl.setLastPacket(i == split.size() - 1);
            AbstractTransaction.getCurrent().sendMessage(scl);
        }
    }

    /**
     * A failure is reported in one KO packet flagged as last, and it keeps the request's SCLReqID,
     * routing and custom fields so the client can match it.
     */
    private void rejectSecurityClassListRequest(String reason) {
        commandRejected = true;
        log.warn("Invalid SecurityClassListRequest: " + reason + ": " + message);
        SecurityClassList scl = STMessageFactory.newSecurityClassList();
        scl.setSCLReqID(message.getSCLReqID());
        scl.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        scl.copyCustomFieldsFrom(message);
        scl.setStatus(QueryStatus.KO());
        scl.setReason(reason);
        scl.setLastPacket(true);
        AbstractTransaction.getCurrent().sendMessage(scl);
    }

    @Override
    public void reject(String s) {
        rejectSecurityClassListRequest(s);
    }

    @Override
    public void reject(Throwable e) {
        rejectSecurityClassListRequest(e.getMessage());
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
