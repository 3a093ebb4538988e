/*
 * Fetches every holiday from the HolidayProvider, timing the call, and replies with HolidayList
 * packets split by Tools.splitList using maxPacketLength. The request's content is not used to
 * filter; only its ID, routing and custom fields are copied into the replies. A failed fetch sends
 * one KO packet with the exception message and marks the command rejected.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.holiday.HolidayProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Holiday;
import com.ixvalio.messages.structures.HolidayList;
import com.ixvalio.messages.structures.HolidayListRequest;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.Tools;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HolidayListRequestCommand extends UserCommand<HolidayListRequest> {

    private static final String NAME = "HolidayListRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);


    /**
     * Given by the constructor and not null-checked; a null provider throws inside the try and
     * becomes a KO reply.
     */
    protected HolidayProvider holidaysProvider;

    private static final LatencyMonitor holidaysLatencyMonitor = Monitor
        .getLatencyMonitor("HolidayProvider_getHolidaysProcessingLatency");
    protected final int maxPacketLength;

    public HolidayListRequestCommand(HolidayListRequest message, HolidayProvider holidaysProvider, int maxPacketLength) {
        super(message);
        this.holidaysProvider = holidaysProvider;
        this.maxPacketLength = maxPacketLength;
    }

    @Override
    protected void execute() {
        Throwable reason = null;
        // The guard avoids building the message string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("sendHolidayListRequest ==> " + message);
        }


        // Stays null when the provider throws; it is only passed on when no failure was recorded.
        List<Holiday> holidays = null;

        //download holidays
        holidaysLatencyMonitor.start();
        try {
            holidays = holidaysProvider.getHolidays();
        } catch (Throwable e) {
            log.error("Error while getting holidays", e);
            reason = e;
        } finally {
            holidaysLatencyMonitor.stop();
        }

        if (reason == null) {
            sendHolidayListback(message, holidays);
        } else {
            // The exception message may be null and is passed to the reply unchanged.
            rejectHolidayList(reason.getMessage());
        }

    }

    private void rejectHolidayList(String reason) {
        commandRejected = true;
        UserID senderSubID = message.getMessageRouting().getSenderSubID();
        HolidayList holidayList = STMessageFactory.newHolidayList();
        holidayList.setHLReqID(message.getHLReqID());
        holidayList.getMessageRouting().setTargetSubID(senderSubID);
        holidayList.copyCustomFieldsFrom(message);
        holidayList.setStatus(QueryStatus.KO());
        holidayList.setReason(reason);
        // The KO reply is a single packet, so it is flagged as the last one.
        holidayList.setLastPacket(true);

        AbstractTransaction.getCurrent().sendMessage(holidayList);
    }

    private void sendHolidayListback(HolidayListRequest msg, List<Holiday> holidays) {
        List<List<Holiday>> split = Tools.splitList(holidays, maxPacketLength);
        for (int i = 0; i != split.size(); ++i) {
            List<Holiday> holidayPart = split.get(i);
            HolidayList holidayList = STMessageFactory.newHolidayList();
            holidayList.setHolidays(holidayPart);
            holidayList.setHLReqID(msg.getHLReqID());
            holidayList.getMessageRouting().setTargetSubID(msg.getMessageRouting().getSenderSubID());
            holidayList.copyCustomFieldsFrom(msg);
            holidayList.setStatus(QueryStatus.OK());
            // Only the final chunk is flagged; for example, with two chunks, packet 0 is false and
            // packet 1 is true.
            holidayList.setLastPacket(i == split.size() - 1);

            AbstractTransaction.getCurrent().sendMessage(holidayList);
        }
    }

    @Override
    public void reject(String s) {
        rejectHolidayList(s);
    }

    @Override
    public void reject(Throwable e) {
          // Delegates through reject(String), so a subclass overriding that method changes both
          // paths.
          reject(e.getMessage());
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
