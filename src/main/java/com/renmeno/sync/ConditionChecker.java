package com.renmeno.sync;

import com.renmeno.clientAPI.DateFormatter;
import com.renmeno.clientAPI.DoubleFunction;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;
import com.renmeno.location.LocationFix;
import com.renmeno.location.Logger;
import com.renmeno.location.TimeLocationCondition;
import com.renmeno.location.XmlWriter;

import java.util.Date;

import org.w3c.dom.Document;

/**
 * Tells whether a policy's time/location condition holds now, and reads and writes the condition
 * as by_time / by_location elements.
 */
public final class ConditionChecker {
    private static final String[] WEEKDAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    private DateFormatter formatter;
    private DoubleFunction math;
    /**
     * Last known position; null until one is set, and a null fix lies inside every area.
     */
    LocationFix location;

    public ConditionChecker(DateFormatter formatter, DoubleFunction math) {
        this.formatter = formatter;
        this.math = math;
    }

    /**
     * A null or empty condition always holds. A failed test is logged and counts as met.
     */
    public final boolean matches(TimeLocationCondition cond) {
        try {
            if (cond != null && cond.hasTimeRange() && !cond.matchesTime(new Date())) {
                return false;
            }
            if (cond != null && cond.hasLocationArea() && !cond.matchesLocation(location, math)) {
                return false;
            }
        } catch (ApiException e) {
            Logger.warning("ConditionChecker.matches", e);
        }
        return true;
    }

    public final boolean meetsCondition(TimeLocationCondition cond) {
        return matches(cond);
    }

    public final void applyCondition(Document doc, XmlParser parser, TimeLocationCondition cond)
            throws ApiException {
        cond.parseXml(doc, parser, formatter);
    }

    public final void writeCondition(XmlWriter w, TimeLocationCondition cond) {
        if (cond.hasTimeRange()) {
            w.startElement("by_time");
            w.startElement("start_time").text(formatter.format(cond.timeRange.start)).endElement("start_time");
            w.startElement("end_time").text(formatter.format(cond.timeRange.end)).endElement("end_time");
            // bit 1 << (i + 1) is weekday i, as TimeLocationCondition.parseXml sets it
            for (int i = 0; i < WEEKDAYS.length; i++) {
                if ((cond.timeRange.weekdayMask & (2 << i)) != 0) {
                    w.startElement("weekday").text(WEEKDAYS[i]).endElement("weekday");
                }
            }
            w.endElement("by_time");
        }
        if (cond.hasLocationArea()) {
            w.startElement("by_location");
            w.startElement("latitude").text(String.valueOf(cond.locationArea.latitude)).endElement("latitude");
            w.startElement("longitude").text(String.valueOf(cond.locationArea.longitude)).endElement("longitude");
            w.startElement("radius_meter").writeInt(cond.locationArea.radiusMeters).endElement("radius_meter");
            w.endElement("by_location");
        }
    }
}
