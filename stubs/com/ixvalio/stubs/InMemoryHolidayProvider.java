package com.ixvalio.stubs;

import com.ixvalio.ibus.holiday.HolidayProvider;
import com.ixvalio.messages.structures.Holiday;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the holiday calendar for running the server without it: the holidays of a list
 * property, each "yyyyMMdd name", given as Holiday custom fields Date and Name.
 */
public class InMemoryHolidayProvider implements HolidayProvider {

	private final List<Holiday> holidays = new ArrayList<Holiday>();

	public InMemoryHolidayProvider() {
		setHolidays(Arrays.asList("20250101 New Year's Day", "20250501 Labour Day", "20251225 Christmas Day"));
	}

	public synchronized void setHolidays(List<String> entries) {
		holidays.clear();
		for (String entry : entries) {
			String[] parts = entry.trim().split("\\s+", 2);
			LocalDate date = LocalDate.parse(parts[0], DateTimeFormatter.BASIC_ISO_DATE);
			Holiday holiday = new Holiday();
			holiday.setCustomField("Date", date.format(DateTimeFormatter.BASIC_ISO_DATE));
			holiday.setCustomField("Name", parts.length > 1 ? parts[1] : "");
			holidays.add(holiday);
		}
	}

	public synchronized List<Holiday> getHolidays() {
		return new ArrayList<Holiday>(holidays);
	}
}
