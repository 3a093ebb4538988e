/*
 * Serves a position list request by passing the whole request to the static PositionProvider in
 * one timed call. The returned positions go back in chunks of at most maxPacketLength as OK
 * PositionList messages carrying the PLReqID, custom fields and sender routing of the request,
 * with only the last chunk flagged as last. A throwable from the provider leads to a single KO
 * PositionList whose reason is the throwable's toString. The provider must be assigned before a
 * command is built; otherwise the constructor calls refuseExecution with "not supported".
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.position.PositionProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.structures.Position;
import com.ixvalio.messages.structures.PositionList;
import com.ixvalio.messages.structures.PositionListRequest;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PositionListRequestCommand extends UserCommand<PositionListRequest>
{
    private static final String                                         NAME = "PositionListRequestCommand";
    private static final Logger                                         log  = LoggerFactory.getLogger(NAME);
    /**
     * Public and static: assigned from outside, and the one provider shared by every instance.
     */
    public static PositionProvider                                      positionProvider;
    /**
     * Upper bound on the number of positions per outgoing PositionList, handed to Tools.splitList.
     */
    private final int                                                   maxPacketLength;
    private static final LatencyMonitor                                 positionLatencyMonitor = Monitor
                                                                                                       .getLatencyMonitor("PositionProvider_getPositionsProcessingLatency");


    public PositionListRequestCommand(PositionListRequest message, int maxPacketLength)
    {
        super(message);
        this.maxPacketLength = maxPacketLength;

        // Checked once at construction, so a provider assigned after the command is built does not
        // affect this check.
        if(positionProvider == null)
        {
            refuseExecution("not supported");
        }
    }

    @Override
    protected void execute()
    {
        List<Position> positions = new ArrayList<Position>();
        Throwable exceptionOccured = null;

        log.info("sendPositionListRequest ==> " + message);
        try
        {
            // Nested try: the inner finally stops the monitor even when getPositions throws, and
            // the outer catch then records that throwable so a KO reply is sent.
            positionLatencyMonitor.start();
            try
            {
                positions = positionProvider.getPositions(message);
            }
            finally
            {
                positionLatencyMonitor.stop();
            }
        }
        catch(Throwable ex)
        {
            log.error("Error while processing positionListRequest: " + message, ex);
            exceptionOccured = ex;
        }

        if(exceptionOccured == null)
        {
            log.info(positions.size() + " positions found for " + message);
            sendPositionListBack(message, positions);
        }
        else
        {
            // toString gives the exception class name and message as the reason, whereas
            // reject(Throwable) passes only getMessage.
            rejectPositionListRequest(exceptionOccured.toString());
        }
    }

    private void sendPositionListBack(PositionListRequest msg, List<Position> allPositions)
    {
        // Example: 25 positions with maxPacketLength 10 give three PositionList messages of 10, 10
        // and 5, and only the third has lastPacket true.
        List<List<Position>> split = Tools.splitList(allPositions, maxPacketLength);
        for(int i = 0; i != split.size(); i++)
        {

            PositionList tl = STMessageFactory.newPositionList();
            tl.setPositions(split.get(i));
            tl.setPLReqID(msg.getPLReqID());
            tl.copyCustomFieldsFrom(msg);
            tl.getMessageRouting().setTargetSubID(msg.getMessageRouting().getSenderSubID());
            tl.setStatus(QueryStatus.OK());
            tl.setLastPacket(i == split.size() - 1);
            AbstractTransaction.getCurrent().sendMessage(tl);
        }

    }

    /**
     * Sends one KO packet flagged as last; the warning logs the request but not the reason, which
     * reaches only the client.
     */
    private void rejectPositionListRequest(String reason)
    {
        commandRejected = true;

        log.warn("Invalid PositionListRequest: " + message);
        PositionList tl = STMessageFactory.newPositionList();
        tl.setPLReqID(message.getPLReqID());
        tl.copyCustomFieldsFrom(message);
        tl.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        tl.setStatus(QueryStatus.KO());
        tl.setReason(reason);
        tl.setLastPacket(true);
        AbstractTransaction.getCurrent().sendMessage(tl);
    }

    @Override
    public void reject(String s)
    {
        rejectPositionListRequest(s);
    }

    @Override
    public void reject(Throwable e)
    {
        // Only the throwable's message becomes the reason, and it is null when the throwable has
        // none.
        rejectPositionListRequest(e.getMessage());
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    protected Logger getLog()
    {
        return log;
    }
}
