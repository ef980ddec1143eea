package com.renmeno.clientAPI;

import com.renmeno.error.ApiException;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats Calendar or Date values and parses text; only the two parse methods can throw
 * ApiException.
 */
public interface DateFormatter {
	
	public String format(Calendar startDate);
	
	public Calendar parseCalendar(String timeStr) throws ApiException;

	void setPattern(String pattern);

	public Date parseDate(String dateStr) throws ApiException;

	public String format(Date date);

}
