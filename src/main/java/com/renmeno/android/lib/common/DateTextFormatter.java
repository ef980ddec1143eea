package com.renmeno.android.lib.common;

import com.renmeno.clientAPI.DateFormatter;
import com.renmeno.error.ApiException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats and parses dates with one pattern, by default "yyyy-MM-dd'T'HH:mm:ss".
 */
public final class DateTextFormatter implements DateFormatter {
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	@Override
	public synchronized String format(Calendar date) {
		return format.format(date.getTime());
	}

	@Override
	public Calendar parseCalendar(String text) throws ApiException {
		Calendar cal = Calendar.getInstance();
		cal.setTime(parseDate(text));
		return cal;
	}

	@Override
	public synchronized void setPattern(String pattern) {
		format = new SimpleDateFormat(pattern);
	}

	@Override
	public synchronized Date parseDate(String text) throws ApiException {
		try {
			return format.parse(text);
		} catch (ParseException | NullPointerException e) {
			throw new ApiException(e);
		}
	}

	@Override
	public synchronized String format(Date date) {
		return format.format(date);
	}
}
