package com.renmeno.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renmeno.android.lib.common.DateTextFormatter;
import com.renmeno.android.lib.common.MathFunctions;
import com.renmeno.android.lib.common.XmlDocumentParser;
import com.renmeno.location.LocationFix;
import com.renmeno.location.TimeLocationCondition;
import com.renmeno.location.XmlWriter;

import java.util.Calendar;

import org.junit.Test;

public class ConditionCheckerTest {
	private final ConditionChecker checker = new ConditionChecker(new DateTextFormatter(), new MathFunctions());
	private final XmlDocumentParser parser = new XmlDocumentParser();
	private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

	private TimeLocationCondition parse(String xml) throws Exception {
		TimeLocationCondition c = new TimeLocationCondition();
		checker.applyCondition(parser.parseString(xml), parser, c);
		return c;
	}

	private static String day(int offset) {
		return DAYS[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1 + offset) % 7];
	}

	@Test
	public void timeWindowHoldsOnItsWeekdaysOnlyAndSurvivesWritingBack() throws Exception {
		String window = "<c><by_time><start_time>2000-01-01T00:00:00</start_time><end_time>2000-01-01T23:59:59</end_time>";
		TimeLocationCondition today = parse(window + "<weekday>" + day(0) + "</weekday></by_time></c>");
		assertTrue(checker.matches(today));
		assertFalse(checker.meetsCondition(parse(window + "<weekday>" + day(1) + "</weekday></by_time></c>")));
		assertTrue(checker.matches(null));
		assertTrue(checker.matches(new TimeLocationCondition()));

		XmlWriter w = new XmlWriter().startElement("c");
		checker.writeCondition(w, today);
		TimeLocationCondition back = parse(w.endElement("c").toString());
		assertEquals(today.timeRange.weekdayMask, back.timeRange.weekdayMask);
		assertEquals(today.timeRange.end.getTimeInMillis(), back.timeRange.end.getTimeInMillis());
		assertTrue(checker.matches(back));
	}

	@Test
	public void areaHoldsInsideItsRadiusOrWithoutAKnownPosition() throws Exception {
		TimeLocationCondition area = parse("<c><by_location><latitude>52.52</latitude><longitude>13.40</longitude>"
				+ "<radius_meter>1000</radius_meter></by_location></c>");
		assertTrue(checker.matches(area));
		LocationFix fix = new LocationFix();
		fix.latitude = 52.52;
		fix.longitude = 13.48;
		checker.location = fix;
		assertFalse(checker.matches(area));
		fix.longitude = 13.405;
		assertTrue(checker.matches(area));

		XmlWriter w = new XmlWriter().startElement("c");
		checker.writeCondition(w, area);
		assertEquals(1000, parse(w.endElement("c").toString()).locationArea.radiusMeters);
	}
}
