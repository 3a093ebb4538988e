package com.ixvalio.ibus.holiday;

import com.ixvalio.messages.structures.Holiday;
import java.util.List;

/**
 * Gives the holidays of the calendar.
 */
public interface HolidayProvider {

    /**
     * Holidays of the calendar, as a list.
     */
    List<Holiday> getHolidays();
}
